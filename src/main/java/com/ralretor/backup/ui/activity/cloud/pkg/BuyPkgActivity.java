/*
 * Runs the cloud-storage package purchase screen: the user picks a capacity, a duration and a
 * payment method, then pays through Alipay or WeChat and the result is synced back from the
 * server. onCreate calls setupView, which shows placeholders and disables the pay button, then
 * initData, which builds the three option lists and calls loadPackageInfo to fetch price lists and
 * the server expiry. The pay button's enabled state doubles as the "prices loaded" gate that every
 * grid click checks. The Alipay path goes startAlipayPay, payWithAlipay on a worker thread,
 * payHandler, then syncAlipayOrder. The WeChat path goes startWechatPay, sendWechatPayRequest,
 * onResume, then syncWechatOrder, and both sync paths store the new package locally and finish
 * with RESULT_OK.
 */
package com.ralretor.backup.ui.activity.cloud.pkg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.adapter.CapacityAdapter;
import app.ui.adapter.DurationAdapter;
import app.ui.adapter.PayAdapter;

import callback.HttpCallback;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ralretor.CustomApp;
import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.backup.ui.activity.cloud.acc.UserPayRecordActivity;
import com.ralretor.backup.ui.view.CustomGridView;
import com.ralretor.ui.activity.R;

import app.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;

import app.model3.Counter;
import app.model3.ItemInfo;
import app.model3.ToggleItem;

import app.parse.HttpHelper;
import app.parse.RequestBuilder2;
import app.parse.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

import payresult.AuthResult;
import payresult.PayResult;

import app.cache.AppCachePrefs;

import app.pay.ActiveInfoResult;
import app.pay.OrderResult;
import app.pay.PayInfoResult;

import session.UserSession;

import toast.ToastUtil;

import util.AppInstallUtil;
import app.util.DateFormatter;

import wxpay.WxAuthState;

/**
 * 购买套餐页面，涉及到支付宝、微信支付
 */
public class BuyPkgActivity extends BaseGestureActivity {

    /**
     * Both ids are final ints initialised with literals, so they are compile-time constants and
     * can serve as case labels in payHandler's switch.
     */
    public final int payMessageId = 1;   // 支付宝交易消息的id
    public final int authMessageId = 2;   // 授权的消息

    /**
     * 返回按钮
     */
    public ImageButton backButton;
    /**
     * 支付记录按钮
     */
    public Button payRecordButton;

    /**
     * 容量
     */
    public CustomGridView capacityGrid;
    /**
     * 时长
     */
    public CustomGridView durationGrid;
    /**
     * 支付方式
     */
    public CustomGridView payWayGrid;
    /**
     * 去支付按钮
     */
    public Button payButton;
    /**
     * 价格文本
     */
    public TextView priceText;
    /**
     * 容量文本
     */
    public TextView capacityText;
    /**
     * 生效期文本
     */
    public TextView activeTimeView;

    /**
     * Always holds three entries in the order 30, 100, 300; several methods map list index to
     * capacity by position. "selected" marks an option as available and "checked" marks the
     * current choice.
     */
    public ArrayList<ItemInfo> capacityOptions;
    public CapacityAdapter capacityAdapter;

    /**
     * Indices 0 to 4 mean 1, 6, 12, 24 and 36 months, and index 5 exists only in expand mode.
     * "enabled" marks the chosen entry. The list stays null for the permanent package.
     */
    public ArrayList<ToggleItem> durationOptions;
    public DurationAdapter durationAdapter;

    /**
     * Index 0 is Alipay and index 1 is WeChat; "enabled" marks the chosen method, and count holds
     * the drawable shown for it.
     */
    public ArrayList<Counter> payWayOptions;
    public PayAdapter payWayAdapter;

    /**
     * 服务器获取激活过期时间
     */
    public String serverExpiry;
    /**
     * 客户本地的激活过期时间
     */
    public String expireTime;
    /**
     * 按所选时长计算出的到期时间
     */
    public String selectedExpireTime;
    /**
     * 标志位，是否以本地到期时间为基准计算新的到期时间
     */
    public boolean isUsingLocalExpiry;

    /**
     * 套餐价格列表
     */
    public ArrayList<String> monthlyPriceList;
    /**
     * 升级扩容价格列表
     */
    public ArrayList<String> upgradePriceList;
    /**
     * 确认套餐后获得的总价
     */
    public double totalPrice;

    /**
     * Read from the intent extra "is_expend_capacity"; when true, a sixth "no extension" duration
     * is added and preselected.
     */
    public boolean isExpandCapacity = false;

    /**
     * Set in onCreate; the anonymous callbacks and the Alipay runnable use it as their Context.
     */
    public Activity hostActivity;

