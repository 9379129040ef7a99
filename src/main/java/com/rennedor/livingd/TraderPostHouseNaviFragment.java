package com.rennedor.livingd;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form for posting a ready-built house (建売住宅) or editing an earlier one. HouseNaviAdapter shows
 * title, price (万円), areaSquareMeter, areaTsubo, the first traffic entry and the first picture;
 * DetailActivity adds the title, the office and, for its map link, location. Those are written,
 * with categories, office, areas, pictures, deleted and validation. TraderPostLandNaviFragment is
 * the same form for LandNavi, which is shown through the same adapter.
 */
public class TraderPostHouseNaviFragment extends TraderPostBaseRecyclerAdapter.FormFragment {

    public TraderPostHouseNaviFragment() {
        // Required empty public constructor
    }

    @Override
    protected TraderPostBaseRecyclerAdapter createPostAdapter() {
        return new TraderPostNaviRecyclerAdapter(Utility.traderPostHouseNaviCodes, "HouseNavi", "建売住宅編集");
    }

    /**
     * Rows: title, price, area in ㎡ and in 坪, traffic, location, office, areas, pictures,
     * buttons. Every row but the pictures is required. Categories are the contract categories of
     * the code (kept as they are when editing).
     */
    static class TraderPostNaviRecyclerAdapter extends TraderPostBaseRecyclerAdapter {

        private static final int ROW_PRICE = 1;
        private static final int ROW_AREA_SQUARE_METER = 2;
        private static final int ROW_AREA_TSUBO = 3;
        private static final int ROW_TRAFFIC = 4;
        private static final int ROW_LOCATION = 5;

        private String messagePrice = "";
        private String messageAreaSquareMeter = "";
        private String messageAreaTsubo = "";
        //  交通: one entry a line
        private String messageTraffic = "";
        //  The address typed on the map screen; only the coordinate is saved.
        private String messageAddress = "";
        private double[] coordinate = null;

        TraderPostNaviRecyclerAdapter(List<String> codes, String className, String pastTitle) {
            super(codes, className, pastTitle, true);

            addFormRow(ROW_HEADER, "物件名");
            addFormRow(ROW_TITLE, "");
            addFormRow(ROW_HEADER, "物件情報");
            addFormRow(ROW_PRICE, "販売価格(万円)");
            addFormRow(ROW_AREA_SQUARE_METER, "面積(㎡)");
            addFormRow(ROW_AREA_TSUBO, "面積(坪)");
            addFormRow(ROW_TRAFFIC, "交通");
            addFormRow(ROW_LOCATION, "所在地");
            addFormCommonRows();
        }

        @Override
        protected String formFieldText(int rowId) {
            switch (rowId) {
                case ROW_PRICE:
                    return messagePrice;
                case ROW_AREA_SQUARE_METER:
                    return messageAreaSquareMeter;
                case ROW_AREA_TSUBO:
                    return messageAreaTsubo;
                case ROW_TRAFFIC:
                    return messageTraffic;
                case ROW_LOCATION:
                    if (!messageAddress.isEmpty() || coordinate == null) {
                        return messageAddress;
                    }
                    // A loaded post has only its coordinate.
                    return String.format(Locale.US, "%.6f, %.6f", coordinate[0], coordinate[1]);
                default:
                    return "";
            }
        }

