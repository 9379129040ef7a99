package com.rennedor.livingd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import bolts.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens under Robolectric with the manifest's ParseApplication against the local Parse Server
 * (stubs/parse-server/start.sh), and reads or writes rows there with the master key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.GeocoderService.class)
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
        GeocoderService.PLACES.clear();
    }

    private final List<String> seeded = new ArrayList<>();

    /** Creates a row with the master key; it is deleted after the test. */
    String seed(String className, JSONObject fields) {
        try {
            String objectId = rest("POST", "/classes/" + className, fields).getString("objectId");
            seeded.add(0, "/classes/" + className + "/" + objectId);
            return objectId;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void deleteSeeded() {
        for (String path : seeded) {
            rest("DELETE", path, null);
        }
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

    /** A user's pause before the next tap: the loads that the screen started go on meanwhile, as on a device. */
    static void aMoment() {
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    /** The next screen that the app started, built and shown as Android would. */
    static <T extends Activity> T next(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextIntent(expected)).setup().get();
    }

    /** The Intent of the next screen that the app started, which must be of the expected class. */
    static Intent nextIntent(Class<? extends Activity> expected) {
        final Intent[] intent = new Intent[1];
        waitUntil("start of " + expected.getSimpleName(), () ->
                (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (intent[0].getComponent() == null || !expected.getName().equals(intent[0].getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but the app started " + intent[0]);
        }
        return intent[0];
    }

    /** The top screen as a new anonymous user sees it (no Profile, so no list is filtered by areas). */
    static ActivityController<TopViewExActivity> anonymousTopScreen() {
        skipFirstLaunch();
        logInAnonymously();
        return Robolectric.buildActivity(TopViewExActivity.class).setup();
    }

    /** The tile of a content index (0-14), at the place TopViewActivity.setUpdateInformation finds it. */
    static ViewGroup tileOf(TopViewExActivity top, int index) {
        SwipeViewForContentsMenu menu = top.findViewById(R.id.swipeViewForContentsMenu);
        ViewGroup tiles = top.findViewById(R.id.linearLayoutForContentsMenu);
        return (ViewGroup) tiles.getChildAt((index + menu.defaultCurrentIndex - 1) % tiles.getChildCount());
    }

    /** The row of the list that shows the text, scrolling through the list until it is shown. */
    static View listed(RecyclerView list, String text) {
        final View[] shown = new View[1];
        final int[] position = {0};
        waitUntil(text + " listed", () -> {
            if ((shown[0] = findText(list, text, false)) != null) {
                return true;
            }
            int count = list.getAdapter().getItemCount();
            if (count > 0) {
                list.scrollToPosition(position[0] = (position[0] + 1) % count);
            }
            return false;
        });
        return list.findContainingItemView(shown[0]);
    }

    /**
     * Calls the list's OnRefreshListener, as a pull does once the spinner has settled (Robolectric draws no frames, so
     * the spinner's animation that calls it never ends).
     */
    static void pullToRefresh(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** Taps, as a finger would, the row of a list (a RecyclerView with the app's item-touch listener) showing the text. */
    static void tapRow(RecyclerView list, String text) {
        View[] row = new View[1];
        waitUntil("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getHeight() > 0 && findText(child, text, false) != null) {
                    row[0] = child;
                    return true;
                }
            }
            return false;
        });
        float x = row[0].getX() + row[0].getWidth() / 2f;
        float y = row[0].getY() + row[0].getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Hands the result that a screen started for a result finished with back to the screen that started it. */
    static void answer(Activity caller, Activity callee) {
        waitUntil(callee.getClass().getSimpleName() + " to finish", callee::isFinishing);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /**
     * Answers the app's zip-code lookups: the zip code gives the address, any other none. Robolectric's ShadowGeocoder keeps
     * its addresses per Geocoder object and leaves the synchronous getFromLocationName unshadowed (it times out after 15 s),
     * while the app makes a new Geocoder for every lookup; so this stands in for the location service that Geocoder asks.
     * It stays for the later tests of the JVM, whose lookups then find no address at once.
     */
    static void primeGeocoder(String zipcode, String adminArea, String locality, String thoroughfare) {
        Address address = new Address(Locale.JAPAN);
        address.setAdminArea(adminArea);
        address.setLocality(locality);
        address.setThoroughfare(thoroughfare);
        GeocoderService.PLACES.put(zipcode, Collections.singletonList(address));
    }

    /**
     * The device's geocoding service. Robolectric's ShadowGeocoder answers only the listener form on SDK 35, and
     * only on the instance it was primed on, while the app asks a new Geocoder with the blocking form each time.
     */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        static final Map<String, List<Address>> PLACES = new HashMap<>();

        @Implementation
        protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
                Geocoder.GeocodeListener listener) {
            List<Address> found = PLACES.getOrDefault(name, Collections.emptyList());
            listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
        }
    }

    /** Starts without an account, as LogInActivity's "アカウントなしで始める" does. */
    static ParseUser logInAnonymously() {
        Task<ParseUser> logIn = ParseAnonymousUtils.logInInBackground();
        waitUntil("the anonymous log-in", logIn::isCompleted);
        assertNull(logIn.getError());
        return logIn.getResult();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The error that the field shows, if any. */
    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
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

    /** The rows that match; none while the app's first save of the class is still adding the queried column. */
    static JSONArray find(String className, JSONObject where) {
        try {
            JSONArray results = rest("GET", "/classes/" + className + "?where="
                    + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
            assertNotNull(results);
            return results;
        } catch (AssertionError e) {
            if (String.valueOf(e.getMessage()).contains("errorMissingColumn")) {
                return new JSONArray();
            }
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the one row of the class that matches, and returns it. */
    static JSONObject row(String className, JSONObject where) {
        JSONArray[] rows = new JSONArray[1];
        waitUntil("a " + className + " row " + where, () -> (rows[0] = find(className, where)).length() > 0);
        if (rows[0].length() != 1) {
            fail(rows[0].length() + " " + className + " rows match " + where);
        }
        return rows[0].optJSONObject(0);
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }
}
