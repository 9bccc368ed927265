/*
 * Reads one app parameter for each org id by loading that org's parameter map from cache. Orgs
 * without a value are left out, and values are kept as text.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamUtil {
    /**
     * -> 函数功能 <功能简要说明：按组织读取应用参数 key 的值；没有该值的组织不在结果中>
     */
    public static Map<String, String> getParam(String appId, String key, Set<String> orgIds) {
        Map<String, String> paramByOrg = new HashMap<>();
        for (String orgId : orgIds) {
            // Each org id must be numeric text; anything else makes Long.valueOf throw
            // NumberFormatException.
            Object value = SystemParamServiceHelper.loadAppParameterFromCache(appId, Long.valueOf(orgId)).get(key);
            if (value != null) {
                // String.valueOf turns any value into text, so a Boolean true is stored as "true".
                paramByOrg.put(orgId, String.valueOf(value));
            }
        }
        return paramByOrg;
    }
}
