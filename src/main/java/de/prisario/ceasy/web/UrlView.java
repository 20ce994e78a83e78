package de.prisario.ceasy.web;

import android.content.Context;

import androidx.appcompat.widget.m;

/**
 * Class UrlView
 */
public class UrlView extends m implements UrlProvider {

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
        if (url.length() > 0) {
            this.url = url;
        }
    }
}
