/*
 * Image cell content that keeps its picture in an ImageCache, along with the TextView used to show
 * error colouring. The cell counts as empty while the cache has no file.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.widget.TextView;

public class ImageCellContent extends CellContent {

    ImageCache content = null;
    TextView textView = null;

    public ImageCellContent() {
        content = new ImageCache();
    }

    public ImageCache getContent() {
        return content;
    }

    public void setContent(ImageCache content) {
        this.content = content;
    }

    public void removeContent() {
        // A fresh ImageCache replaces the old one, so getContent still returns an object and
        // isEmpty becomes true.
        content = null;
        content = new ImageCache();
    }

    public void setTextView(TextView textView) {
        // Only the first TextView given is kept; later calls are ignored.
        if (this.textView != null) {
            return;
        }
        this.textView = textView;
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public boolean isEmpty() {
        // Only the file matters; bytes or a bitmap without a file still count as empty.
        return content.file == null;
    }

    @Override
    public void update() {
    }

    @Override
    public void setErrorColor(Context context) {
        // Error colouring is applied to the TextView set through setTextView.
        super.setErrorColor(context, this.textView);
    }

    @Override
    public void resetErrorColor(Context context) {
        super.resetErrorColor(context, this.textView);
    }
}
