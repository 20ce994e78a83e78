/*
 * When the process starts, creates the shared NetworkState that other code reads through
 * getNetworkState, registers the cache manager's receiver and starts the service that removes old
 * cached responses. Tests check for that service start through getNextStartedService.
 */
package de.prisario.ceasy;

import android.content.Intent;

import de.prisario.ceasy.cache.CacheManager;
import de.prisario.ceasy.cache.DatabaseResponseCleanerService;

/**
 * Class Application sets up the cache and the network state when the app starts
 */
public class Application extends android.app.Application {

    private static NetworkState networkState;

    public static NetworkState getNetworkState() {
        return networkState;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // networkState stays null until onCreate has run, so getNetworkState must not be called
        // before the application is created.
        networkState = new NetworkState(this);
        CacheManager.getInstance(this).registerReceiver();
        startService(new Intent(this, DatabaseResponseCleanerService.class));
    }
}
