/*
 * Runs the trader's profile tab and its office screen in Robolectric, and checks the Trader and
 * Office rows the backend then holds. It uses ProUserTest's helpers through the static import.
 * openProUser sets the shared proUser controller, which office pauses and back resumes around each
 * TraderOfficeActivity, so the two are called in pairs. profileAndOffices edits the profile and
 * its pictures, then adds, renames and deletes an office. The other two tests cover missing name
 * and description, and an office removed on the server. The first two tests put the trader's
 * fields back in finally blocks; the third deletes its seeded office before tapping it.
 */
package com.rennedor.livingd;

import static com.rennedor.livingd.ProUserTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** プロフィール: the trader's name, description, headquarter and pictures, and adding, editing and deleting an office. */
@Config(qualifiers = "h2000dp")
public class ProUserProfileTest extends AppTest {

    @Test
    public void profileAndOffices() throws Exception {
        // The stamp makes the name, the description and the office name unique to this run.
        String stamp = String.valueOf(System.nanoTime());
        String officeName = "出張所 " + stamp;
        try {
            TraderTabExActivity tab = openProUser();
            tap(tab, "プロフィール");
            RecyclerView profile = list(tab, TraderProfileFragment.class);
            waitUntil("the offices", () -> findText(profile, "浜松支店", false) != null);
            // Rows 1 and 3 are the name and description text rows; the second test expects the
            // errors on the same positions.
            enter(profile, 1, "工務店 " + stamp);
            enter(profile, 3, "紹介文 " + stamp);
            // Counted from the end: the headquarter picker row is third from last and the pictures
            // row is the last.
            int rows = profile.getAdapter().getItemCount();
            touch(profile, rows - 3);
            choose(tab, "浜松支店");
            touch(profile, rows - 1);
            respondPictures(tab);
            waitUntil("the picture counted", () -> findText(profile, "1 ファイル", false) != null);
            tap(tab, "確定");
            waitUntil("the saved toast", () -> "データの保存が完了しました".equals(ShadowToast.getTextOfLatestToast()));
            JSONObject trader = rest("GET", "/classes/Trader/" + TRADER, null);
            assertEquals("工務店 " + stamp, trader.getString("name"));
            assertEquals("紹介文 " + stamp, trader.getString("description"));
            // The object id of the office that was chosen above as 浜松支店.
            assertEquals("I5dJXhDnfv", trader.getJSONObject("headquarter").getString("objectId"));
            assertEquals(1, trader.getJSONArray("pictures").length());
            String picture = trader.getJSONArray("pictures").getJSONObject(0).getString("objectId");
            // Reset so the next wait sees a new toast, not the one already shown.
            ShadowToast.reset();
            tap(tab, "確定"); // again: the saved picture is kept as it is
            waitUntil("the saved toast again", () -> "データの保存が完了しました".equals(ShadowToast.getTextOfLatestToast()));
            // A second confirm keeps the same Picture row instead of making a new one.
            assertEquals(picture, rest("GET", "/classes/Trader/" + TRADER, null).getJSONArray("pictures").getJSONObject(0).getString("objectId"));
            touch(profile, rows - 1);
            ((ParseApplication) tab.getApplication()).setImageCacheList(new ArrayList<>());
            respond(tab, PhotoStageActivity.class, new Intent()); // all pictures removed
            ShadowToast.reset();
            tap(tab, "確定");
            waitUntil("the saved toast without pictures", () -> "データの保存が完了しました".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, rest("GET", "/classes/Trader/" + TRADER, null).getJSONArray("pictures").length());
            // The Picture row itself is gone, not only the trader's pointer to it.
            assertEquals(0, find("Picture", new JSONObject().put("objectId", picture)).length());

            touch(tab, "+ 事業所を追加");
            TraderOfficeActivity office = office(tab);
            type(office, R.id.editTextName, officeName);
            type(office, R.id.editTextZip1, "420");
            type(office, R.id.editTextZip2, "0853");
            // The geocoder is primed for the zip 4200853; 住所検索 writes the joined address parts
            // into editTextAddress1, as asserted next.
            primeGeocoder("4200853", "静岡県", "静岡市葵区", "追手町");
            tap(office, "住所検索");
            assertEquals("静岡県静岡市葵区追手町", ((TextView) office.findViewById(R.id.editTextAddress1)).getText().toString());
            type(office, R.id.editTextAddress2, "9-6");
            type(office, R.id.editTextTel, "054-000-0009");
            tap(office, "選択");
            // Area codes 1 and 2 are shown as two ward names, each followed by a space.
            respond(office, SelectAreaActivity.class, new Intent().putExtra("areas", new ArrayList<>(Arrays.asList(1, 2))));
            waitUntil("the areas", () -> "葵区 駿河区 ".equals(((TextView) office.findViewById(R.id.editTextAreas)).getText().toString()));
            shadowOf(office).clickMenuItem(R.id.action_traderoffice_decide);
            back(tab, office, "データの保存が完了しました");
            JSONObject added = one("Office", "name", officeName);
            assertEquals(TRADER, added.getJSONObject("trader").getString("objectId"));
            // The zip is saved in two parts that together give the seven digits typed.
            assertEquals("4200853", added.getString("zip1") + added.getString("zip2"));

            // Tapping the new office's name in the profile opens it for editing.
            touch(tab, officeName);
            TraderOfficeActivity edit = office(tab);
            // The loaded areas mark the office as being in the form; the name is read only after
            // that.
            waitUntil("the office in the form", () -> "葵区 駿河区 ".equals(((TextView) edit.findViewById(R.id.editTextAreas)).getText().toString()));
            assertEquals(officeName, ((TextView) edit.findViewById(R.id.editTextName)).getText().toString());
            type(edit, R.id.editTextName, officeName + " 改");
            shadowOf(edit).clickMenuItem(R.id.action_traderoffice_decide);
            back(tab, edit, "データの保存が完了しました");
            one("Office", "name", officeName + " 改");

            touch(tab, officeName + " 改");
            TraderOfficeActivity delete = office(tab);
            // The options menu may not be created yet, so the wait checks for null before checking
            // that the trash item is enabled.
            waitUntil("the trash enabled", () -> shadowOf(delete).getOptionsMenu() != null
                    && shadowOf(delete).getOptionsMenu().findItem(R.id.action_traderoffice_trash).isEnabled());
            shadowOf(delete).clickMenuItem(R.id.action_traderoffice_trash);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("この事業所を削除しますか？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            // The positive button confirms the deletion.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            back(tab, delete, "事業所を削除しました");
            assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
            // The office is removed, not flagged: no row with its objectId is left.
            assertEquals(0, find("Office", new JSONObject().put("objectId", added.getString("objectId"))).length());
            waitUntil("the office gone from the profile", () -> findText(profile, "浜松支店", false) != null
                    && findText(profile, officeName + " 改", false) == null);
        } finally {
            // Puts back the trader's shared fields and empties the pictures, whatever point the
            // test reached.
            rest("PUT", "/classes/Trader/" + TRADER, new JSONObject().put("name", "リビングデザイン工務店")
                    .put("description", "静岡県で注文住宅・リノベーションを手がける工務店です。")
                    .put("headquarter", pointer("Office", HEADQUARTER)).put("pictures", new JSONArray()));
            // Both names are searched, since the test may have stopped before or after the rename.
            for (String name : new String[]{officeName, officeName + " 改"}) {
                JSONArray left = find("Office", new JSONObject().put("name", name));
                for (int i = 0; i < left.length(); i++) {
                    rest("DELETE", "/classes/Office/" + left.getJSONObject(i).getString("objectId"), null);
                }
            }
        }
    }

    @Test
    public void aTraderWithoutNameOrDescriptionIsAskedForThemOnConfirm() throws Exception {
        try {
            // Parse's Delete op removes both fields, so the profile loads with no name and no
            // description.
            rest("PUT", "/classes/Trader/" + TRADER, new JSONObject().put("name", new JSONObject().put("__op", "Delete"))
                    .put("description", new JSONObject().put("__op", "Delete")));
            TraderTabExActivity tab = openProUser();
            tap(tab, "プロフィール");
            RecyclerView profile = list(tab, TraderProfileFragment.class);
            waitUntil("the offices", () -> findText(profile, "浜松支店", false) != null);
            tap(tab, "確定");
            // The errors are set on the rows' text views when 確定 is tapped.
            assertEquals("名称が入力されていません", ((TextView) ProUserTest.row(profile, 1).findViewById(R.id.text)).getError().toString());
            assertEquals("紹介文が入力されていません", ((TextView) ProUserTest.row(profile, 3).findViewById(R.id.text)).getError().toString());
        } finally {
            rest("PUT", "/classes/Trader/" + TRADER, new JSONObject().put("name", "リビングデザイン工務店")
                    .put("description", "静岡県で注文住宅・リノベーションを手がける工務店です。"));
        }
    }

    /** An office deleted elsewhere while the profile lists it: its screen reports the error and closes, saving nothing. */
    @Test
    public void anOfficeThatCannotBeFetchedIsNotEdited() throws Exception {
        String name = "閉鎖した事業所 " + System.nanoTime();
        // The office is created through REST, tied to the trader, so the profile lists it.
        String id = rest("POST", "/classes/Office", new JSONObject().put("name", name).put("trader", pointer("Trader", TRADER)))
                .getString("objectId");
        TraderTabExActivity tab;
        // Deleted in finally once it is listed, so it is already gone on the server when its row
        // is tapped below.
        try {
            tab = openProUser();
            tap(tab, "プロフィール");
            RecyclerView profile = list(tab, TraderProfileFragment.class);
            waitUntil("the office listed", () -> findText(profile, name, false) != null);
        } finally {
            rest("DELETE", "/classes/Office/" + id, null);
        }
        touch(tab, name);
        TraderOfficeActivity office = office(tab);
        // The office screen shows this toast and closes after the fetch of the deleted office.
        back(tab, office, "エラーが発生しました 前の画面へ戻ります");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(office).getResultCode());
        // No office with this name is saved again.
        assertEquals(0, find("Office", new JSONObject().put("name", name)).length());
    }

    /** The office screen that the profile started; the pro-user screen is paused under it. */
    static TraderOfficeActivity office(TraderTabExActivity tab) {
        // Pauses proUser as a covering screen would, then builds the office screen from the Intent
        // that tab started.
        proUser.pause();
        return picker(tab, TraderOfficeActivity.class);
    }

    /** The office screen closes with a toast; its result goes back and the pro-user screen resumes. */
    static void back(TraderTabExActivity tab, TraderOfficeActivity office, String toast) {
        // returnResult asserts that the screen is finishing, so the wait comes first.
        waitUntil("the office screen closing", office::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        returnResult(tab, office);
        proUser.resume();
    }
}
