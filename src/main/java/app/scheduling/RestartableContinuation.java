/*
 * Continuation frame for CoroutineTaskRunner: on resume it keeps the result, sets the sign bit of
 * label through the OR with Integer.MIN_VALUE while keeping the lower bits, and re-enters
 * CoroutineTaskRunner.execute with itself.
 */
package app.scheduling;

import app.coroutines.ContinuationBase;

public final class RestartableContinuation extends ContinuationBase {
    public final CoroutineTaskRunner owner;
    public Object result;
    public int label;

    public RestartableContinuation(CoroutineTaskRunner owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return CoroutineTaskRunner.execute(this.owner, this);
    }
}
