package com.rennedor.livingd;

/**
 * Form for posting an article or editing an earlier one: the gallery form over the Article class
 * and Utility.traderPostArticleCodes. ArticleActivity and DetailActivity read title, categories,
 * office, pictures, deleted and validation; no reader matches articles by area, so this form has
 * no area row and writes no "areas".
 */
public class TraderPostArticleFragment extends TraderPostBaseRecyclerAdapter.FormFragment {

    public TraderPostArticleFragment() {
        // Required empty public constructor
    }

    @Override
    protected TraderPostBaseRecyclerAdapter createPostAdapter() {
        return new TraderPostGalleryFragment.TraderPostGalleryRecyclerAdapter(Utility.traderPostArticleCodes, "Article", "記事編集", false);
    }
}
