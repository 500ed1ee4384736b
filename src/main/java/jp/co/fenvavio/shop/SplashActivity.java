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
        new Handler().postDelayed(sp, 2000);
    }

    public class splashHandler implements Runnable{
        // 起動するActivityを設定
        @Override
        public void run() {
            // メイン画面へ
            Intent intent=new Intent(getApplication(),MainActivity.class);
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
