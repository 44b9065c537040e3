package com.lanmetra.thechurchapp.dataObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One occurrence of an event: its start and end, read from the feed's date and time texts.
 */
public class EventItem {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "MM/dd/yyyy", "MMMM d, yyyy", "MMM d, yyyy"};
    private static final String[] TIME_FORMATS = {"h:mm a", "h:mma", "HH:mm"};

    public Date startDate;
    public Date endDate;

    /** True when the start has no time of day. */
    public boolean allDay;

    private String startText;
    private String endText;
    private boolean endHasTime;

    /**
     * Takes the feed's separate date and time texts. A text that does not parse is kept as it
     * is and shown as written.
     */
    public void setLegacyDatesAndTimes(String startDate, String startTime, String endDate, String endTime) {
        this.allDay = startTime == null;
        this.startDate = parse(startDate, startTime);
        // an end time without an end date is on the start day
        this.endDate = parse(endDate != null ? endDate : (endTime != null ? startDate : null), endTime);
        this.startText = join(startDate, startTime);
        this.endText = endDate != null || endTime != null ? join(endDate, endTime) : null;
        this.endHasTime = endTime != null;
    }

    /**
     * The start, and the end when there is one, e.g. "Sunday, May 5, 2024 10:00 AM - 11:30 AM".
     */
    public String getDateText() {
        String start = startDate != null ? format(startDate, allDay) : startText;
        String end = null;
        if (endDate != null) {
            boolean sameDay = startDate != null && new SimpleDateFormat("yyyyMMdd", Locale.US).format(startDate)
                    .equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(endDate));
            end = sameDay ? (endHasTime ? new SimpleDateFormat("h:mm a", Locale.US).format(endDate) : null) : format(endDate, allDay || !endHasTime);
        } else if (endText != null) {
            end = endText;
        }
        return end != null ? start + " - " + end : start;
    }

    private static String format(Date date, boolean dateOnly) {
        return new SimpleDateFormat(dateOnly ? "EEEE, MMMM d, yyyy" : "EEEE, MMMM d, yyyy h:mm a", Locale.US).format(date);
    }

    private static String join(String date, String time) {
        if (date == null) {
            return time;
        }
        return time != null ? date + " " + time : date;
    }

    private static Date parse(String date, String time) {
        if (date == null) {
            return null;
        }
        for (String dateFormat : DATE_FORMATS) {
            if (time == null) {
                Date parsed = parseText(date, dateFormat);
                if (parsed != null) {
                    return parsed;
                }
            } else {
                for (String timeFormat : TIME_FORMATS) {
                    Date parsed = parseText(date + " " + time, dateFormat + " " + timeFormat);
                    if (parsed != null) {
                        return parsed;
                    }
                }
            }
        }
        return null;
    }

    private static Date parseText(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setLenient(false);
        try {
            return sdf.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
