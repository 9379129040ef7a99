package com.rennedor.livingd;

/**
 * Form for posting a building plot (建築用地) or editing an earlier one: the ready-built house form
 * over the LandNavi class and Utility.traderPostLandNaviCodes. LandNaviFragment shows LandNavi
 * through HouseNaviAdapter, so the same fields are read and written.
 */
public class TraderPostLandNaviFragment extends TraderPostBaseRecyclerAdapter.FormFragment {

    public TraderPostLandNaviFragment() {
        // Required empty public constructor
    }

    @Override
    protected TraderPostBaseRecyclerAdapter createPostAdapter() {
        return new TraderPostHouseNaviFragment.TraderPostNaviRecyclerAdapter(Utility.traderPostLandNaviCodes, "LandNavi", "建築用地編集");
    }
}
