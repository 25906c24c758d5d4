package com.t4l.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates written as RFC 822 requires, as in RSS feeds: "Sat, 07 Sep 2002 09:42:31 GMT".
 */
public class RFCDateFormat {

	/** Formats date, or the present moment when date is null. */
	public static String formatDate(Date date) {
		if (date == null)
			date = new Date();
		// Locale.US keeps the day and month names in English whatever the default locale is.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// The zone is set to GMT so the literal "GMT" in the pattern is true.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}
}
