/*
 * Drives the trader's posting forms in Robolectric the way a finger would, then checks the rows
 * saved on the backend and the consumer lists that show them. Each test starts with open, which
 * sets the pro and form fields that row, rowBelow, opens, receive and tapIn all read, so open has
 * to run first. A post goes through post, or through postNavi, which fills the property rows and
 * then calls post. The saved row is then reloaded through loadPast before a change or deletion is
 * tapped. Screens the form starts for a result are not run: opens takes the started Intent and
 * receive hands back a made-up result.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The pro-user screen's posting editors (TraderPostBaseRecyclerAdapter.FormFragment), used as a trader would. */
@Config(qualifiers = "h1400dp") // tall enough for every row of a form
public class PostEditorTest extends AppTest {
    /**
     * Passed as the first element of every consumer screen's params extra in these tests, next to
     * a list name or category.
     */
    private static final String TRADER = "RYEX6tk6k3";
    /**
     * post expects this id among the offices that the picker is offered, and expects its ten area
     * codes in the area picker's extra.
     */
    private static final String HAMAMATSU = "I5dJXhDnfv"; // 浜松支店: areas 4-10, 18, 23, 26

    /**
     * System.nanoTime makes the title unique per test instance, so a search by title matches only
     * this run's post. Changed titles such as title + " changed" keep it as a prefix, which
     * deletePosts relies on.
     */
    private final String title = "editor post " + System.nanoTime();
    /**
     * Set by open. Every Intent that opens waits for is taken from this activity's shadow, and
     * receive delivers results to it.
     */
    private FragmentActivity pro;
    /**
     * The tab's fragment that open found. row and rowBelow search its recyclerView, and tapIn
     * searches its whole view for buttons.
     */
    private Fragment form;

    @Test
    public void galleryIsPostedListedUpdatedAndDeleted() throws Exception {
        // Posts to the TOPICS category and finds the post in GalleryActivity's list. Then it
        // reloads the post, renames it and checks that the update keeps areas 4 and 5. Last it
        // deletes the post and checks that a newly built list no longer shows it.
        open(TraderTabExActivity.class, "ギャラリー", TraderPostGalleryFragment.class);
        JSONObject saved = post("Gallery", "CatGaTopi1", "TOPICS", true);
        Intent topics = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("galleryParams", new String[]{TRADER, "TOPICS"})
                .putExtra("categoryCodes", new String[]{"livingd_gallery_topics"});
        // A Callable, so that each call to listed builds a new GalleryActivity and reads its list
        // as loaded then, instead of reusing the first one.
        Callable<View> list = () -> Robolectric.buildActivity(GalleryActivity.class, topics).setup().get().getWindow().getDecorView();
        assertNotNull(listed(list, title));

        loadPast("Gallery", saved);
        type(rowBelow("タイトル"), title + " changed");
        tapIn(form.getView(), "変更する");
        waitUntil("the change", () -> (title + " changed").equals(get("Gallery", saved).getString("title")));
        // The update saves the post again; reading the areas relation confirms that codes 4 and 5,
        // picked when posting, are still related.
        waitUntil("the areas kept", () -> Arrays.asList(4, 5).equals(areaCodes("Gallery", saved)));

        tapIn(form.getView(), "削除する");
        // Deletion only sets the deleted flag; the row itself is still there to read.
        waitUntil("the deletion", () -> get("Gallery", saved).getBoolean("deleted"));
        assertNull(listed(list, title));
    }

    @Test
    public void houseNaviIsPostedWithItsFieldsAndReloaded() throws Exception {
        open(TraderTabExActivity.class, "建売住宅", TraderPostHouseNaviFragment.class);
        JSONObject saved = postNavi("HouseNavi", "effHGbs8mP");
        // The row is found by title; its other texts are the typed values as the list formats
        // them: 1980 becomes 1980.0万円, 120.5 is shown with 36.45坪, and the first of the two
        // traffic lines is shown.
        View listed = listed(() -> navi(HouseNaviFragment.class), title);
        assertNotNull(findText(listed, "販売価格 / 1980.0万円", false));
        assertNotNull(findText(listed, "面　　積 / 120.5㎡(36.45坪)", false));
        assertNotNull(findText(listed, "交　　通 / 浜松駅 徒歩10分", false));

        loadPast("HouseNavi", saved);
        // The loaded post shows its coordinate to six decimals, so 34.71 reads 34.710000.
        assertNotNull(row("34.710000, 137.730000"));
        // The price row is found by its shown value 1980 and then retyped.
        type(row("1980"), "2180");
        tapIn(form.getView(), "変更する");
        waitUntil("the change", () -> get("HouseNavi", saved).getDouble("price") == 2180);
    }

