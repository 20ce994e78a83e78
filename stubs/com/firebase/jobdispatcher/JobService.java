// Stand-in for Firebase JobDispatcher's JobService, which no registry here serves: a started
// Service that hands the Intent's extras to onStartJob and stops itself in jobFinished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStartJob(new JobParameters(intent == null ? null : intent.getExtras()));
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        // Ignores needsReschedule and just stops, whereas the library reports the result so the
        // job can be rescheduled.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
