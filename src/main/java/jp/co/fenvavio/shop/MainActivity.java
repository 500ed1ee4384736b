/*
 * Hosts the shop site in one WebView framed by native navigation buttons, a progress dialog and
 * push-notification handling. onCreate configures the view, picks the first page, installs the
 * page client and buttons, handles push extras and registers a broadcast receiver. Page loads
 * toggle the progress dialog, and finishing the order page reports a conversion to the Eeat SDK.
 * Push contents arriving by intent are shown in a dialog and saved through DatabaseHelper, whose
 * unread count sets the badge in onResume. The WebView sits in a static field so the static
 * receiver can load URLs into it.
 */
package jp.co.fenvavio.shop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gcm.ELPush;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.belvotor.eeatsdk.EeatSdkMain;

public class MainActivity extends FragmentActivity {

    /**
     * Static so UpdateReceiver, a static nested class, can reach it; it is assigned in onCreate,
     * which must run before any receiver, button or key handler uses it.
     */
    private static WebView webview;
    /**
     * Non-null only while a progress dialog is on screen; dialogStart and backHome create one only
     * when this is null, and dialogStop clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Read when the delayed load runs, so onCreate may still replace it with a payment-return page
     * before then.
     */
    String firstUrl = "https://www.outdoor-shop.example/?ref=app";
    Button homeBtn;
    Button backBtn;
    Button loginBtn;
    Button bookmarkBtn;
    Button communityBtn;
    Button infoBtn;

    /**
     * Push id from the most recently handled intent, stored with each saved notification row.
     */
    private String pushId;
    private ELPush elPushUtil;
    private TextView badgeTextView;
    /**
     * Kept so dialogStart can skip the progress dialog while a push dialog is showing.
     */
    AlertDialog notificationDialog;
    private UpdateReceiver receiver;

