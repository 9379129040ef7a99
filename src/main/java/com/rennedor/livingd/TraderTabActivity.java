/*
 * Shows the trader's posting screens as ten swipeable tabs under a toolbar. A FragmentPagerAdapter
 * creates each page's fragment by position and supplies its tab title. PagerSlidingTabStrip then
 * draws the tabs from that adapter.
 */
package com.rennedor.livingd;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

public class TraderTabActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trader_tab);

        // Initialize the ViewPager
        ViewPager viewPager = findViewById(R.id.pager);

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem, getCount and getPageTitle must agree: each position from 0 to 9 maps to
                // one fragment and one title, and position 8 is TraderPostQAFragment.
                if (position == 0) {
                    return new TraderPostEventExFragment();
                } else if (position == 1) {
                    return new TraderPostGalleryFragment();
                } else if (position == 2) {
                    return new TraderPostHouseNaviFragment();
                } else if (position == 3) {
                    return new TraderPostLandNaviFragment();
                } else if (position == 4) {
                    return new TraderPostArticleFragment();
                } else if (position == 5) {
                    return new TraderPostCouponFragment();
                } else if (position == 6) {
                    return new TraderPostExhibitionFragment();
                } else if (position == 7) {
                    return new TraderPostStaffIntroductionFragment();
                } else if (position == 8) {
                    return new TraderPostQAFragment();
                } else if (position == 9) {
                    return new TraderProfileFragment();
                }

                // No fragment is returned outside 0 to 9; getCount keeps the pager inside that
                // range.
                return null;
            }

            @Override
            public int getCount() {
                return 10;
            }

            @Override
            public CharSequence getPageTitle(int position) {

                if(position == 0){
                    return "イベント";
                }if(position == 1){
                    return "ギャラリー";
                }if(position == 2){
                    return "建売住宅";
                }if (position == 3){
                    return "建築用地";
                }if(position == 4){
                    return "記事";
                }if(position == 5){
                    return "クーポン";
                }if(position == 6){
                    return "展示場";
                }if(position == 7){
                    return "スタッフ紹介";
                }if(position == 8){
                    return "住まいづくりQ&A";
                }if(position == 9){
                    return "プロフィール";
                }

                // Positions outside 0 to 9 get an empty title.
                return "";
            }
        };
        viewPager.setAdapter(adapter);

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        // Called after setAdapter so the strip can read the page count and titles from the
        // adapter.
        tabs.setViewPager(viewPager);

        //ToolBar
        toolbar = findViewById(R.id.toolbarTraderTab);
        // The toolbar must be set as the support action bar before getSupportActionBar returns it
        // for the title.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("プロユーザー");
    }
}
