/*
 * Checks under Robolectric how Logger and the analytics reporting reach the log. Logger writes
 * nothing to the FirebaseCrashlytics tag after setEnabled(false), and writes every level there
 * after setEnabled(true, true). setEnabled(false, true) is refused with IllegalStateException.
 * Events from MainActivity.logEvent and ProxyService.reportAnalyticsEvent land under the
 * FirebaseAnalytics tag, carrying their value and the device's manufacturer and model.
 */
package com.solrovia.headfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Collects the message text of each ShadowLog entry with the given tag, in logged order; both
     * the Crashlytics and the Analytics checks read the log this way.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    @Test
    public void everyLevelReachesCrashlyticsOnlyWhileEnabled() {
        Logger.setEnabled(false);
        Logger.error("t", "off");
        assertTrue(logged("FirebaseCrashlytics").isEmpty());

        // From here each level, debug through error, must produce one entry, in call order.
        Logger.setEnabled(true, true);
        Logger.debug("t", "d");
        Logger.info("t", "i");
        Logger.warn("t", "w");
        Logger.error("t", "e", new IllegalStateException("broken"));
        List<String> messages = logged("FirebaseCrashlytics");
        // Format traced: tag t with message d gives "[t] d". Only the first three entries are
        // compared whole, because the error entry carries more text.
        assertEquals(List.of("[t] d", "[t] i", "[t] w"), messages.subList(0, 3));
        // The error entry is the message, a newline, then the exception's own line; only that
        // start is compared, since more text may follow it.
        assertTrue(messages.get(3).startsWith("[t] e\njava.lang.IllegalStateException: broken"));
    }

    @Test
    public void crashlyticsOnlyModeNeedsLoggingEnabled() {
        assertThrows(IllegalStateException.class, () -> Logger.setEnabled(false, true));
    }

    @Test
    public void analyticsEventsCarryTheValueUnderTheirNameAndTheDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.logEvent("delay-manual", 45);
        ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
        service.reportAnalyticsEvent("unpair", 12);
        List<String> events = logged("FirebaseAnalytics");
        // Exactly two entries: one per call above, and none from building the activity or the
        // service.
        assertEquals(2, events.size());
        for (String event : events) {
            assertTrue(event, event.matches("(delay-manual|unpair) .*")
                    && event.contains(" manufacturer=" + android.os.Build.MANUFACTURER)
                    && event.contains(" model=" + android.os.Build.MODEL));
        }
        // Entries keep call order, so index 0 is the activity's event, with its value 45 under its
        // own name.
        assertTrue(events.get(0).contains(" delay-manual=45"));
        assertTrue(events.get(1).contains(" unpair=12"));
    }
}
