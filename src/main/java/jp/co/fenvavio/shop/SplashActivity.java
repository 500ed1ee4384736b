/*
 * Shows the splash layout for two seconds, then starts MainActivity and closes itself. onCreate
 * copies the push extras title, message, URL and PUSHID from the launching intent into fields.
 * splashHandler puts them back onto the MainActivity intent, so the handling there sees the same
 * keys. The delayed start is posted on a handler owned by this activity, and onDestroy removes it,
 * so leaving the splash early launches nothing.
 */
package jp.co.fenvavio.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * スプラッシュクラス。
 */
public class SplashActivity extends Activity {
    String title;
    String message;
    String url;
    String pushId;
    // 戻るや回転で画面が閉じたら、待機中のメイン画面の起動を取り消す
    private final Handler handler = new Handler();

    /**
     * 起動時に呼ばれる処理。
     *
     * @param savedInstanceState 保存されている状態など
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // ActionBarを消去
        setContentView(R.layout.splash);

        // Push通知のTitle,messageを受け取る
        Intent intent = getIntent();
        title   = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        url     = intent.getStringExtra("URL");
        pushId = intent.getStringExtra("PUSHID");

        splashHandler sp = new splashHandler();
        // splashHandlerクラスを実行する
        handler.postDelayed(sp, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, including a splashHandler that
        // has not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    public class splashHandler implements Runnable{
        // 起動するActivityを設定
        @Override
        public void run() {
            // メイン画面へ
            Intent intent=new Intent(getApplication(),MainActivity.class);
            // Missing extras are copied as null, which MainActivity treats as having no push to
            // show.
            intent.putExtra("title",title);
            intent.putExtra("message",message);
            intent.putExtra("URL",url);
            intent.putExtra("PUSHID",pushId);
            startActivity(intent);

            // Activityを終了
            finish();
        }
    }
}
