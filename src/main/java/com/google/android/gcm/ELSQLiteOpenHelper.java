/*
 * Creates and upgrades the SQLite database that holds push history. A new install gets the full
 * tbl_push table from onCreate, while older installs are brought up step by step in onUpgrade.
 */
package com.google.android.gcm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database is opened at schema version 3; raising that number makes SQLiteOpenHelper call
 * onUpgrade with the old number on the next open.
 */
public class ELSQLiteOpenHelper extends SQLiteOpenHelper{
	// 必須のコンストラクタ
	public ELSQLiteOpenHelper(Context context) {
		// スーパークラスのコンストラクタを呼び出す
		super(context, "el_sqlite.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// pushテーブル作成用のSQL文字列を定義
		StringBuilder CREATE_TBL_PROFILE = new StringBuilder();
		CREATE_TBL_PROFILE.append("create table tbl_push (");
		CREATE_TBL_PROFILE.append(" _id           integer primary key autoincrement,");
		CREATE_TBL_PROFILE.append(" getDt         text not null,");
		// The unique pushid column keeps each push stored once; upgraded databases get the same
		// rule from a unique index instead.
		CREATE_TBL_PROFILE.append(" pushid        text unique,");
		CREATE_TBL_PROFILE.append("title         text,");
		CREATE_TBL_PROFILE.append("msg           text,");
		CREATE_TBL_PROFILE.append("link_url      text,");
		CREATE_TBL_PROFILE.append("lndng_url     text,");
		CREATE_TBL_PROFILE.append("lp_window     text,");
		CREATE_TBL_PROFILE.append("cv_url        text,");
		CREATE_TBL_PROFILE.append("cv_limit_time text,");
		CREATE_TBL_PROFILE.append("already_read  text);");
		//pushid にユニーク制約をつける
		
		// 上記で定義したSQLを実行する
		db.execSQL(CREATE_TBL_PROFILE.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 旧バージョンからのテーブル更新用のSQL文字列を定義
		if(oldVersion == 1){
			StringBuilder IMPORT_TBL_PROFILE = new StringBuilder();
			IMPORT_TBL_PROFILE.append("alter table tbl_push add lp_window text;");
			db.execSQL(IMPORT_TBL_PROFILE.toString());
			IMPORT_TBL_PROFILE = new StringBuilder();
			IMPORT_TBL_PROFILE.append("alter table tbl_push add cv_url text;");
			db.execSQL(IMPORT_TBL_PROFILE.toString());
			IMPORT_TBL_PROFILE = new StringBuilder();
			IMPORT_TBL_PROFILE.append("alter table tbl_push add cv_limit_time text;");
			db.execSQL(IMPORT_TBL_PROFILE.toString());
			IMPORT_TBL_PROFILE = new StringBuilder();
			IMPORT_TBL_PROFILE.append("alter table tbl_push add already_read text;");
			db.execSQL(IMPORT_TBL_PROFILE.toString());
		}
		if(oldVersion <= 2){
			StringBuilder IMPORT_TBL_PROFILE = new StringBuilder();
			// Creating the index fails if existing rows already share a pushid.
			IMPORT_TBL_PROFILE.append("create unique index uq_push_id on tbl_push(pushid)");
			db.execSQL(IMPORT_TBL_PROFILE.toString());
		}
	}
}
