/*
 * Exercises the stamp card end to end against a Parse REST backend. It seeds Event and Office rows
 * through the shared rest helper and drives the app from the log-in screen to the stamp screen
 * under Robolectric. It then checks both the shown dates and the JSON array the card keeps under
 * "stamp" in the "stamp" SharedPreferences file. Each row made through create is recorded so that
 * deleteRows removes it after the test. The second test writes that array directly and takes each
 * stamp screen through pause, stop and restart to see how the card drops an expired entry.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The stamp card of tile 12: the stamp code of a running event of the trader adds a stamp. */
public class StampTest extends AppTest {
    /**
     * REST paths of rows made by create during the current test; JUnit 4 builds a fresh instance
     * for each test method, so the list starts empty each time.
     */
    private final List<String> created = new ArrayList<>();

    /**
     * Runs after each test, even a failing one, deleting each recorded row by its path; rows
     * seeded through event go through create, so they are covered too.
     */
    @After
    public void deleteRows() {
        for (String path : created) {
            rest("DELETE", path, null);
        }
    }

    @Test
    public void stampCodeOfARunningEventAddsAStampAndAnUnknownCodeNone() throws Exception {
        // The nanoTime suffix keeps this run's code distinct from codes seeded by earlier runs.
        String code = "stamp-" + System.nanoTime();
        event(code, pointer("Office", "98dpTn05aZ"));
        // an event of an office that did not pass validation does not count
        String hiddenOffice = create("Office", new JSONObject().put("name", "審査中 " + code).put("validation", false));
        // The hidden event gets its own code, so entering it later checks that the app rejects the
        // event of an unvalidated office, not merely an unknown code.
        event(code + "-hidden", pointer("Office", hiddenOffice));

        skipFirstLaunch();
        tap(Robolectric.buildActivity(LogInActivity.class).setup().get(), "アカウントなしで始める");
        TopViewExActivity top = next(TopViewExActivity.class);
        // The tiles are filled asynchronously; reading the array before the first entry is set
        // would find nothing.
        waitUntil("the tiles", () -> top.contentsMenuList[0] != null);
        // The stamp tile is found by comparing each tile image's source resource with
        // contents_menu_13, so the test does not depend on the tile's position in the row; if
        // several matched, the last would win.
        int stampTile = top.getResources().getIdentifier("contents_menu_13", "drawable", top.getPackageName());
        View tile = null;
        for (android.widget.RelativeLayout menu : top.contentsMenuList) {
            if (shadowOf(((ImageView) menu.getChildAt(0)).getDrawable()).getCreatedFromResId() == stampTile) {
                // Child 0 holds the tile image and child 1 is the view that takes the tap.
                tile = menu.getChildAt(1);
            }
        }
        assertNotNull("no stamp tile", tile);
        tile.performClick();
        StampExActivity stamp = next(StampExActivity.class);

        affix(stamp, code);
        TextView first = stamp.findViewById(R.id.stamp_date_01);
        waitUntil("the first stamp", () -> first.getText().length() > 0);
        // The first valid code must fill the first date slot with today's date in the unpadded
        // year.month.day format.
        assertEquals(new SimpleDateFormat("yyyy.M.d").format(new Date()), first.getText().toString());

        // The unknown code and the hidden office's code must both raise the same toast; the toast
        // count is read first, so the wait only passes on a new toast and not on the one left by
        // the previous round.
        for (String wrong : new String[]{"no-such-" + code, code + "-hidden"}) {
            int toasts = ShadowToast.shownToastCount();
            affix(stamp, wrong);
            waitUntil("the toast for " + wrong, () -> ShadowToast.shownToastCount() > toasts);
            assertEquals("認証コードが間違っています", ShadowToast.getTextOfLatestToast());
        }
        // The rejected codes added no stamp: the second date stays empty, and the stored array
        // keeps null in slot 1 while slot 0 still holds the first stamp.
        assertEquals("", ((TextView) stamp.findViewById(R.id.stamp_date_02)).getText().toString());
        JSONArray saved = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("stamp", Context.MODE_PRIVATE).getString("stamp", ""));
        assertEquals(JSONObject.NULL, saved.get(1));
        assertEquals(false, saved.isNull(0));
    }

    /** A stamp that expires while the card is in the background leaves it on return; the later one moves up. */
    @Test
    public void stampExpiredInTheBackgroundLeavesTheCard() {
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        SharedPreferences card = RuntimeEnvironment.getApplication().getSharedPreferences("stamp", Context.MODE_PRIVATE);
        // StampExActivity and StampActivity go through the same steps, with the card rewritten at
        // the start of each round.
        for (Class<? extends Activity> screen : Arrays.asList(StampExActivity.class, StampActivity.class)) {
            // The stored card has stamps two days and one day old and an empty third slot.
            card.edit().putString("stamp", "[" + (now - 2 * day) + "," + (now - day) + ",null]").commit();
            // The screen is built against that card, then paused and stopped as if sent to the
            // background.
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen).setup().pause().stop();
            // meanwhile the first stamp has passed its 90 days
            card.edit().putString("stamp", "[" + (now - 200 * day) + "," + (now - day) + ",null]").commit();
            // Restarting and resuming makes the screen read the card again, where the first stamp
            // is now 200 days old.
            shown.restart().resume();

            assertEquals(new SimpleDateFormat("yyyy.M.d").format(new Date(now - day)), text(shown.get(), R.id.stamp_date_01));
            assertEquals("", text(shown.get(), R.id.stamp_date_02));
            // The drop is also written back: the one-day-old stamp moves to slot 0 and the freed
            // slots hold null, so an array of [expired, b, null] becomes [b, null, null].
            assertEquals("[" + (now - day) + ",null,null]", card.getString("stamp", ""));
        }
    }

    /**
     * Opens the code dialog through the labelled button, types the code into the latest dialog and
     * presses affix; it does not wait, so callers wait for the outcome themselves.
     */
    private static void affix(StampExActivity stamp, String code) {
        tap(stamp, "スタンプを押す");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.authentication_code)).setText(code);
        dialog.findViewById(R.id.stamp_button_affix).performClick();
    }

    /**
     * Seeds an Event whose lastDay lies seven days ahead, not deleted, validated, readable by
     * everyone through its ACL and carrying one category pointer; the office pointer passed in
     * decides whether the app counts it.
     */
    private void event(String code, JSONObject office) throws Exception {
        create("Event", new JSONObject().put("title", "スタンプラリー " + code).put("stampCode", code)
                .put("office", office).put("categories", new JSONArray().put(pointer("Category", "CatEvTour1")))
                .put("lastDay", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.now().plusSeconds(7 * 24 * 3600).toString()))
                .put("deleted", false).put("validation", true)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
    }

    /**
     * POSTs the row, records its path for deleteRows and returns the objectId the server assigned.
     */
    private String create(String className, JSONObject row) throws Exception {
        String id = rest("POST", "/classes/" + className, row).getString("objectId");
        created.add("/classes/" + className + "/" + id);
        return id;
    }
}
