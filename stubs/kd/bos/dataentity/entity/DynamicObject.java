// Stand-in for the platform: one data row of one entity, its fields held in a map.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values;

    public DynamicObject(String entity) {
        this(entity, new HashMap<>());
    }

    private DynamicObject(String entity, Map<String, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public DynamicObject copy() {
        return new DynamicObject(entity, new HashMap<>(values));
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = values.get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = values.get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
