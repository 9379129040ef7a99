/*
 * Holds a ParseFile with its downloaded bytes and decoded Bitmap; all three start out null.
 */
package com.rennedor.livingd;

import android.graphics.Bitmap;

import com.parse.ParseFile;

public class ImageCache {

    ParseFile file = null;
    Bitmap bitmap = null;
    byte[] data = null;
}
