/*
 * Lists one trader's items of a Parse class ("HouseNavi" or "LandNavi") in a RecyclerView. A
 * wrapped ParseQueryAdapter runs the query and fills each row, and the RecyclerView methods hand
 * counts and binding to it. While the adapter is marked offline it shows a single offline row.
 * Once a load finishes with no results it shows a single empty row. The load listener records
 * whether a query is in progress and notifies the RecyclerView when results arrive. update() marks
 * the adapter connected and runs the query again.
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
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.List;

public class HouseNaviAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The load listener reaches the outer adapter through this reference to notify the
     * RecyclerView.
     */
    private HouseNaviAdapter houseNaviAdapter = this;
    /**
     * Owns the query results and builds item views; the RecyclerView side only reads its count,
     * items and views.
     */
    private ParseQueryAdapter<ParseObject> parseAdapter;
    /**
     * Passed as the parent argument to parseAdapter.getView when binding rows.
     */
    private ViewGroup parseParent;
    /**
     * False while a query is in flight. This separates "not loaded yet" (0 rows) from "loaded and
     * empty" (one empty row).
     */
    private boolean isLoaded = false;
    /**
     * Set at construction and forced to true by update(); while false, every count and type answer
     * describes the single offline row.
     */
    private boolean isConnected = true;

    private static final int ITEM = 0;
    private static final int EMPTY = 1;
    private static final int OFFLINE = 2;

    public HouseNaviAdapter(Context context, ViewGroup parent, String traderObjectId, boolean isConnected) {
        this(context, parent, traderObjectId, isConnected, "HouseNavi");
    }

    /**
     * className is "HouseNavi" or "LandNavi": both classes share the item layout and the query.
     */
    public HouseNaviAdapter(Context context, ViewGroup parent, String traderObjectId, boolean isConnected, String className) {
        this.parseParent = parent;
        // getItemView both inflates and fills rows, so rows look the same whether built here or
        // passed in recycled from onBindViewHolder.
        this.parseAdapter = new ParseQueryAdapter<ParseObject>(context, houseNaviQuery(className, traderObjectId)) {
            @Override
            public View getItemView(ParseObject object, View view, ViewGroup parent) {
                // onBindViewHolder passes the holder's existing view, so inflation happens here
                // only when the library asks for a fresh view.
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.house_land_navi_item, parent, false);
                }

                super.getItemView(object, view, parent);

                ParseImageView picture = view.findViewById(R.id.picture);
                // Only the first picture is shown. With no picture the view is cleared, so a
                // recycled row does not keep the previous item's image.
                List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                if (pictures != null && !pictures.isEmpty()) {
                    ParseFile file = pictures.get(0).getParseFile("file");
                    if (file != null) {
                        picture.setParseFile(file);
                        picture.loadInBackground();
                    }
                } else {
                    picture.setParseFile(null);
                }

                TextView title = view.findViewById(R.id.title);
                title.setText(object.getString("title"));

                TextView price = view.findViewById(R.id.price);
                // String.valueOf on a double keeps the decimal point, so a price of 2980 shows as
                // "販売価格 / 2980.0万円".
                price.setText("販売価格 / " + String.valueOf(object.getDouble("price")) + "万円");

                TextView area = view.findViewById(R.id.area);
                Double areaSquareMeter = object.getDouble("areaSquareMeter");
                Double areaTsubo = object.getDouble("areaTsubo");
                area.setText("面　　積 / " + areaSquareMeter + "㎡(" + areaTsubo + "坪)");

                TextView traffic = view.findViewById(R.id.traffic);
                List<String> traffics = object.getList("traffic");
                // Only the first traffic entry is shown; an item without one shows none.
                traffic.setText("交　　通 / " + (traffics != null && !traffics.isEmpty() ? traffics.get(0) : ""));

                return view;
            }
        };

        // Without pagination the whole result set comes from one query, so getCount is simply the
        // number of matching objects.
        this.parseAdapter.setPaginationEnabled(false);
        // Registered before the first loadObjects below, so the listener sees that load's
        // onLoading and onLoaded.
        this.parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

        this.isConnected = isConnected;

        // When constructed offline no query runs; the offline row stays until update() is called.
        if (isConnected) {
            parseAdapter.loadObjects();
        }
    }

    public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
        @Override
        public void onLoading() {
            // Marks a load as in progress, so an empty count shows no rows instead of the empty
            // row.
            isLoaded = false;
        }

        @Override
        public void onLoaded(List<ParseObject> objects, Exception e) {
            // Also set when the load fails; with no objects the count is 0 and the empty row
            // appears.
            isLoaded = true;
            // The ParseQueryAdapter is a list adapter and does not notify the RecyclerView, so the
            // outer adapter must refresh itself here.
            houseNaviAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_empty_item, parent, false);
            view.setTag("empty");
            return new EmptyViewHolder(view);
        } else if (viewType == OFFLINE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_offline_item, parent, false);
            view.setTag("offline");
            return new OfflineViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.house_land_navi_item, parent, false);
            view.setTag("item");
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The offline row's layout is static; there is nothing to bind.
        if (isConnected == false) {
            return;
        }
        // A count of 0 means this position is the empty row, which has no data to bind.
        if (parseAdapter.getCount() != 0) {
            // The ParseQueryAdapter fills the recycled item view
            parseAdapter.getView(position, holder.itemView, parseParent);
        }
    }

    @Override
    public int getItemCount() {
        if (isConnected == false) {
            return 1;
        } else {
            int count = parseAdapter.getCount();
            if (isLoaded && count == 0) {
                return 1;
            } else {
                return count;
            }
        }
    }

    public void update() {
        // The caller is expected to have checked connectivity. The listener's onLoading and
        // onLoaded then drive the row count and refresh.
        isConnected = true;
        parseAdapter.loadObjects();
    }

    public ParseObject getItem(int position) {
        // Positions map straight onto the query results because there is no header row; this is
        // only meaningful for rows tagged "item".
        return parseAdapter.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isConnected == false) {
            return OFFLINE;
        } else {
            return parseAdapter.getCount() == 0 ? EMPTY : ITEM;
        }
    }

    /**
     * The three holder classes differ only in type; each also keeps the view in its own itemView
     * field.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        public ViewHolder(View view) {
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

    private static class OfflineViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        public OfflineViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }

    /**
     * Builds the query for valid, non-deleted items of className whose valid office belongs to the
     * valid, non-deleted trader with the given id.
     */
    private ParseQueryAdapter.QueryFactory<ParseObject> houseNaviQuery(final String className, final String traderObjectId) {
        // create() is called by the ParseQueryAdapter on each loadObjects, so the profile lookup
        // runs again on every reload.
        return new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {
                ParseQuery<ParseObject> query = new ParseQuery<>(className);

                ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
                traderQuery.whereEqualTo("deleted", false);
                traderQuery.whereEqualTo("validation", true);
                // Matching objectId narrows the nested trader query to exactly the given trader.
                traderQuery.whereEqualTo("objectId", traderObjectId);

                ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
                officeQuery.whereEqualTo("validation", true);
                officeQuery.whereMatchesQuery("trader", traderQuery);
                // Nested matches chain the filters: an item's office must be valid, and that
                // office's trader must match traderQuery.
                query.whereMatchesQuery("office", officeQuery);

                query.whereEqualTo("deleted", false);
                query.whereEqualTo("validation", true);

                // Restrict to the areas of the current user's profile, if it can be fetched
                ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile");
                profileQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                try {
                    // getFirst blocks until the server answers and throws a ParseException when no
                    // profile matches. The catch then leaves the query without an area filter.
                    ParseObject profile = profileQuery.getFirst();
                    ParseRelation areasRelation = profile.getRelation("areas");
                    // Keeps only items whose areas match an object in the profile's areas
                    // relation.
                    query.whereMatchesQuery("areas", areasRelation.getQuery());
                } catch (ParseException e) {
                }

                // Fetching office.trader and pictures with the items lets getItemView read picture
                // files without further fetches.
                query.include("office.trader");
                query.include("pictures");

                return query;
            }
        };
    }
}
