/*
 * Gives JavaScript in a WebView a callback to report that a page finished loading, then logs the
 * stored login and phone-info agreement state from the shared PropertyManager.
 */
package garberix.hslc.com.main;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebViewInterface {
    public static String TAG = "WebViewInterface";
    private Activity mContext;
    private WebView mWebView;
    private PropertyManager propertyManager;
    /**
     * Bound to the constructing thread's Looper, so posted work runs there and not on the
     * JavaScript bridge thread.
     */
    private final Handler handler = new Handler();

    public WebViewInterface(Activity activity, WebView webView) {
        mContext = activity;
        mWebView = webView;
        this.propertyManager = PropertyManager.getInstatnce(activity.getApplicationContext());
    }

    /**
     * Only logs the state and changes nothing.
     */
    @JavascriptInterface
    public void loadComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 로그인 처리
                if(propertyManager.isLogin()) {
                    Log.d(TAG, "loadComplete 로그인 되어있음...");
                } else {
                    if(propertyManager.isAgreePhoneinfo()) {
                        Log.d(TAG, "loadComplete 로그인 안되었음. 전화번호 동의 했음");
                    } else {
                        Log.d(TAG, "loadComplete 로그인 안되었음. 전화번호 동의 안했음.");
                    }
                }
            }
        });
    }
}