    @Test
    public void landNaviIsPostedAsLandNavi() throws Exception {
        // Fills the same property rows as HouseNavi but on the 建築用地 tab; postNavi checks that the
        // row lands in LandNavi with that class's category.
        open(TraderTabExActivity.class, "建築用地", TraderPostLandNaviFragment.class);
        postNavi("LandNavi", "kJbF98mhXS");
        assertNotNull(listed(() -> navi(LandNaviFragment.class), title));
    }

    @Test
    public void articleIsPostedWithoutAreas() throws Exception {
        // The 記事 tab of TraderTabActivity has no area row, so post runs with withAreas false and
        // the saved row has no areas field.
        open(TraderTabActivity.class, "記事", TraderPostArticleFragment.class);
        assertNull(row("営業エリア"));
        assertFalse(post("Article", "CatDesWea1", "気候の特性", false).has("areas"));
        Intent design = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleParams", new String[]{TRADER, "設計"})
                .putExtra("categoryCodes", Utility.traderPostArticleCodes.toArray(new String[0]));
        assertNotNull(listed(() -> Robolectric.buildActivity(ArticleActivity.class, design).setup().get()
                .getWindow().getDecorView(), title));
    }

    /** Takes this test's posts out of the shared lists. */
    @After
    public void deletePosts() throws Exception {
        // All four classes are searched whichever test ran, so a post left by a test that stopped
        // at an assertion is also flagged.
        for (String className : Arrays.asList("Gallery", "HouseNavi", "LandNavi", "Article")) {
            // Parse's $regex with ^ anchors the title as a prefix, so both title and title + "
            // changed" match.
            JSONArray posts = find(className, new JSONObject().put("title", new JSONObject().put("$regex", "^" + title)));
            for (int i = 0; i < posts.length(); i++) {
                // Flagged as deleted with a PUT, the same flag that the form's deletion sets and
                // that the gallery test reads back.
                rest("PUT", "/classes/" + className + "/" + posts.getJSONObject(i).getString("objectId"),
                        new JSONObject().put("deleted", true));
            }
        }
    }

    /** The Navi rows, then post; the category is the contract's one of the class. */
    private JSONObject postNavi(String className, String category) throws Exception {
        // The title's input row sits directly under its 物件名 header.
        type(rowBelow("物件名"), title);
        type(row("販売価格(万円)"), "1980");
        type(row("面積(㎡)"), "120.5");
        type(row("面積(坪)"), "36.45");
        // Two traffic lines with a blank line between them; the assertion below expects the saved
        // traffic array to hold just the two lines.
        type(row("交通"), "浜松駅 徒歩10分\n\n高塚駅 徒歩5分");
        // Tapping the location row starts GoogleMapsActivity; its result is faked with an address
        // and a latitude and longitude pair.
        receive(opens(GoogleMapsActivity.class, () -> row("所在地")),
                new Intent().putExtra("address", "浜松市中区").putExtra("coordinate", new double[]{34.71, 137.73}));
        waitUntil("the location", () -> row("浜松市中区") != null);
        // Navi forms have no category row, so category and categoryName are null here. The class's
        // own category is checked on the next line.
        JSONObject saved = post(className, null, null, true);
        assertEquals(category, saved.getJSONArray("categories").getJSONObject(0).getString("objectId"));
        assertEquals(1980, saved.getDouble("price"), 0);
        assertEquals(36.45, saved.getDouble("areaTsubo"), 0);
        assertEquals("[\"浜松駅 徒歩10分\",\"高塚駅 徒歩5分\"]", saved.getJSONArray("traffic").toString());
        assertEquals(34.71, saved.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(137.73, saved.getJSONObject("location").getDouble("longitude"), 1e-9);
        return saved;
    }

    /**
     * Picks the category (if the form has one) and types the title, picks 浜松支店, narrows its areas to codes 4 and 5
     * (if the form has them), adds a picture, taps 投稿する and returns the saved row, checked for the shared fields.
     */
    private JSONObject post(String className, String category, String categoryName, boolean withAreas) throws Exception {
        if (category != null) {
            // The category's value row sits under its header. The chosen objectId comes back in
            // SelectOneActivity's result extra.
            receive(opens(SelectOneActivity.class, () -> rowBelow("カテゴリー")), picked(category));
            waitUntil("the category", () -> row(categoryName) != null);
            // The title is typed only here for forms with a category; navi forms typed theirs in
            // postNavi.
            type(rowBelow("タイトル"), title);
        }
        Intent offices = opens(SelectOneActivity.class, () -> row("事業所"));
        // The office picker must offer HAMAMATSU in its objectIdList before it is answered with
        // it.
        assertTrue(offices.getStringArrayListExtra("objectIdList").contains(HAMAMATSU));
        receive(offices, picked(HAMAMATSU));
        if (withAreas) {
            // 10 地域 counts the office's ten area codes; it shows once the picked office has been
            // applied to the form.
            waitUntil("the office's areas", () -> row("10 地域") != null);
            Intent areas = opens(SelectAreaActivity.class, () -> row("営業エリア"));
            // List equality, so the extra must hold exactly these codes in this order.
            assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10, 18, 23, 26), areas.getSerializableExtra("areas"));
            // The cast makes putExtra store the ArrayList as one Serializable extra, the same
            // shape as the extra the picker was given.
            receive(areas, new Intent().putExtra("areas", (Serializable) new ArrayList<>(Arrays.asList(4, 5))));
            // 2 地域 counts the two codes, 4 and 5.
            waitUntil("the chosen areas", () -> row("2 地域") != null);
        }
        Intent photos = opens(PhotoStageActivity.class, () -> row("画像"));
        ((ParseApplication) RuntimeEnvironment.getApplication()).setImageCacheList(new ArrayList<>(Arrays.asList(ProUserTest.picture())));
        receive(photos, new Intent());
        waitUntil("the office and picture", () -> row("浜松支店") != null && row("1 ファイル") != null);

