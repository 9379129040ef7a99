package com.rennedor.livingd;

import android.app.Application;
import android.graphics.Bitmap;

import com.parse.Parse;

import java.util.List;

/**
 * Initialises Parse and holds data that screens hand to each other instead of putting it into an
 * Intent. Readers copy what they get and then clear the slot.
 */
public class ParseApplication extends Application {

    // 画面間の受け渡し用
    private Bitmap bitmap = null;
    private ImageCache imageCache = null;
    private List<ImageCache> imageCacheList = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Parseの初期化（接続先は res/values/parse.xml）
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void clearBitmap() {
        bitmap = null;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public void clearImageCache() {
        imageCache = null;
    }

    public List<ImageCache> getImageCacheList() {
        return imageCacheList;
    }

    public void setImageCacheList(List<ImageCache> imageCacheList) {
        this.imageCacheList = imageCacheList;
    }

    public void clearImageCacheList() {
        imageCacheList = null;
    }
}
