/*
 * Keeps organization view schemas and organization structure rows in step with business-unit
 * control architectures and business-unit rows, and creates base organizations in bos_org. Each
 * public write runs its work through call, which turns a RuntimeException into a failed
 * OrgApiResult carrying the exception message, so callers read the outcome from results instead of
 * catching. A view's id is the architecture's id, so saveOrgViewSchema runs before structures that
 * reference that view are added. Structures are added only through addStructure, which skips a
 * view/org pair that already exists. Removal, creation and update run call once per org, so one
 * failure does not stop the others, and each outcome is written onto that org's OrgParam.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper.STRUCTURE_HELPER;
import static kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper.VIEW_HELPER;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务单元管控架构与组织视图方案、组织结构的同步
 */
public class BosOrgServiceHelper {
    // 根组织，新建视图的顶层组织
    private static final long ROOT_ORG_ID = 100000L;
    // 人事视图编号，业务单元主列表的组织所在视图
    private static final String HR_VIEW_NUMBER = "11";
    /**
     * Helper for base organizations, used to check number uniqueness, create new orgs and rename
     * existing ones.
     */
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("bos_org");

    /**
     * 创建或更新管控架构对应的视图，视图中没有根组织时加入根组织
     */
    public static OrgApiResult syncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, List<OrgParam> orgParamList) {
        // The view is saved first so that it exists before the root org's structure refers to its
        // id. If the save throws, the root org is not added and nothing is appended to
        // orgParamList.
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            // The architecture's number is used as the view number because saveOrgViewSchema
            // copies that number onto the view. The root org gets parent 0 and is enabled.
            orgParamList.add(addStructure(hrBuCaDy.getLong("id"), hrBuCaDy.getString("number"), ROOT_ORG_ID, 0L, "1"));
        });
    }

    /**
     * 创建或更新管控架构对应的视图，并把组织结构（按层级升序）复制到该视图
     */
    public static OrgApiResult batchSyncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, DynamicObject[] bosOrgStructures, List<OrgParam> orgParamList) {
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            // Structures are written into the architecture's view in the caller's order, and no
            // parent check is made here. The returned OrgParam carries the source row's
            // view.number as its duty, not the new view's number.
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
        // The OrgApiResult from call is turned into an OperationResult: success flag and error
        // message are copied across.
        OperationResult result = new OperationResult();
        OrgApiResult orgApiResult = call(() -> {
            // View ids are the architecture ids, because a view's id is its architecture's id. An
            // id that has no view simply matches no row.
            Object[] viewIds = Arrays.stream(hrBuCaDys).map(hrBuCaDy -> hrBuCaDy.getLong("id")).toArray();
            DynamicObject[] views = VIEW_HELPER.query("id,enable", new QFilter[] {new QFilter("id", "in", viewIds)});
            // Enable is stored as the string "1" or "0", not as a boolean.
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
        // Steps run in order: view, disable, enable, re-parent, then add. A throw at any step
        // leaves the later steps undone, and params already appended to resultOrgParams stay
        // there.
        return call(() -> {
            saveOrgViewSchema(hrBuCaDy);
            setStructureEnable(disableStructures, "0");
            setStructureEnable(enableStructures, "1");
            for (OrgParam orgParam : updateOrgParams) {
                // The structure is found by view number, which OrgParam carries in its duty field,
                // and by org id. The new parent is set without checking that it is in the view.
                DynamicObject structure = STRUCTURE_HELPER.queryOne("id,parent", new QFilter[] {new QFilter("view.number", "=", orgParam.getDuty()),
                        new QFilter("org", "=", orgParam.getId())});
                structure.set("parent", orgParam.getParentId());
                STRUCTURE_HELPER.saveOne(structure);
                // Success is set only after the save, because a failure throws out of call before
                // this point.
                orgParam.setSuccess(true);
                resultOrgParams.add(orgParam);
            }
            for (OrgParam orgParam : addOrgParams) {
                // The view is looked up by number for each added org, and its id is passed to
                // addStructure.
                DynamicObject view = VIEW_HELPER.queryOne("id", new QFilter[] {new QFilter("number", "=", orgParam.getDuty())});
                resultOrgParams.add(addStructure(view.getLong("id"), orgParam.getDuty(), orgParam.getId(), orgParam.getParentId(), "1"));
            }
        });
    }

    /**
     * 组装组织参数：组织、视图编号、上级组织和操作类型
     */
    public static OrgParam assembleUpdateOrgParam(long orgId, String viewNumber, long parentOrgId, OperationType operationType) {
        // Throughout this class the OrgParam duty field holds the view number, not a duty.
        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgId);
        orgParam.setDuty(viewNumber);
        orgParam.setParentId(parentOrgId);
        orgParam.setOpType(operationType);
        return orgParam;
    }

    /**
     * 启用、禁用组织结构，或把组织结构的上级改为内存中的上级
     */
    public static OrgApiResult updateOrgUnit(DynamicObject[] bosOrgStructures, OperationType operationType) {
        return call(() -> {
            // Only update re-parents. Any other type, including null, goes to the else branch, and
            // only enableDuty enables; every other value disables.
            if (OperationType.update.equals(operationType)) {
                for (DynamicObject structure : bosOrgStructures) {
                    updateStructureParent(structure.getLong("id"), getParentOrgId(structure));
                }
            } else {
                setStructureEnable(Arrays.asList(bosOrgStructures), OperationType.enableDuty.equals(operationType) ? "1" : "0");
            }
        });
    }

    /**
     * 按顺序（上级在前）把组织加入视图，调整已存在组织结构的上级，并启用给定的组织结构
     */
    public static OrgApiResult saveOrUpdateOrgUnit(List<OrgParam> addOrgParams, DynamicObject[] bosOrgStructures,
                                                   List<DynamicObject> enableStructures, List<OrgParam> resultOrgParams) {
        return call(() -> {
            // getViewIdByNumberId returns 0 for an unknown number, and the parent check then looks
            // in view 0. The parent must already be in the view, so a parent must come before its
            // children in addOrgParams. For example, B under A needs A's structure to exist
            // already or to be added earlier in the list.
            for (OrgParam orgParam : addOrgParams) {
                long viewId = HRBUExtServiceHelper.getViewIdByNumberId(orgParam.getDuty());
                checkParentInView(viewId, orgParam.getParentId());
                resultOrgParams.add(addStructure(viewId, orgParam.getDuty(), orgParam.getId(), orgParam.getParentId(), "1"));
            }
            // Re-parenting runs after the adds, so a parent added in the first loop passes the
            // check in updateStructureParent.
            for (DynamicObject structure : bosOrgStructures) {
                updateStructureParent(structure.getLong("id"), getParentOrgId(structure));
            }
            setStructureEnable(enableStructures, "1");
        });
    }

    /**
     * 业务单元扩展行（editname）在视图中的组织结构id；视图编号为空时取行的viewnumber
     */
    public static List<Long> getBosOrgStructureIds(DynamicObject[] hrBuViewExtDys, String viewNumber) {
        // Rows whose org has no structure in the view are skipped, so the result can be shorter
        // than the input and positions need not line up.
        List<Long> structureIds = new ArrayList<>();
        for (DynamicObject hrBuViewExtDy : hrBuViewExtDys) {
            DynamicObject structure = HRBUExtServiceHelper.getBosOrgStructByBosOrg(getViewNumber(hrBuViewExtDy, viewNumber),
                    hrBuViewExtDy.getLong("editname"));
            if (structure != null) {
                structureIds.add(structure.getLong("id"));
            }
        }
        return structureIds;
    }

    /**
     * 把组织移出视图，每个组织一个结果参数；仍有不一并移出的下级时不移出
     * @param isViewExt true为业务单元扩展行（editname），false为业务单元主列表行（bosorg）
     */
    public static OrgApiResult delHRViewOrgUnit(List<OrgParam> orgParamList, DynamicObject[] dys, String viewNumber, boolean isViewExt) {
        List<OrgParam> orgParams = new ArrayList<>();
        for (DynamicObject dy : dys) {
            // Each param gets parent 0 and a null operation type; only its org id and view number
            // are used.
            orgParams.add(assembleUpdateOrgParam(dy.getLong(isViewExt ? "editname" : "bosorg"), getViewNumber(dy, viewNumber), 0L, null));
        }
        // Keys have the form "viewNumber!orgId". A child whose key is in this set is being removed
        // in the same call, so it does not block its parent. For example, removing A and its child
        // B in view "11" gives keys "11!A" and "11!B", and A may be deleted before B.
        Set<String> removeKeys = orgParams.stream().map(orgParam -> orgParam.getDuty() + "!" + orgParam.getId()).collect(Collectors.toSet());
        OrgApiResult result = new OrgApiResult();
        for (OrgParam orgParam : orgParams) {
            // Each org runs in its own call, so a blocked org does not stop the removal of the
            // others.
            OrgApiResult orgResult = call(() -> {
                DynamicObject structure = HRBUExtServiceHelper.getBosOrgStructByBosOrg(orgParam.getDuty(), orgParam.getId());
                // An org that is not in the view counts as success.
                if (structure == null) {
                    return;
                }
                // Direct children are those structures in the same view whose parent is this org.
                // Only the org field is read.
                for (DynamicObject child : STRUCTURE_HELPER.queryOriginalArray("org", new QFilter[] {new QFilter("view", "=", structure.getLong("view.id")),
                        new QFilter("parent", "=", orgParam.getId())})) {
                    if (!removeKeys.contains(orgParam.getDuty() + "!" + child.getString("org"))) {
                        throw new IllegalStateException("组织存在下级，不能移出视图：" + orgParam.getId());
                    }
                }
                STRUCTURE_HELPER.delete(new Object[] {structure.getLong("id")});
            });
            orgParam.setSuccess(orgResult.isSuccess());
            orgParam.setMsg(orgResult.getErrorMsg());
            // Only failures change the overall result, and its message is that of the last org
            // that failed.
            if (!orgResult.isSuccess()) {
                result.setSuccess(false);
                result.setErrorMsg(orgResult.getErrorMsg());
            }
        }
        // All params are appended, the failed ones as well as the successful ones.
        orgParamList.addAll(orgParams);
        return result;
    }

    /**
     * 组装把业务单元扩展行的组织（editname）加入视图的参数，上级为editparent
     */
    public static OrgParam assembleOrgParamByHrBuViewExtDy(DynamicObject hrBuViewExtDy) {
        // The view number is left null, so it must be set on the param before addNewHRUnit or
        // addStructure looks up the view by it.
        return assembleUpdateOrgParam(hrBuViewExtDy.getLong("editname.id"), null, hrBuViewExtDy.getLong("editparent.id"), OperationType.addDuty);
    }

    /**
     * 组装新建业务单元组织的参数：组织id取业务单元id，加入人事视图；组织建成后由调用方关联到业务单元
     */
    public static List<OrgParam> assembleOrgParamByHrBuViewExtDy(DynamicObject[] hrBuDys) {
        List<OrgParam> orgParams = new ArrayList<>();
        for (DynamicObject hrBuDy : hrBuDys) {
            // The new org's id is the business unit's own id, and the org goes into the HR view
            // under editparent.
            OrgParam orgParam = assembleUpdateOrgParam(hrBuDy.getLong("id"), HR_VIEW_NUMBER, hrBuDy.getLong("editparent.id"), OperationType.addDuty);
            // addNewHRUnit reads the name and number from the param when it creates the org.
            orgParam.setName(hrBuDy.getString("editname"));
            orgParam.setNumber(hrBuDy.getString("editnumber"));
            orgParams.add(orgParam);
        }
        return orgParams;
    }

    /**
     * 新建组织并加入参数的视图，结果写回每个参数；编码已被其他组织使用时不新建
     */
    public static void addNewHRUnit(List<OrgParam> orgParams) {
        for (OrgParam orgParam : orgParams) {
            OrgApiResult orgResult = call(() -> {
                // The number is checked against every bos_org row. Each org is saved before the
                // next param is checked, so if two params in one list share a number, the second
                // one fails.
                if (ORG_HELPER.queryOne("id", new QFilter[] {new QFilter("number", "=", orgParam.getNumber())}) != null) {
                    throw new IllegalStateException("组织编码已存在：" + orgParam.getNumber());
                }
                long viewId = HRBUExtServiceHelper.getViewIdByNumberId(orgParam.getDuty());
                // The parent is checked before the org is saved, so a missing parent leaves no new
                // bos_org row behind.
                checkParentInView(viewId, orgParam.getParentId());
                DynamicObject org = ORG_HELPER.generateEmptyDynamicObject();
                org.set("id", orgParam.getId());
                org.set("name", orgParam.getName());
                org.set("number", orgParam.getNumber());
                ORG_HELPER.saveOne(org);
                // The OrgParam returned here is discarded; the outcome is recorded on the input
                // param.
                addStructure(viewId, orgParam.getDuty(), orgParam.getId(), orgParam.getParentId(), "1");
            });
            orgParam.setSuccess(orgResult.isSuccess());
            orgParam.setMsg(orgResult.getErrorMsg());
        }
    }

    /**
     * 为一个业务单元新建组织
     */
    public static List<OrgParam> saveOrgUnit(DynamicObject hrBuDy) {
        // The returned list holds a single param carrying the outcome of the creation.
        List<OrgParam> orgParams = assembleOrgParamByHrBuViewExtDy(new DynamicObject[] {hrBuDy});
        addNewHRUnit(orgParams);
        return orgParams;
    }

    /**
     * 更新业务单元的组织：主列表行同步名称、编码，并调整组织在视图中的上级
     * @param isViewExt true为业务单元扩展行（editname），false为业务单元主列表行（bosorg）
     */
    public static List<OrgParam> updateViewUnit(DynamicObject[] dys, String viewNumber, boolean isViewExt) {
        List<OrgParam> orgParams = new ArrayList<>();
        for (DynamicObject dy : dys) {
            // viewNumber is used as given, with no fallback to the row's viewnumber as in
            // delHRViewOrgUnit.
            OrgParam orgParam = assembleUpdateOrgParam(dy.getLong(isViewExt ? "editname" : "bosorg"), viewNumber, dy.getLong("editparent.id"), OperationType.update);
            OrgApiResult orgResult = call(() -> {
                DynamicObject structure = HRBUExtServiceHelper.getBosOrgStructByBosOrg(viewNumber, orgParam.getId());
                if (structure == null) {
                    throw new IllegalStateException("组织不在视图中：" + orgParam.getId());
                }
                // Only main-list rows rename and renumber the base org; extension rows only change
                // their parent.
                if (!isViewExt) {
                    DynamicObject org = ORG_HELPER.loadSingle(orgParam.getId());
                    org.set("name", dy.getString("editname"));
                    org.set("number", dy.getString("editnumber"));
                    ORG_HELPER.saveOne(org);
                }
                // The parent is changed only if it differs, and the new parent must be in the
                // structure's own view.
                updateStructureParent(structure.getLong("id"), orgParam.getParentId());
            });
            orgParam.setSuccess(orgResult.isSuccess());
            orgParam.setMsg(orgResult.getErrorMsg());
            orgParams.add(orgParam);
        }
        return orgParams;
    }

    /**
     * 视图编号为空时取行的viewnumber
     */
    private static String getViewNumber(DynamicObject dy, String viewNumber) {
        // A null or empty viewNumber means the row's own viewnumber is used. For example, a call
        // with "" on a row whose viewnumber is "11" returns "11".
        return viewNumber == null || viewNumber.isEmpty() ? dy.getString("viewnumber") : viewNumber;
    }

    /**
     * 组织结构的上级：内存中设置的上级对象优先，否则取parent.id
     */
    private static long getParentOrgId(DynamicObject structure) {
        // When parent was set in memory to an object, the parent field is read; a flat query row
        // is read through parent.id instead.
        return structure.getLong(structure.get("parent") instanceof DynamicObject ? "parent" : "parent.id");
    }

    /**
     * 上级改变时调整组织结构的上级，新上级须在同一视图中
     */
    private static void updateStructureParent(long structureId, long parentOrgId) {
        DynamicObject structure = STRUCTURE_HELPER.loadSingle(structureId);
        // If the parent is unchanged, the parent check and the save are skipped.
        if (structure.getLong("parent.id") != parentOrgId) {
            checkParentInView(structure.getLong("view.id"), parentOrgId);
            structure.set("parent", parentOrgId);
            STRUCTURE_HELPER.saveOne(structure);
        }
    }

    /**
     * 上级组织须已在视图中
     */
    private static void checkParentInView(long viewId, long parentOrgId) {
        // Any structure row for the parent in the view passes, enabled or disabled.
        if (STRUCTURE_HELPER.queryOne("id", new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", parentOrgId)}) == null) {
            throw new IllegalStateException("上级组织不在视图中：" + parentOrgId);
        }
    }

    /**
     * 视图id即管控架构id，视图编号和名称取自管控架构
     */
    private static void saveOrgViewSchema(DynamicObject hrBuCaDy) {
        // The view is loaded by the architecture id. If none exists, a new one is created with
        // that id, and number and name are overwritten on every call.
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
        // If the view/org pair already exists, its parent and enable flag are left as they are,
        // yet the returned param still reports the given parent and success.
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
        // The rows are queried fresh by id, so only the enable field is rewritten, whatever else
        // the passed objects hold in memory.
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
            // Only RuntimeException is turned into a failed result; an Error still propagates to
            // the caller.
            work.run();
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setErrorMsg(e.getMessage());
        }
        return result;
    }
}
