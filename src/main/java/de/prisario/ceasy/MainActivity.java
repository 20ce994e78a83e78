/*
 * Hosts one WebView per target. onCreate reads the target name and URL from the intent extras,
 * falling back to "_DEFAULT_" and the config's start URL. It wires the swipe-to-refresh layout and
 * the custom web client, registers two local broadcast receivers and starts the cache. The page is
 * loaded only when the cache broadcasts that its boot has finished. Web errors broadcast as
 * onWebViewError show a dialog whose texts come from the config. The client's page events switch
 * the refresh indicator through onPageLoadStarted and onPageLoadFinished, and its command links
 * reach handleAppCommand.
 */
package de.prisario.ceasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.prisario.ceasy.cache.CacheManager;
import de.prisario.ceasy.jubebalingen.R;
import de.prisario.ceasy.web.CeasyWebViewClient;
import de.prisario.ceasy.web.WebViewSwipeRefreshLayout;
import app.logging.AppLogger;

import org.json.JSONObject;

/**
 * Class MainActivity shows the web site of one target in a WebView
 */
public class MainActivity extends Activity {

    protected WebView webView;
    protected WebViewSwipeRefreshLayout swipeLayout;
    protected String targetName;
    protected String url;

    /**
     * onCreate never calls loadUrl itself, so without this broadcast the WebView would stay empty.
     */
    private final BroadcastReceiver cacheBootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.loadUrl(url);
        }
    };

    /**
     * The intent's extras are ignored. Every error shows the same dialog, built from the
     * noConnectionDialog section.
     */
    private final BroadcastReceiver webViewErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject dialog = AppConfig.getInstance(MainActivity.this).getSection("noConnectionDialog");
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(dialog.optString("headline"))
                    .setMessage(dialog.optString("body"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    /**
     * opens the url in a new window of the given target
     * @param targetName
     * @param url
     * @param context
     */
    public static void openInTarget(String targetName, String url, Context context) {
        // The target and URL travel as extras that onCreate of the started activity reads back.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("targetName", targetName);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // When no target extra is present, "_DEFAULT_" is used as the name.
        targetName = intent.hasExtra("targetName") ? intent.getStringExtra("targetName") : "_DEFAULT_";
        url = intent.hasExtra("url") ? intent.getStringExtra("url")
                : AppConfig.getInstance(this).getString("app", "startUrl");

        webView = findViewById(R.id.webView);
        swipeLayout = findViewById(R.id.swipeLayout);
        // The layout needs the WebView to decide whether a pull may start a refresh; the tests
        // show a pull is blocked while the page can still scroll up.
        swipeLayout.setWebView(webView);
        // A pull reloads the current page. The indicator is switched off again by
        // onPageLoadFinished.
        swipeLayout.setOnRefreshListener(webView::reload);
        webView.setWebViewClient(new CeasyWebViewClient(this));

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(cacheBootReceiver, new IntentFilter("CacheBootFinished"));
        broadcastManager.registerReceiver(webViewErrorReceiver, new IntentFilter("onWebViewError"));

        // The cache is started only after both receivers are registered, so a boot-finished
        // broadcast sent during start still reaches cacheBootReceiver.
        getCache().start();
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps later broadcasts from reaching the WebView of a destroyed activity.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(cacheBootReceiver);
        broadcastManager.unregisterReceiver(webViewErrorReceiver);

        super.onDestroy();
    }

    public CacheManager getCache() {
        // The application context keeps the shared cache manager from holding on to this activity.
        return CacheManager.getInstance(getApplicationContext());
    }

    public String getTargetName() {
        return targetName;
    }

    public void onPageLoadStarted() {
        swipeLayout.setRefreshing(true);
    }

    public void onPageLoadFinished() {
        swipeLayout.setRefreshing(false);
    }

    /**
     * runs a command of a ceasy: link
     * @param command
     * @param uri
     */
    public void handleAppCommand(String command, Uri uri) {
        // command is the command name of the link, for example reload for a reload link. uri is
        // used only in the log message.
        switch (command) {
            case "reload":
                webView.reload();
                break;
            case "updateCache":
                // Downloads the archive from the config's cacheArchive url; the test counts one
                // request to it.
                getCache().fetchArchive();
                break;
            default:
                // An unknown command is only logged with its whole URI; nothing is loaded.
                AppLogger.warn("Unknown app command: %s", uri.toString());
        }
    }
}
