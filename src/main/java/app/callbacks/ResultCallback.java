/*
 * Callback with three outcomes: a success string, cancellation, or an error message.
 */
package app.callbacks;

public abstract interface ResultCallback
{
    public abstract void onSuccess(String result);

    public abstract void onCancel();

    public abstract void onError(String message);
}
