/*
 * Pushes supply-chain contract events onto the matching collaboration bills and keeps the
 * signature attachments of one collaboration bill in step with the contract. updateContractStatus
 * maps a source contract entity to its collaboration bill type and finds those bills by source id
 * or by bill number. It then hands them to the ContractServiceUtil routine chosen by optype and
 * saves them. changeOrderBillAttachment validates the request, finds one collaboration bill
 * through getSccContractBill, and adds or removes attachments inside a new transaction. It then
 * updates signattachmentcount and saves the bill, returning maps with string "success" and
 * "errmsg" entries built by the two helpers at the end.
 */
package kd.scm.scc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.scc.common.ContractServiceUtil;

public class SccBillService implements ISCCBillService {
    private static Log log = LogFactory.getLog(SccBillService.class);

    @Override
    public Map<String, Object> updateContractStatus(Map<String, Object> paramMap) throws Exception {
        log.info("供应链参数" + paramMap);
        // dataMap starts with status "all" and an empty errmsg; the unpublish path returns it
        // straight after conUnpublish, and every other path adds errdata first.
        Map<String, Object> dataMap = new HashMap<>(1024);
        Map<Long, String> errdataMap = new HashMap<>(1024);
        dataMap.put("status", "all");
        dataMap.put("errmsg", "");
        // Keys are source contract entity names and values the matching collaboration bill types;
        // every later branch tests the mapped value, not entityname itself.
        Map<String, String> entityMap = new HashMap<>(1024);
        entityMap.put("conm_purcontract", "scc_purchase");
        entityMap.put("conm_xpurcontract", "scc_change");
        entityMap.put("conm_pursupagrt", "scc_supplement");
        entityMap.put("conm_purendagrt", "scc_termination");
        // String.valueOf turns a missing optype into the text "null", which matches no branch
        // below, so the loaded bills are only saved back unchanged.
        String optype = String.valueOf(paramMap.get("optype"));
        String entityname = String.valueOf(paramMap.get("entity"));
        // operator must hold a number; a missing value becomes "null" and Long.parseLong throws
        // NumberFormatException out of this method.
        long operator = Long.parseLong(String.valueOf(paramMap.get("operator")));
        Date optime = (Date) paramMap.get("time");
        List<Long> bills = (List<Long>) paramMap.get("bills");
        QFilter qFilter = null;
        // Supplement and termination bills store the source contract id in srcbillid, so the
        // incoming ids filter them directly.
        if ("scc_supplement".equals(entityMap.get(entityname)) || "scc_termination".equals(entityMap.get(entityname))) {
            qFilter = new QFilter("srcbillid", "in", bills);
        } else {
            // Purchase and change bills are matched by number: the source contracts are loaded,
            // their billno (purchase) or changebillno (change) is collected, and collaboration
            // bills whose billno is in that set are chosen. Example: bills [101, 102] with numbers
            // "A" and "B" gives the filter billno in {"A", "B"}; duplicate numbers collapse in the
            // set.
            QFilter conQFilter = new QFilter("id", "in", bills);
            String conSelectors = "";
            if ("scc_purchase".equals(entityMap.get(entityname))) {
                conSelectors = "billno";
            } else {
                conSelectors = "changebillno";
            }
            DynamicObject[] cons = BusinessDataServiceHelper.load(entityname, conSelectors, conQFilter.toArray());
            Set<String> numberSet = new HashSet<>(1024);
            for (DynamicObject con : cons) {
                if ("scc_purchase".equals(entityMap.get(entityname))) {
                    numberSet.add(con.getString("billno"));
                } else {
                    numberSet.add(con.getString("changebillno"));
                }
            }

            qFilter = new QFilter("billno", "in", numberSet);
        }

        String sccSelectors = null;
        // Change bills load every header field plus the billentry, payentry and termentry entries;
        // each getEntrySelectfields call takes the selector string built by the one before.
        if ("scc_change".equals(entityMap.get(entityname))) {
            String srcConSelectors = DynamicObjectUtil.getSelectfields("scc_change", false);
            String conBillentrySelectors = DynamicObjectUtil.getEntrySelectfields(srcConSelectors, "scc_change", "billentry", false);
            String conPayentrySelectors = DynamicObjectUtil.getEntrySelectfields(conBillentrySelectors, "scc_change", "payentry", false);
            sccSelectors = DynamicObjectUtil.getEntrySelectfields(conPayentrySelectors, "scc_change", "termentry", false);
        } else if ("scc_purchase".equals(entityMap.get(entityname))) {
            // Purchase bills read srcbillid from billentry, while supplement and termination bills
            // read it from the header (next branch).
            sccSelectors = "id,billno,billstatus,conbillno,signstatus,signattachmentcount,validstatus,terminatestatus,signer,signdate,valider,validdate,terminator,terminatedate,reviewstatus,reviewdate,billentry.srcbillid";
        } else {
            sccSelectors = "id,billno,billstatus,conbillno,signstatus,signattachmentcount,validstatus,terminatestatus,signer,signdate,valider,validdate,terminator,terminatedate,reviewstatus,reviewdate,srcbillid";
        }

        DynamicObject[] objs = BusinessDataServiceHelper.load(entityMap.get(entityname), sccSelectors, qFilter.toArray());
        log.info("供应链对象" + objs.length);
        // Unpublish returns without calling SaveServiceHelper.save here and without an errdata
        // entry.
        if ("unpublish".equals(optype)) {
            ContractServiceUtil.conUnpublish(objs, dataMap);
            return dataMap;
        } else {
            // Each optype test is independent, but the values are distinct, so at most one routine
            // runs; it changes objs in memory and the single save below persists them.
            if ("bizvalid".equals(optype)) {
                // Only bizvalid also receives the collaboration bill type and the original source
                // ids.
                ContractServiceUtil.conmBizvalid(objs, operator, optime, entityMap.get(entityname), bills);
            }

            if ("bizinvalid".equals(optype)) {
                ContractServiceUtil.conmBizinvalid(objs, operator, optime);
            }

            if ("bizterminate".equals(optype)) {
                ContractServiceUtil.conmBizterminate(objs, operator, optime, entityMap.get(entityname));
            }

            if ("review_progress".equals(optype)) {
                ContractServiceUtil.conmReviewProgress(objs, operator, optime);
            }

            if ("review_passed".equals(optype)) {
                ContractServiceUtil.conmReviewPassed(objs, operator, optime);
            }

            if ("review_reject".equals(optype)) {
                ContractServiceUtil.conmReviewReject(objs, operator, optime);
            }

            if ("review_reset".equals(optype)) {
                ContractServiceUtil.conmReviewReset(objs, operator, optime);
            }

            if ("signconfirm".equals(optype)) {
                ContractServiceUtil.conmSignconfirm(objs, optime);
            }

            if ("sign-parta".equals(optype)) {
                ContractServiceUtil.conmSignPartA(objs, operator, optime);
            }

            if ("sign-partb".equals(optype)) {
                ContractServiceUtil.conmSignPartB(objs, operator, optime);
            }

            if ("sign-finish".equals(optype)) {
                // sign-finish is given both the source entity name and the collaboration bill
                // type.
                ContractServiceUtil.conmSignFinish(objs, operator, optime, entityname, entityMap.get(entityname));
            }

            if ("sign-revoke".equals(optype)) {
                ContractServiceUtil.conmSignRevoke(objs, operator, optime);
            }

            if ("sign-upload".equals(optype)) {
                ContractServiceUtil.conmSignUpload(objs, operator, optime);
            }

            // The four status operations share one routine, which receives optype to tell them
            // apart.
            if ("audit".equals(optype) || "unaudit".equals(optype) || "submit".equals(optype) || "unsubmit".equals(optype)) {
                ContractServiceUtil.conmBillStatusChange(objs, optype);
            }

            // Runs for every non-unpublish optype, including ones that matched no branch.
            SaveServiceHelper.save(objs);
            dataMap.put("errdata", errdataMap);
            log.info("供应链返回参数" + dataMap);
            return dataMap;
        }
    }