    /**
     * 支付宝回调用到的Handler
     */
    @SuppressLint("HandlerLeak")
    public Handler payHandler = new Handler() {
        // Handler() with no Looper binds to the thread that builds the activity, so this runs on
        // the main thread and can show toasts and start the sync request. msg.obj is the Map
        // returned by payV2 in payWithAlipay.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case payMessageId: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.parseResult();

                    String resultInfo = payResult.getResultStatus();

                    // 支付成功后，再将最新的数据同步到服务器
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // The order id travels in the message Bundle set by payWithAlipay, since
                        // msg.obj already holds the result map.
                        String orderId = msg.getData().getString("orderId");
                        // 向服务器验证订单并同步套餐信息
                        syncAlipayOrder(orderId);
                    } else {
                        // 判断resultStatus 为非"9000"则代表未支付成功
                        ToastUtil.show(hostActivity, "未支付");
                    }
                    break;
                }

                // Success here needs both resultStatus "9000" and resultCode "200"; either
                // mismatch takes the failure toast.
                case authMessageId: {
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultInfo = authResult.getResultStatus();
                    if (TextUtils.equals(resultInfo, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        ToastUtil.show(hostActivity, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()));
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能失败
                        ToastUtil.show(hostActivity, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Filled by startWechatPay before WeChat is launched, because the outcome only comes back
     * later through onResume, which passes this id to syncWechatOrder.
     */
    public String pendingOrderId;
    /**
     * Set only after sendReq succeeds and cleared in onResume or exitPage, so a WeChat result is
     * handled at most once per launch.
     */
    public boolean waitingWxPayResult = false;

    /**
     * 退出
     */
    private void exitPage() {
        // Resetting the flag first means no pending WeChat result is processed for this page once
        // it is leaving.
        waitingWxPayResult = false;
        finish();
    }

    /**
     * Lets loadPackageInfo retry exactly once after a network failure; the second failure is
     * reported.
     */
    public boolean hasRetried = false;

    /**
     * 用户选择完套餐后点击确定，向服务器请求支付宝订单并进入支付宝支付
     */
    private void startAlipayPay(final String payInfo) {
        // Requests an Alipay order from the server. On code 0 it hands the signed pay info and
        // order id to payWithAlipay; otherwise it shows the server message. The loading dialog is
        // dismissed in onFinish.
        LoadingDialog.getInstance().showWithMessage(this, "正在启动支付宝支付...", true);
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10069.do", payInfo,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // A null response is dropped without a toast.
                        if (response == null)
                            return;
                        OrderResult result = ResponseParser.parseOrderResult(response);
                        if (result.getCode() == 0) {
                            String serverPayInfo = result.getPayInfo();
                            final String orderId = result.getOrderId();
                            payWithAlipay(serverPayInfo, orderId);
                        } else {
                            ToastUtil.show(hostActivity, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(hostActivity, error);
                    }

                    @Override
                    public void onFinish() {
                        LoadingDialog.getInstance().dismiss();
                    }
                });
    }

    /**
     * 用户选完套餐后，点击支付
     */
    private void onPayClicked() {
        // Takes the first checked capacity; if none is checked, the click does nothing.
        int idx = -1;
        for (int i = 0; i < capacityOptions.size(); i++) {
            if (capacityOptions.get(i).isChecked()) {
                idx = i;
                break;
            }
        }
        if (idx == -1)
            return;

        // Maps position to gigabytes: 0 gives 30, 1 gives 100, 2 gives 300, matching the order of
        // capacityOptions.
        int capacity = 0;
        if (idx == 0)
            capacity = 30;
        else if (idx == 1)
            capacity = 100;
        else if (idx == 2)
            capacity = 300;

        // Reuses idx for the pay method. If neither method is enabled, idx stays -1 and neither
        // branch below runs.
        idx = -1;
        for (int i = 0; i < payWayOptions.size(); i++) {
            if (payWayOptions.get(i).isEnabled()) {
                idx = i;
                break;
            }
        }
        String paymentInfo = null;
        // A permanent package has no duration, so the permanent marker is sent as the expiry in
        // place of selectedExpireTime. totalPrice must already be set by updatePriceText.
        if ("99991231235959".equals(expireTime))
            paymentInfo = RequestBuilder2.buildPaymentRequest(capacity, "99991231235959", totalPrice);
        else
            paymentInfo = RequestBuilder2.buildPaymentRequest(capacity, selectedExpireTime, totalPrice);

        // The app-installed check runs before any server call, so no order is created when the
        // payment app is missing.
        if (idx == 0) {
            if (AppInstallUtil.isAlipayInstalled(hostActivity))
                startAlipayPay(paymentInfo);
            else
                ToastUtil.show(hostActivity, "手机未安装支付宝");
        } else if (idx == 1) {
            if (AppInstallUtil.isWechatInstalled(hostActivity))
                startWechatPay(paymentInfo);
            else
                ToastUtil.show(hostActivity, "手机未安装微信");
        }
    }

    /**
     * 向服务器请求微信支付订单
     */
    private void startWechatPay(final String payInfo) {
        // Requests a WeChat order from the server. On code 0 it stores the order id and passes the
        // server pay info to sendWechatPayRequest.
        LoadingDialog.getInstance().showWithMessage(this, "正在启动微信支付...", true);
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10072.do", payInfo,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (response == null)
                            return;
                        OrderResult result = ResponseParser.parseOrderResult(response);
                        if (result.getCode() == 0) {
                            String serverPayInfo = result.getPayInfo();
                            final String orderId = result.getOrderId();
                            pendingOrderId = orderId;
                            sendWechatPayRequest(serverPayInfo);
                        } else {
                            ToastUtil.show(hostActivity, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(hostActivity, error);
                    }

                    @Override
                    public void onFinish() {
                        LoadingDialog.getInstance().dismiss();
                    }
                });
    }

    /**
     * Copies the seven fields of the server JSON into a PayReq. getString throws JSONException
     * when a key is missing; the catch only prints the trace, so no request is sent and no toast
     * is shown.
     */
    private void sendWechatPayRequest(String serverPayInfo) {
        try {
            JSONObject json = new JSONObject(serverPayInfo);
            String appid = json.getString("appid");
            String partnerid = json.getString("partnerid");
            String prepayid = json.getString("prepayid");
            String packageValue = json.getString("package");
            String noncestr = json.getString("noncestr");
            String timestamp = json.getString("timestamp");
            String sign = json.getString("sign");

            PayReq request = new PayReq();
            request.appId = appid;
            request.partnerId = partnerid;
            request.prepayId = prepayid;
            request.packageValue = packageValue;
            request.nonceStr = noncestr;
            request.timeStamp = timestamp;
            request.sign = sign;

            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            api.registerApp("YOUR_WX_APP_ID");
            // sendReq returning false gets a toast asking for another method. Returning true arms
            // waitingWxPayResult so onResume reads WeChat's result when the user comes back.
            boolean result = api.sendReq(request);
            if (!result)
                ToastUtil.show(hostActivity, "微信支付无法调用，请更换支付方式");
            else
                // 微信支付回调，需要等待
                waitingWxPayResult = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得用户选择的容量
     */
    private String getSelectedCapacity() {
        // Returns the name ("30", "100" or "300") of the first option that is both selectable and
        // checked, or null if none is. updatePriceText builds the price key from it.
        String result = null;
        for (ItemInfo item : capacityOptions) {
            if (item.isSelected() && item.isChecked()) {
                result = item.getName();
                break;
            }
        }
        return result;
    }

    /**
     * Converts the first enabled duration into a month-count string used in price keys. Position 5
     * gives "0", the expand-only case, and no enabled entry leaves null.
     */
    private String getSelectedDurationCode() {
        String token = null;
        int idx = -1;
        for (int i = 0; i < durationOptions.size(); i++) {
            ToggleItem item = durationOptions.get(i);
            if (item.isEnabled()) {
                idx = i;
                break;
            }
        }
        if (idx == 0)
            token = "1";
        else if (idx == 1)
            token = "6";
        else if (idx == 2)
            token = "12";
        else if (idx == 3)
            token = "24";
        else if (idx == 4)
            token = "36";
        else if (idx == 5)
            token = "0";    // 暂不延长时间：只扩容，价格按0个月的键
        return token;
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // Must run before bindListeners and before initData, both of which dereference these
        // views.
        backButton = (ImageButton) findViewById(R.id.ib_back);
        payRecordButton = (Button) findViewById(R.id.btn_pay_rec);
        capacityGrid = (CustomGridView) findViewById(R.id.gv_capacities);
        durationGrid = (CustomGridView) findViewById(R.id.gv_durations);
        payWayGrid = (CustomGridView) findViewById(R.id.gv_pay_way);
        payButton = (Button) findViewById(R.id.btn_go_pay);
        priceText = (TextView) findViewById(R.id.tv_price);
        capacityText = (TextView) findViewById(R.id.tv_capacity);
        activeTimeView = (TextView) findViewById(R.id.tv_active_time);

    }

    /**
     * 初始化页面
     */
    private void initData() {
        // The extra is read only when present, so isExpandCapacity otherwise keeps its false
        // default.
        Intent intent = getIntent();
        if (intent.hasExtra("is_expend_capacity"))
            isExpandCapacity = intent.getBooleanExtra("is_expend_capacity", false);

        // expireTime is the locally cached expiry, which the code compares against the permanent
        // marker. isUsingLocalExpiry decides whether new expiries are computed from it or from
        // serverExpiry.
        expireTime = AppCachePrefs.getActiveTime();
        isUsingLocalExpiry = UserSession.getInstance().isLocalExpiryEnabled();

        // Sums four CustomApp values into one byte-scale figure. The non-permanent, non-local
        // branch compares it with 30, 100 and 300 times 1073741824 to decide which capacities are
        // still large enough.
        long total = CustomApp.getInstance().getEndTime() + CustomApp.getInstance().getLastSyncTime()
                + CustomApp.getInstance().getTotalSize() + CustomApp.getInstance().getTimestamp();

        // 初始化云存储容量选项，并根据消耗来设置可选容量
        capacityOptions = new ArrayList<ItemInfo>();
        // Every option starts unselectable, with 30 checked. The branches below overwrite these
        // flags, and where no branch applies these defaults stand.
        ItemInfo item = new ItemInfo();
        item.setName("30");
        item.setPath("G");
        item.setUrl("可存储约一万五千张照片");
        item.setChecked(true);
        item.setSelected(false);
        capacityOptions.add(item);

        item = new ItemInfo();
        item.setName("100");
        item.setPath("G");
        item.setUrl("可存储约五万张照片");
        item.setChecked(false);
        item.setSelected(false);
        capacityOptions.add(item);

        item = new ItemInfo();
        item.setName("300");
        item.setPath("G");
        item.setUrl("可存储约十五万张照片");
        item.setChecked(false);
        item.setSelected(false);
        capacityOptions.add(item);

        // Converts the current plan size from bytes to whole GB by integer division. For example,
        // 100 * 1073741824 gives 100; a value that is not exactly 30, 100 or 300 matches no branch
        // below.
        int startGB = (int) (CustomApp.getInstance().getStartTime() / 1024 / 1024 / 1024);
        // For the permanent package only larger capacities are selectable: at 30 GB both 100 and
        // 300 are selectable with 100 checked, and at 300 GB nothing is selectable.
        if ("99991231235959".equals(expireTime)) {
            // 永久套餐只能升级到更大的容量
            if (startGB == 30) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(true);
                capacityOptions.get(1).setSelected(true);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(true);
            } else if (startGB == 100) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(false);
                capacityOptions.get(2).setChecked(true);
                capacityOptions.get(2).setSelected(true);
            } else if (startGB == 300) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(false);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(false);
            }
        } else if (isUsingLocalExpiry) {
            // 根据当前套餐容量设置可选容量
            if (startGB == 30) {
                capacityOptions.get(0).setChecked(true);
                capacityOptions.get(0).setSelected(true);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(true);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(true);
            } else if (startGB == 100) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(true);
                capacityOptions.get(1).setSelected(true);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(true);
            } else if (startGB == 300) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(false);
                capacityOptions.get(2).setChecked(true);
                capacityOptions.get(2).setSelected(true);
            }

        } else {
            // Picks the smallest tier above the total. For example, a total of 50 GB fails the 30
            // GB test and passes the 100 GB test, so 100 is checked and 100 and 300 are
            // selectable. At 300 GB or more no branch runs and the defaults leave nothing
            // selectable.
            if (total < 30 * 1073741824L) {
                capacityOptions.get(0).setChecked(true);
                capacityOptions.get(0).setSelected(true);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(true);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(true);
            } else if (total < 100 * 1073741824L) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(true);
                capacityOptions.get(1).setSelected(true);
                capacityOptions.get(2).setChecked(false);
                capacityOptions.get(2).setSelected(true);
            } else if (total < 300 * 1073741824L) {
                capacityOptions.get(0).setChecked(false);
                capacityOptions.get(0).setSelected(false);
                capacityOptions.get(1).setChecked(false);
                capacityOptions.get(1).setSelected(false);
                capacityOptions.get(2).setChecked(true);
                capacityOptions.get(2).setSelected(true);
            }

            // 当前套餐容量可选时，默认选中当前套餐容量
            if (startGB == 30) {
                if (capacityOptions.get(0).isSelected()) {
                    capacityOptions.get(0).setChecked(true);
                    capacityOptions.get(1).setChecked(false);
                    capacityOptions.get(2).setChecked(false);
                }
            } else if (startGB == 100) {
                if (capacityOptions.get(1).isSelected()) {
                    capacityOptions.get(1).setChecked(true);
                    capacityOptions.get(0).setChecked(false);
                    capacityOptions.get(2).setChecked(false);
                }
            } else if (startGB == 300) {
                if (capacityOptions.get(2).isSelected()) {
                    capacityOptions.get(2).setChecked(true);
                    capacityOptions.get(0).setChecked(false);
                    capacityOptions.get(1).setChecked(false);
                }
            }
        }

        // Runs after all flag changes so the label reflects the final checked option.
        updateCapacityText();

        capacityAdapter = new CapacityAdapter(this, capacityOptions);
        capacityGrid.setAdapter(capacityAdapter);

        // A permanent package has nothing to extend, so no duration list is built and the duration
        // grid gets no adapter, which leaves durationOptions null.
        if ("99991231235959".equals(expireTime)) {
            activeTimeView.setText("至：永久");
        } else {

            durationOptions = new ArrayList<ToggleItem>();
            ToggleItem durationItem = new ToggleItem();
            durationItem.setEnabled(false);
            durationItem.setLabel("1个月");
            durationItem.setVisible(false);
            durationOptions.add(durationItem);

            durationItem = new ToggleItem();
            durationItem.setEnabled(false);
            durationItem.setLabel("6个月");
            durationItem.setVisible(false);
            durationOptions.add(durationItem);

            // 默认选中的是一年
            durationItem = new ToggleItem();
            durationItem.setEnabled(true);
            durationItem.setLabel("1年");
            durationItem.setVisible(true);
            durationOptions.add(durationItem);

            durationItem = new ToggleItem();
            durationItem.setEnabled(false);
            durationItem.setLabel("2年");
            durationItem.setVisible(false);
            durationOptions.add(durationItem);

            durationItem = new ToggleItem();
            durationItem.setEnabled(false);
            durationItem.setLabel("3年");
            durationItem.setVisible(false);
            durationOptions.add(durationItem);

            // 扩容时默认选中不延长时间
            if (isExpandCapacity) {
                durationItem = new ToggleItem();
                durationItem.setEnabled(true);
                durationItem.setLabel("暂不延长时间");
                durationItem.setVisible(false);
                durationOptions.add(durationItem);
                durationOptions.get(2).setEnabled(false);
            }

            // 设置生效时间的labels
            durationAdapter = new DurationAdapter(hostActivity, durationOptions);
            durationGrid.setAdapter(durationAdapter);
        }

        // Alipay starts as the chosen method.
        payWayOptions = new ArrayList<Counter>();
        Counter counter = new Counter();
        counter.setEnabled(true);
        counter.setCount(R.drawable.pay_zhifubao);
        payWayOptions.add(counter);

        counter = new Counter();
        counter.setEnabled(false);
        counter.setCount(R.drawable.pay_weixin);
        payWayOptions.add(counter);

        payWayAdapter = new PayAdapter(this, payWayOptions);
        payWayGrid.setAdapter(payWayAdapter);

        // When serverExpiry is still null the prices are fetched, and that request enables the pay
        // button; otherwise the button is enabled directly.
        if (serverExpiry == null)
            // 加载套餐价格信息，用于计算实际价格
            loadPackageInfo();
        else
            payButton.setEnabled(true);
    }

    /**
     * Shows "--" placeholders until loadPackageInfo fills them. Disabling the pay button also
     * blocks every grid click, because the listeners check it.
     */
    private void setupView() {
        // 加载完成后，不可点击购买按钮，计算出总价格后再可以点击
        toolbarHelper.titleBar(R.id.toolbar).init();
        bindViews();
        bindListeners();

        capacityText.setText("--");
        activeTimeView.setText("--");
        priceText.setText("--");

        payButton.setEnabled(false);
    }

    /**
     * 验证支付宝订单并同步套餐信息
     */
    private void syncAlipayOrder(String orderId) {
        // Asks the server to verify the Alipay order. On code 0 it stores the active time,
        // pay-user flag and inactive time in AppCachePrefs and sets the plan size to totalGb *
        // 1073741824 bytes. That keeps getStartTime an exact GB multiple for the later
        // /1024/1024/1024 checks. It then returns RESULT_OK to the caller and finishes.
        final LoadingDialog dialog = LoadingDialog.getInstance();
        dialog.showWithMessage(this, "正在同步支付信息...", true);
        String verifyInfo = RequestBuilder2.buildOrderRequest(AppCachePrefs.getUserPhoneNum(), AppCachePrefs.getUserId(),
                AppCachePrefs.getUserLoginPwd(), orderId);
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10068.do", verifyInfo,
                new HttpCallback() {

                    @Override
                    public void onSuccess(String response) {
                        if (response == null)
                            return;
                        ActiveInfoResult result = ResponseParser.parseActiveInfoResult(response);
                        if (result.getCode() == 0) {
                            ToastUtil.show(hostActivity, "服务购买成功");
                            // 同步数据到本地
                            String activeTime = result.getActiveTime();
                            int pay = result.getPayUser();
                            int local = result.getInActiveTime();
                            int total = result.getTotalGb();

                            AppCachePrefs.setActiveTime(activeTime);
                            AppCachePrefs.setPayUser(pay);
                            AppCachePrefs.setInActiveTime(local);
                            CustomApp.getInstance().setStartTime(total * 1073741824L);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.show(hostActivity, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(hostActivity, error);
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 验证微信订单并同步套餐信息
     */
    private void syncWechatOrder(String pendingOrderId) {
        // Same flow as syncAlipayOrder but for WeChat orders: it builds the request with
        // buildOrderQueryRequest and posts to 10087.do.
        final LoadingDialog dialog = LoadingDialog.getInstance();
        dialog.showWithMessage(this, "正在同步支付信息...", true);
        String verifyInfo = RequestBuilder2.buildOrderQueryRequest(AppCachePrefs.getUserPhoneNum(), AppCachePrefs.getUserId(),
                AppCachePrefs.getUserLoginPwd(), pendingOrderId);
        HttpHelper.postJson(this, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10087.do", verifyInfo,
                new HttpCallback() {

                    @Override
                    public void onSuccess(String response) {
                        if (response == null)
                            return;
                        ActiveInfoResult result = ResponseParser.parseActiveInfoResult(response);
                        if (result.getCode() == 0) {
                            ToastUtil.show(hostActivity, "服务购买成功");
                            // 同步数据到本地
                            String activeTime = result.getActiveTime();
                            int pay = result.getPayUser();
                            int local = result.getInActiveTime();
                            int total = result.getTotalGb();

                            AppCachePrefs.setActiveTime(activeTime);
                            AppCachePrefs.setPayUser(pay);
                            AppCachePrefs.setInActiveTime(local);
                            CustomApp.getInstance().setStartTime(total * 1073741824L);

                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.show(hostActivity, result.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtil.show(hostActivity, error);
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 获取套餐价格及到期时间
     */
    private void loadPackageInfo() {
        // Fetches price lists and the server expiry. On success it enables the pay button before
        // updatePriceText runs, so a 300 GB permanent plan can still disable it again there.
        String request = RequestBuilder2.buildSessionRequest();
        HttpHelper.postJson(hostActivity, api.ApiUrls.baseUrl + "/ContactBackuper_V2/10071.do", request,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (response == null)
                            return;
                        PayInfoResult result = ResponseParser.parsePayInfoResult(response);
                        if (result.getCode() == 0) {
                            payButton.setEnabled(true);

                            serverExpiry = result.getExpireTime();

                            // 绑定价格数据
                            monthlyPriceList = result.getMonthlyPriceList();
                            upgradePriceList = result.getUpgradePriceList();

                            if ("99991231235959".equals(expireTime)) {
                                activeTimeView.setText("至：永久");
                            } else {
                                // 扩容时默认选中的是“暂不延长时间”，否则是一年
                                int months = isExpandCapacity ? 0 : 12;
                                if (isUsingLocalExpiry) {
                                    // For example, an expireTime one year out with months 12 gives
                                    // an expiry two years out. The result's local cache is also
                                    // refreshed and saved in this mode.
                                    selectedExpireTime = DateFormatter.addMonths(expireTime, months);
                                    // 使用本地时间的情况
                                    result.refreshLocalCache();
                                    result.saveLocalCache();
                                } else {
                                    selectedExpireTime = DateFormatter.addMonths(serverExpiry, months);
                                }
                                activeTimeView.setText("至：" + DateFormatter.format(selectedExpireTime));
                            }

                            updatePriceText();
                        } else {
                            ToastUtil.show(hostActivity, result.getMessage());
                            payButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Only the first failure is retried; the second shows the error and keeps
                        // the pay button disabled, which also keeps the grids inert.
                        if (hasRetried) {
                            ToastUtil.show(hostActivity, error);
                            payButton.setEnabled(false);
                        } else {
                            // 首次失败时重试一次
                            hasRetried = true;
                            loadPackageInfo();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    /**
     * 获取套餐价格
     */
    private double getMonthlyPrice(String key) {
        // Scans every entry and keeps the last one starting with the key, then parses the text
        // after the final underscore. For example, an entry "30_12_99.0" with key "30_12_" yields
        // 99.0. The trailing underscore in the key stops "30_1_" from matching "30_12_". A
        // matching entry is expected to exist.
        String value = null;
        for (String str : monthlyPriceList) {
            if (str.startsWith(key))
                value = str;
        }
        int index = value.lastIndexOf("_");
        value = value.substring(index + 1);
        return Double.parseDouble(value);
    }

    /**
     * 获取升级价格
     */
    private double getUpgradePrice(String key) {
        // Same lookup as getMonthlyPrice but against upgradePriceList, with keys such as
        // "30_to_300_".
        String value = null;
        for (String str : upgradePriceList) {
            if (str.startsWith(key))
                value = str;
        }
        int index = value.lastIndexOf("_");
        value = value.substring(index + 1);
        return Double.parseDouble(value);
    }

    /**
     * 更新容量所显示的文字，根据单选按钮的状态来设定
     */
    private void updateCapacityText() {
        // Labels the first option that is both selectable and checked. If none qualifies, the
        // previous text stays but is made visible.
        int idx = -1;
        for (int i = 0; i < capacityOptions.size(); i++) {
            ItemInfo item = capacityOptions.get(i);
            if (item.isSelected() && item.isChecked()) {
                idx = i;
                break;
            }
        }

        if (idx == 0)
            capacityText.setText("30G");
        else if (idx == 1)
            capacityText.setText("100G");
        else if (idx == 2)
            capacityText.setText("300G");
        capacityText.setVisibility(View.VISIBLE);
    }

    /**
     * 云存储容量被点击
     */
    private void onCapacitySelected(int position) {
        // Taps on unselectable options are ignored, so checked can only move between available
        // capacities.
        if (!capacityOptions.get(position).isSelected())
            return;

        if (position == 0) {
            capacityOptions.get(0).setChecked(true);
            capacityOptions.get(1).setChecked(false);
            capacityOptions.get(2).setChecked(false);
        } else if (position == 1) {
            capacityOptions.get(0).setChecked(false);
            capacityOptions.get(1).setChecked(true);
            capacityOptions.get(2).setChecked(false);
        } else if (position == 2) {
            capacityOptions.get(0).setChecked(false);
            capacityOptions.get(1).setChecked(false);
            capacityOptions.get(2).setChecked(true);
        }
        // The adapter is refreshed first, then the label and price are recomputed; updatePriceText
        // reads the checked flags just set.
        capacityAdapter.notifyDataSetChanged();

        updateCapacityText();

        updatePriceText();
    }

    /**
     * 时长被点击
     */
    private void onDurationSelected(int position) {
        // Position maps to months as 1, 6 (total/2), 12, 24 and 36; position 5 is 0. The count ==
        // 6 guard touches index 5 only when the expand item exists, because the normal list has
        // just five entries.
        final int total = 12;
        int count = durationOptions.size();
        int monthCount = 0;
        if (position == 0) {
            durationOptions.get(0).setEnabled(true);
            durationOptions.get(1).setEnabled(false);
            durationOptions.get(2).setEnabled(false);
            durationOptions.get(3).setEnabled(false);
            durationOptions.get(4).setEnabled(false);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(false);
            monthCount = 1;
        } else if (position == 1) {
            durationOptions.get(0).setEnabled(false);
            durationOptions.get(1).setEnabled(true);
            durationOptions.get(2).setEnabled(false);
            durationOptions.get(3).setEnabled(false);
            durationOptions.get(4).setEnabled(false);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(false);
            monthCount = total / 2;
        } else if (position == 2) {
            durationOptions.get(0).setEnabled(false);
            durationOptions.get(1).setEnabled(false);
            durationOptions.get(2).setEnabled(true);
            durationOptions.get(3).setEnabled(false);
            durationOptions.get(4).setEnabled(false);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(false);
            monthCount = total;
        } else if (position == 3) {
            durationOptions.get(0).setEnabled(false);
            durationOptions.get(1).setEnabled(false);
            durationOptions.get(2).setEnabled(false);
            durationOptions.get(3).setEnabled(true);
            durationOptions.get(4).setEnabled(false);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(false);
            monthCount = 2 * total;
        } else if (position == 4) {
            durationOptions.get(0).setEnabled(false);
            durationOptions.get(1).setEnabled(false);
            durationOptions.get(2).setEnabled(false);
            durationOptions.get(3).setEnabled(false);
            durationOptions.get(4).setEnabled(true);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(false);
            monthCount = 3 * total;
        } else if (position == 5) {
            durationOptions.get(0).setEnabled(false);
            durationOptions.get(1).setEnabled(false);
            durationOptions.get(2).setEnabled(false);
            durationOptions.get(3).setEnabled(false);
            durationOptions.get(4).setEnabled(false);
            if (count == total / 2)
                durationOptions.get(5).setEnabled(true);
            monthCount = 0;
        }
        durationAdapter.notifyDataSetChanged();

        // 根据时长切换价格
        updatePriceText();

        // 更新生效期
        if (isUsingLocalExpiry)
            selectedExpireTime = DateFormatter.addMonths(expireTime, monthCount);
        else
            selectedExpireTime = DateFormatter.addMonths(serverExpiry, monthCount);


        activeTimeView.setText("至：" + DateFormatter.format(selectedExpireTime));
    }

    /**
     * 支付方式被点击
     */
    private void onPayWaySelected(int position) {
        // Makes exactly one method enabled; onPayClicked reads which one.
        if (position == 0) {
            payWayOptions.get(0).setEnabled(true);
            payWayOptions.get(1).setEnabled(false);
        } else if (position == 1) {
            payWayOptions.get(0).setEnabled(false);
            payWayOptions.get(1).setEnabled(true);
        }

        payWayAdapter.notifyDataSetChanged();
    }

    /**
     * 更新价格文本
     */
    private void updatePriceText() {
        // Unlike the other scans, this loop keeps the last checked capacity, not the first.
        int index = 0;
        for (int i = 0; i < capacityOptions.size(); i++) {
            ItemInfo item = capacityOptions.get(i);
            if (item.isChecked()) {
                index = i;
            }
        }

        int idx = -1;
        // The null check covers the permanent package, where durationOptions is never built.
        if (durationOptions != null && durationOptions.size() > 0) {
            for (int i = 0; i < durationOptions.size(); i++) {
                ToggleItem item = durationOptions.get(i);
                if (item.isEnabled()) {
                    idx = i;
                    break;
                }
            }
        }

        int total = (int) (CustomApp.getInstance().getStartTime() / 1024 / 1024 / 1024);
        // For permanent plans the price is an upgrade fee keyed by current size and target index.
        // For example, current 30 GB with index 2 gives "30_to_300_".
        if ("99991231235959".equals(expireTime)) {
            String key = null;
            if (total == 30) {
                // 可升级到100G，300G
                if (index == 1)
                    key = "30_to_100_";
                else if (index == 2)
                    key = "30_to_300_";
            } else if (total == 100) {
                // 可升级到300G
                if (index == 2)
                    key = "100_to_300_";
            } else if (total == 300) {
                // 套餐已至极限，不能再升级
                capacityText.setText("");
                payButton.setEnabled(false);
                payButton.setText("套餐已至极限，无法升级");
            }
            // With no key, totalPrice keeps its previous value, which starts at 0.0.
            if (key != null)
                totalPrice = getUpgradePrice(key);
        } else {
            // The key is capacity name, month code and a trailing underscore. For example, "100"
            // and "12" give "100_12_".
            String s = getSelectedCapacity();
            String t = getSelectedDurationCode();
            totalPrice = getMonthlyPrice(s + "_" + t + "_");
        }
        // Concatenating a double prints its decimal form, so 99 shows as "99.0元".
        priceText.setText(totalPrice + "元");
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // Back, the swipe-back gesture and the hardware back key all go through exitPage.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        payRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, UserPayRecordActivity.class);
                startActivity(intent);
            }
        });

        // The grid listeners return early while the pay button is disabled, that is, before prices
        // load, after a load failure, or when no upgrade is possible.
        capacityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 如果没有正常加载价格，则不可点击任何按钮
                if (payButton.isEnabled() == false)
                    return;
                onCapacitySelected(position);
            }
        });

        durationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (payButton.isEnabled() == false)
                    return;
                onDurationSelected(position);
            }
        });

        payWayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (payButton.isEnabled() == false)
                    return;
                onPayWaySelected(position);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPayClicked();
            }
        });
    }

    /**
     * 支付宝支付
     */
    private void payWithAlipay(final String payInfo, final String orderId) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map and
        // the order id are then posted to payHandler, which handles them on the main thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(hostActivity);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = payMessageId;
                msg.obj = result;

                Bundle bundle = new Bundle();
                bundle.putString("orderId", orderId);
                msg.setData(bundle);
                payHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onSwipeBack() {
        exitPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_buy_pkg);

        // hostActivity must be set before initData, since DurationAdapter and loadPackageInfo
        // receive it as their Context. setupView must come before initData because initData writes
        // to the views.
        hostActivity = this;
        setupView();
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so that only exitPage handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // 微信支付回调情况检查
        super.onResume();

        // The flag is cleared before the result is read, so later resumes do not repeat the sync.
        // resultCode 0 triggers syncWechatOrder with the stored order id, 1 and 2 only show a
        // toast, and any other value does nothing.
        if (waitingWxPayResult) {
            waitingWxPayResult = false;
            int result = WxAuthState.resultCode;
            switch (result) {
                case 0:
                    ToastUtil.show(hostActivity, "支付成功");
                    syncWechatOrder(pendingOrderId);
                    break;
                case 1:
                    ToastUtil.show(hostActivity, "未支付");
                    break;
                case 2:
                    ToastUtil.show(hostActivity, "支付失败");
                    break;
            }
        }
    }
}
