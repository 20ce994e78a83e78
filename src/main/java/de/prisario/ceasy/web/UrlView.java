/*
 * Image button that carries a URL and exposes it through UrlProvider.
 */
package de.prisario.ceasy.web;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Class UrlView
 */
public class UrlView extends AppCompatImageButton implements UrlProvider {

    protected String url = null;

    /**
     * UrlView wrapper constructor
     * @param context
     */
    public UrlView(Context context) {
        super(context);
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Empty strings are ignored and the previous URL is kept; a null argument throws
        // NullPointerException.
        if (url.length() > 0) {
            this.url = url;
        }
    }
}
