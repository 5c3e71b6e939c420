/*
 * Receiver of a result that also exposes the context it resumes in.
 */
package app.coroutine.context;

public interface ResultSink {
    CoroutineContext getContext();

    void resume(Object obj);
}
