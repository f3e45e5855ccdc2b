/*
 * Writes change-log records to hbss_pubmsglog for message-publisher records and updates their
 * publish fields, all inside the operation transaction and chosen by operation key. On pubmsg and
 * stoppub, addMsgLog writes one log per entity, with opertype "A" or "C", and the entities get
 * their published or stopped fields. On save, each entity is first looked up in hbss_msgpublisher.
 * A stored entity goes through addMsgLogMod and addModifyLog, which diff its API rows and header
 * fields against the database. A new entity gets a single log with opertype "D". On delete, every
 * log row that points at the deleted records is removed. The helper methods share no fields; each
 * one builds its own service helpers and metadata lookups.
 */
package kd.hr.hbss.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.validator.MsgPublishSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Operation plugin that holds no state of its own; each call works only on the arguments passed to
 * it.
 */
public class MsgCenterPublishSaveOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding keys here makes the platform load those properties onto the data entities. Keys
        // with the apientryentity prefix load columns of the API entry rows that the logging and
        // status code later read or set.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("usestatus");
        fieldKeys.add("pubstatus");
        fieldKeys.add("status");
        fieldKeys.add("puber");
        fieldKeys.add("publishdate");
        fieldKeys.add("offlinedate");
        fieldKeys.add("apientryentity.apienable");
        fieldKeys.add("apientryentity.apipubstatus");
        fieldKeys.add("apientryentity.apisource");
        fieldKeys.add("apientryentity.apipuber");
        fieldKeys.add("apientryentity.apinumber");
        fieldKeys.add("apientryentity.apiname");
        fieldKeys.add("apientryentity.apidescription");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MsgPublishSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the four keys tested below lead to any work; any other operation key passes through
        // with no log written and no field changed.
        String operationKey = e.getOperationKey();
        DynamicObject[] dys = e.getDataEntities();
        if (operationKey.equals("pubmsg")) {
            // Writes the log before the entities get their new published fields. addMsgLog reads
            // the stored pubstatus from the database, not from the entity.
            addMsgLog(dys, "A");
            savePubStatus(dys);
        } else if ("save".equals(operationKey)) {

            // 发布池中已存在该记录则记修改日志，否则记新增日志
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
            // Each entity decides for itself between a modify log and an add log, so a batch save
            // may mix stored and new records.
            for (DynamicObject dy : dys) {
                // An empty result means the record has not been stored yet, so this save creates
                // it.
                QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
                DynamicObject[] dbObj = helper.query(new QFilter[]{qfFilter});
                DynamicObject[] oneDys = new DynamicObject[]{dy};

                // A stored record gets a modify log with opertype "B" and a full field diff. A new
                // record first gets cloud and app copied into its API rows, then an add log with
                // opertype "D".
                if (dbObj.length > 0) {
                    addMsgLogMod(oneDys, "B");
                } else {
                    setCloudAndAPP(oneDys);
                    addMsgLogAdd(oneDys);
                }
            }
        } else if ("stoppub".equals(operationKey)) {
            // The stop log carries no API rows, because addMsgLog only adds them for opertype "A".
            addMsgLog(dys, "C");
            saveStopPubStatus(dys);
        } else if ("delete".equals(operationKey)) {
            // Only the log rows are removed here; the publisher records are deleted by the
            // operation itself.
            delMsgLog(dys);
        }

    }

    /**
     * Reads only dys[0], so it relies on the caller passing a one-element array. Only API rows
     * whose apitype is "0" get apicloud and apiapp copied from the header's actioncloud.id and
     * actionapp.id; all other rows keep their values.
     */
    private void setCloudAndAPP(DynamicObject[] dys) {
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dys[0].get("apientryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String apitype = dynamicObject.getString("apitype");
            if (StringUtils.equals(apitype, "0")) {
                dynamicObject.set("apicloud", dys[0].get("actioncloud.id"));
                dynamicObject.set("apiapp", dys[0].get("actionapp.id"));
            }
        }
    }

    private void delMsgLog(DynamicObject[] dys) {
        // 删除发布池清除改消息的异动日志
        List<Long> ids = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dynamicObject : dys) {
            ids.add(dynamicObject.getLong("id"));
        }
        HRBaseServiceHelper pubLogServiceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
        QFilter subQfFilter = new QFilter("pubmsg", "in", ids);
        // Only the key columns are read, because the rows are needed just for their primary keys.
        DynamicObject[] result = pubLogServiceHelper.queryOriginalArray("id,pubmsg.id", new QFilter[]{subQfFilter});
        Long[] pks = new Long[result.length];
        for (int i = 0; i < result.length; i++) {
            pks[i] = result[i].getLong("id");
        }
        // When no log exists for these publishers, pks is empty and the delete call gets an empty
        // array.
        pubLogServiceHelper.delete(pks);
    }

    /**
     * 新增消息异动日志
     *
     * @param dys
     */
    private void addMsgLogAdd(DynamicObject[] dys) {
        // Builds one log for dys[0] only; the save branch always calls this with a single entity.
        DynamicObject pubMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_pubmsglog");
        // The key is generated before saving, so the log already has its id while its entry rows
        // are being filled.
        long pkId = DBServiceHelper.genLongIds("hbss_pubmsglog", 1)[0];
        pubMsgLog.set("id", pkId);
        // Links the log to the publisher entity being saved, so the log references the new record.
        pubMsgLog.set("pubmsg", dys[0]);
        pubMsgLog.set("msgsender", RequestContext.get().getUserId());
        RequestContext.get().getUserId();
        pubMsgLog.set("operdate", new Date());
        // opertype "D" marks an add log. status "C" and enable 1 are the same fixed values that
        // every log in this class gets.
        pubMsgLog.set("opertype", "D");
        pubMsgLog.set("status", "C");
        pubMsgLog.set("enable", 1);
        pubMsgLog.set("createtime", new Date());
        pubMsgLog.set("creator", RequestContext.get().getUserId());
        DynamicObjectCollection apiLogEntryentity = pubMsgLog.getDynamicObjectCollection("apilogentryentity");
        DynamicObjectCollection apientryentity = dys[0].getDynamicObjectCollection("apientryentity");
        // Entry metadata for apilogentryentity, used to create blank API log rows of the right
        // type.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hbss_pubmsglog");
        EntityType type = mainType.getAllEntities().get("apilogentryentity");
        // Each form row passes its index i on as the seq of its log rows. saveApiEntryByNew adds
        // zero to three rows per form row, depending on apienable.
        for (int i = 0; i < apientryentity.size(); i++) {
            DynamicObject apiDy = apientryentity.get(i);
            if (!apientryentity.isEmpty()) {
                saveApiEntryByNew(apiLogEntryentity, type, i, apiDy);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
        // Saved at once, even when the publisher has no API rows and the log has no entries.
        serviceHelper.saveOne(pubMsgLog);
    }

    /**
     * 修改消息异动日志
     *
     * @param dys
     * @param operType
     */
    private void addMsgLogMod(DynamicObject[] dys, String operType) {
        // Builds one log per entity; each goes on to addModifyLog with its own entity, which saves
        // it. pubLogDys itself is never saved.
        DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
        for (DynamicObject dy : dys) {
            // Each entity gets its own log and its own generated key, so a batch never shares one
            // log object.
            DynamicObject pubMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_pubmsglog");
            long pkId = DBServiceHelper.genLongIds("hbss_pubmsglog", 1)[0];
            pubMsgLog.set("id", pkId);
            pubMsgLog.set("pubmsg", dy);
            pubMsgLog.set("msgsender", RequestContext.get().getUserId());
            RequestContext.get().getUserId();
            pubMsgLog.set("operdate", new Date());
            // The log's own entry collection. Rows appended to it by saveDelApiLog and
            // saveApiEntry are saved with the log in addModifyLog.
            DynamicObjectCollection apiLogEntryentity = pubMsgLog.getDynamicObjectCollection("apilogentryentity");
            pubMsgLog.set("opertype", operType);
            pubMsgLog.set("status", "C");
            pubMsgLog.set("enable", 1);
            pubMsgLog.set("createtime", new Date());
            pubMsgLog.set("creator", RequestContext.get().getUserId());
            DynamicObjectCollection apientryentity = dy.getDynamicObjectCollection("apientryentity");
            pubLogDys.add(pubMsgLog);

            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
            QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
            // Reads the stored API rows so the edited rows can be compared with what is in the
            // database. dbObj[0] assumes the record exists, which the caller checked for each entity.
            DynamicObject[] dbObj = helper.query("apientryentity.api,apientryentity,apientryentity.actionservice,apientryentity.actionmethod," +
                    "apientryentity.apipubstatus,apientryentity.apienable,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription", new QFilter[]{qfFilter});

            // The stored API rows. Form rows are matched to them by id to tell new, changed and
            // removed rows apart.
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dbObj[0].get("apientryentity");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hbss_pubmsglog");
            EntityType type = mainType.getAllEntities().get("apilogentryentity");

            // 记录界面上已删除的接口
            saveDelApiLog(apientryentity, dynamicObjectCollection, apiLogEntryentity, type);

            // When the form has no API rows left, only the deletions found above get logged.
            if (!apientryentity.isEmpty()) {
                saveApiEntry(dy.getLong("id"), apiLogEntryentity, apientryentity, dynamicObjectCollection, type);
            }
            // Adds header-field diffs to the same log and saves it, unless neither entry
            // collection got a row.
            addModifyLog(dy, pubMsgLog);
        }
    }

    /**
     * A form row whose id is not among the stored rows gets the same entries as a row on a new
     * publisher. A matched row is logged only if its apienable changed. pubId is passed through
     * but not read below.
     */
    private void saveApiEntry(long pubId, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity, DynamicObjectCollection dynamicObjectCollection, EntityType type) {
        for (int i = 0; i < apientryentity.size(); i++) {
            DynamicObject apiDy = apientryentity.get(i);
            if (!isExistDB(apiDy, dynamicObjectCollection)) {
                saveApiEntryByNew(apiLogEntryentity, type, i, apiDy);
            } else {
                saveApiEntryByModify(pubId, apiLogEntryentity, dynamicObjectCollection, type, i, apiDy);
            }
        }
    }


    /**
     * Finds the stored row with the same id and turns the old and new apienable into a case number
     * through getApiStatus. If no id matches, status stays 0 and nothing is logged.
     */
    private void saveApiEntryByModify(long pubId, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection dynamicObjectCollection, EntityType type, int i, DynamicObject apiDy) {
        // 修改接口信息后的启用停用状态
        String apienable = apiDy.getString("apienable");
        int status = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String oldApienable = dynamicObject.getString("apienable");
            // The loop does not stop at a match, so if ids repeated, the last match would decide.
            // With unique row ids there is at most one match.
            if (apiDy.getLong("id") == dynamicObject.getLong("id")) {
                status = getApiStatus(apienable, oldApienable);
            }
        }
        // Case 1 adds an "A" entry, then a "C" entry. Case 2 adds only "C", case 3 only "A", and
        // case 0 adds nothing. Each entry takes the row's index i as its seq.
        switch (status) {
            case 1:
                DynamicObject entryItem1 = (DynamicObject) type.createInstance();
                entryItem1.set("apiopertype", "A");
                setEntryItem(i, apiDy, entryItem1);
                apiLogEntryentity.add(entryItem1);

                DynamicObject entryItem2 = (DynamicObject) type.createInstance();
                entryItem2.set("apiopertype", "C");
                setEntryItem(i, apiDy, entryItem2);
                apiLogEntryentity.add(entryItem2);
                break;
            case 2:
                DynamicObject entryItem3 = (DynamicObject) type.createInstance();
                entryItem3.set("apiopertype", "C");
                setEntryItem(i, apiDy, entryItem3);
                apiLogEntryentity.add(entryItem3);
                break;
            case 3:
                DynamicObject entryItem4 = (DynamicObject) type.createInstance();
                entryItem4.set("apiopertype", "A");
                setEntryItem(i, apiDy, entryItem4);
                apiLogEntryentity.add(entryItem4);
                break;
            default:
                break;
        }
    }

    /**
     * Traced: new "B" with old "C" gives 1. New "B" with old "A" gives 2. New "A" with old "B" or
     * "C" gives 3. Equal values, or a new "C" with any different old value, give 0.
     * StringUtils.equals treats two nulls as equal, so a null on both sides also gives 0.
     */
    private int getApiStatus(String apienable, String oldApienable) {
        int status;
        if (StringUtils.equals(apienable, oldApienable)) {
            status = 0;
        } else if (StringUtils.equals(apienable, "A")) {
            status = 3;
        } else if (StringUtils.equals(apienable, "B")) {
            if (StringUtils.equals(oldApienable, "C")) {
                status = 1;
            } else {
                status = 2;
            }
        } else {
            status = 0;
        }
        return status;
    }

    /**
     * Every known apienable value starts with a "D" entry. "A" then adds "A". "B" adds "A", then
     * "C". "C" adds nothing more. Any other value, null included, adds no entry at all.
     */
    private void saveApiEntryByNew(DynamicObjectCollection apiLogEntryentity, EntityType type, int i, DynamicObject apiDy) {
        if (StringUtils.equals(apiDy.getString("apienable"), "A")) {
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "D");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);

            DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set("apiopertype", "A");
            setEntryItem(i, apiDy, entryItem1);
            apiLogEntryentity.add(entryItem1);
        } else if (StringUtils.equals(apiDy.getString("apienable"), "C")) {
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "D");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);
        } else if (StringUtils.equals(apiDy.getString("apienable"), "B")) {
            DynamicObject entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "D");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);

            DynamicObject entryItem1 = (DynamicObject) type.createInstance();
            entryItem1.set("apiopertype", "A");
            setEntryItem(i, apiDy, entryItem1);
            apiLogEntryentity.add(entryItem1);

            entryItem = (DynamicObject) type.createInstance();
            entryItem.set("apiopertype", "C");
            setEntryItem(i, apiDy, entryItem);
            apiLogEntryentity.add(entryItem);
        }
    }

    /**
     * Fills only seq and the three descriptive columns; the caller has already set apiopertype on
     * the row.
     */
    private void setEntryItem(int i, DynamicObject apiDy, DynamicObject entryItem1) {
        //新建改动日志的接口行
        entryItem1.set("seq", i);
        entryItem1.set("apinumber", apiDy.get("apinumber"));
        entryItem1.set("apiname", apiDy.get("apiname"));
        entryItem1.set("apidescription", apiDy.get("apidescription"));
    }

    /**
     * Each stored row whose id is no longer on the form gets an "E" entry, also when other rows
     * were added in the same edit.
     */
    private void saveDelApiLog(DynamicObjectCollection newApientryentity, DynamicObjectCollection oldDynamicObjectCollection, DynamicObjectCollection apiLogEntryentity, EntityType type) {
        // 将db中有而界面已删除的接口id作为日志增加到行
        if (!oldDynamicObjectCollection.isEmpty()) {
            // Ids of the rows now on the form; rows added in this edit are among them too.
            List<Long> newIds = new ArrayList<>(newApientryentity.size());
            for (DynamicObject newDynamicObject : newApientryentity) {
                newIds.add(newDynamicObject.getLong("id"));
            }
            List<Long> oldIds = new ArrayList<>(oldDynamicObjectCollection.size());
            for (DynamicObject oldDynamicObject : oldDynamicObjectCollection) {
                oldIds.add(oldDynamicObject.getLong("id"));
            }
            // oldIds now holds the ids that are stored but no longer present on the form.
            oldIds.removeAll(newIds);
            // Only ids that remain after removeAll reach addList, so rows still on the form are
            // never logged as "E".
            addList(oldDynamicObjectCollection, apiLogEntryentity, type, oldIds);
        }
    }

    /**
     * Nested scan: for each removed id, the stored rows are searched for that id. Every "E" entry
     * gets seq 1, whatever position the row had.
     */
    private void addList(DynamicObjectCollection oldDynamicObjectCollection, DynamicObjectCollection apiLogEntryentity, EntityType type, List<Long> deletedIds) {
        for (Long id : deletedIds) {
            for (DynamicObject oldDynamicObject : oldDynamicObjectCollection) {
                // id is a Long unboxed against the long from getLong, so values are compared, not
                // references.
                if (oldDynamicObject.getLong("id") == id) {
                    DynamicObject entryItem = (DynamicObject) type.createInstance();
                    entryItem.set("apiopertype", "E");
                    setEntryItem(1, oldDynamicObject, entryItem);
                    apiLogEntryentity.add(entryItem);
                }
            }
        }
    }

    /**
     * Linear search by row id; returns false on an empty stored collection, so every form row then
     * counts as new.
     */
    private boolean isExistDB(DynamicObject apiDy, DynamicObjectCollection dynamicObjectCollection) {
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (apiDy.getLong("id") == dynamicObject.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one log per entity and saves them all together in a single call after the loop. Only
     * opertype "A" adds API entries, taken from the stored pubstatus and the form's rows.
     */
    private void addMsgLog(DynamicObject[] dys, String operType) {
        DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
        for (DynamicObject dy : dys) {
            DynamicObject pubMsgLog = BusinessDataServiceHelper.newDynamicObject("hbss_pubmsglog");
            long pkId = DBServiceHelper.genLongIds("hbss_pubmsglog", 1)[0];
            pubMsgLog.set("id", pkId);
            pubMsgLog.set("pubmsg", dy);
            pubMsgLog.set("msgsender", RequestContext.get().getUserId());
            pubMsgLog.set("operdate", new Date());
            DynamicObjectCollection apiLogEntryentity = pubMsgLog.getDynamicObjectCollection("apilogentryentity");
            pubMsgLog.set("opertype", operType);
            pubMsgLog.set("status", "C");
            pubMsgLog.set("enable", 1);
            pubMsgLog.set("createtime", new Date());
            pubMsgLog.set("creator", RequestContext.get().getUserId());
            DynamicObjectCollection apientryentity = dy.getDynamicObjectCollection("apientryentity");
            pubLogDys.add(pubMsgLog);

            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
            QFilter qfFilter = new QFilter("id", "=", dy.get("id"));
            // pubstatus is read from the stored record, so addApiLogEntry sees the state before
            // this operation.
            DynamicObject[] dbObj = helper.query("pubstatus,apientryentity.api,apientryentity,apientryentity.actionservice,apientryentity.actionmethod," +
                    "apientryentity.apipubstatus,apientryentity.apienable,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription", new QFilter[]{qfFilter});

            if (StringUtils.equals("A", operType)) {
                addApiLogEntry(apiLogEntryentity, apientryentity, dbObj);
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
        // Batch save of every log built above; a log is written for each entity even when it has
        // no entries.
        serviceHelper.save(pubLogDys);
    }

    /**
     * Acts only when the stored pubstatus is "N". It then adds a "D" entry, with seq i, for each
     * form row whose apienable is "C". dbObj[0] assumes the publisher record exists in the
     * database.
     */
    private void addApiLogEntry(DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity, DynamicObject[] dbObj) {
        if (StringUtils.equals("N", dbObj[0].getString("pubstatus"))) {
            if (apientryentity.isEmpty()) {
                return;
            }
            for (int i = 0; i < apientryentity.size(); i++) {
                DynamicObject apiDy = apientryentity.get(i);
                if (StringUtils.equals(apiDy.getString("apienable"), "C")) {
                    // The metadata lookup runs again for every matching row but always returns the
                    // same entry type.
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType("hbss_pubmsglog");
                    EntityType type = mainType.getAllEntities().get("apilogentryentity");
                    DynamicObject entryItem = (DynamicObject) type.createInstance();
                    //新建改动日志的接口行
                    entryItem.set("seq", i);
                    entryItem.set("apiopertype", "D");
                    entryItem.set("apinumber", apiDy.get("apinumber"));
                    entryItem.set("apiname", apiDy.get("apiname"));
                    entryItem.set("apidescription", apiDy.get("apidescription"));
                    apiLogEntryentity.add(entryItem);
                }
            }
        }
    }

    /**
     * 停止发布保存
     *
     * @param dys
     */
    private void saveStopPubStatus(DynamicObject[] dys) {
        // Only changes the in-memory entities; this method writes nothing to the database itself.
        for (DynamicObject dy : dys) {
            dy.set("usestatus", "B");
            dy.set("offlinedate", new Date());
            // Clearing publishdate while setting offlinedate means a stopped record carries only
            // an offline date.
            dy.set("publishdate", null);
            // 界面接口的全部启停状态改为停用
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dy.get("apientryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Every API row is set to "B", whatever its previous value. The stop log written
                // before this records no API rows.
                dynamicObject.set("apienable", "B");
            }
        }
    }

    /**
     * 发布保存
     *
     * @param dys
     */
    private void savePubStatus(DynamicObject[] dys) {
        // Mirrors saveStopPubStatus: usestatus "A", a fresh publish date, offlinedate cleared,
        // status "C" and the current user as publisher. The API rows are left as they are.
        for (DynamicObject dy : dys) {
            dy.set("usestatus", "A");
            dy.set("publishdate", new Date());
            dy.set("offlinedate", null);
            dy.set("status", "C");
            dy.set("puber", RequestContext.get().getUserId());
        }
    }

    /**
     * 修改消息描述异动日志
     */
    private void addModifyLog(DynamicObject needSaveObj, DynamicObject log) {
        // Loads the stored record and compares it field by field with the entity being saved. Each
        // difference adds one row to publogentryentity.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
        QFilter idQfFilter = new QFilter("id", "=", needSaveObj.get("id"));
        DynamicObject[] dyCols = helper.query("name,subbusfield,puber,msgtag,publishbd.id,actioncloud.id,actionapp.id,actiontype,description," +
                        "action,issubscribe,msgprobo,usestatus,pubstatus,status,publishdate,offlinedate,apientryentity.apienable," +
                "apientryentity.apipubstatus,apientryentity.apipuber,apientryentity.api,apientryentity.apipubstatus," +
                "apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription" ,

                new QFilter[]{idQfFilter});
        // With no stored record there is nothing to compare, so the log is saved as it stands,
        // with any API entries it already has.
        if (dyCols.length == 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
            serviceHelper.saveOne(log);
            return;
        }
        DynamicObject dbObj = dyCols[0];

        String name = needSaveObj.getString("name");
        String oldName = dbObj.getString("name");
        //消息名称变更，变更其订阅的消息中的消息名称
        if (!HRStringUtils.equals(name, oldName)) {
            // Runs before the diff rows are built and regardless of whether the log is saved
            // later.
            modifyMsgNameBySub(needSaveObj.getLong("id"), name);
        }

        // Every diff below appends to this collection; its size decides, at the end, whether the
        // log is saved.
        DynamicObjectCollection mdEntryLog = log.getDynamicObjectCollection("publogentryentity");
        logTextItem(name, oldName, mdEntryLog, ResManager.loadKDString("消息名称", "MsgCenterPubAndSaveOp_0", "hr-hbss-opplugin", new Object[0]), ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]));

        String msgtag = needSaveObj.getString("msgtag");
        String oldMsgtag = dbObj.getString("msgtag");
        logTextItem(msgtag, oldMsgtag, mdEntryLog, ResManager.loadKDString("消息标签", "MsgCenterPubAndSaveOp_2", "hr-hbss-opplugin", new Object[0]), ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]));

        // Reference fields are compared by id. logDatabaseItem then writes the referenced names,
        // not the ids, as before and after values.
        String publishbd = needSaveObj.getString("publishbd.id");
        String oldPublishbd = dbObj.getString("publishbd.id");
        logDatabaseItem(needSaveObj, dbObj, mdEntryLog, publishbd, oldPublishbd, ResManager.loadKDString("所属业务类型", "MsgCenterPubAndSaveOp_3", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "publishbd");

        DynamicObjectCollection subbusfieldCols = (DynamicObjectCollection) needSaveObj.get("subbusfield");
        // Reads the stored subscribable business-field ids straight from t_hbss_subbsifield for
        // this publisher. The id is appended as a number into the statement.
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fbasedataid as \"basedataid\" ")
                .append(" from t_hbss_subbsifield")
                .append(" where fid = (").append(needSaveObj.get("id")).append(')');
        // The handler turns each result row's basedataid into a string and returns them in query
        // order.
        List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null,
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> extendDatalist = new ArrayList<>(16);
                        while (rs.next()) {
                            extendDatalist.add(rs.getString("basedataid"));
                        }
                        return extendDatalist;
                    }
                });

        HRBaseServiceHelper businessHelper = new HRBaseServiceHelper("hbss_bussinessfield");
        QFilter qfFilter = new QFilter("id", "in", ids);
        // Resolves the stored ids to names; their order follows this query's results.
        DynamicObject[] cols = businessHelper.query("name", new QFilter[]{qfFilter});

        // Joins the names with commas and drops the trailing one. For example, names X and Y give
        // "X,Y"; no names give "".
        StringBuilder oldO = new StringBuilder();
        for (DynamicObject col : cols) {
            oldO.append(col.get("name")).append(',');
        }
        String oldSub = "";
        if (oldO.length() > 0 ) {
            oldSub = oldO.substring(0, oldO.length() - 1);
        }

        StringBuilder newO = new StringBuilder();
        // The new side is built the same way from the form's multi-select rows, reading each
        // fbasedataid's name.
        for (DynamicObject dynamicObject : subbusfieldCols) {
            newO.append(((DynamicObject) dynamicObject.get("fbasedataid")).getString("name")).append(',');
        }
        String newSub = "";
        if (newO.length() > 0) {
            newSub = newO.substring(0, newO.length() - 1);
        }

        // The joined strings are compared as wholes, so the row is logged whenever the two name
        // lists differ as text.
        if (!StringUtils.equals(oldSub, newSub)) {
            logTextItem(newSub, oldSub, mdEntryLog, ResManager.loadKDString("可订阅业务类型", "MsgCenterPubAndSaveOp_17", "hr-hbss-opplugin", new Object[0]),
                    ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]));
        }

        String actioncloud = needSaveObj.getString("actioncloud.id");
        String oldActioncloud = dbObj.getString("actioncloud.id");
        logDatabaseItem(needSaveObj, dbObj, mdEntryLog, actioncloud, oldActioncloud, ResManager.loadKDString("所属业务云", "MsgCenterPubAndSaveOp_15", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "actioncloud");

        String actionapp = needSaveObj.getString("actionapp.id");
        String oldActionapp = dbObj.getString("actionapp.id");
        logDatabaseItem(needSaveObj, dbObj, mdEntryLog, actionapp, oldActionapp, ResManager.loadKDString("所属应用", "MsgCenterPubAndSaveOp_16", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "actionapp");

        String action = needSaveObj.getString("actiontype.id");
        String oldAction = dbObj.getString("actiontype.id");
        logDatabaseItem(needSaveObj, dbObj, mdEntryLog, action, oldAction, ResManager.loadKDString("活动", "MsgCenterPubAndSaveOp_4", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "actiontype");

        String description = needSaveObj.getString("description");
        String oldDescription = dbObj.getString("description");
        logTextItem(description, oldDescription, mdEntryLog, ResManager.loadKDString("描述", "MsgCenterPubAndSaveOp_5", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]));

        String issubscribe = needSaveObj.getString("issubscribe");
        String oldIssubscribe = dbObj.getString("issubscribe");
        // issubscribe is stored as a code; logIssubItem turns both codes into display text.
        logIssubItem(mdEntryLog, issubscribe, oldIssubscribe);

        String puber = needSaveObj.getString("puber.id");
        String oldPuber = dbObj.getString("puber.id");
        logDatabaseItem(needSaveObj, dbObj, mdEntryLog, puber, oldPuber, ResManager.loadKDString("发布人", "MsgCenterPubAndSaveOp_6", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "puber");

        String msgprobo = needSaveObj.getString("msgprobo");
        String oldMsgprobo = dbObj.getString("msgprobo");
        // msgprobo is compared by its raw value, and its names are looked up separately in
        // hbss_msgprobo.
        logDatabaseItemMsgprobo(needSaveObj, dbObj, mdEntryLog, msgprobo, oldMsgprobo, ResManager.loadKDString("消息产生业务对象", "MsgCenterPubAndSaveOp_7", "hr-hbss-opplugin", new Object[0]),
                ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]), "msgprobo");

        DynamicObjectCollection apiLogEntryentity = log.getDynamicObjectCollection("apilogentryentity");
        // A save that changed neither header fields nor API rows writes no log at all.
        if (mdEntryLog.size() == 0 && apiLogEntryentity.size() == 0) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
        serviceHelper.saveOne(log);
    }

    /**
     * Renames every subscriber record linked to this publisher and saves them in one batch. With
     * no subscribers, an empty array is saved.
     */
    private void modifyMsgNameBySub(long pubId, String name) {
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
        QFilter subQfFilter = new QFilter("msgpublisher", "=", pubId);
        DynamicObject[] result = subServiceHelper.query(new QFilter[]{subQfFilter});
        for (DynamicObject dynamicObject : result) {
            dynamicObject.set("name", name);
        }
        subServiceHelper.save(result);
    }

    /**
     * Maps the codes "1", "2" and "3" to localized labels. Any other code, null included, is
     * logged as a null label.
     */
    private void logIssubItem(DynamicObjectCollection mdEntryLog, String issubscribe, String oldIssubscribe) {
        if (!HRStringUtils.equals(issubscribe, oldIssubscribe)) {
            Map<String, String> valMap = Maps.newHashMap();
            valMap.put("1", ResManager.loadKDString("不可取消", "MsgCenterPubAndSaveOp_9", "hr-hbss-opplugin", new Object[0]));
            valMap.put("2", ResManager.loadKDString("可取消，取消无提示", "MsgCenterPubAndSaveOp_10", "hr-hbss-opplugin", new Object[0]));
            valMap.put("3", ResManager.loadKDString("可取消，取消需提示", "MsgCenterPubAndSaveOp_11", "hr-hbss-opplugin", new Object[0]));
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set("modifyitem", ResManager.loadKDString("消息基本信息", "MsgCenterPubAndSaveOp_1", "hr-hbss-opplugin", new Object[0]));
            entryItem.set("modifyfield", ResManager.loadKDString("是否可取消订阅", "MsgCenterPubAndSaveOp_12", "hr-hbss-opplugin", new Object[0]));
            entryItem.set("beforemodify", valMap.get(oldIssubscribe));
            entryItem.set("aftermodify", valMap.get(issubscribe));
        }
    }

    /**
     * Adds a row only when the values differ, storing the raw old and new strings under the given
     * item and field labels.
     */
    private void logTextItem(String newVal, String oldVal, DynamicObjectCollection mdEntryLog, String field, String item) {
        if (!HRStringUtils.equals(newVal, oldVal)) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set("modifyitem", item);
            entryItem.set("modifyfield", field);
            entryItem.set("beforemodify", oldVal);
            entryItem.set("aftermodify", newVal);
        }
    }

    /**
     * newVal and oldVal are used only to detect a change. The logged values are the ".name" of the
     * referenced object on each side.
     */
    private void logDatabaseItem(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog, String newVal, String oldVal, String field, String item, String key) {
        if (!HRStringUtils.equals(newVal, oldVal)) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set("modifyitem", item);
            entryItem.set("modifyfield", field);
            entryItem.set("beforemodify", dbObj.getString(key + ".name"));
            entryItem.set("aftermodify", needSaveObj.getString(key + ".name"));
        }
    }

    /**
     * Uses two queries to look up each side's name in hbss_msgprobo by the raw field value, then
     * logs those names.
     */
    private void logDatabaseItemMsgprobo(DynamicObject needSaveObj, DynamicObject dbObj, DynamicObjectCollection mdEntryLog, String newVal, String oldVal, String field, String item, String key) {
        if (!HRStringUtils.equals(newVal, oldVal)) {
            DynamicObjectType entryType = mdEntryLog.getDynamicObjectType();
            DynamicObject entryItem = new DynamicObject(entryType);
            mdEntryLog.add(entryItem);
            entryItem.set("modifyitem", item);
            entryItem.set("modifyfield", field);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgprobo");
            QFilter filter = new QFilter("id", "=", dbObj.getString(key));
            DynamicObject result = helper.queryOne(new QFilter[]{filter});
            entryItem.set("beforemodify", result.get("name"));
            QFilter afilter = new QFilter("id", "=", needSaveObj.getString(key));
            DynamicObject aResult = helper.queryOne(new QFilter[]{afilter});
            entryItem.set("aftermodify", aResult.get("name"));
        }
    }
}
