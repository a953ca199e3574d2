/*
 * Shows a non-cancelable dialog that lists the permissions requested on first launch, one row per
 * entry from three parallel resource arrays (icon, title, description). Each icon is tinted with a
 * color-matrix filter. The scroll area spans the screen width minus the dialog margins, and its
 * height is capped at half the screen height once it has been measured. The confirm button
 * notifies an optional ConfirmListener and then closes the dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

import res.ResourceUtil;

public class PermissionDialog extends AlertDialog {

    private LinearLayout listLayout;
    private TextView confirmButton;
    private Context context;
    private ScrollView listScroll;
    private ConfirmListener listener;

    /**
     * Back presses and outside touches are disabled, so the confirm button is the only way out of
     * the dialog.
     */
    public PermissionDialog(Context context) {
        super(context, R.style.style_permission_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_permission);
        // findViews must run first, because buildPermissionList and bindConfirmButton both use the
        // fields it fills.
        findViews();
        buildPermissionList();
        bindConfirmButton();
    }

    private void buildPermissionList() {
        int color = ResourceUtil.getColor(context, R.color.permission_dialog_img_color);
        float red = Color.red(color);
        float blue = Color.blue(color);
        float green = Color.green(color);
        // Shifts each icon's RGB channels by the configured icon color
        float[] mat = new float[]{1, 0, 0, 0, red, 0, 1, 0, 0, green, 0, 0, 1, 0, blue, 0, 0, 0, 1, 1};
        // The offsets are added per channel and the result is clamped to 255. For example, with a
        // configured red of 200, a pixel with red 30 becomes 230 and a pixel with red 100 becomes
        // 255, while alpha passes through unchanged.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
        int[] img_arr = context.getResources().getIntArray(R.array.permission_icon_first_launch);
        String[] title_arr = context.getResources().getStringArray(R.array.permission_title_first_launch);
        String[] info_arr = context.getResources().getStringArray(R.array.permission_info_first_launch);
        // The icon array sets the row count, so the title and info arrays must hold at least as
        // many entries, or indexing them throws.
        for(int i = 0; i < img_arr.length; i++) {
            String title = title_arr[i];
            String info = info_arr[i];
            View itemView = View.inflate(context, R.layout.item_lv_permission, null);
            ((ImageView)itemView.findViewById(R.id.item_img)).setImageResource(context.getResources().obtainTypedArray(R.array.permission_icon_first_launch).getResourceId(i, 0));
            ((ImageView)itemView.findViewById(R.id.item_img)).setColorFilter(filter);
            ((TextView)itemView.findViewById(R.id.item_title)).setText(title);
            ((TextView)itemView.findViewById(R.id.item_info)).setText(info);
            listLayout.addView(itemView);
        }
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int maxHeight = dm.heightPixels;
        final DisplayMetrics metrics = dm;
        // The width is the screen width minus the margin on each side. For example, a 1080 px
        // screen with a 48 px margin gives 984 px.
        listScroll.setLayoutParams(new LinearLayout.LayoutParams(
                metrics.widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_margin) * 2
                , LinearLayout.LayoutParams.WRAP_CONTENT));
        // Once measured, limit the list to half the screen height
        listScroll.post(new Runnable() {
            @Override
            public void run() {
                // On a 1920 px tall screen, a list measured at 1200 px is cut to 960 px and
                // scrolls, while a 700 px list keeps wrap_content.
                if(listScroll.getMeasuredHeight() > maxHeight / 2) {
                    listScroll.setLayoutParams(new LinearLayout.LayoutParams(
                            metrics.widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_margin) * 2
                            , maxHeight / 2));
                } else {
                    listScroll.setLayoutParams(new LinearLayout.LayoutParams(
                            metrics.widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.permission_dialog_margin) * 2
                            , LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional, and the dialog closes whether or not one is set.
                if(listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
    }

    private void findViews() {
        listScroll = (ScrollView)findViewById(R.id.permission_dialog_list_scroll);
        listLayout = (LinearLayout)findViewById(R.id.layout_list);
        confirmButton = (TextView)findViewById(R.id.dialog_confirm_btn);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }
    public interface ConfirmListener {
        void onConfirm();
    }
}
