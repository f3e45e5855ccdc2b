/*
 * Guards work-role records on save, enable and disable after the inherited validation runs. Save
 * rejects a name already used by another role of the same administrative org, and blocks turning
 * an enabled main-in-charge role into a non-main one. Enable rejects roles whose administrative
 * org status is "0" or "2". Disable rejects roles for which PersonRoleRelServiceHelper still
 * returns person ids. Each rejection clears the entity's bill number before adding its message.
 */
package kd.hr.hbss.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;

/**
 * 
 * @Description 工作角色启用插件
 */
public class WorkRolesEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // 保存校验
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            // Save and disable check row by row, while enable loads the org status of all selected
            // roles in one batch.
            for (ExtendedDataEntity data : datas) {
                // 主负责人不能保存成非主负责，并且已启用的时候
                checkMainChargeAndEnable(data);
            }
        } else if (HRStringUtils.equals(operationKey, "enable")) {
            // 启用前校验
            isCanEnable(datas);
        } else if (HRStringUtils.equals(operationKey, "disable")) {
            for (ExtendedDataEntity data : datas) {
                // 禁用前校验
                isCanDisable(data);
            }
        }
    }

    /*
     * 启用中的主负责人角色无法修改为非主负责人
     */
    private void checkMainChargeAndEnable(ExtendedDataEntity data) {
        DynamicObject dyc = data.getDataEntity();
        // 保存的工作角色信息
        Long roleId = dyc.getLong("id");
        String name = dyc.getString("name");
        Long orgId = dyc.getLong("adminorg.id");
        // 本行政组织下的工作角色
        DynamicObject[] roles = WorkRolesServiceHelper.getAllRoleByOrgId(orgId);
        // 检查保存时的工作角色是否存在同行政组织同名的工作角色
        for (DynamicObject role : roles) {
            String roleName = role.getString("name");
            Long id = role.getLong("id");
            // The role itself can be among the org's stored roles, hence the id test. Example:
            // saving a new role "X" (id 0) where role 7 is named "X" fails; editing role 7 as "X"
            // matches only itself and passes.
            if (HRStringUtils.equals(roleName, name) && !id.equals(roleId)) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, ResManager
                    .loadKDString("当前行政组织下已存在相同名称的工作角色，请修改！", "WorkRolesEnableValidator_0", "hrmp-hbss-opplugin", new Object[0]));
                // Stops at the first duplicate so the row gets a single message.
                break;
            }
        }

        // 已存在的角色：启用中的主负责人角色不可改为非主负责人
        if (roleId != null && roleId != 0) {
            DynamicObject role = WorkRolesServiceHelper.getRoleByRoleId(roleId);
            boolean mainCharge = role.getBoolean("mainpeoincharge");
            String enable = role.getString("enable");
            // Compares the stored state with the incoming one: only a stored main-in-charge role
            // that is enabled ("1") and arrives with mainpeoincharge false is rejected, with a
            // non-fatal error.
            if (mainCharge && HRStringUtils.equals(enable, "1") && !dyc.getBoolean("mainpeoincharge")) {
                data.setBillNo(null);
                this.addErrorMessage(data, ResManager
                    .loadKDString("启用中的主负责人角色不可更改为非主负责人！", "WorkRolesEnableValidator_1", "hrmp-hbss-opplugin", new Object[0]));
            }
            return;
        }

    }

    /**
     * 检查岗位对应的工作角色的所属行政组织的启用情况：行政组织已启用的情况下岗位角色才能启用
     */
    private void isCanEnable(ExtendedDataEntity[] datas) {

        // 反填数据
        List<Long> roleIds = new ArrayList<>(datas.length);
        // Maps role id to its selected entity so that the batch result can be matched back to the
        // right row.
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject dyc = data.getDataEntity();
            Long roleId = dyc.getLong("id");
            roleIds.add(roleId);
            dataMap.put(roleId, data);
        }
        // 行政组织的启用状态，0：禁用 2：未启用
        DynamicObject[] roleInfos = WorkRolesServiceHelper.getInfoByRoleId(roleIds);
        for (DynamicObject roleInfo : roleInfos) {
            Long roleId = roleInfo.getLong("id");
            String enable = roleInfo.getString("adminorg.enable");
            ExtendedDataEntity data = dataMap.get(roleId);
            DynamicObject dyc = data.getDataEntity();
            // Only "0" and "2" are rejected, each with its own message prefixed by the role
            // number; any other status passes.
            if (HRStringUtils.equals(enable, "0")) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, dyc.getString("number") + ResManager
                    .loadKDString(": 工作角色所属行政组织已禁用，所选角色不可启用", "WorkRolesEnableValidator_2", "hrmp-hbss-opplugin", new Object[0]));
            } else if (HRStringUtils.equals(enable, "2")) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, dyc.getString("number") + ResManager
                    .loadKDString(": 工作角色所属行政组织未启用，所选角色不可启用", "WorkRolesEnableValidator_4", "hrmp-hbss-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 禁用前校验：岗位角色无生效中的人员任职
     * 
     */
    private void isCanDisable(ExtendedDataEntity data) {

        DynamicObject dyc = data.getDataEntity();
        // 保存的工作角色信息
        Long roleId = dyc.getLong("id");
        List<Long> persons = PersonRoleRelServiceHelper.getPersonIdsByRoleId(roleId);
        // Any returned person id blocks the disable; an empty list lets it proceed.
        if (persons.size() > 0) {
            data.setBillNo(null);
            this.addFatalErrorMessage(data, dyc.getString("number") + ResManager
                .loadKDString(": 工作角色下有生效中的人员，所选角色不能禁用", "WorkRolesEnableValidator_3", "hrmp-hbss-opplugin", new Object[0]));
        }
    }
}
