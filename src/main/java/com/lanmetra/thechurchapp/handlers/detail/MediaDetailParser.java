/*
 * Parses a media detail XML document into a MediaDetailHandler using Android's SAX element tree.
 * `parse` first attaches listeners to the paths it cares about: header title, content text, image
 * variants, audio and video URLs, sharing fields, and pre and post buttons. It then runs one
 * `Xml.parse` pass that fires them in document order. Most listeners write into local accumulators
 * (ImageSet2, MediaSet, SharingData, two NavigationItems), which are moved onto the handler after
 * the pass, and only when they hold something. The two instance fields carry button handler and
 * link text between listeners of one button, so they are shared by both button kinds and by every
 * call on this instance.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingData;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.sax.ElementBinder;

import java.net.URL;

public class MediaDetailParser implements ContentParser
{
	/**
	 * Holds the current button's handler text. `handlerandroid` always overwrites it, but
	 * `handler` writes only while it is still null, so the Android value wins in either element
	 * order. It is reset to null when each button ends.
	 */
	private String buttonHandler = null;
	/**
	 * Same rule as buttonHandler, applied to `linkandroid` over `link`.
	 */
	private String buttonLink = null;
	
	@Override
	public void parse(String data, ActionHandler handler_)
	{
		// A handler that is not a MediaDetailHandler fails here with ClassCastException, before
		// any parsing.
		final MediaDetailHandler handler = (MediaDetailHandler) handler_;
		final SharingData sharing = new SharingData();

		// Each of these items is a template that is filled per button, copied into the handler,
		// then reused. That is why only copies are ever stored.
		final NavigationItem preButtonItem = new NavigationItem(true);
		final NavigationItem postButtonItem = new NavigationItem(true);
		final ImageSet2 imageSet = new ImageSet2();
		final MediaSet media = new MediaSet();
		final MediaSet.MediaItem mediaItem = media.CreateMediaItem();
		// Never filled with media itself. It only carries the sapid value, which is copied onto
		// every media item after parsing.
		final MediaSet.MediaItem sapItem = media.CreateMediaItem();

		RootElement root = new RootElement("data");
		Element header = root.getChild("header");
		// With requireChild, Android SAX raises a parse error if `data` has no `content` child.
		// That error is wrapped in a RuntimeException below.
		Element content = root.requireChild("content");
		Element contentSharing = content.getChild("sharing");
		// Listeners on these chained elements fire only for the exact path
		// data/content/prebuttons/button, not for a button found anywhere else.
		Element contentPreButton = content.getChild("prebuttons").getChild("button");
		Element contentPostButton = content.getChild("postbuttons").getChild("button");
		Element contentAudio = content.getChild("audiomedia").getChild("audiogroup").getChild("audio");

		ElementBinder.bind(content, handler.sharingData);

		// This and the `content/audio` listener further down both write mediaItem.url. Whichever
		// element ends later in the document wins.
		contentAudio.getChild("link").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("MediaDetailParser", body);
				mediaItem.url = url;
			}
		});

		contentAudio.getChild("downloadable").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// parseBoolean yields true only for "true" in any letter case; anything else,
				// including empty text, gives false. The value can still be cleared after parsing.
				mediaItem.downloadable = Boolean.parseBoolean(body);
			}
		});

		header.getChild("title").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// The Header is created lazily, so handler.header stays untouched when the feed
				// has no header title.
				if (handler.header == null)
				{
					handler.header = new Header();
				}
				handler.header.title = body;
			}
		});

		content.getChild("title").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.title = StringUtils2.parseText("MediaDetailParser", body);
			}
		});
		content.getChild("subtitle").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.subtitle = StringUtils2.parseText("MediaDetailParser", body);
			}
		});
		content.getChild("description").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				handler.description = StringUtils2.parseText("MediaDetailParser", body);
			}
		});
		content.getChild("image").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		// The single-argument getChild above matches only elements with no namespace. These
		// two-argument calls match `image`-style elements only in the given namespace URI, mapping
		// each namespace to one ImageVariant.
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("posterimage").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "posterimage").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "posterimage").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.POSTERIMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "posterimage").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		
		content.getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Rows are appended in document order; a row for which parseText returns null is
				// skipped rather than added.
				String row = StringUtils2.parseText("MediaDetailParser", body);
				if (row != null)
				{
					handler.alternativeRows.add(row);
				}
			}
		});
		

		content.getChild("audio").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("MediaDetailParser", body);
				mediaItem.url = url;
			}
		});
		content.getChild("albumart").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.ALBUMART, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "albumart").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				imageSet.addImage(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.ALBUMART, StringUtils2.parseUrl("MediaDetailParser", body));
			}
		});
		content.getChild("duration").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				mediaItem.duration = StringUtils2.parseDuration("MediaDetailParser", body);
			}
		});
		// Only the last sapid element seen is kept, since each one overwrites sapItem.sapId.
		content.getChild("sapid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sapItem.sapId = StringUtils2.parseText("MediaDetailParser", body);
			}
		});
		content.getChild("video").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Stored on the handler as is. It also counts as media content in the final check
				// that decides whether handler.media is set.
				handler.unresolvedVideoUrl = StringUtils2.parseUrl("MediaDetailParser", body);
			}
		});
		content.getChild("rtsp").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("MediaDetailParser", body);
				// Each rtsp, mp4 or m3u8 element adds its own item to media, in document order.
				// Several elements of one format give several items.
				media.addItem(url, MediaSet.MediaFormat.RTSP);
			}
		});
		content.getChild("mp4").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("MediaDetailParser", body);
				media.addItem(url, MediaSet.MediaFormat.MP4);
			}
		});

		content.getChild("m3u8").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("MediaDetailParser", body);
				media.addItem(url, MediaSet.MediaFormat.M3U8);
			}
		});
		

		// Sharing
		contentSharing.getChild("twitter").getChild("url").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sharing.twitterUrl = StringUtils2.parseUrl("MediaDetailParser", body);
			}
		});
		contentSharing.getChild("twitter").getChild("post").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sharing.twitterPost = body;
			}
		});
		contentSharing.getChild("email").getChild("subject").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sharing.emailSubject = body;
			}
		});
		contentSharing.getChild("email").getChild("body").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sharing.emailBody = body;
			}
		});
		contentSharing.getChild("buy").getChild("url").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				sharing.buyUrl = StringUtils2.parseUrl("MediaDetailParser", body);
			}
		});
		contentSharing.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// The sharing object is handed over only when a sharing element closes. Without
				// one, handler.sharing keeps whatever value it had before.
				handler.sharing = sharing;
			}
		});
		
		// Pre-Buttons
		contentPreButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				preButtonItem.setPriorityName(StringUtils2.parseText("MediaDetailParser", body));
			}
		});
		contentPreButton.getChild("name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				preButtonItem.setName(StringUtils2.parseText("MediaDetailParser", body));
			}
		});
		contentPreButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				buttonHandler = body;
			}
		});
		contentPreButton.getChild("handler").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (buttonHandler == null)
				{
					buttonHandler = body;
				}
			}
		});
		contentPreButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				buttonLink = body;
			}
		});
		contentPreButton.getChild("link").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (buttonLink == null)
				{
					buttonLink = body;
				}
			}
		});
		contentPreButton.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// Runs when each pre button closes. It builds the navigation handler from the
				// collected strings and stores a copy under group 0.
				preButtonItem.setNavigationHandler(NavigationHandler.CreateHandler(buttonHandler, buttonLink));
				handler.addButtonItem(0, preButtonItem.copy());
				// The template and both fields are reset so the next button starts empty. Left
				// set, the previous button's handler or link would block the `handler` and `link`
				// fallbacks of the next one.
				preButtonItem.reuse();
				buttonHandler = null;
				buttonLink = null;
			}
		});

		// Post-Buttons
		contentPostButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				postButtonItem.setPriorityName(StringUtils2.parseText("MediaDetailParser", body));
			}
		});
		contentPostButton.getChild("name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				postButtonItem.setName(StringUtils2.parseText("MediaDetailParser", body));
			}
		});
		contentPostButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				buttonHandler = body;
			}
		});
		contentPostButton.getChild("handler").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (buttonHandler == null)
				{
					buttonHandler = body;
				}
			}
		});
		contentPostButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				buttonLink = body;
			}
		});
		contentPostButton.getChild("link").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (buttonLink == null)
				{
					buttonLink = body;
				}
			}
		});
		contentPostButton.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				postButtonItem.setNavigationHandler(NavigationHandler.CreateHandler(buttonHandler, buttonLink));
				// Same sequence as for pre buttons, but stored under group 1.
				handler.addButtonItem(1, postButtonItem.copy());
				postButtonItem.reuse();
				buttonHandler = null;
				buttonLink = null;
			}
		});

		try
		{
			// Parsing is synchronous: every listener above has run by the time this call returns,
			// so the code below sees complete accumulators.
			android.util.Xml.parse(data, root.getContentHandler());
			
			// handler.imageResourceSet is assigned only when at least one image URL was added.
			// Otherwise it is left unchanged.
			if (imageSet.hasImages())
			{
				handler.imageResourceSet = imageSet;
			}

			// The audio item joins media only if a link or audio element gave it a URL. It is
			// added after any rtsp, mp4 or m3u8 items, so it comes last.
			if (mediaItem.url != null)
			{
				mediaItem.downloadable = mediaItem.downloadable && !NetUtil.isOfflineUrl(mediaItem.url.toString()) && !mediaItem.url.getProtocol().equals("rtsp"); // don't allow download of offline urls or rtsp items
				mediaItem.ensureFormat(MediaSet.MediaFormat.AUDIO);
				media.add(mediaItem);
			}
			
			for (MediaSet.MediaItem item : media)
			{
				// Every item, including the audio one, gets the same sapId. If the feed had no
				// sapid, each one gets null.
				item.sapId = sapItem.sapId;
			}

			// media may still be empty here when only a video URL was found. handler.media is then
			// an empty set rather than left unchanged.
			if (!media.isEmpty() || (handler.unresolvedVideoUrl != null))
			{
				handler.media = media;
			}

			Log.i("MediaDetailParser", "Parsed");
		}
		catch (Exception e)
		{
			// Wraps every failure, including SAX parse errors, a missing content element, or an
			// exception thrown inside a listener, as an unchecked exception. A failure can leave
			// handler fields partly filled, because listeners write to the handler during the
			// pass.
			throw new RuntimeException(e);
		}
	}
}
