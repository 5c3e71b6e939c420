/*
 * Wraps ApiErrorHandler.handleResponse as a Consumer, bound to the activity and SessionManager
 * given at construction; every accepted value must be an ApiResponse.
 */
package app.callbacks;

import android.app.Activity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.session.SessionManager;

import java.util.function.Consumer;

public final class ResponseConsumer implements Consumer {
    public final Activity activity;
    public final SessionManager target;

    public ResponseConsumer(Activity activity, SessionManager target) { this.activity = activity; this.target = target; }

    @Override
    public final void accept(final Object value) {
        ApiErrorHandler.handleResponse(this.activity, this.target, (ApiResponse) value);
    }
}
