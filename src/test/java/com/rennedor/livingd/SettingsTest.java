/*
 * Drives the settings screen under Robolectric against the Parse server. Each test logs in, builds
 * SettingsActivity, taps a row of its RecyclerView found by its label, and follows the screen that
 * row opens. Results are checked twice: first on the local objects or views, then through REST
 * queries on the server rows, with waitUntil covering work that finishes later. The private
 * helpers find a list row and its switch, take the next started intent, read an installation's
 * channels from the server, and check that an information page loads its bundled HTML asset.
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The settings screen: push notifications, the app's pages, the profile and the account. */
@Config(qualifiers = "h1000dp") // every row of the settings list on the screen
public class SettingsTest extends AppTest {

    @Test
    public void pushSwitchAddsAndRemovesTheNotifyChannelsOfTheInstallation() throws Exception {
        logInAnonymously();
        Switch push = rowSwitch(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "通知");
        // A fresh anonymous login starts with push off, and the first click below turns it on.
        assertFalse(push.isChecked());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        JSONObject where = new JSONObject().put("installationId", installation.getInstallationId());

        // The switch is marked pressed before the click, as a finger on it would leave it.
        push.setPressed(true);
        push.performClick();
        // The installation's channels change locally at once, but the save to the server finishes
        // later, so the server copy, queried by installationId, is polled.
        assertTrue(installation.getList("channels").containsAll(Utility.notifyChannels));
        waitUntil("the channels saved", () -> channels(where).containsAll(Utility.notifyChannels));

        // The second click turns push off; the channels must then share nothing with the notify
        // channels, both locally and on the server.
        push.performClick();
        assertTrue(Collections.disjoint(installation.getList("channels"), Utility.notifyChannels));
        waitUntil("the channels removed", () -> Collections.disjoint(channels(where), Utility.notifyChannels));
    }

    @Test
    public void aboutPrivacyAndLibrariesShowTheirPages() {
        logInAnonymously();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page(settings, "アプリについて", AboutAppActivity.class, "app.html");
        page(settings, "プライバシーポリシー", PrivacyPolicyActivity.class, "privacypolicy.html");
        page(settings, "ライブラリ", AboutLibrariesActivity.class, "license.html");
    }

