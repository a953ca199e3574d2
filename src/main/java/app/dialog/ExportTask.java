package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.ui.activity.R;

/**
 * The progress window of an export (mode 0, to the file at path), an import (mode 1) or an upload
 * (mode 2): a bar up to total and the current item's name with its count. Callers set it up, show
 * it, report each finished item from the UI thread and finish it.
 */
public class ExportTask {

    private static final String[] TITLES = {"正在导出", "正在导入", "正在上传"};

    public Activity activity;
    public Dialog dialog;
    public ProgressBar progressBar;
    public TextView tipView;
    public int total;
    public String path;
    public int mode;
    public DialogInterface.OnDismissListener dismissListener;

    public ExportTask(Activity activity) {
        this.activity = activity;
    }

    public static ExportTask create(Activity activity) {
        return new ExportTask(activity);
    }

    public static ExportTask obtain(Activity activity) {
        return create(activity);
    }

    public static ExportTask getInstance(Activity activity) {
        return create(activity);
    }

    public void init(int total, String path, int mode, DialogInterface.OnDismissListener listener) {
        this.total = total;
        this.path = path;
        this.mode = mode;
        this.dismissListener = listener;
    }

    public void setup(int total, String path, int mode, DialogInterface.OnDismissListener listener) {
        init(total, path, mode, listener);
    }

    public void start(int total, String path, int mode, DialogInterface.OnDismissListener listener) {
        init(total, path, mode, listener);
    }

    public void show(int total, String path, int mode, DialogInterface.OnDismissListener listener) {
        init(total, path, mode, listener);
    }

    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.dlg_progressbar, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(TITLES[mode < 0 || mode > 2 ? 0 : mode]);
        TextView pathView = (TextView) view.findViewById(R.id.tv_path);
        pathView.setText(path == null ? "" : path);
        pathView.setVisibility(path == null ? View.GONE : View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.pb);
        progressBar.setMax(total);
        tipView = (TextView) view.findViewById(R.id.tv_tip);
        tipView.setText("0/" + total);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public void start() {
        show();
    }

    public void execute() {
        show();
    }

    public void updateProgress(int count, String name) {
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(count);
        tipView.setText((name == null ? "" : name) + "  " + count + "/" + total);
    }

    public void update(int count, String name) {
        updateProgress(count, name);
    }

    public void onProgress(int count, String name) {
        updateProgress(count, name);
    }

    public void setProgress(int count, String name) {
        updateProgress(count, name);
    }

    public void finish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void complete() {
        finish();
    }

    public void finishExport() {
        finish();
    }

    public void finishProgress() {
        finish();
    }

    public void hide() {
        finish();
    }

    public void dismiss() {
        finish();
    }
}
