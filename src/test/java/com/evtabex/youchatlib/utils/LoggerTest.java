/*
 * Checks that Logger writes under the given tag, logs a null message as "null", and writes nothing
 * once disableLogging is called.
 */
package com.evtabex.youchatlib.utils;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void enableLogging() {
        // disableLogging leaves the static flag off, so it is turned back on after each test.
        Logger.DEBUG = true;
    }

    @Test
    public void logsUnderTheTagUntilDisabled() {
        Logger.i("CHATTAG", "first");
        Logger.e("CHATTAG", null);
        assertEquals(2, ShadowLog.getLogsForTag("CHATTAG").size());
        assertEquals("null", ShadowLog.getLogsForTag("CHATTAG").get(1).msg);

        Logger.disableLogging();
        Logger.i("CHATTAG", "second");
        // Still two: the line after disableLogging reached no log.
        assertEquals(2, ShadowLog.getLogsForTag("CHATTAG").size());
    }
}
