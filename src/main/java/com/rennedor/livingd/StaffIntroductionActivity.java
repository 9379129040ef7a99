/*
 * Shows a tabbed pager with one page of staff introductions for each validated office of a single
 * trader. The trader id and toolbar title come from the launching intent, along with an optional
 * list of office ids that selects which offices appear and in what order. Those fields must be
 * read before OfficeAdapter is built, because its constructor queries with them. The query runs
 * synchronously in that constructor, so the tab set is fixed before the adapter is attached to the
 * pager and the tab strip.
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
import java.util.List;

public class StaffIntroductionActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private String[] officeObjectIds = null;
    private String title;

    private String traderObjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_introduction);

        Intent intent = getIntent();
        // The array is read by position: [0] is the trader id and [1] is the toolbar title. If the
        // extra is absent, both stay null.
        if (intent != null && intent.hasExtra("staffIntroductionParams")) {
            String[] params = intent.getStringArrayExtra("staffIntroductionParams");

            traderObjectId = params[0];
            title = params[1];
        }
        // This extra is optional. When it is absent, every matching office is shown in the order
        // the query returns them.
        if (intent != null && intent.hasExtra("officeObjectIds")) {
            officeObjectIds = intent.getStringArrayExtra("officeObjectIds");
        }

        ViewPager viewPager = findViewById(R.id.pager);
        // This must come after the intent is read, because the adapter's constructor queries with
        // traderObjectId and officeObjectIds.
        FragmentPagerAdapter adapter = new OfficeAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);

        // Navigation bar.
        toolbar = findViewById(R.id.toolbarStaffIntroduction);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
    }


    private class OfficeAdapter extends FragmentPagerAdapter {

        private List<ParseObject> offices = new ArrayList<>();

        public OfficeAdapter(FragmentManager fm) {
            super(fm);

            // Offices must belong to this trader, and the trader must also be validated and not
            // deleted.
            ParseQuery<ParseObject> traderQuery = ParseQuery.getQuery("Trader");
            traderQuery.whereEqualTo("objectId", traderObjectId);
            traderQuery.whereEqualTo("deleted", false);
            traderQuery.whereEqualTo("validation", true);

            ParseQuery<ParseObject> officesQuery = ParseQuery.getQuery("Office");
            officesQuery.whereEqualTo("validation", true);
            officesQuery.whereMatchesQuery("trader", traderQuery);

            try {
                // find() blocks until the server answers, so the offices are known before getCount
                // is first asked.
                List<ParseObject> resultList = officesQuery.find();
                if (officeObjectIds != null) {
                    // Keep only the requested offices, in the requested order.
                    List<ParseObject> orderedList = new ArrayList<>();
                    // The outer loop runs over the requested ids, so the order follows the
                    // request. Example: ids {B, A} against results [A, B, C] gives [B, A]. Ids
                    // with no match are dropped, and a duplicated id adds the same office twice.
                    for (String officeObjectId : officeObjectIds) {
                        for (ParseObject office : resultList) {
                            if (officeObjectId.equals(office.getObjectId())) {
                                orderedList.add(office);
                                break;
                            }
                        }
                    }
                    offices = orderedList;
                } else {
                    offices = resultList;
                }
            } catch (ParseException e) {
                // A failed query leaves the pager with zero tabs.
                offices.clear();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment reads these arguments by position: [0] is the trader id and [1] is the
            // office id.
            String objectId = offices.get(position).getObjectId();
            String[] params = {traderObjectId, objectId};

            Fragment fragment = new StaffIntroductionFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArray("params", params);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return offices.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab label is the office's "name" field.
            return offices.get(position).getString("name");
        }
    }
}
