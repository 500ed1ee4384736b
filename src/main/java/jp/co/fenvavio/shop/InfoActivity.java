/*
 * Shows the stored push history newest first in a ListView. Tapping a row marks it read in the
 * database and returns that push's URL as the activity result. Rows are loaded once in onCreate,
 * and the helper is closed right after loading. The same list backs both the adapter and the click
 * handler, so a position points to the same Info in both.
 */
package jp.co.fenvavio.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 受信したPush通知の一覧画面。
 * タップした通知を既読にし、そのURLをMainActivityへ返す。
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // ActionBarを消去
        setContentView(R.layout.activity_info);

        List<Info> rows;
        try (DatabaseHelper dbHelper = new DatabaseHelper(this)) {
            rows = dbHelper.getAllRows();
        }

        ListView listView = findViewById(R.id.info_list);
        listView.setAdapter(new ArrayAdapter<Info>(this, R.layout.info_list_item, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled row views are reused, and a row is inflated only when none is passed
                // in.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.info_list_item, parent, false);
                }
                Info info = getItem(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(info.getTitle());
                ((TextView) convertView.findViewById(R.id.message)).setText(info.getMessage());
                ((TextView) convertView.findViewById(R.id.createdAt)).setText(info.getCreatedAt());
                // 未読は赤、既読はグレーの印
                convertView.findViewById(R.id.isRead).setBackgroundResource(
                        info.isRead() ? R.drawable.info_button_shape_read : R.drawable.info_button_shape);
                return convertView;
            }
        });

        // タップした通知を既読にしてURLを返す
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The list is not reloaded after markAsRead, but the activity finishes right after, so
            // the stale read flag is never shown.
            Info info = rows.get(position);
            try (DatabaseHelper dbHelper = new DatabaseHelper(this)) {
                dbHelper.markAsRead(info.getId());
            }
            Intent data = new Intent();
            // URLのない通知はURLを返さない
            if (info.getUrl() != null && !info.getUrl().isEmpty()) {
                data.putExtra("url", info.getUrl());
            }
            // RESULT_OK is sent even without a url extra, so the caller has to check for the extra
            // rather than rely on the result code.
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
