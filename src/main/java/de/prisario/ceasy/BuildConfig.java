package de.prisario.ceasy;

/**
 * Build switches, written by hand as there is no Gradle to generate them
 */
public final class BuildConfig {
    public static final boolean CACHE_ENABLED = true;
    public static final boolean CACHE_ARCHIVE_UPDATES = true;
}
