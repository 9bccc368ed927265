// Stand-in for the platform's delete service: removes the matching in-memory rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", filters)) {
            QFilter idFilter = new QFilter("id", "=", row.getPkValue());
            BusinessDataServiceHelper.ROWS.get(entity).removeIf(idFilter::test);
        }
    }
}
