/*
 * Runs the app as one page and bridges it to Java. onCreate builds CloudSync, VinPhoto and
 * ObdLink, wraps the default crash handler so each crash reaches CloudSync first, registers Page,
 * loads the page and then flushes uploads that are still queued. Page methods answer synchronously
 * through answer. Results that come later, a read photo or a cloud refresh, are pushed into the
 * page by page(), which evaluates a script on the UI thread. onDestroy puts the earlier handler
 * back and then closes the adapter link and the cloud side.
 */
package com.beldeto.auto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The whole screen is one WebView showing assets/index.html; the page calls Java through the
 * interface object "App", whose methods answer {"ok": value} or {"error": message} as JSON.
 */
public final class MainActivity extends Activity {
    private WebView web; private CloudSync cloud; private VinPhoto photo; private ObdLink link;
    /**
     * The handler installed before this activity, so crashes still reach it and onDestroy can
     * restore it.
     */
    private Thread.UncaughtExceptionHandler previous;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        // CloudSync's callback makes the page run its refresh() function, and ObdLink shares the
        // same CloudSync so that it can journal every adapter command.
        cloud = new CloudSync(this, () -> page("refresh()")); photo = new VinPhoto(this); link = new ObdLink(cloud);
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // The crash goes to CloudSync before the earlier handler runs, because that handler can
        // end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { cloud.captureCrash(error); if (previous != null) previous.uncaughtException(thread, error); });
        web.addJavascriptInterface(new Page(), "App");
        web.loadUrl("file:///android_asset/index.html");
        // What an earlier run left queued goes now.
        cloud.flush();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Any other request code, or a cancelled camera or picker, only clears VinPhoto's pending
        // state and sends the page nothing.
        if ((request != VinPhoto.CAMERA && request != VinPhoto.ALBUM) || result != RESULT_OK) { photo.clear(); return; }
        // Reading the image runs off the UI thread. Because answer catches any failure, clear
        // always runs afterwards and the page always gets photo(...) with an ok or error object.
        new Thread(() -> { String answer = answer(() -> photo.read(request, data)); photo.clear(); page("photo(" + answer + ")"); }).start();
    }

    @Override protected void onDestroy() {
        // The handler is restored first so that a crash during the closes no longer reaches this
        // activity's CloudSync wrapper.
        Thread.setDefaultUncaughtExceptionHandler(previous); link.close(); cloud.close(); super.onDestroy();
    }

    /**
     * evaluateJavascript has to run on the UI thread, so callers on worker threads post to it. The
     * script's return value is ignored.
     */
    private void page(String script) { runOnUiThread(() -> web.evaluateJavascript(script, null)); }

    /**
     * A null message falls back to toString, because Map.of rejects null values. A bare
     * IOException therefore gives {"error":"java.io.IOException"}.
     */
    private static String answer(Callable<Object> job) {
        try { return new JSONObject().put("ok", job.call()).toString(); }
        catch (Exception e) { return new JSONObject(Map.of("error", e.getMessage() == null ? e.toString() : e.getMessage())).toString(); }
    }

    /** The page's calls. WebView runs them off the UI thread, so they may wait for the network. */
    final class Page {
        @JavascriptInterface public String cloudStatus() { return answer(cloud::status); }
        @JavascriptInterface public String activate(String code, boolean consent) { return answer(() -> cloud.activate(code, consent)); }
        @JavascriptInterface public String enable() { return answer(cloud::enable); }
        @JavascriptInterface public String disable() { return answer(cloud::disable); }
        @JavascriptInterface public String supportStatus() { return answer(cloud::supportStatus); }
        @JavascriptInterface public String decodeVin(String pattern) { return answer(() -> VehicleDirectory.decode(pattern)); }
        @JavascriptInterface public String models(String make, String year) { return answer(() -> VehicleDirectory.models(make, year)); }
        @JavascriptInterface public void photo(boolean camera) {
            // Starting an activity for a result needs the UI thread, so this returns nothing. A
            // failure to start is sent through the same photo(...) callback by throwing e again
            // inside answer.
            runOnUiThread(() -> { try { photo.start(camera); } catch (Exception e) { page("photo(" + answer(() -> { throw e; }) + ")"); } });
        }
        @JavascriptInterface public String connect(String address) { return answer(() -> link.connect(address)); }
        @JavascriptInterface public String send(String command) { return answer(() -> link.send(command)); }
        @JavascriptInterface public String clearCodes() { return answer(link::clearCodes); }
        @JavascriptInterface public String evapTest() { return answer(link::evapTest); }
        /**
         * close ignores a link that was never opened, so this also succeeds without a connection.
         */
        @JavascriptInterface public String disconnect() { return answer(() -> { link.close(); return "已断开"; }); }
    }
}
