/*
 * Sends taps on a TextView's links to a registered listener instead of the span's default action.
 * Pressing on a clickable span selects its text. Releasing on it passes the parsed URI of a
 * URLSpan to the listener, or calls the span's own onClick otherwise. A touch off any link clears
 * the selection, and that touch and all other event types fall through to LinkMovementMethod.
 */
package jp.co.norvemex.wispr.froyo.text;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ExtendLinkMovementMethod extends LinkMovementMethod {
    public interface OnUrlClickListener {
        public void onUrlClick(TextView textView, Uri uri);
    }

    /**
     * While this is null, URL links fall back to the span's own onClick.
     */
    private OnUrlClickListener listener = null;

    public void setOnUrlClickListener(OnUrlClickListener l) {
        listener = l;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll. For example, a touch at x=50 with left padding 10 and scrollX 30 maps to
            // layout x 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at off returns every clickable span covering that character. Only the
            // first one is acted on.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {

                    ClickableSpan span = link[0];

                    if (span instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(((URLSpan) span).getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        span.onClick(widget);
                    }

                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Returning here keeps super from handling the same tap on a link a second time.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }

        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
