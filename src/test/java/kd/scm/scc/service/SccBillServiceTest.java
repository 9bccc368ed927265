/*
 * Tests SccBillService against in-memory platform rows. Each test starts from purchase contract 1
 * (CG-1) and its collaboration bill. It calls updateContractStatus or changeOrderBillAttachment
 * through helpers that build the request maps, then reloads the bill to check its fields and bound
 * files. The tests also cover change and supplement bills, refused requests, and the per-org
 * sccsrm parameter.
 */
package kd.scm.scc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.AttachmentUtil;

public class SccBillServiceTest {
    private final SccBillService service = new SccBillService();
    private final Date time = new Date();
    /**
     * Id that the save stub assigns to the collaboration bill, set again before each test.
     */
    private long billId;

    @Before
    public void purchaseContract() {
        // The rows are static and shared by all tests, so clearing them gives each test a fresh
        // bill. App parameters are not cleared here.
        BusinessDataServiceHelper.ROWS.clear();
        save("conm_purcontract", "id", 1L, "billno", "CG-1");
        // srcid 1 links the bill to contract 1. Status A counts as unsigned, so unpublish is
        // allowed.
        billId = save("scc_purchase", "billno", "CG-1", "srcid", 1L, "signstatus", "A").getLong("id");
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            // Arguments come as name,value pairs. An odd count makes fields[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            row.set((String) fields[i], fields[i + 1]);
        }
        // The save stub writes the new id onto the given row before storing a copy, so the
        // returned row carries its id.
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private Map<String, Object> update(String optype, String entity, long id) throws Exception {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("optype", optype);
        paramMap.put("entity", entity);
        // The operator is sent as the text "7", while the status tests expect the stored user to
        // be the number 7.
        paramMap.put("operator", "7");
        paramMap.put("time", time);
        paramMap.put("bills", Collections.singletonList(id));
        return service.updateContractStatus(paramMap);
    }

