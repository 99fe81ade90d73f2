/*
 * Dialog fragment whose dialog is built entirely by WISPrUtility.createFinishDialog, with the
 * hosting activity passed in both argument positions.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * SIMが確認できない場合のアプリ終了ダイアログ。OKで画面を終了する。
 */
public class WISPrFinishAppDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return WISPrUtility.createFinishDialog(requireActivity(), requireActivity());
    }
}
