/*
 * Checked exception that carries the ApiResponse so a caller can inspect the failed response.
 */
package app.callbacks;

import app.api.ApiResponse;

public final class ApiException extends Exception {
	public final ApiResponse response;

	public ApiException(ApiResponse response) {
		this.response = response;
	}
}
