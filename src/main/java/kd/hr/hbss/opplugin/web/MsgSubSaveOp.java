/*
 * Records changes to a message subscription as log rows, in two phases of one operation. On save,
 * beforeExecuteOperationTransaction reloads the stored subscriber with the same id. If one exists,
 * it sets the opModify mark and, when the service, method, description or any entry status
 * differs, writes a parent log (hbss_submgslog) with subtype 2 and one child log (hbss_subapilog)
 * per changed entry. If none exists, it sets every entry status to 1. endOperationTransaction then
 * writes subtype 1 logs and flags the publisher for an unmarked save, or, on statusconvert, logs
 * from stored data and may clear the publisher flag.
 */
package kd.hr.hbss.opplugin.web;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.validator.MsgSubSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 订阅变更 OP
 *
 */
public class MsgSubSaveOp extends HRDataBaseOp {

    /**
     * Carries the opModify mark from beforeExecuteOperationTransaction to endOperationTransaction,
     * so the second phase knows the first found a stored record; only the presence of the key is
     * checked, not its value.
     */
    private Map<String, String> subStatusMap = Maps.newHashMap();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the publisher, date, domain, action type and entry fields that saveSublog and
        // saveSubApilog read from the incoming entity, so they are present on the data even if the
        // form did not request them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("msgpublisher");
        fieldKeys.add("subscribebd");
        fieldKeys.add("pubdate");
        fieldKeys.add("puber");
        fieldKeys.add("msgdomain");
        fieldKeys.add("msgactiontype");
        fieldKeys.add("apientryentity.apisource");
        fieldKeys.add("apientryentity.apinumber");
        fieldKeys.add("apientryentity.apiname");
        fieldKeys.add("apientryentity.apidescription");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MsgSubSaveValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Only the first data entity is handled; any further entities in a batch get no change
        // check and no status setup.
        DynamicObject[] dys = args.getDataEntities();
        DynamicObject dy = dys[0];
        String operationKey = args.getOperationKey().toLowerCase();

