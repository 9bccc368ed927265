// Stand-in for the platform's save service: stores copies of the rows, giving a new id to a row
// that has none.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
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
            String entity = row.getDataEntityType().getName();
            DeleteServiceHelper.delete(entity, new QFilter("id", "=", row.getPkValue()).toArray());
            BusinessDataServiceHelper.ROWS.computeIfAbsent(entity, key -> new ArrayList<>()).add(row.copy());
        }
    }
}
