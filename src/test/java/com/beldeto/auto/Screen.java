package com.beldeto.auto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the launcher starts it, with the page's interface object "App". */
final class Screen {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MainActivity.Page app = (MainActivity.Page) shadowOf(web).getJavascriptInterface("App");

    /** The stand-in binds a code to one device, so a test that activates keeps one device id across runs. */
    static Screen asDevice(String deviceId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("carpulse_cloud", 0).edit()
                .putString("deviceId", deviceId).putString("token", Long.toHexString(System.nanoTime())).commit();
        return new Screen();
    }

    static Object ok(String answer) throws Exception {
        JSONObject reply = new JSONObject(answer); assertFalse(reply.optString("error"), reply.has("error")); return reply.get("ok");
    }

    static String error(String answer) throws Exception { return new JSONObject(answer).getString("error"); }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the upload pass is over and nothing is left queued. */
    void uploaded() throws Exception {
        until(() -> { try { JSONObject s = (JSONObject) ok(app.cloudStatus()); return s.getInt("pending") == 0 && !s.getBoolean("uploading"); }
                      catch (Exception e) { throw new AssertionError(e); } });
    }
}