        // Both save and save1 take this path; the key was lower-cased above, so the match ignores
        // case.
        if ("save".equals(operationKey) || "save1".equals(operationKey)) {// 点击保存按钮

            // Reads the stored copy of the same record so the incoming values can be compared with
            // the database; a new record has no stored row, and the query returns an empty array.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
            QFilter idFilter = new QFilter("id", "=", dy.get("id"));
            DynamicObject[] updateDys = serviceHelper.query("apientryentity,apientryentity.apisubstatus,consumermethod,description,consumerservice,",
                    new QFilter[]{idFilter});

            // 存在id值，执行订阅变更
            if (updateDys.length > 0) {
                subStatusMap.put("opModify", "2");

                // One timestamp is shared by the parent log and its child logs so they carry the
                // same date.
                Date now = new Date();
                boolean changed = dataIsChanged(dy, updateDys[0]);// 数据有无改变

                if (changed) {
                    // 保存一份订阅母日志
                    Long pkid = saveSublog(dys, now, Integer.parseInt("2"));

                    // 获取改变了的订阅表单列表
                    DynamicObjectCollection dynamicObjectCollection = getModifiedApiList(dy, updateDys[0]);
                    // Child logs point to the parent through the id saveSublog returned; when only
                    // the service, method or description changed, the list is empty and no child
                    // rows are written.
                    saveSubApilog(dynamicObjectCollection, now, Integer.parseInt("2"), pkid);
                }
            } else {
                // 订阅表单状态设置
                DynamicObjectCollection listDys = (DynamicObjectCollection) dy.get("apientryentity");
                // New records start with every entry at status 1, which saveSubApilog later turns
                // into subtype 1 on each child log.
                for (DynamicObject dyObject : listDys) {
                    dyObject.set("apisubstatus", "1");
                }
            }
        }
    }

    /**
     * Any entry whose status changed (see getModifiedApiList) makes the result true, as does a
     * change of service, method or description.
     */
    private boolean dataIsChanged(DynamicObject newDy, DynamicObject oldDy) {
        // 订阅表单状态
        boolean result = !getModifiedApiList(newDy, oldDy).isEmpty();

        // StringUtils.equals treats two nulls as equal, so a field that is empty on both sides
        // does not count as a change.
        String consumerservice = newDy.getString("consumerservice");
        String consumermethod = newDy.getString("consumermethod");
        String description = newDy.get("description").toString();
        String oldconsumerservice = oldDy.getString("consumerservice");
        String oldconsumermethod = oldDy.getString("consumermethod");
        String olddescription = oldDy.get("description").toString();
        if (!(StringUtils.equals(consumerservice, oldconsumerservice)
                && StringUtils.equals(consumermethod, oldconsumermethod)
                && StringUtils.equals(description, olddescription))) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the new-side entry rows whose status differs from the stored row at the same index.
     * For example, stored statuses 1,0,1 against new statuses 1,1,0 give the second and third
     * rows. A new row past the stored ones is compared with no status.
     */
    private DynamicObjectCollection getModifiedApiList(DynamicObject newDy, DynamicObject oldDy) {
        DynamicObjectCollection modifiedApiDys = new DynamicObjectCollection();

        // 订阅表单状态
        DynamicObjectCollection newApientryentity = newDy.getDynamicObjectCollection("apientryentity");
        DynamicObjectCollection oldApientryentity = oldDy.getDynamicObjectCollection("apientryentity");
        for (int i = 0; i < newApientryentity.size(); i++) {
            String newApisubstatus = newApientryentity.get(i).getString("apisubstatus");
            String oldApisubstatus = i < oldApientryentity.size() ? oldApientryentity.get(i).getString("apisubstatus") : null;
            if (!StringUtils.equals(newApisubstatus, oldApisubstatus)) {
                modifiedApiDys.add(newApientryentity.get(i));
            }
        }

        return modifiedApiDys;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        DynamicObjectCollection apientryentity = dys[0].getDynamicObjectCollection("apientryentity");
        String operationKey = e.getOperationKey().toLowerCase();
        // This branch runs only for the exact key save on a record that had no stored row when the
        // first phase ran; save1, and saves of existing records, write no logs here.
        if ("save".equals(operationKey) && Objects.isNull(subStatusMap.get("opModify"))) {
            // 保存一份订阅母日志
            Date now = new Date();
            // Subtype 1 makes saveSublog fill createtime and creator rather than the modify
            // fields.
            Long pkid = saveSublog(dys, now, Integer.parseInt("1"));
            saveSubApilog(apientryentity, now, Integer.parseInt("1"), pkid);

            // Passing true sets the linked publisher's substatus to 1.
            updatePubTableStatus(dys[0].getLong("msgpublisher.id"), true);
        } else if ("statusconvert".equals(operationKey)) {
            // The log is written first; passing false then resets the publisher's substatus to 0
            // only if none of its subscribers still has substatus 1.
            synSubLogDy(dys);
            updatePubTableStatus(dys[0].getLong("msgpublisher.id"), false);
        }
    }

    /**
     * Works in two modes: true sets the publisher's substatus to 1 with no further check, while
     * false first queries subscribers of this publisher with substatus 1 and writes 0 only when
     * that query is empty. For example, if one publisher has two subscribers and one is still at
     * 1, the publisher stays at 1.
     */
    private void updatePubTableStatus(Long id, boolean status) {
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");

        if (status) {
            QFilter pubQfFilter = new QFilter("id", "=", id);
            DynamicObject pubDy = pubServiceHelper.queryOne("substatus", new QFilter[]{pubQfFilter});
            pubDy.set("substatus", "1");
            pubServiceHelper.saveOne(pubDy);
        } else {
            HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
            QFilter subQfFilter = new QFilter("msgpublisher", "=", id);
            subQfFilter.and(new QFilter("substatus", "=", "1"));

            DynamicObject[] result = subServiceHelper.query("suber.id", new QFilter[]{subQfFilter});
            if (result.length == 0) {
                QFilter pubQfFilter = new QFilter("id", "=", id);
                DynamicObject pubDy = pubServiceHelper.queryOne("substatus", new QFilter[]{pubQfFilter});
                pubDy.set("substatus", "0");
                pubServiceHelper.saveOne(pubDy);
            }
        }
    }

    /**
     * Builds one parent log for a status conversion from stored data rather than from the form. It
     * reloads the subscriber by primary key for its publisher and consumer, then the publisher row
     * for its publisher, date, domain and action type. The subtype is fixed at 0, and no child
     * logs are written.
     */
    private void synSubLogDy(DynamicObject[] dys) {
        Date now = new Date();
        DynamicObject dy = dys[0];
        Long pkid = (Long) dy.getPkValue();

        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
        QFilter subQfFilter = new QFilter("id", "=", pkid);
        DynamicObject result = subServiceHelper.queryOne("msgpublisher.id,subscribebd.id,apientryentity,apientryentity.number,apientryentity.name",
                new QFilter[]{subQfFilter});

        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
        QFilter pubQfFilter = new QFilter("id", "=", result.get("msgpublisher.id"));
        DynamicObject msgDy = pubServiceHelper.queryOne(
                "puber.id,subbusfield.id,actiontype.id,publishdate,publishbd.id,msgtag,number",
                new QFilter[]{pubQfFilter});

        DynamicObjectCollection subLogDys = new DynamicObjectCollection();
        DynamicObject subMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_submgslog");
        Long logPkId = ORM.create().genLongId("hbss_submgslog");
        subMsgLog.set("id", logPkId);
        subMsgLog.set("number", dy.get("number"));
        subMsgLog.set("publisher", msgDy.get("puber"));
        subMsgLog.set("pubdate", msgDy.get("publishdate"));
        subMsgLog.set("msgsender", RequestContext.get().getUserId());
        subMsgLog.set("subdate", now);
        subMsgLog.set("subtype", "0");
        subMsgLog.set("consumer", result.get("subscribebd.id"));
        subMsgLog.set("pubdomain", msgDy.get("publishbd.id"));
        subMsgLog.set("actiontype", msgDy.get("actiontype.id"));
        subMsgLog.set("status", "C");
        subMsgLog.set("enable", "1");
        subMsgLog.set("createtime", now);
        subMsgLog.set("creator", RequestContext.get().getUserId());
        // puber and suber link the log to the publisher and to this subscriber record.
        subMsgLog.set("puber", dy.get("msgpublisher"));
        subMsgLog.set("suber", dy.get("id"));
        subLogDys.add(subMsgLog);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_submgslog");
        serviceHelper.save(subLogDys);
    }

    /**
     * Writes one child log per entry row it is given, each linked to the parent log through
     * submsglog; an empty collection writes nothing.
     */
    private void saveSubApilog(DynamicObjectCollection apientryentity, Date date, int substatus, Long pkid) {
        DynamicObjectCollection subLogApiDys = new DynamicObjectCollection();
        if (!apientryentity.isEmpty()) {
            // 单据体如果不为空，则再保存一份订阅子日志，如果为空，则不保存
            long[] pkIds = DBServiceHelper.genLongIds("hbss_pubmsglog", apientryentity.size());
            for (int i = 0; i < apientryentity.size(); i++) {
                DynamicObject apiDy = apientryentity.get(i);
                Long pkId = pkIds[i];

                DynamicObject subMsgApiLog = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_subapilog"));
                subMsgApiLog.set("id", pkId);
                subMsgApiLog.set("subdate", date);
                // A status of 1 gives subtype 1; any other value, null included, gives 0.
                if (StringUtils.equals("1", apiDy.getString("apisubstatus"))) {
                    subMsgApiLog.set("subtype", "1");
                } else {
                    subMsgApiLog.set("subtype", "0");
                }
                subMsgApiLog.set("status", "C");
                subMsgApiLog.set("enable", "1");
                subMsgApiLog.set("createtime", date);
                subMsgApiLog.set("creator", RequestContext.get().getUserId());
                subMsgApiLog.set("subscriber", RequestContext.get().getUserId());
                subMsgApiLog.set("number", apiDy.getString("apinumber"));
                subMsgApiLog.set("name", apiDy.getString("apiname"));

                subMsgApiLog.set("submsglog", pkid);

                subLogApiDys.add(subMsgApiLog);
            }

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_subapilog");
            serviceHelper.save(subLogApiDys);
        }
    }

    /**
     * Writes the parent log from values on the incoming entity and returns its id for
     * saveSubApilog. A substatus of 2 fills modifytime and modifier; any other value fills
     * createtime and creator.
     */
    private Long saveSublog(DynamicObject[] dys, Date date, int substatus) {
        DynamicObjectCollection subLogDys = new DynamicObjectCollection();
        DynamicObject dy = dys[0];

        DynamicObject subMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_submgslog");
        // The id is generated here rather than left to the save so it can be returned and used by
        // the child logs.
        Long pkId = ORM.create().genLongId("hbss_submgslog");
        subMsgLog.set("id", pkId);
        subMsgLog.set("number", dy.get("number"));
        subMsgLog.set("publisher", dy.get("puber"));
        subMsgLog.set("pubdate", dy.get("pubdate"));
        subMsgLog.set("msgsender", RequestContext.get().getUserId());
        subMsgLog.set("subdate", date);
        subMsgLog.set("subtype", substatus);
        subMsgLog.set("consumer", dy.get("subscribebd"));
        subMsgLog.set("pubdomain", dy.get("msgdomain"));
        subMsgLog.set("actiontype", dy.get("msgactiontype"));
        subMsgLog.set("status", "C");
        subMsgLog.set("enable", "1");

        if (substatus == Integer.parseInt("2")) {
            subMsgLog.set("modifytime", date);
            subMsgLog.set("modifier", RequestContext.get().getUserId());
        } else {
            subMsgLog.set("createtime", date);
            subMsgLog.set("creator", RequestContext.get().getUserId());
        }
        subMsgLog.set("puber", dy.get("msgpublisher"));
        subMsgLog.set("suber", dy.get("id"));
        subLogDys.add(subMsgLog);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_submgslog");
        serviceHelper.save(subLogDys);
        return pkId;
    }
}