    private HashMap<String, Object> attach(String optype, Object... sizes) throws Exception {
        List<Map<String, Object>> attachs = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            Map<String, Object> file = new HashMap<>();
            // The uid comes from the position in the call, so every call reuses u0, u1 and so on.
            // Files with the same index name the same file.
            file.put("uid", "u" + i);
            file.put("name", "signed" + i + ".pdf");
            file.put("size", sizes[i]);
            file.put("url", "/files/" + i);
            attachs.add(file);
        }
        HashMap<String, Object> fileInfo = new HashMap<>();
        fileInfo.put("position", "signattachment");
        fileInfo.put("attachs", attachs);
        HashMap<String, Object> parameter = new HashMap<>();
        // This is the contract's id, not billId; the service is expected to reach the bill from
        // the contract.
        parameter.put("pkId", 1L);
        parameter.put("optype", optype);
        parameter.put("fileInfo", fileInfo);
        return service.changeOrderBillAttachment(parameter);
    }

    private DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(billId, "scc_purchase");
    }

    private int files() {
        // Counts files bound to the collaboration bill, not the contract, in the signattachment
        // panel.
        return AttachmentUtil.getAttachmentFile("scc_purchase", billId, "signattachment").size();
    }

    @Test
    public void everyStatusOptypeSetsItsFields() throws Exception {
        // Columns: optype, status field, expected code, user field (or null), date field (or
        // null). The optype strings must match exactly, underscores and hyphens included.
        String[][] cases = {
                {"bizvalid", "validstatus", "B", "valider", "validdate"},
                {"bizinvalid", "validstatus", "C", "valider", "validdate"},
                {"bizterminate", "terminatestatus", "B", "terminator", "terminatedate"},
                {"review_progress", "reviewstatus", "B", null, "reviewdate"},
                {"review_passed", "reviewstatus", "C", null, "reviewdate"},
                {"review_reject", "reviewstatus", "D", null, "reviewdate"},
                {"review_reset", "reviewstatus", "A", null, "reviewdate"},
                {"signconfirm", "signstatus", "B", null, "signdate"},
                {"sign-parta", "signstatus", "C", "signer", "signdate"},
                {"sign-partb", "signstatus", "D", "signer", "signdate"},
                {"sign-finish", "signstatus", "E", "signer", "signdate"},
                {"sign-revoke", "signstatus", "F", "signer", "signdate"},
                {"sign-upload", "signstatus", "G", "signer", "signdate"},
                {"submit", "billstatus", "B", null, null},
                {"audit", "billstatus", "C", null, null},
                {"unaudit", "billstatus", "A", null, null},
                {"unsubmit", "billstatus", "A", null, null}};
        // All cases run in order on the same bill, each overwriting the fields the previous case
        // set.
        for (String[] c : cases) {
            Map<String, Object> result = update(c[0], "conm_purcontract", 1L);
            assertEquals(c[0], "all", result.get("status"));
            // The update targets conm_purcontract 1, but the check reads the scc_purchase bill
            // linked through srcid.
            assertEquals(c[0], c[2], bill().getString(c[1]));
            if (c[3] != null) {
                assertEquals(c[0], 7L, bill().getLong(c[3]));
            }
            if (c[4] != null) {
                assertEquals(c[0], time, bill().get(c[4]));
            }
        }
    }

    @Test
    public void unpublishDeletesTheBill() throws Exception {
        Map<String, Object> result = update("unpublish", "conm_purcontract", 1L);
        assertEquals("all", result.get("status"));
        // The loadSingle stub gives null once the row is gone.
        assertNull(bill());
    }

    @Test
    public void unpublishIsRefusedForABillTheSupplierSigned() throws Exception {
        // Signing by party B sets signstatus D, which counts as signed.
        update("sign-partb", "conm_purcontract", 1L);
        Map<String, Object> result = update("unpublish", "conm_purcontract", 1L);
        assertEquals("none", result.get("status"));
        assertTrue((String) result.get("errmsg"), ((String) result.get("errmsg")).contains("CG-1"));
        assertNotNull(bill());
    }

    @Test
    public void changeBillIsFoundThroughChangebillno() throws Exception {
        // The purchase bill also has billno CG-1, so only changebillno can pick out the change
        // bill.
        save("conm_xpurcontract", "id", 2L, "billno", "CG-1", "changebillno", "BG-1");
        DynamicObject change = save("scc_change", "billno", "BG-1");
        update("bizterminate", "conm_xpurcontract", 2L);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(change.getPkValue(), "scc_change").getString("terminatestatus"));
        assertNull(bill().get("terminatestatus"));
    }

    @Test
    public void supplementIsFoundThroughSrcbillid() throws Exception {
        DynamicObject supplement = save("scc_supplement", "billno", "BC-1", "srcbillid", 3L);
        // No conm_pursupagrt row is saved, so the supplement is found by srcbillid 3 alone.
        update("review_passed", "conm_pursupagrt", 3L);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(supplement.getPkValue(), "scc_supplement").getString("reviewstatus"));
    }

    @Test
    public void addBindsTheFilesAndCountsThem() throws Exception {
        assertEquals("true", attach("add", 10, 20).get("success"));
        // This call rebinds u0, so the bill still holds two files: u0 and u1.
        assertEquals("true", attach("add", 10).get("success"));
        assertEquals(2, files());
        assertEquals(2L, bill().getLong("signattachmentcount"));
    }

    @Test
    public void removeUnbindsTheFilesAndLowersTheCount() throws Exception {
        attach("add", 10, 20);
        // Removes u0 only, leaving u1.
        assertEquals("true", attach("remove", 10).get("success"));
        assertEquals(1, files());
        assertEquals(1L, bill().getLong("signattachmentcount"));
    }

    @Test
    public void removeOfAFileTheBillLacksLeavesTheCount() throws Exception {
        attach("add", 10);
        // Only u0 is bound. Removing u0 and u1 must give a count of 0, not -1, so only files the
        // bill held lower it.
        assertEquals("true", attach("remove", 10, 20).get("success"));
        assertEquals(0L, bill().getLong("signattachmentcount"));
    }

    @Test
    public void failedAddBindsNothing() throws Exception {
        // The second size is a Long where the first is an Integer. The test expects the whole call
        // to fail and leave neither file bound, u0 included.
        HashMap<String, Object> result = attach("add", 10, 20L);
        assertEquals("false", result.get("success"));
        assertEquals(0, files());
        assertEquals(0L, bill().getLong("signattachmentcount"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("pkId", 1L);
        parameter.put("optype", "add");
        // A fileInfo with no attachs must be refused with a message naming fileInfo.
        parameter.put("fileInfo", new HashMap<>());
        HashMap<String, Object> result = service.changeOrderBillAttachment(parameter);
        assertEquals("false", result.get("success"));
        assertTrue(((String) result.get("errmsg")).contains("fileInfo"));
        // Any optype other than add or remove must be refused with the operation-type message.
        result = attach("update", 10);
        assertEquals("false", result.get("success"));
        assertTrue(((String) result.get("errmsg")).contains("操作类型"));
    }

    @Test
    public void contractWithoutCollaborationBillIsASuccess() throws Exception {
        save("conm_purcontract", "id", 4L, "billno", "CG-4");
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("pkId", 4L);
        parameter.put("optype", "add");
        // The file has only a uid and fileInfo has no position; this is still expected to succeed.
        parameter.put("fileInfo", Collections.singletonMap("attachs", Arrays.asList(Collections.singletonMap("uid", "u0"))));
        assertEquals("true", service.changeOrderBillAttachment(parameter).get("success"));
        // No contract 5 exists at all, and this too counts as success.
        parameter.put("pkId", 5L);
        assertEquals("true", service.changeOrderBillAttachment(parameter).get("success"));
    }

    @Test
    public void sccSrmIsReadPerOrg() throws Exception {
        // A Boolean true here is expected back as the text "true".
        SystemParamServiceHelper.saveAppParameter("2AN7+R08B0/5", 100L, Collections.singletonMap("sccsrm", true));
        SystemParamServiceHelper.saveAppParameter("2AN7+R08B0/5", 200L, Collections.singletonMap("other", true));
        Map<String, String> param = service.getSCCSrm(new HashSet<>(Arrays.asList("100", "200", "300")));
        // Org 200 has only another key and org 300 has nothing, so both are absent.
        assertEquals(Collections.singletonMap("100", "true"), param);
    }
}
