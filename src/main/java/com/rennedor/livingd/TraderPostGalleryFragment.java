package com.rennedor.livingd;

import java.util.List;

/**
 * Form for posting a gallery or editing an earlier one: category, title, office, areas, pictures
 * and the buttons. The readers (GalleryAdapter, TopViewActivity, TraderFragment, DetailActivity)
 * use title, categories, office, areas, pictures, deleted and validation, which is what is
 * written. The article form (TraderPostArticleFragment) is the same adapter without areas.
 */
public class TraderPostGalleryFragment extends TraderPostBaseRecyclerAdapter.FormFragment {

    public TraderPostGalleryFragment() {
        // Required empty public constructor
    }

    @Override
    protected TraderPostBaseRecyclerAdapter createPostAdapter() {
        return new TraderPostGalleryRecyclerAdapter(Utility.traderPostGalleryCodes, "Gallery", "ギャラリー編集", true);
    }

    /**
     * Rows: category (one of the contract categories in codes), title, office, areas when the
     * posts keep them, pictures, buttons. All but the pictures are required.
     */
    static class TraderPostGalleryRecyclerAdapter extends TraderPostBaseRecyclerAdapter {

        TraderPostGalleryRecyclerAdapter(List<String> codes, String className, String pastTitle, boolean withAreas) {
            super(codes, className, pastTitle, withAreas);

            addFormRow(ROW_HEADER, "カテゴリー");
            addFormRow(ROW_CATEGORY, "");
            addFormRow(ROW_HEADER, "タイトル");
            addFormRow(ROW_TITLE, "");
            addFormRow(ROW_HEADER, "投稿情報");
            addFormCommonRows();
        }
    }
}
