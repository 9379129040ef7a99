package com.rennedor.livingd;

/**
 * Lists the LandNavi items of the trader named in the "traderObjectId" argument, the land twin of
 * HouseNaviFragment. Tapping an item opens its detail screen.
 */
public class LandNaviFragment extends HouseNaviFragment {

    @Override
    protected String className() {
        return "LandNavi";
    }
}
