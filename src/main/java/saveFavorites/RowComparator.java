package saveFavorites;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders rows of a merged list (kind 6: support chat messages in SupportTicketCache.mergeRows).
 * Oldest first by created_at (Unix seconds); equal times keep a stable order by message_id, so a
 * merge never shuffles messages sent in the same second.
 */
public final class RowComparator implements Comparator<JSONObject> {
    public final int kind;

    public RowComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(JSONObject first, JSONObject second) {
        int byTime = Long.compare(first.optLong("created_at", 0L), second.optLong("created_at", 0L));
        if (byTime != 0) {
            return byTime;
        }
        return first.optString("message_id", "").compareTo(second.optString("message_id", ""));
    }
}
