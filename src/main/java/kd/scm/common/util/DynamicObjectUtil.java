/*
 * Builds comma-separated field selectors from entity metadata, first the entity's own fields, then
 * an entry's fields written as entry.field. For example, own fields a,b and entry e with fields
 * x,y give "a,b,e.x,e.y".
 */
package kd.scm.common.util;

import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectUtil {
    /**
     * -> 函数功能 <功能简要说明：返回实体自身的字段标识，以逗号分隔>
     */
    public static String getSelectfields(String entity, boolean flag) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getFields());
    }

    /**
     * -> 函数功能 <功能简要说明：在已有字段后追加分录的字段标识，形如 entry.field>
     */
    public static String getEntrySelectfields(String selectfields, String entity, String entry, boolean flag) {
        StringBuilder fields = new StringBuilder(selectfields);
        for (String field : EntityMetadataCache.getDataEntityType(entity).getEntryFields(entry)) {
            fields.append(',').append(entry).append('.').append(field);
        }
        return fields.toString();
    }
}
