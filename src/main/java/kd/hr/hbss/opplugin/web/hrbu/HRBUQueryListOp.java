/*
 * Operation plugin for the HR business unit list that keeps BOS organisations in step with
 * business unit records. It registers a validator, then branches in beginOperationTransaction on
 * the lower-cased operation key. Save creates or updates the BOS org for one entity. Dodelete
 * deletes BOS orgs and then the business unit records whose orgs were removed. Dobatchsave creates
 * BOS orgs in bulk and links the created ones. BOS failures are written into the shared operation
 * result as messages and fatal error rows; onReturnOperation then strips errored and zero ids from
 * the success list before it is returned.
 */
package kd.hr.hbss.opplugin.web.hrbu;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.org.model.OrgParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.BosOrgServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.opplugin.web.hrbu.validator.HRBUQueryListOpValidator;

/**
 * 业务单元主列表Op
 *
 */
public class HRBUQueryListOp extends HRDataBaseOp {

    /**
     * The validator checks required and unique fields on save and blocks the root node on
     * dodelete.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /**
         * 业务单元主列表Op校验器
         */
        e.addValidator(new HRBUQueryListOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        String operationKey = e.getOperationKey().toLowerCase();
        // Keys other than the three cases below do nothing beyond the base class handling.
        switch (operationKey) {
            // Only dys[0] is synced, so this branch works on the first entity of the save.
            case "save": {
                //获取保存实体
                DynamicObject HRBUExtDy = dys[0];
                //同步-创建基础、更新基础
                saveBosOrg(HRBUExtDy, e);
                break;
            }
            case "dodelete": {
                //删除业务单元时，同步删除基础
                List<Object> successOrgIdList = deleteBosOrg(dys);
                // The list is empty when BOS returned no results or every org failed. In that case
                // no business unit rows are deleted and the whole operation is marked failed. On
                // partial success only the succeeded ids are deleted, and the failures were
                // already recorded as fatal rows by getSuccessList.
                if (successOrgIdList.size() != 0) {
                    //若基础同步成功，删除成功组织对应的业务单元
                    HRBUExtServiceHelper.deleteHRBUExt(successOrgIdList);
                } else {
                    //若同步失败则删除业务单元操作失败，相应提示在getSuccessList方法中已设置
                    getOperationResult().setSuccess(false);
                }
                break;
            }
            case "dobatchsave": {
                //定义基础定义的成功List
                List<OrgParam> paramSuccessList = Lists.newArrayListWithExpectedSize(dys.length);
                //批量同步基础
                List<Object> successOrgIdList = batchSaveBosOrg(dys, paramSuccessList);
                //若同步失败则批量新增操作失败，相应提示在getSuccessList方法中已设置
                if (successOrgIdList.size() == 0) {
                    // The batch fails as a whole only when no org succeeded. With partial failure,
                    // success stays true and the failed rows carry their own fatal errors.
                    getOperationResult().setSuccess(false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 创建或更新组织时同步到BOS
     */
    private void saveBosOrg(DynamicObject HRBUExtDy, BeginOperationTransactionArgs e) {
        //bosorg为空时创建基础组织，否则更新基础组织
        DynamicObject bosOrgDy = HRBUExtDy.getDynamicObject("bosorg");
        // A null bosorg means no linked BOS org yet, so one is created; otherwise the linked one
        // is updated.
        if (null == bosOrgDy) {
            List<OrgParam> bosOrgList = BosOrgServiceHelper.saveOrgUnit(HRBUExtDy);
            if (bosOrgList.size() != 0 && bosOrgList.get(0).isSuccess()) {
                //BOS同步成功后，回调设置基础组织单元对应的BOS组织ID
                long bosOrgId = bosOrgList.get(0).getId();
                // Writing the new BOS id into bosorg links the entity to its org before the save
                // continues.
                HRBUExtDy.set("bosorg", bosOrgId);
            } else {
                //创建基础同步失败时，取消本次新增操作
                setErrInfo(bosOrgList, e);
            }
        } else {
            //此处用的批量修改基础的方法，参数是数组，就把HRBUExtDy在变成数组
            List<OrgParam> bosOrgList = BosOrgServiceHelper.updateViewUnit(new DynamicObject[]{HRBUExtDy}, "11", false);
            // An empty result list counts as a failure, just like a first element that reports
            // failure.
            if (bosOrgList.size() == 0 || !bosOrgList.get(0).isSuccess()) {
                //BOS更新失败时，取消本次更新操作
                setErrInfo(bosOrgList, e);
            }
        }
    }

    /**
     * 保存 BOS错误结果设置
     */
    private void setErrInfo(List<OrgParam> bosOrgList, BeginOperationTransactionArgs e) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        setBosSignErrResult(bosOrgList.isEmpty() ? null : bosOrgList.get(0), errorInfo);
        // Marking the result failed and cancelling the operation stops the save when BOS sync
        // fails.
        operationResult.setSuccess(false);
        e.setCancelOperation(true);
    }

    /**
     * BOS单条错误结果设置
     */
    private void setBosSignErrResult(OrgParam orgParam, OperateErrorInfo errorInfo) {
        // This default message is used when orgParam is null (setErrInfo passes null for an empty
        // result list) or when BOS returned an empty message.
        String errorMsg = ResManager.loadKDString("基础同步错误！", "HRBUQueryListOp_0", "hrmp-hbss-opplugin", new Object[0]);
        if (null != orgParam && !HRStringUtils.isEmpty(orgParam.getMsg()))
            errorMsg = orgParam.getMsg();
        errorInfo.setErrorCode("errorcode_001");
        errorInfo.setMessage(errorMsg);

        // Writes the shared operation result. In a batch each failed row overwrites the message,
        // so the last failure's text is shown; whether the operation failed is left to the caller.
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(true);
    }

    /**
     * BOS批量结果设置
     */
    private void setBosBatchErrResult(List<OrgParam> resultList) {
        // New errors are appended to the existing error list, so errors already present are kept.
        // Each failed param becomes a FatalError keyed by its id, which onReturnOperation later
        // removes from the success ids.
        List<OperateErrorInfo> setErrorList = getOperationResult().getAllErrorInfo();
        for (OrgParam orgParam : resultList) {
            if (orgParam.isSuccess())
                continue;

            OperateErrorInfo errorInfo = new OperateErrorInfo();
            setBosSignErrResult(orgParam, errorInfo);
            errorInfo.setLevel(ErrorLevel.FatalError);
            errorInfo.setPkValue(orgParam.getId());
            setErrorList.add(errorInfo);
        }
        getOperationResult().setAllErrorInfo(setErrorList);
    }

    /**
     * Description: 从操作结果的成功列表中过滤掉出错的行及0值主键
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        IOperationResult result = e.getOperationResult();
        //批量操作下返回错误操作信息并且取出错误行的ID
        List<OperateErrorInfo> errorList = result.getAllErrorInfo();
        List<Object> errorIdList = Lists.newArrayListWithExpectedSize(errorList.size());
        // Collects the pk of every error row, including rows added by setBosBatchErrResult.
        for (OperateErrorInfo errorInfo : errorList) {
            errorIdList.add(errorInfo.getPkValue());
        }
        //获取批量操作中成功的列表
        List<Object> successList = result.getSuccessPkIds();
        //过滤成功的操作id,若错误id与成功的id有相同元素，则删除
        successList.removeAll(errorIdList);

        //成功列表中可能存在0值主键，需要过滤下
        List<Long> zeroList = Lists.newArrayListWithExpectedSize(1);
        // The zero is boxed as a Long, so it matches Long pks of 0. Continuing the example, [3, 0]
        // becomes [3].
        zeroList.add(Long.valueOf(0));
        successList.removeAll(zeroList);

        result.setSuccessPkIds(successList);
    }

    /**
     * 删除BOS组织
     */
    private List<Object> deleteBosOrg(DynamicObject[] dys) {
        //定义BOS的paramList
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(dys.length);
        //删除 BOS组织
        BosOrgServiceHelper.delHRViewOrgUnit(paramList, dys, "11", false);
        //定义基础定义的成功List
        List<OrgParam> paramSuccessList = Lists.newArrayListWithExpectedSize(paramList.size());
        //获取成功的ID对应的业务实体
        List<Object> successOrgIdList = getSuccessList(paramList, paramSuccessList);
        return successOrgIdList;
    }

    /**
     * 批量同步BOS组织
     */
    private List<Object> batchSaveBosOrg(DynamicObject[] dys, List<OrgParam> paramSuccessList) {
        //根据子类DyList组装BOS标准的入参数组
        List<OrgParam> paramList = BosOrgServiceHelper.assembleOrgParamByHrBuViewExtDy(dys);
        //批量保存BOS组织单元
        BosOrgServiceHelper.addNewHRUnit(paramList);

        //获取成功的ID对应的业务实体
        List<Object> successOrgIdList = getSuccessList(paramList, paramSuccessList);
        //只有组织建成的业务单元才关联BOS组织
        for (DynamicObject dy : dys) {
            // bosorg is set to the entity's own id, so this link relies on the created org id
            // equalling the entity id.
            if (successOrgIdList.contains(dy.getLong("id"))) {
                dy.set("bosorg", dy.getLong("id"));
            }
        }
        return successOrgIdList;
    }

    /**
     * 获取成功的ID对应的业务实体
     */
    private List<Object> getSuccessList(List<OrgParam> paramList, List<OrgParam> paramSuccessList) {
        // Null or empty input returns an immutable empty list, and no errors are recorded.
        if (null == paramList || paramList.size() == 0) {
            return Collections.emptyList();
        }
        //判断同步BOS组织整体结果
        List<Object> successOrgIdList = Lists.newArrayListWithExpectedSize(paramList.size());
        List<OrgParam> errOrgParamList = Lists.newArrayListWithExpectedSize(paramList.size());
        // Splits results into success ids, which also go into the caller's paramSuccessList, and
        // failed params.
        for (OrgParam orgParam : paramList) {
            if (orgParam.isSuccess()) {
                successOrgIdList.add(orgParam.getId());
                paramSuccessList.add(orgParam);
            } else {
                errOrgParamList.add(orgParam);
            }
        }
        //存在同步失败的组织时，设置批量错误结果
        if (errOrgParamList.size() != 0) {
            setBosBatchErrResult(errOrgParamList);
        }
        return successOrgIdList;
    }
}
