/*
 * Each test posts a fresh Event row with the master key, signs in anonymously and opens
 * DetailExActivity on it. It then drives the toolbar menu and the WebView's link handler and
 * checks what each item or link starts. Started screens are taken from the application's shadow
 * queue one at a time through started() or next(), so each assertion reads the Intent that the
 * action just before it queued. deleteEvent removes the Event together with any Pocket rows the
 * app saved against it, since those are not created through seed().
 */
package com.rennedor.livingd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import bolts.Task;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

/** The detail screen of an Event, opened with "detailParams" as the event and gallery lists open it. */
public class DetailTest extends AppTest {
    /**
     * objectId of an Office row on the local server; the new Event points to it through a Pointer.
     */
    private static final String HQ = "98dpTn05aZ";
    private String title;
    private String eventId;
    private String pageUrl;
    private DetailExActivity detail;
    private Toolbar toolbar;
    private Intent started;

    @Before
    public void openDetail() throws Exception {
        // The nanoTime suffix keeps the title unique on the shared server, so the share-text
        // assertion can only match this event.
        title = "見学会 " + System.nanoTime();
        // The business day is one week ahead, so the event is still open when the screen loads it;
        // the start and end strings join that yyyy-MM-dd day with 10:00:00 and 17:00:00.
        long week = 7L * 24 * 3600 * 1000;
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + week));
        // Posted with rest rather than seed(), so deleteEvent decides when it goes; the "*" read
        // ACL lets the anonymous user read it, while writes still need the master key.
        eventId = rest("POST", "/classes/Event", new JSONObject()
                .put("title", title).put("office", pointer("Office", HQ))
                .put("categories", new JSONArray().put(pointer("Category", "CatEvTour1")))
                .put("businessDay", new JSONArray().put(new JSONObject()
                        .put("start", day + " 10:00:00").put("end", day + " 17:00:00")))
                .put("lastDay", new JSONObject().put("__type", "Date")
                        .put("iso", Instant.ofEpochMilli(System.currentTimeMillis() + week).toString()))
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 34.97).put("longitude", 138.38))
                .put("deleted", false).put("validation", true)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))))
                .getString("objectId");
        // The WebView is expected to load this address with "/fromRennedorMobileApp" appended, and
        // the share items send it as it stands.
        pageUrl = "https://app.example/page/detail/Event/" + eventId;

        // The log-in finishes before the screen is built, because the clip and reserve checks use
        // ParseUser.getCurrentUser(); its error is not asserted here.
        Task<ParseUser> logIn = ParseAnonymousUtils.logInInBackground();
        waitUntil("the anonymous log-in", logIn::isCompleted);

        // detailParams is the class name followed by the objectId, the same pair the lists send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailExActivity.class)
                .putExtra("detailParams", new String[]{"Event", eventId});
        detail = Robolectric.buildActivity(DetailExActivity.class, intent).setup().get();
        toolbar = detail.findViewById(R.id.toolbarDetail);
    }

    /**
     * Pockets are found through their document pointer because the app saves them; they are
     * deleted before the Event so that none is left pointing at a missing row.
     */
    @After
    public void deleteEvent() throws Exception {
        JSONArray pockets = find("Pocket", new JSONObject().put("document", pointer("Event", eventId)));
        for (int i = 0; i < pockets.length(); i++) {
            rest("DELETE", "/classes/Pocket/" + pockets.getJSONObject(i).getString("objectId"), null);
        }
        rest("DELETE", "/classes/Event/" + eventId, null);
    }

    @Test
    public void loadsThePageAndClipsIt() throws Exception {
        WebView webView = detail.findViewById(R.id.webView);
        // Checked straight after setup, before the looper is idled.
        assertEquals(pageUrl + "/fromRennedorMobileApp", shadowOf(webView).getLastLoadedUrl());
        // Choosing the item only once its title reads クリップ makes the tap come after the screen has
        // set its clip state.
        waitUntil("the clip state", () -> "クリップ".contentEquals(item(R.id.action_detail_pocket).getTitle()));

        choose(R.id.action_detail_pocket);

        waitUntil("the clipped title", () -> "クリップ済".contentEquals(item(R.id.action_detail_pocket).getTitle()));
        // Filtering on both the document and the current user means a count of 1 shows that this
        // user's clip was saved exactly once.
        JSONArray pockets = find("Pocket", new JSONObject().put("document", pointer("Event", eventId))
                .put("user", pointer("_User", ParseUser.getCurrentUser().getObjectId())));
        assertEquals(1, pockets.length());
    }

    @Test
    public void menuSharesAndOpensTheOfficesContacts() {
        // The share and contact items act on the loaded document, so the test waits until it is
        // there.
        waitForDocument();
        choose(R.id.action_detail_sns_twitter);
        // No share app is installed yet, so this choice opens a dialog whose positive button leads
        // to the app's store page.
        AlertDialog toPlay = (AlertDialog) ShadowDialog.getLatestDialog();
        toPlay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=com.twitter.android"), started().getData());

        // With the three packages installed in the shadow PackageManager, the later choices take
        // the sharing path instead of the store dialog.
        for (String app : new String[]{"jp.naver.line.android", "com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(detail.getPackageManager()).installPackage(info);
        }
        choose(R.id.action_detail_sns_line);
        // This item is sent as a VIEW Intent with the page address in the URI path, not as a SEND.
        Intent line = started();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/" + pageUrl, line.getDataString());

        choose(R.id.action_detail_sns_facebook);
        assertShare(started(), "com.facebook.katana");
        // started holds the Intent that started() has just returned, so the extra is read from the
        // same share Intent.
        assertEquals(pageUrl, started.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.action_detail_sns_twitter);
        assertShare(started(), "com.twitter.android");
        // Only the start is compared, because the text goes on after the page address.
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + " " + pageUrl + " "));

        choose(R.id.action_detail_homepage);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals("http://builder.example", started.getDataString());
        choose(R.id.action_detail_mail);
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertEquals("mailto:info@builder.example", started.getDataString());
        choose(R.id.action_detail_contact);
        // Opened from the menu, the contact form gets no mailTitle extra.
        assertNull(next(ContactActivity.class).getIntent().getStringExtra("mailTitle"));
        choose(R.id.action_detail_appointment);
        // next() fails unless the next started Intent targets AppointmentActivity, so building it
        // is the assertion.
        next(AppointmentActivity.class);
    }

    @Test
    public void pageLinksOpenTheirScreens() {
        waitForDocument();
        WebView webView = detail.findViewById(R.id.webView);
        // The client is called directly with the custom-scheme URLs that the page's links would
        // load.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the app handled the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "reserve:"));
        assertArrayEquals(new String[]{"Event", eventId},
                next(ReserveWithOptionsActivity.class).getIntent().getStringArrayExtra("detailParams"));
        client.shouldOverrideUrlLoading(webView, "contact:");
        next(ContactActivity.class);
        client.shouldOverrideUrlLoading(webView, "telephone:");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertEquals("tel:054-000-0001", started.getDataString());
        client.shouldOverrideUrlLoading(webView, "map:");
        Intent map = next(AccessMapActivity.class).getIntent();
        // The coordinate is the Event's GeoPoint as latitude then longitude, compared within 1e-9.
        assertArrayEquals(new double[]{34.97, 138.38}, map.getDoubleArrayExtra("coordinate"), 1e-9);
        assertEquals(title, map.getStringExtra("title"));
        // The name query parameter of the popup link becomes the "name" extra.
        client.shouldOverrideUrlLoading(webView, "popup://image?name=plan.jpg");
        assertEquals("plan.jpg", next(DetailImageActivity.class).getIntent().getStringExtra("name"));
    }

    @Test
    public void reservedDocumentIsShownAsReservedWhenOpenedAgain() throws Exception {
        String user = ParseUser.getCurrentUser().getObjectId();
        // The ACL gives read and write to this user alone; seed() deletes the row after the test.
        seed("Reserve", new JSONObject().put("user", pointer("_User", user)).put("target", pointer("Event", eventId))
                .put("status", 0).put("ACL", new JSONObject().put(user, new JSONObject().put("read", true).put("write", true))));

        // A second screen is built from the same Intent because the reserved state is read when a
        // screen loads, and the first one loaded before this Reserve existed.
        DetailExActivity again = Robolectric.buildActivity(DetailExActivity.class, detail.getIntent()).setup().get();

        WebView webView = again.findViewById(R.id.webView);
        // The test waits for any evaluated script, then checks that it is the reserved(true) call.
        waitUntil("the reserved state sent to the page", () -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        assertEquals("javascript:reserved(true);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageLinksOfADocumentThatDoesNotLoadOpenOnlyTheContactForm() throws Exception {
        // A clip can outlive its document: the builder has deleted the event by the time it is opened.
        String gone = rest("POST", "/classes/Event", new JSONObject().put("title", "終了 " + title)).getString("objectId");
        // Deleted at once, so the objectId has the usual form but names no row.
        rest("DELETE", "/classes/Event/" + gone, null);
        // Copies the original Intent and replaces only detailParams.
        Intent intent = new Intent(detail.getIntent()).putExtra("detailParams", new String[]{"Event", gone});
        WebView webView = Robolectric.buildActivity(DetailExActivity.class, intent).setup().get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The telephone and map links come first; next(ContactActivity) would fail if either had
        // started some other screen, so this proves that they start nothing.
        client.shouldOverrideUrlLoading(webView, "telephone:");
        client.shouldOverrideUrlLoading(webView, "map:");
        client.shouldOverrideUrlLoading(webView, "contact:");

        // The title is missing here as well, as with the menu's contact item.
        assertNull(next(ContactActivity.class).getIntent().getStringExtra("mailTitle"));
    }

    /** The Intent last started by the screen. */
    private Intent started() {
        // Each call takes one Intent off the queue and keeps it in the field, so the lines after
        // it can read the same Intent through started.
        waitUntil("a started Intent", () ->
                (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started;
    }

    /**
     * A share is a plain-text SEND aimed at one package.
     */
    private static void assertShare(Intent share, String app) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app, share.getPackage());
    }

    /**
     * Read from the toolbar's menu, where the app changes titles and enabled states.
     */
    private MenuItem item(int id) {
        return toolbar.getMenu().findItem(id);
    }

    /** Opens the overflow menu, as the user does, until its homepage item is enabled by the loaded document. */
    private void waitForDocument() {
        // On each pass the overflow menu is hidden and shown again so it is prepared anew, and the
        // looper is idled so posted updates apply, until the homepage item is enabled.
        waitUntil("the loaded document", () -> {
            toolbar.hideOverflowMenu();
            toolbar.showOverflowMenu();
            shadowOf(Looper.getMainLooper()).idle();
            return item(R.id.action_detail_homepage).isEnabled();
        });
    }

    private void choose(int id) {
        // Runs the item's handler as a tap would; flag 0 asks for no extra behaviour.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }
}
