/*
 * Turns an event-detail XML document into fields of an EventDetailHandler using Android's SAX
 * element tree. Listeners are attached under the root "data" element and its "content" child. A
 * single Xml.parse call then fires them synchronously. Title, description, location and button
 * rows are written to the handler as each element ends. Images, sharing text and the four date
 * strings are first gathered in locals or static fields and applied once the end of the document
 * (or of the sharing element) is reached. Finally the same XML is parsed again by FieldItemsParser
 * to append field rows.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingData;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.ImageSet2.ImageKind;
import com.lanmetra.util.ImageSet2.ImageVariant;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.sax.ElementBinder;

import java.net.URL;
import java.util.ArrayList;

/**
 * parse expects the EventDetailHandler subtype; any other ActionHandler fails the cast at the
 * first line with ClassCastException.
 */
public class EventDetailParser implements ContentParser {
	
	private static final String TAG = "EventDetailParser";

	/**
	 * These dates are static so the anonymous listeners can assign them. They are shared by every
	 * instance, so parse calls must not run at the same time.
	 */
	private static String startDate;
	private static String startTime;
	private static String endDate;
	private static String endTime;

	@Override
	public void parse(String xml, final ActionHandler handler_) {
		final EventDetailHandler handler = (EventDetailHandler)handler_;
		// Holds the image URLs of every variant; it reaches the handler only if at least one was
		// added.
		final ImageSet2 imageSet = new ImageSet2();
		// Filled by the twitter and email listeners and handed to the handler only when the
		// sharing element closes, so a document without sharing leaves handler.sharing untouched.
		final SharingData sharingData = new SharingData();
		
		// reset
		startDate = null;
		// Reset each call because the static values survive from the previous document; a leftover
		// startDate would block the eventdate/date fallback and create an event for a document
		// that has no dates.
		startTime = null;
		endDate = null;
		endTime = null;
		
		RootElement root = new RootElement("data");
		// requireChild makes the SAX parse fail when "content" is absent; that failure is rethrown
		// as a RuntimeException in the catch below.
		Element contentElement = root.requireChild("content");
		Element locationElement = contentElement.getChild("location");
		Element sharingElement = contentElement.getChild("sharing");
		
		Element eventDatesElement = contentElement.getChild("eventdates");
		ElementBinder.bind(contentElement, handler.sharingData );

		contentElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.title = StringUtils2.parseString(TAG, body);
			}
		});
		
		contentElement.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.subtitle = StringUtils2.parseString(TAG, body);
			}
		});
		
		contentElement.getChild("image").setEndTextElementListener(
			new EndTextElementListener() {
		    public void end(String body) {
					imageSet.add(ImageVariant.NONE, ImageKind.IMAGE, StringUtils2.parseUrl(TAG, body) );
		    }
		  }
		);

		// The same local name "image" is told apart by namespace URI, each mapping to its own
		// ImageVariant.
		contentElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/double/", "image").setEndTextElementListener(
			new EndTextElementListener() {
		    public void end(String body) {
					imageSet.add(ImageVariant.DOUBLE, ImageKind.IMAGE, StringUtils2.parseUrl(TAG, body) );
		    }
		  }
		);

		contentElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(
			new EndTextElementListener() {
		    public void end(String body) {
					imageSet.add(ImageVariant.IPAD, ImageKind.IMAGE, StringUtils2.parseUrl(TAG, body) );
		    }
		  }
		);

		contentElement.getChild("http://dashboard.feeds.example/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(
			new EndTextElementListener() {
		    public void end(String body) {
					imageSet.add(ImageVariant.IPADDOUBLE, ImageKind.IMAGE, StringUtils2.parseUrl(TAG, body) );
		    }
		  }
		);

		//
		// event dates (start date is referenced in a few places)
		//
		
		eventDatesElement.getChild("startdate").setEndTextElementListener(new EndTextElementListener() {
			// startdate overwrites unconditionally, while eventdate and date only fill a
			// still-null value. For example, <date>A</date> followed by <eventdate>B</eventdate>
			// gives A, but a later <startdate>C</startdate> replaces it with C.
			public void end(String body) {
				startDate = StringUtils2.parseString(TAG, body);
			}
		});

		eventDatesElement.getChild("starttime").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				startTime = StringUtils2.parseNullableString(TAG, body);
			}
		});

		eventDatesElement.getChild("enddate").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				endDate = StringUtils2.parseNullableString(TAG, body);
			}
		});

		eventDatesElement.getChild("endtime").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				endTime = StringUtils2.parseNullableString(TAG, body);
			}
		});
		
		// eventdate is the start date when no startdate was given
		contentElement.getChild("eventdate").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if ( startDate == null ) {
					startDate =  StringUtils2.parseString(TAG, body);
				}
			}
		});

		// date is the start date when no startdate was given
		contentElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if ( startDate == null ) {
					startDate =  StringUtils2.parseString(TAG, body);
				}
			}
		});

		//
		// buttons
		//

		contentElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.description = StringUtils2.parseNullableString(TAG, body);
			}
		});
		
		// The signup link goes into button group 1, the same group that the field items use at the
		// end; email and phone go into group 0.
		contentElement.getChild("signup").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				final URL url = StringUtils2.parseUrl(TAG, body);
				
				// Bodies that yield no URL from parseUrl add no button.
				if (url != null) {
					NavigationItem item = new NavigationItem();
					item.title = "Link";
					item.subtitle = url.toExternalForm();
					item.setNavigationHandler(NavigationHandler.CreateHandler("externalBrowser", url));
					handler.addButtonItem(1, item );
				}
			}
		});

		contentElement.getChild("emailaddress").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String s = StringUtils2.parseNullableString(TAG, body);
				// A null or empty address adds no Email button.
				if (StringUtils2.isNotEmpty(s) ) {
					EmailHandler emailHandler = new EmailHandler();
					emailHandler.address = s;
					NavigationItem item = new NavigationItem();
					item.title = "Email";
					item.subtitle = s;
					item.setNavigationHandler(emailHandler);
					handler.addButtonItem( 0, item );
				}
			}
		});

		contentElement.getChild("tel").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String s = StringUtils2.parseNullableString(TAG, body);
				if (StringUtils2.isNotEmpty(s) ) {
					PhoneHandler phoneHandler = new PhoneHandler();
					phoneHandler.number = s;
					NavigationItem item = new NavigationItem();
					item.title = "Phone";
					item.subtitle = s;
					item.setNavigationHandler(phoneHandler);
					handler.addButtonItem( 0, item );
				}
			}
		});

		//
		// location
		//
		
		locationElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				handler.location.title = StringUtils2.parseNullableString(TAG, body);
			}
		});
		
		locationElement.getChild("firstline").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String s = StringUtils2.parseNullableString(TAG, body);
				// Absent lines are skipped, so the location gets zero to two address lines in
				// document order.
				if (s != null) {
					handler.location.addAddressLine(s);
				}
			}
		});
		
		locationElement.getChild("secondline").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				String s = StringUtils2.parseNullableString(TAG, body);
				if (s != null) {
					handler.location.addAddressLine(s);
				}
			}
		});

		locationElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) { handler.location.setLatitude(StringUtils2.parseDouble(TAG, body));
			}
		});

		locationElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) { handler.location.setLongitude(StringUtils2.parseDouble(TAG, body));
			}
		});
		
		//
		// sharing
		//
		
		// twitter url
		sharingElement.getChild("twitter").getChild("url").setEndTextElementListener(
				new EndTextElementListener() {
				public void end(String body) {
					sharingData.url = StringUtils2.parseUrl(TAG, body);
				}
			});
		
		// twitter message
			sharingElement.getChild("twitter").getChild("post").setEndTextElementListener(
				new EndTextElementListener() {
				public void end(String body) {
					// The post text and both email texts are stored raw, without going through
					// StringUtils2 like the other values.
					sharingData.twitterPost = body;
				}
			});

			// email subject
			sharingElement.getChild("email").getChild("subject").setEndTextElementListener(
					new EndTextElementListener() {
					public void end(String body) {
						sharingData.emailSubject = body;
					}
				});
				
				// email body
				sharingElement.getChild("email").getChild("body").setEndTextElementListener(
					new EndTextElementListener() {
					public void end(String body) {
						sharingData.emailBody = body;
					}
				});
		
			// set our sharing data
			sharingElement.setEndElementListener(
					new EndElementListener() {
						public void end() {
							// Runs after all sharing children have ended, so the object assigned
							// already holds their values.
							handler.sharing = sharingData;
						}
					});
		
    try {
  		// Every listener above has run by the time this returns, so the collected images and dates
  		// are complete.
  		Xml.parse(xml, root.getContentHandler());
  		
  		if( imageSet.hasImages() ) {
  			handler.imageResourceSet = imageSet;
  		}
  		
  		//
  		// event
  		//
  		
  		if ( startDate != null) {
  			if ( handler.events == null ) {
    			handler.events = new ArrayList<EventItem>();
  			}
	  		EventItem event = new EventItem();
	  		event.setLegacyDatesAndTimes(startDate, startTime, endDate, endTime);
	  		handler.events.add(event);
  		}
  		
  		Log.i(TAG, "Parsed");

  	} catch (Exception e) {
  		// Any parse failure, including a missing content element, leaves the method here, so the
  		// field items below are not added.
  		throw new RuntimeException(e);
  	}

    // fields
    for (FieldItem field : FieldItemsParser.parse(xml)) {
    	handler.addButtonItem(1, field);
    }
	}
}
