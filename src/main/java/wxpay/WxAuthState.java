package wxpay;

/**
 * The last WeChat Pay answer: 0 paid, 1 not paid, 2 failed. WXPayEntryActivity sets it from
 * WeChat's reply; BuyPkgActivity reads it when it resumes, and the server confirms the order.
 */
public class WxAuthState {
    public static int resultCode = 1;
}
