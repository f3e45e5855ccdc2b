/*
 * Guards and maintains work roles during save, enable, disable and delete. Before the transaction,
 * enable and save check the main person-in-charge flag. If another role already holds it, a
 * warning is thrown as a KDInteractionException, and the user's answer, read back from the
 * "interactionconfirmresult" option on re-submit, decides whether the old holder loses the flag.
 * Inside the transaction each operation key is routed to a WorkRolesServiceHelper call that
 * creates, enables, disables or deletes the role's reporting relation. Both prompts throw and look
 * up under the single INTERACTION_SPONORE key, so a stored answer is returned by whichever prompt
 * runs on the re-submit.
 */
package kd.hr.hbss.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;
import kd.hr.hbss.common.constants.WorkRoleConstants;
import kd.hr.hbss.opplugin.validator.WorkRolesEnableValidator;

/**
 * @Description 工作角色，禁用、启用、删除、新增
 */
public class WorkRolesEnableOp extends HRDataBaseOp {
    /**
     * Sponsor key under which prompts are thrown and answers are later looked up in the
     * confirm-result map; the throw and the lookup must use the same value.
     */
    private static final String INTERACTION_SPONORE = "kd.hr.hbss.opplugin.web.WorkRolesEnableOp";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 忽略汇报关系里的校验，删除需要单独处理
        this.getOption().setVariableValue("ignorerefentityids", "hbss_reportingrelation");
        // The work role validator is registered after the base validators added by super.
        e.addValidator(new WorkRolesEnableValidator());
    }

    /**
     * 启用、保存前的主负责人判断
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Lower-cased so the key comparisons below match regardless of the case the operation key
        // arrives in.
        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] dys = e.getDataEntities();
        if ("enable".equals(operationKey)) {
            // 启用前的主负责人判断
            DynamicObject[] successRoles = judjementMainChargeBeforeEnable(dys);
            // Replacing the entities narrows the enable to the roles returned, so on a "No" answer
            // the roles that would take over the main flag are dropped while the rest still
            // enable.
            e.setDataEntities(successRoles);
        } else if ("save".equals(operationKey)) {
            // 保存前判断启用的负责人主负责人是否为本人，不是弹出提示信息，选择后保存
            e.cancel = !judjementMainChargeBeforeSave(dys);
        }
    }

    /**
     * 保存、启用、禁用、删除时维护汇报关系
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] dys = e.getDataEntities();
        if ("save".equals(operationKey)) {
            // 保存创建汇报关系，保存前判断该角色有无汇报关系
            createReportingRelation(dys);
        } else if ("enable".equals(operationKey)) {
            //  启用汇报关系
            enableReportingRelation(dys);
        } else if ("disable".equals(operationKey)) {
            //  禁用汇报关系
            e.setCancelOperation(!disableReportingRelation(dys));
        } else if ("delete".equals(operationKey)) {
            // 删除汇报关系
            deleteReportingRelation(dys);
        }
    }

    /**
     * 启用汇报关系
     *
     * @param dys
     */
    private void enableReportingRelation(DynamicObject[] dys) {
        // Ids are collected first so the enable runs as one batch call.
        List<Long> roleIds = new ArrayList<>(dys.length);
        for (DynamicObject role : dys) {
            Long roleId = role.getLong("id");
            roleIds.add(roleId);
        }
        WorkRolesServiceHelper.batchEnableReportingRelation(roleIds);
    }

    /**
     * 禁用汇报关系
     *
     * @param dys
     */
    private boolean disableReportingRelation(DynamicObject[] dys) {
        HashMap<String, String> allRoleNameMap;
        List<Long> roleIds = new ArrayList<>(dys.length);
        for (DynamicObject dyc : dys) {
            Long roleId = dyc.getLong("id");
            roleIds.add(roleId);
        }
        // Each key is shown as a role name in the prompt and its value as that role's subordinate
        // names; an empty map means no prompt is needed and the disable goes ahead.
        allRoleNameMap = WorkRolesServiceHelper.getSubRoleOfNowWorkRole(roleIds);
        if (allRoleNameMap.size() > 0) {
            // With no stored answer this throws and aborts the transaction, so the disable below
            // only runs on a re-submit. A "No" answer returns false and disables nothing.
            if (!showInteractiveMessage(allRoleNameMap)) {
                return false;
            }
        }
        // Reached when no subordinate exists or the stored answer is Yes.
        WorkRolesServiceHelper.batchDisableReportingRelation(roleIds);
        return true;

    }

    /**
     * 判定上级角色有没有下级角色
     *
     * @param allRoleNameMap
     * @return
     */
    private boolean showInteractiveMessage(HashMap<String, String> allRoleNameMap) {
        // Answers from a re-submitted operation arrive in this option, keyed by sponsor.
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);

        // A stored answer ends the prompt: only the exact string "Yes" counts as consent, and any
        // other value counts as refusal.
        if (confirmResult.getResults().containsKey(INTERACTION_SPONORE)) {
            String result = confirmResult.getResults().get(INTERACTION_SPONORE);
            if ("Yes".equals(result)) {
                return true;
            }
            return false;
        }
        InteractionContext interactionContext = new InteractionContext();
        StringBuilder message = new StringBuilder();

        StringBuilder roleMsg = new StringBuilder();

        Set<Map.Entry<String, String>> entrySet = allRoleNameMap.entrySet();
        for (java.util.Map.Entry<String, String> entry : entrySet) {
            String nowRoleName = entry.getKey();
            String subRoleName = entry.getValue();
            // Each entry adds one sentence; the substring drops the last character of the
            // subordinate-name string, so that string must be non-empty or substring throws.
            roleMsg.append(String.format(ResManager.loadKDString("角色【%s】已有汇报下级%s;", "WorkRolesEnableOp_3", "hrmp-hbss-opplugin"), nowRoleName, subRoleName.substring(0, subRoleName.length() - 1)));
        }

        // All per-role sentences are placed into the single warning message.
        message.append(String.format(ResManager.loadKDString("%s禁用后会同时禁用下级汇报关系", "WorkRolesEnableOp_2", "hrmp-hbss-opplugin"), roleMsg));

        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message.toString());
        errorInfo.setLevel(ErrorLevel.Warning);
        interactionContext.addOperateInfo(errorInfo);
        // Throwing aborts the current operation and hands the warning to the client, so on this
        // path the method never returns normally.
        throw new KDInteractionException(INTERACTION_SPONORE, interactionContext);
    }

    /**
     * 删除汇报关系
     *
     * @param dys
     */
    private void deleteReportingRelation(DynamicObject[] dys) {
        for (DynamicObject role : dys) {
            // Relations are deleted one role at a time inside the operation transaction.
            WorkRolesServiceHelper.deleteReportingRelation(role.getLong("id"));
        }
    }

    /**
     * 创建或更新角色的汇报关系
     *
     * @param dys
     */
    private void createReportingRelation(DynamicObject[] dys) {
        for (DynamicObject role : dys) {
            Long roleId = role.getLong("id");
            // getLong on a dotted path reads the id of the referenced parent role and admin org.
            Long parentRoleId = role.getLong("parentrole.id");
            Long orgId = role.getLong("adminorg.id");
            // Loaded before the existence check so it is ready for createNewReportingRelation
            // below.
            DynamicObject parentRole = WorkRolesServiceHelper.getRoleByRoleId(parentRoleId);
            // 查询是否存在汇报关系
            DynamicObject reportingRelation = WorkRolesServiceHelper.getReportingRelationByRoleId(roleId);
            if (reportingRelation != null) {
                // 如果存在，判断与本次选择的上级角色一不一致，如果一致，则结束处理，如果不一致，将原来的汇报关系禁用。
                Long parent = reportingRelation.getLong("parent.id");
                // An unchanged role keeps its relation, and the later roles in the same batch are
                // still handled.
                if (parent.equals(parentRoleId)) {
                    continue;
                }
                // The old relation is disabled rather than deleted, so changing the parent leaves
                // the disabled record in place next to the new one.
                reportingRelation.set("enable", "0");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
                serviceHelper.updateOne(reportingRelation);
            }
            // 创建新的汇报关系
            String enable = role.getString("enable");
            // The role's own enable value is passed along with its org and parent role.
            WorkRolesServiceHelper.createNewReportingRelation(role, orgId, parentRole, enable);
        }
    }

    /**
     * 当编辑保存时，工作角色的负责人为负责人角色，且该角色为启用时，判断是不是本人为主负责人
     *
     * @param dys
     * @return
     */
    private boolean judjementMainChargeBeforeSave(DynamicObject[] dys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        boolean result = true;
        for (DynamicObject dyc : dys) {
            Long workRoleId = (Long) dyc.get("id");
            boolean mainCharge = dyc.getBoolean("mainpeoincharge");
            String enable = dyc.getString("enable");
            Long roleType = dyc.getLong("roletype.id");
            // Only a role of the charge role type that claims the main flag and whose enable value
            // is "1" is checked; all others pass without a prompt.
            if (WorkRoleConstants.ROLETYPE_CHARGE.longValue() == roleType.longValue() && mainCharge && HRStringUtils.equals(enable, "1")) {
                DynamicObject mainChargeRole = WorkRolesServiceHelper.getMainChargeRoleByRoleId(workRoleId);
                // Continues only when a different role already holds the main flag.
                if (mainChargeRole != null && workRoleId != mainChargeRole.getLong("id")) {
                    // Throws on the first pass; on re-submit the stored answer is returned
                    // instead.
                    result = showInteractionMessage(new DynamicObject[]{dyc}, new DynamicObject[]{mainChargeRole});
                    if (result) {
                        // 原来的主负责人取消标记
                        mainChargeRole.set("mainpeoincharge", Boolean.FALSE);
                        serviceHelper.saveOne(mainChargeRole);
                    }
                }
            }
        }
        // The value returned is the answer from the last role that needed a prompt, or true when
        // none did; false cancels the save.
        return result;
    }

    /**
     * 启用前的主负责人判断，若为true，则判断当前角色有无主负责人，有则提交确认
     *
     * @param dys
     */
    private DynamicObject[] judjementMainChargeBeforeEnable(DynamicObject[] dys) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        // All three arrays are sized to the input. errorRoles and mainRoles share the index
        // errorCunt, so each conflicting role stays paired with the role that currently holds the
        // flag.
        DynamicObject[] errorRoles = new DynamicObject[dys.length];
        DynamicObject[] mainRoles = new DynamicObject[dys.length];
        DynamicObject[] successRoles = new DynamicObject[dys.length];
        int errorCunt = 0;
        int successCunt = 0;
        for (DynamicObject dyc : dys) {
            Long workRoleId = (Long) dyc.get("id");
            // The flag is read from the stored role, not from the incoming entity.
            DynamicObject workRole = WorkRolesServiceHelper.getRoleByRoleId(workRoleId);
            if (workRole.getBoolean("mainpeoincharge")) {
                DynamicObject mainChargeRole = WorkRolesServiceHelper.getMainChargeRoleByRoleId(workRoleId);
                if (mainChargeRole != null) {
                    // 已有主负责人角色时，取消其主负责人标记，待确认后保存
                    mainChargeRole.set("mainpeoincharge", Boolean.FALSE);
                    mainRoles[errorCunt] = mainChargeRole;
                    errorRoles[errorCunt++] = workRole;
                } else {
                    successRoles[successCunt++] = workRole;
                }
            } else {
                successRoles[successCunt++] = workRole;
            }
        }
        if (errorCunt == 0) {
            // With no conflict the original entities are returned unchanged.
            return dys;
        } else {
            // 只保留已填充的部分
            errorRoles = Arrays.copyOf(errorRoles, errorCunt);
            mainRoles = Arrays.copyOf(mainRoles, errorCunt);
            // Example: enabling A (main, another role holds the flag), B (not main) and C (main,
            // no holder) gives errorCunt 1 and successCunt 2. Yes saves A's rival and enables all
            // three; No enables only B and C.
            boolean result = showInteractionMessage(errorRoles, mainRoles);
            if (result) {
                serviceHelper.save(mainRoles);
                return dys;
            } else {
                // These are the reloaded copies from getRoleByRoleId, not the incoming entities.
                return Arrays.copyOf(successRoles, successCunt);
            }
        }
    }

    /**
     * 提示取消原来的主负责人标记
     *
     * @param errorRoles    当前数据
     * @param mainChargeRoles 当前主负责人
     * @return
     */
    private boolean showInteractionMessage(DynamicObject[] errorRoles, DynamicObject[] mainChargeRoles) {
        // Same lookup as showInteractiveMessage, under the same sponsor key.
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(INTERACTION_SPONORE)) {
            String result = confirmResult.getResults().get(INTERACTION_SPONORE);
            if ("Yes".equals(result)) {
                return true;
            }
            return false;
        }
        InteractionContext interactionContext = new InteractionContext();
        StringBuilder message = new StringBuilder();
        for (DynamicObject mainChargeRole : mainChargeRoles) {
            // Adds one sentence per current holder, naming it by its name field.
            message.append(ResManager.loadKDString("你正在操作的角色会替代", "WorkRolesEnableOp_0", "hrmp-hbss-opplugin")).append(mainChargeRole.getString("name")).append(ResManager.loadKDString("成为本组织的主负责人角色", "WorkRolesEnableOp_1", "hrmp-hbss-opplugin"));
        }
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(message.toString());
        errorInfo.setLevel(ErrorLevel.Warning);
        interactionContext.addOperateInfo(errorInfo);
        // Every first pass throws here; only a re-submit with a stored answer returns.
        throw new KDInteractionException(INTERACTION_SPONORE, interactionContext);
    }
}
