/*
 * Picks work specs from the store and passes them to a list of SchedulerHandle objects.
 * scheduleEligible runs three queries in order between db.b() and db.f(), and stamps the results
 * of the first two with the current time. Only after that bracket does it give the combined first
 * two lists to handles whose isEnabled() is true, and the third list to the rest, so each handle
 * gets at most one array.
 */
package app.scheduling;

import androidx.work.impl.WorkDatabase;

import app.core.TransactionRunner;

import jobs2.Configuration;
import jobs2.WorkClock;
import jobs2.WorkLogger;

import jobs3.EligibleQuery;
import jobs3.WorkSpec;
import jobs3.WorkSpecStore;

import java.util.Iterator;
import java.util.List;

public abstract class WorkSchedulers {

    public static final String TAG = WorkLogger.makeTag("Schedulers");

    /**
     * The time is read once from System.currentTimeMillis, so every spec in one call gets the same
     * stamp; an empty list writes nothing.
     */
    public static void updateLastScheduled(WorkSpecStore dao, WorkClock clock, List workSpecs) {
        if (workSpecs.size() > 0) {
            clock.getClass();
            long nowMillis = System.currentTimeMillis();
            Iterator iterator = workSpecs.iterator();
            while (iterator.hasNext()) {
                WorkSpec spec = (WorkSpec) iterator.next();
                dao.markScheduled(spec.id, nowMillis);
            }
        }
    }

    public static void scheduleEligible(Configuration configuration, WorkDatabase db,
                                        List schedulers) {
        List<WorkSpec> eligibleWork;
        List<WorkSpec> allEligibleWork;
        // A null or empty scheduler list returns before the database is touched.
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }
        WorkSpecStore dao = db.v();
        db.b();

        try {
            List recentWork = (List) TransactionRunner.query(
                    dao.database,
                    true,
                    false,
                    new androidx.camera.lifecycle.f(10));
            updateLastScheduled(dao, configuration.clock, recentWork);
            int limit = configuration.schedulerLimit;
            eligibleWork = (List) TransactionRunner.query(
                    dao.database,
                    true,
                    false,
                    new EligibleQuery(limit));
            updateLastScheduled(dao, configuration.clock, eligibleWork);
            // The first query's specs are appended after the limited results, so the eligible
            // array can hold more than schedulerLimit entries.
            eligibleWork.addAll(recentWork);
            allEligibleWork = (List) TransactionRunner.query(
                    dao.database,
                    true,
                    false,
                    new androidx.camera.lifecycle.f(13));
            // Reached only if every query and stamp succeeded; db.f() in finally runs either way,
            // and an exception leaves the method before any scheduler is called.
            db.o();
        } finally {
            db.f();
        }

        // Scheduling happens outside the bracket, after db.f() has run.
        if (eligibleWork.size() > 0) {
            WorkSpec[] eligibleArray = (WorkSpec[]) eligibleWork.toArray(
                    new WorkSpec[eligibleWork.size()]);
            Iterator schedulerIterator = schedulers.iterator();
            while (schedulerIterator.hasNext()) {
                SchedulerHandle scheduler = (SchedulerHandle) schedulerIterator.next();
                if (scheduler.isEnabled()) {
                    scheduler.schedule(eligibleArray);
                }
            }
        }

        if (allEligibleWork.size() > 0) {
            WorkSpec[] allArray = (WorkSpec[]) allEligibleWork.toArray(
                    new WorkSpec[allEligibleWork.size()]);
            Iterator schedulerIterator2 = schedulers.iterator();
            while (schedulerIterator2.hasNext()) {
                SchedulerHandle scheduler = (SchedulerHandle) schedulerIterator2.next();
                if (!scheduler.isEnabled()) {
                    scheduler.schedule(allArray);
                }
            }
        }
    }
}