    /**
     * Request code for InfoActivity, checked again in onActivityResult; it differs from
     * REQUEST_PERMISSION so the two replies never mix.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // ActionBarを消去
        // Comes after requestWindowFeature, which has to be called before any content is added.
        setContentView(R.layout.activity_main);

        // Android 13 - 通知パーミッションのリクエスト
        requestPermissions();

        // ユーザー識別子 0 注文用
        EeatSdkMain.sendConversion(this, "0", "");

        // FCMから受け取ったPush通知を受け取るIntentを取得
        Intent gcmintent = getIntent();

        // Notification channels exist only from API 26, so every channel call stays behind this
        // check and goes through ApiCompat. Creating a channel whose id already exists keeps the
        // user's own settings, so this can run on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            ApiCompat.init();
            NotificationChannel channel = ApiCompat.createChannel("channel_1", getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.canShowBadge();
            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        webview = findViewById(R.id.webview);
        // スクロールバーの表示
        webview.setVerticalScrollbarOverlay(true);
        // JavaScript の有効化
        webview.getSettings().setJavaScriptEnabled(true);
        // ビルトインズームコントロール
        webview.getSettings().setBuiltInZoomControls(false);
        // ViewPortの設定（Webページ側の設定に従う）
        webview.getSettings().setUseWideViewPort(true);
        // ワイドビューモード
        webview.getSettings().setLoadWithOverviewMode(true);
        // HTTPSページ内のHTTPコンテンツを常に許可
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // WebViewのクッキーの設定を保持
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed per WebView, so this setting applies only to this view.
        cookieManager.setAcceptThirdPartyCookies(webview, true);

        // WebViewの設定
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webview.getSettings().setDomStorageEnabled(true);
        MovieWebChromeClient wvcc = new MovieWebChromeClient();
        // Its only effect here is to keep the full-screen callback handed over by the page.
        webview.setWebChromeClient(wvcc);
        // ハードウェアアクセラレーションを有効にする
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // ナビゲーションBtnの設定
        setButton();
        // ユーザーエージェントの変更
        String defaultUserAgentString = webview.getSettings().getUserAgentString();
        // Appends the suffix with no separator to the device's default agent, so the site can tell
        // app traffic from a browser.
        webview.getSettings().setUserAgentString(defaultUserAgentString + "AndroidAppnat");

        // PayPayからの戻りの場合
        firstUrl = "https://www.outdoor-shop.example/?ref=app";
        // Only a VIEW intent counts as a payment return. For example, a link whose query holds
        // merchantpaymentid=123 makes the first page the checkout completion page with id 123. A
        // VIEW link without that parameter keeps the home page.
        if (Intent.ACTION_VIEW.equals(gcmintent.getAction())) {
            Uri uri = gcmintent.getData();
            if (uri != null) {
                String merchantPaymentId = uri.getQueryParameter("merchantpaymentid");
                if (merchantPaymentId != null) {
                    Log.d("EEPUSH","***** merchantpaymentid = " + merchantPaymentId);
                    firstUrl = "https://www.outdoor-shop.example/checkout/paypaycomplete?merchantpaymentid=" + merchantPaymentId;
                }
            }
        }

        // 200ms後に指定したURLを読み込む
        new Handler().postDelayed(() ->  {
            // The load waits 200 ms and reads firstUrl at that moment. By then onPage has
            // installed the WebViewClient, so the first page's start and finish already reach
            // dialogStart and dialogStop.
            webview.loadUrl(firstUrl);
        }, 200);

        // APP中身の遷移URL
        onPage();
        // GCM (再生成時は起動Intentのプッシュを処理済み)
        if (savedInstanceState == null) onNewIntent(gcmintent);

        // DO_ACTIONのブロードキャストを受け取る
        receiver = new UpdateReceiver();
        // Listens only for the DO_ACTION action. From API 33 the receiver is registered as not
        // exported, so broadcasts from other apps don't reach it there. The matching unregister is
        // in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("DO_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerReceiverCompat(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks for the notification permission with REQUEST_PERMISSION as the code; the answer arrives
     * in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        ApiCompat.requestPermissionsCompat(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION);    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks only the first result, matching the single permission requested; an empty result
        // array, as from a cancelled request, is ignored.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0) {
            // パーミッションが許可された場合
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Permission Request OK");
            }
        }
    }

    @Override
    // APPが終了する際の処理
    public void onDestroy(){
        super.onDestroy();
        // Balances the registration made in onCreate. The WebView's cache, including its disk
        // files, and its history are then cleared.
        unregisterReceiver(receiver);

        // 開いたURLのCacheの削除
        webview.clearCache( true ) ;
        webview.clearHistory() ;
    }

    // 標準で存在するBackボタンを押したときの処理（Webviewは自動でBack Page対応しない）
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Webviewの場合はBack Pageを行う
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first walks the WebView history. At the first page it asks before closing the
            // activity, and the method returns false while that dialog is open.
            if (webview.canGoBack()) {
                webview.goBack();
                return true;
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("アプリを終了しますか?")
                        .setCancelable(false)
                        .setPositiveButton("はい", (dialog, which) -> {
                        finish();
                    })
                    .setNegativeButton("いいえ", (dialog, which) -> {
                        dialog.cancel();
                    })
                    .show();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike dialogStart, this shows the progress dialog without checking saved state or a showing
     * push dialog, then loads the home page; onPageFinished later dismisses it.
     */
    private void backHome() {
        // ProgressDialogを表示
        if (progressDialog == null) {
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
        }
        webview.loadUrl("https://www.outdoor-shop.example/?ref=app");
    }
    private void dialogStart() {
        // ProgressDialogを表示
        if (progressDialog == null && !getSupportFragmentManager().isStateSaved()) {
            if (notificationDialog == null || !notificationDialog.isShowing()) {
                progressDialog = new ProgressDialog();
                progressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
            }
        }
    }

