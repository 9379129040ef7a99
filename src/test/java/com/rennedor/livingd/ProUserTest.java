/*
 * Drives the pro-user tabs as the trader uses them in Robolectric: events, coupons, access, staff
 * and Q&A, plus the helpers the profile tests share. Most tab tests go through
 * postLoadUpdateDelete, which calls a Fill to fill one tab's form and then posts, finds the post
 * in its consumer list, reloads it from 過去記事, renames and saves it, deletes it and checks that the
 * form is reset. Pickers are not started by the app: startedForResult takes the Intent a screen
 * started for a result. Then either respond hands back a made-up result, or picker builds the real
 * activity and returnResult hands back what it set. openProUser keeps the screen's controller in
 * the static proUser, which ProUserProfileTest pauses and resumes.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/** The pro-user screens (Settings -> プロユーザー): each tab's job as the trader does it, seen where consumers look. */
@Config(qualifiers = "h2000dp")
public class ProUserTest extends AppTest {

    static final String TRADER = Utility.TRADER_OBJECT_ID;
    /**
     * The office listed as 本社, which the tests choose as a post's office; the event test expects
     * it as the saved office.
     */
    static final String HEADQUARTER = "98dpTn05aZ";

    @Test
    public void event() throws Exception {
        // The title is in row 4 and the buttons are in row 18; the consumer list is EventActivity
        // for the tour category.
        JSONObject event = postLoadUpdateDelete("イベント", TraderPostEventExFragment.class, "Event", "title", 4, 18,
                EventActivity.class, new Intent().putExtra("eventParams", new String[]{TRADER, "住まいの見学会"})
                        .putExtra("categoryCodes", new String[]{"livingd_event_tour"}),
                (tab, form, title) -> {
                    touch(form, 2);
                    choose(tab, "住まいの見学会");
                    enter(form, 4, title);
                    enter(form, 6, "概要");
                    enter(form, 8, "内容");
                    touch(form, 10);
                    // One business day: tomorrow at this time, lasting 3,600,000 ms, which is one
                    // hour.
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DATE, 1);
                    BusinessDay businessDay = new BusinessDay(day.getTime(), new Date(day.getTimeInMillis() + 3600_000L));
                    respond(tab, BusinessDaysActivity.class, new Intent().putParcelableArrayListExtra("businessDays",
                            new ArrayList<>(Collections.singletonList(businessDay))));
                    touch(form, 13);
                    respond(tab, GoogleMapsActivity.class, place());
                    touch(form, 14);
                    // Choosing 本社 fills the area row with that office's areas; it has to show 5 地域
                    // before the area picker opens.
                    choose(tab, "本社");
                    waitUntil("the office's areas", () -> "5 地域".equals(detail(form, 15)));
                    touch(form, 15);
                    // The area picker is run for real and decided unchanged, so all five areas are
                    // posted, as the relation count below checks.
                    SelectAreaActivity areas = picker(tab, SelectAreaActivity.class);
                    shadowOf(areas).clickMenuItem(R.id.action_decide);
                    returnResult(tab, areas);
                    touch(form, 16);
                    respondPictures(tab);
                    enter(form, 17, "stamp-1");
                    assertEquals("1 日間", detail(form, 10));
                    assertEquals("1 ファイル", detail(form, 16));
                });
        assertEquals(HEADQUARTER, event.getJSONObject("office").getString("objectId"));
        assertEquals(1, event.getJSONArray("pictures").length()); // the loaded picture was kept through the update
        assertEquals(5, find("Area", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("Event", event.getString("objectId"))).put("key", "areas"))).length());
        RecyclerView form = list(proUser.get(), TraderPostEventExFragment.class); // emptied by the deletion
        // Row 2's value is the category that was chosen when posting.
        assertEquals("", ((TextView) row(form, 2).findViewById(R.id.value)).getText().toString());
        assertEquals("", detail(form, 10));
        assertEquals("", detail(form, 16));
    }

    @Test
    public void coupon() throws Exception {
        // Title in row 1 and buttons in row 8.
        postLoadUpdateDelete("クーポン", TraderPostCouponFragment.class, "Coupon", "title", 1, 8,
                CouponActivity.class, new Intent().putExtra("couponParams", new String[]{TRADER, "クーポン"}),
                (tab, form, title) -> {
                    enter(form, 1, title);
                    enter(form, 3, "本文");
                    touch(form, 5);
                    choose(tab, "本社");
                    touch(form, 7);
                    respondPictures(tab);
                });
    }

    @Test
    public void access() throws Exception {
        // Saved in the Exhibition class and listed under Utility.accessCode; title in row 1 and
        // buttons in row 18.
        postLoadUpdateDelete("アクセス", TraderPostExhibitionFragment.class, "Exhibition", "title", 1, 18,
                ExhibitionActivity.class, new Intent().putExtra("exhibitionParams", new String[]{TRADER, "アクセス"})
                        .putExtra("categoryCodes", new String[]{Utility.accessCode}),
                (tab, form, title) -> {
                    enter(form, 1, title);
                    enter(form, 5, "概要");
                    enter(form, 7, "内容");
                    touch(form, 9);
                    respond(tab, GoogleMapsActivity.class, place());
                    // The values typed in rows 10 and 11 are checked to be emptied after the
                    // deletion.
                    enter(form, 10, "10:00-17:00");
                    enter(form, 11, "水曜日");
                    touch(form, 15);
                    choose(tab, "本社");
                    waitUntil("the office's areas", () -> "5 地域".equals(detail(form, 16)));
                });
        RecyclerView form = list(proUser.get(), TraderPostExhibitionFragment.class); // emptied by the deletion
        assertEquals("", detail(form, 10));
        assertEquals("", detail(form, 11));
    }

    @Test
    public void staffIntroduction() throws Exception {
        // The staff row's title key is name; the office picker comes first, in row 1.
        postLoadUpdateDelete("スタッフ紹介", TraderPostStaffIntroductionFragment.class, "StaffIntroduction", "name", 3, 26,
                StaffIntroductionActivity.class, new Intent()
                        .putExtra("staffIntroductionParams", new String[]{TRADER, "スタッフ紹介"})
                        .putExtra("officeObjectIds", Utility.officeObjectIds.toArray(new String[0])),
                (tab, form, title) -> {
                    touch(form, 1);
                    choose(tab, "本社");
                    enter(form, 3, title);
                    // Ten text rows: 5, 7, 9, up to 23.
                    for (int row = 5; row <= 23; row += 2) {
                        enter(form, row, "項目 " + row);
                    }
                    touch(form, 25);
                    // PhotoSelectionActivity hands a new picture back through ParseApplication
                    ((ParseApplication) tab.getApplication()).setImageCache(picture());
                    respond(tab, PhotoSelectionActivity.class, new Intent().putExtra("selection", true).putExtra("edited", true));
                });
        RecyclerView form = list(proUser.get(), TraderPostStaffIntroductionFragment.class); // emptied by the deletion
        assertEquals("", text(form, 3));
        assertEquals("", text(form, 23));
    }

    @Test
    public void aStaffIntroductionWithoutAMessageIsNotSaved() throws Exception {
        TraderTabExActivity tab = openProUser();
        tap(tab, "スタッフ紹介");
        RecyclerView form = form(tab, TraderPostStaffIntroductionFragment.class);
        String name = "スタッフ " + System.nanoTime();
        touch(form, 1);
        choose(tab, "本社");
        waitUntil("the office chosen", () -> "本社".equals(((TextView) row(form, 1).findViewById(R.id.value)).getText().toString()));
        enter(form, 3, name);
        // Fills rows 5 to 21 only and leaves row 23, the message, empty for the first press.
        for (int row = 5; row <= 21; row += 2) {
            enter(form, row, "項目 " + row);
        }
        press(form, 26, R.id.postButton);

        enter(form, 23, "メッセージ");
        press(form, 26, R.id.postButton);
        one("StaffIntroduction", "name", name);
        // The find runs after aMoment, and every row found is deleted before the count is
        // asserted, so no row is left behind whatever the count.
        aMoment();
        JSONArray saved = find("StaffIntroduction", new JSONObject().put("name", name));
        for (int i = 0; i < saved.length(); i++) {
            rest("DELETE", "/classes/StaffIntroduction/" + saved.getJSONObject(i).getString("objectId"), null);
        }
        assertEquals("the first press saved no row", 1, saved.length());
    }

    @Test
    public void aLoadedQuestionIsSavedWithTheCategoryPickedAgain() throws Exception {
        String question = "質問 " + System.nanoTime();
        // Seeded with one category, so the test can check that a newly picked category replaces
        // it.
        String id = seed("QuestionAnswer", new JSONObject().put("question", question).put("answer", "回答")
                .put("category", pointer("Category", "CatQaBuil1")).put("trader", pointer("Trader", TRADER))
                .put("deleted", false).put("validation", true));
        TraderTabExActivity tab = openProUser();
        tap(tab, "住まいづくりQ&A");
        RecyclerView form = form(tab, TraderPostQAFragment.class);
        tap(tab, "過去記事");
        choose(tab, question);
        // The loaded question shows in row 3, and row 6 offers the edit button.
        waitUntil(question + " loaded", () -> row(form, 6).findViewById(R.id.editButton).isShown() && question.equals(text(form, 3)));
        touch(form, 1);
        choose(tab, "資金について");
        waitUntil("the category picked", () -> "資金について".equals(((TextView) row(form, 1).findViewById(R.id.value)).getText().toString()));
        // The update must save the category picked as 資金について, whose object id the wait expects.
        press(form, 6, R.id.editButton);
        waitUntil("the new category saved", () -> "CatQaFund1".equals(
                rest("GET", "/classes/QuestionAnswer/" + id, null).getJSONObject("category").getString("objectId")));
    }

    @Test
    public void questionAndAnswer() throws Exception {
        // The list is asked for the building category by its code and name.
        postLoadUpdateDelete("住まいづくりQ&A", TraderPostQAFragment.class, "QuestionAnswer", "question", 3, 6,
                QAListActivity.class, new Intent().putExtra("qaListParams",
                        new String[]{TRADER, "livingd_qanda_building", "建築について"}),
                (tab, form, title) -> {
                    touch(form, 1);
                    choose(tab, "建築について");
                    enter(form, 3, title);
                    enter(form, 5, "回答");
                });
    }

    @Test
    public void aPostWithARequiredRowLeftEmptyShowsItInTheErrorColourAndSavesNothing() throws Exception {
        TraderTabExActivity tab = openProUser();
        tap(tab, "クーポン");
        RecyclerView form = form(tab, TraderPostCouponFragment.class);
        String title = "クーポン " + System.nanoTime();
        enter(form, 1, title);
        touch(form, 5);
        choose(tab, "本社");
        waitUntil("the office chosen", () -> "本社".equals(((TextView) row(form, 5).findViewById(R.id.value)).getText().toString()));

        // The first press has the body row, row 3, left empty.
        press(form, 8, R.id.postButton);
        int error = tab.getColor(R.color.trader_input_error);
        // Only the empty body row turns trader_input_error; the filled title and office rows keep
        // trader_input_normal.
        waitUntil("the empty body row in the error colour", () -> background(row(form, 3).findViewById(R.id.text)) == error);
        assertEquals(tab.getColor(R.color.trader_input_normal), background(row(form, 1).findViewById(R.id.text)));
        assertEquals(tab.getColor(R.color.trader_input_normal), background(row(form, 5).findViewById(R.id.value)));

        enter(form, 3, "本文");
        press(form, 8, R.id.postButton);
        String id = one("Coupon", "title", title).getString("objectId"); // the first press saved no row
        rest("DELETE", "/classes/Coupon/" + id, null);
        assertEquals(tab.getColor(R.color.trader_input_normal), background(row(form, 3).findViewById(R.id.text)));
    }

    @Test
    public void aLoadedPostSavedTwiceKeepsOnePictureRowPerPicture() throws Exception {
        String title = "クーポン " + System.nanoTime();
        // Seeded with an empty pictures array, so the one picture added below is the only one.
        String id = seed("Coupon", new JSONObject().put("title", title).put("body", "本文")
                .put("office", pointer("Office", HEADQUARTER)).put("categories", new JSONArray().put(pointer("Category", "CatCoupon1")))
                .put("pictures", new JSONArray()).put("deleted", false).put("validation", true));
        TraderTabExActivity tab = openProUser();
        tap(tab, "クーポン");
        RecyclerView form = form(tab, TraderPostCouponFragment.class);
        tap(tab, "過去記事");
        choose(tab, title);
        waitUntil(title + " loaded", () -> row(form, 8).findViewById(R.id.editButton).isShown() && title.equals(text(form, 1)));
        touch(form, 7);
        ImageCache picture = picture();
        ((ParseApplication) tab.getApplication()).setImageCacheList(new ArrayList<>(Collections.singletonList(picture)));
        respond(tab, PhotoStageActivity.class, new Intent());
        press(form, 8, R.id.editButton);
        waitUntil("the picture saved", () -> rest("GET", "/classes/Coupon/" + id, null).getJSONArray("pictures").length() == 1);
        // updatedAt is kept so the next wait can tell that the second save has reached the server.
        String updated = rest("GET", "/classes/Coupon/" + id, null).getString("updatedAt");
        press(form, 8, R.id.editButton);
        waitUntil("the second save", () -> !updated.equals(rest("GET", "/classes/Coupon/" + id, null).getString("updatedAt")));
        // The file name comes from picture's random UUID, so only this picture's rows match.
        JSONArray rows = find("Picture", new JSONObject().put("name", picture.file.getName()));
        for (int i = 0; i < rows.length(); i++) {
            rest("DELETE", "/classes/Picture/" + rows.getJSONObject(i).getString("objectId"), null);
        }
        // All matching rows are deleted first; exactly one shows the second save added no second
        // Picture row.
        assertEquals(1, rows.length());
    }

    /** The event's days: an edited day stays edited when a later day is refused, and a day needs a date. */
    @Test
    public void eventDaysKeepAnEditAndNeedADate() throws Exception {
        TraderTabExActivity tab = openProUser();
        tap(tab, "イベント");
        RecyclerView form = form(tab, TraderPostEventExFragment.class);
        touch(form, 10);
        BusinessDaysActivity days = picker(tab, BusinessDaysActivity.class);
        RecyclerView list = days.findViewById(R.id.recyclerView);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        // Tomorrow at 10:00, 24 hours later (the next day at 10:00), and 28 hours later (that same
        // next day at 14:00, the date of the second start).
        Date[] starts = {at.getTime(), new Date(at.getTimeInMillis() + 24 * 3600_000L), new Date(at.getTimeInMillis() + 28 * 3600_000L)};
        // The first day's row is found by its date as the list prints it.
        String first = new SimpleDateFormat("yyyy年M月d日").format(starts[0]);
        // Adds the first two days through the plus item, each one hour long.
        for (int i = 0; i < 2; i++) {
            shadowOf(days).clickMenuItem(R.id.action_businessdays_plus);
            respond(days, BusinessDayAndTimeActivity.class, new Intent().putExtra("businessDay",
                    new BusinessDay(starts[i], new Date(starts[i].getTime() + 3600_000L))));
        }

        touch(days, first);
        BusinessDayAndTimeActivity edit = picker(days, BusinessDayAndTimeActivity.class);
        edit.findViewById(R.id.timeStart).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the first day's start from 10:00 to 9:00.
        time.updateTime(9, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the time set", () -> !time.isShowing());
        shadowOf(edit).clickMenuItem(R.id.action_businessdayandtime_decide);
        returnResult(days, edit);
        shadowOf(days).clickMenuItem(R.id.action_businessdays_plus); // a second day on the second date is refused
        respond(days, BusinessDayAndTimeActivity.class, new Intent().putExtra("businessDay",
                new BusinessDay(starts[2], new Date(starts[2].getTime() + 3600_000L))));
        waitUntil("the list redrawn", () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        // The edited start is kept and the end stays at 11:00 after the third day is refused.
        assertEquals("9:00 〜 11:00", ((TextView) listed(list, first).findViewById(R.id.detail)).getHint().toString());

        shadowOf(days).clickMenuItem(R.id.action_businessdays_plus);
        BusinessDayAndTimeActivity noDate = picker(days, BusinessDayAndTimeActivity.class);
        // With no date set, deciding leaves the screen open.
        shadowOf(noDate).clickMenuItem(R.id.action_businessdayandtime_decide);
        assertFalse(noDate.isFinishing());
        shadowOf(days).clickMenuItem(R.id.action_businessdays_decide);
        returnResult(tab, days);
        // Two days count: the edited one and the second.
        waitUntil("the two days", () -> "2 日間".equals(detail(form, 10)));
    }

    /** Pictures staged for a post stay staged when the screen is rotated. */
    @Test
    public void stagedPicturesOutliveARotation() throws Exception {
        ShadowChoreographer.setPaused(false); // no top screen here, and Robolectric's recreate needs frames at once
        TraderTabExActivity tab = openProUser();
        tap(tab, "クーポン");
        RecyclerView form = form(tab, TraderPostCouponFragment.class);
        touch(form, 7);
        // Builds the real PhotoStageActivity from the Intent the form started, so its state can go
        // through recreate.
        ActivityController<PhotoStageActivity> stage = Robolectric.buildActivity(PhotoStageActivity.class,
                startedForResult(tab, PhotoStageActivity.class)).setup();
        GridView grid = stage.get().findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the add mark
        ((ParseApplication) tab.getApplication()).setImageCache(picture());
        respond(stage.get(), PhotoSelectionActivity.class, new Intent().putExtra("selection", true).putExtra("edited", true));
        stage.recreate(); // the device rotated
        // Two grid items after recreate: the add mark and the staged picture.
        assertEquals(2, ((GridView) stage.get().findViewById(R.id.gridView)).getAdapter().getCount());
        shadowOf(stage.get()).clickMenuItem(R.id.action_photostage_decide);
        returnResult(tab, stage.get());
        // The form counts the one picture once the stage's result is back.
        waitUntil("the picture counted", () -> findText(row(form, 7), "1 ファイル", false) != null);
    }

    static int background(View view) {
        // Rows are expected to have a plain ColorDrawable background; any other drawable would not
        // cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Fills one tab's form: tab answers the pickers it starts, form gives the rows, and title is
     * the unique text the post is later found by.
     */
    interface Fill {
        void fill(TraderTabExActivity tab, RecyclerView form, String title) throws Exception;
    }

    /**
     * The job the editors share: fill a new post and post it, see it in the consumer list, load it from 過去記事,
     * change its title row and save, delete it and see it gone from the list and from the form. Returns the row.
     */
    static JSONObject postLoadUpdateDelete(String tabTitle, Class<? extends Fragment> editor, String className,
            String titleKey, int titleRow, int buttonRow, Class<? extends Activity> list, Intent listExtras, Fill fill)
            throws Exception {
        TraderTabExActivity tab = openProUser();
        tap(tab, tabTitle);
        RecyclerView form = form(tab, editor);
        // Unique per call through System.nanoTime, so searches by title match this post only.
        String title = tabTitle + " " + System.nanoTime();
        fill.fill(tab, form, title);
        press(form, buttonRow, R.id.postButton);
        // Waits for exactly one saved row with the title before the list is opened.
        one(className, titleKey, title);
        assertTrue(lists(list, listExtras, title));

        tap(tab, "過去記事");
        choose(tab, title);
        // the form still shows the new post, so wait for the loaded one: its row of buttons offers 変更する
        waitUntil(title + " loaded in the form", () -> row(form, buttonRow).findViewById(R.id.editButton).isShown()
                && title.equals(text(form, titleRow)));
        String changed = title + " 改";
        // Retyped in the same row the Fill used for the title.
        enter(form, titleRow, changed);
        press(form, buttonRow, R.id.editButton);
        one(className, titleKey, changed);
        assertTrue(lists(list, listExtras, changed));

        press(form, buttonRow, R.id.deleteButton);
        // The deleted row keeps its changed title and is flagged, so it is found by both.
        JSONObject deleted = new JSONObject().put(titleKey, changed).put("deleted", true);
        waitUntil(changed + " deleted", () -> find(className, deleted).length() == 1);
        assertFalse(lists(list, listExtras, changed));
        waitUntil("the form back to a new post",
                () -> row(form, buttonRow).findViewById(R.id.postButton).getVisibility() == View.VISIBLE);
        return find(className, deleted).getJSONObject(0);
    }

    // ---- screens, rows, pickers and lists -------------------------------------------------------------------

    /** The pro-user screen of the running test, paused and resumed as other screens cover it. */
    static ActivityController<TraderTabExActivity> proUser;

    /** Logs the trader in, opens Settings and taps プロユーザー. */
    static TraderTabExActivity openProUser() throws Exception {
        skipFirstLaunch();
        ParseUser.logIn(TRADER_MAIL, TRADER_PASSWORD);
        // Settings lists プロユーザー as a row, which is tapped like a finger would.
        touch(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "プロユーザー");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TraderTabExActivity.class.getName(), started.getComponent().getClassName());
        // The started Intent is built into a real TraderTabExActivity, whose controller is kept in
        // proUser.
        TraderTabExActivity tab = (proUser = Robolectric.buildActivity(TraderTabExActivity.class, started).setup()).get();
        // Drains every start queued so far, so the first startedForResult later sees a picker's
        // start.
        while (shadowOf(tab).getNextStartedActivityForResult() != null) {
            // Settings' start of this screen is listed with the pickers' starts; only the pickers are answered
        }
        return tab;
    }

    /** The posting form of the tab's fragment of type, once its trader's offices and categories have loaded. */
    static RecyclerView form(TraderTabExActivity tab, Class<? extends Fragment> type) {
        RecyclerView form = list(tab, type);
        TraderPostBaseRecyclerAdapter adapter = (TraderPostBaseRecyclerAdapter) form.getAdapter();
        // The adapter's flags show that the trader's offices and categories have loaded; a picker
        // tapped before that may offer nothing.
        waitUntil("the trader's offices and categories", () -> adapter.isLoadedOffices && adapter.isLoadedCategories);
        return form;
    }

    /**
     * Returns the recyclerView of the last attached fragment of type that has a view; unlike form,
     * it does not wait for offices or categories.
     */
    static RecyclerView list(TraderTabExActivity tab, Class<? extends Fragment> type) {
        Fragment[] shown = new Fragment[1];
        waitUntil(type.getSimpleName(), () -> {
            for (Fragment fragment : tab.getSupportFragmentManager().getFragments()) {
                shown[0] = type.isInstance(fragment) && fragment.getView() != null ? fragment : shown[0];
            }
            return shown[0] != null;
        });
        return shown[0].getView().findViewById(R.id.recyclerView);
    }

    /** The row at position, scrolled into view and bound. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling lays the row out; the holder exists only once that has happened.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of list that shows text, or null. */
    static View rowShowing(RecyclerView list, String text) {
        // Each position is reached through row, so rows off screen are scrolled into view and
        // searched too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (findText(row(list, i), text, false) != null) {
                return row(list, i);
            }
        }
        return null;
    }

    static String text(RecyclerView form, int position) {
        // R.id.text holds the value typed into a text row.
        return ((TextView) row(form, position).findViewById(R.id.text)).getText().toString();
    }

    static String detail(RecyclerView form, int position) {
        // R.id.detail holds a row's summary, such as 1 ファイル, 5 地域 or 1 日間.
        return ((TextView) row(form, position).findViewById(R.id.detail)).getText().toString();
    }

    /** Presses a button of the form's button row that the row shows. */
    static void press(RecyclerView form, int position, int button) {
        aMoment();
        View view = row(form, position).findViewById(button);
        // Asserts that the button shows, since a row swaps its post button and its edit and delete
        // buttons.
        assertTrue(view.isShown());
        view.performClick();
    }

    /** A finger's tap on a row: the lists take taps through RecyclerItemClickListener's gesture detector. */
    static void touch(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past an earlier tap's double-tap time
        touch(row(list, position));
    }

    static void touch(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Waits for the text to appear, then taps the list row that holds it.
        waitUntil(text + " shown", () -> findText(screen.getWindow().getDecorView(), text, false) != null);
        touch(findText(screen.getWindow().getDecorView(), text, false));
    }

    static void touch(View view) {
        View row = view;
        // Climbs to the item view, the child of the RecyclerView, and taps its centre with UP 20
        // ms after DOWN.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a text row, types text into the dialog that opens and presses OK. */
    static void enter(RecyclerView form, int position, String text) {
        touch(form, position);
        // The dialog that the row's tap opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog's OK", () -> !dialog.isShowing()); // OK's handler runs as the looper does
    }

    static Intent startedForResult(Activity host, Class<?> type) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Takes the next Intent host started for a result, waiting until one is queued. Starts are
        // taken in order, so an unanswered earlier start makes the class check fail.
        waitUntil("start of " + type.getSimpleName(), () -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    /** The activity that host started for a result, built from that Intent. */
    static <T extends Activity> T picker(Activity host, Class<T> type) {
        return Robolectric.buildActivity(type, startedForResult(host, type)).setup().get();
    }

    /** Hands the result that the finished picker set back to host. */
    static void returnResult(Activity host, Activity picker) {
        // Only a finishing picker has a result to hand back.
        assertTrue(picker.isFinishing());
        // The picker's own Intent is the request, so receiveResult finds the request code host
        // used.
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Answers the activity that host started with the result Intent that activity builds. */
    static void respond(Activity host, Class<?> type, Intent result) {
        shadowOf(host).receiveResult(startedForResult(host, type), Activity.RESULT_OK, result);
    }

    /** Taps the row showing text in the SelectOneActivity that host started. */
    static void choose(Activity host, String text) {
        SelectOneActivity select = picker(host, SelectOneActivity.class);
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Waits until the list has loaded a row showing text before tapping it.
        waitUntil(text + " listed", () -> rowShowing(list, text) != null);
        touch(rowShowing(list, text));
        returnResult(host, select);
    }

    /** GoogleMapsActivity's result: the address and its [latitude, longitude]. */
    static Intent place() {
        // The same address and coordinate serve every post that asks for a place.
        return new Intent().putExtra("address", "静岡市葵区1-1-1").putExtra("coordinate", new double[]{34.97, 138.38});
    }

    /**
     * A picture as PhotoSelectionActivity makes it from a picked bitmap, its file already uploaded: Parse 1.13.1's deep
     * save fails a post now and then ("Unable to save a ParseObject with a relation to a cycle.") when a new file's
     * upload ends while it sorts the objects to save, so the tests don't leave that upload to the post.
     */
    static ImageCache picture() throws ParseException {
        ImageCache picture = new ImageCache();
        // An 8 by 8 bitmap, compressed as JPEG at quality 75, is the picture's file content.
        picture.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
        // A random UUID name lets a test find this picture's Picture rows by file name.
        picture.file = new ParseFile(UUID.randomUUID() + ".jpg", bytes.toByteArray());
        // Saved here, before the post, as the comment above explains.
        picture.file.save();
        return picture;
    }

    /** Answers PhotoStageActivity: its list comes back through ParseApplication, its Intent has no extras. */
    static void respondPictures(Activity host) throws ParseException {
        ((ParseApplication) host.getApplication()).setImageCacheList(new ArrayList<>(Collections.singletonList(picture())));
        respond(host, PhotoStageActivity.class, new Intent());
    }

    /** Opens a consumer list with the top screen's extras and tells whether a row shows text once it has loaded. */
    static boolean lists(Class<? extends Activity> type, Intent extras, String text) {
        // Copies the extras into a new Intent with the class set, so one extras Intent serves each
        // lookup of a test.
        Activity screen = Robolectric.buildActivity(type, new Intent(extras).setClass(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        RecyclerView[] list = new RecyclerView[1];
        // Waits until the list has at least one row, so a list that is still loading is not read
        // as lacking text.
        waitUntil(type.getSimpleName() + " loaded", () -> (list[0] = screen.findViewById(R.id.recyclerView)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0);
        return rowShowing(list[0], text) != null;
    }

    /** Waits for the single row of className whose key has value, and returns it. */
    static JSONObject one(String className, String key, String value) throws Exception {
        JSONObject where = new JSONObject().put(key, value);
        // Waits for exactly one match, so a duplicate save keeps the condition from being met.
        waitUntil(className + " " + value + " saved", () -> find(className, where).length() == 1);
        return find(className, where).getJSONObject(0);
    }
}
