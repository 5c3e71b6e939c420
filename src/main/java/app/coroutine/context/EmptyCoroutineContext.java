/*
 * Context with no elements, shared as one singleton: get gives null, minusKey and fold return
 * their input unchanged, and plus returns the other context, so the empty context acts as the
 * identity for combining.
 */
package app.coroutine.context;

import java.io.Serializable;

import app.function.BundleResultTask;

import app.runtime.RuntimeChecks;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final CoroutineContext minusKey(Key key) {
        RuntimeChecks.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final int hashCode() {
        // A constant hash, consistent with a stateless singleton.
        return 0;
    }

    @Override
    public final Element get(Key key) {
        RuntimeChecks.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        RuntimeChecks.checkNotNullParameter(context, "context");
        return context;
    }

    @Override
    public final Object fold(Object initial, BundleResultTask bundleResultTask) {
        // The operation is never invoked, because there are no elements.
        return initial;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
