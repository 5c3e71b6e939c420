/*
 * Fetches the monthly report email setting off the UI thread and posts the result to the owner's
 * handler. The request is made only while the expected token still equals the stored
 * session_token. Otherwise, or on any exception, null is posted instead.
 */
package app.callbacks;

import app.activity.compat.DispatchTask;

public final class MonthlyReportTask implements Runnable {

	public final MonthlyReportController owner;
	public final String token;
	public final int code;
	public final int kind;

	/**
	 * Argument order picks the kind: (int, String) gives kind 1 and (String, int) gives kind 0.
	 */
	public MonthlyReportTask(MonthlyReportController owner, int code, String token) {
		this.kind = 1;
		this.owner = owner;
		this.code = code;
		this.token = token;
	}

	public MonthlyReportTask(MonthlyReportController owner, String token, int code) {
		this.kind = 0;
		this.owner = owner;
		this.token = token;
		this.code = code;
	}

	@Override
	public void run() {
		switch (kind){
			case 0:
				app.api.ApiResponse response = null;
				// Kind 0 checks the token passed in. Kind 1 below checks owner.sessionToken
				// instead and forwards token to MonthlyReportsTask.
				if (token != null && token.equals(owner.apiClient.sessionManager.getString("session_token"))) {
					try {
						response = owner.apiClient.client.get("user/monthly_report_email.php");
					} catch (Exception ignored) {
						response = null;
					}
				}
				final app.api.ApiResponse finalResponse = response;
				owner.handler.post(new DispatchTask(owner, code, finalResponse, 9));
				break;
			default:
				app.api.ApiResponse response1 = null;
				if (owner.sessionToken != null && owner.sessionToken.equals(owner.apiClient.sessionManager.getString("session_token"))) {
					try {
						response1 = owner.apiClient.client.get("user/monthly_report_email.php");
					} catch (Exception ignored) {
						response1 = null;
					}
				}
				final app.api.ApiResponse finalResponse1 = response1;
				owner.handler.post(new MonthlyReportsTask(owner, code, finalResponse1, token));
		}

	}
}
