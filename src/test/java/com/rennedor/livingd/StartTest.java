/*
 * Checks the app's start paths under Robolectric: the first launch going from the splash screen
 * through the first-launch screen to log-in, starting without an account, and logging in with mail
 * and password. Each test waits for the next started activity through the shared next helper. The
 * order of next calls must therefore match the order in which the app starts its screens.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchGoesThroughTheFirstLaunchScreenToLogIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper 600 ms so the splash screen's delayed step runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // On a first launch the splash screen starts the top screen first, and that is followed by
        // the first-launch screen.
        next(TopViewExActivity.class);
        InitialLaunchFirstActivity first = next(InitialLaunchFirstActivity.class);

        tap(first, "はじめる");

        // The start button must store a nonzero InitialLaunch value in the default preferences
        // before the log-in screen follows.
        assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("InitialLaunch", 0));
        next(LogInActivity.class);
    }

    @Test
    public void anonymousStartReachesTheTopScreenWithAParseUser() {
        skipFirstLaunch();
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();

        tap(logIn, "アカウントなしで始める");

        next(TopViewExActivity.class);
        // Starting without an account leaves an anonymously linked Parse user as the current user.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void logInWithMailAndPassword() {
        skipFirstLaunch();
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) logIn.findViewById(R.id.editTextUsername)).setText(TRADER_MAIL);
        ((EditText) logIn.findViewById(R.id.editTextPassword)).setText("wrong-pass");

        tap(logIn, "ログイン");
        // A wrong password shows a dialog, sets no current user and starts no activity; the same
        // screen is then reused with the right password.
        waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) logIn.findViewById(R.id.editTextPassword)).setText(TRADER_PASSWORD);
        tap(logIn, "ログイン");

        next(TopViewExActivity.class);
        assertEquals(TRADER_MAIL, ParseUser.getCurrentUser().getUsername());
    }
}
