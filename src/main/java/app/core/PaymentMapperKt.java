/*
 * Builds a WorkItemKey from a WorkItem's version and id, and rejects a null receiver through
 * NullChecks.
 */
package app.core;

import checks.NullChecks;
import jobs3.WorkItem;
import jobs3.WorkItemKey;

public abstract class PaymentMapperKt {
    public static final WorkItemKey toKey(WorkItem workItem) {
        NullChecks.checkNotNull(workItem, "<this>");
        String id = workItem.id;
        int version = workItem.version;
        return new WorkItemKey(version, id);
    }
}
