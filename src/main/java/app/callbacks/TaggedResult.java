/*
 * Pairs a string key with the ApiResponse it belongs to, stored as given.
 */
package app.callbacks;

import app.api.ApiResponse;

public final class TaggedResult {
	public final String key;
	public final ApiResponse response;

	public TaggedResult(String key, ApiResponse response) {
		this.key = key;
		this.response = response;
	}
}
