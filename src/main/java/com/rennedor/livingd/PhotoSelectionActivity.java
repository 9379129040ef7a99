/*
 * Lets the user take a photo with the camera or pick one from the photo library, optionally crop
 * it, shrink it to a maximum size, and return the choice to the screen that started it. onCreate
 * reads the starting image, the size limit, the crop flag and the tag from the intent. The click
 * handlers launch the camera or the library, and onActivityResult routes each result, possibly
 * through a crop step, into the view and into imageCache. Images pass between screens through the
 * application object, while the result intent carries only the selection, edited and tag flags.
 * onActivityResult enables the menu items, so onCreateOptionsMenu must have run before a result
 * arrives.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class PhotoSelectionActivity extends AppCompatActivity {

    private static final int REQUESTCODE_CAMERA = 0;    // カメラからの呼び出しを示す要求コード
    private static final int REQUESTCODE_LIBRARY = 1;   // ライブラリ（フォトロール）からの呼び出しを示す要求コード
    private static final int REQUESTCODE_CROP = 2;      // 画像のトリミングを示す要求コード

    private Toolbar toolbar;                            // ツールバー
    /**
     * Null means no photo is chosen. Both toggleEmptyMessage and the menu setup depend on this,
     * and setBitmapToImageCache creates the cache on the first pick.
     */
    private ImageCache imageCache = null;               // 選択された写真のキャッシュ

    private MenuItem decideMenuItem = null;             // 「決定」ボタン
    private MenuItem trashMenuItem = null;              // 「ゴミ箱」アイコン（選択した画像を破棄）

    /**
     * These are the limits for the longer and shorter side of a landscape image. scalingBitmap
     * swaps them for portrait images and uses maxWidth for both sides of a square, and cropIntent
     * uses them as the crop ratio and the output size.
     */
    private int maxWidth = 1024;                        // 各辺の最大のサイズ
    private int maxHeight = 768;
    private boolean crop = false;                       // 画像をトリミングするかどうか

    /**
     * It stays empty unless the caller passes one, and an empty tag is never put into the result.
     */
    private String tag = "";                            // 写真選択ビューへの遷移時の画像ビューを識別するためのタグ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection);

        // 他の写真選択ビューからの遷移で、画像キャッシュが渡されるときにのみ画像キャッシュを取得
        Intent intent = getIntent();
        // The image is read from the application object and then cleared there, so a cache handed
        // over for this screen is taken once. Without the extra, imageCache stays null.
        if ((intent.hasExtra("hasImageCache")) && (intent.getBooleanExtra("hasImageCache", true))) {
            ParseApplication parseApp = (ParseApplication)getApplication();
            imageCache = parseApp.getImageCache();
            parseApp.clearImageCache();
        }

        // 最大サイズを取得
        if (intent.hasExtra("maxSize")) {
            // The array must hold at least two values, width first and then height.
            int[] maxSize = intent.getIntArrayExtra("maxSize");
            maxWidth = maxSize[0];
            maxHeight = maxSize[1];
        }

        // 画像のトリミングを実行するかどうか
        if ((intent.hasExtra("crop")) && (intent.getBooleanExtra("crop", true))) {
            crop = true;
        }

        // 写真選択ビューを起動した画面ごとの固有のタグ（写真選択ビューでの選択画像の変更を呼び出し元画面へ伝えるタイミングで、どの画像が変更されたのかを明示するために使用）
        if (intent.hasExtra("tag")) {
            tag = intent.getStringExtra("tag");
        }

        // デバイスやParse上の既存の画像を読み込んで表示する場合
        ParseImageView imageView = findViewById(R.id.picture);
        if (imageCache != null) {
            // An image that came from Parse has only its file, so it is loaded in the background.
            // A bitmap from the device is shown directly.
            if (imageCache.bitmap == null) {
                // Parse上に保存している画像をimageViewに表示
                imageView.setParseFile(imageCache.file);
                imageView.loadInBackground();
            } else {
                // デバイス上に保存している画像をimageViewに表示
                imageView.setImageBitmap(imageCache.bitmap);
            }
        } else {
            // 写真を表示しない場合
            imageView.setImageBitmap(null);
        }

        // デバイス又は保存している写真にかかわらず、写真が設定されている場合は非表示、写真が設定されていない場合に表示
        toggleEmptyMessage();

        // ツールバーの設定
        toolbar = findViewById(R.id.toolbarPhotoSelection);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("写真を選択");
    }

    // ツールバーへのオプションメニューの作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // オプションメニューをツールバーに設定
        getMenuInflater().inflate(R.menu.menu_photoselection, menu);

        // 「決定」ボタンの取得
        decideMenuItem = menu.findItem(R.id.action_photoselection_decide);

        // 「ゴミ箱」アイコンの取得
        trashMenuItem = menu.findItem(R.id.action_photoselection_trash);

        // 「決定」ボタンや「ゴミ箱」アイコンの状態を設定
        if ((imageCache == null) || ((imageCache.file == null) && (imageCache.bitmap == null))) {
            // Both items stay disabled until a photo exists, and onActivityResult enables them
            // after a pick.
            decideMenuItem.setEnabled(false);
            trashMenuItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    // 「決定」ボタン又は「ゴミ箱」アイコンをタップ時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_photoselection_decide:

                // 決定
                if (imageCache.file != null) {
                    // Parseから取得した写真が変更されていない場合
                    if (!imageCache.file.isDirty()) {
                        Intent intent = new Intent();
                        intent.putExtra("selection", true);
                        intent.putExtra("edited", false);
                        // tagが渡されている場合、呼び出し元へ返す
                        if (!tag.isEmpty()) {
                            intent.putExtra("tag", tag);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // 呼び出し元の画面に画像を渡す
                        ParseApplication parseApp = (ParseApplication) getApplication();
                        // The caller reads the edited image from here after this screen finishes.
                        parseApp.setImageCache(imageCache);

                        Intent intent = new Intent();
                        intent.putExtra("selection", true);
                        intent.putExtra("edited", true);
                        // tagが渡されている場合、呼び出し元へ返す
                        if (!tag.isEmpty()) {
                            intent.putExtra("tag", tag);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;

            case R.id.action_photoselection_trash:

                // 選択した画像を破棄し、未選択状態に戻す。
                Intent intent = new Intent();
                // A selection of false tells the caller to drop the image at its position, and no
                // image is handed over.
                intent.putExtra("selection", false);
                // tagが渡されている場合、呼び出し元へ返す
                if (!tag.isEmpty()) {
                    intent.putExtra("tag", tag);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // カメラ、ライブラリ（フォトロール）、又はトリミング処理後の結果をそれぞれの処理に対応して取得
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            ParseImageView imageView = findViewById(R.id.picture);
            if (requestCode == REQUESTCODE_CAMERA) {
                // カメラ処理の場合、画像データ（bitmap）を取得
                if (crop) {
                    // トリミング処理を行う場合
                    // Returning here leaves the menu items unchanged until the crop result
                    // arrives.
                    startActivityForResult(cropIntent(data.getData()), REQUESTCODE_CROP);
                    return;
                } else {
                    // 最大サイズを超えないように画像サイズをリサイズ
                    Bitmap bitmap = scalingBitmap((Bitmap) data.getExtras().get("data"));
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                }
            } else if (requestCode == REQUESTCODE_LIBRARY) {
                // ライブラリ（フォトロール）からの写真選択処理の場合
                if (crop) {
                    // トリミング処理を行う場合
                    startActivityForResult(cropIntent(data.getData()), REQUESTCODE_CROP);
                    return;
                } else {
                    // 最大サイズを超えないように画像サイズをリサイズ
                    InputStream image = getBaseContext().getContentResolver().openInputStream(data.getData());
                    // The stream is decoded at full size before scalingBitmap shrinks it.
                    Bitmap bitmap = BitmapFactory.decodeStream(image);
                    image.close();

                    bitmap = scalingBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                }
            } else if (requestCode == REQUESTCODE_CROP) {
                // トリミング処理の場合
                if (resultCode == RESULT_OK) {
                    // The crop was requested with return-data, so the bitmap comes back in the
                    // data extra, already at the maxWidth by maxHeight output size. That is why it
                    // is not scaled again.
                    Bitmap bitmap = (Bitmap)data.getExtras().get("data");
                    imageView.setImageBitmap(bitmap);
                    setBitmapToImageCache(bitmap);
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled crop leaves the previous photo and the menu state as they were.
                    return;
                }
            }

            // Any exception thrown above, such as reading extras from a result with no data, skips
            // these lines and ends in the empty catch, so the screen stays unchanged.
            decideMenuItem.setEnabled(true);
            trashMenuItem.setEnabled(true);
            toggleEmptyMessage();
        } catch (Exception e) {
        }
    }

    // 写真を表示しないことを示すメッセージの表示/非表示
    private void toggleEmptyMessage() {
        // Only a null imageCache counts as empty. A cache whose bitmap and file are both null
        // still hides the message.
        TextView textView = findViewById(R.id.emptyMessage);
        // 初期状態のとき、又は写真が設定されていない場合に表示
        textView.setVisibility((imageCache == null) ? View.VISIBLE : View.INVISIBLE);
    }

    private Intent cropIntent(Uri outUri) {
        // The aspect extras equal the output size, so 1024 by 768 gives a 4:3 frame and the
        // cropped bitmap already fits the limits.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setData(outUri);
        intent.putExtra("crop", true);  // クロップ枠を表示する
        intent.putExtra("aspectX", maxWidth);  // クロップ枠のアスペクト比（X)、出力サイズと同じ比
        intent.putExtra("aspectY", maxHeight); // クロップ枠のアスペクト比（Y）
        intent.putExtra("outputX", maxWidth);    // 出力画像のサイズ（X）
        intent.putExtra("outputY", maxHeight);   // 出力画像のサイズ（Y）
        intent.putExtra("scale", true); // 画像をトリミング枠にフィットするようにスケール
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name()); // 画像フォーマットを指定
        intent.putExtra("return-data", true);   // 結果のデータをIntentで返す

        return intent;
    }

    private void setBitmapToImageCache(Bitmap bitmap) {
        // An existing cache, including one handed in by the caller, is overwritten in place rather
        // than replaced.
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        imageCache.bitmap = bitmap;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Each pick is stored as a JPEG at quality 75 under a fresh random UUID name. The bitmap
        // is kept alongside the file so screens can show it without loading the file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteStream);
        byte[] array = byteStream.toByteArray();
        String fileName = UUID.randomUUID().toString() + ".jpg";
        imageCache.file = new ParseFile(fileName, array);
    }

    // ビュー上の「カメラから選択」部をタップしたときの処理
    public void onCameraClick(View view) {
        // カメラ起動
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUESTCODE_CAMERA);
    }

    // ビュー上の「保存した写真を選択」部をタップしたときの処理
    public void onLibraryClick(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUESTCODE_LIBRARY);
    }

    /**
     * Shrinks in steps, keeping the aspect ratio with integer division. In landscape, 4000x3000
     * with limits 1024x768 becomes 1024x768, and 2000x1000 becomes 1024x512. Portrait uses the
     * limits the other way round, so 1000x3000 becomes 341x1024. A square uses maxWidth for both
     * sides, so 2000x2000 becomes 1024x1024. A bitmap already within the limits is returned
     * unchanged.
     */
    private Bitmap scalingBitmap(Bitmap bitmap) {
        Bitmap newBitmap = bitmap;

        // 横長の処理
        if (bitmap.getWidth() > bitmap.getHeight()) {
            while ((newBitmap.getWidth() > maxWidth) || (newBitmap.getHeight() > maxHeight)) {
                if (newBitmap.getWidth() >= maxWidth) {
                    int newWidth = maxWidth;
                    int newHeight = maxWidth * newBitmap.getHeight() / newBitmap.getWidth();
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, false);
                }
                if (newBitmap.getHeight() >= maxHeight) {
                    int newHeight = maxHeight;
                    int newWidth = maxHeight * newBitmap.getWidth() / newBitmap.getHeight();
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, false);
                }
            }
        }

        // 縦長の処理
        if (bitmap.getWidth() < bitmap.getHeight()) {
            while ((newBitmap.getWidth() > maxHeight) || (newBitmap.getHeight() > maxWidth)) {
                if (newBitmap.getHeight() >= maxWidth) {
                    int newHeight = maxWidth;
                    int newWidth = maxWidth * newBitmap.getWidth() / newBitmap.getHeight();
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, false);
                }
                if (newBitmap.getWidth() >= maxHeight) {
                    int newWidth = maxHeight;
                    int newHeight = maxHeight * newBitmap.getHeight() / newBitmap.getWidth();
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, false);
                }
            }
        }

        // 正方形の処理
        if (bitmap.getWidth() == bitmap.getHeight()) {
            while ((newBitmap.getWidth() > maxWidth) || (newBitmap.getHeight() > maxWidth)) {
                int newWidth = maxWidth;
                int newHeight = maxWidth * newBitmap.getHeight() / newBitmap.getWidth();
                newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, false);
            }
        }

        return newBitmap;
    }
}
