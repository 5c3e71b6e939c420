/*
 * Contract for a context of keyed elements: lookup by key, removal by key, combining with another
 * context, and folding over the elements.
 */
package app.coroutine.context;

import app.function.BundleResultTask;

public interface CoroutineContext {
    Object fold(Object initial, BundleResultTask bundleResultTask);

    Element get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext context);
}
