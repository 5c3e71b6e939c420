package app.scheduling;

import app.api.ApiClient;
import app.session.SessionManager;

/**
 * The API client and the session it signs requests with, held together for the monthly-report
 * controller so a queued request can check that the session that queued it is still current.
 */
public final class ApiSession {
    public final ApiClient client;
    public final SessionManager sessionManager;

    public ApiSession(ApiClient client, SessionManager sessionManager) {
        this.client = client;
        this.sessionManager = sessionManager;
    }
}
