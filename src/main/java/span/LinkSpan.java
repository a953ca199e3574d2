package span;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

/** A tappable piece of text that hands its text to the listener. */
public class LinkSpan extends ClickableSpan {
    private final String text;
    private final LinkClickListener listener;

    public LinkSpan(Context context, String text, LinkClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick(widget, text);
        }
    }
}
