/*
 * Replaces link touch handling so that only touch-down and touch-up are acted on. The touch point
 * is mapped to a text offset; on down the first ClickableSpan there is selected, on up it is
 * clicked, and both return true. A touch on text without a link clears the selection. That case,
 * touches past the line's end and any other action return false without calling the superclass.
 */
package jp.co.norvemex.wispr.froyo;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts view coordinates to layout coordinates: subtract padding, add scroll.
            // Example: x 50 with left padding 16 and scrollX 0 gives 34.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // getOffsetForHorizontal clamps to the line end, so without this check a tap in blank
            // space right of the text could hit a link ending there.
            if (x < layout.getLineMax(line)) {
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }

                // リンク以外の位置では選択を解除する
                Selection.removeSelection(buffer);
            }
        }
        return false;
    }
}
