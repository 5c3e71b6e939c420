package app.analysis;

/**
 * Single-method interface, so it can be implemented with a lambda.
 */
public interface ResultListener {

    void onResult(ApiException exception);
}
