package utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * inputFormat is the pattern the client sends its own dates in; outputFormat is for display.
 */
public class DateFormats {
    public static DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static DateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
}
