/*
 * Base for a coroutine context element identified by a fixed key. fold applies the operation once
 * to this element, while get, minusKey and plus delegate to ContextOps with this element as the
 * context.
 */
package app.coroutine.context;

import app.core.ContextOps;

import app.function.BundleResultTask;

public abstract class AbstractContextElement implements Element {
    public final Key key;

    @Override
    public CoroutineContext minusKey(Key key) {
        return ContextOps.minusKey(this, key);
    }

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override
    public final Key getKey() {
        return this.key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return ContextOps.plus(this, context);
    }

    @Override
    public final Object fold(Object initial, BundleResultTask bundleResultTask) {
        // A single element folds in one step, and the result is operation(initial, this).
        return bundleResultTask.invoke(initial, this);
    }

    @Override
    public Element get(Key key) {
        return ContextOps.get(this, key);
    }
}
