/*
 * Hosts a web page in a WebView whose address comes from the launching intent's "url" extra, and
 * exposes a JavascriptBridge to page scripts under the name "txbf". Loading progress drives the
 * progress bar, and the page title fills the title bar once a load finishes. A script can ask for
 * an image pick; the chosen image comes back through onActivityResult, which reads the file,
 * Base64-encodes it and calls the page's handle_chooseImage function, while a result under
 * REQUEST_SCAN_CODE goes to handle_scanCode. The back key and swipe-back step back through WebView
 * history before closing.
 */
package com.ralretor.backup.ui.activity.web;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretor.backup.ui.activity.base.BaseGestureActivity;
import com.ralretor.ui.activity.R;

import java.io.File;

import util.ImageUtils;

public class WebActivity extends BaseGestureActivity {

    /**
     * Request codes matched in onActivityResult; chooseImage picks one of the two image codes by
     * API level, and a result under REQUEST_RESERVED is ignored.
     */
    public final int REQUEST_PICK_IMAGE_LEGACY = 10001;
    public final int REQUEST_PICK_IMAGE = 10002;
    public final int REQUEST_RESERVED = 10003;
    public final int REQUEST_SCAN_CODE = 10004;

    public WebView webView;
    /**
     * Set to this in onCreate so the bridge and the callbacks can reach the activity; it is null
     * until onCreate has run.
     */
    public WebActivity activity;
    public TextView titleView;
    public ImageButton closeButton;
    public ProgressBar progressBar;

    /**
     * Read from the intent extra "url" in onCreate and loaded once; if the extra is absent it
     * stays null.
     */
    public String url;

    /**
     * Page scripts call these methods as txbf.name(...); the WebView runs them off the UI thread,
     * so any that touch views post the work through runOnUiThread. Apart from chooseImage and
     * setNavigationBarTitle they only return an empty string.
     */
    public class JavascriptBridge {
        @JavascriptInterface
        public String showModal(String params, String callback) {
            return "";
        }

        @JavascriptInterface
        public String showToast(String callback) {
            return "";
        }

        @JavascriptInterface
        public String scanCode() {
            return "";
        }

        @JavascriptInterface
        public String showLoading(String params) {
            return "";
        }

        @JavascriptInterface
        public String hideLoading() {
            return "";
        }

        @JavascriptInterface
        public String setDebug(boolean onDebug) {
            return "";
        }

        @JavascriptInterface
        public String logout() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return "";
        }

        //选择图片
        @JavascriptInterface
        public void chooseImage() {
            // Lets any app that handles ACTION_GET_CONTENT return one image of any type, and the
            // result arrives in onActivityResult under the request code chosen below.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // From API 19 the path is resolved through ImageUtils.getPathFromUri; below that it
            // comes from a MediaStore DATA column query.
            if (Build.VERSION.SDK_INT >= 19) {
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } else {
                startActivityForResult(intent, REQUEST_PICK_IMAGE_LEGACY);
            }
        }

        @JavascriptInterface
        public String getNetworkType() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return "";
        }

        @JavascriptInterface
        public String showNavigationBarLoading() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return "";
        }

        @JavascriptInterface
        public String hideNavigationBarLoading() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return "";
        }

        //设置导航条标题
        @JavascriptInterface
        public String setNavigationBarTitle(final String title) {
            // Posted to the UI thread because the bridge call arrives on another thread; the next
            // onPageFinished replaces this text with the page's own title.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(title);
                }
            });
            return "";
        }
    }

    @Override
    public void onSwipeBack() {
        // Mirrors the back key: it steps back while the WebView has history, and closes only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Null passes straight through, so a null value ends up in the script as the text null
        // inside the quotes.
        if (value == null) {
            return null;
        }
        // The backslash is doubled first, so the backslashes added later for quotes and line
        // breaks are not doubled again; for example a'b becomes a\'b, and a line break becomes the
        // two characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Legacy path: it finds the file path in the MediaStore DATA column of the returned
        // content URI, then sends the file name and the Base64 image to the page.
        if (requestCode == REQUEST_PICK_IMAGE_LEGACY) {
            if (resultCode == RESULT_OK) {
                // let us try to get the file path
                Uri selectedImageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver()
                        .query(selectedImageUri, filePathColumn, null, null,
                                null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                // Despite its name, dotIndex is the last separator, so /sdcard/DCIM/a.jpg gives
                // the name a.jpg; with no separator it is -1 and the whole path becomes the name.
                int dotIndex = filePath.lastIndexOf(File.separator);
                String name = filePath.substring(dotIndex + 1);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                // Line breaks in the encoded text become spaces and then every space is removed,
                // so the Base64 sits on one line inside the single-quoted script string; Base64
                // has no quotes, so it is not passed through escapeJs.
                String data64 = ImageUtils.encodeBitmap(bitmap).replace('\n',' ').replace(" ", "");
                cursor.close();
                // this is lengacy mode, no image cropping for you
                webView.loadUrl("javascript:handle_chooseImage('" + escapeJs(name) + "','"
                        + data64 + "')");
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();

                // Resolves the content URI to a file path through ImageUtils, then derives the
                // name and encoding the same way as the legacy branch.
                String filePath = ImageUtils.getPathFromUri(activity, selectedImageUri);

                int dotIndex = filePath.lastIndexOf(File.separator);
                String name = filePath.substring(dotIndex + 1);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                String data64 = ImageUtils.encodeBitmap(bitmap).replace('\n',' ').replace(" ", "");
                webView.loadUrl("javascript:handle_chooseImage('" + escapeJs(name) + "','"
                        + data64 + "')");
            }
        } else if (requestCode == REQUEST_RESERVED) {
            // result of this request is ignored
        } else if (requestCode == REQUEST_SCAN_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The scanner's text is read from the "result" extra and escaped before it
                    // goes into the script call.
                    String result = data.getStringExtra("result");
                    webView.loadUrl("javascript:handle_scanCode('" + escapeJs(result) + "')");
                }
            }
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        activity = this;

        toolbarHelper.titleBar(R.id.toolbar).init()
        ;

        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        closeButton = (ImageButton) findViewById(R.id.ib_close);
        webView = (WebView) findViewById(R.id.wv_main);
        WebSettings webSettings = webView.getSettings();
        // 可以缩放
        webSettings.setSupportZoom(true);
        // This FAR value is replaced by the density check below.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // 可以点击缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, not from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件

        // Every page loaded in this WebView sees the bridge as the global txbf.
        webView.addJavascriptInterface(new JavascriptBridge(), "txbf");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The default zoom is chosen by exact screen density, and any density not listed falls
        // back to MEDIUM.
        if (metrics.densityDpi == 240) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 240
        } else if (metrics.densityDpi == 160) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);// 160
        } else if (metrics.densityDpi == 120) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);// 120
        } else if (metrics.densityDpi == 320) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (metrics.densityDpi == 213) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Overview mode with a wide viewport opens pages zoomed out to show their full width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            // not a WebViewClient callback
            public boolean openInWebView(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page's own title replaces any title set earlier through the bridge.
                String title = view.getTitle();
                titleView.setText(title);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden, and any lower value shows it with that progress, so
                // each new load brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        url = getIntent().getStringExtra("url");
        webView.loadUrl(url);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Activity 中的返回键的处理逻辑如下：
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // History is stepped back first, and only when there is no earlier page does the key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
