/*
 * Firebase JobDispatcher job that deletes cached responses older than a retention period.
 * onStartJob hands the work to an AsyncTask and returns true so the job stays open. The task
 * deletes through its own CacheDatabase in the background and reports completion from
 * onPostExecute.
 */
package de.prisario.ceasy.cache;

import android.os.AsyncTask;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import app.logging.AppLogger;

public class DatabaseResponseCleanerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        new ResponseCleanerTask(this).execute(jobParameters);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule a job stopped early.
        return false;
    }

    private static class ResponseCleanerTask extends AsyncTask<JobParameters, Void, JobParameters> {
        private final JobService service;

        public ResponseCleanerTask(JobService service) {
            this.service = service;
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            CacheDatabase db = new CacheDatabase(service);

            // default retention days: 30 days
            final int retentionDays;
            Bundle extras = params[0].getExtras();

            if (extras == null) {
                retentionDays = 30;
            } else {
                // The job's retentionDays extra overrides the default when present.
                retentionDays = extras.getInt("retentionDays", 30);
            }

            AppLogger.info("Database Response Cleaner running ....");
            // deleteExpired runs as an argument of this log call, so the count is logged after the
            // deletion.
            AppLogger.info("Database Response Cleaner finished - deleted responses: %s",
                    db.deleteExpired(retentionDays));

            return params[0];
        }

        @Override
        protected void onPostExecute(JobParameters job) {
            // Marks the job done without asking for a retry, even when deleteExpired caught an
            // error and returned 0.
            service.jobFinished(job, false);
        }
    }
}
