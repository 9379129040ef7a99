/*
 * Shows one Parse record as a web page and connects the page and the toolbar menu to native
 * actions. The record is named by the class name and object ID in the detailParams extra. onCreate
 * builds the page URL from those two values, loads it, and fetches the record with its office
 * included. When the fetch succeeds, the UI thread copies the homepage, mail and phone values into
 * fields, and an Exhibition record's own values win over its office's. onResume asks Parse whether
 * the current user has a Reserve row for the record and passes the answer to the page's reserved()
 * script. The page requests native actions by navigating to pseudo-URLs, which the WebViewClient
 * intercepts, and Pocket rows hold the clip state that the menu toggles.
 */
package com.rennedor.livingd;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

/**
 * Shows one Parse document in a WebView, with share, clip ("Pocket"), reserve, contact, homepage,
 * mail, call and map actions. document stays null until the fetch in onCreate succeeds; until then
 * the actions that read it are disabled or do nothing, and contact leaves out the staff name.
 */
public class DetailActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private ParseObject document = null;
	/**
	 * True when the current user has a Reserve row for this record. onResume sets it, and it is
	 * sent to the page both there and in onPageFinished, so the page's button ends up right
	 * whichever finishes last.
	 */
	private boolean reserved = false;

	private WebView webView;
	private boolean webViewLoaded = false;

	/**
	 * onCreate appends the class name and object ID: values {"Event", "abc"} give this prefix +
	 * "/Event/abc".
	 */
	private String detailUrlBasePath = "https://app.example/page/detail";
	/**
	 * The share actions send this address as it is, without the suffix that setupWebView adds for
	 * the in-app load.
	 */
	private String url = "";

	/**
	 * Indexed by LINE_ID, FACEBOOK_ID and TWITTER_ID. The install check and the store link both
	 * look up a package by that index, so this order must match the constants.
	 */
	private final String[] sharePackages = {"jp.naver.line.android", "com.facebook.katana", "com.twitter.android"};
	private final int LINE_ID = 0;
	private final int FACEBOOK_ID = 1;
	private final int TWITTER_ID = 2;

	/**
	 * Kept from onCreateOptionsMenu so that the Pocket callbacks, which finish later on the UI
	 * thread, can retitle or disable the clip item. It is null until the menu is created.
	 */
	private MenuItem clipMenuItem = null;
	private MenuItem homepageMenuItem = null;
	private MenuItem mailMenuItem = null;

	/**
	 * Element [0] is the Parse class name and [1] is the object ID. The reserve screen receives
	 * the array unchanged.
	 */
	protected String[] detailParams = null;
	/**
	 * Defaults for the homepage, mail and call actions. The getPrimary methods replace them only
	 * with non-empty record values, and onPrepareOptionsMenu hides the matching item when hpUrl or
	 * email is empty.
	 */
	private String hpUrl = "http://builder.example";
	private String email = "info@builder.example";
	private String tel = "0000000000";
	private String hashTag = "#LivingD #ExampleBuilder";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("detailParams")) {
			String[] values = intent.getStringArrayExtra("detailParams");
			this.url = this.detailUrlBasePath + "/" + values[0] + "/" + values[1];
			this.detailParams = values;
		}
		// setupWebView loads url, so it has to run after url is built above.
		this.setupWebView();
		this.toolbar = this.findViewById(R.id.toolbarDetail);
		this.setSupportActionBar(this.toolbar);
		this.getSupportActionBar().setTitle("詳細");

		ParseQuery<ParseObject> query = documentQuery();
		// Including the office returns it with the record, so the getPrimary methods can read its
		// url, mailAddress and tel without another query.
		query.include("office");
		// onSuccess skips its continuation when the fetch fails, so document stays null and the
		// homepage and mail items stay disabled.
		query.getInBackground(this.detailParams[1])
				.onSuccess(new Continuation<ParseObject, Void>() {
					@Override
					public Void then(Task<ParseObject> task) throws Exception {
						document = task.getResult();

						// These run on the UI thread, which reads the fields they change. The menu
						// reads them when it is next shown.
						DetailActivity.this.getPrimaryUrl();
						DetailActivity.this.getPrimaryMailAddress();
						DetailActivity.this.getPrimaryTel();

						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, so the page's button is refreshed each time the screen comes
		// back to the front.
		ParseQuery<ParseObject> query = new ParseQuery<>("Reserve");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("target", ParseObject.createWithoutData(this.detailParams[0], this.detailParams[1]));
		query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
			@Override
			public Void then(Task<List<ParseObject>> task) throws Exception {
				// Only exactly one matching row counts as reserved. Zero rows, or several, give
				// false.
				reserved = (task.getResult().size() == 1);
				// evaluateJavascript exists only from KitKat on. Older versions run the same
				// script by loading it as a javascript: URL.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					webView.loadUrl("javascript:reserved(" + reserved + ");");
				} else {
					webView.evaluateJavascript("javascript:reserved(" + reserved + ");", null);
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detail_ex, menu);
		this.clipMenuItem = menu.findItem(R.id.action_detail_pocket);
		// Looks for this user's Pocket rows whose document matches the record, to choose the clip
		// title. continueWith runs on failure as well, which lets a failed query disable the item
		// instead of leaving its title unchanged.
		ParseQuery<ParseObject> query = new ParseQuery<>("Pocket");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereMatchesQuery("document", documentQuery());
		query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
			@Override
			public Void then(Task<List<ParseObject>> task) throws Exception {
				if (task.isFaulted()) {
					// Query Error
					clipMenuItem.setEnabled(false);
					return null;
				}

				// As with reservations, only exactly one row means the record is clipped.
				boolean isPocket = (task.getResult().size() == 1);
				if (isPocket) {
					clipMenuItem.setTitle("クリップ済");
				} else {
					clipMenuItem.setTitle("クリップ");
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

		// Stored for onPrepareOptionsMenu, which runs after this and again each time the menu is
		// shown.
		this.homepageMenuItem = menu.findItem(R.id.action_detail_homepage);
		this.mailMenuItem = menu.findItem(R.id.action_detail_mail);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nothing here sets these items visible again, so once hidden they stay hidden.
		if (this.hpUrl.equals("")) {
			this.homepageMenuItem.setVisible(false);
		}
		if (this.email.equals("")) {
			this.mailMenuItem.setVisible(false);
		}

		// homepage() and mailer() read document directly, so both items stay disabled until the
		// fetch has succeeded.
		if (this.document == null) {
			this.homepageMenuItem.setEnabled(false);
			this.mailMenuItem.setEnabled(false);
		} else {
			this.homepageMenuItem.setEnabled(true);
			this.mailMenuItem.setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned for every item, whether or not a case handled it.
		switch (item.getItemId()) {
			case R.id.action_detail_sns_line: {
				this.shareLine();
				break;
			}
			case R.id.action_detail_sns_facebook: {
				this.shareFacebook();
				break;
			}
			case R.id.action_detail_sns_twitter: {
				this.shareTwitter();
				break;
			}
			case R.id.action_detail_homepage: {
				this.homepage();
				break;
			}
			case R.id.action_detail_mail: {
				this.mailer();
				break;
			}
			case R.id.action_detail_contact: {
				this.contact();
				break;
			}
			case R.id.action_detail_appointment: {
				this.appointment();
				break;
			}
			// switchPocketOperation counts the rows again on the server instead of relying on the
			// current title.
			case R.id.action_detail_pocket: {
				switchPocketOperation();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	// WebView
	private void setupWebView() {
		this.webView = this.findViewById(R.id.webView);
		// The page's reserved() function and its action links both need JavaScript.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				DetailActivity.this.webViewLoaded = true;
				// Sends the current flag. If the onResume query has not returned yet, this sends
				// false, and the query's callback sends the real value later.
				replaceReserveButton(DetailActivity.this.reserved);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// reserve, contact, telephone and map must match exactly. popup: is matched by
				// prefix because it carries a query string.
				if (url.equals("reserve:")) {
					reserve();
				} else if (url.equals("contact:")) {
					contact();
				} else if (url.equals("telephone:")) {
					telephone();
				} else if (url.equals("map:")) {
					map();
				} else if (url.startsWith("popup:")) {
					popupImage(url);
				}
				// Returning true cancels every navigation, so any link that matches none of the
				// cases above does nothing.
				return true;
			}

			// The caller passes the activity's reserved field as the parameter.
			public void replaceReserveButton(boolean reserved) {
				String script;
				if (reserved) {
					script = "javascript:reserved(true);";
				} else {
					script = "javascript:reserved(false);";
				}
				runJavaScript(script);
			}

			private void runJavaScript(String script) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					DetailActivity.this.webView.loadUrl(script);
				} else {
					DetailActivity.this.webView.evaluateJavascript(script, null);
				}
			}
		});
		// The suffix is added only to this in-app load. Shares use url without it.
		this.webView.loadUrl(this.url + "/fromRennedorMobileApp");
	}

	// Pocket
	private void switchPocketOperation() {
		ParseUser user = ParseUser.getCurrentUser();

		ParseQuery<ParseObject> pocketQuery = new ParseQuery<>("Pocket");
		pocketQuery.whereEqualTo("user", user);
		pocketQuery.whereMatchesQuery("document", documentQuery());
		// Acts on a fresh server count. Exactly one row removes it, and any other count, zero or
		// duplicates, adds a row. If the count fails, the continuation is skipped and nothing
		// changes.
		pocketQuery.countInBackground()
				.onSuccess(new Continuation<Integer, Void>() {
					@Override
					public Void then(Task<Integer> task) throws Exception {
						int count = task.getResult();
						if (count == 1) {
							removePocket();
						} else {
							pocket();
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Matches the single record by class name and object ID. Other queries use it as a subquery on
	 * a Pocket row's document field.
	 */
	private ParseQuery documentQuery() {
		ParseQuery<ParseObject> query = new ParseQuery<>(this.detailParams[0]);
		query.whereEqualTo("objectId", this.detailParams[1]);
		return query;
	}

	/**
	 * Returns the record's title for content classes, a fixed label for the two profile classes
	 * and empty text for any other class. The title branch reads document, so it needs the record
	 * loaded.
	 */
	private String documentTitle() {
		String documentClass = this.detailParams[0];
		switch (documentClass) {
			case "LandNavi":
			case "HouseNavi":
			case "Exhibition":
			case "Event":
			case "Article":
			case "Gallery":
			case "Coupon":
				return this.document.getString("title");
			case "CompanyProfile":
				return "会社概要";
			case "StaffIntroduction":
				return "スタッフ紹介";
			default:
				return "";
		}
	}

	/**
	 * Fetches the record again rather than using the field, then saves a Pocket row that stores it
	 * as a one-element list under document. The row's ACL gives the current user full access and
	 * everyone read access. Any failure in the chain stops it before the title changes.
	 */
	private void pocket() {
		// Object IDからParseObjectを取得
		this.documentQuery()
				.getFirstInBackground()
				.onSuccessTask(new Continuation<ParseObject, Task<Void>>() {
					@Override
					public Task<Void> then(Task<ParseObject> task) throws Exception {
						ParseObject document = task.getResult();

						ParseUser currentUser = ParseUser.getCurrentUser();
						ParseACL acl = new ParseACL(currentUser);
						acl.setPublicReadAccess(true);

						ParseObject pocket = new ParseObject("Pocket");
						pocket.put("document", Arrays.asList(document));
						pocket.put("user", currentUser);
						pocket.setACL(acl);
						return pocket.saveInBackground();
					}
				}).onSuccess(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> result) throws Exception {
				clipMenuItem.setTitle("クリップ済");
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Deletes the row only when exactly one matches, then sets the unclipped title on the UI
	 * thread.
	 */
	private void removePocket() {
		ParseUser currentUser = ParseUser.getCurrentUser();

		ParseQuery<ParseObject> query = new ParseQuery<>("Pocket");
		query.whereEqualTo("user", currentUser);
		query.whereMatchesQuery("document", documentQuery());
		query.findInBackground()
				.onSuccessTask(new Continuation<List<ParseObject>, Task<Void>>() {
					@Override
					public Task<Void> then(Task<List<ParseObject>> task) throws Exception {
						int countPocket = task.getResult().size();
						if (countPocket == 1) {
							return task.getResult().get(0).deleteInBackground();
						}
						return null;
					}
				}).onSuccess(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				clipMenuItem.setTitle("クリップ");
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	// SNS share
	protected void shareLine() {
		// If the app is not installed, a dialog offers its store page instead of sharing.
		if (this.isShareAppInstall(LINE_ID)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// This URL scheme takes the message text in the path, and here that text is only the
			// page URL.
			intent.setData(Uri.parse("line://msg/text/" + this.url));
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Google Play へ移動します")
					.setMessage("広告が表示されます")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareAppDownload(LINE_ID);
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
		}
	}

	protected void shareFacebook() {
		if (this.isShareAppInstall(FACEBOOK_ID)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// setPackage sends the share to that one app instead of a chooser. Only the page URL
			// goes as text.
			intent.setPackage(this.sharePackages[FACEBOOK_ID]);
			intent.putExtra(Intent.EXTRA_TEXT, this.url);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Google Play へ移動します")
					.setMessage("広告が表示されます")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareAppDownload(FACEBOOK_ID);
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
		}
	}

	protected void shareTwitter() {
		if (this.isShareAppInstall(TWITTER_ID)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(this.sharePackages[TWITTER_ID]);
			intent.setType("text/plain");

			// The tweet text is the document title, the page URL and the hashtags, so a tap before
			// the document loads does nothing.
			if (this.document == null) {
				return;
			}
			// A title T gives "T", the page URL and the hashtags, separated by single spaces.
			String message = this.document.getString("title") + " " + this.url + " " + this.hashTag;
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Google Play へ移動します")
					.setMessage("広告が表示されます")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareAppDownload(TWITTER_ID);
						}
					})
					.setNegativeButton("キャンセル", null)
					.show();
		}
	}

	// other
	protected void homepage() {
		// Works out the address each time with the same precedence as getPrimaryUrl: the default,
		// then the office url if it is non-empty, then an Exhibition's own url if that is
		// non-empty.
		String url = this.hpUrl;

		ParseObject office = this.document.getParseObject("office");
		String officeUrl = office.getString("url");

		// 部門のhpurlが設定されているなら、それを利用
		if (officeUrl != null && ! officeUrl.equals("")) {
			url = officeUrl;
		}

		// 展示場はさらに考慮
		String className = this.document.getClassName();
		if (className.equals("Exhibition")) {
			String exhibitionUrl = this.document.getString("url");
			if (exhibitionUrl != null && ! exhibitionUrl.equals("")) {
				// 上位設定があれば利用
				url = exhibitionUrl;
			}
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	protected void mailer() {
		String address = this.email;

		ParseObject office = this.document.getParseObject("office");
		String officeAddress = office.getString("mailAddress");

		// 部門に設定があればセット
		if (officeAddress != null && ! officeAddress.equals("")) {
			address = officeAddress;
		}

		// 展示場はさらに考慮
		String className = this.document.getClassName();
		if (className.equals("Exhibition")) {
			String exhibitionAddress = this.document.getString("mailAddress");
			if (exhibitionAddress != null && ! exhibitionAddress.equals("")) {
				address = exhibitionAddress;
			}
		}

		// A mailto: URI with ACTION_SENDTO is handled by mail apps. The subject and body start
		// empty.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setType("text/plain");
		intent.setData(Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(intent);
	}

	/**
	 * Passes detailParams on so the reserve screen knows which record is meant. DetailExActivity
	 * overrides this method.
	 */
	protected void reserve() {
		Intent intent = new Intent(getApplicationContext(), ReserveActivity.class);
		intent.putExtra("detailParams", this.detailParams);
		startActivity(intent);
	}

	protected void contact() {
		Intent intent = new Intent(getApplicationContext(), ContactActivity.class);

		// スタッフ紹介なので、問い合わせメールのタイトルに<NAME>を付与
		// Until the document has loaded, the title goes without the name.
		if (this.document != null && this.document.getClassName().equals("StaffIntroduction")) {
			String mailTitle = "<" + this.document.getString("name") + ">";
			intent.putExtra("mailTitle", mailTitle);
		}
		startActivity(intent);
	}

	/**
	 * Opens the appointment screen without any record data.
	 */
	protected void appointment() {
		Intent intent = new Intent(getApplicationContext(), AppointmentActivity.class);
		startActivity(intent);
	}

	protected void telephone() {
		// The number is the document's office's, so a tap before the document loads does nothing.
		if (this.document == null) {
			return;
		}
		// Starts from the default, then takes the office tel, then an Exhibition's own tel, each
		// only when it is non-empty.
		String tel = this.tel;

		ParseObject office = this.document.getParseObject("office");
		String officeTel = office.getString("tel");

		if (officeTel != null && ! officeTel.equals("")) {
			tel = officeTel;
		}

		// 展示場は上記をさらに上書き
		String className = this.document.getClassName();

		if (className.equals("Exhibition")) {
			String exhibitionTel = this.document.getString("tel");
			if (exhibitionTel != null && ! exhibitionTel.equals("")) {
				tel = exhibitionTel;
			}
		}

		// ACTION_DIAL fills in the dialer without placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	protected void map() {
		// The place is the document's, so a tap before the document loads does nothing.
		if (this.document == null) {
			return;
		}
		Intent intent = new Intent(this, AccessMapActivity.class);

		// The coordinates go as a two-element array, latitude then longitude. The title is added
		// only when the record has one.
		ParseGeoPoint location = this.document.getParseGeoPoint("location");
		double[] coordinate = new double[]{location.getLatitude(), location.getLongitude()};
		intent.putExtra("coordinate", coordinate);

		String title = this.document.getString("title");
		if (title != null) {
			intent.putExtra("title", title);
		}
		this.startActivity(intent);
	}

	/**
	 * The image name comes from the URL's name query parameter. Without it, nothing opens.
	 */
	protected void popupImage(String url) {
		Uri uri = Uri.parse(url);
		String imageName = uri.getQueryParameter("name");
		if (imageName != null) {
			Intent intent = new Intent(this, DetailImageActivity.class);
			intent.putExtra("name", imageName);
			startActivity(intent);
		}
	}

	/**
	 * Only checks that the package exists: getApplicationInfo throws NameNotFoundException when it
	 * is absent.
	 */
	private Boolean isShareAppInstall(int sharePackageId) {
		try {
			getPackageManager().getApplicationInfo(this.sharePackages[sharePackageId], PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the store app's page for the package. If nothing handles the URI, a toast says the
	 * store is missing instead of the activity crashing.
	 */
	private void shareAppDownload(int sharePackageId) {
		String uriString = "market://details?id=" + this.sharePackages[sharePackageId];
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(this, "Play ストアがインストールされていません", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called once after the fetch. A later non-empty value overwrites an earlier one, so an
	 * Exhibition's own url beats its office's and both beat the default.
	 */
	private void getPrimaryUrl() {
		ParseObject office = this.document.getParseObject("office");
		String hpUrl = office.getString("url");
		if (hpUrl != null && ! hpUrl.equals("")) {
			this.hpUrl = hpUrl;
		}

		String className = this.document.getClassName();
		if (className.equals("Exhibition")) {
			String exhibitionUrl = this.document.getString("url");
			if (exhibitionUrl != null && ! exhibitionUrl.equals("")) {
				this.hpUrl = exhibitionUrl;
			}
		}
	}

	/**
	 * Same precedence as getPrimaryUrl, applied to mailAddress and stored in email.
	 */
	private void getPrimaryMailAddress() {
		ParseObject office = this.document.getParseObject("office");
		String mailAddress = office.getString("mailAddress");
		if (mailAddress != null && ! mailAddress.equals("")) {
			this.email = mailAddress;
		}

		String className = this.document.getClassName();
		if (className.equals("Exhibition")) {
			String exhibitionMailAddress = this.document.getString("mailAddress");
			if (exhibitionMailAddress != null && ! exhibitionMailAddress.equals("")) {
				this.email = exhibitionMailAddress;
			}
		}
	}

	/**
	 * Same precedence again, applied to tel, so telephone() and this field reach the same number.
	 */
	private void getPrimaryTel() {
		ParseObject office = this.document.getParseObject("office");
		String tel = office.getString("tel");
		if (tel != null && ! tel.equals("")) {
			this.tel = tel;
		}

		String className = this.document.getClassName();
		if (className.equals("Exhibition")) {
			String exhibitionTel = this.document.getString("tel");
			if (exhibitionTel != null && ! exhibitionTel.equals("")) {
				this.tel = exhibitionTel;
			}
		}
	}
}
