/*
 * Builds and shows a modal privacy-consent dialog whose text contains two clickable spans. Each
 * span opens WebActivity with a fixed agreement or policy page. A single shared instance is used:
 * withActivity binds the activity, and createDialog must then run before show or dismissDialog,
 * which use the dialog field it sets. The exit and agree buttons each close the dialog and then
 * call their listener if one is set.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.web.WebActivity;
import com.ralretor.ui.activity.R;

import span.LinkClickListener;
import span.LinkSpan;

public class PrivacyDialogHelper {
    /**
     * The one shared instance keeps its activity, dialog and listeners between uses, so listeners
     * set for one screen remain in place until they are replaced.
     */
    private static PrivacyDialogHelper INSTANCE = new PrivacyDialogHelper();
    private Activity activity;
    private Dialog dialog;
    private AgreeListener agreeListener;
    private ExitListener exitListener;

    /**
     * This only swaps the bound activity. The dialog from an earlier createDialog still belongs to
     * the previous activity until createDialog runs again.
     */
    public static PrivacyDialogHelper withActivity(Activity activity) {
        INSTANCE.activity = activity;
        return INSTANCE;
    }

    public void createDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dlg_privacy, null);
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);

        String content_1 = activity.getResources().getString(R.string.privacy_policy_tip_msg_1);
        SpannableString spannableString = new SpannableString(content_1);
        // The span covers characters 4 to 10 (end exclusive), six characters matching the
        // bracketed title length. The string resource must keep the first title at exactly those
        // positions, or the wrong text becomes clickable.
        spannableString.setSpan(new LinkSpan(activity, "《服务协议》", new LinkClickListener() {
            @Override
            public void onLinkClick(View view, String url) {
                Intent intent = new Intent(activity,WebActivity.class);
                String mUrl = "http://www.appsite.example/user_protocol_android.html";
                intent.putExtra("url", mUrl);
                activity.startActivity(intent);
            }
        }), 4, 10, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The second title must sit at characters 11 to 17, one character after the first span
        // ends.
        spannableString.setSpan(new LinkSpan(activity, "《隐私政策》", new LinkClickListener() {
            @Override
            public void onLinkClick(View view, String url) {
                Intent intent = new Intent(activity,WebActivity.class);
                String mUrl = "http://www.appsite.example/privacy_policy_android.html";
                intent.putExtra("url", mUrl);
                activity.startActivity(intent);
            }
        }), 11, 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        contentText.setText(spannableString);
        // LinkMovementMethod routes taps to the spans. A transparent highlight avoids a colored
        // block flashing over the tapped link.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));

        TextView exitTV = (TextView) view.findViewById(R.id.tv_exit);
        TextView agreeTV = (TextView) view.findViewById(R.id.tv_agree);
        exitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the listener runs, so a listener that finishes the
                // activity does not leave the dialog attached to a dead window.
                dismissDialog();
                if(exitListener != null) {
                    exitListener.onExit();
                }
            }
        });
        agreeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                if(agreeListener != null) {
                    agreeListener.onAgree();
                }
            }
        });

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void setAgreeListener(AgreeListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    public void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    public void show() {
        dialog.show();
        // Back presses and outside touches are disabled, so the user must choose exit or agree.
        dialog.setCancelable(false);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams dialogWindow = dialog.getWindow().getAttributes();
        // The window width is set to 90% of the screen width, for example 972 px on a 1080 px
        // screen; the height is left as it is.
        dialogWindow.width = (int) (dm.widthPixels * 0.9);
        dialog.getWindow().setAttributes(dialogWindow);
    }

    public interface AgreeListener {
        void onAgree();
    }

    public interface ExitListener {
        void onExit();
    }
}
