package com.bralavel.kplus;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavel.kplus.KPlusConstant.KP_CALLBACK_TYPE;
import com.bralavel.kplus.KPlusConstant.KP_COMMON_CODE_MSG;
import com.bralavel.kplus.callback.KPlusCallBback;

/**
 * 显示公告页面和自定义页面，页面地址为Intent的"url"
 */
public class KPlusWebView extends Activity {

	/** Set by KPlus before it starts this activity, so the page reports through the same listener. */
	public static KPlusCallBback kPlusCallBback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login's cookies are already in CookieManager, which the WebView uses.
		WebView webView = new WebView(this);
		// A WebViewClient keeps the page's links in this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (kPlusCallBback != null) {
					kPlusCallBback.callBack(KP_CALLBACK_TYPE.BUTTONCLICK, KP_COMMON_CODE_MSG.FAIL.getCode(), KP_COMMON_CODE_MSG.FAIL.getMessage(), failingUrl);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
