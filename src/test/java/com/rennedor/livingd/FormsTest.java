/*
 * Each test runs as an anonymous user with a Profile made in the @Before. It opens a form, fills
 * it through the same date, time and category pickers a user meets, and then reads the Reserve,
 * Appointment, Contact and Mail rows that the app saved on the local server. Events are posted for
 * tomorrow from 10:00 to 17:00, so a day or time outside that window can be tested against the
 * form's checks. Saves happen in the background, so row() and waitUntil poll until the server
 * holds the result. mail() tells this test's mails from others by the unique name in the body.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The forms that mail the trader: reserving a visit to an event, an appointment, a contact and a Q&A question. */
public class FormsTest extends AppTest {
    private ParseUser user;
    private String name;
    private String profileId;

    /** A user whose Profile the forms are filled from; its zip code is a real one. */
    @Before
    public void userWithProfile() throws Exception {
        // The key is the Profile's zip1 and zip2 joined, so 住所検索 finds this address for the
        // profile's zip code.
        primeGeocoder("4200853", "静岡県", "静岡市葵区", "追手町");
        // The log-in comes first because the Profile's pointer and ACL need the user's objectId.
        user = logInAnonymously();
        // The nanoTime suffix makes the name unique; mail() and the Contact queries match on it.
        name = "静岡 花子" + System.nanoTime();
        profileId = rest("POST", "/classes/Profile", new JSONObject().put("user", pointer("_User", user.getObjectId()))
                .put("username", name).put("birthYear", "1985").put("birthMonth", "4").put("birthDay", "1").put("sex", 1)
                .put("mailAddress", "hanako@example.com").put("zip1", "420").put("zip2", "0853")
                .put("address1", "静岡県静岡市葵区追手町").put("address2", "9-6")
                .put("ACL", new JSONObject().put(user.getObjectId(), new JSONObject().put("read", true).put("write", true))))
                .getString("objectId");
    }

