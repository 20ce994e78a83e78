/*
 * Contract for anything that can hand out a URL string.
 */
package de.prisario.ceasy.web;

/**
 * Class UrlProvider
 */
public interface UrlProvider {
    public String getUrl();
}
