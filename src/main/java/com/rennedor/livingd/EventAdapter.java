/*
 * Feeds a RecyclerView from a ParseQueryAdapter that loads one trader's current, valid Event
 * objects, and turns each event's business days into a short date label. The inner
 * ParseQueryAdapter holds the results and fills rows through its overridden getItemView. This
 * adapter adds one placeholder row: the offline row while isConnected is false, or the empty row
 * once a load has finished with no results. A load starts in the constructor when connected and
 * again on each update; OnQueryLoadListener sets isLoaded and calls notifyDataSetChanged when
 * results arrive.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType. onCreateViewHolder tags the view of each type
     * "item", "empty" or "offline" for the click handlers.
     */
    private static final int ITEM = 0;
    private static final int EMPTY = 1;
    private static final int OFFLINE = 2;

    /**
     * False from the start of a load until it finishes, so a zero count shows the empty row only
     * after a load completes, not while it is pending.
     */
    private boolean isLoaded = false;
    private boolean isConnected = true;
    private ParseQueryAdapter<ParseObject> parseAdapter;
    /**
     * Passed as the parent to parseAdapter.getView when binding; getItemView inflates against it
     * only when it is handed no view to reuse.
     */
    private ViewGroup parseParent;
    private EventAdapter eventAdapter = this;

    public EventAdapter(Context context, ViewGroup parent, String traderObjectId, String[] categoryCodes, boolean isConnected) {

        parseParent = parent;

        // パラメータ ParseObject
        parseAdapter  = new ParseQueryAdapter<ParseObject>(context, eventQuery(traderObjectId, categoryCodes)) {
            @Override
            public View getItemView(ParseObject object, View v, ViewGroup parent) {
                // When called from onBindViewHolder, v is the holder's already inflated event_item
                // view, so inflation here happens only for a call made without a view.
                if (v == null) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
                }
                super.getItemView(object, v, parent);

                // 写真
                ParseImageView pictureView = v.findViewById(R.id.picture);
                // 設定
                List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                // Only the first picture is shown, and only when it has a "file". The image is
                // cleared first, so a recycled row does not keep the previous event's picture.
                pictureView.setParseFile(null);
                if (pictures != null && !pictures.isEmpty()) {
                    ParseObject picture = pictures.get(0);
                    ParseFile imageFile = picture.getParseFile("file");
                    if (imageFile != null) {
                        pictureView.setParseFile(imageFile);
                        pictureView.loadInBackground();
                    }
                }
                // タイトル
                TextView titleView = v.findViewById(R.id.title);
                titleView.setText(object.getString("title"));
                // 開催日
                String businessDayStr = businessDay(object);
                TextView businessDayTextView = v.findViewById(R.id.businessDay);
                businessDayTextView.setText("開催日 / " + businessDayStr);
                // 場所
                TextView addressTextView = v.findViewById(R.id.address);
                addressTextView.setText("場　所 / " + object.getString("address"));

                return v;
            }};

        // With pagination off, one load brings the whole result, so getCount equals the number of
        // event rows.
        parseAdapter.setPaginationEnabled(false);
        parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

        this.isConnected = isConnected;

        // ネットワークに接続できる場合のみ情報更新
        if(isConnected) {
            parseAdapter.loadObjects();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == EMPTY){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
            view.setTag("empty");
            return new EmptyViewHolder(view);
        }else if(viewType == OFFLINE){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
            view.setTag("offline");
            return new OfflineViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
            view.setTag("item");
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder recyclerViewHolder, int position) {
        // ネットワークへ接続できない或いはアイテム数０の時はデータを表示できない
        if(!isConnected) return;

        // Positions map one-to-one onto parseAdapter. With zero results, the row is the static
        // empty layout and there is nothing to fill; the offline row returned above also needs no
        // binding.
        if(parseAdapter.getCount() != 0) {
            parseAdapter.getView(position, recyclerViewHolder.itemView, parseParent);
        }
    }

    @Override
    public int getItemCount() {
        // ネットワークへ接続できない場合
        if(!isConnected){
            return 1;
        }else {
            // Example: online, with a finished load of 0 events, this gives 1 row of type EMPTY.
            // While the first load is still pending it gives 0 rows. With 5 events it gives 5.
            int count = parseAdapter.getCount();
            // Empty OR Offline は１件表示
            if (isLoaded && count == 0) {
                return 1;
            } else {
                return count;
            }
        }
    }

    public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {

        public OnQueryLoadListener(){
        }

        @Override
        public void onLoading() {
            // Cleared at each load start, so a zero count is not yet reported as an empty result.
            isLoaded = false;
        }

        @Override
        public void onLoaded(List<ParseObject> objects, Exception e) {
            // The exception argument is not examined; after notifyDataSetChanged, the rows follow
            // whatever parseAdapter now holds.
            isLoaded = true;
            eventAdapter.notifyDataSetChanged();
        }
    }

    //-----------------------------------------------------------------------
    // データ再読み込み
    //-----------------------------------------------------------------------
    public void update(){
        // Forces the connected state before reloading, so the offline row gives way to the load's
        // outcome. Callers decide whether the device is online.
        isConnected = true;
        parseAdapter.loadObjects();
    }

    public ParseObject getItem(int position) {
        // Positions match the RecyclerView only for ITEM rows, so callers check the "item" tag
        // first.
        return parseAdapter.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        if(!isConnected){
            return OFFLINE;
        }else {
            return parseAdapter.getCount() == 0 ? EMPTY : ITEM;
        }
    }

    private ParseQueryAdapter.QueryFactory<ParseObject> eventQuery(String traderObjectId, String[] categoryCodes){

        return new ParseQueryAdapter.QueryFactory<ParseObject>() {
            // ParseQueryAdapter calls this for each load, so the date cutoff and the profile
            // lookup run again on every reload.
            public ParseQuery create() {

                ParseQuery<ParseObject> query = new ParseQuery<>("Event");

                Date d = new Date();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
                cal.setTime(d);
                cal.add(Calendar.MONTH, 0);
                // Keeps events whose lastDay is later than now. Adding zero months leaves the time
                // unchanged, and the Tokyo calendar does not change the instant being compared.
                query.whereGreaterThan("lastDay", cal.getTime());

                // office/trader
                ParseQuery traders = new ParseQuery("Trader");
                // Offices must be validated and belong to the trader with this objectId, and that
                // trader must be validated and not deleted.
                traders.whereEqualTo("deleted", false);
                traders.whereEqualTo("validation", true);
                traders.whereEqualTo("objectId", traderObjectId);
                ParseQuery offices = new ParseQuery("Office");
                offices.whereEqualTo("validation", true);
                offices.whereMatchesQuery("trader", traders);
                query.whereMatchesQuery("office", offices);
                // category (optional: without codes every category is listed)
                if (categoryCodes != null) {
                    List<String> categories = Arrays.asList(categoryCodes);
                    ParseQuery categoryQuery = new ParseQuery("Category");
                    categoryQuery.whereContainedIn("code", categories);
                    query.whereMatchesQuery("categories", categoryQuery);
                }


                // 有効データのみ
                query.whereEqualTo("deleted", false);
                query.whereEqualTo("validation", true);

                // エリアで絞込（ログインユーザのみ）
                ParseQuery profileQuery = ParseQuery.getQuery("Profile");
                profileQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                // getFirst runs the profile query synchronously. If it throws a ParseException,
                // for example when the current user has no Profile, the area filter is skipped and
                // events of all areas are kept. Otherwise events must share an area with the
                // profile's "areas" relation.
                try {
                    query.whereMatchesQuery("areas", profileQuery.getFirst().getRelation("areas").getQuery());
                } catch (ParseException ex) {
                }

                // 並び順
                if(Utility.EVENT_ORDER == EventOrder.Ascending) {
                    query.orderByAscending("firstDay");
                }else if(Utility.EVENT_ORDER == EventOrder.Descending){
                    query.orderByDescending("firstDay");
                }

                // サブ情報
                query.include("office.trader");
                // icon
                query.include("pictures");

                return query;
            }
        };
    }

    //-----------------------------------------------------------------------------
    // 開催日
    //-----------------------------------------------------------------------------
    private String businessDay(ParseObject event) {
        // Builds the label from the "start" values of the businessDay entries. One readable date
        // gives "M月d日"; more give the first and last dates joined by a separator chosen from the
        // raw entry count.
        String bday = "";

        List<HashMap<String,String>> businessDays = (List<HashMap<String,String>>)event.get("businessDay");
        if(businessDays == null || businessDays.isEmpty()){return bday;}

        // The separator depends on the number of entries counted before unreadable ones are
        // dropped: two give "・" and three or more give "〜". If two entries leave only one readable
        // date, the single-date format is used instead.
        switch (businessDays.size()){
            case 0:
                break;
            case 1:
                bday = "";
                break;
            case 2:
                bday = "・";
                break;
            default:
                bday = "〜";
                break;
        }

        List<Date> dates = new ArrayList<>();

        for (HashMap<String,String> map : businessDays) {
            // Dates are parsed without a zone, in the device's default time zone. Entries without
            // a start are dropped, and unparsable ones are logged and dropped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            String day = map.get("start");
            if (day == null) {
                continue;
            }
            Date date = null;
            try {
                date = format.parse(day);
                dates.add(date);
            } catch (java.text.ParseException ex) {
                ex.printStackTrace();
            }
        }

        // 読める開催日がない場合
        if(dates.isEmpty()){
            return "";
        }

        // 期間の開催日が１日のみの場合
        if(dates.size() == 1){
            SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
            Date date = dates.get(0);
            bday = sdf.format(date);

            return bday;
        }

        // 期間の開催日が２日以上の場合、開始と終了の年が異なり、かつ今日日付の年とも異なる日付のみ年を表示
        Collections.sort(dates);
        Date firstDay = dates.get(0);
        Date lastDay = dates.get(dates.size() - 1);
        Date today = new Date();

        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(firstDay);
        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTime(lastDay);
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(today);

        // 要素の初期化
        SimpleDateFormat format = new SimpleDateFormat("");

        String firstDate = "";

        // A year appears on an end only when the range spans two years and that end's year differs
        // from the current year. A range from this year into next shows the year only on the last
        // date.
        if(firstCalendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.YEAR) != todayCalendar.get(Calendar.YEAR)) {
            firstDate += "yyyy年";
        }
        // The first date ends without 日 because the separator and the last date supply it. For
        // example, day 10 and day 12 of one month give "<month>月10・12日".
        firstDate += "M月d";
        format.applyPattern(firstDate);

        String formattedFirstDate = format.format(firstDay);

        String lastDate = "";
        if(firstCalendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)
                && lastCalendar.get(Calendar.YEAR) != todayCalendar.get(Calendar.YEAR)) {
            lastDate += "yyyy年";
        }
        // The month is repeated on the last date only when its month or year differs from the
        // first date's.
        if(firstCalendar.get(Calendar.YEAR) != lastCalendar.get(Calendar.YEAR)
                || firstCalendar.get(Calendar.MONTH) != lastCalendar.get(Calendar.MONTH)) {
            lastDate += "M月";
        }
        lastDate += "d日";
        format.applyPattern(lastDate);

        String formattedLastDate = format.format(lastDay);

        bday = formattedFirstDate + bday + formattedLastDate;

        return bday;
    }

    //-----------------------------------------------------------------------------
    // Cell View Holder
    //-----------------------------------------------------------------------------
    private static class OfflineViewHolder extends RecyclerView.ViewHolder {
        /**
         * The placeholder holders only wrap the inflated view; rows are told apart by the view's
         * tag and by getItemViewType.
         */
        public View itemView;

        public OfflineViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public EmptyViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
