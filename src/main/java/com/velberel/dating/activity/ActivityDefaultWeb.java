/*
 * Shows a web page in an embedded WebView whose title and address come from the launching Intent's
 * "title" and "url" extras. initParams must run first because the title is set on the top bar
 * before super.onCreate. setView then configures the view and starts the load with the session
 * token appended as a query parameter. A loading dialog covers the screen until a page finishes.
 */
package com.velberel.dating.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velberel.dating.R;

public class ActivityDefaultWeb extends ActivityBase {

    private WebView webview;
    private String title,url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the extras before the title is used. If "title" or "url" is absent, the value is
        // null.
        initParams();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_defaultweb);
        SetContentLayout((LinearLayout) findViewById(R.id.layout));

        super.showTopLayout(true);
        super.setTopTitle(title);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        initView();
        setView();
    }


    private void initView(){
        webview=(WebView)findViewById(R.id.webview);
    }

    private void initParams(){
        title=getIntent().getStringExtra("title");
        url=getIntent().getStringExtra("url");
    }

    private void setView(){
        if (dialog_loading_1!=null){
            dialog_loading_1.create().show();
        }
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog_loading_1!=null){
                    dialog_loading_1.DialogStop();
                }
              super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Loads every requested link inside this view and returns true so the system does
              // not hand it to another app.
              view.loadUrl(url);
                return true;
            }
        });
        // Scripts and script-opened windows are allowed so that page scripts can run.
        webview.getSettings().setJavaScriptEnabled(true);//设置支持javascript脚本
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends fixed query parameters and the inherited token to the given address.
        webview.loadUrl(url+"?&X-APP-TYPE=2&in_app=1&token="+token);
    }

    @Override
    public void TopLeftButtonClick(){
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
