/*
 * Checks the top screen's own jobs: a tile's update date and NEW mark, the contact bar's buttons
 * and the toolbar's buttons. Tests start from anonymousTopScreen and read the intents the screen
 * starts through started. Toasts are checked where no intent is expected. The tile test keeps a
 * last-seen time in the default preferences and compares it with a seeded Gallery row's updatedAt.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

/** The top screen's own jobs: the tiles' update dates and NEW marks, the contact bar and the toolbar. */
public class TopScreenJobsTest extends AppTest {

    /**
     * Returns the next intent Robolectric recorded as started, or null if there is none; each call
     * consumes one.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tileShowsTheNewestUpdateAndItsNewMarkUntilTapped() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Marks the homeowner gallery as last seen an hour ago, so a row saved now is newer and
        // earns the NEW mark.
        preferences.edit().putLong("livingd_gallery_homeowner", System.currentTimeMillis() - 3600 * 1000).commit();
        String id = seed("Gallery", new JSONObject().put("title", "ホームオーナー " + System.nanoTime())
                .put("office", pointer("Office", "98dpTn05aZ"))
                .put("categories", new JSONArray().put(pointer("Category", "CatGaHome1")))
                .put("pictures", new JSONArray()).put("deleted", false).put("validation", true));
        // Reads updatedAt back from the server rather than taking local time, since the tile shows
        // the date of that row.
        Date updated = Date.from(Instant.parse(rest("GET", "/classes/Gallery/" + id, null).getString("updatedAt")));

        ActivityController<TopViewExActivity> controller = anonymousTopScreen();
        // On tile 8 of the shared tileOf helper, child 2 holds the date text and child 3 the NEW
        // mark.
        ViewGroup tile = tileOf(controller.get(), 8);
        // The expected text is the unpadded year/month/day date followed by a fixed suffix.
        String date = new SimpleDateFormat("yyyy/M/d").format(updated) + "更新";
        waitUntil("the update date", () -> date.contentEquals(((TextView) tile.getChildAt(2)).getText()));
        waitUntil("the NEW mark", () -> tile.getChildAt(3).getVisibility() == View.VISIBLE);

        // Tapping must store a last-seen time at least as late as updatedAt; pausing and resuming
        // the screen then makes it hide the mark as INVISIBLE.
        tile.getChildAt(1).performClick();
        nextIntent(GalleryActivity.class);
        assertTrue(preferences.getLong("livingd_gallery_homeowner", 0) >= updated.getTime());
        controller.pause().resume();

        waitUntil("the NEW mark hidden", () -> tile.getChildAt(3).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void contactBarDialsMailsAndExplainsThatLineIsMissing() {
        TopViewExActivity top = anonymousTopScreen().get();

        top.findViewById(R.id.communicate_imageView_telephone).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0000000000", dial.getDataString());

        top.findViewById(R.id.communicate_imageView_mail).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@company.example", mail.getDataString());

        top.findViewById(R.id.communicate_imageView_message).performClick();
        // The message button starts no intent; the screen shows a toast instead.
        assertNull(started());
        assertEquals("アプリがインストールされていません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companyProfileTappedBeforeTheTraderHasLoadedSaysItCannotBeHad() {
        skipFirstLaunch();
        logInAnonymously();
        // resumed, with the trader query still out (showing the window runs the looper, which takes its answer)
        TopViewExActivity top = Robolectric.buildActivity(TopViewExActivity.class).create().start().resume().get();
        assertNull(top.trader);

        // With trader still null, the company profile button may only show a toast and must start
        // nothing.
        top.findViewById(R.id.toolbar_imageView_02).performClick();

        assertEquals("会社概要を取得できません", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void toolbarOpensTheHomepageAndTheCompanyProfile() {
        TopViewExActivity top = anonymousTopScreen().get();

        top.findViewById(R.id.toolbar_imageView_01).performClick();
        Intent homepage = started();
        assertEquals(Intent.ACTION_VIEW, homepage.getAction());
        assertEquals("http://company.example", homepage.getDataString());

        // The company profile button needs the trader loaded; it then starts DetailExActivity with
        // the class name and object id in the detailParams extra.
        waitUntil("the trader", () -> top.trader != null);
        top.findViewById(R.id.toolbar_imageView_02).performClick();
        assertArrayEquals(new String[]{"CompanyProfile", "CoProfile1"},
                nextIntent(DetailExActivity.class).getStringArrayExtra("detailParams"));
    }
}
