package span;

import android.view.View;

/** A tap on a LinkSpan; url is the span's text. */
public interface LinkClickListener {
    void onLinkClick(View view, String url);
}