        tapIn(form.getView(), "投稿する");
        JSONObject where = new JSONObject().put("title", title);
        // Waits for exactly one row with this title; a duplicate save would keep the count at 2
        // and not meet the condition.
        waitUntil("the new " + className, () -> find(className, where).length() == 1);
        JSONObject saved = find(className, where).getJSONObject(0);
        if (category != null) {
            assertEquals(category, saved.getJSONArray("categories").getJSONObject(0).getString("objectId"));
        }
        assertEquals(HAMAMATSU, saved.getJSONObject("office").getString("objectId"));
        assertFalse(saved.getBoolean("deleted"));
        // A new post is expected to be saved with validation true and deleted false.
        assertTrue(saved.getBoolean("validation"));
        assertEquals(1, saved.getJSONArray("pictures").length());
        if (withAreas) { // the relation's rows are added after the post's row
            waitUntil("the areas", () -> Arrays.asList(4, 5).equals(areaCodes(className, saved)));
        }
        return saved;
    }

    /** 過去記事 in the menu, the post picked there, and the form showing it with its areas. */
    private void loadPast(String className, JSONObject post) throws Exception {
        // The 過去記事 item is in the activity's menu, not in the form, so the wait searches the whole
        // window.
        waitUntil("the menu", () -> findText(pro.getWindow().getDecorView(), "過去記事", true) != null);
        tap(pro, "過去記事");
        // null row: 過去記事 was tapped already, so opens only waits for the picker's start.
        Intent past = opens(SelectOneActivity.class, null);
        // The picker is asked for posts of this className and must list the saved objectId.
        assertEquals(className, past.getStringExtra("className"));
        assertTrue(past.getStringArrayListExtra("objectIdList").contains(post.getString("objectId")));
        receive(past, picked(post.getString("objectId")));
        // R.id.edit being visible shows that the form is editing a loaded post; 2 地域 shows that
        // the loaded areas arrived.
        waitUntil("the loaded post", () -> row(title) != null && row("2 地域") != null
                && form.getView().findViewById(R.id.edit).getVisibility() == View.VISIBLE);
    }

    /** The trader's pro-user screen (TraderTabExActivity from Settings' プロユーザー row) on the tab's form. */
    private void open(Class<? extends FragmentActivity> screen, String tab, Class<? extends Fragment> type) throws Exception {
        // Every later fetch of offices and posts is made as this logged-in trader.
        ParseUser.logIn(TRADER_MAIL, TRADER_PASSWORD);
        if (screen == TraderTabExActivity.class) {
            View settings = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
            waitUntil("the pro-user row", () -> findText(settings, "プロユーザー", false) != null);
            tapRow(findText(settings, "プロユーザー", false));
            pro = next(TraderTabExActivity.class);
            shadowOf(pro).getNextStartedActivityForResult(); // the pro-user screen's own start
        } else {
            pro = Robolectric.buildActivity(screen).setup().get(); // nothing in the app starts TraderTabActivity
        }
        // tap runs before the wait; the wait is what sets form, so form is null until the tab's
        // fragment has a view.
        tap(pro, tab);
        waitUntil(tab, () -> {
            // Only an attached fragment of type that is menu-visible and has a view is taken. The
            // form counts as ready once its 画像 row shows.
            for (Fragment fragment : pro.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isMenuVisible() && fragment.getView() != null) {
                    form = fragment;
                }
            }
            return form != null && row("画像") != null;
        });
    }

    /** The page of いえとちナビ (HouseLandNaviActivity) that shows the list fragment. */
    private static View navi(Class<? extends Fragment> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseLandNaviActivity.class)
                .putExtra("houseLandNaviParams", new String[]{TRADER, "いえとちナビ"});
        FragmentActivity navi = Robolectric.buildActivity(HouseLandNaviActivity.class, intent).setup().get();
        // A one-element array lets the lambda store the view it finds.
        View[] page = new View[1];
        waitUntil(type.getSimpleName(), () -> {
            // getClass() == type matches the exact class, so only the fragment of that class is
            // taken.
            navi.getSupportFragmentManager().getFragments().stream().filter(f -> f.getClass() == type).forEach(f -> page[0] = f.getView());
            return page[0] != null;
        });
        return page[0];
    }

    /** The row of a freshly opened list that shows the text, scrolling down the list; null if none does. */
    private static View listed(Callable<View> screen, String text) throws Exception {
        // screen.call builds the screen anew on each call to listed.
        RecyclerView list = screen.call().findViewById(R.id.recyclerView);
        // The search starts only once the adapter has items, so a list still loading is not read
        // as empty.
        waitUntil("the list", () -> list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // position copies i so that the lambda gets an effectively final value.
            int position = i;
            // Scrolls before reading, since only laid-out positions have a view holder.
            list.scrollToPosition(position);
            waitUntil("row " + i, () -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (findText(row, text, false) != null) {
                return row;
            }
        }
        return null;
    }

    /** The form's row showing the text, or null, once the rows show the form's state (as a finger would meet them). */
    private View row(String text) {
        RecyclerView list = form.getView().findViewById(R.id.recyclerView);
        // Waits until adapter updates and layout have settled, so the search sees bound rows and
        // not rows about to be rebound.
        waitUntil("the form's rows", () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        return findText(list, text, false);
    }

    /**
     * The row one adapter position below the header's row: a header at position 3 gives the holder
     * at 4. The header has to be showing, since a null from row would reach rowOf.
     */
    private View rowBelow(String header) {
        RecyclerView list = form.getView().findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(list.getChildAdapterPosition(rowOf(row(header))) + 1).itemView;
    }

    /**
     * Climbs parents to the view whose parent is a RecyclerView, which is the item view holding
     * the given view.
     */
    private static View rowOf(View view) {
        return view.getParent() instanceof RecyclerView ? view : rowOf((View) view.getParent());
    }

    /** A finger's tap on the row holding the view (the lists take taps through RecyclerItemClickListener). */
    private static void tapRow(View view) {
        View row = rowOf(view);
        // The tap lands on the row's centre, in the coordinates of the RecyclerView parent that
        // receives the events.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapIn(View root, String text) {
        // Clicks the view that findText returns for text under root, and asserts that there is
        // one.
        aMoment();
        View view = findText(root, text, true);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /** Taps a text row and enters the text in the dialog that it opens. */
    private static void type(View row, String text) {
        tapRow(row);
        // The dialog the row's tap opened; it must be showing before its text is set.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no input dialog", dialog != null && dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The positive button applies the typed text to the form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog to close", () -> !dialog.isShowing()); // its OK runs from the looper
    }

    /** The screen the form started for a result, tapping the row (if any) until it does: its lists load meanwhile. */
    private Intent opens(Class<? extends Activity> screen, Callable<View> row) {
        IntentForResult[] started = new IntentForResult[1];
        waitUntil(screen.getSimpleName(), () -> {
            // On each pass the next started-for-result Intent is taken first. Only when none is
            // queued, and a row is given, is the row tapped again, so a tap made before the form
            // was ready is retried.
            if ((started[0] = shadowOf(pro).getNextStartedActivityForResult()) == null && row != null) {
                tapRow(row.call());
            }
            return started[0] != null;
        });
        // Asserts that the started component is screen, so an unexpected start stops the test
        // here.
        assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    private void receive(Intent request, Intent result) {
        // receiveResult looks up the request code by this Intent, so request must be an Intent
        // that opens returned.
        shadowOf(pro).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** What SelectOneActivity returns for a tapped row. */
    private static Intent picked(String objectId) {
        return new Intent().putExtra("selectedObjectId", objectId);
    }

    private static JSONObject get(String className, JSONObject post) throws Exception {
        // Reads the post back by objectId with a REST GET, to see fields after an update or
        // deletion.
        return rest("GET", "/classes/" + className + "/" + post.getString("objectId"), null);
    }

    private static List<Integer> areaCodes(String className, JSONObject post) throws Exception {
        // Parse's $relatedTo query lists the Area rows in the post's areas relation.
        JSONArray areas = find("Area", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer(className, post.getString("objectId"))).put("key", "areas")));
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < areas.length(); i++) {
            codes.add(areas.getJSONObject(i).getInt("code"));
        }
        // Sorted in natural order, so the comparison with [4, 5] does not depend on the order the
        // query returned.
        codes.sort(null);
        return codes;
    }
}
