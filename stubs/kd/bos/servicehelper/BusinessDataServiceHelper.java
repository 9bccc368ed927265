// Stand-in for the platform's data service: rows live in memory by entity, and every load hands
// back copies, so a change lasts only when it is saved. Selectors are ignored: rows come back whole.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entity, new ArrayList<>())) {
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && filter.test(row);
            }
            if (match) {
                found.add(row.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] rows = load(entity, "*", new QFilter("id", "=", pk).toArray());
        return rows.length == 0 ? null : rows[0];
    }
}
