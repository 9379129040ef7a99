/*
 * Shows a grid of images whose last cell is an add mark, and lets the user add, replace or remove
 * images through PhotoSelectionActivity. The images arrive from the application object's cache
 * list and are returned through it, while the single image being edited travels through its single
 * image cache. Tapping a cell stores its position in selectedItem, hands that cell's cache, or
 * null for the add mark, to the application, and starts the selection screen. onActivityResult
 * then applies the result at that position. The images and the position survive a configuration
 * change through the retained instance and the saved state.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.parse.ParseFile;
import com.parse.ParseImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhotoStageActivity extends AppCompatActivity {

    private static final int REQUESTCODE_PHOTOSELECTION = 1024;     // 他のActivityへ遷移した場合の要求コード

    private Toolbar toolbar;                                        // ツールバー

    private List<ImageCache> imageCacheList = new ArrayList<>();    // グリッドビューに表示する画像
    /**
     * This must stay unchanged between the tap and the selection result, because onActivityResult
     * uses it to find the cell to change.
     */
    private int selectedItem = 0;                                   // グリッドビューで選択された画像の位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_stage);

        ParseApplication parseApp = (ParseApplication)getApplication();
        // The caller's list is copied and then cleared in the application, so it is read only
        // once. A screen recreated after a configuration change, such as a rotation, takes back
        // the images it staged, and the image it had opened, instead.
        List<ImageCache> cacheList = parseApp.getImageCacheList();
        if (getLastCustomNonConfigurationInstance() != null) {
            cacheList = (List<ImageCache>) getLastCustomNonConfigurationInstance();
            selectedItem = savedInstanceState.getInt("selectedItem");
        }

        if (cacheList == null) {
            cacheList = new ArrayList<>();
        }

        // 渡された画像キャッシュの配列からインスタンス変数の配列に画像キャッシュをコピー
        for (ImageCache cache: cacheList) {
            imageCacheList.add(cache);
        }
        parseApp.clearImageCacheList();

        // アプリ側画像キャッシュのリストに追加マークを ImageCache として追加
        imageCacheList.add(getAddMark());

        // ツールバーの設定
        toolbar = findViewById(R.id.toolbarPhotoStage);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("写真一覧");

        // アダプタとグリッドビューを通じて、画像(ImageCache)を表示する
        updateDisplay();
    }

    // 再作成される画面へ、追加マークを除いた画像を引き継ぐ
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The add mark is dropped because onCreate appends a new one, so [A, B, mark] is retained
        // as [A, B].
        return new ArrayList<>(imageCacheList.subList(0, imageCacheList.size() - 1));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onCreate only when a retained list is present.
        outState.putInt("selectedItem", selectedItem);
    }

    // ツールバーへのオプションメニューの登録
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // オプションメニューをツールバーに設定
        getMenuInflater().inflate(R.menu.menu_photostage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // 「決定」ボタンをタップ時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_photostage_decide) {
            // リストの最後のデータ（写真追加マーク）を削除
            imageCacheList.remove(imageCacheList.size() - 1);
            // 呼び出し元の画面に画像を渡す
            ParseApplication parseApp = (ParseApplication)getApplication();
            parseApp.setImageCacheList(imageCacheList);

            setResult(RESULT_OK, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // 写真選択ビューでの選択結果が渡されたときの処理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Leaving the selection screen with the back button sets no result intent, so data is null
        // and nothing changes.
        if (data == null) return;

        if ((requestCode == REQUESTCODE_PHOTOSELECTION) && (data.hasExtra("selection"))) {
            // 選択有無をgetExtraで取得
            boolean selection = data.getBooleanExtra("selection", true);

            // 選択有り
            if (selection) {
                // 編集有無をgetExtraで取得
                boolean edited = data.getBooleanExtra("edited", true);

                // 編集された場合のみ反映
                if (edited) {
                    // When edited is false the photo was kept as it was, so the grid is left
                    // untouched.
                    ParseApplication parseApp = (ParseApplication)getApplication();

                    // 写真選択画面で確定された結果を取得
                    ImageCache imageCache = parseApp.getImageCache();
                    parseApp.clearImageCache();

                    // selectedItem にセットされている値を用い、写真選択ビューで変更した画像をグリッドビューに反映させる
                    int position = selectedItem;
                    // The last index is always the add mark. The new image replaces it and a fresh
                    // mark is appended, so [A, mark] with position 1 becomes [A, B, mark]. Any
                    // other position is overwritten in place.
                    if (position == (imageCacheList.size() - 1)) {

                        // 追加マーク（鉛筆マーク）のとき
                        imageCacheList.remove(position);
                        // 項目追加で選択した画像の ImageCache をリストに追加
                        imageCacheList.add(imageCache);
                        // アプリ側画像キャッシュのリストに追加マークを ImageCache として追加
                        imageCacheList.add(getAddMark());

                    } else {
                        // 通常の画像のとき
                        imageCacheList.set(position, imageCache);
                    }

                    // 画像を表示
                    updateDisplay();
                }

            } else if (selectedItem != (imageCacheList.size() - 1)) {
                // 選択無し（選択された写真が追加のアイコンの場合は、何もしない）

                // selectedItem にセットされている値を用い、写真選択ビューで変更した画像をグリッドビューに反映させる
                int position = selectedItem;
                // A trash on the add mark is ignored so the mark stays last. Removing an image
                // shifts later items down, so removing position 0 from [A, B, mark] gives [B,
                // mark].
                imageCacheList.remove(position);

                // 画像を表示
                updateDisplay();
            }
        }
    }

    // 鉛筆マーク画像に合わせて画像キャッシュを作成
    private ImageCache getAddMark() {
        // The mark carries both a bitmap and a PNG ParseFile, the same shape as a picked image, so
        // the adapter handles it like any entry. Only its last position sets it apart.
        ImageCache addCache = new ImageCache();

        // 写真選択のアイコンを準備
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.add_mark);
        addCache.bitmap = image;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] array = byteStream.toByteArray();
        String fileName = UUID.randomUUID().toString() + ".png";
        addCache.file = new ParseFile(fileName, array);

        return addCache;
    }

    // グリッドビューを表示し直す
    private void updateDisplay() {
        // 画像を表示
        ImageCacheAdapter adapter = new ImageCacheAdapter(
                getApplicationContext(),
                R.layout.photo_stage_item, // grid item layout
                imageCacheList);

        // A new adapter is built over the same list on each call, so the grid reflects the list as
        // it is now.
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // どの画像を選択したのかを退避する。
                selectedItem = position;

                if (selectedItem == imageCacheList.size() - 1) {
                    // 画像を選択して登録する場合
                    photoSelection(null);
                } else {
                    // 既存の画像を変更、削除する場合
                    photoSelection(imageCacheList.get(selectedItem));
                }
            }
        });
    }

    // 画像の選択
    private void photoSelection(ImageCache imageCache) {
        ParseApplication parseApp = (ParseApplication)getApplication();
        parseApp.setImageCache(imageCache);

        Intent intent = new Intent(this, PhotoSelectionActivity.class);
        // The flag is set even for the add mark. In that case the selection screen reads a null
        // cache and opens with no photo.
        intent.putExtra("hasImageCache", true);

        startActivityForResult(intent, REQUESTCODE_PHOTOSELECTION);
    }

    // グリッドビューに表示する実体
    private static class ImageCacheAdapter extends ArrayAdapter<ImageCache> {
        private int resourceId;

        /**
         * The item layout's root must be a ParseImageView, because getView casts the inflated view
         * to that type.
         */
        public ImageCacheAdapter(Context context, int resource, List<ImageCache> objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParseImageView imageView = null;
            if (convertView == null) {
                // オブジェクトを表示する領域の割り当て
                LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                imageView = (ParseImageView)layoutInflater.inflate(resourceId, null);
            } else {
                // 既に割り当て済みの場合は、それを使用
                imageView = (ParseImageView)convertView;
            }

            // リストからデータソース（アダプタ側）を取得し、表示領域に配置
            ImageCache item = getItem(position);
            // A cached bitmap is shown directly. An entry with only a file, such as one from
            // Parse, is fetched in the background.
            if (item.bitmap == null) {
                imageView.setParseFile(item.file);
                imageView.loadInBackground();
            } else {
                imageView.setImageBitmap(item.bitmap);
            }
            return imageView;
        }
    }
}
