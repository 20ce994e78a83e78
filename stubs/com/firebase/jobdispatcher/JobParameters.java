// Stand-in for Firebase JobDispatcher's JobParameters, which no registry here serves: the extras
// that a job was started with.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Holds only extras, unlike the library's interface, which also gives a tag.
 */
public class JobParameters {

    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
