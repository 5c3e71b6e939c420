package app.scheduling;

import jobs3.WorkSpec;

/**
 * A scheduler that {@link WorkSchedulers} hands work specs to.
 */
public interface SchedulerHandle {

    /**
     * Tells which of the two lists built by {@link WorkSchedulers} this scheduler receives.
     *
     * @return true for the eligible list, false for the other one
     */
    boolean isEnabled();

    /**
     * Schedules the given work items.
     *
     * @param specs array of WorkSpec objects to schedule
     */
    void schedule(WorkSpec... specs);

    /**
     * Cancels work by spec id. WorkSchedulers only schedules and never calls this.
     */
    void cancel(String workSpecId);
}
