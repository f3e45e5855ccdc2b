/*
 * Handles save and saveandnew for one control-architecture record, working in two phases on the
 * first data entity only. Before the transaction, syncBosData pushes the record to the platform
 * view schema and orgs through BosOrgServiceHelper. When the record has a parent and its
 * syncstrategy is not "1", it copies the org structures of the final parent view; otherwise it
 * syncs the record alone. Either way the service fills paramList. Inside a new transaction,
 * syncHrBuViewExt then uses paramList to create a hbss_hrbuviewext row for each org structure that
 * has none, copying the description from the same org in a reference view, and the record's status
 * is set to C. paramList therefore has to be filled in the first phase before the second phase
 * reads it.
 */
package kd.hr.hbss.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.BosOrgServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 业务单元管控架构保存操作插件
 */
public class HRBUCASaveOp extends HRDataBaseOp {
    private static final Log logger  = LogFactory.getLog(HRBUCASaveOp.class);
    // 同步业务组织架构时得到的组织参数
    private List<OrgParam> paramList = new ArrayList<>();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey         = e.getOperationKey().toLowerCase();
        DynamicObject[] hrBuCaDys   = e.getDataEntities();
        // A failed sync cancels the operation with the service's error message before the
        // transaction starts.
        if("save".equals(operationKey) || "saveandnew".equals(operationKey)) {
            OrgApiResult orgApiResult = syncBosData(hrBuCaDys[0]);
            if(!orgApiResult.isSuccess()) {
                operationError(e,orgApiResult.getErrorMsg());
            }
        }
    }



    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey         = e.getOperationKey().toLowerCase();
        DynamicObject[] hrBuCaDys   = e.getDataEntities();
        // 保存业务单元管控架构按钮
        if("save".equals(operationKey) || "saveandnew".equals(operationKey)) {
            // TX.requiresNew runs the extension sync in a transaction of its own, so marking
            // rollback undoes only the work done inside it.
            try(TXHandle txHandle = TX.requiresNew()){
                try {
                    boolean isSuccess = syncSelfHrBuData(e, hrBuCaDys[0]);
                    if(!isSuccess) {
                        txHandle.markRollback();
                    } else {
                        // The record's status is set to C after the extension rows have been
                        // saved.
                        hrBuCaDys[0].set("status","C");
                    }
                } catch (Exception ex){
                    logger.error("HRBUCASaveOp() exception:"
                            + ExceptionUtils.getStackTrace(ex));
                    txHandle.markRollback();
                    // An exception also marks the result failed and cancels through
                    // setCancelOperation, with the message hidden.
                    operationError(e, "HRBUCASaveOp() exception:"+ex.getMessage());
                }
            }
        }
    }


    /***
     * 同步本业务单元管控架构
     * @param e 操作参数
     * @param hrBuCaDy 业务单元管控架构
     * @return 是否全部成功
     */
    private boolean syncSelfHrBuData(BeginOperationTransactionArgs e, DynamicObject hrBuCaDy) {
        // 本视图同步其最上级非根管控策略视图
        DynamicObject parentViewDy  = hrBuCaDy.getDynamicObject("parent");

        // A syncstrategy of "1" makes the sync use this record's own number even when a parent is
        // set.
        String syncStrategy         = hrBuCaDy.getString("syncstrategy");

        String number               =  hrBuCaDy.getString("number");

        // 有父级且不是创建模式时，按终极父级视图同步业务单元
        if (parentViewDy != null && !("1".equals(syncStrategy))) {
            // For example, parent id 100 with finalparent 0 resolves to 100, and parent id 100
            // with finalparent 50 resolves to 50. The value matches the one syncBosData computed.
            long syncStrategyId = parentViewDy.getLong("id");
            // 取得父级的终极父级id
            long finalParentViewId = parentViewDy.getLong("finalparent");
            // 若父级没有终极父级，则本视图终极父级为该父级id
            finalParentViewId  = finalParentViewId == 0 ? syncStrategyId : finalParentViewId;
            // 终极父级修改为正确值
            hrBuCaDy.set("finalparent",finalParentViewId);
            // 取得终极父级视图编号
            String finalParentViewNumber = HRBUExtServiceHelper.getViewNumberById(finalParentViewId);
            // 同步业务单元
            syncHrBuViewExt(paramList, finalParentViewNumber);
        } else {
            // 同步业务单元
            syncHrBuViewExt(paramList, number);
            // 设置父级为0
            hrBuCaDy.set("parent",0);
        }
        return true;
    }


    /**
     * 为尚未有业务单元扩展的组织结构新建 hbss_hrbuviewext，描述取自参照视图中同一组织的扩展
     *
     * @param orgParamList 组织参数集合
     * @param viewNumber 参照视图编号
     * @return 保存结果
     */
    public static Object[] syncHrBuViewExt(List<OrgParam> orgParamList, String viewNumber) {
        // Builds one new row per org param whose structure has no extension yet and saves all the
        // new rows in a single call.
        HRBaseServiceHelper HRBUExtViewHelper           = new HRBaseServiceHelper("hbss_hrbuviewext");
        List<DynamicObject> hrBuViewExtDyList           = Lists.newArrayListWithExpectedSize(orgParamList.size());
        //所有组织结构id
        Set<String> bosOrgStructureIdList               = new HashSet<>();
        // Map keys are the org id, "!", and a view number. They cover each param's duty view and
        // the reference view, so both the structure and its counterpart in the reference view can
        // be looked up.
        Map<String,DynamicObject> bosOrgStructureMap    = assembleBosOrgStructureMap(orgParamList,viewNumber,bosOrgStructureIdList);
        //组织结构id对应的业务单元扩展
        Map<String,DynamicObject> HrBuViewExtMap        = HRBUExtServiceHelper.assembleHrBuViewExtByBosOrgStructures(bosOrgStructureMap.values().toArray(new DynamicObject[bosOrgStructureMap.size()]));
        // 取得所有业务单元同步视图列表
        DynamicObject[] hrBuExtViews                    = HRBUExtServiceHelper.getHRBUExtViewByBosOrgStructureId(bosOrgStructureIdList);
        // 取得已存在视图的结构id
        List<Long> exitsHrBuExtViewStructureIdList      = Lists.newArrayListWithExpectedSize(hrBuExtViews.length);
        for (DynamicObject hrBuExtView : hrBuExtViews) {
            // Structure ids that already have an extension row. The loop below skips them.
            exitsHrBuExtViewStructureIdList.add(hrBuExtView.getLong("bosorgstructure.id"));
        }

        //遍历所有组织结构
        for (OrgParam orgParam : orgParamList) {
            DynamicObject hrBuViewExtDy             = HRBUExtViewHelper.generateEmptyDynamicObject();
            // The param's duty is used as the view number in the key, the same way
            // assembleBosOrgStructureMap builds its keys.
            DynamicObject bosOrgStructure           = bosOrgStructureMap.get(orgParam.getId() + "!" + orgParam.getDuty());
            long structureId                        = bosOrgStructure.getLong("id");

            // 不创建已存在的业务单元
            if (exitsHrBuExtViewStructureIdList.contains(structureId)){
                continue;
            }

            // Each new row gets a globally generated id.
            hrBuViewExtDy.set("id", DBServiceHelper.genGlobalLongId());
            hrBuViewExtDy.set("bosorgstructure",structureId);

            // Finds the same org in the reference view. If that org has an extension, its
            // description is copied; otherwise the description stays unset.
            DynamicObject parentBosOrgStructure     = bosOrgStructureMap.get(orgParam.getId() + "!" + viewNumber);
            DynamicObject hrBuViewExt               = HrBuViewExtMap.get(parentBosOrgStructure.getString("id"));
            if (hrBuViewExt != null) {
                hrBuViewExtDy.set("description", hrBuViewExt.getString("description"));
            }
            hrBuViewExtDyList.add(hrBuViewExtDy);
        }
        //保存业务单元同步视图
        return HRBUExtViewHelper.save(hrBuViewExtDyList.toArray(new DynamicObject[hrBuViewExtDyList.size()]));
    }

    /***
     * 组装业务单元结构对象Map集合
     * @param orgParamList 组织参数集合
     * @param viewNumber 参照视图编号
     * @param bosOrgStructureIdList 收集所有组织结构id的集合
     * @return 业务单元结构集合Map
     */
    private static Map<String, DynamicObject> assembleBosOrgStructureMap(List<OrgParam> orgParamList, String viewNumber, Set<String> bosOrgStructureIdList) {
        // Gathers the org ids and the view numbers, which are every param's duty plus the
        // reference view number, hence the capacity of size + 1.
        List<Object> orgIds             = Lists.newArrayListWithExpectedSize(orgParamList.size());
        List<String> viewNumbers        = Lists.newArrayListWithExpectedSize(orgParamList.size() + 1);
        orgParamList.forEach(orgParam -> {orgIds.add(orgParam.getId());
                                          viewNumbers.add(orgParam.getDuty());});
        viewNumbers.add(viewNumber);

        // View numbers are resolved to view ids, and then the structures for those views and orgs
        // are fetched in ascending order.
        Map<String,String> viewIdToNumberMap                    = HRBUExtServiceHelper.getViewIdToNumberMapByNumberIds(viewNumbers);
        DynamicObject[] bosOrgStructures                        = HRBUExtServiceHelper.getAllBosOrgStructureByViewsAndStructures(new ArrayList<>(viewIdToNumberMap.keySet()), orgIds, "asc");
        Map<String,DynamicObject> bosOrgStructureMap            = Maps.newHashMapWithExpectedSize(bosOrgStructures.length);
        // org.id + view.number => BosOrgStructure
        for (DynamicObject bosOrgStructure : bosOrgStructures) {
            // A later structure with the same org and view number overwrites an earlier one in the
            // map, but every structure id is still added to the id set.
            bosOrgStructureMap.put( bosOrgStructure.getString("org.id") + "!" + viewIdToNumberMap.get(bosOrgStructure.getString("view.id")), bosOrgStructure);
            bosOrgStructureIdList.add(bosOrgStructure.getString("id"));
        }
        return bosOrgStructureMap;
    }

    /**
     * 设置操作失败信息并取消操作
     * @param e 操作参数
     */
    private void operationError(BeginOperationTransactionArgs e, String msg) {
        // Marks the result failed with the message hidden and cancels through setCancelOperation.
        // The BeforeOperationArgs variant below also sets the cancel message.
        String errorMsg=String.format(ResManager.loadKDString("新增业务管控架构失败！【%s】","HRBUCASaveOp_0", "hrmp-hbss-opplugin"),msg);
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(false);
        operationResult.setSuccess(false);
        e.setCancelOperation(true);
    }
    /**
     * Pre-transaction variant that cancels the operation and uses the same formatted text as the
     * cancel message.
     */
    private void operationError(BeforeOperationArgs e, String msg) {
        String errorMsg=String.format(ResManager.loadKDString("新增业务管控架构失败！【%s】","HRBUCASaveOp_0", "hrmp-hbss-opplugin"),msg);
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(false);
        operationResult.setSuccess(false);
        e.setCancel(true);
        e.setCancelMessage(errorMsg);
    }


    /**
     * Syncs the record to the platform through BosOrgServiceHelper and hands it paramList to fill
     * with the org params the transaction phase needs later.
     */
    private OrgApiResult syncBosData(DynamicObject hrBuCaDy) {
        // 本视图同步其最上级非根管控策略视图
        DynamicObject parentViewDy  = hrBuCaDy.getDynamicObject("parent");
        String syncStrategy         = hrBuCaDy.getString("syncstrategy");
        // 有父级且不是创建模式时，复制终极父级视图的组织结构
        if (parentViewDy != null && !("1".equals(syncStrategy))) {
            long syncStrategyId = parentViewDy.getLong("id");
            // 取得父级的终极父级id
            long finalParentViewId = parentViewDy.getLong("finalparent");
            // 若父级没有终极父级，则本视图终极父级为该父级id
            finalParentViewId  = finalParentViewId == 0 ? syncStrategyId : finalParentViewId;
            // 终极父级修改为正确值
            hrBuCaDy.set("finalparent",finalParentViewId);
            // With no structures under the final parent, this returns a new OrgApiResult without
            // calling the sync service, and paramList is not reassigned.
            DynamicObject[] allBosOrgStructures = HRBUExtServiceHelper.getAllBosOrgStructureByViewId(finalParentViewId, "asc");
            if(allBosOrgStructures.length==0){
                return new OrgApiResult();
            }
            String number = hrBuCaDy.getString("number");
            // Each fetched structure gets this record's number as its view.number, set in place,
            // so the structures are submitted under the new view.
            List<DynamicObject> allBosOrgStructureList = Arrays.stream(allBosOrgStructures).map(structure -> {
                structure.set("view.number", number);
                return structure;
            }).collect(Collectors.toList());
            DynamicObject[] bosOrgStructures = new DynamicObject[allBosOrgStructures.length];
            // paramList is replaced with a fresh list that the batch sync service then receives.
            paramList = Lists.newArrayListWithExpectedSize(bosOrgStructures.length);
            // 同步业务单元管控架构和业务组织架构
            return BosOrgServiceHelper.batchSyncHRViewSchemaAndOrg(hrBuCaDy, allBosOrgStructureList.toArray(bosOrgStructures), paramList);
        }else {
            // 同步业务单元管控架构和业务组织架构
            return BosOrgServiceHelper.syncHRViewSchemaAndOrg(hrBuCaDy, paramList);
        }
    }


}
