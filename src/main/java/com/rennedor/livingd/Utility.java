/*
 * Static helpers shared by the app's screens. They cover fixed settings and Parse category code
 * lists, postal-code checks and address lookups through the Android Geocoder, and syncing a
 * trader's "areas" relation with a chosen set. They also build the user's category menu, link the
 * logged-in user's Profile to the device installation, and validate forms by setting errors on
 * EditText fields. Each Geocoder helper comes in a plain form and a Bolts Task form; both forms
 * run the lookup on the calling thread. The Task forms hand back an already completed task and
 * fail in cases where the plain forms return false or an empty list.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.EditText;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 汎用的なUtilityメソッドを提供します
 */
public final class Utility{

	/** アプリケーション名 */
	public static final String APP_NAME = "livingd";

	/** AppID名 */
	public static final String APP_ID = "com.rennedor.livingd";

	/** 共通のメール送信先 */
	public static final String COMMON_MAIL = "info_form@builder.example";

	/** 共通の電話番号 */
	public static final String COMMON_TEL = "0000000000";

	/** 共通のホームページのURL */
	public static final String COMMON_URL = "http://builder.example";

	/** コンテンツメニュー表個数 */
	public static final int CONTENTS_MENU_COUNT = 15;
	/** グリッドのコンテンツメニュー表個数 */
	public static final int GRID_CONTENTS_MENU_COUNT = 9;

	/** 表示策しておくイベントの保持月数 */
	public static final int EVENT_RETENSION_PERIOD_MONTHS = 0;

	/** 表示順 */
	public static final EventOrder EVENT_ORDER = EventOrder.Ascending;

	/** カテゴリのメニューの開始 */
	public static final int CATEGORY_START = 10001;

	/** カテゴリのメニューの最後 */
	public static final int CATEGORY_END = 11000;

	/** TraderのオブジェクトID */
	public static final String TRADER_OBJECT_ID = "RYEX6tk6k3";

	/** トップ画面レイアウトID */
	public static final int TOP_VIEW_LAYOUT = R.layout.activity_top_view;

	/** トップ画面表示クラス */
	public static final Class<?> TOP_VIEW_CLASS = TopViewExActivity.class;

	/** 詳細画面のメニュー */
	public static final int DETAIL_MENU_ID = R.menu.menu_detail_ex;

	/** ハッシュタグ */
	public static final String HASH_TAG = "#LivingD #SampleHome";

	/** 設定可能な画像数 */
	public final static int PICTURE_COUNT = 4;

	/** イベントチャンネル */
	public static List<String> eventCodes = Arrays.asList(
			"livingd_event_tour",
			"livingd_event_campus",
			"livingd_event_kurasuplus",
			"livingd_event_homeowner");

	/** 建売住宅チャンネル */
	public static String houseNaviCode = "livingd_navi_house";

	/** 建築用地チャンネル */
	public static String landNaviCode = "livingd_navi_land";

	/** アクセスチャンネル */
	public static String accessCode = "livingd_access";

	/** 有効にするチャンネル */
	public static List<String> notifyChannels = Arrays.asList(
			"livingd_event_tour",
			"livingd_event_campus",
			"livingd_event_kurasuplus",
			"livingd_event_homeowner",
			"livingd_gallery_topics",
			"livingd_gallery_voice",
			"livingd_gallery_cafe",
			"livingd_gallery_homeowner",
			"livingd_staff",
			"livingd_coupon",
			"livingd_gallery_construction_newhouse",
			"livingd_gallery_construction_reinnovation",
			"livingd_gallery_construction_shop",
			"livingd_navi_house",
			"livingd_navi_land",
			"livingd_qanda_building",
			"livingd_qanda_fund",
			"livingd_qanda_realestate",
			"livingd_qanda_shop",
			"livingd_qanda_reinnovation",
			"livingd_qanda_etc");

	/** 投稿可能なイベントのカテゴリコード */
	public static List<String> traderPostEventCodes = Arrays.asList("livingd_event_tour");

	/** 投稿可能なイベントのカテゴリコード(拡張版) */
	public static List<String> traderPostEventExCodes = Arrays.asList(
			"livingd_event_tour", 
			"livingd_event_campus", 
			"livingd_event_kurasuplus", 
			"livingd_event_homeowner");

