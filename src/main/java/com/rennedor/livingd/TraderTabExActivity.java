/*
 * Builds the trader posting screen as nine swipeable tabs. After the parent activity's setup, it
 * gives the pager an adapter that returns one fragment and one Japanese title for each position
 * from 0 to 8, then binds the tab strip to that pager. getItem and getPageTitle must keep the same
 * position order, because the strip shows the title and the pager shows the fragment for the same
 * index.
 */
package com.rennedor.livingd;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

public class TraderTabExActivity extends TraderTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pager and tab lookups below depend on the layout being set by this point, and this
		// class sets none itself.
		super.onCreate(savedInstanceState);

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				if(position == 0) {
					return new TraderPostEventExFragment();
				}else if(position == 1){
					return new TraderPostGalleryFragment();
				}else if(position == 2) {
					return new TraderPostHouseNaviFragment();
				}else if(position == 3) {
					return new TraderPostLandNaviFragment();
				}else if(position == 4) {
					return new TraderPostCouponFragment();
				}else if(position == 5) {
					return new TraderPostExhibitionFragment();
				}else if(position == 6) {
					return new TraderPostStaffIntroductionFragment();
				}else if(position == 7) {
					return new TraderPostQAFragment();
				}else if(position == 8) {
					return new TraderProfileFragment();
				}else {
					return null;
				}
			}

			@Override
			public int getCount() {
				// Must match the positions handled in getItem (0 to 8); a larger count would make
				// the pager request a position for which getItem returns null.
				return 9;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				if(position == 0) {
					return "イベント";
				}else if(position == 1){
					return "ギャラリー";
				}else if(position == 2) {
					return "建売住宅";
				}else if(position == 3) {
					return "建築用地";
				}else if(position == 4) {
					return "クーポン";
				}else if(position == 5) {
					return "アクセス";
				}else if(position == 6) {
					return "スタッフ紹介";
				}else if(position == 7) {
					return "住まいづくりQ&A";
				}else if(position == 8) {
					return "プロフィール";
				}else {
					return "";
				}
			}
		});

		PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
		// Bound after setAdapter so the strip can read each tab's label from getPageTitle.
		tabs.setViewPager(pager);
	}
}
