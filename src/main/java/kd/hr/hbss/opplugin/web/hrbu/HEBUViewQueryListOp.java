/*
 * Keeps BOS functional-organization structures (bos_org_structure) and the hbss_hrbuviewext
 * extension rows in step when view rows are added, saved, deleted, enabled, disabled or updated
 * from the list. The work runs in two phases. beforeExecuteOperationTransaction calls
 * BosOrgServiceHelper for the selected view and its child views, and leaves what it found in
 * instance fields. beginOperationTransaction then writes the extension rows in a new transaction
 * from those fields, so the first phase must run first on the same instance. All selected rows are
 * treated as sharing the first row's view number, and a failure in either phase cancels the
 * operation with a message.
 */
package kd.hr.hbss.opplugin.web.hrbu;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.BosOrgServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.opplugin.web.HRBUCASaveOp;
import kd.hr.hbss.opplugin.web.hrbu.validator.HRBUViewQueryListOpValidator;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * hbss_hrbuview冗余实体单据列表操作插件
 */
public class HEBUViewQueryListOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(HRBUCASaveOp.class);
    // 待新增的职能组织参数及对应的扩展数据
    private Map<OrgParam,DynamicObject> saveAllOrgParamToHrBuViewExtDyMap = new LinkedHashMap<>();
    // 已存在的职能组织id及对应的扩展数据
    private Map<String,DynamicObject> structureIdToHrBuExtDyMap = new HashMap<>();
    // 删除子视图数据
    private List<OrgParam> deleteOrgParamList = new ArrayList<>();
    // 同步组织主键id列表，此主键id的数据对应BosOrgStructure
    private List<Long> bosOrgStructureIds = new ArrayList<>();

    // 编辑操作中子视图职能组织id及对应的扩展数据
    private Map<String,DynamicObject> structureIdToHrBuViewExtDyMap = new HashMap<>();

    /**
     * Registers HRBUViewQueryListOpValidator so its checks apply to the selected rows of every
     * operation this plugin handles.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new HRBUViewQueryListOpValidator());
    }

    /**
     * First phase: sends the change to bos_org_structure and fills the instance fields that
     * beginOperationTransaction reads (new-structure params, existing-structure maps, ids to
     * delete). A failed OrgApiResult is turned into a warning and a cancelled operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        // hbss_hrbuviewext实体
        DynamicObject[] hrBuViewExtDys = e.getDataEntities();
        // An empty selection is cancelled up front, because every branch below reads element 0.
        if(hrBuViewExtDys == null || hrBuViewExtDys.length == 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择需要操作的数据！", "HEBUViewQueryListOp_7", "hrmp-hbss-opplugin", new Object[0]));
            return;
        }
        // 按钮标识
        String operationKey = e.getOperationKey().toLowerCase();
        // Each listed branch replaces this with the helper's result; keys outside the switch
        // change nothing and are never treated as failures.
        OrgApiResult orgApiResult = new OrgApiResult(true);
        try{
            // The key was lower-cased, so these literals match any casing; new, save and batch
            // save share one path.
            switch (operationKey) {
                case "donew":
                case "save":
                case "dobatchsave":
                    // Creates missing structures in the top view and each child view and updates
                    // or enables existing ones; the maps built here are written to
                    // hbss_hrbuviewext in the second phase.
                    orgApiResult = syncBatchSaveBosOrgStructure(hrBuViewExtDys);
                    if(!orgApiResult.isSuccess()){
                        dealOperationError(e,String.format(ResManager.loadKDString("同步新增子视图职能组织错误！%s"
                                ,"HEBUViewQueryListOp_1", "hrmp-hbss-opplugin", new Object[0]),orgApiResult.getErrorMsg()));
                    }
                    break;
                case "dodelete":
                    // Besides deleting structures, this stores bosOrgStructureIds, which the
                    // second phase uses to remove the extension rows.
                    orgApiResult = syncBatchDeleteBosOrgStructure(hrBuViewExtDys);
                    if(!orgApiResult.isSuccess()){
                        dealOperationError(e,String.format(ResManager.loadKDString("同步移除子视图职能组织错误！%s"
                                ,"HEBUViewQueryListOp_2", "hrmp-hbss-opplugin", new Object[0]),orgApiResult.getErrorMsg()));
                    }
                    break;
                case "dodisable":
                    // Disable has no second-phase branch, so only the structures change.
                    orgApiResult = syncBatchDisableBosOrgStructure(hrBuViewExtDys);
                    if(!orgApiResult.isSuccess()){
                        dealOperationError(e,String.format(ResManager.loadKDString("同步禁用子视图职能组织错误！%s"
                                ,"HEBUViewQueryListOp_4", "hrmp-hbss-opplugin", new Object[0]),orgApiResult.getErrorMsg()));
                    }
                    break;
                case "doenable":
                    // With child views this also creates missing child structures, whose extension
                    // rows the second phase saves.
                    orgApiResult = syncBatchEnableBosOrgStructure(hrBuViewExtDys);
                    if(!orgApiResult.isSuccess()){
                        dealOperationError(e,String.format(ResManager.loadKDString("同步启用子视图职能组织错误！%s"
                                ,"HEBUViewQueryListOp_5", "hrmp-hbss-opplugin", new Object[0]),orgApiResult.getErrorMsg()));
                    }
                    break;
                case "doupdate":
                    // Update acts only on the first selected row, and beginOperationTransaction does the same.
                    orgApiResult = syncBatchUpdateBosOrgStructure(hrBuViewExtDys[0]);
                    if(!orgApiResult.isSuccess()){
                        dealOperationError(e,String.format(ResManager.loadKDString("同步更新子视图职能组织错误！%s"
                                ,"HEBUViewQueryListOp_6", "hrmp-hbss-opplugin", new Object[0]),orgApiResult.getErrorMsg()));
                    }
                    break;
                default:
                    break;
            }
        }catch (Exception ex){
            // Any exception, including one thrown inside a helper, is logged with its full stack
            // trace and handled the same way as a failed result.
            logger.error("HEBUViewQueryListOp  exception:"+ ExceptionUtils.getStackTrace(ex));
            dealOperationError(e,"HEBUViewQueryListOp  exception:"+ex.getMessage());
        }
    }

    /**
     * Second phase: writes hbss_hrbuviewext from the state the first phase left in the fields,
     * querying again only for child views.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // hbss_hrbuviewext实体
        DynamicObject[] hrBuViewExtDys = e.getDataEntities();
        // Same empty-selection guard as the first phase, reported here through operationResult and
        // a cancelled operation.
        if(hrBuViewExtDys == null || hrBuViewExtDys.length == 0){
            operationResult.setMessage(ResManager.loadKDString("请选择需要操作的数据！",
                    "HEBUViewQueryListOp_7", "hrmp-hbss-opplugin", new Object[0]));
            operationResult.setShowMessage(true);
            e.setCancelOperation(true);
            getOperationResult().setSuccess(false);
            return;
        }
        // 按钮标识
        String operationKey = e.getOperationKey().toLowerCase();
        // TX.requiresNew gives the extension writes their own transaction; on failure
        // dealOperationError marks it for rollback, and try-with-resources closes the handle
        // either way.
        try(TXHandle txHandle = TX.requiresNew()){
            try{
                switch (operationKey) {
                    case "donew":
                    case "save":
                    case "dobatchsave":
                        // Saves new extension rows for the structures the first phase created and
                        // refreshes descriptions on the ones that already existed.
                        syncHrBuViewExt();
                        // The extension rows have already been written above, so the operation's
                        // entity array is emptied and carries none of the selected rows onward.
                        e.setDataEntities(new DynamicObject[0]);
                        break;
                    case "dodelete":
                        // Deletes by the structure ids collected before the structures were
                        // deleted in the first phase.
                        syncBatchDeleteHrBuViewExt(hrBuViewExtDys);
                        break;
                    // Enable uses the same write-back as save, because syncStructureWithChildView
                    // may have queued new child-view structures.
                    case "doenable":
                        syncHrBuViewExt();
                        break;
                    case "doupdate":
                        // Copies descriptions onto the child-view extension rows mapped in the
                        // first phase, then updates every selected row itself.
                        syncBatchUpdateHrBuViewExt(hrBuViewExtDys[0]);
                        HRBUExtServiceHelper.updateHRBUExtView(hrBuViewExtDys);
                        break;
                    default:
                        break;
                }
            }catch (Exception ex){
                logger.error("HEBUViewQueryListOp  exception:"+ExceptionUtils.getStackTrace(ex));
                dealOperationError(e,txHandle,"HEBUViewQueryListOp  exception:"+ex.getMessage());
            }
        }
    }

    /**
     * 同步启用顶层视图对应职能组织数据bos_org_structure
     * @param hrbuViewExtDys 子视图数据
     * @return 响应结果
     */
    private OrgApiResult syncBatchEnableBosOrgStructure(DynamicObject[] hrbuViewExtDys){
        // Enables the selected rows' structures. With no child views they are enabled directly.
        // Otherwise syncStructureWithChildView also creates missing child-view structures, enables
        // disabled existing ones and adds the rows' own structures to the enable list.
        OrgApiResult orgApiResult = new OrgApiResult(true);
        // Only the first row's view number is read; the whole selection is treated as one
        // top-level view.
        String viewNumber = hrbuViewExtDys[0].getString("viewnumber");
        // 视图id
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        // 职能组织
        List<DynamicObject> bosOrgStructures = Lists.newArrayListWithExpectedSize(hrbuViewExtDys.length);
        for(DynamicObject hrbuViewExtDy:hrbuViewExtDys){
            bosOrgStructures.add(hrbuViewExtDy.getDynamicObject("bosorgstructure"));
        }
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        if(childViews.length == 0){
            orgApiResult = BosOrgServiceHelper.updateOrgUnit(bosOrgStructures.toArray(new DynamicObject[bosOrgStructures.size()])
                    , OperationType.enableDuty);
        }else{
            orgApiResult = syncStructureWithChildView(hrbuViewExtDys,childViews, OperationType.enableDuty);
        }
        return orgApiResult;
    }

    /**
     * 同步禁用顶层视图对应的职能组织数据bos_org_structure
     * @param hrBuViewExtDys 子视图数据
     * @return 响应结果
     */
    private OrgApiResult syncBatchDisableBosOrgStructure(DynamicObject[] hrBuViewExtDys){
        // 顶层视图
        String viewNumber = hrBuViewExtDys[0].getString("viewnumber");
        // 视图id
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        // 职能组织
        List<DynamicObject> bosOrgStructures = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
        for(DynamicObject hrbuViewExtDy:hrBuViewExtDys){
            bosOrgStructures.add(hrbuViewExtDy.getDynamicObject("bosorgstructure"));
        }
        // The child views decide whether the disable spreads to the same orgs in those views.
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        // 顶层视图下的子视图
        if(childViews.length == 0){
            // 触发禁用按钮
            return BosOrgServiceHelper.updateOrgUnit(bosOrgStructures.toArray(new DynamicObject[bosOrgStructures.size()])
                    , OperationType.disableDuty);
        }else{
            // 子视图存在需要同步禁用的数据
            DynamicObject[] updateBosOrgStructures = getExistBosOrgStructures(hrBuViewExtDys,childViews,"desc");
            // The selected structures come first, followed by the matching child-view structures
            // in the 'desc' order the lookup returns, and all are disabled in one call.
            List<DynamicObject> bosOrgStructuresWithChild = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length + updateBosOrgStructures.length);
            bosOrgStructuresWithChild.addAll(bosOrgStructures);
            for(DynamicObject updateBosOrgStructure:updateBosOrgStructures){
                bosOrgStructuresWithChild.add(updateBosOrgStructure);
            }
            return BosOrgServiceHelper.updateOrgUnit(bosOrgStructuresWithChild.toArray(new DynamicObject[bosOrgStructuresWithChild.size()]),
                    OperationType.disableDuty);
        }

    }

    /**
     * 同步更新顶层视图对应的职能组织数据bos_org_structure
     *
     * @param hrBuViewExtDy 子视图数据
     * @return 响应结果
     */
    private OrgApiResult syncBatchUpdateBosOrgStructure(DynamicObject hrBuViewExtDy){
        // 更新基础角色上级
        DynamicObject bosOrgStructure = hrBuViewExtDy.getDynamicObject("bosorgstructure");
        // The new parent is set on the loaded structure in memory; updateOrgUnit below is what
        // sends it.
        DynamicObject parent = hrBuViewExtDy.getDynamicObject("editparent");
        bosOrgStructure.set("parent",parent);

        String viewNumber = hrBuViewExtDy.getString("viewnumber");
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        if(childViews.length == 0){
            // With no child views only the edited structure is updated and the map is left
            // untouched; the second phase does not read it in that case either.
            return BosOrgServiceHelper.updateOrgUnit(new DynamicObject[]{bosOrgStructure},OperationType.update);
        }else{
            // 子视图存在需要同步编辑的数据
            DynamicObject[] updateBosOrgStructures = getExistBosOrgStructures(new DynamicObject[]{hrBuViewExtDy},
                        childViews,"desc");
            List<DynamicObject> bosOrgStructuresWithChild = Lists.newArrayListWithExpectedSize(1 + updateBosOrgStructures.length);
            bosOrgStructuresWithChild.add(bosOrgStructure);
            // A new map is made on each update, so it holds only this call's child structures;
            // syncBatchUpdateHrBuViewExt reads it in the second phase.
            structureIdToHrBuViewExtDyMap = new HashMap<>(updateBosOrgStructures.length);
            // Each existing child-view structure of the same org gets the same new parent and is
            // mapped to the edited row, whose description is later copied onto its extension row.
            // Example: child views C1 and C2, with the org existing only in C1, give the update
            // list [edited structure, C1 structure] and one map entry keyed by the C1 structure
            // id.
            Arrays.stream(updateBosOrgStructures).forEach(structure ->{
                structure.set("parent",parent);
                bosOrgStructuresWithChild.add(structure);
                structureIdToHrBuViewExtDyMap.put(structure.getString("id"),hrBuViewExtDy);
            });
            return BosOrgServiceHelper.updateOrgUnit(bosOrgStructuresWithChild.toArray(new DynamicObject[bosOrgStructuresWithChild.size()])
                    ,OperationType.update);
        }
    }

    /**
     * 同步更新子视图对应的职能视图扩展数据
     *
     * @param hrBuViewExtDy 子视图数据
     */
    private void syncBatchUpdateHrBuViewExt(DynamicObject hrBuViewExtDy){
        // The parent is set again, this time as an id string; the child-view check repeats the
        // first phase's check, so the map is only written when child views exist.
        DynamicObject bosOrgStructure = hrBuViewExtDy.getDynamicObject("bosorgstructure");
        String parent = hrBuViewExtDy.getString("editparent.id");
        bosOrgStructure.set("parent",parent);

        String viewNumber = hrBuViewExtDy.getString("viewnumber");
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        if(childViews.length == 0){
            return;
        }else{
            // Uses the map that syncBatchUpdateBosOrgStructure built for this same row.
            updateHRBUExtViewBySync(structureIdToHrBuViewExtDyMap);
        }
    }

    /**
     * 同步删除顶层视图对应的职能组织数据bos_org_structure
     * @param hrBuViewExtDys 子视图数据
     * @return 响应结果
     */
    private OrgApiResult syncBatchDeleteBosOrgStructure(DynamicObject[] hrBuViewExtDys){
        OrgApiResult orgApiResult = new OrgApiResult(true);
        // 顶层视图，入参只包含一个顶层视图
        String viewNumber = hrBuViewExtDys[0].getString("viewnumber");
        // 子视图
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        // 顶层视图下的子视图
        if(childViews.length == 0){
            // 触发删除按钮
            deleteOrgParamList = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
            // The ids are collected before delHRViewOrgUnit runs and kept in a field for
            // syncBatchDeleteHrBuViewExt.
            bosOrgStructureIds = BosOrgServiceHelper.getBosOrgStructureIds(hrBuViewExtDys,viewNumber);
            return BosOrgServiceHelper.delHRViewOrgUnit(deleteOrgParamList,hrBuViewExtDys,viewNumber,true);
        }else{
            // 组装要进行联动删除的数据
            // 子视图
            List<DynamicObject> delBosOrgStructures = Lists.newArrayListWithExpectedSize(childViews.length * hrBuViewExtDys.length);
            HRBaseServiceHelper hrBuViewExtHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
            // For each selected row, one placeholder hbss_hrbuviewext object per child view is
            // added, holding only the row's editname and that view's number, followed by the row
            // itself. Example: 2 rows and 3 child views give 2 × (3 + 1) = 8 entries (child,
            // child, child, row, twice), growing past the initial capacity of 6.
            Arrays.stream(hrBuViewExtDys).forEach(hrBuViewExtDy -> {
                Arrays.stream(childViews).forEach(childView ->{
                    DynamicObject hrBuViewExtDyTmp = hrBuViewExtHelper.generateEmptyDynamicObject();
                    hrBuViewExtDyTmp.set("editname",hrBuViewExtDy.getLong("editname"));
                    hrBuViewExtDyTmp.set("viewnumber",childView.getString("number"));
                    // 组装每个子视图要进行联动删除的数据
                    delBosOrgStructures.add(hrBuViewExtDyTmp);
                });
                // 需要删除的顶层视图数据
                delBosOrgStructures.add(hrBuViewExtDy);
            });
            deleteOrgParamList = Lists.newArrayListWithExpectedSize(delBosOrgStructures.size());
            // An empty view number is passed instead of the top view's, because the entries span
            // several views and each carries its own viewnumber.
            bosOrgStructureIds = BosOrgServiceHelper.getBosOrgStructureIds(delBosOrgStructures.toArray(new DynamicObject[delBosOrgStructures.size()]),"");
            orgApiResult = BosOrgServiceHelper.delHRViewOrgUnit(deleteOrgParamList,
                    delBosOrgStructures.toArray(new DynamicObject[delBosOrgStructures.size()])
                    ,"",true);
        }
        return orgApiResult;
    }


    /**
     * 同步删除职能视图扩展数据
     * @param hrBuViewExtDys 子视图数据
     */
    private void syncBatchDeleteHrBuViewExt(DynamicObject[] hrBuViewExtDys){
        // 顶层视图，入参只包含一个顶层视图
        String viewNumber = hrBuViewExtDys[0].getString("viewnumber");
        // 子视图
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        // Both branches delete by the ids the first phase stored, so this must follow
        // syncBatchDeleteBosOrgStructure on the same instance; the child-view result does not
        // change what is deleted.
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        // 顶层视图下的子视图
        if(childViews.length == 0){
            HRBUExtServiceHelper.deleteHRBUExtView(bosOrgStructureIds);
            return;
        }else{
            HRBUExtServiceHelper.deleteHRBUExtView(bosOrgStructureIds);
        }

    }

    /**
     * 同步新增查询子视图数据
     * @param hrBuViewExtDys 子视图数据
     * @return 响应结果
     */
    public OrgApiResult syncBatchSaveBosOrgStructure(DynamicObject[] hrBuViewExtDys){
        // Save treats the top view like a child view. It is appended after the child views, so
        // every view, including the top one, gets a structure for each selected org, created with
        // addDuty or updated if it already exists.
        String viewNumber = hrBuViewExtDys[0].getString("viewnumber");
        // 子视图
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewNumber);
        DynamicObject[] childViews = HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(viewId);
        // 构建子视图集合
        List<DynamicObject> viewList = Lists.newArrayListWithExpectedSize(childViews.length+1);
        for(DynamicObject childView:childViews){
            viewList.add(childView);
        }
        // 构建顶层视图集合
        viewList.add(HRBUExtServiceHelper.getViewByNumber(viewNumber));
        return syncStructureWithChildView(hrBuViewExtDys,viewList.toArray(new DynamicObject[viewList.size()]), OperationType.addDuty);
    }

    /**
     * 按视图同步职能组织：已存在的更新或启用，不存在的新增。
     */
    private OrgApiResult syncStructureWithChildView(DynamicObject[] hrBuViewExtDys,DynamicObject[] childViews,OperationType operationType){
        // Finds, in ascending order, the structures that already exist in the given views for the
        // selected orgs; diffOrgStructure then sends each row × view pair to either the update
        // path or the create path.
        DynamicObject[] updateBosStructures = getExistBosOrgStructures(hrBuViewExtDys,childViews,"asc");
        // The expected size is rows × (views + 1) minus the existing structures. Guava rejects a
        // negative expected size, so this relies on at most one structure per view and org. The
        // field is replaced here, so entries from an earlier call are not carried over.
        saveAllOrgParamToHrBuViewExtDyMap = Maps.newHashMapWithExpectedSize((childViews.length + 1 )* hrBuViewExtDys.length - updateBosStructures.length);
        Map<OrgParam,DynamicObject> saveChildOrgParamToHrBuViewExtDyMap = Maps.newHashMapWithExpectedSize(childViews.length * hrBuViewExtDys.length - updateBosStructures.length);
        List<DynamicObject> enableChildBosOrgStructures = Lists.newArrayListWithExpectedSize(updateBosStructures.length);
        // Reset here and filled by diffOrgStructure with each matched structure id mapped to the
        // row that matched it.
        structureIdToHrBuExtDyMap = new HashMap<>(updateBosStructures.length);
        // Every row is compared with every view: rows × views calls, each of which scans the whole
        // existing list.
        Arrays.stream(hrBuViewExtDys).forEach(hrBuViewExtDy ->{
            String orgId = hrBuViewExtDy.getString("editname.id");
            Arrays.stream(childViews).forEach(childView -> {
                diffOrgStructure(updateBosStructures,enableChildBosOrgStructures,saveChildOrgParamToHrBuViewExtDyMap,
                        structureIdToHrBuExtDyMap,hrBuViewExtDy,orgId,childView);
            });
        });
        // This is the only place the rows' own structures join the enable list; in other operation
        // types only the matched structures found disabled are added.
        if(OperationType.enableDuty.equals(operationType)){
            // 启用操作时同步启用当前数据对应的职能组织
            Arrays.stream(hrBuViewExtDys).forEach((hrBuViewExtDy -> {
                enableChildBosOrgStructures.add(hrBuViewExtDy.getDynamicObject("bosorgstructure"));
            }));
        }
        // The field ends up with the same entries as the local map, and it is the field that
        // syncHrBuViewExt reads later.
        saveAllOrgParamToHrBuViewExtDyMap.putAll(saveChildOrgParamToHrBuViewExtDyMap);
        // 同步的参数对象
        List<OrgParam> syncResults = Lists.newArrayListWithExpectedSize(saveAllOrgParamToHrBuViewExtDyMap.size()+updateBosStructures.length+enableChildBosOrgStructures.size());
        List<OrgParam> syncOrgParamList = Lists.newArrayList(saveAllOrgParamToHrBuViewExtDyMap.keySet());
        // 按视图分组，每组生成一棵树
        Map<String,List<OrgParam>> viewMap = syncOrgParamList.stream().collect(Collectors.groupingBy(OrgParam::getDuty));
        List<OrgParam> sortedParamList = Lists.newArrayListWithExpectedSize(syncOrgParamList.size());
        // makeViewTree appends each group parents-first, so within a view a new parent is always
        // listed before its new children.
        for(Map.Entry<String,List<OrgParam>> entry:viewMap.entrySet()){
            List<OrgParam> paramList = entry.getValue();
            // 组职能组织树
            makeViewTree(paramList,sortedParamList);
        }
        // New params are sent in tree order together with the existing structures to update and
        // the list to enable, all in one helper call.
        return BosOrgServiceHelper.saveOrUpdateOrgUnit(sortedParamList,
                updateBosStructures,
                enableChildBosOrgStructures,
                syncResults);
    }

    /**
     * 生成职能组织树
     * @param paramList 有视图顺序
     */
    private void makeViewTree(List<OrgParam> paramList,
                              List<OrgParam> sortedParamList){
        // An empty group adds nothing.
        if(CollectionUtils.isEmpty(paramList)){
            return;
        }
        // Row keys are param ids and column keys are parent ids; Guava's HashBasedTable rejects
        // null keys, so every param needs a non-null id and parent id.
        Table<Long,Long,OrgParam> orgParamTable = HashBasedTable.create();
        paramList.stream().forEach(param ->{
            orgParamTable.put(param.getId(),param.getParentId(),param);
        });
        // 组织id集合
        Set<Long> idSet = orgParamTable.rowKeySet();
        // 父组织id集合
        Set<Long> parentIdSet = orgParamTable.columnKeySet();
        // 父组织不在本组中的即为根
        Set<Long> rootSet = Sets.difference(parentIdSet,idSet).copyInto(Sets.newHashSetWithExpectedSize(16));
        rootSet.forEach(rootId ->{
            makeSingleTree(rootId,paramList,sortedParamList);
        });
    }

    /**
     * 生成职能组织树
     */
    private void makeSingleTree(Long rootId,
                                List<OrgParam> paramList,
                                List<OrgParam> sortedParamList){
        // Adds all direct children of rootId before recursing into each of them, so every parent
        // comes before its children. For A, B and C under root P this adds [A, C], then A adds
        // [B], giving [A, C, B].
        List<OrgParam> childrenList = paramList.stream()
                .filter(param -> Objects.equals(rootId, param.getParentId()))
                .collect(Collectors.toList());
        // A leaf ends the recursion.
        if (CollectionUtils.isEmpty(childrenList)) {
            return;
        }
        sortedParamList.addAll(childrenList);
        childrenList.forEach(param -> {
            makeSingleTree(param.getId(),paramList,sortedParamList);
        });
    }

    /**
     * 同步保存新增的和更新已存在的职能视图扩展数据
     */
    private void syncHrBuViewExt(){
        // 保存按钮->新增子视图数据
        saveHRBUExtView(saveAllOrgParamToHrBuViewExtDyMap);
        // 更新已存在职能组织对应的扩展数据
        updateHRBUExtViewBySync(structureIdToHrBuExtDyMap);
    }

    /**
     * 判断职能组织为编辑主组织还是新增
     * @param updateBosStructures
     * @param saveChildOrgParamToHrBuViewExtDyMap
     * @param structureIdToHrBuExtDyMap
     * @param hrBuViewExtDy
     * @param orgId
     * @param childView
     */
    private void diffOrgStructure(DynamicObject[] updateBosStructures,
                                  List<DynamicObject> enableBosStructures,
                                  Map<OrgParam,DynamicObject> saveChildOrgParamToHrBuViewExtDyMap,
                                  Map<String,DynamicObject> structureIdToHrBuExtDyMap,
                                  DynamicObject hrBuViewExtDy,
                                  String orgId,
                                  DynamicObject childView){
        // Called once per row and view: it either finds the existing structure with the same view
        // number and org id, or queues a new OrgParam for that view.
        String childViewNumber = childView.getString("number");
        // 新增职能组织传入的bosOrgStructure新增dy中bos_org_structure的parent=新增数据parent
        String newParentOrgId = hrBuViewExtDy.getString("editparent.id");
        // Stays false when nothing matches, which sends the pair to the create path at the end.
        boolean isUpdateBosStructure = false;
        // 判断职能组织数据是否已存在
        for(DynamicObject updateBosStructure:updateBosStructures){
            String updateBosStructureViewNumber = updateBosStructure.getString("view.number");
            String updateBosStructureOrgId = updateBosStructure.getString("org.id");
            String oldParentOrgId = updateBosStructure.getString("parent.id");
            // 相同视图+相同组织不为主组织数据
            if(!childViewNumber.equals(updateBosStructureViewNumber)
                    || !orgId.equals(updateBosStructureOrgId)){
                // A different view or org, so scanning continues.
                continue;
            }
            // 相同视图+相同组织为主组织数据
            isUpdateBosStructure = true;
            // 编辑已存在的生效组织为主组织,才有structureId。
            structureIdToHrBuExtDyMap.put(updateBosStructure.getString("id"),hrBuViewExtDy);
            // The parent is overwritten only when it differs. Both ids are compared as strings; a
            // root's old parent id is null.
            if(!Objects.equals(oldParentOrgId, newParentOrgId)){
                // 编辑的新父节点与旧父节点不同时
                updateBosStructure.set("parent.id",newParentOrgId);
            }
            // A matched but disabled structure is queued for enabling in the same helper call that
            // updates it.
            boolean enable = updateBosStructure.getBoolean("enable");
            if(!enable){
                // 需要启用主组织
                enableBosStructures.add(updateBosStructure);
            }
            // Only the first match is used; any later structure for the same view and org is not
            // looked at.
            break;
        }
        // The new param is built from the row and pointed at this view through setDuty. The map
        // keeps the row so its description can be copied onto the new extension row once the
        // structure exists.
        if(!isUpdateBosStructure){
            // 传入数据中不为主组织
            OrgParam orgParam = BosOrgServiceHelper.assembleOrgParamByHrBuViewExtDy(hrBuViewExtDy);
            orgParam.setDuty(childViewNumber);
            saveChildOrgParamToHrBuViewExtDyMap.put(orgParam,hrBuViewExtDy);
        }
    }

    /**
     * 查询隐形父组织在父级视图以及子视图已存在的生效的主组织bos_org_structure
     * @param hrBuViewExtDys 操作视图数据
     * @param childViews 子视图
     * @param levelSort 排序方式 desc 或 asc
     */
    private DynamicObject[] getExistBosOrgStructures( DynamicObject[] hrBuViewExtDys,
                                              DynamicObject[] childViews,
                                              String levelSort){
        // Collects the view ids and the editname org ids as untyped lists for the helper;
        // levelSort is passed through unchanged ('asc' from save and enable, 'desc' from disable
        // and update).
        List<Object> childViewIds = Lists.newArrayListWithExpectedSize(childViews.length);
        Arrays.stream(childViews).forEach(childView ->{
            childViewIds.add(childView.getLong("id"));
        });
        List<Object> orgIdList = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
        Arrays.stream(hrBuViewExtDys).forEach(hrBuViewExtDy -> {
            orgIdList.add(hrBuViewExtDy.getLong("editname.id"));
        });
        return HRBUExtServiceHelper.getAllBosOrgStructureByViewsAndStructures(childViewIds, orgIdList,levelSort);
    }

    /**
     * 根据职能组织id批量更新职能视图扩展数据的描述。
     *
     * @param structureIdToHrBuExtViewDyMap
     * @return
     */
    public static Object[] updateHRBUExtViewBySync(Map<String,DynamicObject> structureIdToHrBuExtViewDyMap){
        // Loads the extension rows for all structure ids in one call, then copies each source
        // row's description onto the matching row, or an empty string when the source is null.
        List<DynamicObject> updateHRBUExtViewList = Lists.newArrayListWithExpectedSize(structureIdToHrBuExtViewDyMap.size());
        Map<String,DynamicObject> hrBuViewExtDyMap = HRBUExtServiceHelper.assembleHrBuViewExtByBosOrgStructures(structureIdToHrBuExtViewDyMap.keySet());
        structureIdToHrBuExtViewDyMap.entrySet().forEach(entry ->{
            String structureId =entry.getKey();
            DynamicObject hrBuViewExtSourceDy = entry.getValue();
            // Every key must have an entry in the loaded map; without one this is null and the set
            // call below throws NullPointerException.
            DynamicObject hrBuViewExtDy = hrBuViewExtDyMap.get(structureId);
            hrBuViewExtDy.set("description",
                    hrBuViewExtSourceDy == null ? "" : hrBuViewExtSourceDy.getString("description"));
            updateHRBUExtViewList.add(hrBuViewExtDy);
        });
        // All changed rows are written in one update call; an empty input map gives an update with
        // an empty array.
        return HRBUExtServiceHelper.updateHRBUExtView(updateHRBUExtViewList.toArray(
                new DynamicObject[updateHRBUExtViewList.size()]));
    }

    /**
     * 保存查询子视图。
     *
     * @param hrBuViewExtDys 职能视图扩展信息
     */
    public static Object[] saveHRBUExtView(DynamicObject[] hrBuViewExtDys){
        // Fills each given row in place with a new global id and the id of the structure found for
        // its view number and org, then saves the whole array.
        HRBaseServiceHelper HRBUExtViewHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
        List<String> bosViewNumbers = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
        List<Long> bosOrgIds  = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
        for(DynamicObject hrBuViewExtDy:hrBuViewExtDys){
            bosViewNumbers.add(hrBuViewExtDy.getString("viewnumber"));
            bosOrgIds.add(hrBuViewExtDy.getLong("editname.id"));
        }
        // 通过视图+组织找到bos_org_structure数据，构建{viewnumber!orgId:dy}
        Map<String,DynamicObject> viewNumberOrgIdToStructureMap = HRBUExtServiceHelper.getBosOrgStructByBosOrg(bosViewNumbers,
                bosOrgIds);
        // The key joins view number and org id with '!', so view V1 and org 100 give "V1!100", and
        // the map must hold a structure for each pair. The collected list has the array's length,
        // so toArray writes the same objects back into the array; the stream is run for its
        // per-row changes.
        Arrays.stream(hrBuViewExtDys).map(hrBuViewExtDy -> {
            String viewNumber = hrBuViewExtDy.getString("viewnumber");
            String orgId = hrBuViewExtDy.getString("editname.id");
            DynamicObject bosOrgStructure = viewNumberOrgIdToStructureMap.get(viewNumber+"!"+orgId);
            long structureId = bosOrgStructure.getLong("id");
            hrBuViewExtDy.set("id",DBServiceHelper.genGlobalLongId());
            hrBuViewExtDy.set("bosorgstructure",structureId);
            hrBuViewExtDy.set("description", hrBuViewExtDy.getString("description"));
            return hrBuViewExtDy;
        }).collect(Collectors.toList()).toArray(hrBuViewExtDys);
        return HRBUExtViewHelper.save(hrBuViewExtDys);
    }

    /**
     * 保存查询子视图。
     *
     * @param saveAllOrgParamToHrBuViewExtDyMap 视图数据
     */
    public static Object[] saveHRBUExtView(Map<OrgParam,DynamicObject> saveAllOrgParamToHrBuViewExtDyMap){
        // Builds a new extension row for each OrgParam, taking the view number from getDuty and
        // the org id from getId, and only the description from the source row.
        HRBaseServiceHelper HRBUExtViewHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
        List<DynamicObject> hrBuViewExtDyList = Lists.newArrayListWithExpectedSize(saveAllOrgParamToHrBuViewExtDyMap.size());
        List<String> bosViewNumbers = Lists.newArrayListWithExpectedSize(saveAllOrgParamToHrBuViewExtDyMap.size());
        List<Long> bosOrgIds = Lists.newArrayListWithExpectedSize(saveAllOrgParamToHrBuViewExtDyMap.size());
        saveAllOrgParamToHrBuViewExtDyMap.entrySet().forEach(entry ->{
            OrgParam orgParam = entry.getKey();
            bosViewNumbers.add(orgParam.getDuty());
            bosOrgIds.add(orgParam.getId());
        });
        // 通过视图+组织找到bos_org_structure数据，构建{viewnumber!orgId:dy}
        Map<String,DynamicObject> viewNumberOrgIdToStructureMap = HRBUExtServiceHelper.getBosOrgStructByBosOrg(bosViewNumbers,
                bosOrgIds);
        saveAllOrgParamToHrBuViewExtDyMap.entrySet().forEach(entry ->{
            OrgParam orgParam = entry.getKey();
            // Same "viewNumber!orgId" key as the array overload; each new structure must be found
            // here.
            DynamicObject bosOrgStructure = viewNumberOrgIdToStructureMap.get(orgParam.getDuty()+"!"+orgParam.getId());
            long structureId = bosOrgStructure.getLong("id");
            DynamicObject hrBuViewExtDy = HRBUExtViewHelper.generateEmptyDynamicObject();
            hrBuViewExtDy.set("id",DBServiceHelper.genGlobalLongId());
            hrBuViewExtDy.set("bosorgstructure",structureId);
            hrBuViewExtDy.set("description",entry.getValue().getString("description"));
            hrBuViewExtDyList.add(hrBuViewExtDy);
        });
        // The inner toArray already yields a filled array of the right size, so the outer call
        // returns that same array.
        return HRBUExtViewHelper.save(hrBuViewExtDyList.toArray(hrBuViewExtDyList.toArray(new DynamicObject[hrBuViewExtDyList.size()])));
    }

    /**
     * Marks the requiresNew transaction for rollback so none of this phase's extension writes are
     * kept, then fails the result without showing the message and cancels the operation.
     */
    private void dealOperationError(BeginOperationTransactionArgs e,TXHandle txHandle,String errorMsg){
        txHandle.markRollback();
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(false);
        operationResult.setSuccess(Boolean.valueOf(false));
        e.setCancelOperation(true);
    }

    /**
     * Reports the error as a warning against the first valid row's key, so at least one valid
     * entity must remain after validation; the cancel message carries the same text.
     */
    private void dealOperationError(BeforeOperationArgs e,String errorMsg){
        List<ExtendedDataEntity> hrBuViewExtDys = e.getValidExtDataEntities();
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(errorMsg);
        errorInfo.setPkValue(hrBuViewExtDys.get(0).getBillPkId());
        errorInfo.setErrorLevel("Warning");
        this.operationResult.addErrorInfo(errorInfo);
        e.setCancelMessage(errorMsg);
        e.setCancel(true);
    }
}
