/*
 * Robolectric tests of the cloud side, driven only through the page interface. They cover
 * activation with consent, crash capture, upload of a queue left by an earlier run, the refusal
 * messages and the dropping of the queue on disable. Screen.uploaded polls cloudStatus until
 * nothing is pending or uploading. The support status's cases, keyed by sessionId, show what
 * reached the server.
 */
package com.beldeto.auto;

import static com.beldeto.auto.Screen.error;
import static com.beldeto.auto.Screen.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String CODE = "ba480d4ec41c01abdf7b076875dfce40b56fc405bd72fe88"; // the first of stubs/codes.txt

    /**
     * Collects the sessionId of every listed case, so a test can tell new cases from ones that
     * were already there.
     */
    private static Set<String> sessions(Screen screen) throws Exception {
        JSONArray cases = ((JSONObject) ok(screen.app.supportStatus())).getJSONArray("cases"); Set<String> ids = new HashSet<>();
        for (int i = 0; i < cases.length(); i++) ids.add(cases.getJSONObject(i).getString("sessionId"));
        return ids;
    }

    @Test public void activationThenCrashAndLeftoverQueueReachTheCloud() throws Exception {
        Screen screen = Screen.asDevice("cloud-test-device");
        // Padding the code with a space and a newline checks that activation trims it before
        // validating.
        JSONObject status = (JSONObject) ok(screen.app.activate(" " + CODE + "\n", true));
        assertTrue(status.getBoolean("activated")); assertTrue(status.getBoolean("enabled"));
        screen.uploaded(); Set<String> before = sessions(screen);

        // Calling the default handler directly runs MainActivity's wrapper without ending the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("secret detail"));
        screen.uploaded();
        // The exception's message must not be uploaded. The case keeps only the class name and a
        // newline, as checked below.
        String support = screen.app.supportStatus(); assertFalse(support.contains("secret detail"));
        JSONArray cases = ((JSONObject) ok(support)).getJSONArray("cases"); JSONObject crash = null;
        // Exactly one case may be new: a second unseen sessionId makes assertEquals(null, crash)
        // fail.
        for (int i = 0; i < cases.length(); i++) if (!before.contains(cases.getJSONObject(i).getString("sessionId"))) { assertEquals(null, crash); crash = cases.getJSONObject(i); }
        assertEquals(1, crash.getInt("events"));
        assertTrue(crash.getJSONArray("errors").getString(0).startsWith("java.lang.IllegalStateException\n"));

        // What a run left queued goes when the app starts again.
        screen.controller.pause().stop().destroy();
        // A file placed in diagnostic_queue after the activity is destroyed acts as an event an
        // earlier run never sent. The next onCreate flush must upload it.
        Files.writeString(new File(screen.activity.getFilesDir(), "diagnostic_queue/1-left.json").toPath(),
                "{\"eventId\":\"left-over-event\",\"sessionId\":\"left-over-session\",\"diagnostics\":{}}");
        // Building a new Screen runs onCreate again, and with it the flush.
        Screen again = new Screen(); again.uploaded();
        assertTrue(sessions(again).contains("left-over-session"));
        again.controller.destroy();
    }

    @Test public void refusals() throws Exception {
        Screen screen = new Screen();
        // The checks run in order: consent first, then form (upper-case letters fail it), then
        // validity (same length and letters, one character changed).
        assertEquals("请先阅读并同意隐私政策", error(screen.app.activate(CODE, false)));
        assertEquals("请粘贴完整激活码", error(screen.app.activate(CODE.toUpperCase(), true)));
        assertEquals("激活码无效，请核对后重试", error(screen.app.activate(CODE.replace('b', 'c'), true)));
        assertEquals("请先使用激活码绑定设备", error(screen.app.enable()));
        assertFalse(((JSONObject) ok(screen.app.cloudStatus())).getBoolean("activated"));
        screen.controller.destroy();
    }

    @Test public void disableDropsTheQueue() throws Exception {
        Screen screen = new Screen();
        // A queued file counts as pending even without activation, and disable deletes it: pending
        // goes from 1 to 0.
        Files.writeString(new File(screen.activity.getFilesDir(), "diagnostic_queue/1-left.json").toPath(), "{}");
        assertEquals(1, ((JSONObject) ok(screen.app.cloudStatus())).getInt("pending"));
        assertEquals(0, ((JSONObject) ok(screen.app.disable())).getInt("pending"));
        screen.controller.destroy();
    }
}
