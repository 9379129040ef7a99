/*
 * Robolectric tests for the list screens reached from the top screen. Each test seeds records,
 * opens a list through a tile or the toolbar button, then checks which rows appear, what their
 * labels show and what a tap starts. Most tests go through listRefreshAndTap. It seeds one row
 * before the list opens and a second one after, so the second row can only appear through a
 * pull-to-refresh. It leaves that row's id in tappedId, where assertDetailOpened checks it. The
 * per-instance stamp suffix makes each test's titles unique, so text lookups match only rows the
 * test seeded.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Callable;

/** The lists the top screen's tiles and its access button open, each with the rows of its own category. */
public class ListsTest extends AppTest {
    /**
     * Office object ids used as pointer targets. The tests expect HQ to be labelled 本社, and
     * HAMAMATSU to be the second params entry of the 浜松支店 staff page.
     */
    private static final String HQ = "98dpTn05aZ";
    private static final String HAMAMATSU = "I5dJXhDnfv";
    /**
     * One day in milliseconds, 86,400,000; the 24L keeps the product and later sums with
     * currentTimeMillis in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final String stamp = String.valueOf(System.nanoTime());
    /**
     * Set by listRefreshAndTap or by the test itself, and read by tapTile and the toolbar lookup,
     * so it must be assigned before either runs.
     */
    private TopViewExActivity top;
    /**
     * Id returned by the second create call; assertDetailOpened compares against it, so it only
     * has a meaning after listRefreshAndTap.
     */
    private String tappedId;

    /**
     * Each implementation seeds the records its list needs; the clip test's seeds an event and a
     * clip but returns the event id, because a tap opens the event.
     */
    private interface Row {
        /** Creates a row showing the title and returns the id of the document its tap opens. */
        String create(String title) throws Exception;
    }

    /**
     * Creates a row, opens the list and sees it; creates a second row, pulls the list down, sees that one too and
     * taps it. Returns the tapped row, whose document's id is left in tappedId.
     */
    private View listRefreshAndTap(Row row, Callable<View> open) throws Exception {
        // Opened first because the open callback taps a tile or toolbar button of this screen.
        top = anonymousTopScreen().get();
        String first = "一件目 " + stamp, second = "二件目 " + stamp;
        // Exists before the list loads, so its presence tests the initial query.
        row.create(first);
        View screen = open.call();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        listed(list, first);

        // Created only after the list is shown, so it can be listed only if the pull-down reloads
        // the data.
        tappedId = row.create(second);
        pullToRefresh(screen.findViewById(R.id.swipeRefreshLayout));
        View shown = listed(list, second);
        tapRow(list, second);
        // Callers use this row's parent as the RecyclerView for further checks.
        return shown;
    }

    /**
     * Expects detailParams to be exactly the record class and the tapped id, for example {"Event",
     * tappedId}.
     */
    private void assertDetailOpened(String className) {
        assertArrayEquals(new String[]{className, tappedId},
                nextIntent(DetailExActivity.class).getStringArrayExtra("detailParams"));
    }

    /**
     * Index counts the top screen's tiles; child 1 of the tile receives the click, and next
     * returns the started activity of the expected class.
     */
    private <T extends Activity> T tapTile(int index, Class<T> list) {
        tileOf(top, index).getChildAt(1).performClick();
        return next(list);
    }

    /** The fields every list reads of a post: its office, its pictures and whether it is published. */
    private static JSONObject post(String office) throws Exception {
        // Every seeded post gets an office pointer, an empty pictures array, deleted false and
        // validation true; the fields a test cares about are put on the returned object.
        return new JSONObject().put("office", pointer("Office", office))
                .put("pictures", new JSONArray()).put("deleted", false).put("validation", true);
    }

    /**
     * Adds a one-element categories array, which the category-filtered lists read.
     */
    private static JSONObject post(String office, String categoryId) throws Exception {
        return post(office).put("categories", new JSONArray().put(pointer("Category", categoryId)));
    }

