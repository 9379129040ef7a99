/*
 * Walks the app from SplashActivity through each screen it starts, printing each one, until no
 * further activity is started. The loop taps the first-launch button and the start-without-account
 * button where those screens appear. It then polls Robolectric's record of started activities,
 * builds the next activity from that intent and repeats. It asserts little beyond finding each
 * started class; the screen it ends on is printed last.
 */
package com.rennedor.livingd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start as its host runs it (README: mvn test -Dtest=StartApp): SplashActivity under Robolectric with
 * the manifest's ParseApplication, against the local Parse Server. It follows the screens that the app starts,
 * taps through the first-launch and login screens (starting without an account), and prints each screen.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        // Gives the splash screen 600 ms of main-looper time before the loop looks for a started
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        while (true) {
            if (screen instanceof InitialLaunchFirstActivity) {
                tap(screen, "はじめる");
            } else if (screen instanceof LogInActivity) {
                tap(screen, "アカウントなしで始める");
            }
            Intent intent = null;
            // Polls up to 100 times with 50 ms of looper time each, so a screen gets about 5 s of
            // virtual time to start the next one; if none starts, the walk ends.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent == null) {
                break;
            }
            try {
                // The intent's component names the target class; building the activity with that
                // intent keeps its extras.
                Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(next, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            print(screen);
        }
        System.out.println("rests on " + screen.getClass().getSimpleName());
    }

    private static void print(Activity screen) {
        // Uses the support action bar's title when the screen has one and falls back to the window
        // title otherwise.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("screen " + screen.getClass().getSimpleName() + " | title: " + title + " | texts:" + texts);
    }

    /**
     * Depth-first walk over the view tree that appends each shown, non-empty TextView text in
     * brackets, giving output such as " [A] [B]".
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
