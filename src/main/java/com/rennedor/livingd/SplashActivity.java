/*
 * Shows a splash layout and, 500 ms later, opens the top screen and finishes if a network
 * connection is present; otherwise it shows a long toast and stays on the splash screen. Back key
 * presses are consumed, so back cannot close the splash while it waits.
 */
package com.rennedor.livingd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The Handler binds to the looper of the thread running onCreate, the main thread, so the
        // check and the launch run on the UI thread.
        new Handler().postDelayed(new SplashHandler(), 500); // 500ミリ秒後に起動
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    class SplashHandler implements Runnable {
        public void run() {
            // ネット接続チェック
            if(!Utility.isConnected(getApplicationContext())) {
                Toast.makeText(getApplication(), "ネットワークへ接続できません 通信状況を確認してください", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getApplication(), Utility.TOP_VIEW_CLASS);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }
    }
}
