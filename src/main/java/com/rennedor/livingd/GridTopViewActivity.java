/*
 * Runs the app's top screen: a rotating strip of four pictures with dot indicators above a
 * nine-cell menu grid whose cells carry a NEW mark. onCreate builds the grid and starts a
 * five-second timer that advances the picture strip. onPause cancels that timer, and onResume
 * rebuilds it, sizes the layout and refreshes the marks. A refresh starts one Parse query per menu
 * cell to find the newest matching record's updatedAt. setNewMark compares that date with the time
 * the cell was last opened, which writeLastAccessTime stores in the default SharedPreferences. The
 * loaded Trader object is shared by the ReloadEvent handler and the company profile lookup.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GridTopViewActivity extends AppCompatActivity {

    /**
     * Set only by getTrader's callback, and null until that query returns exactly one Trader;
     * companyProfile refuses to run while it is null.
     */
    ParseObject trader = null;
    /**
     * Id of the Trader that every query here filters on; every menu screen also receives it as its
     * first parameter.
     */
    protected String traderObjectId = "RYEX6tk6k3";

    /**
     * Number of slides; it sizes both view arrays below and bounds every loop in setupLayout, so
     * changing it also changes how many picture_NN drawables are looked up.
     */
    int pictureCount = 4;
    ImageView[] pictureList = new ImageView[pictureCount];
    TextView[] indicatorList = new TextView[pictureCount];
    GridTopAdapter gridTopAdapter = null;

    private Timer mTimer = null;
    /**
     * Guards setupLayout so the slide and indicator views are created once, even though onResume
     * calls it on every resume.
     */
    boolean addPicture = false;
    /**
     * Same guard for the global layout listener, which would otherwise be added again on each
     * resume.
     */
    boolean addLayoutListener = false;

    /**
     * Created on the main thread in onCreate, so runnables posted to it from the timer thread and
     * the worker threads run on the UI thread.
     */
    private Handler mHandler = null;

    /**
     * Menu cell count; index i of the grid, of both arrays below and of the tables in
     * getUpdateInfo all refer to the same cell.
     */
    int contentsMenuCount = 9;
    /**
     * true hides the NEW mark of the cell with the same index; the adapter receives the array at
     * construction and again through updateNewMark.
     */
    boolean[] newMarkHideStatusArray = new boolean[contentsMenuCount];
    /**
     * Preference key under which each cell's last access time is stored.
     */
    String[] newMarkKeyList = new String[contentsMenuCount];

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_view);

        // Without a connection the method stops here and leaves the grid, timer, handler and event
        // subscription unset; onResume checks gridTopAdapter to detect this.
        if (!Utility.isConnected(this)){
            makeToast("ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG);
            return;
        }

        // Both setups replace their array fields, so they must run before the adapter is built
        // below, or the adapter would hold the discarded default array.
        setupNewMarkHideStatusList();
        setupNewMarkKeyList();
        final ExpandableHeightGridView gridView = findViewById(R.id.gridView);
        gridView.setExpanded(true);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                onClickContentMenu(index);
            }
        });
        gridView.setAdapter(gridTopAdapter = new GridTopExAdapter(this, newMarkHideStatusArray));

        // A stored count of 0, which is also the result when the key was never written, sends the
        // user to the first-launch screen; otherwise a missing Parse user is sent to login. Both
        // start a fresh task that clears this one, but setup here still continues.
        int initialLaunchCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("InitialLaunch", 0);
        if (initialLaunchCount == 0) {
            Intent intent = new Intent(GridTopViewActivity.this, InitialLaunchFirstActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            if (ParseUser.getCurrentUser() == null) {
                Intent intent = new Intent(this, LogInActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

        // Starts the asynchronous Trader load; the grid is usable before it completes.
        getTrader();

        mHandler = new Handler();
        mTimer = new Timer();
        // Scheduled from a separate thread, but each tick only posts to mHandler, so the slide
        // change itself runs on the UI thread.
        Runnable startPictureTimer = new Runnable() {
            @Override
            public void run() {
                SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);
                swipeViewForPicture.setOverScrollMode(View.OVER_SCROLL_NEVER);

                // First tick comes after 5000 ms, then one every 5000 ms.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);
                                // Step forward one slide, or from the last slide jump back by the
                                // current index to slide 0; with 4 slides at index 3 it moves by
                                // -3.
                                if (swipeViewForPicture.getCurrentIndex() < swipeViewForPicture.getItemCount() - 1) {
                                    swipeViewForPicture.moveNextItem(1);
                                }
                                else {
                                    swipeViewForPicture.moveNextItem(-swipeViewForPicture.getCurrentIndex());
                                }

                                Log.e("Timer", "Perform");
                            }
                        });
                    }
                }, 5000, 5000);
            }
        };

        new Thread(startPictureTimer).start();

        // Status bar colouring needs API 21, so older devices keep the theme's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(getBaseContext(),R.color.grid_top_statusbar)); }

        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        if (! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Looks up the Trader by objectId and fetches its headquarter pointer in the same query, so
     * companyProfile can read it without another fetch.
     */
    private void getTrader() {

        ParseQuery<ParseObject> query = new ParseQuery<>("Trader");
        query.whereEqualTo("objectId", traderObjectId);
        query.include("headquarter");
        // onSuccess skips the body if the query fails, and any result count other than one leaves
        // trader null; in either case a later ReloadEvent retries.
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                if (task.getResult().size() == 1) {

                    // There are objects.

                    trader = task.getResult().get(0);
                    // Runs on the UI thread because of the executor passed below, which
                    // updateInformation and the adapter need.
                    updateInformation();
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Called by EventBus when a ReloadEvent is posted. It reloads the trader first if it never
     * arrived, otherwise only the NEW marks, because getTrader itself calls updateInformation on
     * success.
     */
    @Subscribe
    public void onEvent(ReloadEvent reloadEvent) {

        if (trader == null) {
            getTrader();
        }
        else {
            updateInformation();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // onCreate returned early without network, so nothing is set up
        if (gridTopAdapter == null) {
            return;
        }

        // onPause cancelled the picture timer, so it is made again as onCreate makes it.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);
                            if (swipeViewForPicture.getCurrentIndex() < swipeViewForPicture.getItemCount() - 1) {
                                swipeViewForPicture.moveNextItem(1);
                            }
                            else {
                                swipeViewForPicture.moveNextItem(-swipeViewForPicture.getCurrentIndex());
                            }

                            Log.e("Timer", "Perform");
                        }
                    });
                }
            }, 5000, 5000);
        }

        // Display size can change between resumes, so sizes are recomputed each time.
        setupLayout();

        // Refreshing on each resume lets a cell opened from here lose its NEW mark when the user
        // comes back.
        updateInformation();

    }

    /**
     * Every mark starts hidden; a cell shows NEW only after setNewMark decides so.
     */
    protected void setupNewMarkHideStatusList() {

        newMarkHideStatusArray = new boolean[] { true, true, true, true, true, true, true, true, true };
    }

    protected void setupNewMarkKeyList() {

        // Cells whose key is empty never reach setNewMark, because getUpdateInfo starts no query
        // for them.
        newMarkKeyList = new String[] {
            "pockehousing_gallery_topics",
            "pockehousing_event_tour",
            "",
            "",
            "",
            "pockehousing_gallery_voice",
            "pockehousing_gallery_construction",
            "",
            ""
        };
    }

    /**
     * Sizes the slide strip and grid from the current display width, and builds the slide and
     * indicator views on first use.
     */
    protected void setupLayout() {

        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        int pictureWidth = outSize.x;
        // Slides keep a 1.45:1 width-to-height ratio over the full width; a 1080 px wide display
        // gives 744 px tall slides and 360 px grid cells.
        int pictureHeight = (int)(outSize.x / 1.45);
        int gridWidth = outSize.x / 3;

        gridTopAdapter.setGridSize(gridWidth);

        // Display the trader title.

        ViewTreeObserver viewTreeObserverForContent =
                findViewById(R.id.linearLayout).getViewTreeObserver();

        // The title drawable is found by name at run time; getIdentifier returns 0 when no
        // drawable has that name.
        ImageView title = findViewById(R.id.title);

        // Retrieve title image

        title.setImageResource(getResources().getIdentifier("title", "drawable", getPackageName()));

        if (!addPicture) {

            LinearLayout linearLayoutForPicture = findViewById(R.id.linearLayoutForPicture);
            LinearLayout indicator = findViewById(R.id.indicator);

            // Slide drawables are looked up as picture_01 up to picture_04, since %02d pads index
            // + 1 to two digits.
            for (int index = 0; index < pictureCount; index++) {

                pictureList[index] = new ImageView(getBaseContext());
                pictureList[index].setImageResource(getResources().getIdentifier("picture_" + String.format("%02d", index + 1), "drawable", getPackageName()));
                pictureList[index].setScaleType(ImageView.ScaleType.CENTER_CROP);
                linearLayoutForPicture.addView(pictureList[index]);


                indicatorList[index] = new TextView(getBaseContext());
                indicator.addView(indicatorList[index]);
            }

            addPicture = true;
        }

        // Runs on every call, so the slides follow the width measured above even after the views
        // exist.
        for (int index = 0; index < pictureCount; index++) {

            pictureList[index].setLayoutParams(new LinearLayout.LayoutParams(pictureWidth, pictureHeight));
        }

        // The listener stays for every later layout pass, so it is added on the first call only.
        if (!addLayoutListener) {
            // Each layout pass redraws the indicators, giving the dot for the swipe view's current
            // index the on background and every other dot the off one.
            viewTreeObserverForContent.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {

                            SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);
                            for (int index = 0; index < pictureCount; index++) {

                                DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                                // 9 dp and 6 dp are converted to pixels by densityDpi / 160; at
                                // 480 dpi the dot is 27 px with an 18 px gap.
                                float indicatorSize = 9 * (dm.densityDpi / 160f);
                                float indicatorMargin = 6 * (dm.densityDpi / 160f);

                                indicatorList[index].setLayoutParams(new LinearLayout.LayoutParams((int)indicatorSize, (int)indicatorSize));

                                indicatorList[index].setBackgroundResource(R.drawable.top_view_indicator_off);
                                if (swipeViewForPicture.getCurrentIndex() == index) {
                                    indicatorList[index].setBackgroundResource(R.drawable.top_view_indicator_on);
                                }

                                ViewGroup.MarginLayoutParams params =
                                        (ViewGroup.MarginLayoutParams)indicatorList[index].getLayoutParams();

                                // Every dot but the last gets the right-hand gap, and all get a 24
                                // px bottom margin that is not scaled for density.
                                if (index < pictureCount - 1) {
                                    params.setMargins(0, 0, (int)indicatorMargin, 24);
                                }
                                if (index == pictureCount - 1) {
                                    params.setMargins(0, 0, 0, 24);
                                }

                                indicatorList[index].setLayoutParams(params);
                            }
                        }
                    });
            addLayoutListener = true;
        }
    }

    /**
     * Maps a grid cell to its screen. It stores the access time first, so the cell's NEW mark
     * clears on the next refresh, and then starts the screen. Cells 3 and 4 have no branch and do
     * nothing.
     */
    protected void onClickContentMenu(int index) {
        if (index == 0) {
            writeLastAccessTime(index);
            Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
            intent.putExtra("galleryParams", new String[] { traderObjectId, "TOPICS" });
            intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_topics" });
            startActivity(intent);
        }
        if (index == 1) {
            writeLastAccessTime(index);
            Intent intent = new Intent(getBaseContext(), EventActivity.class);
            intent.putExtra("eventParams", new String[] { traderObjectId, "住まいの見学会" });
            intent.putExtra("categoryCodes", new String[] { "pockehousing_event_tour" });
            startActivity(intent);
        }
        if (index == 2) {
            writeLastAccessTime(index);
            Intent intent = new Intent(getBaseContext(), StampExActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (index == 5) {
            writeLastAccessTime(index);
            Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
            intent.putExtra("galleryParams", new String[] { traderObjectId, "お客様の声" });
            intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_voice" });
            startActivity(intent);
        }
        if (index == 6) {
            writeLastAccessTime(index);
            // The construction cell opens a three-tab page menu with one Gallery fragment per
            // subcategory code; these are the same three codes getUpdateInfo queries for this
            // cell.
            Intent intent = new Intent(getBaseContext(), PageMenuActivity.class);
            intent.putExtra("pageMenuParams", new String[] { traderObjectId, "施工ギャラリー" });
            intent.putExtra("categoryCodes", new String[] {
                    "pockehousing_gallery_construction_newhouse",
                    "pockehousing_gallery_construction_reinnovation",
                    "pockehousing_gallery_construction_shop"
            });
            intent.putExtra("fragmentClassNames", new String[] { "Gallery", "Gallery", "Gallery" });
            startActivity(intent);
        }
        if (index == 7) {
            writeLastAccessTime(index);
            // Needs the Trader loaded; otherwise companyProfile shows a toast.
            companyProfile();
        }
        if (index == 8) {
            writeLastAccessTime(index);
            mailer();
        }
    }

    /**
     * Takes the clicked View, in the form of a layout onClick handler.
     */
    public void onClickContentButton1(View v) {
        telephone();
    }

    public void onClickContentButton2(View v) {
        settings();
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and onResume makes
            // a new one.
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Starts one thread per cell whose only job is to post getUpdateInfo to mHandler. All nine
     * calls therefore run on the UI thread, and each one launches its own asynchronous query.
     */
    protected void updateInformation() {

        for (int index = 0; index < contentsMenuCount; index++) {

            // Copied into a final local because the anonymous classes capture it.
            final int currentIndex = index;
            Runnable postUpdateInfo = new Runnable() {
                @Override
                public void run() {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getUpdateInfo(currentIndex);
                        }
                    });
                }
            };

            new Thread(postUpdateInfo).start();
        }
    }

    /**
     * Chooses how to find the newest record for one cell, using two tables indexed by cell. Cell
     * 6, for example, is PageMenu with the construction code, so it queries its three
     * subcategories together. Names with no case, such as Stamp, Link, CompanyProfile and Contact,
     * start nothing and leave that cell's mark as it was.
     */
    protected void getUpdateInfo(final int index) {

        String[] contentNames = new String[] {
            "Gallery", "Event", "Stamp", "Link", "Link", "Gallery", "PageMenu",
            "CompanyProfile", "Contact" };

        String[] categoryCodes = new String[] {
            "pockehousing_gallery_topics",
            "pockehousing_event_tour",
            "pockehousing_stamp",
            "pockehousing_link",
            "pockehousing_link",
            "pockehousing_gallery_voice",
            "pockehousing_gallery_construction",
            "pockehousing_companyprofile",
            "pockehousing_contact"
        };

        String contentName = contentNames[index];

        ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
        traderQuery.whereEqualTo("objectId", traderObjectId);

        switch (contentName) {
            case "Event":
                getLatestEvent(index, categoryCodes[index]);
                break;
            case "QuestionAnswer":
                ParseQuery<ParseObject> questionAnswerQuery = new ParseQuery<>(contentName);
                questionAnswerQuery.whereMatchesQuery("trader", traderQuery);
                questionAnswerQuery.addDescendingOrder("updatedAt");
                questionAnswerQuery.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {

                        Date latest = task.getResult().getUpdatedAt();
                        setNewMark(index, latest);

                        return null;
                    }
                });
                break;
            case "Gallery":
                getLatestGallery(index, categoryCodes[index]);
                break;
            case "PageMenu":
                String categoryCode = categoryCodes[index];
                // Only the codes tested here lead to a query; any other PageMenu code does
                // nothing.
                if (categoryCode.equals("pockehousing_gallery_construction")) {
                    getLatestGalleryPageMenu(index, new String[] {
                            "pockehousing_gallery_construction_newhouse",
                            "pockehousing_gallery_construction_reinnovation",
                            "pockehousing_gallery_construction_shop"
                    });
                }
                if (categoryCode.equals("pockehousing_navi")) {
                    getLatestNavi(index);
                }
                break;
            case "Coupon":

                ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
                officeQuery.whereMatchesQuery("trader", traderQuery);
                ParseQuery<ParseObject> couponQuery = new ParseQuery<>(contentName);
                couponQuery.whereMatchesQuery("office", officeQuery);
                couponQuery.addDescendingOrder("updatedAt");
                couponQuery.whereEqualTo("deleted", false);
                couponQuery.whereEqualTo("validation", true);
                couponQuery.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>() {
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {

                        Date latest = task.getResult().getUpdatedAt();
                        setNewMark(index, latest);

                        return null;
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds a nested query in three steps: Trader rows with this objectId that are not deleted
     * and are valid; their valid Offices; then rows of the named class that belong to those
     * offices, newest updatedAt first. Callers add their own constraints and run it.
     */
    protected ParseQuery getQuery(String queryClassName) {

        ParseQuery<ParseObject> queryForTrader = new ParseQuery<>("Trader");
        queryForTrader.whereEqualTo("objectId", traderObjectId);
        queryForTrader.whereEqualTo("deleted", false);
        queryForTrader.whereEqualTo("validation", true);
        ParseQuery<ParseObject> queryForOffice = new ParseQuery<>("Office");
        queryForOffice.whereMatchesQuery("trader", queryForTrader);
        queryForOffice.whereEqualTo("validation", true);
        final ParseQuery<ParseObject> queryForCustomClass = new ParseQuery<>(queryClassName);
        queryForCustomClass.whereMatchesQuery("office", queryForOffice);
        queryForCustomClass.addDescendingOrder("updatedAt");

        return queryForCustomClass;
    }

    /**
     * Narrows the query to the current user's areas when it can, takes the first and therefore
     * newest row, and passes that row's updatedAt to setNewMark. If the profile lookup failed, the
     * query runs without the area filter. When no row matches, getFirstInBackground fails,
     * onSuccess skips its body and the mark stays unchanged.
     */
    protected void getLatestObject(final int index, final ParseQuery query) {

        // 'query' is a ParseQuery which is unfinished.

        Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if (!task.isFaulted()) {
                    // Keeps only rows whose areas match the profile's areas relation.
                    ParseQuery<ParseObject> areasQuery = task.getResult().getRelation("areas").getQuery();
                    query.whereMatchesQuery("areas", areasQuery);
                }
                return query.getFirstInBackground();
            }
        }).onSuccess(new Continuation<ParseObject, Void>() {
            // Runs on the UI thread through the executor given below, because setNewMark updates
            // the adapter.
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                Date latest = task.getResult().getUpdatedAt();
                setNewMark(index, latest);

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Finds the newest valid, not deleted Event in the given category whose lastDay is still after
     * the present moment, using a calendar in the Asia/Tokyo zone.
     */
    protected void getLatestEvent(final int index, String categoryCode) {

        ParseQuery<ParseObject> queryForCategory = new ParseQuery<>("Category");
        queryForCategory.whereEqualTo("code", categoryCode);

        ParseQuery<ParseObject> queryForCustomClass = getQuery("Event");
        queryForCustomClass.whereMatchesQuery("categories", queryForCategory);

        Date nowDate = new Date();
        Calendar calendar = Calendar.getInstance(
                TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        calendar.setTime(nowDate);
        calendar.add(Calendar.MONTH, 0);

        queryForCustomClass.whereGreaterThan("lastDay", calendar.getTime());

        queryForCustomClass.whereEqualTo("deleted", false);
        queryForCustomClass.whereEqualTo("validation", true);

        getLatestObject(index, queryForCustomClass);
    }

    /**
     * Works like getLatestEvent, but for Gallery rows and without the date limit.
     */
    protected void getLatestGallery(final int index, String categoryCode) {

        ParseQuery<ParseObject> queryForCategory = new ParseQuery<>("Category");
        queryForCategory.whereEqualTo("code", categoryCode);

        ParseQuery<ParseObject> queryForCustomClass = getQuery("Gallery");
        queryForCustomClass.whereMatchesQuery("categories", queryForCategory);
        queryForCustomClass.whereEqualTo("deleted", false);
        queryForCustomClass.whereEqualTo("validation", true);

        getLatestObject(index, queryForCustomClass);
    }

    /**
     * A gallery matches if any of its categories has one of the given codes, so the newest row
     * across all the subcategories decides the mark.
     */
    protected void getLatestGalleryPageMenu(final int index, String[] categoryCodes) {

        List<String> categoryCodeList = Arrays.asList(categoryCodes);

        ParseQuery<ParseObject> parentCategoryQuery = new ParseQuery<>("Category");
        parentCategoryQuery.whereContainedIn("code", categoryCodeList);

        ParseQuery<ParseObject> queryForCustomClass = getQuery("Gallery");
        queryForCustomClass.whereMatchesQuery("categories", parentCategoryQuery);

        getLatestObject(index, queryForCustomClass);
    }

    /**
     * Takes the later of the newest house and land navi updates. latest is a one-element array so
     * the anonymous continuations can write to it.
     */
    protected void getLatestNavi(final int index) {

        final Date[] latest = {null};

        String houseCategoryCode = Utility.houseNaviCode;
        String landCategoryCode = Utility.landNaviCode;

        List<Task<Void>> tasks = new ArrayList<Task<Void>>();
        tasks.add(getLatestHouseNavi(index, houseCategoryCode).continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                Date updatedAt = task.getResult().getUpdatedAt();
                // Keeps the maximum: the first result is stored as is, and later ones replace it
                // only if they are newer.
                if (latest[0] == null) {
                    latest[0] = updatedAt;
                } else if (latest[0].compareTo(updatedAt) < 0) {
                    latest[0] = updatedAt;
                }
                return null;
            }
        }));
        tasks.add(getLatestLandNavi(index, landCategoryCode).continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                Date updatedAt = task.getResult().getUpdatedAt();
                if (latest[0] == null) {
                    latest[0] = updatedAt;
                } else if (latest[0].compareTo(updatedAt) < 0) {
                    latest[0] = updatedAt;
                }
                return null;
            }
        }));

        // continueWith runs even if one or both lookups failed; the mark is set only if at least
        // one of them produced a date.
        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (latest[0] != null) {
                    setNewMark(index, latest[0]);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns the task instead of setting a mark, so getLatestNavi can combine it with the land
     * lookup.
     */
    protected Task<ParseObject> getLatestHouseNavi(final int index, String categoryCode) {

        ParseQuery<ParseObject> queryForCategory = new ParseQuery<>("Category");
        queryForCategory.whereEqualTo("code", categoryCode);

        final ParseQuery<ParseObject> queryForCustomClass = getQuery("HouseNavi");
        queryForCustomClass.whereMatchesQuery("categories", queryForCategory);

        return Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if (!task.isFaulted()) {
                    ParseQuery<ParseObject> areasQuery = task.getResult().getRelation("areas").getQuery();
                    queryForCustomClass.whereMatchesQuery("areas", areasQuery);
                }
                return queryForCustomClass.getFirstInBackground();
            }
        });
    }

    /**
     * Works like getLatestHouseNavi, but for LandNavi rows.
     */
    protected Task<ParseObject> getLatestLandNavi(final int index, String categoryCode) {

        ParseQuery<ParseObject> queryForCategory = new ParseQuery<>("Category");
        queryForCategory.whereEqualTo("code", categoryCode);

        final ParseQuery<ParseObject> queryForCustomClass = getQuery("LandNavi");
        queryForCustomClass.whereMatchesQuery("categories", queryForCategory);

        return Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if (!task.isFaulted()) {
                    ParseQuery<ParseObject> areasQuery = task.getResult().getRelation("areas").getQuery();
                    queryForCustomClass.whereMatchesQuery("areas", areasQuery);
                }
                return queryForCustomClass.getFirstInBackground();
            }
        });
    }

    /**
     * Decides one cell's mark. A key that was never written reads as 0 and shows NEW; otherwise
     * NEW shows only if the record is newer than the last access. A stored 1000 with latest 2000
     * shows the mark, and a stored 2000 with latest 2000 hides it. The whole array is then pushed
     * to the adapter.
     */
    protected void setNewMark(int index, Date latest) {

        String key = newMarkKeyList[index];
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        long previousTime = settings.getLong(key, 0);
        // 一度も開いていない項目はNEWを表示する
        if (previousTime == 0) {
            newMarkHideStatusArray[index] = false;
        }
        else {
            long latestTime = latest.getTime();
            if (previousTime >= latestTime) newMarkHideStatusArray[index] = true;
            else newMarkHideStatusArray[index] = false;
        }

        gridTopAdapter.updateNewMark(newMarkHideStatusArray);
    }

    /**
     * Records the current time in milliseconds; commit writes synchronously, so a refresh after
     * returning from the opened screen sees the new value.
     */
    protected void writeLastAccessTime(int index) {

        String key = newMarkKeyList[index];

        long currentTime = new Date().getTime();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putLong(key, currentTime).commit();
    }

    /**
     * Opens another app through its URI scheme only if its package is installed; otherwise it
     * shows a toast.
     */
    protected void message() {

        if (isShareAppInstall("jp.naver.line.android")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("line://"));
            startActivity(intent);
        }
        else {
            makeToast("アプリがインストールされていません", Toast.LENGTH_SHORT);
        }

    }

    /**
     * ACTION_DIAL only fills in the dialer and the user places the call, so no call permission is
     * needed.
     */
    protected void telephone() {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000000000")));
    }

    /**
     * Builds a mailto intent with an empty subject and body for a mail app to open.
     */
    protected void mailer() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:" + "info@builder.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(intent);
    }

    protected void homepage() {

        Uri uri = Uri.parse("http://builder.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Finds the CompanyProfile whose office is the trader's headquarter and opens it in the detail
     * screen.
     */
    protected void companyProfile() {

        // Until getTrader has loaded the trader there is no headquarter to look the profile up by.
        if (trader == null) {
            makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
            return;
        }

        ParseQuery<ParseObject> query = new ParseQuery<>("CompanyProfile");
        query.whereEqualTo("office", trader.getParseObject("headquarter"));
        query.include("office.trader");
        query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {

            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {

                // continueWith also runs on failure, so a failed query and a result count other
                // than one both end in the same toast.
                if (task.isFaulted()) {

                    makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
                }
                else {

                    if (task.getResult().size() == 1) {

                        ParseObject profile = task.getResult().get(0);

                        Intent intent = new Intent(getBaseContext(), DetailExActivity.class);
                        // The detail screen receives only the row's class name and object id, not
                        // the object itself.
                        intent.putExtra("detailParams", new String[]{ profile.getClassName(), profile.getObjectId() });
                        startActivity(intent);
                    }
                    else {

                        makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
                    }
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void settings() {
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void access() {
        Intent intent = new Intent(getBaseContext(), ExhibitionActivity.class);
        intent.putExtra("exhibitionParams", new String[] { traderObjectId, "アクセス" });
        intent.putExtra("categoryCodes", new String[] { Utility.accessCode });
        startActivity(intent);
    }

    /**
     * The package counts as installed when the package manager knows its name;
     * NameNotFoundException means it is not installed.
     */
    private Boolean isShareAppInstall(String packageName) {

        try {
            getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void makeToast(String message, int duration) {

        Toast.makeText(this, message, duration).show();
    }
}
