/*
 * Checks that LogHelper prints only messages at or above its set level: each step sets a level,
 * logs one message per level, and compares what Robolectric's shadow log captured under tag id3xx.
 */
package com.quanetia.id3xx.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("id3xx")) {
            messages.add(item.msg);
        }
        // Clearing after reading makes each call return only that step's messages.
        ShadowLog.clear();
        return messages;
    }

    private static void logAll() {
        LogHelper.v("v");
        LogHelper.d("d");
        LogHelper.i("i");
        LogHelper.w("w");
        LogHelper.e("e");
    }

    @After
    public void resetLevel() {
        // Restores DEBUG so the next test starts at the level this test asserts first.
        LogHelper.setLevel(Log.DEBUG);
    }

    @Test
    public void messagesPrintAtOrAboveTheLevel() {
        assertEquals(Log.DEBUG, LogHelper.getLevel());
        logAll();
        assertEquals(List.of("d", "i", "w", "e"), logged());

        LogHelper.setLevel(Log.WARN);
        assertEquals(Log.WARN, LogHelper.getLevel());
        logAll();
        assertEquals(List.of("w", "e"), logged());

        LogHelper.setLevel(Log.VERBOSE);
        logAll();
        assertEquals(List.of("v", "d", "i", "w", "e"), logged());

        // ASSERT ranks above ERROR, so even e is dropped.
        LogHelper.setLevel(Log.ASSERT);
        logAll();
        assertEquals(List.of(), logged());
    }
}
