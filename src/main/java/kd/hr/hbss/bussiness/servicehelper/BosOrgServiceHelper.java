package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper.STRUCTURE_HELPER;
import static kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper.VIEW_HELPER;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;

/**
 * 业务单元管控架构与组织视图方案、组织结构的同步
 */
public class BosOrgServiceHelper {
    // 根组织，新建视图的顶层组织
    private static final long ROOT_ORG_ID = 100000L;

    /**
     * 创建或更新管控架构对应的视图，视图中没有根组织时加入根组织
     */
    public static OrgApiResult syncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, List<OrgParam> orgParamList) {
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            orgParamList.add(addStructure(hrBuCaDy.getLong("id"), hrBuCaDy.getString("number"), ROOT_ORG_ID, 0L, "1"));
        });
    }

    /**
     * 创建或更新管控架构对应的视图，并把组织结构（按层级升序）复制到该视图
     */
    public static OrgApiResult batchSyncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, DynamicObject[] bosOrgStructures, List<OrgParam> orgParamList) {
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            for (DynamicObject structure : bosOrgStructures) {
                orgParamList.add(addStructure(hrBuCaDy.getLong("id"), structure.getString("view.number"), structure.getLong("org.id"),
                        structure.getLong("parent.id"), structure.getString("enable")));
            }
        });
    }

    /**
     * 更新管控架构对应视图的编码和名称
     */
    public static OrgApiResult updateOrgViewSchema(DynamicObject hrBuCaDy) {
        return call(() -> saveOrgViewSchema(hrBuCaDy));
    }

    /**
     * 启用或禁用管控架构对应的视图
     */
    public static OperationResult enableOrgViewSchema(DynamicObject[] hrBuCaDys, boolean enable) {
        OperationResult result = new OperationResult();
        OrgApiResult orgApiResult = call(() -> {
            Object[] viewIds = Arrays.stream(hrBuCaDys).map(hrBuCaDy -> hrBuCaDy.getLong("id")).toArray();
            DynamicObject[] views = VIEW_HELPER.query("id,enable", new QFilter[] {new QFilter("id", "in", viewIds)});
            Arrays.stream(views).forEach(view -> view.set("enable", enable ? "1" : "0"));
            VIEW_HELPER.save(views);
        });
        result.setSuccess(orgApiResult.isSuccess());
        result.setMessage(orgApiResult.getErrorMsg());
        return result;
    }

    /**
     * 按对比结果同步视图的组织结构：禁用、启用、调整上级、新增
     */
    public static OrgApiResult batchSyncHROrg(List<DynamicObject> disableStructures, List<DynamicObject> enableStructures,
                                              List<OrgParam> updateOrgParams, List<OrgParam> addOrgParams,
                                              DynamicObject hrBuCaDy, List<OrgParam> resultOrgParams) {
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            setStructureEnable(disableStructures, "0");
            setStructureEnable(enableStructures, "1");
            for (OrgParam orgParam : updateOrgParams) {
                DynamicObject structure = STRUCTURE_HELPER.queryOne("id,parent", new QFilter[] {new QFilter("view.number", "=", orgParam.getDuty()),
                        new QFilter("org", "=", orgParam.getId())});
                structure.set("parent", orgParam.getParentId());
                STRUCTURE_HELPER.saveOne(structure);
                orgParam.setSuccess(true);
                resultOrgParams.add(orgParam);
            }
            for (OrgParam orgParam : addOrgParams) {
                DynamicObject view = VIEW_HELPER.queryOne("id", new QFilter[] {new QFilter("number", "=", orgParam.getDuty())});
                resultOrgParams.add(addStructure(view.getLong("id"), orgParam.getDuty(), orgParam.getId(), orgParam.getParentId(), "1"));
            }
        });
    }

    /**
     * 组装组织参数：组织、视图编号、上级组织和操作类型
     */
    public static OrgParam assembleUpdateOrgParam(long orgId, String viewNumber, long parentOrgId, OperationType operationType) {
        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgId);
        orgParam.setDuty(viewNumber);
        orgParam.setParentId(parentOrgId);
        orgParam.setOpType(operationType);
        return orgParam;
    }

    /**
     * 视图id即管控架构id，视图编号和名称取自管控架构
     */
    private static void saveOrgViewSchema(DynamicObject hrBuCaDy) {
        DynamicObject view = VIEW_HELPER.loadSingle(hrBuCaDy.getLong("id"));
        if (view == null) {
            view = VIEW_HELPER.generateEmptyDynamicObject();
            view.set("id", hrBuCaDy.getLong("id"));
        }
        view.set("number", hrBuCaDy.getString("number"));
        view.set("name", hrBuCaDy.getString("name"));
        VIEW_HELPER.saveOne(view);
    }

    /**
     * 在视图中加入组织，已存在时不重复加入
     */
    private static OrgParam addStructure(long viewId, String viewNumber, long orgId, long parentOrgId, String enable) {
        QFilter[] filters = new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", orgId)};
        if (STRUCTURE_HELPER.queryOne("id", filters) == null) {
            DynamicObject structure = STRUCTURE_HELPER.generateEmptyDynamicObject();
            structure.set("view", viewId);
            structure.set("org", orgId);
            structure.set("parent", parentOrgId);
            structure.set("enable", enable);
            STRUCTURE_HELPER.saveOne(structure);
        }
        OrgParam orgParam = assembleUpdateOrgParam(orgId, viewNumber, parentOrgId, OperationType.addDuty);
        orgParam.setSuccess(true);
        return orgParam;
    }

    /**
     * 设置组织结构的启用状态
     */
    private static void setStructureEnable(List<DynamicObject> structures, String enable) {
        Object[] structureIds = structures.stream().map(structure -> structure.getLong("id")).toArray();
        DynamicObject[] stored = STRUCTURE_HELPER.query("id,enable", new QFilter[] {new QFilter("id", "in", structureIds)});
        Arrays.stream(stored).forEach(structure -> structure.set("enable", enable));
        STRUCTURE_HELPER.save(stored);
    }

    /**
     * 执行组织服务调用，异常作为失败结果返回
     */
    private static OrgApiResult call(Runnable work) {
        OrgApiResult result = new OrgApiResult();
        try {
            work.run();
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setErrorMsg(e.getMessage());
        }
        return result;
    }
}
