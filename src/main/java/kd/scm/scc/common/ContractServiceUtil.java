/*
 * Applies contract lifecycle operations to arrays of bill rows. Unpublishing checks every row
 * first and then deletes them by entity and primary key, reporting a refusal through dataMap. Each
 * status operation passes a status field and code, an optional user field and a date field to
 * setStatus, which writes them onto every row. conmBillStatusChange maps an optype to a bill
 * status code. The status methods only set values on the given objects and never save them, so
 * callers must persist the rows afterwards.
 */
package kd.scm.scc.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ContractServiceUtil {

    /**
     * -> 函数功能 <功能简要说明：撤销发布，删除协同端单据；已被供应商签署的单据存在时，一张也不删除>
     */
    public static void conUnpublish(DynamicObject[] objs, Map<String, Object> dataMap) {
        // A bill counts as signed when signstatus holds any code other than A. A bill at D after
        // sign-partb counts, and one at A or with no value does not.
        List<String> signedBillNos = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String signstatus = obj.getString("signstatus");
            if (signstatus != null && !signstatus.isEmpty() && !"A".equals(signstatus)) {
                signedBillNos.add(obj.getString("billno"));
            }
        }
        // The whole check ends before any delete, so one signed bill keeps every bill in the
        // batch.
        if (!signedBillNos.isEmpty()) {
            // The error message lists the signed bill numbers joined by commas, for example
            // "CG-1,CG-2". On success dataMap is left untouched.
            dataMap.put("status", "none");
            dataMap.put("errmsg", String.format(ResManager.loadKDString("单据%s已被供应商签署，不能撤销发布。",
                    "ContractServiceUtil_0", "scm-scc-common", new Object[0]), String.join(",", signedBillNos)));
            return;
        }
        for (DynamicObject obj : objs) {
            // Each row is deleted by its own entity name and primary key, one delete call per row.
            DeleteServiceHelper.delete(obj.getDataEntityType().getName(),
                    new QFilter("id", "=", obj.getPkValue()).toArray());
        }
    }

    /**
     * Valid and invalid share validstatus and valider, with B for valid and C for invalid, so the
     * later call overwrites the earlier one.
     */
    public static void conmBizvalid(DynamicObject[] objs, long operator, Date optime, String entity, List<Long> bills) {
        setStatus(objs, "validstatus", "B", "valider", operator, "validdate", optime);
    }

    public static void conmBizinvalid(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "validstatus", "C", "valider", operator, "validdate", optime);
    }

    public static void conmBizterminate(DynamicObject[] objs, long operator, Date optime, String entity) {
        setStatus(objs, "terminatestatus", "B", "terminator", operator, "terminatedate", optime);
    }

    /**
     * The review operations record only the date and no user. Reset gives A, progress B, passed C
     * and reject D.
     */
    public static void conmReviewProgress(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "reviewstatus", "B", null, operator, "reviewdate", optime);
    }

    public static void conmReviewPassed(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "reviewstatus", "C", null, operator, "reviewdate", optime);
    }

    public static void conmReviewReject(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "reviewstatus", "D", null, operator, "reviewdate", optime);
    }

    public static void conmReviewReset(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "reviewstatus", "A", null, operator, "reviewdate", optime);
    }

    /**
     * Confirmation records no signer. The null operator is never read because userField is null.
     * It still moves signstatus off A, so unpublish is refused afterwards.
     */
    public static void conmSignconfirm(DynamicObject[] objs, Date optime) {
        setStatus(objs, "signstatus", "B", null, null, "signdate", optime);
    }

    /**
     * The signing steps write C to G in this order: party A, party B, finish, revoke, upload. Each
     * sets signer.
     */
    public static void conmSignPartA(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "signstatus", "C", "signer", operator, "signdate", optime);
    }

    public static void conmSignPartB(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "signstatus", "D", "signer", operator, "signdate", optime);
    }

    public static void conmSignFinish(DynamicObject[] objs, long operator, Date optime, String entity, String sccEntity) {
        setStatus(objs, "signstatus", "E", "signer", operator, "signdate", optime);
    }

    public static void conmSignRevoke(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "signstatus", "F", "signer", operator, "signdate", optime);
    }

    public static void conmSignUpload(DynamicObject[] objs, long operator, Date optime) {
        setStatus(objs, "signstatus", "G", "signer", operator, "signdate", optime);
    }

    /**
     * -> 函数功能 <功能简要说明：提交、撤销提交、审核、反审核时同步单据状态>
     */
    public static void conmBillStatusChange(DynamicObject[] objs, String optype) {
        String billstatus;
        // Only submit and audit are named. Any other optype, such as unsubmit or unaudit, falls to
        // A, and a null optype makes the switch throw NullPointerException.
        switch (optype) {
            case "submit":
                billstatus = "B";
                break;
            case "audit":
                billstatus = "C";
                break;
            default:
                billstatus = "A";
        }
        for (DynamicObject obj : objs) {
            obj.set("billstatus", billstatus);
        }
    }

    /**
     * operator is a boxed Long so signconfirm can pass null. The date field is always written,
     * even when optime is null.
     */
    private static void setStatus(DynamicObject[] objs, String statusField, String status, String userField,
                                  Long operator, String dateField, Date optime) {
        for (DynamicObject obj : objs) {
            obj.set(statusField, status);
            if (userField != null) {
                obj.set(userField, operator);
            }
            obj.set(dateField, optime);
        }
    }
}
