/*
 * Shows one gallery tab per category for a single trader. The intent supplies the trader's object
 * id and the title, plus the category codes to show. The pager adapter looks those categories up
 * on construction, orders them by "order", and builds a GalleryFragment for each tab from the
 * trader id and the category code. A tab strip labels the tabs with the category names.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstructionGalleryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String traderObjectId;
    private String title;
    private String[] categoryCodes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_construction_gallery);

        //引数
        Intent intent = getIntent();
        // params[0] is the trader's object id and params[1] the toolbar title; without this extra,
        // both stay null.
        if (intent != null && intent.hasExtra("constructionGalleryParams")) {
            String[] params = intent.getStringArrayExtra("constructionGalleryParams");
            traderObjectId = params[0];
            title = params[1];
        }

        // The pager adapter passes these codes to Arrays.asList, which needs a non-null array, so
        // this extra has to be present.
        if (intent != null && intent.hasExtra("categoryCodes")) {
            categoryCodes = intent.getStringArrayExtra("categoryCodes");
        }

        //ViewPager
        ViewPager pager = findViewById(R.id.pager);
        // The adapter is built after both extras are read because its constructor uses
        // categoryCodes and its fragments use traderObjectId.
        pager.setAdapter(new ConstructionGalleryAdapter(getSupportFragmentManager()));

        //PagerSlidingTabStrip
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        //ツールバー
        toolbar = findViewById(R.id.toolbarConstructionGallery);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }

    //アダプター
    private class ConstructionGalleryAdapter extends FragmentPagerAdapter {

        /**
         * The order of the query results fixes the tab order, and getItem, getCount and
         * getPageTitle all index this list.
         */
        List<ParseObject> categories = new ArrayList<>();

        public ConstructionGalleryAdapter(FragmentManager fm) {
            super(fm);

            List<String> codes = Arrays.asList(categoryCodes);
            ParseQuery<ParseObject> categoriesQuery = Utility.categoryQuery();
            categoriesQuery.whereContainedIn("code", codes);
            categoriesQuery.addAscendingOrder("order");
            // find() waits for the server while the adapter is being built in onCreate. If it
            // throws, the list is emptied and the pager shows no tabs.
            try {
                categories = categoriesQuery.find();
            } catch (ParseException e) {
                categories.clear();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the trader id and one category code in "galleryParams".
            String code = categories.get(position).getString("code");
            String[] params = new String[]{traderObjectId, code};

            //フラグメント
            GalleryFragment fragment = new GalleryFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArray("galleryParams", params);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getString("name");
        }
    }
}
