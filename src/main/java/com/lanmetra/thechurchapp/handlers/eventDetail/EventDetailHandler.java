package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler of an event: the media detail screen shows its texts and buttons (Email, Phone, Link and
 * the feed's fields), with the event's date and place as the extra subtitle lines.
 */
public class EventDetailHandler extends MediaDetailHandler {

    public List<EventItem> events = null;

    public EventLocation location = new EventLocation();

    public EventDetailHandler() {
        super();
        type = HandlerType.EventDetail;
    }

    @Override
    public ContentParser getParser() {
        return new EventDetailParser();
    }

    /**
     * Line 0 is the first event's date, line 1 the place's name and line 2 its address.
     */
    @Override
    public String getExtraSubtitle(int index) {
        switch (index) {
            case 0:
                return events != null && !events.isEmpty() ? events.get(0).getDateText() : null;
            case 1:
                return location.title;
            case 2:
                return location.getAddress();
            default:
                return null;
        }
    }

    /**
     * The place of an event: a name, address lines and a position.
     */
    public static class EventLocation {
        public String title;
        public List<String> addressLines = new ArrayList<String>();
        public double latitude;
        public double longitude;

        public void addAddressLine(String line) {
            addressLines.add(line);
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * The address lines joined by ", ", or null without lines.
         */
        public String getAddress() {
            if (addressLines.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String line : addressLines) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
