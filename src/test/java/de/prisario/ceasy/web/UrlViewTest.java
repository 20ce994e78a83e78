/*
 * Checks, under Robolectric so a real application Context exists, that a UrlView given a URL still
 * reports it after a later empty setUrl.
 */
package de.prisario.ceasy.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlViewTest {

    @Test
    public void keepsAUrlAndIgnoresAnEmptyOne() {
        UrlView view = new UrlView(RuntimeEnvironment.getApplication());
        view.setUrl("https://www.example.org/");
        // The empty string must not replace the URL set just above.
        view.setUrl("");

        assertEquals("https://www.example.org/", view.getUrl());
    }
}
