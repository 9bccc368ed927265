/*
 * Keeps the files bound to a bill's attachment panels as rows of the bos_attachment entity, each
 * row keyed by entity name, bill pk, panel position and file uid. Binding first deletes the bill's
 * rows with that uid and then saves a fresh row, so each bind runs deleteAttachmentFile before it
 * saves. Reading narrows the rows to one panel and copies the four file fields into plain maps.
 * Deleting matches rows by uid within the bill, across every panel.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentUtil {
    private static final String ATTACHMENT = "bos_attachment";
    /**
     * Serves both as the selector string for load and as the keys copied into each result map, so
     * a field added here is loaded and returned together.
     */
    private static final String[] FILE_FIELDS = {"uid", "name", "size", "url"};

    /**
     * -> 函数功能 <功能简要说明：把一个文件绑定到单据的附件面板；同一 uid 的文件只保留一份>
     */
    public static void bindAttachmentFileNew(String entity, String position, Object pkId, String uid, String name,
                                             Integer size, String url) {
        // Clearing the uid first keeps one row per uid in each bill: binding u0 twice leaves one
        // row. The delete ignores position, so binding a uid that sits in panel a into panel b
        // moves it, leaving one row in b.
        deleteAttachmentFile(entity, pkId, Collections.singletonList(uid));
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
        file.set("entity", entity);
        file.set("pkid", pkId);
        file.set("position", position);
        file.set("uid", uid);
        file.set("name", name);
        file.set("size", size);
        file.set("url", url);
        SaveServiceHelper.save(new DynamicObject[]{file});
    }

    /**
     * -> 函数功能 <功能简要说明：返回单据某个附件面板的文件，每个含 uid、name、size、url>
     */
    public static List<Map<String, Object>> getAttachmentFile(String entity, Object pkId, String position) {
        DynamicObject[] files = BusinessDataServiceHelper.load(ATTACHMENT, String.join(",", FILE_FIELDS),
                new QFilter[]{new QFilter("entity", "=", entity), new QFilter("pkid", "=", pkId),
                        new QFilter("position", "=", position)});
        // Stays empty when no row matches, so callers get an empty list rather than null.
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject file : files) {
            Map<String, Object> map = new HashMap<>();
            for (String field : FILE_FIELDS) {
                map.put(field, file.get(field));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * -> 函数功能 <功能简要说明：删除单据中这些 uid 的文件，不论所在面板>
     */
    public static void deleteAttachmentFile(String entity, Object pkId, List<?> uids) {
        DeleteServiceHelper.delete(ATTACHMENT, new QFilter[]{new QFilter("entity", "=", entity),
                new QFilter("pkid", "=", pkId), new QFilter("uid", "in", uids)});
    }
}
