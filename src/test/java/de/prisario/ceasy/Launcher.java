/*
 * Starts the real app under Robolectric with the first given URL as the url extra. It then asks
 * the installed web client about each URL in the order the WebView would: first whether the client
 * takes the navigation over, then whether it serves the response itself. For each URL it prints
 * one of the three outcomes, with status, MIME type and body for responses the client serves.
 */
package de.prisario.ceasy;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.prisario.ceasy.web.CeasyWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric on the URLs given as -Durls="URL ...", and does the WebView's
 * part: asks the app's client for each URL and prints what it delivers. Not a test: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        // URLs are split on runs of whitespace. The first one becomes the activity's url extra and
        // is what the WebView loads after the cache boot.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        WebView webView = AppTestCase.webView(AppTestCase.startApp(urls[0]));
        // The shadow returns the client that MainActivity installed. The cast allows calling its
        // overloads that take a WebResourceRequest.
        CeasyWebViewClient client = (CeasyWebViewClient) shadowOf(webView).getWebViewClient();
        System.out.println("MainActivity loads " + shadowOf(webView).getLastLoadedUrl());

        for (String url : urls) {
            WebResourceRequest request = AppTestCase.request(url, "GET", new HashMap<>());
            // A URL the client takes over never reaches shouldInterceptRequest, just as in the
            // WebView.
            if (client.shouldOverrideUrlLoading(webView, request)) {
                System.out.println(url + ": handed on by the app's client");
                continue;
            }
            WebResourceResponse response = client.shouldInterceptRequest(webView, request);
            // null leaves the request to the WebView's own loader.
            if (response == null) {
                System.out.println(url + ": not cached, the WebView loads it itself");
                continue;
            }
            // A response may carry no data stream; it is printed as an empty body.
            InputStream data = response.getData();
            System.out.printf("%n%s: %d %s%n%s%n", url, response.getStatusCode(), response.getMimeType(),
                    data == null ? "" : IOUtils.toString(data, StandardCharsets.UTF_8));
        }
    }
}
