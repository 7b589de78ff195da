package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in backend for tests and runs: the date formats its answers use.
 */
public class Dates {
    public static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return format(new Date(), STAMP);
    }

    public static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d);
    }

    /** A "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") stamp as a Date; null when unreadable, as with digits other than 0-9. */
    public static Date parse(String stamp) {
        if (stamp == null || !stamp.matches("[\\x20-\\x7E]*")) return null;
        for (String p : new String[]{STAMP, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
                f.setLenient(false);
                return f.parse(stamp.trim());
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
