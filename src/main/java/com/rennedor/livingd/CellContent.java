/*
 * Base type for input cells that report whether they are empty, refresh themselves, and flag or
 * clear an input error by recoloring a TextView's background. Subclasses implement the abstract
 * hooks and can call the two protected helpers, which apply trader_input_error or
 * trader_input_normal.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public abstract class CellContent {

    String type = "";
    public abstract boolean isEmpty();
    public abstract void update();
    public abstract void setErrorColor(Context context);
    public abstract void resetErrorColor(Context context);
    protected void setErrorColor(Context context, TextView textView) {
        // The getColor overload that takes a Theme exists from API 23 (M); older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error, null));
        }else{
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error));
        }
    }
    protected void resetErrorColor(Context context, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal, null));
        }else{
            textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal));
        }
    }
}
