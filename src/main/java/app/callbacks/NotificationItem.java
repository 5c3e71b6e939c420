/*
 * Turns one notification JSON object from the server into a record whose fields are all final
 * except read, which callers can change. Every string is trimmed and never null; missing keys give
 * empty strings, or "Notification" for the title, and 0 for created_at.
 */
package app.callbacks;

import java.util.Locale;

import org.json.JSONObject;

public final class NotificationItem {
        public final String notificationId;
        public final String type;
        public final String category;
        public final String title;
        public final String body;
        public final String entityId;
        public final String ticketId;
        public final String messageId;
        public final String transferId;
        public final String requestId;
        public final String imageEndpoint;
        public final int createdAt;
        public final boolean hasImage;
        public boolean read;

        public NotificationItem(final JSONObject object) {
            this.notificationId = trimToEmpty(object.optString("notification_id", ""));
            // Type and category are upper-cased with Locale.US, so the result does not depend on
            // the device language, where a Turkish locale would otherwise change how 'i' is
            // converted.
            this.type = trimToEmpty(object.optString("type", "")).toUpperCase(Locale.US);
            this.category = trimToEmpty(object.optString("category", "")).toUpperCase(Locale.US);
            this.title = trimToEmpty(object.optString("title", "Notification"));
            this.body = trimToEmpty(object.optString("body", ""));
            this.entityId = trimToEmpty(object.optString("entity_id", ""));
            this.ticketId = trimToEmpty(object.optString("ticket_id", ""));
            this.messageId = trimToEmpty(object.optString("message_id", ""));
            this.transferId = trimToEmpty(object.optString("transfer_id", ""));
            this.requestId = trimToEmpty(object.optString("request_id", ""));
            this.imageEndpoint = trimToEmpty(object.optString("image_endpoint", ""));
            this.createdAt = object.optInt("created_at", 0);
            // An image counts only if the server flags it and also sends a non-empty endpoint;
            // has_image true with a blank endpoint gives false.
            this.hasImage = object.optBoolean("has_image", false) && !this.imageEndpoint.isEmpty();
            this.read = object.optBoolean("is_read", false);
        }

        /**
         * Maps null to "" and strips surrounding whitespace, so "  Hi " becomes "Hi".
         */
        public static String trimToEmpty(final String value) {
            return value == null ? "" : value.trim();
        }
    }
