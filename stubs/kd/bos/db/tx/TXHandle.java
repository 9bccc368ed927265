// Stand-in for the platform's transaction handle: on closing a handle marked for rollback, every
// in-memory row is as it was when the handle was opened.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TXHandle implements AutoCloseable {
    // Stored rows are never changed in place, only added and removed, so copying the lists suffices.
    private final Map<String, List<DynamicObject>> before = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        BusinessDataServiceHelper.ROWS.forEach((entity, rows) -> before.put(entity, new ArrayList<>(rows)));
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            BusinessDataServiceHelper.ROWS.clear();
            BusinessDataServiceHelper.ROWS.putAll(before);
        }
    }
}
