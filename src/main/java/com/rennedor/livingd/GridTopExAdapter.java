/*
 * Adds no behaviour to GridTopAdapter; both constructors pass their arguments straight to the
 * parent.
 */
package com.rennedor.livingd;

import android.content.Context;

/**
 * アプリトップ画面グリッドビュー用
 */
public class GridTopExAdapter extends GridTopAdapter {
    public GridTopExAdapter() {
        super();
    }
    public GridTopExAdapter(Context context, boolean[] newMarkHideStatus) {
        super(context, newMarkHideStatus);
    }
}
