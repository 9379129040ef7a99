/*
 * Holds a string and, once a TextView is attached, writes it to that view. Emptiness checks and
 * error colouring act on the same text and view.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.widget.TextView;

public class TextCellContent extends CellContent {

    private String content = "";
    /**
     * Stays null until setTextView is called. Until then, update does nothing, and the error
     * colour calls pass null to the superclass.
     */
    private TextView textView = null;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** 最新の情報に更新する **/
    @Override
    public void update() {
        if (textView != null) {
            textView.setText(content);
        }
    }

    @Override
    public boolean isEmpty() {
        return content.isEmpty();
    }

    @Override
    public void setErrorColor(Context context) {
        super.setErrorColor(context, textView);
    }

    @Override
    public void resetErrorColor(Context context) {
        super.resetErrorColor(context, textView);
    }

    /** View を設定する **/
    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