	/** 投稿可能なポケハウジングギャラリーのカテゴリコード */
	public static List<String> traderPostGalleryRennedorCodes = Arrays.asList("custom_house", "reform");

	/** 投稿可能なギャラリーのカテゴリコード */
	public static List<String> traderPostGalleryCodes = Arrays.asList(
			"livingd_gallery_topics",
			"livingd_gallery_voice",
			"livingd_gallery_cafe",
			"livingd_gallery_homeowner",
			"livingd_gallery_construction_newhouse",
			"livingd_gallery_construction_reinnovation",
			"livingd_gallery_construction_shop");

	/** 投稿可能な便利情報のカテゴリコード */
	public static List<String> traderPostArticleCodes = Arrays.asList(
			"pockehousing_design_site",		// 敷地探しのポイント
			"pockehousing_design_weather",	// 気候の特性
			"pockehousing_design_living");	// 生活環境の整え方

	/** 投稿可能なアクセスのカテゴリコード */
	public static List<String> traderPostExhibitionCodes = Arrays.asList("livingd_access");

	/** 投稿可能な建売住宅のカテゴリコード */
	public static List<String> traderPostHouseNaviCodes = Arrays.asList("livingd_navi_house");

	/** 投稿可能な建築用地のカテゴリコード */
	public static List<String> traderPostLandNaviCodes = Arrays.asList("livingd_navi_land");

	/** 投稿可能なスタッフ紹介のカテゴリコード */
	public static List<String> traderPostStaffIntroductionCodes = Arrays.asList("livingd_staff");

	/** 投稿可能なQ&Aのカテゴリコード */
	public static List<String> traderPostQandACodes = Arrays.asList(
			"livingd_qanda_building",
			"livingd_qanda_fund",
			"livingd_qanda_realestate",
			"livingd_qanda_shop",
			"livingd_qanda_reinnovation",
			"livingd_qanda_etc");

	/** 投稿可能なクーポンのカテゴリコード */
	public static List<String> traderPostCouponCodes = Arrays.asList("livingd_coupon");

	/** 企業プロフィール編集可能なカテゴリコード */
	public static List<String> companyProfileCodes = Arrays.asList("livingd_company_profile");

	/** 編集可能な事業所コード */
	public static List<String> officeObjectIds = Arrays.asList("98dpTn05aZ", "I5dJXhDnfv", "Rz8kaliqHN", "r1mfuW6Bh3");

