/*
 * Lists stored push history in a ListView, fetched through ELPush.getPushHistory up to a
 * configurable row count, and lets the user open each entry's URL. Entries are kept twice, in the
 * static sArrRet array and in the list field. Both are filled in the same loop, so one position
 * indexes both. The ArrayAdapter holds only empty strings for its count, while getView draws each
 * row from list. A tap on an unread entry only marks it read; a later tap on a read entry opens
 * its URL in-app, in an external browser or in ELWebActivity, depending on its window type. A
 * broadcast or the close button finishes the screen.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ELListActivity extends Activity{

	Context context;
	LayoutInflater layoutInflater = null;
	private ELPush elPushUtil;
	ArrayList<ELPushHistory> list = new ArrayList<ELPushHistory>();
	private BroadcastReceiver receiver;
	/**
	 * Static, so it is shared by all instances and outlives the activity; openWebView indexes it
	 * by list position.
	 */
	private static ELPushHistory[] sArrRet;
	/**
	 * Default cap on rows fetched; onCreate replaces it with a positive stored value.
	 */
	private int maxDisplayNumber = 100;
	
    protected void onCreate(Bundle _savedInstanceState)
    {
		super.onCreate(_savedInstanceState);
		context = this.getApplicationContext();
		layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);   

		String LAST_SHOW_APP_INFO_PREFERENCES = "KEY_APP_INFO_PREFERENCES";
        
		SharedPreferences preferences =
				context.getSharedPreferences(LAST_SHOW_APP_INFO_PREFERENCES, Activity.MODE_PRIVATE);
		Map<String, ?> appinfo = preferences.getAll();
		// Device token, application ID and auth code all come from one preferences file; a missing
		// key yields null, which is passed on to ELPush.
		String regId = (String) appinfo.get("KEY_ARCHIVE_DEVICE_TOKEN");
		String appId = (String) appinfo.get("KEY_ARCHIVE_APPLICATION_ID");
		String code = (String) appinfo.get("KEY_ARCHIVE_APPLICATION_AUTH_CODE");
		elPushUtil = new ELPush(this,appId,regId,code);
		Intent intentData = super.getIntent();
		String _environment = intentData.getStringExtra("KEY_ENVIRONMENT");
		elPushUtil.setEnvironment(_environment);
		elPushUtil.setIsRootHistoryListView(true);
		
		//保存済みの履歴表示件数
		int displayNumber = getSharedPreferences("KEY_APP_INFO_PREFERENCES", Activity.MODE_PRIVATE).getInt("KEY_HISTORY_DISPLAY_NUMBER", 0);
		// A stored 0, or no stored value, keeps the default 100; a stored 30 limits the list to 30
		// rows.
		if(displayNumber > 0){
			maxDisplayNumber = displayNumber;
		}
		
		//ブロードキャストを受けて履歴画面を閉じるレシーバー
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Any broadcast with this action closes the screen. The receiver is registered on the
		// application context, so onDestroy must unregister it there.
		this.context.registerReceiver(receiver, new IntentFilter("jp.eepush.action.push.notification.webview"));
    	
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getResourcesId("el_activity_list", "layout"));
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	    		ELListActivity.this,
	    		android.R.layout.simple_list_item_1)
			{ 
	        public View getView(int position,
	                        View convertView,
	                        ViewGroup parent) {

	        	LayoutInflater inflater = layoutInflater;
	            // A new row is inflated on every call; the recycled convertView is not reused.
	            convertView = inflater.inflate(getResourcesId("el_activity_list_item", "layout"), parent, false);
	            ELPushHistory data = list.get(position);

	            //日付
	            TextView textDate = convertView.findViewById(getResourcesId("date", "id"));
	            textDate.setText(data.getDate());

	            //テキストビュー1
	            TextView textView1 = convertView.findViewById(getResourcesId("content", "id"));	
	            textView1.setText(data.getTitle());

	            //URLがない場合は矢印を非表示にする
	            String _url = data.getLandingUrl();
	            // Same URL rule as the alert: the landing URL first, then the link URL when the
	            // landing URL is null or empty. The arrow shows only when the result is non-empty.
	            if(_url == null || _url.length()==0){
	            	_url = data.getLinkUrl();
	            }

	            if(_url != null && _url.length() > 0){
	            	TextView textView2 = convertView.findViewById(getResourcesId("arrow", "id"));	
	            	textView2.setVisibility(View.VISIBLE);
	            }else{
	            	TextView textView2 = convertView.findViewById(getResourcesId("arrow", "id"));	
	            	textView2.setVisibility(View.INVISIBLE);
	            }


	            //既読未読
	            String alreadyRead = data.getAlreadyRead();
	            if(alreadyRead == null){
	            	alreadyRead = "";
	            }

	            // The read icon shows only for "1", in any case; null or any other value shows
	            // unread.
	            if(alreadyRead.equalsIgnoreCase("1")){
	            	//既読の場合
	            	ImageView img = convertView.findViewById(getResourcesId("alreadyRead", "id"));
	            	img.setImageResource(getResourcesId("elpush_already_read","drawable"));
	            }
	            else{
	            	//未読の場合
	            	ImageView img = convertView.findViewById(getResourcesId("alreadyRead", "id"));
	            	img.setImageResource(getResourcesId("elpush_unread","drawable"));
	            }

	            return convertView;
	        	}
			};

        try
        {
            // Fetches from offset 0 up to maxDisplayNumber rows; a failure is printed and leaves
            // an empty list instead of closing the screen.
            sArrRet = elPushUtil.getPushHistory(this,0,maxDisplayNumber);
            if(sArrRet != null){
	            for(int i=0;i < sArrRet.length;i++){
	            	ELPushHistory data = sArrRet[i];
	        		// The placeholder string only gives the ListView the right row count; the row
	        		// content comes from list.
	        		adapter.add("");
	        		list.add(data);
	            }
            }
        }catch(Exception ex)
        {
        	ex.printStackTrace();
        }

        ListView listView = findViewById(super.getResources().getIdentifier("listView1", "id", getPackageName()));
        listView.setAdapter(adapter);
        
        //リスト選択イベント
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
             public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            	    // The row icon switches to read at once, before openWebView updates the
            	    // entry's flag.
            	    ImageView img = view.findViewById(getResourcesId("alreadyRead", "id"));
                    img.setImageResource(getResourcesId("elpush_already_read","drawable"));
            	    //選択アイテムを取得
                    openWebView(position);
             }

		});

        //リスト選択イベント
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

            	    // Key or trackball selection takes the same path as a tap.
            	    ImageView img = view.findViewById(getResourcesId("alreadyRead", "id"));
                    img.setImageResource(getResourcesId("elpush_already_read","drawable"));
                    openWebView(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            	
            }

		});
        //閉じるボタン
        Button btn = findViewById(getResourcesId("button1", "id"));
        btn.setOnClickListener(new View.OnClickListener() {		

			@Override
			public void onClick(View v) {
		        ELListActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		elPushUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		elPushUtil.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver held by ELPush, then this screen's close receiver on the same
		// application context it was registered with.
		unregisterReceiver(this.elPushUtil.receiver);
		this.context.unregisterReceiver(receiver);
	}

	/**
	 * Opens in two steps. For an unread entry it only sets the flag to "1" in list, reports the
	 * read to ELPush and returns. For example, the first tap on unread row 2 marks it, and the
	 * second tap opens its URL.
	 */
	private void openWebView(int position) {
		//選択アイテムを取得
        ELPushHistory item = sArrRet[position];
		String url = "";
		String lpWindow = "";

		//既読か未読かチェック
		String alreadyRead = list.get(position).getAlreadyRead();
        if(alreadyRead == null){
        	alreadyRead = "";
        }

        if(!alreadyRead.equalsIgnoreCase("1")){
        	//未読の場合
        	list.get(position).setAlreadyRead("1");
            elPushUtil.alreadyReadPushHistory(this.getApplicationContext(),item.getPushId());
            return;
        }

		{
			//既読
        	String _lpWindow = item.getLpWindow();
            if(_lpWindow == null){
            	_lpWindow = "";
            }
            lpWindow = _lpWindow;

    		url = item.getLandingUrl();
    		if(url.length() == 0){
    			url = item.getLinkUrl();
    		}
            // When neither URL is set, the tap does nothing further.
            if((url != null) && (url.length() > 0)){
            	Log.d("EEPUSH","history:" + url);
                // For the in-app web view type, it returns the URL and type as the activity
                // result, broadcasts the open action with the URL, and closes the list.
                if(lpWindow.equalsIgnoreCase(ELConst.LP_WINDOW_WEB_VIEW)){
                	//アプリinWeb
    	            ELListActivity.this.setResult(ELConst.HISTORY_INTENT_NUMBER,new Intent().putExtra("URL",url).putExtra("lpWindowType", lpWindow));
					Intent intent = new Intent("jp.eepush.action.openlp");
					intent.putExtra("URL",url);
					sendBroadcast(intent);
    	            finish();
                }
                else if(lpWindow.equalsIgnoreCase(ELConst.LP_WINDOW_BROWSER)){
                	//外部ブラウザ
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			startActivity(intent);
                }
            	else{
            		//内部ブラウザ
    				if (url != null){
						// Any other or empty window type opens ELWebActivity, forwarding the
						// environment extra this screen received.
						Intent intent = new Intent(this, ELWebActivity.class);
						String environment = getIntent().getStringExtra("KEY_ENVIRONMENT");
						intent.putExtra("KEY_ENVIRONMENT", environment);
						intent.putExtra("URL", url);
						startActivity(intent);
    				}
    			}
            }
        }
	}
    
    //リソースIDを名前から取得
    public int getResourcesId(String Name,String Type) { return super.getResources().getIdentifier(Name, Type, getPackageName());    }
    
}
