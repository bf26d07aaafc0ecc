/*
 * Shows the page named by the "url" extra in a WebView and returns a result when closed. Every
 * load goes through loadurl, the first one and each link the page follows. loadurl posts a message
 * from a new thread, and the handler then shows the loading dialog and calls loadUrl; a progress
 * of 100 posts message 1 to dismiss the dialog. The back key ends the screen with RESULT_CANCELED,
 * while page script can call close() to end it with RESULT_OK.
 */
package com.telsaren.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsaren.R;

/**
 * 内置浏览器
 */
public class WebBrowser extends Activity {

	private Handler handler;
	private ProgressDialog pd;
	private WebView wv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		wv = (WebView) findViewById(R.id.m_webView);

		String url = getIntent().getStringExtra("url");

		WebSettings webSettings = wv.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setSupportZoom(false);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after rerouting keeps the WebView from loading the link itself,
				// so each navigation also shows the dialog.
				loadurl(view, url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling aborts any page whose certificate check fails instead of proceeding
				// with it.
				handler.cancel();
			}
		});
		// Exposes close() to page scripts under the name "javascriptCallback".
		wv.addJavascriptInterface(new JavascriptCallback(), "javascriptCallback");
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					if (handler != null)
						handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}
		});

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据载入中，请稍候！");

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						try {
							if (pd != null)
								pd.show();
						} catch (Exception e) {
						}
						// Case 0 is the default what of the bare Message built in loadurl.
						wv.loadUrl(msg.obj.toString());
						break;
					case 1:
						try {
							if (pd != null)
								pd.dismiss();
						} catch (Exception e) {
						}
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		// Called only after handler is assigned; a null handler would drop the message and nothing
		// would load.
		loadurl(wv, url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	void loadurl(final WebView view, final String url) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = url;
				if (handler != null)
					handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wv.destroy();
		if (pd != null && pd.isShowing())
			pd.dismiss();
		pd = null;
		// Nulling handler turns late sends from loadurl threads or progress callbacks into no-ops.
		handler = null;
	}
	
	final class JavascriptCallback {
		@JavascriptInterface
		public void close()
		{
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
