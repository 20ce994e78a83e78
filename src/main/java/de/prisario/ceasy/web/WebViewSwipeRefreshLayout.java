/*
 * Swipe-to-refresh container that asks the attached WebView whether it can still scroll up before
 * letting a pull gesture start a refresh.
 */
package de.prisario.ceasy.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Class WebViewSwipeRefreshLayout
 */
public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {

    protected WebView webView;

    /**
     * WebViewSwipeRefreshLayout constructor
     * @param context
     * @param attrs
     */
    public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // Direction -1 checks scrolling toward the top; with no WebView set this returns false, so
        // any pull can start a refresh.
        return webView != null && webView.canScrollVertically(-1);
    }

    /**
     * Configures the WebView instance for this Layout-Wrapper
     * @param webView
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
