/*
 * A LinearLayout that measures exactly as its parent class does, only logging on entry to and exit
 * from onMeasure; the two-argument constructor lets it be inflated from XML.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WISPrBarControl extends LinearLayout {
    static public final String TAG = "==WISPrBarControl==";


    public WISPrBarControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WISPrLog.inPub(TAG, "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WISPrLog.outPub(TAG,"onMeasure");
    }

}