    @Test
    public void reserveFromAnEventIsSavedMailedAndEditedWhenOpenedAgain() throws Exception {
        Calendar day = tomorrow();
        JSONObject target = pointer("Event", event(day));
        DetailExActivity detail = screen(DetailExActivity.class, "detailParams", new String[]{"Event", target.getString("objectId")});
        link(detail, "reserve:");
        ReserveWithOptionsActivity form = next(ReserveWithOptionsActivity.class);
        // The Profile loads in the background, so the test waits for the name field before
        // tapping.
        waitUntil("the form filled from the profile", () -> name.equals(text(form, R.id.editTextName)));

        // An empty submit must mark the day and purpose fields and save nothing, which the zero
        // count confirms.
        tap(form, "予約する");
        assertEquals("日付が選択されていません", error(form, R.id.editTextReserveDay));
        assertEquals("ご訪問の目的が選択されていません", error(form, R.id.editTextVisitPurpose));
        assertEquals(0, find("Reserve", new JSONObject().put("target", target)).length());

        // The day after is picked together with 11:30, and then tomorrow alone; the saved dateTime
        // must pair the later day with the earlier time.
        Calendar dayAfter = (Calendar) day.clone();
        dayAfter.add(Calendar.DATE, 1);
        pick(form, dayAfter, 11, 30);
        pickDay(form, day); // the time stays 11:30
        type(form, R.id.editTextTel, "054-000-1111");
        choose(form, R.id.editTextVisitPurpose, "ご訪問の目的を選択", "家づくりの相談");
        tap(form, "予約する");
        JSONObject reserve = row("Reserve", new JSONObject().put("target", target));
        assertEquals(user.getObjectId(), reserve.getJSONObject("user").getString("objectId"));
        // The purpose is stored as a Category pointer; 家づくりの相談 has this objectId on the server.
        assertEquals("CatVisit02", reserve.getJSONObject("visitPurpose").getString("objectId"));
        // iso() formats in UTC, as the server returns dates, so the comparison holds in any local
        // time zone.
        assertEquals(iso(day, 11, 30), reserve.getJSONObject("dateTime").getString("iso"));
        assertTrue(mail("form@homebuilder.example", "イベント予約").getString("body").contains("ご訪問の目的 : 家づくりの相談"));

        // Opening the link again finds the saved Reserve, and the form shows the 予約済み dialog
        // instead of an empty form.
        link(detail, "reserve:");
        ReserveWithOptionsActivity again = next(ReserveWithOptionsActivity.class);
        waitUntil("the 予約済み dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog reserved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(reserved.getWindow().getDecorView(), "予約済み", false));
        reserved.getListView().performItemClick(null, 0, 0); // 予約を編集
        // The edit form shows the same day as the first form, and the time written in the form's
        // 時/分 style.
        assertEquals(text(form, R.id.editTextReserveDay), text(again, R.id.editTextReserveDay));
        assertEquals("11時30分", text(again, R.id.editTextReserveTime));
        type(again, R.id.editTextRemarks, "駐車場を使います");
        choose(again, R.id.editTextVisitPurpose, "ご訪問の目的を選択", "その他");
        tap(again, "予約する");
        // Adding remarks to the query makes the wait end only once the edit has reached the
        // server.
        JSONObject edited = row("Reserve", new JSONObject().put("target", target).put("remarks", "駐車場を使います"));
        // The same objectId and a single row show that the edit updated the Reserve rather than
        // adding one.
        assertEquals(reserve.getString("objectId"), edited.getString("objectId"));
        assertEquals("CatVisit05", edited.getJSONObject("visitPurpose").getString("objectId"));
        assertEquals(1, find("Reserve", new JSONObject().put("target", target)).length());
    }

    /** A user without a Profile, as right after the first launch, edits the reservation rather than saving a second one. */
    @Test
    public void reserveWithoutAProfileIsEditedWhenOpenedAgain() throws Exception {
        // Without a Profile, the form can only take the person's details from the Reserve itself.
        rest("DELETE", "/classes/Profile/" + profileId, null);
        Calendar day = tomorrow();
        JSONObject target = pointer("Event", event(day));
        // The seeded Reserve carries the personal fields that a save from the form would hold, at
        // 11:00 on tomorrow.
        String reserveId = seed("Reserve", new JSONObject().put("user", pointer("_User", user.getObjectId())).put("target", target)
                .put("dateTime", new JSONObject().put("__type", "Date").put("iso", iso(day, 11, 0))).put("status", 0)
                .put("username", name).put("birthYear", "1985").put("birthMonth", "4").put("birthDay", "1").put("sex", 1)
                .put("mailAddress", "hanako@example.com").put("tel", "054-000-5555").put("zip1", "420").put("zip2", "0853")
                .put("address1", "静岡県静岡市葵区追手町").put("address2", "9-6").put("remarks", "")
                .put("ACL", new JSONObject().put(user.getObjectId(), new JSONObject().put("read", true).put("write", true))));
        ReserveWithOptionsActivity form = screen(ReserveWithOptionsActivity.class, "detailParams",
                new String[]{"Event", target.getString("objectId")});

        waitUntil("the 予約済み dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // 予約を編集
        assertEquals(name, text(form, R.id.editTextName));
        // Moves the time to 15:00 on the same day.
        pick(form, day, 15, 0);
        choose(form, R.id.editTextVisitPurpose, "ご訪問の目的を選択", "その他");
        tap(form, "予約する");

        // find() already returns the row before the update, so the test waits for its dateTime to
        // change instead of waiting for a row.
        waitUntil("the reservation moved to 15:00", () -> iso(day, 15, 0).equals(
                find("Reserve", new JSONObject().put("target", target)).getJSONObject(0).getJSONObject("dateTime").getString("iso")));
        JSONArray reserves = find("Reserve", new JSONObject().put("target", target));
        assertEquals(1, reserves.length());
        assertEquals(reserveId, reserves.getJSONObject(0).getString("objectId"));

        // The form without options also finds the same Reserve and shows its dialog.
        screen(ReserveActivity.class, "detailParams", new String[]{"Event", target.getString("objectId")}); // the form without options
        waitUntil("its 予約済み dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** A document that can't be loaded, as one deleted meanwhile, closes the form, which could not be sent without it. */
    @Test
    public void reserveFormClosesWhenItsDocumentCannotBeLoaded() throws Exception {
        String gone = event(tomorrow());
        rest("DELETE", "/classes/Event/" + gone, null);
        // Both forms must close themselves with the error toast when the Event is gone.
        for (Class<? extends Activity> screen : Arrays.asList(ReserveActivity.class, ReserveWithOptionsActivity.class)) {
            Activity form = screen(screen, "detailParams", new String[]{"Event", gone});
            waitUntil(screen.getSimpleName() + " closed", form::isFinishing);
            assertEquals("エラーが発生しました 前の画面へ戻ります", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reserveTakesOnlyTheEventsDaysAndHoursAndLooksUpTheAddress() throws Exception {
        Calendar day = tomorrow();
        JSONObject target = pointer("Event", event(day));
        DetailActivity detail = screen(DetailActivity.class, "detailParams", new String[]{"Event", target.getString("objectId")});
        link(detail, "reserve:");
        ReserveActivity form = next(ReserveActivity.class);
        waitUntil("the form filled from the profile", () -> name.equals(text(form, R.id.editTextName)));
        // The address is cleared so that only the lookup from the primed zip code can fill it.
        type(form, R.id.editTextAddress1, "");
        tap(form, "住所検索");
        assertEquals("静岡県静岡市葵区追手町", text(form, R.id.editTextAddress1));
        type(form, R.id.editTextTel, "054-000-2222");

        // 17:01 is one minute past the Event's 17:00 end, so the time field is rejected.
        pick(form, day, 17, 1);
        tap(form, "予約する");
        assertEquals("開催時間外です", error(form, R.id.editTextReserveTime));
        Calendar dayAfter = (Calendar) day.clone();
        dayAfter.add(Calendar.DATE, 1);
        // The day after is not a held day; its 17:00 also shows that the end hour itself counts as
        // in time.
        pick(form, dayAfter, 17, 0);
        tap(form, "予約する");
        assertEquals("開催日ではありません", error(form, R.id.editTextReserveDay));
        // With the day put back and 17:00 kept, only the zip code is wrong, and its error shows on
        // the first zip field.
        type(form, R.id.editTextZip2, "0000");
        pickDay(form, day); // the time stays 17:00
        tap(form, "予約する");
        assertEquals("不正な郵便番号です", error(form, R.id.editTextZip1));
        // None of the three rejected submits saved a row.
        assertEquals(0, find("Reserve", new JSONObject().put("target", target)).length());

        type(form, R.id.editTextZip2, "0853");
        tap(form, "予約する");
        // Once zip2 is the real 0853, the same day and 17:00 save.
        assertEquals(iso(day, 17, 0), row("Reserve", new JSONObject().put("target", target)).getJSONObject("dateTime").getString("iso"));
        assertTrue(mail("info_form@company.example", "イベント予約").getString("body").contains("お電話 : 054-000-2222"));
    }

    @Test
    public void appointmentIsSavedForTheTraderAndMailed() throws Exception {
        // Built without an Intent; the form takes the trader and the person from the data it
        // loads.
        AppointmentActivity form = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        waitUntil("the form filled from the profile", () -> name.equals(text(form, R.id.editTextName)));
        type(form, R.id.editTextTel, "054-000-3333");
        Calendar dayAfter = tomorrow();
        dayAfter.add(Calendar.DATE, 1);
        pick(form, dayAfter, 14, 0);
        pickDay(form, tomorrow()); // the time stays 14:00
        // Until the trader has loaded, a tap only shows a waiting toast. The toast is reset before
        // each tap, so no toast at all means this tap booked.
        waitUntil("the booking taken once the trader is loaded", () -> {
            ShadowToast.reset();
            tap(form, "訪問予約する");
            return ShadowToast.getLatestToast() == null; // else "データ読み込み中です、しばらくお待ちください。"
        });

        // Found by the user pointer, since the Appointment has no target.
        JSONObject appointment = row("Appointment", new JSONObject().put("user", pointer("_User", user.getObjectId())));
        assertEquals("RYEX6tk6k3", appointment.getJSONObject("trader").getString("objectId"));
        assertEquals(iso(tomorrow(), 14, 0), appointment.getJSONObject("dateTime").getString("iso"));
        assertTrue(mail("reservations@mail.example", "訪問予約").getString("body").contains("訪問時間 : 14時00分"));
        // The screen finishes itself after a successful booking.
        waitUntil("the screen closed", form::isFinishing);
    }

    @Test
    public void contactAboutAStaffMemberIsSavedAndMailed() throws Exception {
        // The mailTitle extra is added to the mail title, as the later mail() check shows.
        ContactActivity form = Robolectric.buildActivity(ContactActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContactActivity.class).putExtra("mailTitle", "<山田 一郎>")).setup().get(); // as a staff member's detail sends it
        waitUntil("the form filled from the profile", () -> name.equals(text(form, R.id.editTextName)));
        type(form, R.id.editTextAddress1, "");
        tap(form, "住所検索");
        // Here the lookup's result is waited for before the form is sent.
        waitUntil("the address looked up", () -> "静岡県静岡市葵区追手町".equals(text(form, R.id.editTextAddress1)));

        tap(form, "送信する");
        // With no telephone number the form shows an error and no Contact row is made.
        assertEquals("電話番号が入力されていません", error(form, R.id.editTextTel));
        assertEquals(0, find("Contact", new JSONObject().put("username", name)).length());

        type(form, R.id.editTextTel, "054-000-4444");
        type(form, R.id.editTextRemarks, "見学したいです");
        // Turning the switch on sets documentRequest, which the mail body reports as its last
        // line.
        form.findViewById(R.id.switchDocumentRequest).performClick();
        tap(form, "送信する");
        JSONObject contact = row("Contact", new JSONObject().put("username", name));
        assertEquals("RYEX6tk6k3", contact.getJSONObject("trader").getString("objectId"));
        assertTrue(contact.getBoolean("documentRequest"));
        assertTrue(mail("info_form@builder.example", "お問い合わせ<山田 一郎>").getString("body").endsWith("資料請求 : する"));
        waitUntil("the toast", () -> "お問い合わせを受け付けました".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void questionIsMailedWithTheChosenCategory() throws Exception {
        // qaCategoryParams holds an objectId and a title; the title becomes the mail title, and
        // categoryCodes lists the Category ids that the picker offers.
        QACategoryActivity list = Robolectric.buildActivity(QACategoryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                QACategoryActivity.class).putExtra("qaCategoryParams", new String[]{"RYEX6tk6k3", "住まいづくりQ&A"})
                .putExtra("categoryCodes", Utility.traderPostQandACodes.toArray(new String[0]))).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_send);
        QAFormActivity form = next(QAFormActivity.class);

        // An empty submit marks the category and question fields and shows no toast.
        tap(form, "送信する");
        assertEquals("カテゴリーが選択されていません", error(form, R.id.editQACategory));
        assertEquals("ご質問内容が入力されていません", error(form, R.id.editQARemarks));
        assertNull(ShadowToast.getTextOfLatestToast());

        choose(form, R.id.editQACategory, "カテゴリーを選択", "資金について");
        type(form, R.id.editQANckname, name);
        type(form, R.id.editQATown, "静岡市");
        type(form, R.id.editQAAge, "40");
        form.findViewById(R.id.radioButtonSexFemale).performClick();
        type(form, R.id.editQARemarks, "頭金はいくら必要ですか");
        tap(form, "送信する");
        String body = mail("inquiry@company.example", "住まいづくりQ&A").getString("body");
        // The body opens with the category line, then the nickname line, each using a full-width
        // colon.
        assertTrue(body, body.startsWith("カテゴリー ： 資金について\nニックネーム ： " + name));
        waitUntil("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Q&Aを送信しました。"));
    }

    /** On a short screen the category picker's rows are reused for others as it scrolls; only the chosen one is checked. */
    @Test
    @Config(qualifiers = "h160dp")
    public void thePickerChecksOnlyTheChosenCategoryAsItScrolls() throws Exception {
        QACategoryActivity list = Robolectric.buildActivity(QACategoryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                QACategoryActivity.class).putExtra("qaCategoryParams", new String[]{"RYEX6tk6k3", "住まいづくりQ&A"})
                .putExtra("categoryCodes", Utility.traderPostQandACodes.toArray(new String[0]))).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_send);
        QAFormActivity form = next(QAFormActivity.class);
        // A category is chosen first, then the picker is opened again so that it shows that choice
        // as checked.
        choose(form, R.id.editQACategory, "カテゴリーを選択", "建築について");
        form.findViewById(R.id.editQACategory).performClick();
        RecyclerView rows = next(SelectOneActivity.class).findViewById(R.id.recyclerView);
        // Waits for the six categories and at least one bound row before scrolling.
        waitUntil("the categories", () -> rows.getAdapter().getItemCount() == 6 && rows.getChildCount() > 0);
        // Fifteen steps of 24 px down, then fifteen back up; the h160dp screen fits only a few
        // rows, so rows are reused for other categories.
        for (int step = 0; step < 30; step++) { // down to the last row and back, as a finger would
            rows.scrollBy(0, step < 15 ? 24 : -24);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // A visible row has a picture drawable exactly when it shows the chosen category.
                assertEquals(findText(row, "建築について", false) != null,
                        ((ImageView) row.findViewById(R.id.picture)).getDrawable() != null);
            }
        }
    }

    private static <T extends Activity> T screen(Class<T> screen, String extra, String[] value) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, value))
                .setup().get();
    }

    /**
     * Now plus one day in local time, keeping the current time of day.
     */
    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        return day;
    }

    /** An Event of the head office held on the day from 10:00 to 17:00, as TraderPostEventExFragment stores it. */
    private static String event(Calendar day) throws Exception {
        // Hour and minute are set for the start, and the end then changes only the hour, so the
        // minute stays 0; the Z pattern writes the local offset, e.g. +0900.
        Calendar at = (Calendar) day.clone();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        String start = format.format(at.getTime());
        at.set(Calendar.HOUR_OF_DAY, 17);
        // The Office objectId is the same one that DetailTest uses.
        return rest("POST", "/classes/Event", new JSONObject().put("title", "見学会" + System.nanoTime())
                .put("office", pointer("Office", "98dpTn05aZ")).put("deleted", false).put("validation", true)
                .put("businessDay", new JSONArray().put(new JSONObject().put("start", start).put("end", format.format(at.getTime()))))
        ).getString("objectId");
    }

    private static String iso(Calendar day, int hour, int minute) {
        // The pattern fixes seconds and milliseconds at zero, and formatting in UTC gives, in a
        // +09:00 zone, 11:30 local as 02:30:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return format.format(at.getTime());
    }

    /** A link of the page that the detail screen shows. */
    private static void link(DetailActivity detail, String url) {
        WebView page = detail.findViewById(R.id.webView);
        // true shows that the app handled the link and started a screen instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }

    /** Picks the visit day and time in the form's dialogs. */
    private static void pick(Activity form, Calendar day, int hour, int minute) {
        // The day is set first, then the time dialog opens from the time field; the test waits for
        // it to close, so the form has taken the time.
        pickDay(form, day);
        form.findViewById(R.id.editTextReserveTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the time set", () -> !time.isShowing());
    }

    /** Picks the visit day alone, as when the user changes it after the time. */
    private static void pickDay(Activity form, Calendar day) {
        form.findViewById(R.id.editTextReserveDay).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the day set", () -> !date.isShowing());
    }

    /** Chooses a Category in the SelectOneActivity that the field opens under the title. */
    private static void choose(Activity form, int field, String title, String category) {
        // The field opens SelectOneActivity, whose title must match; a row is tapped, the picker's
        // result is handed back with answer(), and the test waits until the field shows the
        // category.
        form.findViewById(field).performClick();
        SelectOneActivity picker = next(SelectOneActivity.class);
        assertEquals(title, picker.getSupportActionBar().getTitle());
        tapRow(picker.findViewById(R.id.recyclerView), category);
        answer(form, picker);
        waitUntil("the chosen " + category, () -> category.equals(text(form, field)));
    }

    /** The mail that the sendMail stand-in recorded for this test's user. */
    private JSONObject mail(String to, String title) throws Exception {
        // The regex on the unique name keeps other tests' mails to the same address and title from
        // matching, and row() requires exactly one.
        return row("Mail", new JSONObject().put("to", to).put("title", title)
                .put("body", new JSONObject().put("$regex", name)));
    }
}
