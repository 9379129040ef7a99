/*
 * Builds a screen with an auto-advancing strip of pictures and indicator dots, a horizontally
 * swiping row of fifteen contents-menu tiles, and communicate and toolbar buttons that open other
 * screens or apps. onCreate checks the network and first launch, starts the Parse query for the
 * trader row and schedules the five-second picture timer; onResume builds the views once through
 * setupLayout and then calls updateInformation. updateInformation hands each menu index to
 * getUpdateInfo on the main thread, which starts Parse queries for the newest matching row and
 * writes its date and a new mark into that tile. Tiles are stored by screen position, while dates,
 * preference keys and mark states are stored by menu index, and setUpdateInformation and
 * updateNewMark convert between the two. Tapping a tile stores the tap time in shared preferences,
 * which setNewMark later compares with update dates.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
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

public class TopViewActivity extends AppCompatActivity {

    /**
     * Tile size in pixels, computed in setupLayout and read by the global layout listener, so the
     * listener applies the sizes from the most recent setupLayout call.
     */
    int relativeLayoutWidth, relativeLayoutHeight;
    /**
     * Trader row from getTrader, null until that query returns exactly one row; companyProfile
     * reads its headquarter, and onEvent uses null to decide whether to query again.
     */
    ParseObject trader = null;
    /**
     * Object id of the Trader row that the queries in this class filter on, and that tile and
     * toolbar taps pass to the next screen as the first element of their parameter array.
     */
    protected String traderObjectId = "RYEX6tk6k3";
    /**
     * Number of slide pictures and indicator dots; pictureList and indicatorList are sized from
     * it, and setupLayout loads drawables numbered from 01 up to this count.
     */
    int pictureCount = 4;
    ImageView[] pictureList = new ImageView[pictureCount];
    TextView[] indicatorList = new TextView[pictureCount];
    /**
     * Number of menu tiles built. The tile loops, the wrap-around arithmetic in setupLayout,
     * setUpdateInformation and updateNewMark, and the length of contentsMenuUpdateList all use
     * this value.
     */
    int contentsMenuCount = 15;
    /**
     * Tiles indexed by position in the row, not by menu index; entry i is the i-th child of
     * linearLayoutForContentsMenu.
     */
    RelativeLayout[] contentsMenuList = new RelativeLayout[contentsMenuCount];
    /**
     * Date text per menu index, written by setUpdateInformation; entries stay null until a query
     * succeeds, and setupLayout copies them into the tiles it builds.
     */
    String[] contentsMenuUpdateList = new String[contentsMenuCount];
    /**
     * Per menu index, true keeps that tile's new mark hidden. onCreate replaces it with an array
     * of all true, so every mark starts hidden until setNewMark decides otherwise.
     */
    boolean[] newMarkHideStatusList = new boolean[contentsMenuCount];
    /**
     * Per menu index, the shared preferences key under which writeLastAccessTime stores a tile's
     * last tap time and setNewMark reads it back; onCreate fills it through setupNewMarkKeyList.
     */
    String[] newMarkKeyList = new String[contentsMenuCount];
    /**
     * Picture timer, non-null while the auto-advance is scheduled. onPause cancels and nulls it,
     * and onResume makes a new one only when it is null.
     */
    private Timer mTimer = null;
    /**
     * Handler on the looper of the thread running onCreate, the main thread, used to move timer
     * ticks and updateInformation work onto it; it stays null when onCreate returns early without
     * network, which onResume checks.
     */
    private Handler mHandler = null;
    /**
     * One-time guards for setupLayout, which runs on every onResume: addContentsMenu and
     * addPicture stop the views being added again, setScroll limits the initial scroll to the
     * first layout pass, and addLayoutListener stops the layout listeners being registered again.
     */
    boolean addContentsMenu = false;
    boolean addPicture = false;
    boolean setScroll = false;
    boolean addLayoutListener = false;


    /**
     * Checks connectivity, redirects first launches and signed-out users, then starts the trader
     * query, fills the mark arrays, schedules the picture timer, colours the status bar and
     * registers for EventBus. Building the views is left to setupLayout, called from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_view);

        //インターネット接続の確認
        if(!Utility.isConnected(this)) {
            // Without network the method returns here, so mHandler, mTimer and the EventBus
            // registration are never set up; onResume returns early on the null handler.
            makeToast("ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG);
            return;
        }

        //InitialLaunchFirstから変更がないかを確認（起動回数を確認）
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A count of 0, the default when the key has never been written, sends the user to the
        // first-launch screen.
        int initialLaunchCount = preferences.getInt("InitialLaunch",0);
        if(initialLaunchCount == 0)
        {
            //InitialLaunchFirstActivityに遷移
            Intent intent = new Intent(this, InitialLaunchFirstActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing task before the target starts,
            // so back does not return to it. The setup below still runs in this call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else if (ParseUser.getCurrentUser() == null)
        {
            //LogInActivityに遷移
            Intent intent = new Intent(this, LogInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The mark arrays are filled here, before onResume calls updateInformation, whose
        // callbacks read newMarkKeyList and newMarkHideStatusList.
        getTrader();
        setupNewMarkHideStatusList();
        setupNewMarkKeyList();

        // Handlerの作成
        mHandler = new Handler();
        //Timerの生成
        mTimer = new Timer();
        // TimerTaskを使って固定周期で呼び出す.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The views already exist because setContentView inflated them above; the thread
                // turns off overscroll once and schedules the timer, then ends while the Timer
                // keeps its own thread.
                SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);
                SwipeViewForContentsMenu swipeViewForContentsMenu = findViewById(R.id.swipeViewForContentsMenu);

                //スワイプ時に生じるviewパーツのはみ出し(viewの背景がうっすらと透けて見える現象)を解決する。
                swipeViewForPicture.setOverScrollMode(View.OVER_SCROLL_NEVER);
                swipeViewForContentsMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);

                //Timerタスク実行.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);

                                // Advances one picture, or from the last item jumps back by the
                                // current index to the first. For example, with four items at
                                // index 3 the call is moveNextItem(-3), landing on index 0.
                                if( swipeViewForPicture.getCurrentIndex() < swipeViewForPicture.getItemCount() - 1 ){
                                    swipeViewForPicture.moveNextItem(1);
                                }
                                else{
                                    swipeViewForPicture.moveNextItem(-swipeViewForPicture.getCurrentIndex());
                                }
                                Log.e("Timer", "Perform");
                            }
                        });
                    }
                }, 5000, 5000);
            }
        });
        thread.start();

        // setStatusBarColor exists from Lollipop on and only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.top_statusbar));
        }

        //EventBus
        if( !EventBus.getDefault().isRegistered( this ) ){
            // The check avoids a second register call, which EventBus rejects with an exception
            // for a subscriber already registered. onDestroy unregisters.
            EventBus.getDefault().register(this);
        }
    }

    private void getTrader(){
        // Looks up the Trader row by object id; include fetches the headquarter pointer with it,
        // so companyProfile can read trader.getParseObject("headquarter") without another fetch.
        ParseQuery query = new ParseQuery<>("Trader");
        query.whereEqualTo("objectId", traderObjectId);
        query.include("headquarter");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, Void>(){

            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                // Runs on the main thread through UI_THREAD_EXECUTOR, and onSuccess skips it when
                // the query fails. Zero or several rows leave trader null and updateInformation is
                // not called from here; a later ReloadEvent tries the query again.
                if(task.getResult().size() == 1){
                    trader = task.getResult().get(0);
                    TopViewActivity.this.updateInformation();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * With EventBus's default posting mode this runs on the thread that posted the event. Both
     * branches pass their view work to the main thread, through the UI executor in getTrader or
     * through mHandler in updateInformation.
     */
    @Subscribe
    public void onEvent(ReloadEvent event) {
        if(trader == null){
            getTrader();
        }
        else{
            updateInformation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate returned early without network, so nothing is set up
        if (mHandler == null) {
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

                            if( swipeViewForPicture.getCurrentIndex() < swipeViewForPicture.getItemCount() - 1 ){
                                swipeViewForPicture.moveNextItem(1);
                            }
                            else{
                                swipeViewForPicture.moveNextItem(-swipeViewForPicture.getCurrentIndex());
                            }
                            Log.e("Timer", "Perform");
                        }
                    });
                }
            }, 5000, 5000);
        }

        // Runs on every resume. The view-building blocks inside are guarded by addContentsMenu,
        // addPicture and addLayoutListener, so tiles, pictures and layout listeners are added once.
        // Sizes are recomputed each time.
        setupLayout();
        // Called after setupLayout because the query callbacks find tiles through getChildAt,
        // which needs the tiles to have been built.
        updateInformation();
    }

    /**
     * Replaces the default array with one where every entry is true, so all new marks start
     * hidden; entries are indexed by menu index.
     */
    protected void setupNewMarkHideStatusList(){
        newMarkHideStatusList = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    }

    protected void setupNewMarkKeyList(){
        // Key i belongs to menu index i and stays in the same order as the click branches in
        // setButtonEvent and the tables in getUpdateInfo, since all three use the same index.
        newMarkKeyList = new String[]{
                "pockehousing_event_tour",
                "pockehousing_event_campus",
                "pockehousing_event_kurasuplus",
                "pockehousing_event_homeowner",
                "pockehousing_gallery_topics",
                "pockehousing_gallery_voice",
                "pockehousing_gallery_construction",
                "pockehousing_gallery_cafe",
                "pockehousing_gallery_homeowner",
                "pockehousing_navi",
                "pockehousing_design",
                "pockehousing_qanda",
                "pockehousing_staff",
                "pockehousing_stamp",
                "pockehousing_coupon",
                "pockehousing_clip",
        };
    }



    //画面サイズを取得し，縦横比に合わせた画面を表示
    protected void setupLayout(){
        //画面サイズを取得
        Display display = this.getWindowManager().getDefaultDisplay();
        // getSize reports the window's usable size in pixels, which drives every size computed
        // below.
        Point windowSize = new Point();
        display.getSize(windowSize);

        //ピクチャーサイズを設定
        int pictureWidth = windowSize.x;
        // Pictures fill the width with a 1.45 width-to-height ratio; a 1080 px wide window gives a
        // height of (int)(1080 / 1.45) = 744.
        int pictureHeight = (int)(windowSize.x / 1.45);
        int contentsMenuWidth = 0;
        int contentsMenuHeight = 0;

        // image_switching is an integer resource compared with the width in pixels; the two ifs
        // cover both sides of it and pick the width and height pair whose ratio sets the tile
        // proportions in relativeLayoutHeight.
        if(windowSize.x >= this.getResources().getInteger(R.integer.image_switching)){
            contentsMenuWidth = 357;
            contentsMenuHeight = 559;
        }
        if(windowSize.x < this.getResources().getInteger(R.integer.image_switching))
        {
            contentsMenuWidth = 178;
            contentsMenuHeight = 280;
        }

        //レイアウト完了の通知を受け取るためのオブザーバーを取得
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();
        //コンテンツメニューを設定
        SwipeViewForContentsMenu swipeViewForContentsMenu = findViewById(R.id.swipeViewForContentsMenu);
        // Three tiles share the window width plus one margin, since each tile carries the margin
        // as right padding. For example, width 1080 and margin 12 give (1080 + 12) / 3 = 364.
        relativeLayoutWidth = (windowSize.x + swipeViewForContentsMenu.getMargin()) / 3;

        // The part inside the padding keeps the chosen proportions and the top and bottom padding
        // is added. Continuing the example with the 178 by 280 pair: (364 - 12) * 280 / 178 = 553
        // by integer division, plus 24, gives 577.
        relativeLayoutHeight = ((relativeLayoutWidth - swipeViewForContentsMenu.getMargin()) * contentsMenuHeight / contentsMenuWidth ) + swipeViewForContentsMenu.getMargin() * 2;

        // Builds the tiles on the first call only. Each tile is a RelativeLayout with children
        // added in a fixed order: image, label, date text, new mark; setUpdateInformation and
        // updateNewMark rely on that order through getChildAt(2) and getChildAt(3).
        if(addContentsMenu == false){
            // Viewを動的に追加するにはLayoutのインスタンスが必要
            LinearLayout linearLayoutForContentsMenu = findViewById(R.id.linearLayoutForContentsMenu);

            for( int i = 0; i < contentsMenuCount; i++ ){
                contentsMenuList[i] = new RelativeLayout(this.getBaseContext());

                // 表示位置からコンテンツメニュー番号を求める
                int contentsMenu = 0;

                // Maps position i to a 1-based menu number so that position defaultCurrentIndex -
                // 1 shows menu 1, wrapping values below 1 by adding contentsMenuCount. With
                // defaultCurrentIndex 3: position 0 gives 0 + 1 - 2 = -1, plus 15 is 14; position
                // 1 gives 15; position 2 gives 1.
                if(i + 1 - ( swipeViewForContentsMenu.defaultCurrentIndex - 1 ) <= 0){
                    contentsMenu = i + 1 - ( swipeViewForContentsMenu.defaultCurrentIndex - 1 ) + contentsMenuCount;
                }
                else{
                    contentsMenu = i + 1 - ( swipeViewForContentsMenu.defaultCurrentIndex - 1 );
                }

                //Resourcesには画像の読み込みやラベルのテキストを取得する機能がある。
                ImageView contentsMenuImage = new ImageView(this.getBaseContext());
                // The drawable is found by name, contents_menu_ followed by the two-digit menu
                // number, so contents_menu_01 to contents_menu_15 are looked up; getIdentifier
                // returns 0 when no such resource exists.
                contentsMenuImage.setImageResource(getResources().getIdentifier("contents_menu_" + String.format("%02d", contentsMenu), "drawable", this.getPackageName()));
                contentsMenuImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                contentsMenuImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                contentsMenuList[i].addView(contentsMenuImage);

                // Label and date text are placed by top padding as fractions of the tile height. A
                // 577 px tile puts the label at 577 * 341 / 559 + 8 = 359 px and the date at 577 *
                // 9 / 10 = 519 px.
                int contentsMenuLabelPadding = relativeLayoutHeight * 341 / 559 + 8;
                int contentsMenuUpdatePadding = relativeLayoutHeight * 9 / 10;

                WrapTextView contentsMenuLabel = new WrapTextView(this.getBaseContext());
                contentsMenuLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                if(contentsMenu - 1 < contentsMenuCount){
                    // The label array is read by the 0-based menu index, so its order follows the
                    // numbering of the contents_menu drawables.
                    contentsMenuLabel.setText(getResources().getStringArray(R.array.contents_menu_labels)[contentsMenu - 1]);
                }
                contentsMenuLabel.setTextSize(9);
                contentsMenuLabel.setTextColor(Color.BLACK);//黒色の設定
                contentsMenuLabel.setPadding(28, contentsMenuLabelPadding, 20, 20);
                contentsMenuList[i].addView(contentsMenuLabel);

                TextView contentsMenuUpdate = new TextView(this.getBaseContext());
                contentsMenuUpdate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // On the first build the entries are still null, which TextView shows as empty
                // text; setUpdateInformation fills them in once the queries return.
                if(contentsMenu - 1 < contentsMenuUpdateList.length){
                    contentsMenuUpdate.setText(contentsMenuUpdateList[contentsMenu - 1]);
                }
                contentsMenuUpdate.setPadding(28, contentsMenuUpdatePadding, 20, 0);
                contentsMenuUpdate.setGravity(Gravity.CENTER_HORIZONTAL);
                contentsMenuUpdate.setTextSize(8);
                contentsMenuUpdate.setTextColor(Color.BLACK);
                contentsMenuList[i].addView(contentsMenuUpdate);


                // The click listener is set on the label, laid out to match the tile, and is keyed
                // by the 0-based menu index, not by the position.
                setButtonEvent(contentsMenuLabel, contentsMenu - 1);

                ImageView contentsMenuNewMark = new ImageView(this.getBaseContext());
                contentsMenuNewMark.setImageResource(getResources().getIdentifier("newmark", "drawable", this.getPackageName()));
                // Invisible rather than gone, so the mark keeps its place; updateNewMark switches
                // it between INVISIBLE and VISIBLE.
                contentsMenuNewMark.setVisibility(View.INVISIBLE);

                // dp values are converted to pixels for the current density; at a density factor
                // of 3 the 24 dp mark becomes 72 px.
                int newMarkSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                int newMarkTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8, getResources().getDisplayMetrics());
                int newMarkRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                int newMarkLeftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
                int newMarkBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 154, getResources().getDisplayMetrics());
                RelativeLayout.LayoutParams newMarkLayoutParams = new RelativeLayout.LayoutParams(newMarkSize, newMarkSize);
                // setMargins takes left, top, right and bottom in that order. So the mark sits 86
                // dp from the left and 8 dp from the top.
                newMarkLayoutParams.setMargins(newMarkLeftMargin, newMarkTopMargin, newMarkRightMargin, newMarkBottomMargin);
                contentsMenuNewMark.setLayoutParams(newMarkLayoutParams);
                contentsMenuList[i].addView(contentsMenuNewMark);

                linearLayoutForContentsMenu.addView(contentsMenuList[i]);
            }
            addContentsMenu = true;
        }

        // Sizes are applied after layout so the tiles use the values computed above. A listener
        // stays for every later layout pass, so both listeners are added on the first call only.
        if(addLayoutListener == false){
            // Runs on every layout pass of linearLayout, resizing each tile to the latest
            // relativeLayoutWidth and relativeLayoutHeight and giving it top, right and bottom
            // padding equal to the swipe view's margin.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    SwipeViewForContentsMenu swipeViewForContentsMenu = findViewById(R.id.swipeViewForContentsMenu);

                    for(int i = 0; i < contentsMenuCount; i++) {
                        contentsMenuList[i].setLayoutParams(new LinearLayout.LayoutParams(relativeLayoutWidth, relativeLayoutHeight));
                        contentsMenuList[i].setPadding(0, swipeViewForContentsMenu.getMargin(), swipeViewForContentsMenu.getMargin(), swipeViewForContentsMenu.getMargin());
                    }

                    // On the first pass scrolls the row so that position defaultCurrentIndex - 1,
                    // which shows menu 1, sits at the left edge. With 364 px tiles and
                    // defaultCurrentIndex 3 the scroll is 728 px.
                    if(setScroll == false){
                        swipeViewForContentsMenu.scrollTo(relativeLayoutWidth * (swipeViewForContentsMenu.defaultCurrentIndex - 1), 0);
                        setScroll = true;
                    }
                }
            });
        }

        ImageView title = findViewById(R.id.title);
        // The title image is also looked up by drawable name.
        title.setImageResource(getResources().getIdentifier("title", "drawable", this.getPackageName()));

        setupSeparatorBar(swipeViewForContentsMenu);
        setupCommunicateButtons();
        setupToolbarButtons();


        if(addPicture == false){
            // Viewを動的に追加するにはLayoutのインスタンスが必要
            LinearLayout linearLayoutForPicture = findViewById(R.id.linearLayoutForPicture);
            LinearLayout indicator = findViewById(R.id.indicator);

            for( int i = 0; i < pictureCount; i++ ){
                pictureList[i] = new ImageView(this.getBaseContext());
                // With a count of 4 this loads picture_01 to picture_04; one empty TextView per
                // picture becomes its indicator dot.
                pictureList[i].setImageResource(getResources().getIdentifier("picture_" + String.format("%02d", i + 1), "drawable", this.getPackageName()));
                pictureList[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
                linearLayoutForPicture.addView(pictureList[i]);

                // インジケータービューを追加
                indicatorList[i] = new TextView(this.getBaseContext());
                indicator.addView(indicatorList[i]);
            }
            addPicture = true;
        }

        // Runs on every call, outside the guard, so a changed window width resizes the pictures;
        // pictureList was filled by the first call.
        for(int i = 0; i < pictureCount; i++) {
            pictureList[i].setLayoutParams(new LinearLayout.LayoutParams(pictureWidth, pictureHeight));
        }

        if(addLayoutListener == false){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    SwipeViewForPicture swipeViewForPicture = findViewById(R.id.swipeViewForPicture);

                    for(int i = 0; i < pictureCount; i++){
                        // インジケーター操作.
                        DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
                        // densityDpi / 160 converts dp to pixels: at 480 dpi the dot is 3 * 9 = 27
                        // px and the gap 3 * 6 = 18 px.
                        float indicatorSize = displayMetrics.densityDpi / 160.0f * 9;
                        float margin = displayMetrics.densityDpi / 160.0f * 6;

                        indicatorList[i].setLayoutParams(new LinearLayout.LayoutParams((int)indicatorSize, (int)indicatorSize));
                        indicatorList[i].setBackgroundResource(R.drawable.top_view_indicator_off);
                        // Every dot is reset to the off drawable and only the current picture's
                        // dot is switched on, so the dots are brought in line with the picture on
                        // each layout pass.
                        if(swipeViewForPicture.getCurrentIndex() == i){
                            indicatorList[i].setBackgroundResource(R.drawable.top_view_indicator_on);
                        }

                        ViewGroup.MarginLayoutParams indicatorLayoutParams = (ViewGroup.MarginLayoutParams)indicatorList[i].getLayoutParams();
                        // Only dots before the last get a right margin, so gaps fall between dots
                        // and not after the row; every dot gets a 24 px bottom margin.
                        if(i < pictureCount - 1){
                            indicatorLayoutParams.setMargins(0, 0, (int)margin, 24);
                        }
                        if(i == pictureCount - 1){
                            indicatorLayoutParams.setMargins(0, 0, 0, 24);
                        }
                        indicatorList[i].setLayoutParams(indicatorLayoutParams);
                    }
                }
            });
            addLayoutListener = true;
        }
    }

    protected void setupSeparatorBar(SwipeViewForContentsMenu swipeViewForContentsMenu){
        TextView separatorBar = findViewById(R.id.bar);
        // The separator bar is as tall as the swipe view's margin, the same value used for the
        // tile padding.
        separatorBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, swipeViewForContentsMenu.getMargin()));
    }

    protected void setupCommunicateButtons(){
        ImageView back = findViewById(R.id.communicate_back);
        ImageView message = findViewById(R.id.communicate_imageView_message);
        ImageView telephone = findViewById(R.id.communicate_imageView_telephone);
        ImageView mail = findViewById(R.id.communicate_imageView_mail);

        // Button images are set by drawable name through getIdentifier, as for the tiles.
        back.setImageResource(getResources().getIdentifier("communicate_back", "drawable", this.getPackageName()));
        message.setImageResource(getResources().getIdentifier("communicate_message", "drawable", this.getPackageName()));
        telephone.setImageResource(getResources().getIdentifier("communicate_telephone", "drawable", this.getPackageName()));
        mail.setImageResource(getResources().getIdentifier("communicate_mail", "drawable", this.getPackageName()));
    }

    protected void setupToolbarButtons(){
        ImageView home = findViewById(R.id.toolbar_imageView_01);
        ImageView company_profile = findViewById(R.id.toolbar_imageView_02);
        ImageView access = findViewById(R.id.toolbar_imageView_03);
        ImageView settings = findViewById(R.id.toolbar_imageView_04);

        // Loads toolbar_01 to toolbar_04 into the four toolbar image views in order.
        home.setImageResource(getResources().getIdentifier("toolbar_01", "drawable", this.getPackageName()));
        company_profile.setImageResource(getResources().getIdentifier("toolbar_02", "drawable", this.getPackageName()));
        access.setImageResource(getResources().getIdentifier("toolbar_03", "drawable", this.getPackageName()));
        settings.setImageResource(getResources().getIdentifier("toolbar_04", "drawable", this.getPackageName()));
    }

    protected void setupToolbarBackgroundColor(){
    }

    /**
     * Binds one tile's tap by menu index. Each branch records the tap time through
     * writeLastAccessTime, which later lets setNewMark hide that tile's mark, then opens a screen;
     * most branches pass the trader id and a title as a two-element array plus category codes.
     */
    protected void setButtonEvent(TextView contentsMenuLabel, final int index){
        if(index == 0){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), EventActivity.class);
                    // The first element is the trader id and the second the title; the category
                    // code is the one getUpdateInfo queries for this index.
                    intent.putExtra("eventParams", new String[] { TopViewActivity.this.traderObjectId, "住まいの見学会" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_event_tour" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 1){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), EventActivity.class);
                    intent.putExtra("eventParams", new String[] { TopViewActivity.this.traderObjectId, "家づくりキャンパス" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_event_campus" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 2){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), EventActivity.class);
                    intent.putExtra("eventParams", new String[] { TopViewActivity.this.traderObjectId, "暮らすクラス" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_event_kurasuclass" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 3){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), EventActivity.class);
                    intent.putExtra("eventParams", new String[] { TopViewActivity.this.traderObjectId, "ホームオーナー" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_event_homeowner" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 4){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[] { TopViewActivity.this.traderObjectId, "TOPICS" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_topics" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 5){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[] { TopViewActivity.this.traderObjectId, "お客様の声" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_voice" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 6){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), PageMenuActivity.class);
                    intent.putExtra("pageMenuParams", new String[] { TopViewActivity.this.traderObjectId, "施工ギャラリー" });
                    // Opens a page menu with three gallery lists, one fragment name per category
                    // code; getUpdateInfo queries the same three codes together for this tile's
                    // date.
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_construction_newhouse", "pockehousing_gallery_construction_reinnovation", "pockehousing_gallery_construction_shop" });
                    intent.putExtra("fragmentClassNames", new String[] { "Gallery", "Gallery", "Gallery" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 7){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[] { TopViewActivity.this.traderObjectId, "カフェ" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_cafe" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 8){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), GalleryActivity.class);
                    intent.putExtra("galleryParams", new String[] { TopViewActivity.this.traderObjectId, "ホームオーナー" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_gallery_homeowner" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 9){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), PageMenuActivity.class);
                    intent.putExtra("pageMenuParams", new String[] { TopViewActivity.this.traderObjectId, "いえとちナビ" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_navi_house", "pockehousing_navi_land" });
                    // Two codes with the HouseNavi and LandNavi fragment names; this tile's date
                    // comes from getLatestNavi, which queries both kinds.
                    intent.putExtra("fragmentClassNames", new String[] { "HouseNavi", "LandNavi" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 10){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), ArticleActivity.class);
                    intent.putExtra("articleParams", new String[] { TopViewActivity.this.traderObjectId, "設計" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_design_site", "pockehousing_design_weather", "pockehousing_design_living" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 11){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), QACategoryActivity.class);
                    intent.putExtra("qaCategoryParams", new String[] { TopViewActivity.this.traderObjectId, "住まいづくりQ&A" });
                    intent.putExtra("categoryCodes", new String[] { "pockehousing_qanda_building", "pockehousing_qanda_fund", "pockehousing_qanda_realestate", "pockehousing_qanda_shop", "pockehousing_qanda_reinnovation", "pockehousing_qanda_etc" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 12){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), StaffIntroductionActivity.class);
                    intent.putExtra("staffIntroductionParams", new String[] { TopViewActivity.this.traderObjectId, "スタッフ紹介" });
                    // This branch passes the office ids held by Utility instead of category codes.
                    intent.putExtra("officeObjectIds", (String[]) Utility.officeObjectIds.toArray());
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 13){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), StampExActivity.class);
                    // The stamp screen is started with NEW_TASK and gets no extras.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 14){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), CouponActivity.class);
                    intent.putExtra("couponParams", new String[] { TopViewActivity.this.traderObjectId, "クーポン" });
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
        if(index == 15){
            contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeLastAccessTime(index);
                    Intent intent = new Intent(TopViewActivity.this.getBaseContext(), ClipActivity.class);
                    TopViewActivity.this.startActivity(intent);
                }
            });
        }
    }

    //MEMO：ボタンイベント、引数としてViewを渡している。
    public void onClick_communicate_message(View view){
        // Each onClick_ method takes the clicked View, the signature Android requires for a method
        // named in a layout's onClick attribute, and forwards to a helper that does not use the
        // view.
        message();
    }

    public void onClick_communicate_telephone(View view){
        telephone();
    }
    public void onClick_communicate_mail(View view){
        mailer();
    }

    public void onClick_toolbar_01(View view){
        homepage();
    }
    public void onClick_toolbar_02(View view){
        companyProfile();
    }
    public void onClick_toolbar_03(View view){
        access();
    }

    public void onClick_toolbar_04(View view){
        settings();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Timer.cancel stops future runs; the field is nulled after the cancel, and onResume makes
        // a new timer.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no further events are delivered to this activity
        // while it is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected void updateInformation(){
        // One thread per menu index from 0 to contentsMenuUpdateList.length - 1; each thread only
        // posts to mHandler, so getUpdateInfo runs on the main thread and the queries it starts do
        // their network work in the background.
        for(int i = 0; i < contentsMenuUpdateList.length; i++) {
            // A final copy of i, because the anonymous Runnable can only capture effectively final
            // locals.
            final int index = i;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    //別スレッドからHandler経由でUIスレッドに処理を渡す
                    mHandler.post(new Runnable(){
                        public void run() {
                            TopViewActivity.this.getUpdateInfo(index);
                        }
                    });
                }
            });
            thread.start();
        }
    }

    protected void getUpdateInfo(final int index){
        // Both tables are indexed by menu index in the same order as newMarkKeyList and
        // setButtonEvent; classNames chooses the query path in the switch below, and categoryCodes
        // supplies the code for it.
        String[] classNames = new String[] {
                "Event",
                "Event",
                "Event",
                "Event",
                "Gallery",
                "Gallery",
                "PageMenu",
                "Gallery",
                "Gallery",
                "PageMenu",
                "Article",
                "QuestionAnswer",
                "PageMenu",
                "Stamp",
                "Coupon",
                "Pocket"
        };
        String[] categoryCodes = new String[] {
                "pockehousing_event_tour",
                "pockehousing_event_campus",
                "pockehousing_event_kurasuclass",
                "pockehousing_event_homeowner",
                "pockehousing_gallery_topics",
                "pockehousing_gallery_voice",
                "pockehousing_gallery_construction",
                "pockehousing_gallery_cafe",
                "pockehousing_gallery_homeowner",
                "pockehousing_navi",
                "pockehousing_design",
                "pockehousing_qanda",
                "pockehousing_staff",
                "pockehousing_stamp",
                "pockehousing_coupon",
                "pockehousing_clip"
        };

        String className = classNames[index];
        // Subquery for the trader by object id, used by the QuestionAnswer and Coupon cases;
        // unlike getQuery it has no deleted or validation filter.
        ParseQuery traderQuery = new ParseQuery("Trader");
        traderQuery.whereEqualTo("objectId", traderObjectId);

        // Each case starts an asynchronous query and returns at once; results reach the tile
        // through setUpdateInformation and setNewMark on the UI thread. Class names with no case,
        // such as Stamp, and PageMenu codes matching neither branch, such as pockehousing_staff,
        // start no query, so those tiles get no date and no mark.
        switch(className){
            case "QuestionAnswer":
                ParseQuery query = new ParseQuery(className);
                query.whereMatchesQuery("trader", traderQuery);
                query.addDescendingOrder("updatedAt");

                // Takes the newest QuestionAnswer row of the trader by updatedAt; when no row
                // matches, getFirstInBackground fails and onSuccess skips the continuation,
                // leaving the tile as it was.
                query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>(){

                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        Date latestUpdateDate = task.getResult().getUpdatedAt();
                        setUpdateInformation(index, getUpdateInfoText(latestUpdateDate));
                        setNewMark(index, latestUpdateDate);
                        return null;                    }
                }, Task.UI_THREAD_EXECUTOR);
                break;

            case "Event":
                getLatestEvent(index, categoryCodes[index]);
                break;
            case "Gallery":
                getLatestGallery(index, categoryCodes[index]);
                break;
            case "PageMenu":
                // Only two PageMenu codes start a query: the construction gallery, queried across
                // its three sub-codes, and the navi tile, which takes the later of the house and
                // land dates.
                if(categoryCodes[index].equals("pockehousing_gallery_construction")){
                    getLatestGalleryPageMenu(index, new String[] {
                            "pockehousing_gallery_construction_newhouse",
                            "pockehousing_gallery_construction_reinnovation",
                            "pockehousing_gallery_construction_shop"
                    });
                }
                if(categoryCodes[index].equals("pockehousing_navi")){
                    getLatestNavi(index);
                }
                break;
            case "Coupon":
                ParseQuery<ParseObject> officeQuery = new ParseQuery<ParseObject>("Office");
                officeQuery.whereMatchesQuery("trader", traderQuery);

                // query is the variable declared in the QuestionAnswer case; a switch body is one
                // scope, so this case assigns to it.
                query = new ParseQuery<ParseObject>(className);
                query.whereMatchesQuery("office", officeQuery);
                query.addDescendingOrder("updatedAt");
                // Coupons reach the trader through their office: rows must belong to an Office of
                // the trader, be not deleted and be valid, with the newest first.
                query.whereEqualTo("deleted", false);
                query.whereEqualTo("validation", true);

                query.getFirstInBackground().onSuccess(new Continuation<ParseObject, Void>(){
                    @Override
                    public Void then(Task<ParseObject> task) throws Exception {
                        Date latestUpdateDate = task.getResult().getUpdatedAt();
                        setUpdateInformation(index, getUpdateInfoText(latestUpdateDate));
                        setNewMark(index, latestUpdateDate);
                        return null;                    }
                }, Task.UI_THREAD_EXECUTOR);
                break;
            default:
                break;
        }
    }

    protected void setUpdateInformation(int index, String updateInfo){
        // Stores the text by menu index, then converts that index to the tile's position, the
        // inverse of the mapping in setupLayout.
        contentsMenuUpdateList[index] = updateInfo;

        SwipeViewForContentsMenu swipeViewForContentsMenu = findViewById(R.id.swipeViewForContentsMenu);

        // The 1-based position is index + defaultCurrentIndex, less contentsMenuCount when it
        // passes the end. With defaultCurrentIndex 3: index 0 gives 3, the child at 2, which
        // setupLayout gave menu 1; index 13 gives 16, less 15 is 1, the child at 0, which shows
        // menu 14.
        int contentsMenuIndex = index;
        if(index + swipeViewForContentsMenu.defaultCurrentIndex > contentsMenuCount){
            contentsMenuIndex = index + swipeViewForContentsMenu.defaultCurrentIndex - contentsMenuCount;
        }
        else{
            contentsMenuIndex = index + swipeViewForContentsMenu.defaultCurrentIndex;
        }

        LinearLayout linearLayoutForContentsMenu = findViewById(R.id.linearLayoutForContentsMenu);
        RelativeLayout contentsMenu = (RelativeLayout) linearLayoutForContentsMenu.getChildAt(contentsMenuIndex - 1);
        // Child 2 is the date TextView, third in the order setupLayout adds children.
        TextView contentsMenuUpdate = (TextView)contentsMenu.getChildAt(2);
        contentsMenuUpdate.setText(updateInfo);
    }

    protected String getUpdateInfoText(Date latestUpdateDate){
        // Characters after d are not ASCII letters, so SimpleDateFormat copies them as literal
        // text. Month and day are not zero padded, and the device's default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d" + "更新");
        return dateFormat.format( latestUpdateDate );
    }

    protected ParseQuery getQuery(String className){
        // Builds the shared filter chain: the trader with this id that is not deleted and is
        // valid, its valid offices, then rows of className belonging to such an office, newest
        // updatedAt first. Callers add category, date and flag constraints before running it.
        ParseQuery traderQuery = new ParseQuery("Trader");
        traderQuery.whereEqualTo("objectId", traderObjectId);
        traderQuery.whereEqualTo("deleted", false);
        traderQuery.whereEqualTo("validation", true);

        ParseQuery officeQuery = new ParseQuery("Office");
        officeQuery.whereMatchesQuery("trader", traderQuery);
        officeQuery.whereEqualTo("validation", true);

        ParseQuery query = new ParseQuery(className);
        query.whereMatchesQuery("office", officeQuery);
        query.addDescendingOrder("updatedAt");
        return query;
    }

    protected void getLatestObject(final int index, final ParseQuery query){
        // Waits for the user's profile first; when that task has not failed, the query is narrowed
        // to rows whose areas match the profile's areas relation, and when it failed the query
        // runs without the area filter.
        Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>(){
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if( !task.isFaulted() ){
                    ParseRelation areas = task.getResult().getRelation("areas");
                    ParseQuery areasQuery = areas.getQuery();
                    query.whereMatchesQuery("areas", areasQuery);
                }
                // Returning the query's task chains it, so the onSuccess below gets the newest row
                // or is skipped when the lookup fails.
                return query.getFirstInBackground();
            }
        }).onSuccess(new Continuation<ParseObject, Void>(){
            @Override
            public Void then(Task<ParseObject> task) throws Exception {
                // Runs on the UI thread because it writes the tile views.
                Date latestUpdateDate = task.getResult().getUpdatedAt();
                setUpdateInformation(index, getUpdateInfoText(latestUpdateDate));
                setNewMark(index, latestUpdateDate);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void getLatestEvent(final int index, String categoryCode){
        ParseQuery categories = new ParseQuery("Category");
        categories.whereEqualTo("code", categoryCode);

        ParseQuery query = getQuery("Event");
        query.whereMatchesQuery("categories", categories);
        // Adding zero months leaves the calendar at the current instant, so only events whose
        // lastDay is still after now are counted; the time zone does not change the Date produced.
        Date date = new Date();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        calendar.setTime(date);
        calendar.add(Calendar.MONTH ,0);
        query.whereGreaterThan("lastDay", calendar.getTime());

        query.whereEqualTo("deleted", false);
        query.whereEqualTo("validation", true);

        getLatestObject(index, query);
    }

    protected void getLatestGallery(final int index, String categoryCode){
        ParseQuery categories = new ParseQuery("Category");
        categories.whereEqualTo("code", categoryCode);

        ParseQuery query = getQuery("Gallery");
        query.whereMatchesQuery("categories", categories);
        query.whereEqualTo("deleted", false);
        query.whereEqualTo("validation", true);

        getLatestObject(index, query);
    }

    protected void getLatestGalleryPageMenu(final int index, String[] categoryCodes){
        List<String> codeList = Arrays.asList(categoryCodes);
        ParseQuery categories = new ParseQuery("Category");
        // whereContainedIn matches a Category with any of the codes, so the newest gallery in any
        // of the three categories gives the date.
        categories.whereContainedIn("code", codeList);

        ParseQuery query = getQuery("Gallery");
        query.whereMatchesQuery("categories", categories);

        getLatestObject(index, query);
    }

    protected void getLatestNavi(final int index){
        // A one-element array lets both continuations write the shared result; each keeps the
        // later of its date and the one already stored. A house row updated at time 100 and a land
        // row at 200 leave 200, whichever finishes first.
        final Date[] latestUpdateDate = { null };
        String houseNaviCode = Utility.houseNaviCode;
        String landNaviCode = Utility.landNaviCode;

        ArrayList<Task<Void>> tasks = new ArrayList<Task<Void>>();
        tasks.add(getLatestHouseNavi(index, houseNaviCode).continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                Date updatedAt = task.getResult().getUpdatedAt();
                if (latestUpdateDate[0] == null) {
                    latestUpdateDate[0] = updatedAt;
                } else {
                    if (latestUpdateDate[0].compareTo(updatedAt) < 0) {
                        latestUpdateDate[0] = updatedAt;
                    }
                }
                return null;
            }
        }));
        tasks.add(getLatestLandNavi(index, landNaviCode).continueWithTask(new Continuation<ParseObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<ParseObject> task) throws Exception {
                Date updatedAt = task.getResult().getUpdatedAt();
                if (latestUpdateDate[0] == null) {
                    latestUpdateDate[0] = updatedAt;
                } else {
                    if (latestUpdateDate[0].compareTo(updatedAt) < 0) {
                        latestUpdateDate[0] = updatedAt;
                    }
                }
                return null;
            }
        }));

        // whenAll completes after both lookups and continueWith runs even when one failed, so a
        // date found by one lookup is still shown; if neither stored a date the tile is left as it
        // was.
        Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (latestUpdateDate[0] != null) {
                    setUpdateInformation(index, getUpdateInfoText(latestUpdateDate[0]));
                    setNewMark(index, latestUpdateDate[0]);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected Task<ParseObject> getLatestHouseNavi(final int index, String categoryCode){
        ParseQuery categories = new ParseQuery("Category");
        categories.whereEqualTo("code", categoryCode);

        final ParseQuery houseQuery = getQuery("HouseNavi");
        houseQuery.whereMatchesQuery("categories", categories);

        // Same area narrowing as getLatestObject, but the task is returned instead of writing the
        // tile, so getLatestNavi can combine it with the land lookup.
        return Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if (!task.isFaulted()) {
                    ParseRelation areas = task.getResult().getRelation("areas");
                    ParseQuery areasQuery = areas.getQuery();
                    houseQuery.whereMatchesQuery("areas", areasQuery);
                }
                return houseQuery.getFirstInBackground();
            }
        });
    }

    protected Task<ParseObject> getLatestLandNavi(final int index, String categoryCode){
        ParseQuery categories = new ParseQuery("Category");
        categories.whereEqualTo("code", categoryCode);

        final ParseQuery landQuery = getQuery("LandNavi");
        landQuery.whereMatchesQuery("categories", categories);

        // Mirrors getLatestHouseNavi for LandNavi rows with the land category code.
        return Utility.userProfile().continueWithTask(new Continuation<ParseObject, Task<ParseObject>>() {
            @Override
            public Task<ParseObject> then(Task<ParseObject> task) throws Exception {
                if (!task.isFaulted()) {
                    ParseRelation areas = task.getResult().getRelation("areas");
                    ParseQuery areasQuery = areas.getQuery();
                    landQuery.whereMatchesQuery("areas", areasQuery);
                }
                return landQuery.getFirstInBackground();
            }
        });
    }


    protected void setNewMark(final int index, Date latestUpdateDate){
        // 前回アクセス以降に更新があればNEWマークを表示する
        String key = newMarkKeyList[index];
        // The default 0 means the tile has never been tapped.
        long lastAccessTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(key, 0);

        // Shows the mark when the tile was never tapped or the last tap is older than the newest
        // update, comparing milliseconds. A tap stored at 1000 and an update at 2000 show it; a
        // tap at 3000 hides it.
        if ((lastAccessTime == 0) || (lastAccessTime != 0 && lastAccessTime < latestUpdateDate.getTime())) {
            newMarkHideStatusList[index] = false;
        } else {
            newMarkHideStatusList[index] = true;
        }
        // Applies the state to the tile's view straight away.
        updateNewMark(index);
    }

    protected void updateNewMark(int index) {
        SwipeViewForContentsMenu swipeViewForContentsMenu = findViewById(R.id.swipeViewForContentsMenu);

        int contentsMenuIndex = index;
        if(index + swipeViewForContentsMenu.defaultCurrentIndex > contentsMenuCount){
            contentsMenuIndex = index + swipeViewForContentsMenu.defaultCurrentIndex - contentsMenuCount;
        }
        else{
            contentsMenuIndex = index + swipeViewForContentsMenu.defaultCurrentIndex;
        }

        LinearLayout linearLayoutForContentsMenu = findViewById(R.id.linearLayoutForContentsMenu);

        RelativeLayout contentsMenu = (RelativeLayout) linearLayoutForContentsMenu.getChildAt(contentsMenuIndex - 1);
        // Child 3 is the new mark ImageView, the last child setupLayout adds; the position
        // conversion above is the same as in setUpdateInformation.
        ImageView newMark = (ImageView) contentsMenu.getChildAt(3);
        newMark.setVisibility(newMarkHideStatusList[index] ? View.INVISIBLE : View.VISIBLE);
    }

    protected void writeLastAccessTime(final int index){
        String key = newMarkKeyList[index];
        // commit writes synchronously, so the time is stored before the next screen starts. The
        // mark changes when a later onResume reruns updateInformation and setNewMark sees a tap
        // newer than the update.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(key, new Date().getTime()).commit();
    }

    protected void message(){
        // Opens the messaging app through its URI scheme only when its package is installed;
        // otherwise a short toast is shown.
        if(isShareAppInstall("jp.naver.line.android")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("line://"));
            startActivity(intent);
        }
        else{
            makeToast("アプリがインストールされていません", Toast.LENGTH_SHORT);
        }
    }

    protected void telephone(){
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000000000")));
    }

    protected void mailer(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // ACTION_SENDTO with a mailto URI is answered only by mail apps; subject and body start
        // empty.
        intent.setData(Uri.parse("mailto:info@company.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(intent);
    }

    protected void homepage(){
        Uri uri = Uri.parse("http://company.example");
        // ACTION_VIEW on a web address opens it in whichever app handles that intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    protected void companyProfile(){
        // Until getTrader has loaded the trader there is no headquarter to look the profile up by.
        if (trader == null) {
            makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
            return;
        }
        ParseQuery<ParseObject> query = new ParseQuery<>("CompanyProfile");
        // Matches the CompanyProfile whose office is the trader's headquarter, which getTrader
        // loaded along with the trader.
        query.whereEqualTo("office", trader.getParseObject("headquarter"));
        // include returns the office and its trader inside the profile in the same response.
        query.include("office.trader");
        // continueWith, unlike onSuccess, also runs after a failure, so a toast can be shown; the
        // UI executor is needed because it shows toasts and starts an activity.
        query.findInBackground().continueWith(new Continuation<List<ParseObject>, Void>() {
            @Override
            public Void then(Task<List<ParseObject>> task) throws Exception {
                if (task.isFaulted()) {
                    makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
                    return null;
                }
                List<ParseObject> list = task.getResult();
                // Exactly one profile is required; zero or several both give the same toast.
                if (list.size() != 1) {
                    makeToast("会社概要を取得できません", Toast.LENGTH_SHORT);
                    return null;
                }
                ParseObject profile = list.get(0);
                Intent intent = new Intent(TopViewActivity.this.getBaseContext(), DetailExActivity.class);
                // DetailExActivity receives the profile's class name and object id rather than the
                // object itself.
                intent.putExtra("detailParams", new String[] {profile.getClassName(), profile.getObjectId()});
                TopViewActivity.this.startActivity(intent);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void access(){
        Intent intent = new Intent(this.getBaseContext(), ExhibitionActivity.class);
        // Uses the same two-element parameter array as the tiles, with the category code from
        // Utility.
        intent.putExtra("exhibitionParams", new String[] { traderObjectId, "アクセス" });
        intent.putExtra("categoryCodes", new String[] { Utility.accessCode });
        this.startActivity(intent);
    }

    protected void settings(){
        Intent intent = new Intent(this.getBaseContext(), SettingsActivity.class);
        // Settings, like the stamp screen, is started with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    //Utility
    private Boolean isShareAppInstall (String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException when no package with that name is
            // installed, which becomes false.
            getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void makeToast(final String message, final int duration) {
        // Uses this activity as context; callers run on the main thread, directly or through the
        // UI executor.
        Toast.makeText(this, message, duration).show();
    }
}
