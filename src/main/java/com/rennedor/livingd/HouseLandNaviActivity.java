/*
 * Shows two swipeable tabs for one trader, a house list and a land list, under a toolbar titled
 * from the launching intent. onCreate reads the trader id and title, then attaches the pager
 * adapter and tab strip; each page fragment receives the trader id in its arguments.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class HouseLandNaviActivity extends AppCompatActivity {

    private String traderObjectId;
    private String title;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_land_navi);
        Intent intent = getIntent();
        // Index 0 is the trader object id and index 1 the toolbar title; without this extra both
        // stay null.
        if (intent != null && intent.hasExtra("houseLandNaviParams")) {
            String[] houseLandNaviParams = intent.getStringArrayExtra("houseLandNaviParams");
            traderObjectId = houseLandNaviParams[0];
            title = houseLandNaviParams[1];
        }
        ViewPager pager = findViewById(R.id.pager);
        // Fragments are built later in getItem, which reads traderObjectId at that time, so it
        // must be set before pages are created.
        pager.setAdapter(new HouseLandNaviAdapter(getSupportFragmentManager()));
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);

        tabs.setViewPager(pager);

        // setup toolbar
        toolbar = findViewById(R.id.toolbarHouseLandNavi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    private class HouseLandNaviAdapter extends FragmentPagerAdapter {

        /**
         * Tab labels; the list size also fixes the page count at two.
         */
        private List<String> navis = new ArrayList<>();

        public HouseLandNaviAdapter(FragmentManager fm) {
            super(fm);
            navis.add("いえナビ");
            navis.add("とちナビ");
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the house list; every other position, in practice 1, is the land list.
            if (position == 0) {
                HouseNaviFragment houseNaviFragment = new HouseNaviFragment();
                Bundle bundle = new Bundle();
                // traderObjectIdを渡す
                bundle.putString("traderObjectId", traderObjectId);
                houseNaviFragment.setArguments(bundle);
                return houseNaviFragment;
            } else {
                LandNaviFragment landNaviFragment = new LandNaviFragment();
                Bundle bundle = new Bundle();
                // traderObjectIdを渡す
                bundle.putString("traderObjectId", traderObjectId);
                landNaviFragment.setArguments(bundle);
                return landNaviFragment;
            }
        }

        @Override
        public int getCount() {
            return navis.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return navis.get(position);
        }
    }
}
