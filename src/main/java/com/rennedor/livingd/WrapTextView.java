package com.rennedor.livingd;

import android.content.Context;
import android.widget.TextView;

/**
 * Label laid over each content tile of the top screen. It has no background, so the tile shows
 * through, and it fills the tile to be its tap target.
 */
public class WrapTextView extends TextView {

    public WrapTextView(Context context) {
        super(context);
    }
}
