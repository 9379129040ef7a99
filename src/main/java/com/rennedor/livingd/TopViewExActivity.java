/*
 * Configures the parent TopViewActivity's top menu for fifteen fixed entries, each identified by
 * its position from 0 to 14. setupNewMarkKeyList and setupNewMarkHideStatusList fill arrays
 * indexed by position. setButtonEvent attaches one click handler per position that calls
 * writeLastAccessTime and opens the matching screen with extras. getUpdateInfo queries the newest
 * item for a position and passes its update date to setUpdateInformation and setNewMark. The same
 * index selects the key, the flag, the listener and the query, so the per-position lists must stay
 * in the same order; most other overrides only forward to the parent.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

public class TopViewExActivity extends TopViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setupNewMarkHideStatusList(){
		// Fifteen flags, one per menu position 0 to 14, all set to true; the length must match
		// newMarkKeyList so that each index has a flag.
		newMarkHideStatusList = new boolean[]{true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
	}
	
	@Override
	protected void setupNewMarkKeyList(){
		// Keys are listed in menu-position order and repeat the categoryCodes array in
		// getUpdateInfo entry for entry; reordering one list without the other pairs a position
		// with the wrong key.
		newMarkKeyList = new String[]{"livingd_event_tour","livingd_event_campus","livingd_event_kurasuplus","livingd_event_homeowner","livingd_gallery_cafe","livingd_gallery_topics","livingd_gallery_construction","livingd_navi","livingd_gallery_homeowner","livingd_gallery_voice","livingd_staff","livingd_qanda","livingd_stamp","livingd_coupon","livingd_clip"};

	}
	
	@Override
	protected void setupSeparatorBar(SwipeViewForContentsMenu swipeViewForContentsMenu) {
		super.setupSeparatorBar(swipeViewForContentsMenu);
	}

	@Override
	protected void setupCommunicateButtons() {
		super.setupCommunicateButtons();
	}
	
	@Override
	protected void setupToolbarButtons() {
		super.setupToolbarButtons();
	}
	
	@Override
	protected void setupToolbarBackgroundColor(){
		super.setupToolbarBackgroundColor();
	}

	@Override
	protected void setButtonEvent(TextView contentsMenuLabel ,final int index) {
		if(index==0){
			// Event screens receive a two-element params array of trader id and display title,
			// plus a single category code; positions 1 to 3 follow the same shape with their own
			// title and code.
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), EventActivity.class);
					intent.putExtra("eventParams", new String[]{traderObjectId,"住まいの見学会"});
					intent.putExtra("categoryCodes", new String[]{"livingd_event_tour"});
					startActivity(intent);
				}
			});
		}
		if(index==1){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), EventActivity.class);
					intent.putExtra("eventParams", new String[]{traderObjectId,"家づくりキャンパス"});
					intent.putExtra("categoryCodes", new String[]{"livingd_event_campus"});
					startActivity(intent);
				}
			});
		}
		if(index==2){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), EventActivity.class);
					intent.putExtra("eventParams", new String[]{traderObjectId,"暮らすクラス"});
					intent.putExtra("categoryCodes", new String[]{"livingd_event_kurasuplus"});
					startActivity(intent);
				}
			});
		}
		if(index==3){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), EventActivity.class);
					intent.putExtra("eventParams", new String[]{traderObjectId,"ホームオーナー"});
					intent.putExtra("categoryCodes", new String[]{"livingd_event_homeowner"});
					startActivity(intent);
				}
			});
		}
		if(index==4){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					// Positions 4, 5, 8 and 9 open GalleryActivity with the same
					// params-plus-one-code shape under the "galleryParams" key.
					Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
					intent.putExtra("galleryParams", new String[]{traderObjectId,"カフェ"});
					intent.putExtra("categoryCodes", new String[]{"livingd_gallery_cafe"});
					startActivity(intent);
				}
			});
		}
		if(index==5){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
					intent.putExtra("galleryParams", new String[]{traderObjectId,"TOPICS"});
					intent.putExtra("categoryCodes", new String[]{"livingd_gallery_topics"});
					startActivity(intent);
				}
			});
		}
		if(index==6){ // goes to pagemenu activity.
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), PageMenuActivity.class);
					intent.putExtra("pageMenuParams", new String[]{traderObjectId,"施工ギャラリー"});
					// The single menu key "livingd_gallery_construction" is split here into three
					// sub-category codes, and fragmentClassNames has one entry per code, so both
					// arrays must keep the same length and order.
					intent.putExtra("categoryCodes", new String[]{"livingd_gallery_construction_newhouse","livingd_gallery_construction_reinnovation","livingd_gallery_construction_shop"});
					intent.putExtra("fragmentClassNames", new String[]{"Gallery","Gallery","Gallery"});
					startActivity(intent);
				}
			});
		}
		if(index==7){ // goes to pagemenu activity.
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), PageMenuActivity.class);
					intent.putExtra("pageMenuParams", new String[]{traderObjectId,"いえとちナビ"});
					intent.putExtra("categoryCodes", new String[]{"livingd_navi_land","livingd_navi_house"});
					// The object ids pair by position with categoryCodes and fragmentClassNames:
					// element 0 of each describes the first page and element 1 the second.
					intent.putExtra("categoryObjectIds", new String[]{"kJbF98mhXS","effHGbs8mP"});
					intent.putExtra("fragmentClassNames", new String[]{"LandNavi","HouseNavi"});
					startActivity(intent);
				}
			});
		}
		if(index==8){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
					intent.putExtra("galleryParams", new String[]{traderObjectId,"ホームオーナー"});
					intent.putExtra("categoryCodes", new String[]{"livingd_gallery_homeowner"});
					startActivity(intent);
				}
			});
		}
		if(index==9){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), GalleryActivity.class);
					intent.putExtra("galleryParams", new String[]{traderObjectId,"お客様の声"});
					intent.putExtra("categoryCodes", new String[]{"livingd_gallery_voice"});
					startActivity(intent);
				}
			});
		}
		if(index==10){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), StaffIntroductionActivity.class);
					intent.putExtra("staffIntroductionParams", new String[]{traderObjectId,"スタッフ紹介"});
					// The office id collection is copied into an array when the user taps, so the
					// screen gets whatever Utility.officeObjectIds holds at that moment.
					intent.putExtra("officeObjectIds", Utility.officeObjectIds.toArray(new String[0]));
					startActivity(intent);
				}
			});
		}
		if(index==11){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), QACategoryActivity.class);
					intent.putExtra("qaCategoryParams", new String[]{traderObjectId,"住まいづくりQ&A"});
					intent.putExtra("categoryCodes", new String[]{"livingd_qanda_building","livingd_qanda_fund","livingd_qanda_realestate","livingd_qanda_shop","livingd_qanda_reinnovation","livingd_qanda_etc"});
					startActivity(intent);
				}
			});
		}
		if(index==12){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), StampExActivity.class);
					// Only this entry adds FLAG_ACTIVITY_NEW_TASK and passes no trader id or
					// title.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
				}
			});
		}
		if(index==13){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), CouponActivity.class);
					intent.putExtra("couponParams", new String[]{traderObjectId,"クーポン"});
					startActivity(intent);
				}
			});
		}
		if(index==14){
			contentsMenuLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeLastAccessTime(index);
					Intent intent = new Intent(getBaseContext(), ClipActivity.class);
					// Passes no extras at all, unlike the coupon entry above, which sends trader
					// id and title.
					startActivity(intent);
				}
			});
		}
	}

	public void onClick_communicate_message(View view) {
		super.onClick_communicate_message(view);
	}
	
	public void onClick_communicate_telephone(View view) {
		super.onClick_communicate_telephone(view);
	}
	
	public void onClick_communicate_mail(View view) {
		super.onClick_communicate_mail(view);
	}
	
	public void onClick_toolbar_01(View view){
		super.onClick_toolbar_01(view);
	}
	public void onClick_toolbar_02(View view){
		super.onClick_toolbar_02(view);
	}
	public void onClick_toolbar_03(View view){
		super.onClick_toolbar_03(view);
	}
	public void onClick_toolbar_04(View view){
		super.onClick_toolbar_04(view);
	}
	
	protected void updateInformation(){
		super.updateInformation();
	}

	/**
	 * classNames and categoryCodes are indexed by the same position as the menu, so index must be
	 * 0 to 14; any other value throws ArrayIndexOutOfBoundsException at the lookups below. For
	 * example, index 6 gives "PageMenu" with "livingd_gallery_construction" and takes the
	 * three-code gallery branch.
	 */
	protected void getUpdateInfo(final int index) {
		String[] classNames = new String[]{"Event","Event","Event","Event","Gallery","Gallery","PageMenu","PageMenu","Gallery","Gallery","PageMenu","QuestionAnswer","Stamp","Coupon","Pocket"};
		String[] categoryCodes = new String[]{"livingd_event_tour","livingd_event_campus","livingd_event_kurasuplus","livingd_event_homeowner","livingd_gallery_cafe","livingd_gallery_topics","livingd_gallery_construction","livingd_navi","livingd_gallery_homeowner","livingd_gallery_voice","livingd_staff","livingd_qanda","livingd_stamp","livingd_coupon","livingd_clip"};
		final String className = classNames[index];
		// The trader filter is built for every index but is used only by the QuestionAnswer and
		// Coupon branches, which nest it as a subquery.
		ParseQuery traderQuery = new ParseQuery("Trader");
		traderQuery.whereEqualTo("objectId", traderObjectId);
		ParseQuery sourceQuery = null;

		switch(className){
		case "Event":
			getLatestEvent(index,categoryCodes[index]);
			break;
		case "Gallery":
			getLatestGallery(index,categoryCodes[index]);
			break;
		// Positions 6, 7 and 10 map to "PageMenu", but only the construction and navi codes have a
		// branch; position 10 with "livingd_staff" matches neither, so no update info is requested
		// for it.
		case "PageMenu":
			String categoryCode = categoryCodes[index];
			if(categoryCode.equals("livingd_gallery_construction")){
				getLatestGalleryPageMenu(index,new String[]{"livingd_gallery_construction_newhouse","livingd_gallery_construction_reinnovation","livingd_gallery_construction_shop"});
			}else if(categoryCode.equals("livingd_navi")){ // In case of "livingd_navi".
				getLatestNavi(index);
			}
			break;
		case "QuestionAnswer":
			// Newest QuestionAnswer row belonging to the trader, ordered by updatedAt descending
			// so that getFirstInBackground returns the latest one.
			sourceQuery = new ParseQuery<ParseObject>(className);
			sourceQuery.whereMatchesQuery("trader", traderQuery);
			sourceQuery.addDescendingOrder("updatedAt");
			sourceQuery.getFirstInBackground()
			.onSuccess(new Continuation<ParseObject, Void>(){
			 @Override
			 public Void then(Task<ParseObject> task) throws Exception{
				 Date updatedDate = task.getResult().getUpdatedAt();
				 setUpdateInformation(index,getUpdateInfoText(updatedDate));
				 setNewMark(index,updatedDate);
				 return null;
			 };
			},Task.UI_THREAD_EXECUTOR);
			break;
		case "Coupon":
			// Coupons link to offices rather than to the trader, so this two-level subquery
			// matches coupons whose office belongs to the trader.
			ParseQuery officeQuery = new ParseQuery("Office");
			officeQuery.whereMatchesQuery("trader", traderQuery);
			
			sourceQuery = new ParseQuery<ParseObject>(className);
			sourceQuery.whereMatchesQuery("office", officeQuery);
			sourceQuery.addDescendingOrder("updatedAt");
			// Only coupons that are not deleted and are marked valid count toward the latest
			// update date.
			sourceQuery.whereEqualTo("deleted", false);
			sourceQuery.whereEqualTo("validation", true);
			sourceQuery.getFirstInBackground()
			.onSuccess(new Continuation<ParseObject, Void>(){
			 @Override
			 public Void then(Task<ParseObject> task) throws Exception{
				 Date updatedDate = task.getResult().getUpdatedAt();
				 setUpdateInformation(index,getUpdateInfoText(updatedDate));
				 setNewMark(index,updatedDate);
				 return null;
			 };
			},Task.UI_THREAD_EXECUTOR);
			break;
		// Positions 12 ("Stamp") and 14 ("Pocket") land here and request nothing.
		default:
			break;
		}
	}
	
	protected void getLatestObject(final int index, final ParseQuery query){
		super.getLatestObject(index, query);
	}
	
	protected void getLatestEvent(final int index, String categoryCode){
		super.getLatestEvent(index, categoryCode);
	}
	
	
	protected void getLatestGallery(final int index, String categoryCode){
		super.getLatestGallery(index, categoryCode);
	}
	
	protected void getLatestGalleryPageMenu(final int index, String[] categoryCodes){
		super.getLatestGalleryPageMenu(index, categoryCodes);
	}
	
	protected void getLatestNavi(final int index){
		super.getLatestNavi(index);
	}
	
	/**
	 * Returns the parent's Task unchanged, so a caller can chain continuations onto the lookup's
	 * result.
	 */
	protected Task<ParseObject> getLatestHouseNavi(final int index, String categoryCode) {
		return super.getLatestHouseNavi(index, categoryCode);
	}

	protected Task<ParseObject> getLatestLandNavi(final int index, String categoryCode) {
		return super.getLatestLandNavi(index, categoryCode);
	}
	
	protected void message(){
		super.message();
	}
}
