/*
 * Shows the progress_dialog_sws layout in a dialog that the user cannot dismiss, and reports
 * whether that dialog is currently on screen.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class SwsIdGetFragment extends DialogFragment {

    static private final String TAG = "==SwsIdGetFragment==";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WISPrLog.inPub(TAG, "onCreateDialog");
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root of the inflated layout gets no layout parameters from its
        // XML; setView then places it inside the dialog.
        View view = inflater.inflate(R.layout.progress_dialog_sws, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Set on the fragment so that neither the back key nor a touch outside the dialog closes
        // it.
        setCancelable(false);
        WISPrLog.outPub(TAG, "onCreateDialog");
        return builder.create();
    }

    public boolean isShowing() {
        WISPrLog.inPub(TAG, "isShowing");
        boolean result = false;
        Dialog dialog = getDialog();
        // getDialog() is null before the dialog has been created, so isShowing reports false in
        // that case.
        if (null != dialog) {
            result = dialog.isShowing();
        } else {
            WISPrLog.i(TAG, "dialog == null");
        }
        WISPrLog.outPub(TAG, "isShowing" + " result = " + result);
        return result;
    }
}
