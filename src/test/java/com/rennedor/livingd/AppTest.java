package com.rennedor.livingd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens under Robolectric with the manifest's ParseApplication against the local Parse Server
 * (stubs/parse-server/start.sh), and reads or writes rows there with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = "http://127.0.0.1:1337/parse";
    static final String TRADER_MAIL = "trader@example.com";
    static final String TRADER_PASSWORD = "trader-pass";

    /**
     * The top screen sets layout params in its global-layout listeners, so every layout pass asks for another, as
     * on a device; frames therefore come only as the clock moves, one a millisecond.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /** Runs the main looper, which Parse's continuations post to, until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The next screen that the app started, built and shown as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> expected) {
        final Intent[] intent = new Intent[1];
        waitUntil("start of " + expected.getSimpleName(), () ->
                (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!expected.getName().equals(intent[0].getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but the app started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    /** Taps the view that shows the given text, as a user would. */
    static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text, true);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    static View findText(View view, String text, boolean clickable) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Marks the first launch as done, as InitialLaunchFirstActivity does. */
    static void skipFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("InitialLaunch", 1).commit();
    }

    static JSONObject rest(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "livingd");
            c.setRequestProperty("X-Parse-Master-Key", "livingd-master");
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject result = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (c.getResponseCode() >= 400) {
                throw new AssertionError(method + " " + path + ": " + result);
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    static JSONArray find(String className, JSONObject where) {
        try {
            JSONArray results = rest("GET", "/classes/" + className + "?where="
                    + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
            assertNotNull(results);
            return results;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }
}
