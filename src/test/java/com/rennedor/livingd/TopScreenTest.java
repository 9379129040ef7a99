/*
 * Checks the top screen's layout and motion: the fifteen content tiles, the picture slider's
 * wrap-around and its restart after a pause, and a quick swipe over the tile row. It also covers
 * the page menus that two tiles open and the settings toolbar button. topScreen logs in
 * anonymously itself, while other tests use the shared anonymousTopScreen helper or log in as the
 * trader.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TopScreenTest extends AppTest {

    /** The top screen as an anonymous user sees it (no Profile, so the navi lists have no area filter). */
    private static TopViewExActivity topScreen() {
        skipFirstLaunch();
        bolts.Task<ParseUser> logIn = ParseAnonymousUtils.logInInBackground();
        // Blocks until the anonymous log-in task finishes, so the screen is built with a current
        // user.
        waitUntil("anonymous log-in", logIn::isCompleted);
        return Robolectric.buildActivity(TopViewExActivity.class).setup().get();
    }

    /** The tap target of the tile of a content index, placed as TopViewActivity.setUpdateInformation finds it. */
    private static View tile(TopViewExActivity top, int index) {
        SwipeViewForContentsMenu menu = top.findViewById(R.id.swipeViewForContentsMenu);
        LinearLayout tiles = top.findViewById(R.id.linearLayoutForContentsMenu);
        // Maps a content index to a child by (index + defaultCurrentIndex - 1) modulo the tile
        // count; with 15 tiles and a defaultCurrentIndex of 3, index 6 maps to child 8 and index
        // 14 wraps to child 1.
        return ((RelativeLayout) tiles.getChildAt((index + menu.defaultCurrentIndex - 1) % tiles.getChildCount())).getChildAt(1);
    }

    @Test
    public void topScreenShowsFifteenTilesAndThePictureSliderWraps() {
        TopViewExActivity top = topScreen();

        LinearLayout tiles = top.findViewById(R.id.linearLayoutForContentsMenu);
        assertEquals(15, tiles.getChildCount());
        // Each tile's child 1 must be a WrapTextView with a click listener, since that is the tap
        // target tile returns.
        for (int i = 0; i < 15; i++) {
            View label = ((ViewGroup) tiles.getChildAt(i)).getChildAt(1);
            assertTrue("tile " + i, label instanceof WrapTextView && label.hasOnClickListeners());
        }

        SwipeViewForPicture slider = top.findViewById(R.id.swipeViewForPicture);
        LinearLayout dots = top.findViewById(R.id.indicator);
        assertEquals(4, slider.getItemCount());
        // Expected indexes over four pictures: forward to 3, then back to 0 and on to 1, which
        // proves the wrap.
        int[] expected = {1, 2, 3, 0, 1};
        for (int step : expected) {
            // what TopViewActivity's timer task does every 5 s
            if (slider.getCurrentIndex() < slider.getItemCount() - 1) {
                slider.moveNextItem(1);
            } else {
                // Moving by minus the current index returns to the first picture, so from 3 the
                // call is moveNextItem(-3).
                slider.moveNextItem(-slider.getCurrentIndex());
            }
            assertEquals(step, slider.getCurrentIndex());
            // The indicator dot at the new index must switch to the on drawable; the wait allows
            // that update to be posted.
            waitUntil("the dot of picture " + step, () -> shadowOf(dots.getChildAt(step).getBackground())
                    .getCreatedFromResId() == R.drawable.top_view_indicator_on);
        }
    }

    @Test
    public void pictureSliderGoesOnAfterTheUserComesBack() {
        ActivityController<TopViewExActivity> controller = anonymousTopScreen();
        SwipeViewForPicture slider = controller.get().findViewById(R.id.swipeViewForPicture);
        // Pausing and then idling the looper settles the slider, so shown holds a stable index;
        // after resume the slider must move on again.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = slider.getCurrentIndex();

        controller.resume();

        waitUntil("the next picture", () -> slider.getCurrentIndex() != shown);
    }

    @Test
    public void aQuickSwipeOverTheTilesMovesThemByOne() {
        ActivityController<TopViewExActivity> controller = anonymousTopScreen();
        // the shown window gets the focus, as on a device (Robolectric's setup() gives none)
        waitUntil("the window shown", () -> controller.get().getWindow().getDecorView().isAttachedToWindow());
        controller.windowFocusChanged(true);
        SwipeViewForContentsMenu menu = controller.get().findViewById(R.id.swipeViewForContentsMenu);
        // The swipe coordinates come from the view's size, so the gesture detector and a nonzero
        // height must exist first.
        waitUntil("the tiles laid out", () -> menu.gestureDetector != null && menu.getHeight() > 0);
        int shown = menu.currentItem;

        // a short, quick swipe to the left, 6 px every 6 ms: under half a tile, so only as a fling does it move one
        float x = menu.getWidth() / 2f, y = menu.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 6 * i, MotionEvent.ACTION_MOVE, x - 6 * i, y, 0));
        }
        // The up event lands 54 px left of the start after 54 ms, about 1 px per ms, which the
        // detector must read as a fling.
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 54, MotionEvent.ACTION_UP, x - 54, y, 0));

        // currentItem must have advanced by exactly one tile.
        waitUntil("the next tile", () -> menu.currentItem == shown + 1);
    }

    @Test
    public void galleryAndNaviTilesOpenPageMenus() throws Exception {
        String stamp = String.valueOf(System.nanoTime());
        String house = "建売 " + stamp, land = "用地 " + stamp;
        // Each row seeds a HouseNavi or LandNavi entry with a unique title and one category
        // pointer, so each navi list has a known item to find.
        for (String[] row : new String[][]{{"HouseNavi", house, "effHGbs8mP"}, {"LandNavi", land, "kJbF98mhXS"}}) {
            rest("POST", "/classes/" + row[0], new JSONObject().put("title", row[1]).put("price", 1980)
                    .put("areaSquareMeter", 120.5).put("areaTsubo", 36.4).put("traffic", new JSONArray().put("静岡駅 徒歩5分"))
                    .put("pictures", new JSONArray()).put("office", pointer("Office", "98dpTn05aZ"))
                    .put("categories", new JSONArray().put(pointer("Category", row[2])))
                    .put("deleted", false).put("validation", true));
        }
        TopViewExActivity top = topScreen();

        // Content index 6 opens the gallery page menu and index 7 the navi page menu; both are
        // PageMenuActivity screens with their own tabs.
        tile(top, 6).performClick();
        PageMenuActivity gallery = next(PageMenuActivity.class);
        assertEquals("施工ギャラリー", gallery.getSupportActionBar().getTitle());
        for (String tab : new String[]{"新築", "リノベーション", "店舗"}) {
            waitUntil("tab " + tab, () -> findText(gallery.findViewById(R.id.tabs), tab, false) != null);
        }

        tile(top, 7).performClick();
        PageMenuActivity navi = next(PageMenuActivity.class);
        assertEquals("いえとちナビ", navi.getSupportActionBar().getTitle());
        for (String tab : new String[]{"建築用地", "建売住宅"}) {
            waitUntil("tab " + tab, () -> findText(navi.findViewById(R.id.tabs), tab, false) != null);
        }
        // The navi menu holds two fragments; a LandNaviFragment must show the land title, and the
        // other fragment the house title.
        assertEquals(2, navi.getSupportFragmentManager().getFragments().size());
        for (Fragment fragment : navi.getSupportFragmentManager().getFragments()) {
            String title = fragment instanceof LandNaviFragment ? land : house;
            RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
            HouseNaviAdapter adapter = (HouseNaviAdapter) list.getAdapter();
            // A one-element array lets the lambda store the found position.
            int[] at = {-1};
            waitUntil(title + " loaded", () -> {
                // Scans the adapter for the seeded title; each miss resets at[0] to -1, so the
                // loop stops only at a match.
                for (int i = 0; i < adapter.getItemCount() && at[0] < 0; i++) {
                    ParseObject item = adapter.getItem(i);
                    at[0] = item != null && title.equals(item.getString("title")) ? i : -1;
                }
                return at[0] >= 0;
            });
            // Scrolls to the found row so the RecyclerView binds it before its text is searched.
            list.scrollToPosition(at[0]);
            waitUntil(title + " shown", () -> findText(list, title, false) != null);
        }
    }

    @Test
    public void settingsToolbarButtonOpensTheSettingsRows() throws Exception {
        skipFirstLaunch();
        // Logs in as the trader synchronously, before the screen is built.
        ParseUser.logIn(TRADER_MAIL, TRADER_PASSWORD);
        TopViewExActivity top = Robolectric.buildActivity(TopViewExActivity.class).setup().get();

        top.findViewById(R.id.toolbar_imageView_04).performClick();

        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals("設定", settings.getSupportActionBar().getTitle());
        View root = settings.getWindow().getDecorView();
        // Each expected row label must appear somewhere in the settings screen's view tree.
        for (String row : new String[]{"アカウント", "ログアウト", "プロフィール", "プロユーザー"}) {
            waitUntil("row " + row, () -> findText(root, row, false) != null);
        }
    }
}
