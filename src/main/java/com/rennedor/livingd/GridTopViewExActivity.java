/*
 * Subclass of GridTopViewActivity for the top grid screen that keeps every inherited behaviour
 * except the message action. Each overridden hook, from layout setup and new-mark lists to the
 * per-menu update checks, only calls the parent version with the same arguments. message() is the
 * one override with its own body: it opens MsgRoomsActivity.
 */
package com.rennedor.livingd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * アプリトップ画面グリッドビュー
 */
public class GridTopViewExActivity extends GridTopViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 画面ごとのnewMarkの表示・非表示リスト作成
    protected void setupNewMarkHideStatusList() {
        super.setupNewMarkHideStatusList();
    }

    // NewMark復元キーのリスト作成
    protected void setupNewMarkKeyList(){
        super.setupNewMarkKeyList();
    }

    // ベースとなるレイアウトの作成
    protected void setupLayout() {
        super.setupLayout();
    }

    // グリッド内容のクリック処理
    protected void onClickContentMenu(int index) {
        super.onClickContentMenu(index);
    }

    // 下部ボタン1のクリック処理
    public void onClickContentButton1(View view) {
        super.onClickContentButton1(view);
    }

    // 下部ボタン2のクリック処理
    public void onClickContentButton2(View view) {
        super.onClickContentButton2(view);
    }

    // 更新データの有無、取得、「new」マークの表示非表示
    protected void getUpdateInfo(final int index) {
        super.getUpdateInfo(index);
    }

    // 各メニュー単位の更新データの有無を確認して各setNewMarkメソッドを呼び出す
    protected void getLatestObject(int index, final ParseQuery query) {
        super.getLatestObject(index, query);
    }

    // お知らせ、イベント、こだわり
    protected void getLatestEvent(int index, String categoryCode) {
        super.getLatestEvent(index, categoryCode);
    }

    // スタッフブログ
    protected void getLatestGallery(final int index, final String categoryCode) {
        super.getLatestGallery(index, categoryCode);
    }

    // 施工ギャラリー
    protected void getLatestGalleryPageMenu(final int index, final String[] categoryCodes) {
        super.getLatestGalleryPageMenu(index, categoryCodes);
    }

    // 科目別メニュー
    protected void getLatestNavi(final int index) {
        super.getLatestNavi(index);
    }

    // 建売新築いえナビ
    protected Task<ParseObject> getLatestHouseNavi(int index, final String categoryCode) {
        // Returns the parent's task unchanged, so callers chaining on it see the same result.
        return super.getLatestHouseNavi(index, categoryCode);
    }

    // 上物付き土地とちナビ
    protected Task<ParseObject> getLatestLandNavi(int index, final String categoryCode) {
        return super.getLatestLandNavi(index, categoryCode);
    }

    // メッセージ画面
    @Override
    protected void message() {
        // 画面遷移
        Intent intent = new Intent(this, MsgRoomsActivity.class);
        // Starts the message rooms screen with no extras; this activity is not finished, so Back
        // returns to the grid.
        startActivity(intent);
    }
}
