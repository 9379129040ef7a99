/*
 * Builds a tabbed screen for one trader, with one tab per category code from the Intent. Each
 * tab's fragment type comes from the entry at the same index of fragmentClassNames. onCreate reads
 * the extras before creating the adapter, because the adapter's constructor queries Parse for the
 * names of those codes and its methods index categoryCodes directly. Every fragment gets the
 * trader's objectId, and gallery tabs also get their category code.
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
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tab per category code. "fragmentClassNames" is parallel to "categoryCodes" and picks the
 * fragment of each tab: "Gallery", "HouseNavi" or "LandNavi".
 */
public class PageMenuActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String traderObjectId;
    private String title;
    /**
     * Empty by default, so without the extra the pager has no tabs.
     */
    private String[] categoryCodes = new String[0];
    private String[] fragmentClassNames = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_menu);

        //引数
        Intent intent = getIntent();
        // Without this extra, traderObjectId and title stay null and are passed on as they are.
        if (intent != null && intent.hasExtra("pageMenuParams")) {
            // {trader objectId, screen title}
            String[] params = intent.getStringArrayExtra("pageMenuParams");
            traderObjectId = params[0];
            title = params[1];
        }
        if (intent != null && intent.hasExtra("categoryCodes")) {
            categoryCodes = intent.getStringArrayExtra("categoryCodes");
        }
        if (intent != null && intent.hasExtra("fragmentClassNames")) {
            fragmentClassNames = intent.getStringArrayExtra("fragmentClassNames");
        }

        //ViewPager
        ViewPager pager = findViewById(R.id.pager);
        // The adapter must be created after the extras are read, since its constructor builds its
        // query from categoryCodes.
        pager.setAdapter(new PageMenuAdapter(getSupportFragmentManager()));

        //PagerSlidingTabStrip
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        //ツールバー
        toolbar = findViewById(R.id.toolbarPageMenu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    //アダプター
    private class PageMenuAdapter extends FragmentPagerAdapter {

        /** Category name by code, for the tab titles. */
        private Map<String, String> names = new HashMap<>();

        public PageMenuAdapter(FragmentManager fm) {
            super(fm);

            ParseQuery<ParseObject> categoriesQuery = Utility.categoryQuery();
            categoriesQuery.whereContainedIn("code", Arrays.asList(categoryCodes));
            try {
                // find() blocks until the query returns. On a ParseException the tabs show the
                // codes instead of the names.
                List<ParseObject> categories = categoriesQuery.find();
                for (ParseObject category : categories) {
                    names.put(category.getString("code"), category.getString("name"));
                }
            } catch (ParseException e) {
                names.clear();
            }
        }

        @Override
        public Fragment getItem(int position) {
            String code = categoryCodes[position];
            // A shorter fragmentClassNames makes the remaining tabs galleries. With three codes
            // and {"HouseNavi"}, tab 0 is HouseNavi and tabs 1 and 2 are galleries. An unknown
            // name also falls through to the gallery.
            String className = position < fragmentClassNames.length ? fragmentClassNames[position] : "Gallery";

            //フラグメント
            Fragment fragment;
            Bundle bundle = new Bundle();
            if (className.equals("HouseNavi")) {
                fragment = new HouseNaviFragment();
                // The navi fragments get only the trader; this tab's category code is not passed
                // to them.
                bundle.putString("traderObjectId", traderObjectId);
            } else if (className.equals("LandNavi")) {
                fragment = new LandNaviFragment();
                bundle.putString("traderObjectId", traderObjectId);
            } else {
                fragment = new GalleryFragment();
                bundle.putStringArray("galleryParams", new String[]{traderObjectId, code});
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // One tab per code; fragmentClassNames does not affect the count.
            return categoryCodes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String name = names.get(categoryCodes[position]);
            // A code missing from the query result, or every code after a failed query, is shown
            // as the raw code.
            return name != null ? name : categoryCodes[position];
        }
    }
}
