/*
 * Runs scheduled jobs by handing each one to a shared background executor as a JobTask. onStartJob
 * returns true, so the job counts as still running after it returns, and onStopJob returning true
 * asks the system to reschedule it.
 */
package ua.quamedex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import ua.quamedex.app.internal.BackgroundExecutors;
import ua.quamedex.app.internal.JobTask;

public final class HistoryChannelJobService extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    BackgroundExecutors.executor.execute(new JobTask(this, params, 0));
    return true;
  }
  @Override public boolean onStopJob(JobParameters params) { return true; }
}