	/**
	 * 住所検索メソッド<br>
	 * 7桁の郵便番号が正しいかを検索し、
	 * リストの空判定による真偽値を返します。
	 *
	 * 	 [注意]<br>
	 *   メインスレッドで行わないでください
	 *
	 * @param context コンテキスト
	 * @param zipcodeStr 7桁の郵便番号（不正な郵便番号などでもエラーを起こさない）
	 * @return true　存在する / false 存在しない
	 */
	public static boolean isCorrectZipcode(Context context, String zipcodeStr) {

		// 7桁であるか、数値であるかを判別
		if (zipcodeStr.length() != 7 || isNumber(zipcodeStr) == false) {
			// Rejects input before any lookup: the length must be exactly 7 and Integer.parseInt
			// must accept the text, so "123456" and "123-4567" return false. A null string throws
			// from length() instead.
			return false;
		}

		// Geocoderの生成
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		try {
			// Asks for at most one match, because only whether any address exists matters; the
			// call blocks until the geocoding backend answers.
			List<Address> addresses = geocoder.getFromLocationName(zipcodeStr, 1);
			return !addresses.isEmpty();
		} catch (Exception e) {
			// A failure from the lookup, such as an I/O or argument error, counts as "not found".
			return false;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * 住所検索メソッド<br>
	 * 7桁の郵便番号が正しいかを検索し、
	 * リストの空判定による真偽値を返します。<br>
	 *
	 * [注意]<br>
	 * メインスレッドで行わないでください
	 *
	 * @param context コンテキスト
	 * @param zipcodeStr 7桁の郵便番号（不正な郵便番号などでもエラーを起こさない）
	 * @return Taskの結果がtrueの場合は存在する、falseの場合は存在しない<br>
	 *           不正な郵便番号や検索に失敗した場合はエラーになる<br>
	 */
	public static Task<Boolean> isCorrectZipcodeTask(Context context, String zipcodeStr) {

		// The source is completed on every path before the method returns, so callers always get a
		// finished task.
		TaskCompletionSource<Boolean> taskCompletion = new TaskCompletionSource<Boolean>();

		// 7桁であるか、数値であるかを判別
		if (zipcodeStr.length() != 7 || isNumber(zipcodeStr) == false) {
			// Input that fails the same 7-digit check as isCorrectZipcode gives a faulted task
			// holding a bare Exception instead of false.
			taskCompletion.setError(new Exception());
			return taskCompletion.getTask();
		}

		// Geocoderの生成
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocationName(zipcodeStr, 1);
			// True means at least one address matched; an empty list gives false, not an error.
			taskCompletion.setResult(addresses.isEmpty() == false);
		} catch (Exception e) {
			// The task keeps the original exception, so a caller can tell a lookup failure from a
			// code that simply has no match.
			taskCompletion.setError(e);
			return taskCompletion.getTask();
		}

		return taskCompletion.getTask();
	}

	/**
	 * 郵便番号から住所リストを求めます
	 * @param context
	 * @param zipcodeStr
	 * @param maxResult
	 * @return
	 * <br/><strong>[注意]</strong>　メインスレッドで行わないでください。<br/><br/>
	 */
	public static List<Address> addressListFromZipcode(Context context, String zipcodeStr, int maxResult){

		// Invalid input yields a new empty list, so callers can iterate the result without a null
		// check.
		if (zipcodeStr.length() != 7 || isNumber(zipcodeStr) == false) {
			return new ArrayList<Address>();
		}

		List<Address> addressList = new ArrayList<Address>();
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		try {
			// If the lookup throws, the empty list created above is kept as the result.
			addressList = geocoder.getFromLocationName(zipcodeStr, maxResult);
		} catch (Throwable e) {
			// 検索に失敗した場合は空のリストを返す
		} finally {
			// Returning inside finally means the caller gets a list even when the lookup failed;
			// in that case it is the empty default.
			return addressList;
		}
	}

	/**
	 * 郵便番号から住所リストを求めます
	 * @param context
	 * @param zipcodeStr
	 * @param maxResult
	 * @return Taskで返る結果が実際のリストになります。
	 */
	public static Task<List<Address>> addressListFromZipcodeTask(Context context, String zipcodeStr, int maxResult){

		// Same lookup as addressListFromZipcode, but bad input and lookup failures come back as a
		// faulted task instead of an empty list.
		TaskCompletionSource<List<Address>> taskCompletion = new TaskCompletionSource<List<Address>>();

		if (zipcodeStr.length() != 7 || isNumber(zipcodeStr) == false) {
			taskCompletion.setError(new Exception());
			return taskCompletion.getTask(); 
		}

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		try {
			// maxResult is passed to the Geocoder as its cap on results; the list may still be
			// empty.
			taskCompletion.setResult(geocoder.getFromLocationName(zipcodeStr, maxResult));
		} catch (Exception e) {
			taskCompletion.setError(e);
		}
		return taskCompletion.getTask();
	}

	/**
	 * Geocoding
	 * @param context
	 * @param locationNameStr
	 * @param maxResult
	 * @return Taskで返る結果が実際のリストになります。
	 */
	public static Task<List<Address>> geocodingTask(Context context, String locationNameStr, int maxResult) {

		// Same shape as addressListFromZipcodeTask but with no 7-digit check, so any free-text
		// place name can be looked up.
		TaskCompletionSource<List<Address>> taskCompletion = new TaskCompletionSource<List<Address>>();

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		try {
			taskCompletion.setResult(geocoder.getFromLocationName(locationNameStr, maxResult));
		} catch (Exception e) {
			taskCompletion.setError(e);
		}
		return taskCompletion.getTask();
	}

	/**
	 *	文字列において
	 *
	 *【argumentに渡した文字列が 数値 として読み取り可能となる値か】
	 *	をBoolで返します。
     *
     *	null、無文字はfalse
     *
	 *	@param argument　対象文字列
	 * 	@return true = 数値として成り立つ / false = 数値として不正、整数でない
	 */
	public static boolean isNumber(String argument){
		// Starts true and turns false only when parsing fails. "0123456" gives true and "12a4567"
		// gives false. null and "" also give false, because parseInt throws NumberFormatException
		// for both. Values beyond the int range, such as "12345678901", fail too.
		boolean status = true;
		try {
			Integer.parseInt(argument);
		} catch(NumberFormatException e) {
			status = false;
		}
		return status;
	}

	/**
	 * このアプリ用のTrader(Parse内カスタムオブジェクト定義)を取得します
	 * @return
	 */
	public static Task<ParseObject> getCurrentTrader(){
		//カレントユーザー取得
		ParseUser currentUser = ParseUser.getCurrentUser();

		// Both conditions must hold, so the task yields the fixed trader only when the current
		// user owns it; otherwise it fails instead of returning another trader.
		ParseQuery<ParseObject>q = new ParseQuery<ParseObject>("Trader");
		q.whereEqualTo("objectId", TRADER_OBJECT_ID);
		q.whereEqualTo("user", currentUser);
		return q.getFirstInBackground();
	}

	/**
	 * 渡されたTraderに紐づいているareaRelationを更新します
	 * @param trader 紐づけを行うTraderオブジェクト(Traderカスタムクラス)
	 */
	public static Task<Void> updateRelationTask(ParseObject trader, final List<ParseObject> saveAreas){

		// Areas are matched by their integer "code" field, in both this method and updateRelation.
		final ParseRelation<ParseObject> areaRelation = trader.getRelation("areas");

		// The current members are fetched in the background, and the diff below runs whether or
		// not that fetch failed. add and remove only queue pending changes on the trader; they
		// persist only when the trader is saved later.
		return areaRelation.getQuery().findInBackground().continueWithTask(new Continuation<List<ParseObject>, Task<Void>>() {
			@Override
			public Task<Void> then(Task<List<ParseObject>> task) throws Exception {

				List<ParseObject> areas = null;

				// A failed fetch leaves areas null, which sends it into the add-everything branch
				// below.
				if(task.isFaulted() == false) {
					areas = task.getResult();
				}

				// With no current members, every chosen area is added; if saveAreas is empty,
				// nothing changes.
				if (areas == null || areas.isEmpty()) {
					for (ParseObject saveArea : saveAreas) {
						areaRelation.add(saveArea);
					}
				} else {

					// Keyed by code, so a later object with the same code replaces an earlier one
					// and duplicates collapse to one entry per code.
					Map<Integer, ParseObject> areaMap = new HashMap<Integer, ParseObject>();
					for(ParseObject area : areas) {
						areaMap.put(area.getInt("code"), area);
					}

					Map<Integer, ParseObject> saveAreaMap = new HashMap<Integer, ParseObject>();
					for(ParseObject saveArea : saveAreas) {
						saveAreaMap.put(saveArea.getInt("code"), saveArea);
					}

					boolean update = true;
					// The skip test runs only when the list sizes match. For example, current
					// codes {1,2} against chosen {2,1} leave update false, while {1,2} against
					// {1,3} sets it true at key 2.
					if (areas.size() == saveAreas.size()) {

						update = false;
						for (int key : areaMap.keySet()) {
							if (saveAreaMap.containsKey(key) == false) {
								update = true;
								break;
							}
						}
					}

					if (update) {
						// Codes found only in the chosen set are added, codes found only in the
						// current set are removed, and shared codes are left alone. For example,
						// current {1,2} and chosen {2,3} add 3 and remove 1.
						List<ParseObject> addAreas = new ArrayList<ParseObject>();
						for (Map.Entry<Integer, ParseObject> entry : saveAreaMap.entrySet()) {
							if (areaMap.containsKey(entry.getKey()) == false) {
								addAreas.add(entry.getValue());
							}
						}

						List<ParseObject> removeAreas = new ArrayList<ParseObject>();
						for (Map.Entry<Integer, ParseObject> entry : areaMap.entrySet()) {
							if (saveAreaMap.containsKey(entry.getKey()) == false) {
								removeAreas.add(entry.getValue());
							}
						}

						// Additions and removals never share a code, so applying additions first
						// does not change the outcome.
						for (ParseObject addArea : addAreas) {
							areaRelation.add(addArea);
						}

						for (ParseObject removeArea : removeAreas) {
							areaRelation.remove(removeArea);
						}
					}
				}
				// Returning null completes the outer task with a null result once the edits are
				// queued.
				return null;
			}


		});
	}

	/**
	 * 渡されたTraderのareaRelationに地域を紐づけます
	 * @param trader 紐づけを行うTraderオブジェクト(Traderカスタムクラス)
	 */
	public static void updateRelation(ParseObject trader, List<ParseObject> saveAreas){

		// Blocking twin of updateRelationTask with the same diff; query.find() waits on the
		// network, so callers keep this off the main thread.
		ParseRelation<ParseObject> areaRelation = trader.getRelation("areas");

		// 現在のTraderが持つArea情報を問い合わせ
		ParseQuery<ParseObject> query = areaRelation.getQuery();

		List<ParseObject> areas = null;
		//Areaが紐づいているかどうかの確認
		try {
			// A failed query leaves areas null, so every chosen area is added as if the trader had
			// none.
			areas = query.find();
		} catch (Exception e) {
			//何もしない
		}

		// リストがそもそもない場合は全ての地域を追加する(Relationの登録)
		if(areas == null || areas.isEmpty()){
			for(ParseObject saveArea : saveAreas){
				areaRelation.add(saveArea);
			}

		// 現在のTraderが関連している一覧と、今開いた地域一覧との差を取る
		}else{
			// それぞれ直接比べることができないので、Mapに変換する
			Map<Integer, ParseObject> areaMap = new HashMap<Integer, ParseObject>();
			for(ParseObject area : areas){
				areaMap.put(area.getInt("code"), area);
			}
			// 保存対象の地域情報
			Map<Integer, ParseObject> saveAreaMap = new HashMap<Integer, ParseObject>();
			
			for(ParseObject saveArea : saveAreas){
				saveAreaMap.put(saveArea.getInt("code"), saveArea);
			}

			// 関連リレーション保存(チェックが変わった場合のみ)
			boolean updateFlag = true;

			// 地域のリスト数とAreaリスト数が同じ場合
			if (areas.size() == saveAreas.size()){
				// Same equal-size shortcut as the Task form; for example, current codes {5,7} and
				// chosen {7,5} leave the relation untouched.
				updateFlag = false;
				// 現在の地域が全て保存対象に含まれているかをチェックする
				for (int key : areaMap.keySet()){
					if(saveAreaMap.containsKey(key) == false){
						updateFlag = true;
						break;
					}
				}
			}

			if(updateFlag){
				// Relationで登録しなければならない新しいのAreaコンポーネントを指定
				List<ParseObject> addAreas = new ArrayList<ParseObject>();
				for(Map.Entry<Integer, ParseObject> entry : saveAreaMap.entrySet()){
					if(areaMap.containsKey(entry.getKey()) == false){
						addAreas.add(entry.getValue());
					}
				}
				// Relationで削除しなければいけないAreaコンポーネントを指定
				List<ParseObject> removeAreas = new ArrayList<ParseObject>();
				for(Map.Entry<Integer, ParseObject> entry : areaMap.entrySet()){
					if(saveAreaMap.containsKey(entry.getKey()) == false){
						removeAreas.add(entry.getValue());
					}
				}

				// Relationに地域を追加・削除
				for(ParseObject addArea : addAreas){
					// These edits stay pending on the trader object until it is saved; this method
					// saves nothing.
					areaRelation.add(addArea);
				}
				for(ParseObject removeArea : removeAreas){
					areaRelation.remove(removeArea);
				}
			}
		}
	}

	/**
	 * カテゴリクエリを生成します。
	 * @return ParseQuery
	 */
	public static ParseQuery categoryQuery() {
		// Both bounds are inclusive, so order values 10001 and 11000 are both matched; callers add
		// sorting before running the query.
		ParseQuery query = new ParseQuery("Category");
		query.whereGreaterThanOrEqualTo("order", CATEGORY_START);
		query.whereLessThanOrEqualTo("order", CATEGORY_END);
		return query;
	}

	/**
	 * Builds the current user's menu category list. With no saved "menus" map, it returns every
	 * category in the range in ascending order. Otherwise, it first adds the categories the user
	 * placed, sorted by saved position and kept only if marked visible. It then appends, in
	 * ascending order, the categories the map never mentions. A failed fetch returns an empty
	 * list.
	 */
	public static List<ParseObject> categories() {
		List<ParseObject> categories = new ArrayList<ParseObject>();

		// ユーザーデータを読み込み
		ParseUser user = ParseUser.getCurrentUser();
		// The saved map is keyed by a category's order as a string, and each value maps a position
		// string to a visibility flag, for example {"10001": {"2": true}}.
		@SuppressWarnings("unchecked")
		HashMap<String, HashMap<String, Boolean>> menus = (HashMap<String, HashMap<String, Boolean>>)user.get("menus");

		// カテゴリを取得
		ParseQuery query = categoryQuery();
		query.orderByAscending("order");
		try {
			// Blocking fetch, so this method belongs off the main thread.
			List<ParseObject> cat = query.find();
			if (menus == null) {
				categories = cat;
			} else {
				// ユーザーデータのカテゴリ情報を正規化する
				//    Map<order, Map<位置, 表示可否>>をMap<位置, Map<order, 表示可否>>に変換する
				//    位置順に並び替える
				HashMap<Integer, HashMap<Integer, Boolean>> data = new HashMap<Integer, HashMap<Integer, Boolean>>();
				for (Map.Entry<String, HashMap<String, Boolean>> orderEntry : menus.entrySet()) {
					for (Map.Entry<String, Boolean> positionEntry : orderEntry.getValue().entrySet()) {
						// Inverts the saved map to position -> {order -> display}. For example,
						// {"10003": {"0": true}, "10001": {"1": false}} becomes {0: {10003: true},
						// 1: {10001: false}}.
						int order = Integer.parseInt(orderEntry.getKey());
						int position = Integer.parseInt(positionEntry.getKey());
						boolean display = positionEntry.getValue();

						HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
						map.put(order, display);
						data.put(position, map);
					}
				}

				// 位置で並び替えるためにTreeSetを使う
				Set<Integer> keySet = new TreeSet<Integer>(data.keySet());
				// Walks positions in ascending order and adds a category only when its order
				// matches and display is true; in the example above, only 10003 is added, at the
				// front.
				for (int position : keySet) {
					for (Map.Entry<Integer, HashMap<Integer, Boolean>> positionEntry : data.entrySet()) {
						for (Map.Entry<Integer, Boolean> orderEntry : positionEntry.getValue().entrySet()) {
							int rowPosition = positionEntry.getKey();
							int rowOrder = orderEntry.getKey();
							boolean rowDisplay = orderEntry.getValue();

							if (position == rowPosition) {
								for (ParseObject categoryObj : cat) {
									if (rowOrder == categoryObj.getInt("order") && rowDisplay) {
										categories.add(categoryObj);
									}
								}
							}
						}
					}
				}

				// 位置情報がないCategoryデータを最後に追加
				Set<String> orderKeys = menus.keySet();
				// A category whose order never appears as a key in menus is appended after the
				// placed ones, in query order. A listed but hidden category is not re-added,
				// because its key is present.
				for (ParseObject categoryObj : cat) {
					boolean contains = false;
					for (String orderKey : orderKeys) {
						if (String.valueOf(categoryObj.getInt("order")).equals(orderKey)) {
							contains = true;
							break;
						}
					}
					if (contains == false) {
						categories.add(categoryObj);
					}
				}
			}
		} catch (ParseException e) {
			// カテゴリの取得に失敗した場合何もしない
		}

		return categories;
	}


	/**
	 * ユーザーのプロフィールをInstallationテーブルのprofileカラムに登録します。
	 * @param user
	 */
	public static void setProfileToInstallation(ParseUser user){

		// The installation is updated only when exactly one Profile matches the user; zero or
		// several matches leave it unchanged.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Profile");
		query.whereEqualTo("user", user);
		// The raw callback implements both done signatures, and each applies the same one-match
		// rule; the second casts the result to an ArrayList.
		query.findInBackground(new FindCallback() {

			@Override
			public void done(List list, ParseException e) {
				if(e == null && list.size() == 1){
					saveInstallation((ParseObject)list.get(0));
				}
			}

			@Override
			public void done(Object object, Throwable throwable) {
				if(throwable == null && object != null){
					ArrayList arrayList = (ArrayList)object;
					if(arrayList.size() == 1){
						saveInstallation((ParseObject)arrayList.get(0));
					}
				}
			}
		});
	}

	/**
	 * Installationオブジェクトに対して指定プロフィールを保存します
	 * @param profile profileカラムに渡すParseObject
	 */
	private static void saveInstallation(ParseObject profile){
		// The save is fire-and-forget: nothing waits on it or sees its outcome.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("profile", profile);
		installation.saveInBackground();
	}

	/**
	 * ログアウト状態にします
	 */
	public static void logOut(){
		//プロフィールをInstallationから削除
		removeProfileFromInstallation();
		//ログアウト
		ParseUser.logOut();
	}

	/**
	 * インストレーションオブジェクトに登録されたプロフィールを削除します。
	 */
	private static void removeProfileFromInstallation(){
		// Called by logOut before ParseUser.logOut; the removal is saved in the background, so the
		// logout does not wait for it.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.remove("profile");
		installation.saveInBackground();
	}

	/**
	 * ログインユーザーのプロフィールを取得します
	 * @return ParseObject/Task<ParseObject>
	 */
	public static Task<ParseObject> userProfile(){
		// カレントユーザーを取得
		ParseUser parseUser = ParseUser.getCurrentUser();

		// With no logged-in user, this returns an already failed task without querying. Otherwise,
		// the task yields that user's first Profile, or fails if none exists.
		if(parseUser != null) {
			ParseQuery<ParseObject> q = new ParseQuery<ParseObject>("Profile");
			q.whereEqualTo("user", parseUser);
			return q.getFirstInBackground();
		}
		return Task.forError(new Exception("current user not found."));
	}

	/**
	 * テキストバリデーション
	 * @param text
	 * @return
	 */
	public static boolean textValidator(String text){
		// Rejects null and "", then rejects whitespace-only text: "  " gives false and " a " gives
		// true.
		if(text == null || text.length() == 0) return false;
		return !text.trim().equals("");
	}

	/**
	 * <p>テキストバリデーション</p>
	 * <p>前後の空白を除去した値をEditTextに設定します</p>
	 * @param editText
	 * @return
	 */
	public static boolean textValidator(EditText editText){
		// Writes the trimmed text back into the field even when the result is false; for example,
		// "  " becomes "" and the method returns false.
		String text = editText.getText().toString();
		if(text == null || text.length() == 0) return false;
		String trimText = text.trim();
		editText.setText(trimText);
		return !trimText.equals("");
	}

	/**
	 * アカウントバリデーション
	 * @param mail メールアドレスフィールド
	 * @param password パスワードフィールド
	 * @return
	 */
	public static boolean accountValidator(EditText mail, EditText password, boolean enableMail) {
		// Every check runs, so all field errors appear at once; the result is true only when no
		// check counted an error.
		String mailStr = mail.getText().toString();
		String passwordStr = password.getText().toString();
		int errCount = 0;

		// メールアドレスの検証
		if (mailStr.length() == 0) {
			// enableMail chooses between an email address and a plain account name, and only email
			// mode checks the format.
			mail.setError(enableMail ? "メールアドレスが入力されていません" : "アカウント名が入力されていません");
			errCount++;
		} else if (Patterns.EMAIL_ADDRESS.matcher(mailStr).matches() == false && enableMail) {
			mail.setError("メールアドレス形式ではありません");
			errCount++;
		}

		// パスワードの存在検証
		if (passwordStr.length() == 0) {
			password.setError("パスワードが入力されていません");
			errCount++;
		}

		// パスワードの長さ検証
		if (passwordStr.length() < 8) {
			// An empty password fails both checks, so this later message is the one left on the
			// field; any password of 7 or fewer characters fails here.
			password.setError("パスワードが8文字未満です");
			errCount++;
		}

		// 判定
		return errCount > 0 ? false : true;
	}

	/**
	 * EditTextのエラー判定
	 * @param editText
	 * @param errorStr
	 * @return 真でエラー
	 */
	public static boolean isEmpty(EditText editText, String errorStr) {
		// エラー存在判定フラグ
		boolean isEmpty = false;

		// 入力チェック
		String text = editText.getText().toString();
		// Only zero length counts as empty, so a field holding only spaces passes, unlike with
		// textValidator; true means an error was set.
		if(text.length() == 0){
			editText.setError(errorStr);
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * 生年月日のバリデーター
	 * @param year
	 * @param month
	 * @param day
	 * @return boolean
	 */
	public static boolean isCorrectBirthDay(EditText year, EditText month, EditText day, boolean enable) {
		// With enable true, all three fields are required. With enable false, three empty fields
		// are accepted, but a partly filled date still goes through the parse check below and
		// fails it.
		String yearStr = year.getText().toString();
		String monthStr = month.getText().toString();
		String dayStr = day.getText().toString();

		// 必須の場合、一つでもフィールドが空ならエラー
		if (enable && (yearStr.isEmpty() || monthStr.isEmpty() || dayStr.isEmpty())) {
			year.setError("不完全な日付です");
			month.setError("不完全な日付です");
			day.setError("不完全な日付です");
			return false;
		}

		// 存在判定
		if (!yearStr.isEmpty() || !monthStr.isEmpty() || !dayStr.isEmpty()) {
			// Non-lenient parsing rejects impossible values: month 2 with day 30 fails, and month
			// 13 fails. Single-digit month and day values still parse, because the fields are
			// separated by hyphens.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date target = null;
			try {
				format.setLenient(false);
				target = format.parse(yearStr + "-" + monthStr + "-" + dayStr);

			} catch (java.text.ParseException e) {
				year.setError("不正な日付です");
				month.setError("不正な日付です");
				day.setError("不正な日付です");
				return false;
			}

			// 現在日付
			Date nowDate = new Date();

			// 現在日付よりも後の日付かを判定
			if (target.compareTo(nowDate) > 0) {
				// A parsed date falls at midnight in the default time zone, so today's date is not
				// treated as future; only later days are.
				year.setError("未来の日付です");
				month.setError("未来の日付です");
				day.setError("未来の日付です");
				return false;
			}
		}

		// 正しい日付の場合
		return true;
	}

	/**
	 * メールアドレスのフォーマット検証
	 * @param mailAddress
	 * @return
	 */
	public static boolean isCorrectMailAddressFormat(EditText mailAddress, boolean enable) {
		// メールアドレス内容取得
		String mail = mailAddress.getText().toString();

		// 未入力
		if (enable && mail.length() == 0) {
			mailAddress.setError("メールアドレスが入力されていません");
			return false;
		}

		// メールアドレスの形式評価
		if (mail.length() > 0) {
			// Any non-empty text, required or not, must match Patterns.EMAIL_ADDRESS; an empty
			// optional field skips this check and returns true.
			if (Patterns.EMAIL_ADDRESS.matcher(mail).matches() == false) {
				mailAddress.setError("メールアドレス形式ではありません");
				return false;
			}
		}
		return true;
	}

	/**
	 * 地域の選択をまとめた際のテキストバリデーター
	 * @param areaList
	 * @param errorField
	 * @return
	 */
	public static boolean checkAreaSelect(List<ParseObject> areaList, EditText errorField) {

		// 最低一つは存在しないとエラー
		if (areaList.size() == 0) {
			// The error is shown on whichever EditText the caller passes; an empty list is the
			// only failing case.
			errorField.setError("地域が選択されていません");
			return false;
		}
		return true;
	}

	/**
	 * ネットワーク接続
	 * @param context
	 * @return
	 */
	public static boolean isConnected(Context context) {
		boolean isConnected = false;

		// 接続判定
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which leaves the result
		// false; otherwise, the active network's isConnected decides.
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


		if (networkInfo != null) {
			isConnected = networkInfo.isConnected();
		}
		return isConnected;
	}

	/**
	 * Runs the "sendMail" Cloud Code function with to, title and body as parameters; the task
	 * carries that function's result or its error.
	 */
	public static Task<Object> sendMail(String to, String title, String body) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("to", to);
		params.put("title", title);
		params.put("body", body);
		return ParseCloud.callFunctionInBackground("sendMail", params);
	}
}