    public Map<String, String> getSCCSrm(Set<String> orgIdSet) throws Exception {
        // Reads the "sccsrm" parameter for the given organisation ids through ParamUtil, using a
        // fixed form key.
        return ParamUtil.getParam("2AN7+R08B0/5", "sccsrm", orgIdSet);
    }

    @Override
    public HashMap<String, Object> changeOrderBillAttachment(HashMap<String, Object> parameter) throws Exception {

        log.info("采购合同签章附件同步，供应链请求参数-->{}", parameter);

        // A failure map from validation is returned unchanged; any exception thrown while
        // checking, such as a ClassCastException for a pkId that is not a Long, becomes a failure
        // result whose message carries the stack trace.
        try {
            //请求参数校验
            Map<String, Object> checkParamMap = checkAttachmentParameter(parameter);
            if (checkParamMap.get("success") != null
                    && checkParamMap.get("success").equals("false")) {
                return (HashMap<String, Object>) checkParamMap;
            }
        } catch (Exception e) {
            String expMsg = String.format(
                    ResManager.loadKDString("采购合同同步签章附件的请求参数中，存在如下异常:%s", "SccBillService_2",
                            "scm-scc-mservice", new Object[0]), Arrays.toString(e.getStackTrace()));
            log.error(expMsg);
            return buildFailureResult(expMsg);
        }
        // billentity defaults to scc_purchase when absent; it decides both the lookup entity and
        // the entity the attachments are bound to.
        String billentity = parameter.get("billentity") == null ? "scc_purchase"
                : (String) parameter.get("billentity");
        //合同id
        Long contractBillId = (Long) parameter.get("pkId");

        //根据合同源id,找到相应的采购合同协同端单据
        DynamicObject sccContractBill = getSccContractBill(contractBillId, billentity);
        // No matching collaboration bill counts as success: nothing is changed and no error is
        // reported.
        if (sccContractBill == null) {
            log.info(ResManager.loadKDString("协同端不存在相应的单据。", "SccBillService_1",
                    "scm-scc-mservice", new Object[0]));
            return buildSuccessResult();
        }
        //文件信息
        Map<String, Object> fileInfo = (Map<String, Object>) parameter.get("fileInfo");
        List<Map<String, Object>> attachs = new ArrayList<Map<String, Object>>();
        // Validation already required a non-empty fileInfo and attachs, so these null checks only
        // guard the defaults.
        if (fileInfo != null) {
            attachs = (List<Map<String, Object>>) fileInfo.get("attachs");
        }
        //操作类型
        String operate = (String) parameter.get("optype");
        //附件所在的字段标识
        String position = "";
        if (fileInfo != null) {
            position = (String) fileInfo.get("position");
        }
        //协同端单据id
        long sccContractBillId = sccContractBill.getLong("id");
        //协同端单据
        DynamicObject sccBill = BusinessDataServiceHelper.loadSingle(sccContractBillId, billentity);
        // requiresNew runs the attachment changes in their own transaction; on an exception it is
        // marked for rollback and a failure is returned before the bill is saved.
        try (TXHandle tx = TX.requiresNew(SccBillService.class.getName())) {
            try {
                //新增
                if ("add".equals(operate)) {
                    // Each attachment map supplies uid, name, size and url; a size that is not an
                    // Integer throws ClassCastException, which is caught below and rolls the
                    // transaction back.
                    for (Map<String, Object> attachment : attachs) {
                        //附件uid
                        String uid = (String) attachment.get("uid");
                        //附件名称
                        String name = (String) attachment.get("name");
                        //文件大小
                        Integer size = (Integer) attachment.get("size");
                        //文件Url
                        String url = (String) attachment.get("url");
                        AttachmentUtil.bindAttachmentFileNew(billentity, position, sccContractBillId,
                                uid, name, size, url);
                    }
                } else if ("remove".equals(operate)) {//删除
                    // uidList holds the requested uids; uids keeps only those also found among the
                    // bill's files at position, and the count is lowered by that number. Example:
                    // request u1, u2, u3 while the bill holds u1 and u2 gives a count reduced by
                    // 2. The delete call receives the full request list.
                    List<Object> uidList = attachs.stream().map(row -> row.get("uid"))
                            .collect(Collectors.toList());
                    List<Map<String, Object>> attachmentFiles = AttachmentUtil.getAttachmentFile(
                            billentity, sccContractBillId, position);
                    ArrayList<Object> uids = new ArrayList<>();
                    for (Map<String, Object> map : attachmentFiles) {
                        Object uid = map.get("uid");
                        if (uidList.contains(uid)) {
                            uids.add(uid);
                        }
                    }
                    AttachmentUtil.deleteAttachmentFile(billentity, sccContractBillId, uidList);
                    // This changes sccBill in memory only; it is saved after the transaction block
                    // closes.
                    sccBill.set("signattachmentcount",
                            sccBill.getLong("signattachmentcount") - uids.size());
                }
            } catch (Exception e) {
                tx.markRollback();
                String expMsg = String.format(ResManager.loadKDString("附件变更时，出现异常:%s", "SccBillService_3",
                        "scmc-pm-mservice", new Object[0]), Arrays.toString(e.getStackTrace()));
                log.error(expMsg);
                return buildFailureResult(expMsg);
            }
        }
        // After an add the count is recounted from the files in the "signattachment" field,
        // whatever position was sent. Example: 2 existing plus 1 added gives 3. The save that
        // follows writes the count for both add and remove.
        if ("add".equals(operate)) {
            //签章附件数量
            List<Map<String, Object>> attachmentFile = AttachmentUtil.getAttachmentFile(billentity,
                    sccBill.getPkValue(), "signattachment");
            sccBill.set("signattachmentcount", attachmentFile.size());
        }

        //修改签章附件数量字段
        SaveServiceHelper.save(new DynamicObject[]{sccBill});

        return buildSuccessResult();
    }

