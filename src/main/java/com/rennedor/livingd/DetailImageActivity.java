/*
 * Shows one stored picture full-screen with pinch zoom. The name extra selects the first Picture
 * row with that name, then the row's file is downloaded, decoded to a bitmap and placed in an
 * ImageView handled by PhotoViewAttacher. Both steps run in the background and come back on the UI
 * thread. A failed query or download leaves the view empty.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DetailImageActivity extends AppCompatActivity {
	String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// TitleBar消去
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_detail_image);

		Intent intent = this.getIntent();
		if (intent != null && intent.hasExtra("name")) {
			this.name = intent.getStringExtra("name");
		}

		ParseQuery<ParseObject> query = new ParseQuery<>("Picture");
		query.whereEqualTo("name", this.name);
		query.getFirstInBackground()
				.onSuccess(new Continuation<ParseObject, Void>() {
					@Override
					public Void then(Task<ParseObject> task) throws Exception {
						if (task.getResult() != null) {
							getFileData(task.getResult());
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
    }

	private void getFileData(ParseObject pictureObject) {
		final ImageView imageView = this.findViewById(R.id.detailImageView);
		// The attacher exists before the bitmap arrives, so update() is called after the image is
		// set to recompute the zoom bounds.
		final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);

		ParseFile file = pictureObject.getParseFile("file");
		file.getDataInBackground()
				.onSuccess(new Continuation<byte[], Void>() {
					@Override
					public Void then(Task<byte[]> task) throws Exception {
						// The bitmap is decoded only when data arrived, and only on the UI thread,
						// which owns the view.
						byte[] data = task.getResult();
						if (data != null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							imageView.setImageBitmap(bitmap);
							attacher.update();
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

}
