/*
 * Shows a screen whose web view, with JavaScript enabled, displays a bundled HTML page from the
 * app's assets.
 */
package com.garberia.qigong;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebAbout extends Activity {

	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webabout);
		webView=findViewById(R.id.wbabout);
		webView.getSettings().setJavaScriptEnabled(true);
		localHtml();
	}
	
	private void localHtml(){
		try {
			// Any exception from loading is only logged.
			webView.loadUrl("file:///android_asset/info.htm");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
