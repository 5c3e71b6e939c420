/*
 * A callback that receives one String result through onResult.
 */
package app.callbacks;

public interface ResultCallback2 {
    public void onResult(String value);
}
