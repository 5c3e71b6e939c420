/*
 * Returns the system JobScheduler narrowed to the WorkManager job namespace through forNamespace.
 */
package navigation;

import android.app.job.JobScheduler;

public abstract class WorkJobSchedulers {
    public static JobScheduler workManagerScheduler(JobScheduler systemJobScheduler) {
        return systemJobScheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}
