/*
 * Checks report-relation records of the hbss_reportingrelation entity on enable, save and disable,
 * after the inherited validation has run. On enable it first flags rows whose own role or parent
 * role is not enabled. It then narrows the entity set to the rows that may be enabled and hands
 * that set back through setDataEntities, so the operation continues with those rows. On save it
 * rejects an enabled record when another enabled record with the same role and reporting type is
 * stored. On disable it rejects relations whose role create type is "2" and whose reporting type
 * id is 1010.
 */
package kd.hr.hbss.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 汇报关系面板的数据操作校验插件
 * 
 */
public class ReportRelationEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // The inherited validation runs before the operation-specific checks below.
        super.validate();
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if ("enable".equals(operationKey)) {
            // 启用操作校验
            checkWorkRoleIsEnable(datas);
            // Runs after the role-status check, which only adds messages; the returned array
            // replaces the set of entities the enable operation goes on with.
            ExtendedDataEntity[] newdatas = checkSameReportType(datas);
            this.setDataEntities(newdatas);
        } else if ("save".equals(operationKey)) {
            // 保存操作校验
            checkSameTypeFromEnble(datas);
        } else if ("disable".equals(operationKey)) {
            // 停用
            canDisable(datas);
        }

    }

    /**
     * 检查工作角色是否已启用
     */
    private void checkWorkRoleIsEnable(ExtendedDataEntity[] datas) {

        // 反填数据
        List<Long> reportRelIds = new ArrayList<>(datas.length);
        // Lets each queried row be matched back to its selected entity by id, whatever order the
        // query returns.
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject reportRel = dataEntity.getDataEntity();
            Long reportRelId = reportRel.getLong("id");
            reportRelIds.add(reportRelId);
            // 反填数据
            dataMap.put(reportRelId, dataEntity);
        }
        // 查询工作角色的状态，并提示错误信息
        QFilter idFilter = new QFilter("id", "in", reportRelIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        // Only id, role and parent are selected; the name and enable values below are read through
        // those two references.
        DynamicObject[] dys = serviceHelper.query("id,role,parent", new QFilter[] {idFilter});

        for (DynamicObject dyc : dys) {
            // 当前角色
            String roleName = dyc.getString("role.name");
            String roleStatus = dyc.getString("role.enable");
            // 上级角色
            String parentRoleName = dyc.getString("parent.name");
            String parentRoleStatus = dyc.getString("parent.enable");
            // 获取填装数据对象
            ExtendedDataEntity data = dataMap.get(dyc.getLong("id"));
            // Status "0" and "2" both count as not enabled; any other value, including null,
            // passes. Role and parent are checked separately, so one row can get two fatal errors.
            if (HRStringUtils.equals("0", roleStatus) || HRStringUtils.equals("2", roleStatus)) {
                this.addFatalErrorMessage(data, String.format(ResManager
                    .loadKDString("工作角色【%s】未启用，请启用后再试！", "ReportRelationEnableValidator_5", "hrmp-hbss-opplugin", new Object[0]), roleName));

            }
            if (HRStringUtils.equals("0", parentRoleStatus) || HRStringUtils.equals("2", parentRoleStatus)) {
                this.addFatalErrorMessage(data, String.format(ResManager
                    .loadKDString("上级角色【%s】未启用，请启用后再试！", "ReportRelationEnableValidator_6", "hrmp-hbss-opplugin", new Object[0]), parentRoleName));
            }

        }
    }

    /**
     * 检查同角色同汇报类型是否已有启用的数据
     */
    private boolean hasEnabled(DynamicObject dynamicObject) {

        // Loads every enabled record that shares this record's role and reporting type, which can
        // include the record itself.
        DynamicObjectCollection dys = getEnabledData(dynamicObject);
        long id = dynamicObject.getLong("id");
        // Example: one enabled row whose id equals this record's id means the record is the only
        // enabled one, giving false; two rows, or one row with a different id, give true.
        if (dys == null) {
            // 没有启用的数据
            return false;
        } else if (dys.size() == 0) {
            // 没有启用的数据
            return false;
        } else if (dys.size() == 1 && dys.get(0).getLong("id") == id) {
            // 数据只有当前的数据且被启用则没有其它启用数据
            return false;
        }
        // 有已启用的数据
        return true;
    }

    /**
     * 对于岗位角色的行政汇报关系不可禁用
     */
    private void canDisable(ExtendedDataEntity[] datas) {

        // 反填数据
        List<Long> reportIds = new ArrayList<>(datas.length);
        // Same id-to-entity pairing as in the enable check, so the disable error lands on the
        // selected row.
        Map<Long, ExtendedDataEntity> reportDataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject reportRel = dataEntity.getDataEntity();
            Long reportId = reportRel.getLong("id");
            reportIds.add(reportId);
            reportDataMap.put(reportId, dataEntity);
        }
        DynamicObject[] reportInfos = getReportInfo(reportIds);
        for (DynamicObject reportInfo : reportInfos) {
            String roleType = reportInfo.getString("role.createtype");
            Long reportingtype = reportInfo.getLong("reportingtype.id");
            Long reportId = reportInfo.getLong("id");
            // Both conditions must hold: create type "2" and reporting type id 1010, the id being
            // compared as text.
            if (HRStringUtils.equals(roleType, "2") && HRStringUtils.equals(reportingtype.toString(), "1010")) {
                String message = ResManager.loadKDString("岗位角色的行政汇报关系不可禁用", "ReportRelationEnableValidator_0", "hrmp-hbss-opplugin",
                    new Object[0]);
                // Added with addErrorMessage, not the fatal variant used by the enable and save
                // checks.
                addErrorMessage(reportDataMap.get(reportId), message);
            }
        }

    }

    /**
     * 根据汇报关系id查询出汇报关系所属角色的创建类型以及汇报类型
     */
    private DynamicObject[] getReportInfo(List<Long> ids) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter idFilter = new QFilter("id", "in", ids);
        // Selects only the three fields canDisable reads.
        return serviceHelper.query("id, role.createtype, reportingtype.id", new QFilter[] {idFilter});
    }

    /**
     * 根据数据查询同角色同汇报类型当前是否已有启用的数据
     */
    private DynamicObjectCollection getEnabledData(DynamicObject dynamicObject) {

        long id = dynamicObject.getLong("id");
        QFilter filter = new QFilter("id", "=", id);
        // Role and reporting type are read from the stored record by id, not from the object
        // passed in, so the lookup reflects what is saved.
        DynamicObject currentDy = QueryServiceHelper.queryOne("hbss_reportingrelation", "role.id,parent.id,reportingtype.id",
            new QFilter[] {filter});
        long roleId = currentDy.getLong("role.id");
        long typeId = currentDy.getLong("reportingtype.id");
        QFilter filter1 = new QFilter("role", "=", roleId);
        QFilter filter3 = new QFilter("reportingtype", "=", typeId);
        // Only records whose enable value is "1" count as enabled.
        QFilter filter4 = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query("hbss_reportingrelation", "id,enable",
            new QFilter[] {filter1, filter3, filter4});
    }

    /**
     * 启用时检查同角色同汇报类型是否已有启用.同时批量启用保存时重新定义数据源
     */
    private ExtendedDataEntity[] checkSameReportType(ExtendedDataEntity[] datas) {
        Map<Long, ExtendedDataEntity> dataMaps = new HashMap<>(datas.length);
        // Sized to the input and filled from the front with accepted rows only; any slots after
        // the last accepted row stay null.
        ExtendedDataEntity[] newDatas = new ExtendedDataEntity[datas.length];
        Long[] relIds = new Long[datas.length];
        int cunt = 0;
        for (ExtendedDataEntity dataEntity : datas) {
            Long relId = dataEntity.getDataEntity().getLong("id");
            relIds[cunt++] = relId;
            dataMaps.put(relId, dataEntity);
        }
        // 批量检验
        DynamicObject[] reportRels = getReportRelByIds(relIds);
        // The counter is reused and now indexes accepted rows in newDatas.
        cunt = 0;
        for (DynamicObject reportRel : reportRels) {
            Long relId = reportRel.getLong("id");
            String roleName = reportRel.getString("role.name");
            String reporType = reportRel.getString("reportingtype.name");
            // Three cases: a record whose role and type already have another enabled record is
            // left out without a message; if another selected record shares its role and type, it
            // gets an error and is left out; otherwise it is kept. Example: selecting A and B,
            // both role R and type T, with none enabled, gives both an error and keeps neither.
            if (!hasEnabled(reportRel)) {
                if (hasSameTypeFromUnEnabl(reportRel, reportRels)) {
                    this.addErrorMessage(dataMaps.get(relId), roleName
                        + ResManager.loadKDString(" 有多条 ", "ReportRelationEnableValidator_3", "hrmp-hbss-opplugin", new Object[0]) + reporType
                        + ResManager.loadKDString(" 汇报类型的数据，请手动确认要启用的数据", "ReportRelationEnableValidator_4", "hrmp-hbss-opplugin", new Object[0]));
                } else {
                    newDatas[cunt++] = dataMaps.get(relId);
                }

            }
        }
        return newDatas;
    }

    /**
     * 根据id批量查询汇报关系
     */
    private DynamicObject[] getReportRelByIds(Long[] relIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter idFilters = new QFilter("id", "in", relIds);
        // hasEnabled and hasSameTypeFromUnEnabl read id, role.id and reportingtype.id from these
        // rows.
        return serviceHelper.query("role.id,role.name,parent.id,reportingtype.id, reportingtype.name", new QFilter[] {idFilters});
    }

    /**
     * 批量启用数据本次启用中是否有同角色同汇报类型的多条数据
     */
    private boolean hasSameTypeFromUnEnabl(DynamicObject reportRel, DynamicObject[] reportRels) {
        // Compares role id and reporting type id across the whole batch and skips the record
        // itself by id, so a batch of one returns false.
        Long roleId = reportRel.getLong("role.id");
        Long reportTypeId = reportRel.getLong("reportingtype.id");
        Long reportId = reportRel.getLong("id");
        for (DynamicObject report : reportRels) {
            Long otherRoleId = report.getLong("role.id");
            Long otherReportTypeId = report.getLong("reportingtype.id");
            Long otherReportId = report.getLong("id");
            // Matches rows with the same role and reporting type but a different id.
            if (!reportId.equals(otherReportId) && roleId.equals(otherRoleId) && reportTypeId.equals(otherReportTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存启用的数据时，检查同角色同汇报类型是否已有其它启用的数据
     */
    private void checkSameTypeFromEnble(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject reportRel = dataEntity.getDataEntity();
            Long reportRelId = reportRel.getLong("id");
            // A null or 0 id marks a record not yet stored, which has no stored duplicates to
            // compare against.
            if (reportRelId == null || reportRelId.equals(0L)) {
                // 本次新增的数据则停止后面的操作
                continue;
            }
            Long roleId = reportRel.getLong("role.id");
            Long reportType = reportRel.getLong("reportingtype.id");
            // Excludes the record itself so that re-saving an already enabled record does not
            // collide with its own stored copy.
            QFilter idFilter = new QFilter("id", "!=", reportRelId);
            QFilter roleFilter = new QFilter("role", "=", roleId);
            QFilter typeFilter = new QFilter("reportingtype", "=", reportType);
            QFilter enableFIlter = new QFilter("enable", "=", "1");
            String enable = reportRel.getString("enable");
            // Only records saved as enabled ("1") are checked; others pass without a query.
            if (HRStringUtils.equals(enable, "1")) {
                // 同角色同汇报类型且为启用的数据
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
                // One query per row; any match adds a fatal error to that row.
                DynamicObject[] results = serviceHelper.query("id", new QFilter[] {idFilter, roleFilter, typeFilter, enableFIlter});
                if (results.length > 0) {
                    // 同角色同汇报类型已有启用的数据
                    String roleName = reportRel.getString("role.name");
                    String reportTypeName = reportRel.getString("reportingtype.name");
                    this.addFatalErrorMessage(dataEntity, roleName + ResManager
                        .loadKDString(":该角色已有启用的 ", "ReportRelationEnableValidator_1", "hrmp-hbss-opplugin", new Object[0]) + reportTypeName + ResManager.loadKDString(" 汇报类型的数据！", "ReportRelationEnableValidator_2", "hrmp-hbss-opplugin", new Object[0]));
                }
            } else {
                continue;
            }
        }
    }
}
