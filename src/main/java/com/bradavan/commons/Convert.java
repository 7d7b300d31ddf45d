/*
 * Converts between java.util.Date and two JSON date forms: the "/Date(ms)/" wrapper around epoch
 * milliseconds, and ISO 8601 timestamps whose zone is rewritten so SimpleDateFormat can parse it.
 */
package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Convert {

    public static Date JSONDateToJavaDate(final String dateTime)
    {
        // Removing the wrapper turns "/Date(1500)/" into 1500 milliseconds; any other leftover
        // text makes Long.valueOf throw.
        Long millisecondsSinceTheEpoch = Long.valueOf(dateTime.replace("/Date(", "").replace(")/", ""));
        return new Date(millisecondsSinceTheEpoch);
    }

    public static String DateToJSONString(final Date dt)
    {
        return "/Date(" + dt.getTime() + ")/";
    }
    
    public static Date JSONISO8601DateToJavaDate(final String datetime) throws ParseException
    {
    	String pattern;
    	String datetimeFix;

    	// A trailing Z becomes GMT-00:00; otherwise the last six characters, such as +02:00, are
    	// read as the offset and prefixed with GMT.
    	if (datetime.endsWith("Z")) {
    	    pattern = "yyyy-MM-dd'T'HH:mm:ssz";
    	    datetimeFix = datetime.substring(0, datetime.length()-1) + "GMT-00:00";
    	} else {
    	    pattern = "yyyy-MM-dd'T'HH:mm:ssz";
    	    datetimeFix = datetime.substring(0, datetime.length()-6) + "GMT" + datetime.substring(datetime.length()-6, datetime.length());
    	}

    	return new SimpleDateFormat(pattern).parse(datetimeFix);
    }

}
