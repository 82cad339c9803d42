/*
 * Checks the Log wrapper through Robolectric's ShadowLog. With the static LOG flag off only errors
 * are written, with it on every level is, and a null message appears as "NULL".
 */
package jp.belmeria;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * LOG is static, so it is switched off after each test rather than left for the next.
     */
    @After
    public void quiet() {
        Log.LOG = false;
    }

    @Test
    public void onlyErrorsUnlessLoggingIsOnAndNullIsWrittenAsNULL() {
        Log.LOG = false;
        Log.d("Tag", "debug");
        Log.i("Tag", "info");
        Log.e("Tag", null);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Tag");
        assertEquals(1, items.size());
        assertEquals(android.util.Log.ERROR, items.get(0).type);
        assertEquals("NULL", items.get(0).msg);

        Log.LOG = true;
        Log.w("Tag", "warn");
        Log.v("Tag", null);
        items = ShadowLog.getLogsForTag("Tag");
        // The earlier error stays at index 0, so the warn and verbose entries land at 1 and 2.
        assertEquals("warn", items.get(1).msg);
        assertEquals(android.util.Log.VERBOSE, items.get(2).type);
        assertEquals("NULL", items.get(2).msg);
    }
}
