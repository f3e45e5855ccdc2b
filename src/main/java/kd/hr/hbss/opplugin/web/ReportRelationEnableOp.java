/*
 * Controls how reporting relations in hbss_reportingrelation are enabled, disabled and
 * re-versioned. On enable, it checks each relation's role for an enabled relation of the same
 * reporting type. A conflict raises a confirmation, which either disables the old relations or
 * drops the conflicting rows, and the remaining rows get their enable date stamped. On disable, it
 * stamps the disable date. On a save whose change flag is "1", it copies the stored version into a
 * new disabled history row.
 */
package kd.hr.hbss.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.validator.ReportRelationEnableValidator;

/**
 * @Description 汇报关系 启用前，如果原角色在此汇报类型下汇报关系已经存在，提示是否关闭原汇报关系
 */
public class ReportRelationEnableOp extends HRDataBaseOp {

    /**
     * A field on the edited record; the value "1" on save asks for the stored version to be
     * archived before the edit is kept.
     */
    private static final String EDIT_DATA_CHANGE_FLAG = "flag";

    /**
     * The key under which this operation's confirmation answer is stored and looked up; it is also
     * the sponsor of the interaction exception that is thrown.
     */
    private static final String INTERACTION_SPONORE = "kd.hr.hbss.opplugin.web.ReportRelationEnableOp";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReportRelationEnableValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] dys = e.getDataEntities();
        // Only the versioning branch reads this first entity; the enable and disable branches use
        // the whole array.
        DynamicObject data = dys[0];
        // One timestamp serves as both the archived row's disable date and the edited record's new
        // enable date, so the two versions meet at the same instant.
        Date nowDate = new Date();

        //    判断启用的汇报关系角色上同类型的汇报关系是否已启用
        if("enable".equals(operationKey)){
            // The entity list may shrink to the conflict-free subset. Dates are written only for
            // the rows that go on.
            DynamicObject[] enableDys = judgementEnableReportingRel(dys);
            e.setDataEntities(enableDys);
            writeInEnableOrDisableDate(enableDys, operationKey);
        }

        // 禁用动作写入禁用日期
        if("disable".equals(operationKey)){
            writeInEnableOrDisableDate(dys, operationKey);
        }

        // 在更新版本
        if("save".equals(operationKey) && "1".equals(data.get(EDIT_DATA_CHANGE_FLAG))){
            QFilter filter = new QFilter("id", "=", data.get("id"));
            // A record with no stored row has no earlier version to archive, so the save goes on
            // unchanged.
            DynamicObjectCollection reportRels = QueryServiceHelper.query("hbss_reportingrelation", "createtype", new QFilter[]{filter});
            if(reportRels == null || reportRels.size() == 0){
                return;
            }
            // A fresh object of the same entity type holds the archived version, and no id is
            // copied onto it from the stored row.
            DynamicObject reportRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_reportingrelation"));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
            // The stored values are read, not those on the entity being saved, so the history row
            // keeps the version as it was before this edit.
            DynamicObject dy = serviceHelper.queryOne("role,company,reportingtype,adminorg,enabledate,parent,parentadmin,parentcompany," +
                    "position,parentposition,createtype,enable,disabledate,virtualteam,parentvirtualteam,creator,createtime," +
                    "modifier,modifytime,enabler,disabler,description", new QFilter[]{filter});
            reportRel.set("role", dy.get("role"));
            reportRel.set("company", dy.get("company"));
            reportRel.set("reportingtype", dy.get("reportingtype"));
            reportRel.set("adminorg", dy.get("adminorg"));
            reportRel.set("enabledate", dy.get("enabledate"));
            reportRel.set("disabledate", nowDate);
            reportRel.set("parent", dy.get("parent"));
            reportRel.set("parentadmin",dy.get("parentadmin"));
            reportRel.set("parentcompany",dy.get("parentcompany"));
            reportRel.set("position", dy.get("position"));
            reportRel.set("parentposition", dy.get("parentposition"));
            // 原版本另存为禁用的历史记录
            reportRel.set("enable", "0");
            reportRel.set("createtype", dy.get("createtype"));
            serviceHelper.saveOne(reportRel);
            data.set("enabledate", nowDate);
            e.setDataEntities(dys);
        }
    }

    /**
     * Writes dates straight onto the stored rows found by id, separately from the entities the
     * operation itself saves. Enable sets the enable date to now and clears the disable date, and
     * disable sets only the disable date. Any other key loads the rows and writes them back
     * unchanged.
     */
    private void writeInEnableOrDisableDate(DynamicObject[] dys, String operationKey) {
        List<Long> reportRelIds = new ArrayList<Long>(dys.length);
        Date nowDate = new Date();
        for(DynamicObject dyc : dys){
            Long reportRelId = dyc.getLong("id");
            reportRelIds.add(reportRelId);
        }
        QFilter idFilter = new QFilter("id", "in", reportRelIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        DynamicObject[] reportRelInfos = serviceHelper.query("id,enabledate,disabledate", new QFilter[]{idFilter});
        // 启用动作写入启用日期
        if("enable".equals(operationKey)){
            for (DynamicObject reportRelInfo : reportRelInfos) {
                reportRelInfo.set("enabledate", nowDate);
                reportRelInfo.set("disabledate", null);
            }
        }
        // 禁用动作写入禁用日期
        if("disable".equals(operationKey)){
            for (DynamicObject reportRelInfo : reportRelInfos) {
                reportRelInfo.set("disabledate", nowDate);
            }
        }
        serviceHelper.update(reportRelInfos);
    }

    /**
     * A relation conflicts when an enabled relation with the same role and reporting type already
     * exists. If there are conflicts, the user is asked. "Yes" disables the existing ones and
     * keeps every entity. Any other answer returns only the non-conflicting rows.
     */
    private DynamicObject[] judgementEnableReportingRel(DynamicObject[] dys) {
        List<Long> reportRelIds = new ArrayList<Long>(dys.length);
        for(DynamicObject dyc : dys){
            Long reportRelId = dyc.getLong("id");
            reportRelIds.add(reportRelId);
        }
        QFilter idFilter = new QFilter("id", "in", reportRelIds);
        // 查询当前操作的汇报关系信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        DynamicObject[] reportRelInfos = serviceHelper.query("id, role.id, role.name, parent.id, reportingtype.id, reportingtype.name, enable", new QFilter[]{idFilter});

        List<Long> roleIds = new ArrayList<Long>(reportRelInfos.length);
        for (DynamicObject reportRelInfo : reportRelInfos){
            Long roleId = reportRelInfo.getLong("role.id");
            roleIds.add(roleId);
        }

        // Fetches every enabled relation of these roles across all reporting types; the type is
        // matched in memory below.
        DynamicObject[] enabledReportingRelDates = getEnabledData(roleIds);

        DynamicObjectCollection disableReportingRelColl = new DynamicObjectCollection();
        // Both arrays are sized for the worst case and filled from the front, and the counters
        // mark how many slots are in use.
        DynamicObject[] successReportingRels = new DynamicObject[dys.length];
        DynamicObject[] faildReportingRels = new DynamicObject[dys.length];
        int successCunt = 0;
        int faildCunt = 0;
        Date nowDate = new Date();

        for(DynamicObject reportRelInfo : reportRelInfos){
            Long roleId = reportRelInfo.getLong("role.id");
            Long reportingTypeId = reportRelInfo.getLong("reportingtype.id");
            Boolean success = Boolean.TRUE;
            //  判断要启用的角色是否已有同类型汇报关系已启用
            for(DynamicObject enabledReportingRel : enabledReportingRelDates){
                Long enabledRoelId = enabledReportingRel.getLong("role.id");
                Long enabledReportingTypeId = enabledReportingRel.getLong("reportingtype.id");
                // 已启用 将该汇报关系禁用
                if(roleId.equals(enabledRoelId) && reportingTypeId.equals(enabledReportingTypeId)){
                    enabledReportingRel.set("enable", "0");
                    enabledReportingRel.set("disabledate", nowDate);
                    disableReportingRelColl.add(enabledReportingRel);
                    success = Boolean.FALSE;
                }
            }
            // 启用成功的汇报关系
            if(success){
                // The rows kept here are the queried objects, not the original entities, so a
                // partial result carries only the fields loaded above. In the example, any answer
                // other than Yes returns just [B].
                successReportingRels[successCunt++] = reportRelInfo;
            } else {
                faildReportingRels[faildCunt++] = reportRelInfo;
            }
        }
        // When there are no conflicts, no dialog is shown and all entities go on.
        if(faildCunt > 0){
            Boolean result = showInteractionMessage(faildReportingRels);
            // result 选是 则同时处理启用成功和启用失败的汇报关系
            if(result){
                // The queued old relations are saved as disabled only on "Yes", and the original
                // entities are then returned whole.
                serviceHelper.save(disableReportingRelColl);
                return dys;
            }else{
                // result 选否 则仅处理启用成功的汇报关系
                return Arrays.copyOf(successReportingRels, successCunt);
            }
        }
        return dys;
    }

    /**
     * Loads every enabled relation whose role is in the list, with the ids needed for matching and
     * the disable date that may be written later.
     */
    private DynamicObject[] getEnabledData(List<Long> roleIds) {
        QFilter filter1 = new QFilter("role", "in", roleIds);
        QFilter filter4 = new QFilter("enable", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        return serviceHelper.query("id, enable, role.id, parent.id, reportingtype.id,disabledate", new QFilter[]{filter1, filter4});
    }

    /**
     * When no answer is recorded under the sponsor key, it builds a warning that lists each
     * conflicting role and reporting type, then throws KDInteractionException. When the
     * interactionconfirmresult option variable holds an answer, "Yes" returns true and any other
     * answer returns false.
     */
    private boolean showInteractionMessage(DynamicObject[] faildReportingRels) {
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if(confirmResult.getResults().containsKey(INTERACTION_SPONORE)){
            String result = confirmResult.getResults().get(INTERACTION_SPONORE);
            if("Yes".equals(result)){
                return true;
            } else {
                return false;
            }
        }else {
            StringBuilder errorMessage = new StringBuilder();
            for(DynamicObject reportRelInfo : faildReportingRels){
                // 数组中未填充的位置为null
                if(reportRelInfo != null){
                    String reportTypeName = reportRelInfo.getString("reportingtype.name");
                    String roleName = reportRelInfo.getString("role.name");
                    errorMessage.append(String.format(ResManager.loadKDString("【%s】已有【%s】类型汇报关系", "ReportRelationEnableOp_1", "hrmp-hbss-opplugin", new Object[0]), roleName, reportTypeName));
                    errorMessage.append("\r\n");
                }
            }
            errorMessage.append(ResManager.loadKDString("启用后将会覆盖原有的汇报关系", "ReportRelationEnableOp_2", "hrmp-hbss-opplugin", new Object[0]));
            InteractionContext interactionContext = new InteractionContext();
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(errorMessage.toString());
            errorInfo.setLevel(ErrorLevel.Warning);
            interactionContext.addOperateInfo(errorInfo);
            // Throwing, not returning, is what stops the operation so the confirmation can be
            // shown, and the date stamping after the check does not run on this pass.
            throw new KDInteractionException(INTERACTION_SPONORE, interactionContext);
        }
    }
}
