/*
 * Feeds Gallery objects from a list-style ParseQueryAdapter into a RecyclerView. Each bind asks
 * the Parse adapter to fill the holder's view. The list is one offline row while disconnected, one
 * empty row after a finished load with no results, and otherwise one row per result. The query
 * keeps valid, non-deleted galleries of offices whose trader is the given, non-deleted Trader,
 * optionally narrowed by category codes. It sorts them newest first and limits them to the areas
 * of the current user's Profile. Every reload rebuilds the query, including a blocking Profile
 * lookup inside create.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM = 0;
    private static final int EMPTY = 1;
    private static final int OFFLINE = 2;
    /**
     * The RecyclerView, passed as the parent when the Parse adapter fills rows.
     */
    private ViewGroup parseParent;
    private ParseQueryAdapter<ParseObject> parseAdapter;
    /**
     * Used by the load listener to notify the RecyclerView of new data.
     */
    private GalleryAdapter galleryAdapter = this;
    /**
     * False while a query runs and true after it ends, so the empty row appears only after a
     * finished load.
     */
    private boolean isLoaded = false;
    /**
     * While false, the list is one offline row; only update sets it back to true.
     */
    private boolean isConnected = true;

    public GalleryAdapter(Context context, ViewGroup parent, String traderObjectId, String[] categoryCodes, boolean isConnected) {
        this.parseParent = parent;
        this.parseAdapter = new ParseQueryAdapter<ParseObject>(context, galleryQuery(traderObjectId, categoryCodes)) {
            @Override
            public View getItemView(ParseObject object, View v, ViewGroup parent) {
                // Binds from onBindViewHolder pass the holder's inflated view, so inflation here
                // covers calls made without a view.
                if (v == null) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
                }
                super.getItemView(object, v, parent);
                ParseImageView pictureView = v.findViewById(R.id.picture);

                //ReferenceしたPictureクラスオブジェクト
                List<ParseObject> pictures = (List<ParseObject>) object.get("pictures");
                // The image is cleared first, so a recycled row does not keep the previous
                // gallery's picture.
                pictureView.setParseFile(null);
                if (pictures != null && !pictures.isEmpty()) {
                    // Only the first picture's "file" is shown; a picture without a file leaves
                    // the cleared image.
                    ParseFile imageFile = pictures.get(0).getParseFile("file");
                    if (imageFile != null) {
                        pictureView.setParseFile(imageFile);
                        pictureView.loadInBackground();
                    }
                }
                //タイトル
                TextView titleView = v.findViewById(R.id.title);
                titleView.setText(object.getString("title"));

                return v;
            }
        };
        // Pagination is off, so all results arrive in one load and positions match result indexes
        // one to one.
        this.parseAdapter.setPaginationEnabled(false);
        this.parseAdapter.addOnQueryLoadListener(new OnQueryLoadListener());

        this.isConnected = isConnected;
        // When offline no query runs, and the list stays a single offline row until update is
        // called.
        if (isConnected) {
            this.parseAdapter.loadObjects();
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
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        // The activity's click listener opens details only for views tagged "item".
        view.setTag("item");
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //検索後指定位置のアイテムにセット
        if (!this.isConnected) {
            return;
        }
        // With no results, the one visible row is the empty placeholder, which has nothing to
        // bind.
        if (this.parseAdapter.getCount() != 0) {
            this.parseAdapter.getView(position, holder.itemView, this.parseParent);
         }
    }

    @Override
    public int getItemCount() {
        if (!this.isConnected) {
            return 1;
        }
        int count = this.parseAdapter.getCount();
        // Example: offline gives 1 row; online with a finished load and 0 results gives 1 (the
        // empty row); still loading with 0 results gives 0; 12 results give 12.
        if (isLoaded && count == 0) {
            return 1;
        } else {
            return count;
        }
    }

    public void update() {
        // Leaves the offline state before reloading, so once onLoaded notifies, the list shows
        // results or the empty row.
        this.isConnected = true;
        this.parseAdapter.loadObjects();
    }

    public ParseObject getItem(int position) {
        return parseAdapter.getItem(position);
    }

    public class OnQueryLoadListener implements ParseQueryAdapter.OnQueryLoadListener<ParseObject> {
        @Override
        public void onLoading() {
            isLoaded = false;
        }

        @Override
        public void onLoaded(List<ParseObject> objects, Exception e) {
            isLoaded = true;
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!this.isConnected) {
            return OFFLINE;
        } else {
            // With no results every position is EMPTY, and getItemCount then allows only one
            // position.
            return parseAdapter.getCount() == 0 ? EMPTY : ITEM;
        }
    }


    //Queryを返す onCreateに与えるQueryFactoryを準備
    private ParseQueryAdapter.QueryFactory<ParseObject> galleryQuery(String traderObjectId, String[] categoryCodes) {
        // create runs on every loadObjects, so each reload rebuilds the query, including the
        // Profile lookup.
        return new ParseQueryAdapter.QueryFactory<ParseObject>() {

            @Override
            public ParseQuery create() {
                //Traderテーブル検索 Query条件用
                ParseQuery<ParseObject> traderQuery = new ParseQuery<>("Trader");
                traderQuery.whereEqualTo("objectId", traderObjectId);
                // Unlike the trader match alone, a trader marked deleted yields no offices and so
                // no galleries.
                traderQuery.whereEqualTo("deleted", false);

                //Officeテーブル検索 Traderとの紐付け　Query条件用
                ParseQuery<ParseObject> officeQuery = new ParseQuery<>("Office");
                officeQuery.whereMatchesQuery("trader", traderQuery);

                //カテゴリー配列をList形に変換(CategoryCodeの配列)　オプション条件がない場合は絞り込まない
                List<String> categoryCodeList = categoryCodes != null ? Arrays.asList(categoryCodes) : new ArrayList<String>();

                //Categoriesテーブル検索 codeの紐付け　Query条件用
                ParseQuery<ParseObject> categoryQuery = Utility.categoryQuery();
                categoryQuery.whereContainedIn("code", categoryCodeList);

                //Gallery検索
                ParseQuery<ParseObject> galleryQuery = new ParseQuery<>("Gallery");
                if (categoryCodes != null) {
                    // Keeps galleries whose categories include a Category whose code is in the
                    // list.
                    galleryQuery.whereMatchesQuery("categories", categoryQuery);
                }
                galleryQuery.whereMatchesQuery("office", officeQuery); //Officeテーブルとの紐付け

                galleryQuery.include("pictures");
                galleryQuery.whereEqualTo("deleted", false);
                galleryQuery.whereEqualTo("validation", true);
                // Newest galleries first.
                galleryQuery.addDescendingOrder("createdAt");

                // 利用エリア
                ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery("Profile");
                // Finds the current user's Profile to limit galleries to that profile's areas.
                profileQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                try {
                    // getFirst blocks until the server answers and throws ParseException when no
                    // Profile matches or the request fails. In that case the area condition is not
                    // added and the query is returned without it.
                    ParseObject profile = profileQuery.getFirst();
                    ParseRelation<ParseObject> profileAreas = profile.getRelation("areas");
                    ParseQuery<ParseObject> profileAreasQuery = profileAreas.getQuery();
                    // Keeps galleries whose areas include any Area in the profile's "areas"
                    // relation.
                    galleryQuery.whereMatchesQuery("areas", profileAreasQuery);
                } catch (ParseException e) {
                }

                return galleryQuery;
            }
        };
    }

    /**
     * Each holder keeps the inflated row in its own public field, the same view passed to the base
     * constructor.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public EmptyViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public ViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }

    private static class OfflineViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public OfflineViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }
}
