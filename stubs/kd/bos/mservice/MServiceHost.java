// Stand-in for the platform's microservice host: puts one purchase contract in the in-memory
// platform, then calls SccBillService as the contract side does, once for each word of the command
// line ("add" or "remove" a signed file, any other word an optype of updateContractStatus).
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.scc.service.SccBillService;

public class MServiceHost {
    public static void main(String[] args) throws Exception {
        Long contractId = 1001L;
        DynamicObject contract = new DynamicObject("conm_purcontract");
        contract.set("id", contractId);
        contract.set("billno", "CG-0001");
        DynamicObject bill = new DynamicObject("scc_purchase");
        bill.set("billno", "CG-0001");
        bill.set("srcid", contractId);
        SaveServiceHelper.save(new DynamicObject[]{contract, bill});
        SystemParamServiceHelper.saveAppParameter("2AN7+R08B0/5", 100L, Collections.singletonMap("sccsrm", "true"));

        SccBillService service = new SccBillService();
        for (String word : args) {
            Object result;
            if ("add".equals(word) || "remove".equals(word)) {
                Map<String, Object> attach = new HashMap<>();
                attach.put("uid", "sign-0001");
                attach.put("name", "contract-signed.pdf");
                attach.put("size", 2048);
                attach.put("url", "/attachments/contract-signed.pdf");
                HashMap<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("position", "signattachment");
                fileInfo.put("attachs", new ArrayList<>(Collections.singletonList(attach)));
                HashMap<String, Object> parameter = new HashMap<>();
                parameter.put("pkId", contractId);
                parameter.put("optype", word);
                parameter.put("fileInfo", fileInfo);
                result = service.changeOrderBillAttachment(parameter);
            } else {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("optype", word);
                paramMap.put("entity", "conm_purcontract");
                paramMap.put("operator", "10001");
                paramMap.put("time", new Date());
                paramMap.put("bills", new ArrayList<>(Collections.singletonList(contractId)));
                result = service.updateContractStatus(paramMap);
            }
            DynamicObject saved = QueryServiceHelper.queryOne("scc_purchase", "*",
                    new QFilter("billno", "=", "CG-0001").toArray());
            System.out.println(word + " -> " + result);
            for (String field : Arrays.asList("billstatus", "validstatus", "terminatestatus", "reviewstatus",
                    "signstatus", "signattachmentcount")) {
                System.out.println("  " + field + " = " + (saved == null ? "(no bill)" : saved.get(field)));
            }
        }
        System.out.println("sccsrm -> " + service.getSCCSrm(Collections.singleton("100")));
    }
}
