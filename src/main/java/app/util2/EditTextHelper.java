package app.util2;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Input set-up shared by the account and name fields: emoji and other characters outside the
 * basic plane can't be typed or pasted, so names and passwords stay plain text. Filters the field
 * already has are kept.
 */
public class EditTextHelper {

    public static void setup(EditText editText) {
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean dropped = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isSurrogate(c) || Character.getType(c) == Character.OTHER_SYMBOL) {
                        dropped = true;
                    } else {
                        kept.append(c);
                    }
                }
                return dropped ? kept.toString() : null;
            }
        };
        editText.setFilters(filters);
    }
}
