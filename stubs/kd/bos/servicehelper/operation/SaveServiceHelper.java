// Stand-in for the platform's save service: stores copies of the rows, giving a new id to a row
// that has none.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getPkValue() == null) {
                row.set("id", NEXT_ID.incrementAndGet());
            }
            List<DynamicObject> stored = BusinessDataServiceHelper.ROWS.computeIfAbsent(
                    row.getDataEntityType().getName(), key -> new ArrayList<>());
            stored.removeIf(new QFilter("id", "=", row.getPkValue())::test);
            stored.add(row.copy());
        }
    }
}