    private void dialogStop() {
        // ProgressDialogを消す
        if (progressDialog != null) {
            // Dismissing with state loss allowed also works after onSaveInstanceState. Clearing
            // the field lets the next page start show a new one.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    // アクティブユーザーをSDKへ送る
    @Override
    protected void onResume() {
        super.onResume();
        // Reports an active user on every return to the foreground, not only on first launch.
        EeatSdkMain.sendActiveUser(MainActivity.this);

        // Badgeの更新
        try (DatabaseHelper dbHelper = new DatabaseHelper(this)) {
            long unreadCount = dbHelper.getUnreadCount();

            if (unreadCount == 0) {
                badgeTextView.setVisibility(View.INVISIBLE);
            } else if (unreadCount > 0) {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeTextView.setText(String.valueOf(unreadCount));
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // コンバージョンをSDKへ送る処理
    private void eeafPushCPA(String cpaType) {
        // Sends the given conversion type with an empty second value and 0. onPageFinished passes
        // 1 when the order page finishes, while onCreate sends 0 through the three-argument call.
        EeatSdkMain.sendConversion(this, cpaType  , "",  0);
    }

    public void onPage() {
        //contect表示
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http/https以外のURLと一部のSNSは外部アプリで開き、それ以外はWebViewで開く
                if ((url.startsWith("http:") || url.startsWith("https:")) && !url.startsWith("https://instagram.com/") && !url.startsWith("http://line.naver.jp") && !url.contains("line.me") && !url.contains("facebook") && !url.contains("twitter")) {
                    // Every branch returns true, so the WebView never follows a link by itself.
                    // Allowed http and https links are loaded explicitly into the same view. For
                    // example, a page on the shop stays here, while a tel: link or a URL
                    // containing one of the listed social-site words goes outside.
                    view.loadUrl(url);
                    return true;
                } else {
                    //外部アプリとして開く
                    try {
                        // On the external path, every intent: in the string is rewritten to http:,
                        // so intent:foo becomes http:foo. The URL is then handed to an ACTION_VIEW
                        // intent, and when no app can take it the link is dropped.
                        if(url.startsWith("intent:")){
                            url = url.replaceAll("intent:","http:");
                        }
                        Uri uri = Uri.parse(url) ;
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 対応するアプリがない場合は何もしない
                    }
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start asks for the progress dialog; dialogStart's own checks decide
                // whether it appears.
                dialogStart();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                dialogStop();
                // 注文完了したときの処理
                if(url.startsWith("https://www.outdoor-shop.example/order/index")) {
                    // Fires on each finish of a URL with this prefix, so reloading the order page
                    // reports the conversion again.
                    eeafPushCPA("1");
                }
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    public void setButton() {
        // ホームBtn
        homeBtn = findViewById(R.id.home_button);
        // Each button is looked up once here. Home shows the progress dialog through backHome; the
        // other load buttons rely on onPageStarted to show it.
        homeBtn.setOnClickListener(view -> {
            // ホームのURLを読み込む
            backHome();
        });

        // 戻るBtn
        backBtn= findViewById(R.id.back_button);
        backBtn.setOnClickListener(view -> {
            // Does nothing when there is no history, unlike the hardware back key, which offers to
            // close the app.
            if (webview.canGoBack()) {
                webview.goBack();
            }
        });

        // ログインBtn
        loginBtn= findViewById(R.id.login_button);
        loginBtn.setOnClickListener(view -> {
            webview.loadUrl("https://www.outdoor-shop.example/login/?ref=app");
        });

        // お気に入りBtn
        bookmarkBtn= findViewById(R.id.bookmark_button);
        bookmarkBtn.setOnClickListener(view -> {
            webview.loadUrl("https://www.outdoor-shop.example/wishlist/?ref=app");
        });

        // コミュニティBtn
        communityBtn= findViewById(R.id.community_button);
        communityBtn.setOnClickListener(view -> {
            webview.loadUrl("https://blog.outdoor-community.example/contents/natulog_easy.html?tef=app");
        });

        // Found here so onResume can update the badge, which makes setButton a prerequisite for
        // onResume.
        badgeTextView = findViewById(R.id.badge);

        // Push通知のList表示Btnの設定
        infoBtn = findViewById(R.id.info_button);
        infoBtn.setOnClickListener(view -> {
            // Infoを表示
            Intent intent = new Intent(getBaseContext(), InfoActivity.class);
            // InfoActivity may send back a URL to open, handled in onActivityResult.
            startActivityForResult(intent, REQUEST_CODE);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the GCM registration id when one exists. An empty id switches to FCM, whose token
        // is fetched asynchronously and only logged.
        String regId = GCMRegistrar.getRegistrationId(this);
        Log.d("EEPUSH","***** GCM RegistrationId = " + regId);

        if (regId.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    Log.d("EEPUSH","***** FCM RegistrationId = " + token));
            Log.d("EEPUSH","***** Startup FCM Registration Mode *****");
        } else {
            Log.d("EEPUSH","***** Startup GCM Registration Mode *****");
        }

        // Push通知の内容を取得
        pushId = intent.getStringExtra("PUSHID");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String extraUrl = intent.getStringExtra("URL");
        // 他アプリもこの画面を起動できるため、自サイト以外のURLは開かず保存もしない
        String url = extraUrl != null && (extraUrl.startsWith("https://www.outdoor-shop.example/")
                || extraUrl.startsWith("https://blog.outdoor-community.example/")) ? extraUrl : null;

        // A dialog and a stored row need both title and message; an intent missing either, such as
        // a plain launcher start, only updates pushId. For example, a URL extra on another host
        // becomes null, so the view button just closes and the row stores an empty string.
        if(title != null && message != null) {
            // ProgressDialogを消す
            dialogStop();

            // Kept in notificationDialog so dialogStart won't cover it with the spinner; the
            // dialogStop call above removes any spinner already shown.
            notificationDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("内容を見る", (dialog, which) -> {
                        // 指定したURLにreload
                        if (url != null) webview.loadUrl(url);
                        dialog.dismiss();
                    })
                    .setNegativeButton("キャンセル", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .create();
            notificationDialog.show();
            // DBに書き込む
            try (DatabaseHelper dbHelper = new DatabaseHelper(this)) {
                // DB追加する際は受信した日時もつける
                String formatDate = "yyyy/MM/dd HH:mm:ss";
                // The receive time is stored as local text in year/month/day hour:minute:second
                // form, using the 24-hour clock.
                SimpleDateFormat dateFormat = new SimpleDateFormat(formatDate, Locale.getDefault());
                // Every row is built with id 0 and false as its last argument; the two branches
                // differ only in storing the URL or an empty string.
                int infoId=0;
                String currentDateTime = dateFormat.format(new Date());
                if (url != null) {
                    Info info = new Info(infoId, pushId, title, message, currentDateTime, url, false);
                    dbHelper.addRow(info);
                } else {
                    Info info = new Info(infoId, pushId, title, message, currentDateTime, "", false);
                    dbHelper.addRow(info);
                }
            }
        }
    }

    //showMessage
    private void showMsg(String title, String msg){
        //アラートダイアログの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shows a non-cancelable alert with a single OK button that closes it.
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", (dialog, which) -> {
            //OKをタップしたときの処理
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply from InfoActivity that carries a url extra changes the page; a
        // cancelled return leaves the view as it is.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String urlToLoad = data.getStringExtra("url");
            if (urlToLoad != null) {
                webview.loadUrl(urlToLoad);
            }
        }
    }
    public void showHistory() {
    }

    // 動画のフルスクリーン表示用のコールバックを保持するクラス
    public static class MovieWebChromeClient extends WebChromeClient {
        /**
         * Holds the last full-screen callback; this class does not place the view passed with it
         * anywhere.
         */
        protected WebChromeClient.CustomViewCallback customViewCallback;
        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            customViewCallback = cb;
        }
    }
    /**
     * Static, so it reaches the page only through the static webview. A DO_ACTION broadcast with
     * the extras title, message and lowercase url shows a dialog whose view button loads that url.
     * Broadcasts without extras are ignored.
     */
    protected static class UpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String title = bundle.getString("title");
                String message = bundle.getString("message");
                String url = bundle.getString("url");

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("内容を見る", (dialog, which) -> {
                            // 指定したURLにreload
                            if (url != null) webview.loadUrl(url);
                            dialog.dismiss();
                        })
                        .setNegativeButton("キャンセル", (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            }
        }
    }

    // Permissionリクエストコード
    static int REQUEST_PERMISSION = 1000;
}
