/*
 * Predicate that passes a NotificationItem whose notificationId is in the given set; every mode
 * tests the same condition.
 */
package app.callbacks;

import java.util.HashSet;

public final class NotificationFilter implements java.util.function.Predicate {
	public final int mode;
	public final HashSet ids;

	public NotificationFilter(HashSet ids, int mode) {
		this.mode = mode;
		this.ids = ids;
	}

	@Override
	public final boolean test(Object value) {
		switch (mode) {
			case 0:
				// The cast expects every tested value to be a NotificationItem; any other type
				// throws ClassCastException.
				return ids.contains(((NotificationItem) value).notificationId);
			case 1:
				return ids.contains(((NotificationItem) value).notificationId);
			case 2:
				return ids.contains(((NotificationItem) value).notificationId);
			default:
				return ids.contains(((NotificationItem) value).notificationId);
		}
	}
}