    /* -> 函数功能 <功能简要说明：给定协同源业务单据id，根据相应的源单据表，反向根据单据id找到多个不同的协同业务单据之一>
     * -> @param contractBillId 协同源表单据id
     * -> @param billType          单据标识
     * -> @return DynamicObject    协同端单据
     */
    private DynamicObject getSccContractBill(Long contractBillId, String billType) {
        // The bill is looked up first through its link to the source id: srcid for change and
        // purchase bills, srcbillid for the others. If that finds nothing, it is looked up by the
        // source bill's number. If the source bill does not exist either, there is no bill.
        String property = "";
        if ("scc_change".equalsIgnoreCase(billType)
                || "scc_purchase".equalsIgnoreCase(billType)) {
            property = "srcid";
        } else {
            property = "srcbillid";
        }
        QFilter filter = new QFilter(property, "=", contractBillId);
        // queryOne returns the id row of a matching bill, or null when none matches.
        DynamicObject sccbill = QueryServiceHelper.queryOne(billType, "id", new QFilter[]{filter});
        String billNo = "";
        if (sccbill == null) {
            // The fallback reads the source contract by contractBillId to get its number.
            QFilter idFilter = new QFilter("id", "=", contractBillId);
            String billNoName = getBillNoName(billType);
            // getSrcBillType gives the source entity and getBillNoName its number field, so a
            // change bill is matched through the changebillno of conm_xpurcontract.
            DynamicObject srcEntity = QueryServiceHelper.queryOne(getSrcBillType(billType),
                    billNoName, idFilter.toArray());
            if (srcEntity == null) {
                return null;
            }
            //合同源单据的编号,根据编号去找协同单据
            billNo = srcEntity.getString(billNoName);
            // The fallback always matches on the collaboration bill's billno, whichever number
            // field the source used.
            QFilter billnoFilter = new QFilter("billno", "=", billNo);
            sccbill = QueryServiceHelper.queryOne(billType, "id", new QFilter[]{billnoFilter});
        }
        return sccbill;
    }

