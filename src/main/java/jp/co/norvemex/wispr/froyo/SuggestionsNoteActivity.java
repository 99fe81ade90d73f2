/*
 * Shows a fixed settings guide layout that closes only through onClick, because the empty
 * onBackPressed override makes the back key do nothing.
 */
package jp.co.norvemex.wispr.froyo;

import android.os.Bundle;
import android.view.View;

// Suggestionsの設定ガイド
public class SuggestionsNoteActivity extends WISPrBaseActivity implements View.OnClickListener {
    static private final String TAG = "SuggestionsNoteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WISPrLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions_note);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