    /**
     * A week ahead, so the event is still coming; the date label check recomputes it, so both
     * calls must fall on the same calendar day.
     */
    private long eventDay() {
        return System.currentTimeMillis() + 7 * DAY;
    }

    private JSONObject eventFields(String title, String categoryId, long day) throws Exception {
        // Zone-less local timestamp, for example 2030-01-08T10:00:00, used as both start and end
        // of the single business day.
        String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(day));
        return post(HQ, categoryId).put("title", title).put("address", "静岡市葵区")
                .put("businessDay", new JSONArray().put(new JSONObject().put("start", start).put("end", start)))
                .put("firstDay", date(day)).put("lastDay", date(day + DAY));
    }

    private String event(String title) throws Exception {
        // A coming event in the category the event tile lists; returns its object id.
        return seed("Event", eventFields(title, "CatEvTour1", eventDay()));
    }

    private static JSONObject date(long millis) throws Exception {
        // Parse REST date encoding, {"__type":"Date","iso":...}, with iso in UTC as
        // Instant.toString prints it.
        return new JSONObject().put("__type", "Date").put("iso", Instant.ofEpochMilli(millis).toString());
    }

    /** Scrolls through the whole list, checking that none of the texts is shown. */
    private static void assertNotListed(RecyclerView list, String... texts) {
        // Only attached rows can be searched, so each position is scrolled into view and the
        // looper is run briefly before the texts are looked for.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (String text : texts) {
                assertNull(text + " listed", findText(list, text, false));
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eventTileListsItsCategorysComingEvents() throws Exception {
        // One event in another category and one dated three days ago; neither may be listed.
        String otherCategory = "キャンパス " + stamp, ended = "終了 " + stamp;
        seed("Event", eventFields(otherCategory, "CatEvCamp1", eventDay()));
        seed("Event", eventFields(ended, "CatEvTour1", System.currentTimeMillis() - 3 * DAY));
        View row = listRefreshAndTap(this::event, () -> tapTile(0, EventActivity.class).getWindow().getDecorView());

        assertNotListed((RecyclerView) row.getParent(), otherCategory, ended);
        // The label keeps only the start's month and day, for example 開催日 / 1月8日 for an event a
        // week away.
        assertEquals("開催日 / " + new SimpleDateFormat("M月d日").format(new Date(eventDay())), text(row, R.id.businessDay));
        assertDetailOpened("Event");
    }

    @Test
    public void eventListShowsEventsWhoseDaysCannotBeRead() throws Exception {
        String noStart = "開始なし " + stamp, unreadable = "日付不明 " + stamp;
        // A business day with an end but no start.
        seed("Event", eventFields(noStart, "CatEvTour1", eventDay())
                .put("businessDay", new JSONArray().put(new JSONObject().put("end", "2030-01-01T10:00:00"))));
        // A start that is not an ISO timestamp.
        seed("Event", eventFields(unreadable, "CatEvTour1", eventDay())
                .put("businessDay", new JSONArray().put(new JSONObject().put("start", "1月1日"))));
        top = anonymousTopScreen().get();
        RecyclerView list = tapTile(0, EventActivity.class).findViewById(R.id.recyclerView);

        for (String title : new String[]{noStart, unreadable}) {
            // Both rows are still listed, showing the label prefix with no date.
            assertEquals("開催日 / ", text(listed(list, title), R.id.businessDay));
        }
    }

    @Test
    public void galleryTileListsItsCategorysGalleries() throws Exception {
        listRefreshAndTap(title -> seed("Gallery", post(HQ, "CatGaCafe1").put("title", title)),
                () -> tapTile(4, GalleryActivity.class).getWindow().getDecorView());
        assertDetailOpened("Gallery");
    }

    @Test
    public void staffTileHasATabPerOfficeListingItsStaff() throws Exception {
        String headquarters = "本社スタッフ " + stamp;
        // Seeded under the head office before the list opens; the Hamamatsu page must not show it.
        seed("StaffIntroduction", post(HQ).put("name", headquarters));
        View row = listRefreshAndTap(name -> seed("StaffIntroduction", post(HAMAMATSU).put("name", name)
                .put("introduction", "よろしくお願いします")), () -> {
            StaffIntroductionActivity staff = tapTile(10, StaffIntroductionActivity.class);
            // All four office tabs must exist before one is chosen.
            for (String office : new String[]{"本社", "浜松支店", "沼津支店", "富士展示場"}) {
                assertNotNull("tab " + office, findText(staff.findViewById(R.id.tabs), office, true));
            }
            tap(staff, "浜松支店");
            Fragment[] page = new Fragment[1];
            // The page is found by its second params entry, the office id, and only once its view
            // exists, because the rows are searched inside that view.
            waitUntil("the 浜松支店 page", () -> {
                for (Fragment f : staff.getSupportFragmentManager().getFragments()) {
                    if (HAMAMATSU.equals(f.getArguments().getStringArray("params")[1]) && f.getView() != null) {
                        page[0] = f;
                    }
                }
                return page[0] != null;
            });
            return page[0].getView();
        });
        assertNotListed((RecyclerView) row.getParent(), headquarters);
        assertDetailOpened("StaffIntroduction");
    }

    @Test
    public void qaTileListsTheQuestionsOfTheChosenCategoryAndShowsTheAnswer() throws Exception {
        // Q&A records carry one category pointer and a trader pointer instead of post()'s office,
        // and they are reached through a category screen first.
        View row = listRefreshAndTap(question -> seed("QuestionAnswer", new JSONObject().put("question", question)
                .put("answer", "答え " + question).put("trader", pointer("Trader", "RYEX6tk6k3"))
                .put("category", pointer("Category", "CatQaFund1")).put("deleted", false).put("validation", true)), () -> {
            RecyclerView list = tapTile(11, QACategoryActivity.class).findViewById(R.id.recyclerView);
            // The category row's text also becomes the questions screen's title.
            listed(list, "資金について");
            tapRow(list, "資金について");
            QAListActivity questions = next(QAListActivity.class);
            assertEquals("資金について", questions.getSupportActionBar().getTitle());
            return questions.getWindow().getDecorView();
        });

        // Tapping a question in listRefreshAndTap shows its answer in a dialog rather than
        // starting a detail screen.
        Dialog answer = ShadowDialog.getLatestDialog();
        assertNotNull(findText(answer.getWindow().getDecorView(), "答え 二件目 " + stamp, false));

        // A question tapped at once after pulling the list down shows its own answer.
        RecyclerView list = (RecyclerView) row.getParent();
        // Pulls down again and taps the other row at once; the dialog must carry that row's
        // answer.
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        tapRow(list, "一件目 " + stamp);
        answer = ShadowDialog.getLatestDialog();
        assertNotNull(findText(answer.getWindow().getDecorView(), "答え 一件目 " + stamp, false));
    }

    @Test
    public void houseListOfATraderWithoutHousesIgnoresATapOnItsEmptyRow() throws Exception {
        // No top screen here; the house list is started directly, with the trader id as its only
        // param.
        logInAnonymously();
        // A trader with no houses, so the list shows only its empty placeholder row.
        String trader = seed("Trader", new JSONObject().put("name", "工務店 " + stamp)
                .put("deleted", false).put("validation", true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseNaviActivity.class)
                .putExtra("houseNaviParams", new String[]{trader});
        HouseNaviActivity houses = Robolectric.buildActivity(HouseNaviActivity.class, intent).setup().get();

        tapRow(houses.findViewById(R.id.recyclerView), "データがありません");

        // Tapping the placeholder must start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void naviTileListsALandWithoutTraffic() throws Exception {
        top = anonymousTopScreen().get();
        String title = "土地 " + stamp;
        // A land with a price but no traffic field.
        seed("LandNavi", post(HQ, "kJbF98mhXS").put("title", title).put("price", 980));

        PageMenuActivity navi = tapTile(7, PageMenuActivity.class);
        RecyclerView[] lands = new RecyclerView[1];
        // The first tab's list exists only once its page is created, so it is looked up until
        // found.
        waitUntil("the first tab's list", () -> (lands[0] = navi.findViewById(R.id.recyclerView)) != null);

        // The label keeps its full-width spacing and ends with nothing after the slash.
        assertEquals("交　　通 / ", text(listed(lands[0], title), R.id.traffic));
    }

    @Test
    public void couponTileListsTheTradersCoupons() throws Exception {
        listRefreshAndTap(title -> seed("Coupon", post(HQ).put("title", title)),
                () -> tapTile(13, CouponActivity.class).getWindow().getDecorView());
        assertDetailOpened("Coupon");
    }

    @Test
    public void clipTileListsTheUsersClipsWithTheirKind() throws Exception {
        View row = listRefreshAndTap(title -> {
            // The list shows clips, but a tap opens the clipped event, so the event id is
            // returned.
            String eventId = event(title);
            seed("Pocket", clip(eventId));
            return eventId;
        }, () -> tapTile(14, ClipActivity.class).getWindow().getDecorView());

        // The second line names the clipped record's kind, イベント for an event.
        assertEquals("イベント", text(row, android.R.id.text2));
        assertDetailOpened("Event");
    }

    /** The current user's clip of the event. */
    private static JSONObject clip(String eventId) throws Exception {
        // Reads the current user, so a user must exist before this is called.
        String user = ParseUser.getCurrentUser().getObjectId();
        // Public read and owner write, so the user who clipped it can also delete it.
        return new JSONObject().put("user", pointer("_User", user))
                .put("document", new JSONArray().put(pointer("Event", eventId)))
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))
                        .put(user, new JSONObject().put("read", true).put("write", true)));
    }

    /** Of three clips, the long-pressed one is deleted once confirmed, and the list shows the other two. */
    @Test
    public void longPressedClipIsDeletedAndLeavesTheList() throws Exception {
        top = anonymousTopScreen().get();
        String first = "一件目 " + stamp, kept = "残す " + stamp, deleted = "消す " + stamp;
        seed("Pocket", clip(event(first)));
        // Keeps this clip's objectId, to query its deletion afterwards.
        String pocket = rest("POST", "/classes/Pocket", clip(event(deleted))).getString("objectId");
        seed("Pocket", clip(event(kept)));
        RecyclerView list = tapTile(14, ClipActivity.class).findViewById(R.id.recyclerView);
        listed(list, kept);
        View row = listed(list, deleted);

        // Centre of the row; getX and getY are relative to the list, which receives the events.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, one second of looper time, then up at the same point, longer than the long-press
        // timeout, so the list sees a long press rather than a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // First the stored clip must be gone, then the list must drop only that row while keeping
        // the other two.
        waitUntil("the clip deleted", () -> find("Pocket", new JSONObject().put("objectId", pocket)).length() == 0);
        waitUntil("the list without it", () -> findText(list, deleted, false) == null
                && findText(list, first, false) != null && findText(list, kept, false) != null);
    }

    @Test
    public void accessButtonListsTheExhibitionsWithTheirOffice() throws Exception {
        // The access list is opened by this toolbar image, not by a tile.
        View row = listRefreshAndTap(title -> seed("Exhibition", post(HQ, "CatAccess1").put("title", title)), () -> {
            top.findViewById(R.id.toolbar_imageView_03).performClick();
            return next(ExhibitionActivity.class).getWindow().getDecorView();
        });

        // The office label resolves HQ's pointer to its name.
        assertEquals("本社", text(row, R.id.office));
        assertDetailOpened("Exhibition");
    }
}