    /**
     * -> 函数功能 <功能简要说明：根据单据类型返回源单据编号字段标识>
     *
     * @return String
     */
    private String getBillNoName(String billType) {
        // Only change bills keep their number in changebillno, the same split updateContractStatus
        // makes when collecting numbers.
        if ("scc_change".equals(billType)) {
            return "changebillno";
        }
        return "billno";
    }

    /**
     * -> 函数功能 <功能简要说明：根据单据类型返回源单据类型标识>
     *
     * @return String
     */
    private String getSrcBillType(String billType) {
        // This is the inverse of entityMap in updateContractStatus; a type outside the four cases
        // returns scc_purchase, so the fallback then queries that entity. billType is never null
        // here because the caller defaults it.
        switch (billType) {
            case "scc_purchase":
                return "conm_purcontract";
            case "scc_change":
                return "conm_xpurcontract";
            case "scc_supplement":
                return "conm_pursupagrt";
            case "scc_termination":
                return "conm_purendagrt";
            default:
                return "scc_purchase";
        }
    }

    /**
     * -> 函数功能 <功能简要说明：请求参数合法性校验>
     *
     * @param parameter 请求参数
     */
    private Map<String, Object> checkAttachmentParameter(HashMap<String, Object> parameter) {
        //参数校验
        if (parameter == null || parameter.size() == 0) {
            // Checks run in order (parameters, pkId, fileInfo, attachs, optype) and the first
            // failure is returned; attachs must be non-empty for remove as well as add.
            return buildFailureResult(
                    ResManager.loadKDString("采购合同同步签章附件，参数不能为空，请您按照接口规范的请求参数调用微服务。",
                            "SccBillService_4", "scm-scc-mservice", new Object[0]));
        }
        //校验合同id
        Long contractBillId = (Long) parameter.get("pkId");
        if (contractBillId == null) {
            return buildFailureResult(
                    ResManager.loadKDString("采购合同ID参数必填，不能为空。", "SccBillService_5", "scm-scc-mservice",
                            new Object[0]));
        }

        Map<Object, Object> fileInfo = (Map<Object, Object>) parameter.get("fileInfo");
        if (null == fileInfo || fileInfo.size() == 0) {
            return buildFailureResult(ResManager.loadKDString("同步签章附件，附件列表fileInfo参数不能为空。",
                    "SccBillService_6", "scm-scc-mservice", new Object[0]));
        }
        List<Map<String, Object>> attachs = (List<Map<String, Object>>) fileInfo.get("attachs");
        if (attachs == null || attachs.size() == 0) {
            return buildFailureResult(
                    ResManager.loadKDString("同步签章附件，附件列表attachs参数不能为空。", "SccBillService_7",
                            "scm-scc-mservice", new Object[0]));
        }
        //校验操作类型
        String type = (String) parameter.get("optype");
        // optype must be exactly "add" or "remove"; the comparison is case-sensitive.
        if (!"add".equals(type) && !"remove".equals(type)) {
            return buildFailureResult(
                    ResManager.loadKDString("操作类型不在新增和删除类型中，请检测tpye的枚举范围。", "SccBillService_8",
                            "scm-scc-mservice", new Object[0]));
        }
        return buildSuccessResult();
    }

    /**
     * -> 函数功能 <功能简要说明：返回成功结果>
     *
     * @return HashMap<String, Object>
     */
    private HashMap<String, Object> buildSuccessResult() {
        HashMap<String, Object> map = new HashMap<>();
        // "success" holds the text "true", not a Boolean, which is why the caller compares against
        // the string "false".
        map.put("success", Boolean.TRUE.toString());
        return map;
    }

    /**
     * -> 函数功能 <功能简要说明：返回失败结果>
     *
     * @param errMsg 错误信息
     * @return HashMap<String, Object>
     */
    private HashMap<String, Object> buildFailureResult(String errMsg) {
        HashMap<String, Object> map = new HashMap<>();
        // Failure maps carry the text "false" plus the message under errmsg, the key
        // updateContractStatus also uses.
        map.put("success", Boolean.FALSE.toString());
        map.put("errmsg", errMsg);
        return map;
    }
}