        @Override
        protected void setFormFieldText(int rowId, String text) {
            switch (rowId) {
                case ROW_PRICE:
                    messagePrice = text.trim();
                    break;
                case ROW_AREA_SQUARE_METER:
                    messageAreaSquareMeter = text.trim();
                    break;
                case ROW_AREA_TSUBO:
                    messageAreaTsubo = text.trim();
                    break;
                case ROW_TRAFFIC:
                    messageTraffic = TextUtils.join("\n", trafficList(text));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected int formFieldInputType(int rowId) {
            if (rowId == ROW_PRICE || rowId == ROW_AREA_SQUARE_METER || rowId == ROW_AREA_TSUBO) {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            return 0;
        }

        @Override
        protected boolean isFormFieldValid(int rowId) {
            switch (rowId) {
                case ROW_PRICE:
                case ROW_AREA_SQUARE_METER:
                case ROW_AREA_TSUBO:
                    return parseNumber(formFieldText(rowId)) != null;
                case ROW_TRAFFIC:
                    // HouseNaviAdapter shows the first entry, so there must be one.
                    return !trafficList(messageTraffic).isEmpty();
                case ROW_LOCATION:
                    return coordinate != null;
                default:
                    return super.isFormFieldValid(rowId);
            }
        }

        @Override
        protected void onFormFieldClicked(Fragment fragment, int rowId) {
            if (rowId != ROW_LOCATION) {
                super.onFormFieldClicked(fragment, rowId);
                return;
            }
            // The coordinate is passed only when known, so the map can also start from the text.
            Intent intent = new Intent(fragment.getActivity(), GoogleMapsActivity.class);
            intent.putExtra("address", messageAddress);
            if (coordinate != null) {
                intent.putExtra("coordinate", coordinate);
            }
            fragment.startActivityForResult(intent, ROW_LOCATION);
        }

        @Override
        protected void onFormResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
            if (requestCode == ROW_LOCATION) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("coordinate")) {
                    String address = data.getStringExtra("address");
                    messageAddress = (address != null) ? address : "";
                    coordinate = data.getDoubleArrayExtra("coordinate");
                    notifyDataSetChanged();
                }
                return;
            }
            super.onFormResult(fragment, requestCode, resultCode, data);
        }

        @Override
        protected void putFormFields(ParseObject target) {
            // Validation has made sure the numbers parse and the coordinate is set.
            target.put("price", parseNumber(messagePrice));
            target.put("areaSquareMeter", parseNumber(messageAreaSquareMeter));
            target.put("areaTsubo", parseNumber(messageAreaTsubo));
            target.put("traffic", trafficList(messageTraffic));
            // Index 0 is the latitude and 1 the longitude, as GoogleMapsActivity returns them.
            target.put("location", new ParseGeoPoint(coordinate[0], coordinate[1]));
        }

        @Override
        protected void applyFormFields(ParseObject item) {
            messagePrice = numberText(item, "price");
            messageAreaSquareMeter = numberText(item, "areaSquareMeter");
            messageAreaTsubo = numberText(item, "areaTsubo");
            List<String> traffic = item.getList("traffic");
            messageTraffic = (traffic != null) ? TextUtils.join("\n", traffic) : "";
            messageAddress = "";
            ParseGeoPoint location = item.getParseGeoPoint("location");
            coordinate = (location != null) ? new double[]{location.getLatitude(), location.getLongitude()} : null;
        }

        @Override
        public void clear(boolean isSetSameAddress) {
            messagePrice = "";
            messageAreaSquareMeter = "";
            messageAreaTsubo = "";
            messageTraffic = "";
            messageAddress = "";
            coordinate = null;
            super.clear(isSetSameAddress);
        }

        //  One entry a line, blank lines dropped
        private static List<String> trafficList(String text) {
            List<String> traffic = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    traffic.add(line.trim());
                }
            }
            return traffic;
        }

        //  Null when text is not a finite number
        private static Double parseNumber(String text) {
            try {
                Double value = Double.valueOf(text);
                return (value.isNaN() || value.isInfinite()) ? null : value;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        //  1980.0 shows as "1980", 35.5 as "35.5"; a missing number as ""
        private static String numberText(ParseObject item, String key) {
            if (!(item.get(key) instanceof Number)) {
                return "";
            }
            double value = item.getDouble(key);
            if (value == Math.rint(value)) {
                return String.valueOf((long) value);
            }
            return String.valueOf(value);
        }
    }
}
