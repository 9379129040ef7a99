/*
 * Lets the user pick one photo from the camera or the gallery, optionally crop it, and hand it
 * back to the calling activity. Bitmaps travel through the ParseApplication's shared bitmap slot,
 * not through intent extras. onCreate takes a preset image from that slot when the "image" extra
 * is true. The decide action puts the chosen bitmap back in the slot and returns RESULT_OK with
 * "image" set to true. onCameraClick and onLibraryClick start the pickers. onActivityResult then
 * either forwards the picked image to a crop activity (when "editable" is set) or scales the
 * bitmap itself, marks it edited and enables the decide item.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;

public class MsgPhotoSelectionActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private MenuItem decideMenuItem;

    /**
     * These request codes tell onActivityResult which of the three launched activities is
     * returning.
     */
    private final static int REQUESTCODE_CAMERA = 0;
    private final static int REQUESTCODE_LIBRARY = 1;
    private final static int REQUESTCODE_CROP = 2;

    /**
     * These are default bounds. A "maxSize" extra of {width, height} overrides them, and they set
     * both the scaling limit and the crop output size.
     */
    private int maxWidth = 1024;
    private int maxHeight = 768;
    /**
     * editable sends every pick through the crop step first. edited records that a new image was
     * picked in this activity, which is what enables the decide item.
     */
    private boolean editable = false;
    private boolean edited = false;

    private Bitmap image = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_photo_selection);
        this.decideMenuItem = null;

        final Intent intent = getIntent();

        // The extra must hold at least two ints: index 0 is the width and index 1 is the height.
        if (intent.hasExtra("maxSize")) {
            final int[] maxSize = intent.getIntArrayExtra("maxSize");
            this.maxWidth = maxSize[0];
            this.maxHeight = maxSize[1];
        }

        // The extra has to be present and true, so the default value passed to getBooleanExtra
        // never decides this branch.
        if (intent.hasExtra("image") && intent.getBooleanExtra("image", true)) {

            final ParseApplication application = (ParseApplication)this.getApplication();

            this.image = application.getBitmap();

            // The bitmap is taken out of the shared slot right after it is read, so this activity
            // holds the only reference it received.
            application.clearBitmap();

        }

        if (intent.hasExtra("editable") && intent.getBooleanExtra("editable", true)) {
            this.editable = true;
        }

        ((ImageView)findViewById(R.id.picture)).setImageBitmap(this.image);

        this.toggleEmptyMessage();

        this.setSupportActionBar(this.toolbar = findViewById(R.id.toolbarMsgPhotoSelection));
        this.getSupportActionBar().setTitle("写真選択");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_msg_photoselection, menu);
        this.decideMenuItem = menu.findItem(R.id.action_msg_photoselection_decide);
        // Decide starts disabled even when a preset image exists. Only a new pick in this activity
        // lets the user confirm.
        if (this.image == null || !this.edited) {
            this.decideMenuItem.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_msg_photoselection_cancel:
                Intent result = new Intent();

                this.setResult(Activity.RESULT_CANCELED, result);

                this.finish();
                break;

            case R.id.action_msg_photoselection_decide:
                // The caller is expected to read the bitmap back from the application object once
                // it sees "image" set to true.
                ParseApplication application = (ParseApplication)this.getApplication();

                application.setBitmap(this.image);

                Intent data = new Intent();

                data.putExtra("image", true);

                this.setResult(Activity.RESULT_OK, data);

                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Every exception is caught and ignored, which leaves the image and the decide item
        // unchanged. One example is a cancelled picker that delivers null data.
        try {

            ImageView imgView = findViewById(R.id.picture);

            if (requestCode == REQUESTCODE_CAMERA) {

                // In crop mode the picked image is not decoded here. Its URI goes to the crop
                // activity, and the result comes back under REQUESTCODE_CROP.
                if (this.editable) {
                    startActivityForResult(this.cropIntent(data.getData()), REQUESTCODE_CROP);
                    return;
                }
                // ACTION_IMAGE_CAPTURE without an output URI returns only a small bitmap in the
                // "data" extra.
                Bitmap bmp = (Bitmap)data.getExtras().get("data");

                bmp = this.scalingBitmap(bmp);

                imgView.setImageBitmap(bmp);

                this.image = bmp;

                this.edited = true;
            } else if (requestCode == REQUESTCODE_LIBRARY) {

                if (this.editable) {
                    startActivityForResult(this.cropIntent(data.getData()), REQUESTCODE_CROP);
                    return;
                }

                // The gallery result is a content URI, so the full image is decoded from a stream
                // opened through the content resolver.
                InputStream inputStream = getBaseContext().getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                bmp = this.scalingBitmap(bmp);

                imgView.setImageBitmap(bmp);

                this.image = bmp;

                this.edited = true;
            } else if (requestCode == REQUESTCODE_CROP) {
                // The crop result is not passed through scalingBitmap, because cropIntent already
                // requested output at maxWidth by maxHeight.
                if (resultCode == Activity.RESULT_OK) {

                    Bitmap bmp = (Bitmap)data.getExtras().get("data");

                    imgView.setImageBitmap(bmp);

                    this.image = bmp;

                    this.edited = true;

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled crop returns before the decide item is enabled. Any other result
                    // code falls through and enables it without changing the image.
                    return;
                }
            }

            // decideMenuItem is set in onCreateOptionsMenu. If it is still null, the resulting
            // exception is swallowed by the catch.
            this.decideMenuItem.setEnabled(true);

            this.toggleEmptyMessage();

        } catch (Exception ex) {

        }
    }

    private void toggleEmptyMessage() {
        // INVISIBLE hides the message but keeps its space in the layout.
        findViewById(R.id.emptyMessage).setVisibility(this.image == null ? View.VISIBLE : View.INVISIBLE);
    }

    private Intent cropIntent(Uri uri) {
        // The crop is requested at a 1:1 aspect, with output size maxWidth by maxHeight.
        // "return-data" asks for the bitmap in the "data" extra, which is what the
        // REQUESTCODE_CROP branch reads.
        Intent data = new Intent("com.android.camera.action.CROP");
        data.setData(uri);
        data.putExtra("crop", true);
        data.putExtra("aspectX", 1);
        data.putExtra("aspectY", 1);
        data.putExtra("outputX", this.maxWidth);
        data.putExtra("outputY", this.maxHeight);
        data.putExtra("scale", true);
        data.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        data.putExtra("return-data", true);
        return data;
    }

    public void onCameraClick(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUESTCODE_CAMERA);
    }

    public void onLibraryClick(View view) {
        Intent intent = new Intent();

        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, REQUESTCODE_LIBRARY);
    }

    /**
     * The box is oriented to the image: landscape fits maxWidth by maxHeight, portrait fits
     * maxHeight wide by maxWidth tall, and square fits maxWidth on both sides. Each step scales by
     * integer math. For example, with 1024 by 768 limits, a 2048 by 1024 image becomes 1024 by
     * 512. A 1000 by 3000 image becomes 341 by 1024.
     */
    private Bitmap scalingBitmap(Bitmap bmp) {

        Bitmap scaleBmp = bmp;

        if(bmp.getWidth() > bmp.getHeight()){

            while (scaleBmp.getWidth() > this.maxWidth || scaleBmp.getHeight() > this.maxHeight) {

                if (scaleBmp.getWidth() >= this.maxWidth) {
                    // Multiplying both sides by maxWidth over the current width makes the width
                    // exactly maxWidth and keeps the aspect ratio, apart from integer truncation
                    // of the height.
                    scaleBmp = Bitmap.createScaledBitmap(scaleBmp, scaleBmp.getWidth() * this.maxWidth / scaleBmp.getWidth(), scaleBmp.getHeight() * this.maxWidth / scaleBmp.getWidth(), false);
                }
                if (scaleBmp.getHeight() >= this.maxHeight) {
                    scaleBmp = Bitmap.createScaledBitmap(scaleBmp, scaleBmp.getWidth() * this.maxHeight / scaleBmp.getHeight(), scaleBmp.getHeight() * this.maxHeight / scaleBmp.getHeight(), false);
                }

            }

        }
        if(bmp.getWidth() < bmp.getHeight()) {

            while (scaleBmp.getWidth() > this.maxHeight || scaleBmp.getHeight() > this.maxWidth) {

                if (scaleBmp.getHeight() >= this.maxWidth) {
                    // For a portrait image the height is capped by maxWidth and the width by
                    // maxHeight, so a tall photo is not squeezed into the landscape box.
                    scaleBmp = Bitmap.createScaledBitmap(scaleBmp, scaleBmp.getWidth() * this.maxWidth / scaleBmp.getHeight(), scaleBmp.getHeight() * this.maxWidth / scaleBmp.getHeight(), false);
                }

                if (scaleBmp.getWidth() >= this.maxHeight) {
                    scaleBmp = Bitmap.createScaledBitmap(scaleBmp, scaleBmp.getWidth() * this.maxHeight / scaleBmp.getWidth(), scaleBmp.getHeight() * this.maxHeight / scaleBmp.getWidth(), false);
                }

            }

        }
        if (bmp.getWidth() == bmp.getHeight()) {
            // A square image is capped at maxWidth on both sides. maxHeight plays no part here.
            while (scaleBmp.getWidth() > this.maxWidth || scaleBmp.getHeight() > this.maxWidth) {
                scaleBmp = Bitmap.createScaledBitmap(scaleBmp, scaleBmp.getWidth() * this.maxWidth / scaleBmp.getWidth(), scaleBmp.getHeight() * this.maxWidth / scaleBmp.getWidth(), false);
            }
        }
        return scaleBmp;
    }

}
