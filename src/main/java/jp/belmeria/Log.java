/*
 * Thin wrapper over android.util.Log that replaces a null message with the text NULL; e always
 * writes, while i, d, v and w write only when the static LOG flag is true.
 */
package jp.belmeria;

public class Log {
    /**
     * Shared switch read by isDebug and by every level except e; it starts false, so only errors
     * reach logcat until a caller sets it.
     */
    public static boolean LOG = false;

    private final static String strNULL = "NULL";

    public static boolean isDebug() {
        return LOG;
    }

    public static void i(String tag, String text) {
        if (LOG) {
            android.util.Log.i(tag, text == null ? strNULL : text);
        }
    }

    public static void e(String tag, String text) {
        android.util.Log.e(tag, text == null ? strNULL : text);
    }

    public static void d(String tag, String text) {
        if (LOG) {
            android.util.Log.d(tag, text == null ? strNULL : text);
        }
    }

    public static void v(String tag, String text) {
        if (LOG) {
            android.util.Log.v(tag, text == null ? strNULL : text);
        }
    }

    public static void w(String tag, String text) {
        if (LOG) {
            android.util.Log.w(tag, text == null ? strNULL : text);
        }
    }

}
