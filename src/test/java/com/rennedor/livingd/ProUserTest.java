package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

/** The pro-user screens (Settings -> プロユーザー): each tab's job as the trader does it, seen where consumers look. */
@Config(qualifiers = "h2000dp")
public class ProUserTest extends AppTest {

    @Test
    public void eventIsPostedLoadedUpdatedAndDeleted() throws Exception {
        TraderTabExActivity tab = openProUser();
        RecyclerView form = form(tab, TraderPostEventExFragment.class);
        String title = "見学会 " + System.nanoTime();

        touch(form, 2);
        choose(tab, "住まいの見学会");
        enter(form, 4, title);
        enter(form, 6, "概要");
        enter(form, 8, "内容");
        touch(form, 10);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        BusinessDay businessDay = new BusinessDay(day.getTime(), new java.util.Date(day.getTimeInMillis() + 7 * 3600_000L));
        answer(tab, BusinessDaysActivity.class, new Intent().putParcelableArrayListExtra("businessDays",
                new ArrayList<>(Collections.singletonList(businessDay))));
        touch(form, 13);
        answer(tab, GoogleMapsActivity.class, new Intent().putExtra("address", "静岡市葵区1-1-1")
                .putExtra("coordinate", new double[]{34.97, 138.38}));
        touch(form, 14);
        choose(tab, "本社");
        waitUntil("the office's areas", () -> "5 地域".equals(detail(form, 15)));
        touch(form, 15);
        SelectAreaActivity areas = picker(tab, SelectAreaActivity.class);
        shadowOf(areas).clickMenuItem(R.id.action_decide);
        returnResult(tab, areas);
        touch(form, 16);
        answerPictures(tab);
        enter(form, 17, "stamp-1");
        assertEquals("1 日間", detail(form, 10));
        assertEquals("1 ファイル", detail(form, 16));
        row(form, 18).findViewById(R.id.postButton).performClick();

        JSONObject event = one("Event", "title", title);
        assertEquals("98dpTn05aZ", event.getJSONObject("office").getString("objectId"));
        assertEquals(1, event.getJSONArray("pictures").length());
        assertEquals(5, find("Area", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("Event", event.getString("objectId"))).put("key", "areas"))).length());
        Intent tours = new Intent().putExtra("eventParams", new String[]{Utility.TRADER_OBJECT_ID, "住まいの見学会"})
                .putExtra("categoryCodes", new String[]{"livingd_event_tour"});
        assertTrue(lists(EventActivity.class, tours, title));

        tap(tab, "過去記事");
        choose(tab, title);
        waitUntil("the event in the form", () -> title.equals(text(form, 4)));
        assertEquals("1 ファイル", detail(form, 16));
        enter(form, 4, title + " 改");
        row(form, 18).findViewById(R.id.editButton).performClick();
        one("Event", "title", title + " 改");
        assertTrue(lists(EventActivity.class, tours, title + " 改"));

        row(form, 18).findViewById(R.id.deleteButton).performClick();
        waitUntil("the event deleted", () -> find("Event", new JSONObject().put("title", title + " 改")
                .put("deleted", true)).length() == 1);
        assertFalse(lists(EventActivity.class, tours, title + " 改"));
        waitUntil("the emptied form", () -> text(form, 4).isEmpty()
                && row(form, 18).findViewById(R.id.postButton).getVisibility() == View.VISIBLE);
    }

    // ---- screens -----------------------------------------------------------------------------------------------

    /** Logs the trader in, opens Settings and taps プロユーザー. */
    static TraderTabExActivity openProUser() throws Exception {
        skipFirstLaunch();
        ParseUser.logIn(TRADER_MAIL, TRADER_PASSWORD);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        touch(settings, "プロユーザー");
        TraderTabExActivity tab = next(TraderTabExActivity.class);
        while (shadowOf(tab).getNextStartedActivityForResult() != null) {
            // Settings' start of this screen is recorded with the pickers' starts; only the pickers are answered.
        }
        return tab;
    }

    /** The posting form of the tab's fragment of the given class, once its trader's offices have loaded. */
    static RecyclerView form(TraderTabExActivity tab, Class<? extends Fragment> type) {
        Fragment[] fragment = new Fragment[1];
        waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    fragment[0] = f;
                }
            }
            return fragment[0] != null;
        });
        RecyclerView form = fragment[0].getView().findViewById(R.id.recyclerView);
        TraderPostBaseRecyclerAdapter adapter = (TraderPostBaseRecyclerAdapter) form.getAdapter();
        waitUntil("the trader's offices and categories", () -> adapter.isLoadedOffices && adapter.isLoadedCategories);
        return form;
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView form, int position) {
        return ((TextView) row(form, position).findViewById(R.id.text)).getText().toString();
    }

    static String detail(RecyclerView form, int position) {
        return ((TextView) row(form, position).findViewById(R.id.detail)).getText().toString();
    }

    /** A finger's tap on the row at position (the lists take taps through RecyclerItemClickListener). */
    static void touch(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // out of an earlier tap's double-tap time
        touch(row(list, position));
    }

    /** A finger's tap on the row showing text. */
    static void touch(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(text + " listed", () -> findText(screen.getWindow().getDecorView(), text, false) != null);
        touch(findText(screen.getWindow().getDecorView(), text, false));
    }

    static void touch(View view) {
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a text row, types text into the dialog that opens and presses OK. */
    static void enter(RecyclerView form, int position, String text) {
        touch(form, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---- pickers -----------------------------------------------------------------------------------------------

    static Intent startedForResult(Activity host, Class<?> type) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil("start of " + type.getSimpleName(),
                () -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    /** The activity that host started for a result, built from that Intent. */
    static <T extends Activity> T picker(Activity host, Class<T> type) {
        return Robolectric.buildActivity(type, startedForResult(host, type)).setup().get();
    }

    /** Hands the result that the finished picker set back to host. */
    static void returnResult(Activity host, Activity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Answers the activity that host started with the result Intent that activity builds. */
    static void answer(Activity host, Class<?> type, Intent result) {
        shadowOf(host).receiveResult(startedForResult(host, type), Activity.RESULT_OK, result);
    }

    /** Taps the row showing text in the SelectOneActivity that host started. */
    static void choose(Activity host, String text) {
        SelectOneActivity select = picker(host, SelectOneActivity.class);
        touch(select, text);
        returnResult(host, select);
    }

    /** A picture as PhotoSelectionActivity makes it from a picked bitmap. */
    static ImageCache picture() {
        ImageCache picture = new ImageCache();
        picture.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
        picture.file = new ParseFile(UUID.randomUUID() + ".jpg", bytes.toByteArray());
        return picture;
    }

    /** Answers PhotoStageActivity: its list comes back through ParseApplication, its Intent has no extras. */
    static void answerPictures(Activity host) {
        ((ParseApplication) host.getApplication()).setImageCacheList(new ArrayList<>(Collections.singletonList(picture())));
        answer(host, PhotoStageActivity.class, new Intent());
    }

    // ---- consumer lists and server rows ------------------------------------------------------------------------

    /** Opens a consumer list with the top screen's extras and tells whether any row shows text once it has loaded. */
    static boolean lists(Class<? extends Activity> type, Intent intent, String text) {
        Activity screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil(type.getSimpleName() + " loaded", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (findText(row(list, i), text, false) != null) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the single row of className whose key has value, and returns it. */
    static JSONObject one(String className, String key, String value) throws Exception {
        JSONObject where = new JSONObject().put(key, value);
        waitUntil(className + " " + value + " saved", () -> find(className, where).length() == 1);
        return find(className, where).getJSONObject(0);
    }
}
