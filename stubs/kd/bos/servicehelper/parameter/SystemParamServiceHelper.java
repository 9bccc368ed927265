// Stand-in for the platform's system parameters: each org's parameters of each app, in memory.
package kd.bos.servicehelper.parameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<Object, Map<String, Object>> PARAMS = new HashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(String appId, Long orgId) {
        return new HashMap<>(PARAMS.getOrDefault(Arrays.asList(appId, orgId), new HashMap<>()));
    }

    public static void saveAppParameter(String appId, Long orgId, Map<String, Object> params) {
        PARAMS.put(Arrays.asList(appId, orgId), new HashMap<>(params));
    }
}
