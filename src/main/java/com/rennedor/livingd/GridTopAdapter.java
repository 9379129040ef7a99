/*
 * Supplies the nine tiles of the top-screen grid: each tile shows a numbered menu image and a
 * "new" mark whose visibility comes from a boolean array indexed by position. The title list sets
 * the tile count and the getItem value but is not drawn. Callers pass the mark states at
 * construction and replace them through updateNewMark, which redraws the grid.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * アプリトップ画面グリッドビュー用
 */
public class GridTopAdapter extends BaseAdapter {

    private int gridSize;
    /**
     * Leaves context, inflater and the mark array unset; getView needs the two-argument
     * constructor.
     */
    public GridTopAdapter() {
        super();
    }
    /**
     * Applied only when a tile view is first inflated, so set it before the grid lays out its
     * tiles.
     */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * true hides the mark; needs at least as many entries as titles, nine.
     */
    protected boolean[] newMarkHideStatusArray;
    private LayoutInflater layoutInflater;
    private Context context;
    protected String[] titles = { "お知らせ", "イベント", "スタンプ", "スタッフブログ", "私たちのこだわり",
            "お客様の声", "施工ギャラリー", "会社概要", "お問い合わせ"
    };

    public GridTopAdapter(Context context, boolean[] newMarkHideStatus) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.newMarkHideStatusArray = newMarkHideStatus;
    }

    public void updateNewMark(boolean[] newMarkHideStatus) {
        this.newMarkHideStatusArray = newMarkHideStatus;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_top_view_item, null);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.imageView);
            holder.newMark = convertView.findViewById(R.id.newMark);
            convertView.setTag(holder);
            convertView.setMinimumWidth(gridSize);
            convertView.setMinimumHeight(gridSize);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // R.drawable.grid_contents_menu_01～R.drawable.grid_contents_menu_09 を順次指定
        holder.imageView.setImageResource(
                context.getResources().getIdentifier(
                        "grid_contents_menu_" + String.format("%02d", position + 1),
                        "drawable",
                        context.getPackageName()
                )
        );

        // INVISIBLE rather than GONE keeps the mark's space, so the tile layout does not shift.
        holder.newMark.setVisibility(newMarkHideStatusArray[position] ? View.INVISIBLE : View.VISIBLE);

        // xmlにdrawableとして線定義したgridview_border.xmlを指定
        convertView.setBackgroundResource(R.drawable.gridview_border);

        return convertView;
    }

    private class ViewHolder {
        public ImageView imageView;
        public ImageView newMark;
    }
}