    /** A trader's list has the pro-user row, which moves the rows below it. */
    @Test
    public void traderFindsThePagesBelowTheProUserRowAndLogsOutToTheLogInScreen() throws Exception {
        // The trader account logs in with a password, which puts the pro-user row into the list.
        ParseUser.logIn(TRADER_MAIL, TRADER_PASSWORD);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapRow(list(settings), "プロユーザー");
        // started() takes the intent from the application's queue, so the pro-user screen is
        // checked by its class name only.
        assertEquals(TraderTabExActivity.class.getName(), started().getComponent().getClassName());
        page(settings, "アプリについて", AboutAppActivity.class, "app.html");
        page(settings, "プライバシーポリシー", PrivacyPolicyActivity.class, "privacypolicy.html");
        page(settings, "ライブラリ", AboutLibrariesActivity.class, "license.html");

        tapRow(list(settings), "ログアウト");
        // Logging out asks for confirmation; its positive button confirms, and afterwards no user
        // is current.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LogInActivity.class);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void profileIsSavedWithItsAreasAndAddressAndTheListsReloadForThem() throws Exception {
        // The geocoder is primed for zip 4200853, which is the two zip fields 420 and 0853 typed
        // below; its three parts joined give the address asserted after the lookup.
        primeGeocoder("4200853", "静岡県", "静岡市葵区", "追手町");
        ParseUser user = logInAnonymously();
        String title = "森町の店舗" + System.nanoTime();
        // A gallery item with a unique title is added through REST and linked to one area by an
        // AddRelation op, so the gallery can list it before any profile exists.
        rest("POST", "/classes/Gallery", new JSONObject().put("title", title).put("office", pointer("Office", "98dpTn05aZ"))
                .put("categories", new JSONArray().put(pointer("Category", "CatGaShop1"))).put("pictures", new JSONArray())
                .put("deleted", false).put("validation", true).put("areas", new JSONObject().put("__op", "AddRelation")
                        .put("objects", new JSONArray().put(pointer("Area", "Area000043")))));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GalleryActivity.class).putExtra("galleryParams", new String[]{"RYEX6tk6k3", "店舗"})
                .putExtra("categoryCodes", new String[]{"livingd_gallery_construction_shop"})).setup().get();
        // The gallery stays open behind the other screens; its list is checked again after the
        // profile is saved.
        waitUntil("the gallery listed", () -> findText(gallery.getWindow().getDecorView(), title, false) != null);

        tapRow(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "プロフィール");
        ProfileActivity profile = next(ProfileActivity.class);
        String name = "静岡 太郎" + System.nanoTime();
        type(profile, R.id.editTextName, name);
        type(profile, R.id.editTextMailAddress, "taro@example.com");
        type(profile, R.id.editTextZip1, "420");
        type(profile, R.id.editTextZip2, "0853");
        tap(profile, "住所検索");
        waitUntil("the address looked up", () -> "静岡県静岡市葵区追手町".equals(text(profile, R.id.editTextAddress1)));
        tap(profile, "保存する");
        // Saving without an area is refused with an error on the areas field, and no Profile row
        // is written, so the count is 0.
        assertEquals("地域が選択されていません", error(profile, R.id.editTextAreas));
        JSONObject mine = new JSONObject().put("user", pointer("_User", user.getObjectId()));
        assertEquals(0, find("Profile", mine).length());

        profile.findViewById(R.id.editTextAreas).performClick();
        SelectAreaActivity areas = next(SelectAreaActivity.class);
        Switch aoi = rowSwitch(areas.findViewById(R.id.recyclerView), "葵区");
        aoi.setPressed(true);
        aoi.performClick();
        shadowOf(areas).clickMenuItem(R.id.action_decide);
        answer(profile, areas);
        // The areas field shows the chosen area's name followed by a space.
        waitUntil("the chosen area", () -> "葵区 ".equals(text(profile, R.id.editTextAreas)));
        tap(profile, "保存する");

        // The profile row holds the typed name and the looked-up address.
        JSONObject saved = row("Profile", mine);
        assertEquals(name, saved.getString("username"));
        assertEquals("静岡県静岡市葵区追手町", saved.getString("address1"));
        JSONObject savedRelation = new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", pointer("Profile", saved.getString("objectId"))).put("key", "areas"));
        waitUntil("the profile's areas", () -> find("Area", savedRelation).length() == 1); // added after the row
        JSONArray savedAreas = find("Area", savedRelation);
        // Exactly one area, with code 1, is related to the profile.
        assertEquals(1, savedAreas.getJSONObject(0).getInt("code"));
        waitUntil("the toast", () -> "プロフィールを保存しました".equals(ShadowToast.getTextOfLatestToast()));
        // After the profile is saved with its area, the gallery reloads and the item created above
        // no longer appears in its list.
        waitUntil("the gallery list reloaded for the profile's areas",
                () -> findText(gallery.getWindow().getDecorView(), title, false) == null);

        // A newly built profile screen loads the saved row and shows its name and area.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitUntil("the saved profile shown", () -> "葵区 ".equals(text(again, R.id.editTextAreas)));
        assertEquals(name, text(again, R.id.editTextName));

        type(profile, R.id.editTextName, name + "改");
        tap(profile, "保存する"); // the first screen saves the same profile again
        waitUntil("the second save", () -> find("Profile", new JSONObject().put("username", name + "改")).length() > 0);
        // There is still one row for the user after the second save, so the existing profile was
        // updated, not duplicated.
        assertEquals(1, find("Profile", mine).length());
    }

    @Test
    public void anonymousUserRegistersWithTheProfilesMailAddress() throws Exception {
        skipFirstLaunch();
        ParseUser anonymous = logInAnonymously();
        String mail = "user" + System.nanoTime() + "@example.com";
        // The profile is created through REST with read access for the anonymous user, and the
        // sign-up screen fills its username field from this mail address.
        rest("POST", "/classes/Profile", new JSONObject().put("user", pointer("_User", anonymous.getObjectId()))
                .put("mailAddress", mail).put("ACL", new JSONObject().put(anonymous.getObjectId(), new JSONObject().put("read", true))));
        tapRow(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "アカウント登録");
        SignUpFromAnonymousActivity signUp = next(SignUpFromAnonymousActivity.class);
        waitUntil("the mail address of the profile", () -> mail.equals(text(signUp, R.id.editTextUsername)));

        // "short" has 5 characters, under the 8-character minimum, so the password field gets an
        // error; "long-enough" has 11.
        type(signUp, R.id.editTextPassword, "short");
        tap(signUp, "登録する");
        assertEquals("パスワードが8文字未満です", error(signUp, R.id.editTextPassword));
        type(signUp, R.id.editTextPassword, "long-enough");
        tap(signUp, "登録する");

        next(TopViewExActivity.class);
        ParseUser user = ParseUser.getCurrentUser();
        // The current user is no longer anonymous yet keeps the anonymous objectId, so the
        // anonymous account itself became the registered one, and its server row stores the mail
        // as email.
        assertFalse(ParseAnonymousUtils.isLinked(user));
        assertEquals(mail, user.getUsername());
        assertEquals(anonymous.getObjectId(), user.getObjectId());
        assertEquals(mail, row("_User", new JSONObject().put("objectId", user.getObjectId())).getString("email"));
    }

    @Test
    public void signUpWithARegisteredMailAddressIsRefusedAndTheUserStaysAnonymous() throws Exception {
        skipFirstLaunch();
        ParseUser anonymous = logInAnonymously();
        tapRow(list(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "アカウント登録");
        SignUpFromAnonymousActivity signUp = next(SignUpFromAnonymousActivity.class);
        // TRADER_MAIL already belongs to the trader account, so the sign-up is refused with a
        // dialog.
        type(signUp, R.id.editTextUsername, TRADER_MAIL);
        type(signUp, R.id.editTextPassword, "long-enough");
        tap(signUp, "登録する");

        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), "すでに登録されているメールアドレスです。", false) != null);
        // The server row still carries the anonymous auth data and has no email, so the refusal
        // left the account unchanged.
        JSONObject user = row("_User", new JSONObject().put("objectId", anonymous.getObjectId()));
        assertTrue(user.getJSONObject("authData").has("anonymous"));
        assertFalse(user.has("email"));
    }

    private static RecyclerView list(SettingsActivity settings) {
        return settings.findViewById(R.id.recyclerView);
    }

    private static void page(SettingsActivity settings, String row, Class<? extends Activity> screen, String asset) {
        tapRow(list(settings), row);
        WebView page = next(screen).findViewById(R.id.webView);
        // Each information page is a WebView that loads a bundled HTML file from the asset folder.
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
    }

    /** The switch of the list row showing the text. */
    private static Switch rowSwitch(RecyclerView list, String text) {
        // A one-element array lets the lambda keep the row it finds. Only the children currently
        // attached to the list are searched, and when several match, the last one wins.
        View[] row = new View[1];
        waitUntil("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (findText(list.getChildAt(i), text, false) != null) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0].findViewById(R.id.switch1);
    }

    private static Intent started() {
        Intent[] intent = new Intent[1];
        // The same array trick keeps the intent. getNextStartedActivity removes the intent from
        // the queue, so each call returns the next started screen.
        waitUntil("a started screen", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static List<Object> channels(JSONObject where) {
        JSONArray installations = find("_Installation", where);
        // An empty list comes back when no installation matches or its row has no channels, so a
        // missing row reads as having no channels.
        JSONArray channels = installations.length() == 0 ? null : installations.optJSONObject(0).optJSONArray("channels");
        List<Object> list = new ArrayList<>();
        for (int i = 0; channels != null && i < channels.length(); i++) {
            list.add(channels.opt(i));
        }
        return list;
    }
}
