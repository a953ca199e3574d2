package com.ralretor.backup.ui.activity.cloud.acc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.util.ArrayList;

import app.adapter.PayRecordAdapter;
import app.dialog.LoadingDialog;
import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;
import app.pay.PaidRecord;
import app.pay.PaidRecordResult;
import callback.HttpCallback;
import toast.ToastUtil;

/**
 * 支付记录页面：列出用户在服务器上的支付记录
 */
public class UserPayRecordActivity extends BaseGestureActivity {

    private ListView recordList;    // 支付记录列表
    private TextView emptyView;     // 没有记录时的提示

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pay_rec);

        activity = this;
        toolbarHelper.titleBar(R.id.toolbar).init();
        recordList = (ListView) findViewById(R.id.lv_recs);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadRecords();
    }

    /**
     * 向服务器获取支付记录
     */
    private void loadRecords() {
        LoadingDialog.getInstance().showWithMessage(this, "正在加载支付记录...", true);
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/paidRec.do",
                RequestBuilder2.buildSessionRequest(), new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (response == null || isFinishing())
                            return;
                        PaidRecordResult result = ResponseParser.parsePaidRecordResult(response);
                        if (result.getCode() != null && result.getCode() == 0) {
                            ArrayList<PaidRecord> records = new ArrayList<>();
                            if (result.paidRecords != null)
                                records.addAll(result.paidRecords);
                            recordList.setAdapter(new PayRecordAdapter(activity, records));
                            emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            ToastUtil.show(activity, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(activity, error);
                    }

                    @Override
                    public void onFinish() {
                        LoadingDialog.getInstance().dismiss();
                    }
                });
    }

    @Override
    public void onSwipeBack() {
        finish();
    }
}
