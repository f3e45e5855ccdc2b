/*
 * Syncs a business-unit control view scheme with the org structure tree of its new final parent
 * for the "doupdate" operation, handling only the first data entity. Before the transaction, it
 * calls the base org service. When syncstrategy is "1" or the final parent is unchanged, it only
 * updates the view schema. Otherwise it diffs the scheme's own tree and each child view's tree
 * against the new final parent's enabled nodes, then sends the disable, enable, reparent and add
 * lists in one batch sync call. That phase leaves extension records, add parameters and child
 * views in three instance fields, which the transaction phase reads to save descriptions, create
 * extension records and persist finalparent values. Any exception in the transaction phase marks
 * the transaction for rollback and cancels the operation.
 */
package kd.hr.hbss.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.BosOrgServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @DESC :业务单元管控方案同步策略更新操作
 */
public class HRBUCAUpdateOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(HRBUCAUpdateOp.class);
    /**
     * Extension records whose description the comparison changed in memory, saved later by
     * hrBuCaUpdate; it keeps its empty initial value unless the final parent changed.
     */
    private List<DynamicObject> waitForUpdateHrBuExtViewList = new ArrayList<>();
    /**
     * Add parameters for org nodes missing from a compared tree, each mapped to the new-tree
     * extension record whose description the created record copies, or to null; the current view's
     * additions come first, then each child view's in turn.
     */
    private Map<OrgParam, DynamicObject> waitForAddStructureForHrbuExtViewList = new LinkedHashMap<>();
    /**
     * Child views whose finalparent the comparison sets in memory; hrBuCaUpdate persists them at
     * the end of the transaction.
     */
    private DynamicObject[] childViewDys = new DynamicObject[0];
    /**
     * Runs before the transaction and talks only to the base org service; a failed call cancels
     * the operation through returnWithErrorMsg instead of throwing, and the shared fields are
     * filled only on the changed-final-parent path.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Lower-casing makes the operation key check case-insensitive.
        String operationKey = e.getOperationKey().toLowerCase();
        // 获取业务单元管控方案DY
        DynamicObject hrBuCaDy = e.getDataEntities()[0];
        // 如果不是更新操作，直接返回
        if (!"doupdate".equals(operationKey)) {
            return;
        }

        // 获取业务单元管控方案同步策略
        String syncStrategy = hrBuCaDy.getString("syncstrategy");
        // 同步策略为1时，只更新组织视图方案
        if ("1".equals(syncStrategy)) {
            // 调基础服务更新组织视图方案
            OrgApiResult orgApiResult = BosOrgServiceHelper.updateOrgViewSchema(hrBuCaDy);
            // 如果调用失败，直接提示错误信息并返回
            if (!orgApiResult.isSuccess()) {
                returnWithErrorMsg(e, orgApiResult.getErrorMsg());
            }
            return;
        }

        // 获取业务单元管控方案父策略
        DynamicObject parentViewDy = hrBuCaDy.getDynamicObject("parent");
        // 获取原最终父策略ID
        long oldFinalParentViewId = hrBuCaDy.getLong("finalparent");
        // 新的父策略ID
        long syncStrategyId = parentViewDy.getLong("id");
        // 新的最终策略ID 为父策略的最终父策略，如果父策略的最终父策略值为0,则直接取父策略ID
        long finalParentViewId = parentViewDy.getLong("finalparent");
        // A parent that is itself a root stores finalparent 0, so its own id becomes the final
        // parent: parent 200 with finalparent 0 gives 200, while parent 201 with finalparent 200
        // also gives 200.
        finalParentViewId = finalParentViewId == 0 ? syncStrategyId : finalParentViewId;
        // 如果最终父策略策略一致，则更新管控方案视图
        if (oldFinalParentViewId == finalParentViewId) {
            // 更新组织视图方案
            OrgApiResult orgApiResult = BosOrgServiceHelper.updateOrgViewSchema(hrBuCaDy);
            // 如果调用失败，直接提示错误信息并返回
            if (!orgApiResult.isSuccess()) {
                returnWithErrorMsg(e, orgApiResult.getErrorMsg());
            }
            return;
        } else {
            // 获取业务单元管控方案ID
            long viewId = hrBuCaDy.getLong("id");
            // 根据业务单元管控方案获取组织架构树，包含所有节点（启用和未启用）
            DynamicObject[] oldBosOrgStructures = HRBUExtServiceHelper.getAllBosOrgStructureByViewId(viewId, "desc");
            // 获取新的最终父策略的组织架构树，只包含启用节点
            DynamicObject[] newBosOrgStructures = HRBUExtServiceHelper.getEnableBosOrgStructureByViewId(finalParentViewId);
            // 如果原最终父策略为0，则按最终父策略为当前方案获取子策略
            // 如果原最终父策略有值，则从所有视图中按父策略获取当前方案的子策略
            if (oldFinalParentViewId == 0) {
                // Assigns the shared field so the transaction phase can persist the same child
                // view objects that the comparison mutates.
                childViewDys = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
            } else {
                List<DynamicObject> bosChildViewDyByParentViewId = new ArrayList<>();
                // The helper fills the passed list rather than returning one, so the list must
                // exist before the call.
                HRBUExtServiceHelper.getBosChildViewDyByParentViewId(HRBUExtServiceHelper.getAllViewDy(), viewId,
                        bosChildViewDyByParentViewId);
                childViewDys = bosChildViewDyByParentViewId.toArray(new DynamicObject[bosChildViewDyByParentViewId.size()]);
            }
            // 定义待禁用、待启用、待更新、待更新业务单元扩展信息、待添加行政组织等集合，用于存放后续需要执行的数据及对比后的数据
            // 初始容量为：组织架构树节点数与子策略数之积
            List<DynamicObject> waitForDisableStructureList = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length * childViewDys.length);
            List<DynamicObject> waitForEnableStructureList = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length * childViewDys.length);
            List<OrgParam> waitForUpdateStructureList = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length * childViewDys.length);
            waitForUpdateHrBuExtViewList = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length * childViewDys.length);
            // 使用LinkedHashMap保持插入顺序
            waitForAddStructureForHrbuExtViewList = new LinkedHashMap<>(newBosOrgStructures.length * childViewDys.length);

            // 将待比较的组织架构树与新的组织架构树进行对比，并将结果分别存放到各个集合中
            compareBosOrgStructureTreeWithChildView(viewId, finalParentViewId, oldBosOrgStructures, newBosOrgStructures,
                    childViewDys, waitForDisableStructureList, waitForEnableStructureList,
                    waitForUpdateStructureList, waitForUpdateHrBuExtViewList, waitForAddStructureForHrbuExtViewList);

            // 待添加的行政组织参数列表
            List<OrgParam> addOrgParams = new ArrayList<>(waitForAddStructureForHrbuExtViewList.keySet());
            // 初始容量为待禁用、待启用、待更新及待添加列表大小之和
            int initialCapacity = waitForDisableStructureList.size() + waitForEnableStructureList.size()
                    + waitForUpdateStructureList.size() + addOrgParams.size();
            // 接收调用结果的组织列表
            List<OrgParam> resultOrgParamList = Lists.newArrayListWithExpectedSize(initialCapacity);
            // 调用基础服务更新组织架构树
            OrgApiResult orgApiResult = BosOrgServiceHelper.batchSyncHROrg(waitForDisableStructureList, waitForEnableStructureList,
                    waitForUpdateStructureList, addOrgParams, hrBuCaDy, resultOrgParamList);
            // 如果调用失败，直接提示错误信息并返回
            if (!orgApiResult.isSuccess()) {
                returnWithErrorMsg(e, orgApiResult.getErrorMsg());
            }
        }
    }

    /**
     * Runs inside the operation transaction and reads the fields that
     * beforeExecuteOperationTransaction left on this instance.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] hrBuCaDys = e.getDataEntities();
        if (!"doupdate".equals(operationKey)) {
            return;
        }
        // The handle closes when the block ends; it is passed down so a failure can mark it for
        // rollback without throwing out of this method.
        try (TXHandle txHandle = TX.required()) {
            hrBuCaUpdate(e, hrBuCaDys[0], txHandle);
        }
    }

    /**
     * Writes the database side of the update from the fields filled before the transaction; every
     * step sits in one try block so any failure takes the single rollback path below.
     */
    private void hrBuCaUpdate(BeginOperationTransactionArgs e, DynamicObject hrBuCaDy, TXHandle txHandle) {
        // 原最终父策略ID
        long oldFinalParentViewId = hrBuCaDy.getLong("finalparent");
        try {
            // 获取业务单元管控方案同步策略
            String syncStrategy = hrBuCaDy.getString("syncstrategy");

            // 同步策略为1时，将父策略和最终父策略赋值为0
            if ("1".equals(syncStrategy)) {
                // Clearing parent and finalparent makes this view a root, which is why its
                // children are then given its own id as final parent.
                hrBuCaDy.set("parent", 0);
                hrBuCaDy.set("finalparent", 0);

                List<DynamicObject> bosChildViewDyList = new ArrayList<>();
                // Child views are found among all views by their parent link to this view, and the
                // helper fills the passed list.
                HRBUExtServiceHelper.getBosChildViewDyByParentViewId(HRBUExtServiceHelper.getAllViewDy(), hrBuCaDy.getLong("id"), bosChildViewDyList);
                for (DynamicObject dynamicObject : bosChildViewDyList) {
                    dynamicObject.set("finalparent", hrBuCaDy.getLong("id"));
                }
                // 更新子视图
                HRBUExtServiceHelper.updateHRBUCa(bosChildViewDyList.toArray(new DynamicObject[bosChildViewDyList.size()]));
                // 更新业务单元管控方案
                HRBUExtServiceHelper.updateHRBUCa(new DynamicObject[] { hrBuCaDy });
                // This return skips the extension work, which only the tree-diff path ever fills.
                return;
            }
            // 获取业务单元管控方案父策略
            DynamicObject parentViewDy = hrBuCaDy.getDynamicObject("parent");
            // 最新的父策略ID
            long syncStrategyId = parentViewDy.getLong("id");
            // 获取父策略的最终父策略ID
            long finalParentViewId = parentViewDy.getLong("finalparent");
            // 最新的最终父策略ID，如果最终父策略为0,则为父策略
            finalParentViewId = finalParentViewId == 0 ? syncStrategyId : finalParentViewId;
            // 更新业务单元管控方案信息
            hrBuCaDy.set("finalparent", finalParentViewId);
            // When the final parent is unchanged, the scheme is saved here. The steps below then
            // run with the fields still holding their empty initial values, and the scheme is
            // saved again at the end.
            if (oldFinalParentViewId == finalParentViewId) {
                HRBUExtServiceHelper.updateHRBUCa(new DynamicObject[] { hrBuCaDy });
            }
            // 更新新策略下同名组织的扩展信息
            HRBUExtServiceHelper.updateHRBUExtView(waitForUpdateHrBuExtViewList
                    .toArray(new DynamicObject[waitForUpdateHrBuExtViewList.size()]));

            Set<OrgParam> orgParams = waitForAddStructureForHrbuExtViewList.keySet();
            List<DynamicObject> waitForAddHrBuViewExtList = Lists.newArrayListWithExpectedSize(orgParams.size());
            HRBaseServiceHelper hrBuViewExtHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
            // The key set is copied into a list so the loop below walks the additions in the map's
            // insertion order.
            List<OrgParam> addOrgParams = new ArrayList<>(orgParams);
            addOrgParams.forEach(orgParam -> {
                // Looks up the structure node for each added org by duty and org id; if the lookup
                // returns null, the getLong call throws and the catch below rolls back.
                DynamicObject bosOrgStructure = HRBUExtServiceHelper.getBosOrgStructByBosOrg(orgParam.getDuty(),
                        Long.valueOf(orgParam.getId()));
                long structureId = bosOrgStructure.getLong("id");
                DynamicObject hrBuViewExtDy = hrBuViewExtHelper.generateEmptyDynamicObject();
                // Each new extension record gets a fresh global id and is linked to the node found
                // above.
                hrBuViewExtDy.set("id", DBServiceHelper.genGlobalLongId());
                hrBuViewExtDy.set("bosorgstructure", structureId);
                //从待添加映射中获取对应的扩展信息，没有则描述为空字符串
                DynamicObject oldHrBuViewExtDy = waitForAddStructureForHrbuExtViewList.get(orgParam);
                // The description comes from the new-tree extension record captured during the
                // diff; an org without one gets an empty description.
                hrBuViewExtDy.set("description", oldHrBuViewExtDy == null ? "" : oldHrBuViewExtDy.getString(
                        "description"));
                waitForAddHrBuViewExtList.add(hrBuViewExtDy);
            });
            // 新增业务单元扩展信息
            HRBUExtServiceHelper.saveHRBUExtView(waitForAddHrBuViewExtList
                    .toArray(new DynamicObject[waitForAddHrBuViewExtList.size()]));

            // Persists the scheme's new finalparent; the child views saved next carry the value
            // set during the comparison.
            HRBUExtServiceHelper.updateHRBUCa(new DynamicObject[] { hrBuCaDy });
            HRBUExtServiceHelper.updateHRBUCa(childViewDys);
        } catch (Exception ex) {
            // Only the in-memory finalparent of the scheme is restored here; undoing database
            // writes relies on the transaction being marked for rollback.
            hrBuCaDy.set("finalparent", oldFinalParentViewId);
            logger.error("HRBUCAUpdate  exception:" + ExceptionUtils.getStackTrace(ex));
            // Sets the failed result and cancels the operation in addition to marking the
            // rollback.
            rollbackWithErrorMsg(e, txHandle, "HRBUCAUpdate  exception:" + ex.getMessage());
            // 用于通知框架本次的事务已被标记为回滚，即使没有抛出异常，但最终事务还是回滚。
            txHandle.markRollback();
        }

    }

    /**
     * 根据行政组织树查询已存在的业务单元扩展信息
     *
     * @param bosOrgStructures 行政组织树
     * @return 业务单元扩展信息Dy map，key为组织架构树节点ID，value为业务单元扩展
     */
    private Map<Long, DynamicObject> getHrBuExtViewDyMaps(DynamicObject[] bosOrgStructures) {
        // Ids are collected as strings in a set, so duplicate node ids are queried once.
        Set<String> bosOrgStructureIdList = Sets.newHashSetWithExpectedSize(bosOrgStructures.length);
        for (DynamicObject bosOrgStructure : bosOrgStructures) {
            bosOrgStructureIdList.add(bosOrgStructure.getString("id"));
        }
        DynamicObject[] hrBuExtViews = HRBUExtServiceHelper.getHRBUExtViewByBosOrgStructureId(bosOrgStructureIdList);
        Map<Long, DynamicObject> hrBuExtViewsMap = Maps.newHashMapWithExpectedSize(hrBuExtViews.length);
        for (DynamicObject hrBuExtView : hrBuExtViews) {
            // Keyed by the linked node id as a long; if two extension records share a node, the
            // later one replaces the earlier.
            hrBuExtViewsMap.put(hrBuExtView.getLong("bosorgstructure.id"), hrBuExtView);
        }
        return hrBuExtViewsMap;
    }

    /**
     * 比较组织架构树与子策略下的组织架构树
     *
     * @param viewId                                   当前策略ID
     * @param finalParentViewId                        最新的最终父策略ID
     * @param oldBosOrgStructures                      待比较的组织架构树
     * @param newBosOrgStructures                      新的组织架构树
     * @param childViewDys                             子策略DYs
     * @param waitForDisableStructureList              待禁用的组织架构树列表
     * @param waitForEnableStructureList               待启用的组织架构树列表
     * @param waitForUpdateStructureList               待更新的组织列表
     * @param waitForUpdateHrBuExtViewList             待更新的业务单元扩展信息列表
     * @param waitForAddStructureForHrBuExtViewList    待添加行政组织列表
     */
    private void compareBosOrgStructureTreeWithChildView(long viewId, long finalParentViewId, DynamicObject[] oldBosOrgStructures,
                                                         DynamicObject[] newBosOrgStructures, DynamicObject[] childViewDys,
                                                         List<DynamicObject> waitForDisableStructureList,
                                                         List<DynamicObject> waitForEnableStructureList,
                                                         List<OrgParam> waitForUpdateStructureList,
                                                         List<DynamicObject> waitForUpdateHrBuExtViewList,
                                                         Map<OrgParam, DynamicObject> waitForAddStructureForHrBuExtViewList) {
        // 获取新组织架构树的业务单元扩展信息map
        Map<Long, DynamicObject> newHrBuExtViewDyMap = getHrBuExtViewDyMaps(newBosOrgStructures);

        // 比较当前策略的新旧组织架构树
        compareBosOrgStructureTree(viewId, oldBosOrgStructures, newBosOrgStructures, newHrBuExtViewDyMap,
                waitForDisableStructureList, waitForEnableStructureList, waitForUpdateStructureList,
                waitForUpdateHrBuExtViewList, waitForAddStructureForHrBuExtViewList);

        // 比较各子策略的新旧组织架构树
        for (DynamicObject childViewDy : childViewDys) {
            // Each child view is diffed against the same new tree and the same new-tree extension
            // map, but with its own full tree and its own extension records.
            long childViewId = childViewDy.getLong("id");
            DynamicObject[] oldChildViewBosOrgStructures
                    = HRBUExtServiceHelper.getAllBosOrgStructureByViewId(childViewId, "desc");
            // Per-child result lists are sized by the current view's node count, only as a hint.
            List<DynamicObject> waitForDisableChildViewStructureList
                    = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length);
            List<DynamicObject> waitForEnableChildViewStructureList
                    = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length);
            List<OrgParam> waitForUpdateChildViewStructureList
                    = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length);
            List<DynamicObject> waitForUpdateChildViewHrBuViewExtList
                    = Lists.newArrayListWithExpectedSize(oldBosOrgStructures.length);
            Map<OrgParam, DynamicObject> waitForAddChildViewStructureList
                    = new LinkedHashMap<>(newBosOrgStructures.length * childViewDys.length);
            // 比较子策略中新旧组织架构树
            compareBosOrgStructureTree(childViewId, oldChildViewBosOrgStructures, newBosOrgStructures, newHrBuExtViewDyMap,
                    waitForDisableChildViewStructureList, waitForEnableChildViewStructureList,
                    waitForUpdateChildViewStructureList, waitForUpdateChildViewHrBuViewExtList,
                    waitForAddChildViewStructureList);
            // 将子策略新旧组织架构树的对比结果汇总到总结果中
            waitForDisableStructureList.addAll(waitForDisableChildViewStructureList);
            // Child results are appended after the current view's, so the batch sync and the add
            // map list the current view first.
            waitForEnableStructureList.addAll(waitForEnableChildViewStructureList);
            waitForUpdateStructureList.addAll(waitForUpdateChildViewStructureList);
            waitForUpdateHrBuExtViewList.addAll(waitForUpdateChildViewHrBuViewExtList);
            // The child's finalparent is changed only in memory here; it reaches the database when
            // hrBuCaUpdate saves the shared child view array.
            waitForAddStructureForHrBuExtViewList.putAll(waitForAddChildViewStructureList);

            // 将子策略的最终父策略更改为最新的最终父策略ID
            childViewDy.set("finalparent", finalParentViewId);
        }
    }

    /**
     * 比较新旧组织架构树，获取待禁用、待启用、待更新、待更新业务单元扩展模型、待添加的组织
     * @param viewId                                   待比较的组织架构树所在视图ID
     * @param oldBosOrgStructures                      待比较的组织架构树
     * @param newBosOrgStructures                      新的组织架构树
     * @param newChildHrBuExtViewDyMap                 业务单元扩展信息Dy map
     * @param waitForDisableStructureList              待禁用的组织架构树列表
     * @param waitForEnableStructureList               待启用的组织架构树列表
     * @param waitForUpdateStructureList               待更新的组织列表
     * @param waitForUpdateHrBuViewExtList             待更新的业务单元扩展信息列表
     * @param waitForAddStructureForHrBuViewExtList    待添加行政组织列表
     */
    private void compareBosOrgStructureTree(long viewId, DynamicObject[] oldBosOrgStructures, DynamicObject[] newBosOrgStructures,
                                           Map<Long, DynamicObject> newChildHrBuExtViewDyMap,
                                           List<DynamicObject> waitForDisableStructureList,
                                           List<DynamicObject> waitForEnableStructureList,
                                           List<OrgParam> waitForUpdateStructureList,
                                           List<DynamicObject> waitForUpdateHrBuViewExtList,
                                           Map<OrgParam, DynamicObject> waitForAddStructureForHrBuViewExtList) {
        // 已存在的扩展信息，key为组织架构树节点ID，value为对应的扩展信息
        Map<Long, DynamicObject> oldChildHrBuExtViewDyMap = getHrBuExtViewDyMaps(oldBosOrgStructures);

        // 循环待比较的组织架构树
        for (DynamicObject oldBosOrgStructure : oldBosOrgStructures) {
            // i doubles as the found flag: after the scan it points at the matching new node, or
            // equals the new tree's length when no node has the same org.
            int i = 0;
            // 获取当前节点是否启用
            String oldBosOrgStructureEnable = oldBosOrgStructure.getString("enable");
            // 获取当前节点的父节点ID
            long oldBosOrgStructureParentId = oldBosOrgStructure.getLong("parent.id");
            // 获取当前节点的组织
            long oldBosOrgStructureOrgId = oldBosOrgStructure.getLong("org.id");
            // 获取当前节点的视图编码
            String oldBosOrgStructureViewNumber = oldBosOrgStructure.getString("view.number");

            // Old nodes without an extension record use an empty description, which the
            // description sync compares against.
            DynamicObject oldHrBuViewExt = oldChildHrBuExtViewDyMap.get(oldBosOrgStructure.getLong("id"));
            String oldHrBuViewExtDes = oldHrBuViewExt == null ? "" : oldHrBuViewExt.getString("description");

            // 遍历最新的组织架构中，是否存在相同的组织节点
            while (i < newBosOrgStructures.length) {
                // 如果存在相同的则比较父节点是否存在不同
                long newBosOrgStructureOrgId = newBosOrgStructures[i].getLong("org.id");
                // Nodes are matched by org id only, so a reparented org still counts as the same
                // node; the scan is linear, giving old-count times new-count comparisons.
                if (oldBosOrgStructureOrgId != newBosOrgStructureOrgId) {
                    i++;
                    continue;
                } else { // 如果存在相同的则比较组织的父节点是否一致，如果不一致只更新父节点
                    long newBosOrgStructureParentId = newBosOrgStructures[i].getLong("parent.id");
                    // 不相同则添加到待更新列表中
                    if (oldBosOrgStructureParentId != newBosOrgStructureParentId) {
                        // The update parameter keeps the compared view's number but takes the
                        // parent id from the new tree, for example an org under parent 10 in the
                        // old tree and parent 20 in the new one gets an update to 20.
                        OrgParam orgParam = BosOrgServiceHelper.assembleUpdateOrgParam(oldBosOrgStructureOrgId,
                                oldBosOrgStructureViewNumber, newBosOrgStructureParentId, OperationType.update);
                        waitForUpdateStructureList.add(orgParam);
                    }
                    // 如果组织当前是禁用的，添加到启用列表
                    if ("0".equals(oldBosOrgStructureEnable)) {
                        // A disabled old node that reappears in the new tree is re-enabled,
                        // independently of whether its parent also changed.
                        waitForEnableStructureList.add(oldBosOrgStructure);
                    }

                    DynamicObject newHrBuViewExt = newChildHrBuExtViewDyMap.get(newBosOrgStructures[i].getLong("id"));

                    // The description sync runs only when the matching new node has an extension
                    // record; otherwise the old record is left as is.
                    if (newHrBuViewExt != null) {
                        String newHrBuViewExtDes = newHrBuViewExt.getString("description");
                        setHrbuViewExt(waitForUpdateHrBuViewExtList, oldHrBuViewExt, oldHrBuViewExtDes,
                                newHrBuViewExtDes);
                    }
                }
                // Stops at the first matching org, so i stays below the length and the node is not
                // disabled.
                break;
            }
            // Only enabled nodes ("1") missing from the new tree are disabled; a disabled old node
            // that is missing stays untouched.
            if (i == newBosOrgStructures.length && "1".equals(oldBosOrgStructureEnable)) {
                waitForDisableStructureList.add(oldBosOrgStructure);
            }
        }
        // The view number, from the first node or from the view when its tree is empty, is used for
        // every add parameter built below.
        String oldBosOrgStructureViewNumber = oldBosOrgStructures.length == 0
                ? HRBUExtServiceHelper.getViewNumberById(viewId) : oldBosOrgStructures[0].getString("view.number");
        diffForAddBosOrgStructureTree(oldBosOrgStructures, newBosOrgStructures, waitForAddStructureForHrBuViewExtList,
                oldBosOrgStructureViewNumber);
    }

    /**
     * Syncs one old extension record's description to the new one and queues it. The two branches
     * exclude each other, because one needs an empty new description and the other a non-empty
     * one, so a record is queued at most once per call. For example, old "A" with new "" is
     * cleared, old "A" with new "B" becomes "B", old "A" with new "A" is left alone. Nothing is
     * queued when the old record is null.
     */
    private void setHrbuViewExt(List<DynamicObject> waitForUpdateHrBuViewExtList, DynamicObject oldHrBuViewExt,
                                String oldHrBuViewExtDes, String newHrBuViewExtDes) {
        // 如果旧扩展信息存在描述，而新扩展信息没有描述，将旧扩展信息的描述置空
        if (StringUtils.isEmpty(newHrBuViewExtDes) && !StringUtils.isEmpty(oldHrBuViewExtDes)) {
            if (oldHrBuViewExt != null) {
                oldHrBuViewExt.set("description", "");
                waitForUpdateHrBuViewExtList.add(oldHrBuViewExt);
            }
        }

        // 如果新旧组织描述不一致，则将旧的描述更新为新的描述
        if (!StringUtils.isEmpty(newHrBuViewExtDes) && !newHrBuViewExtDes.equals(oldHrBuViewExtDes)) {
            if (oldHrBuViewExt != null) {
                oldHrBuViewExt.set("description", newHrBuViewExtDes);
                waitForUpdateHrBuViewExtList.add(oldHrBuViewExt);
            }
        }
    }

    /**
     * Finds orgs present in the new tree but absent from the compared tree, again matched by org
     * id with a linear scan, and maps an addDuty parameter for each one to its new-tree extension
     * record.
     */
    private void diffForAddBosOrgStructureTree(DynamicObject[] oldBosOrgStructures, DynamicObject[] newBosOrgStructures,
                                              Map<OrgParam, DynamicObject> waitForAddStructureForHrBuViewExtList,
                                              String oldBosOrgStructureViewNumber) {
        // 组织架构树ID与业务单元扩展的映射
        Map<String, DynamicObject> hrBuViewExtDyMap
                = HRBUExtServiceHelper.assembleHrBuViewExtByBosOrgStructures(newBosOrgStructures);
        // 遍历最新的组织架构
        for (DynamicObject newBosOrgStructure : newBosOrgStructures) {
            // i reaches the compared tree's length only when no node there has the same org, which
            // marks the new node as an addition.
            int i = 0;
            // 获取最新组织架构的组织
            long newBosOrgStructureOrgId = newBosOrgStructure.getLong("org.id");
            // 获取最新组织架构的父组织ID
            long newBosOrgStructureParentOrgId = newBosOrgStructure.getLong("parent.id");
            // 遍历待比较的组织架构树中，检查待比较的组织架构树是否存在相同的的组织
            while (i < oldBosOrgStructures.length) {
                long oldBosOrgStructureOrgId = oldBosOrgStructures[i].getLong("org.id");
                // 如果存在则跳出，检查下一个最新组织架构
                if (oldBosOrgStructureOrgId == newBosOrgStructureOrgId) {
                    break;
                }
                i++;
            }
            // 在待比较的组织架构树中没有相同的组织，则认为是新增的组织
            if (i == oldBosOrgStructures.length) {
                // 根据key[组织架构树ID]获取相同组织的扩展信息，如果没有相同，返回为空
                DynamicObject hrBuViewExtDy
                        = hrBuViewExtDyMap.get(newBosOrgStructure.getString("id"));
                // 获取参数
                OrgParam orgParam = BosOrgServiceHelper.assembleUpdateOrgParam(newBosOrgStructureOrgId,
                        oldBosOrgStructureViewNumber, newBosOrgStructureParentOrgId, OperationType.addDuty);
                // The parameter uses the compared view's number with the new tree's parent id, so
                // one org missing from both the current view and a child view yields two entries,
                // one per view; the mapped value may be null.
                waitForAddStructureForHrBuViewExtList.put(orgParam, hrBuViewExtDy);
            }
        }
    }

    /**
     * Failure path for the transaction phase: marks the handle for rollback, reports a localized
     * failure message with the detail in its %s slot, and cancels the operation.
     */
    private void rollbackWithErrorMsg(BeginOperationTransactionArgs e, TXHandle txHandle, String msg) {
        txHandle.markRollback();

        operationResult.setMessage(
                String.format(ResManager.loadKDString("业务单元管控同步策略更新失败！【%s】", "HRBUCAUpdateOp_0", "hrmp-hbss-opplugin", new Object[0]), msg));
        operationResult.setShowMessage(false);
        operationResult.setSuccess(false);
        e.setCancelOperation(true);
    }

    /**
     * Failure path for the pre-transaction phase: builds the same localized message, stores it in
     * the operation result, and cancels the operation with it as the cancel message.
     */
    private void returnWithErrorMsg(BeforeOperationArgs e, String msg) {
        String errorMsg = String.format(ResManager.loadKDString("业务单元管控同步策略更新失败！【%s】", "HRBUCAUpdateOp_0", "hrmp-hbss-opplugin", new Object[0]), msg);
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(false);
        operationResult.setSuccess(false);
        e.setCancel(true);
        e.setCancelMessage(errorMsg);
    }
}
