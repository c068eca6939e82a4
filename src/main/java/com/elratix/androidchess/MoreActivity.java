/*
 * Shows a web page in a WebView under the shared header, picking the page's language parameter
 * from Global.getLanguage(). postInit wires the header back button and hides the right button. It
 * also loads the page with JavaScript and cache-first loading, keeps link navigation inside the
 * WebView and reveals the view only when loading reports 100 percent. onKeyDown lets the back key
 * step through the WebView's history before falling back to normal handling.
 */
package com.elratix.androidchess;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elratix.androidchess.utils.Global;

public class MoreActivity extends BaseActivity {

    View mainView;
    @Override
    protected void preInit(Bundle savedInstanceState) {
        super.preInit(savedInstanceState);
    }

    @Override
    protected View initContentView(Bundle savedInstanceState) {

        if(Global.getgInstance().screenType == Global.DeviceScreenType.EDevicePad) {
            mainView = View.inflate(this, R.layout.pad_activity_more, null);
        }
        else {
            mainView = View.inflate(this, R.layout.activity_more, null);
        }

        return mainView;
    }
    @Override
    protected void postInit(Bundle savedInstanceState) {
        super.postInit(savedInstanceState);

        this.setLeftBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Global.needReturn(v))
                    return;
                goback();
            }
        });
        this.hideRightBtn();

        this.setHeaderTitle(this.getString(R.string.MORE_PAGE_TITLE));

        myWebView = (WebView)mainView.findViewById(R.id.webView);
        // Kept invisible until onProgressChanged reports 100, so a partly loaded page is never
        // shown.
        myWebView.setVisibility(View.INVISIBLE);

        // Cached content is used whenever present, even if stale; the network is used only
        // otherwise.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        myWebView.getSettings().getUserAgentString();

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Languages 1 and 2 get their own parameter; every other value falls back to 3.
        if(Global.getLanguage() == 1)
            myWebView.loadUrl("http://www.sample-site.example/myweb/index.action?lang=1");
        else if(Global.getLanguage() == 2)
            myWebView.loadUrl("http://www.sample-site.example/myweb/index.action?lang=2");
        else
            myWebView.loadUrl("http://www.sample-site.example/myweb/index.action?lang=3");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading the URL here and returning true keeps followed links inside this
                // WebView.
                view.loadUrl(url);

                return true;
            }
        });

        myWebView.setWebChromeClient(new
                                             WebChromeClient() {
                                                 @Override
                                                 public void onProgressChanged(final WebView view, int
                                                         newProgress)
                                                 {
                                                     if(newProgress == 100) {
                                                         myWebView.setVisibility(View.VISIBLE);
                                                     }
                                                 }
                                             });

    }
    WebView myWebView = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // myWebView is assigned in postInit, which must run before any key event arrives here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack())
        {
            myWebView.goBack(); // goBack()表示返回WebView的上一页面

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
