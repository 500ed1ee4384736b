/*
 * A DialogFragment that inflates dialog_progress and sets its text to the loading string. TAG
 * gives callers one name to add and find it with.
 */
package jp.co.fenvavio.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * ページ読み込み中に表示するダイアログ。
 */
public class ProgressDialog extends DialogFragment {
    public static final String TAG = "ProgressDialog";

    public ProgressDialog() {
        // Set in the constructor, so the back key and touches outside cannot dismiss it. Only code
        // can close it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        ((TextView) view.findViewById(R.id.progress_message)).setText(R.string.loading);
        return view;
    }
}
