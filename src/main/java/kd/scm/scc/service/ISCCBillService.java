/*
 * Contract-side service: updates contract status and changes a bill's attachments, both through
 * maps.
 */
package kd.scm.scc.service;

import java.util.HashMap;
import java.util.Map;

public interface ISCCBillService {
    Map<String, Object> updateContractStatus(Map<String, Object> paramMap) throws Exception;

    HashMap<String, Object> changeOrderBillAttachment(HashMap<String, Object> parameter) throws Exception;
}
