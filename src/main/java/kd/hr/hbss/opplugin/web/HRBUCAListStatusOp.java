/*
 * Runs the enable, disable and delete operations for the selected control-architecture records by
 * calling the platform org-view-schema services before the transaction starts. Delete sends all
 * record ids in one service call. If that call partly fails, the records whose ids succeeded are
 * kept in successObjs, and beginOperationTransaction then passes only those records on. Enable
 * first drops the records whose hrbucafunc id is already in use and logs an error for each one.
 * onReturnOperation then removes every primary key that has an error from the success list. The
 * successObjs and isSuccess fields link the pre-transaction phase to the transaction phase, so the
 * two must run in that order on the same plugin instance.
 */
package kd.hr.hbss.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.BosOrgServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hbss.opplugin.web.hrbu.validator.HrBuCaOpValidator;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 业务单元管控架构启用、禁用、删除操作插件
 *
 */
public class HRBUCAListStatusOp extends HRDataBaseOp {
    private static final Log logger  = LogFactory.getLog(HRBUCAListStatusOp.class);
    /**
     * Records whose schema deletion succeeded in a batch delete that reported failure. They are
     * filled during beforeExecuteOperationTransaction and read in beginOperationTransaction.
     */
    private List<DynamicObject> successObjs = Lists.newArrayListWithExpectedSize(16);
    /**
     * Becomes true only when the whole delete service call succeeds. While it stays false, the
     * delete transaction gets successObjs, or an empty array, in place of the original entities.
     */
    private boolean isSuccess           = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The enable branch reads hrbucafunc.id from each record, so this field must be loaded.
        fieldKeys.add("hrbucafunc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new HrBuCaOpValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Lower-casing the key lets the switch match it regardless of case.
        String operationKey     = e.getOperationKey().toLowerCase();
        DynamicObject[] dys     = e.getDataEntities();
        // Any exception from the service calls is logged, and the operation is cancelled with the
        // exception message instead of the exception propagating.
        try {
            switch (operationKey) {
                case "disable":
                    //启用/禁用业务单元管控架构其业务单元的使用状态
                    //禁用业务单元管控架构时,需要禁用所有业务单元的使用状态
                    OperationResult disableResult=BosOrgServiceHelper.enableOrgViewSchema(dys,false);
                    // A failed disable cancels the whole operation. Unlike delete, this branch has
                    // no per-record partial success.
                    if(!disableResult.isSuccess()){
                        dealWithErrorMsg(e, disableResult.getMessage());
                    }
                    break;
                case "delete":
                    // Collects every selected record's primary key so that one service call
                    // deletes all of their org view schemas.
                    List<Long> idList = Lists.newArrayListWithExpectedSize(dys.length);
                    for (DynamicObject dy : dys) {
                        idList.add(dy.getLong("id"));
                    }
                    OrgApiResult orgApiResult = OrgUnitServiceHelper.deleteOrgViewSchema(idList);
                    if (!orgApiResult.isSuccess()) {
                        List<OrgApiResult> list = orgApiResult.getResultList();
                        // A failed result without per-item results becomes a single fatal error
                        // keyed by the top-level result id. successObjs stays empty, so the
                        // transaction gets no entities.
                        if (list == null || list.size() == 0) {
                            ValidationErrorInfo info = new ValidationErrorInfo("",
                                    orgApiResult.getId(),
                                    0,
                                    0,
                                    "error_001",
                                    ResManager.loadKDString("删除", "HRBUCAListStatusOp_2", "hrmp-hbss-opplugin"),
                                    orgApiResult.getErrorMsg(),
                                    ErrorLevel.FatalError);
                            operationResult.addErrorInfo(info);
                        } else {
                            // When per-item results exist, each failed item becomes an error and
                            // each successful item is matched back to its record.
                            setSuccessObj(dys, list);
                        }
                    } else {
                        // On full success, beginOperationTransaction leaves the entity list
                        // unchanged.
                        isSuccess = true;
                    }
                    break;
                case "enable":
                    //对应职能已存在的管控架构不能启用
                    Set<Long> existControlFunIds =  HRBUExtServiceHelper.getExistControlFunIds(dys);
                    Set<DynamicObject> passHrBuCaSet = Sets.newHashSetWithExpectedSize(dys.length - existControlFunIds.size());
                    Set<DynamicObject> noPassHrBuCaSet = Sets.newHashSetWithExpectedSize(existControlFunIds.size());
                    // Splits the records by whether their function id is already in use. For
                    // example, A (function 10) and B (function 20) with existing ids {20} give
                    // pass {A} and noPass {B}.
                    for (DynamicObject dy : dys) {
                        if(!existControlFunIds.contains(dy.getLong("hrbucafunc.id"))){
                            passHrBuCaSet.add(dy);
                        } else {
                            noPassHrBuCaSet.add(dy);
                        }
                    }
                    DynamicObject[] passHrBuCas = passHrBuCaSet.toArray(new DynamicObject[passHrBuCaSet.size()]);

                    // Only the passing records are enabled, and a failed service call cancels the
                    // operation.
                    OperationResult enableResult=BosOrgServiceHelper.enableOrgViewSchema(passHrBuCas,true);
                    if(!enableResult.isSuccess()){
                        dealWithErrorMsg(e, enableResult.getMessage());
                    }

                    // 设置可以使用的对象
                    e.setDataEntities(passHrBuCas);

                    // 设置错误消息
                    setErrorInfo(noPassHrBuCaSet);
                    break;
                default:
                    break;

            }
        } catch (Exception e1){
            logger.error("HRBUCAListStatusOp  exception:"
                    + ExceptionUtils.getStackTrace(e1));
            dealWithErrorMsg(e, "HRBUCAListStatusOp  exception:"+e1.getMessage());
        }
    }


    /**
     * Each failed item result adds a fatal error keyed by its id. Each successful item adds every
     * record with the same id to successObjs. A record that matches no successful item is left out
     * of the transaction.
     */
    private void setSuccessObj(DynamicObject[] dys, List<OrgApiResult> list) {
        for (OrgApiResult subOrgApiResult : list) {
            if (!subOrgApiResult.isSuccess()){
                ValidationErrorInfo errorInfo = new ValidationErrorInfo("",
                        subOrgApiResult.getId(),
                        0,
                        0,
                        "error_001",
                        ResManager.loadKDString("删除", "HRBUCAListStatusOp_2", "hrmp-hbss-opplugin"),
                        subOrgApiResult.getErrorMsg(),
                        ErrorLevel.FatalError);
                operationResult.addErrorInfo(errorInfo);
                continue;
            }
            for (DynamicObject dy : dys) {
                if (subOrgApiResult.getId() == dy.getLong("id")){
                    successObjs.add(dy);
                }
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        switch (operationKey){
            case "delete":
                if (!isSuccess){
                    if (successObjs.size() > 0){
                        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
                    } else {
                        e.setDataEntities(new DynamicObject[0]);
                    }
                }
                break;
        }
    }

    private void setSuccessObjs(DynamicObject[] dys, List<OrgApiResult> list, List<DynamicObject> successObjs) {
        for (OrgApiResult subOrgApiResult : list) {
            if (!subOrgApiResult.isSuccess()){
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(subOrgApiResult.getErrorMsg());
                errorInfo.setPkValue(subOrgApiResult.getId());
                errorInfo.setLevel(ErrorLevel.FatalError);
                operationResult.addErrorInfo(errorInfo);
                continue;
            }
            for (DynamicObject dy : dys) {
                if (subOrgApiResult.getId() == dy.getLong("id")){
                    successObjs.add(dy);
                }
            }
        }
    }

    /**
     * 解析所有错误信息
     * @param  noPassHrBuCaSet  无法操作的对象集合
     */
    private void setErrorInfo(Set<DynamicObject> noPassHrBuCaSet) {
        // The existing errors are read first, so writing the list back adds the new errors to them
        // instead of replacing them.
        List<OperateErrorInfo> setErrorList  = getOperationResult().getAllErrorInfo();
        String                errorMsg       = ResManager.loadKDString("业务单元管控架构【%s】对应职能已存在，请修改！",
                "HRBUCAListStatusOp_1", "hrmp-hbss-opplugin");
        for (DynamicObject noPassHrBuCa : noPassHrBuCaSet) {
            // 输出到页面错误信息
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setErrorCode("errorcode_001");
            // The template has one %s placeholder, which is filled with the rejected record's
            // name.
            errorInfo.setMessage(String.format(errorMsg, noPassHrBuCa.getString("name")));
            errorInfo.setLevel(ErrorLevel.FatalError);
            // Setting the pk lets onReturnOperation remove this record from the success ids.
            errorInfo.setPkValue(noPassHrBuCa.getLong("id"));
            setErrorList.add(errorInfo);
        }
        // 重新设置错误信息
        getOperationResult().setAllErrorInfo(setErrorList);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        IOperationResult result = e.getOperationResult();
        // 将部分成功的错误列表设置为不成功
        List<OperateErrorInfo> errorList    = result.getAllErrorInfo();
        // Collects the pk of every error, including errors added by validators and by this plugin.
        List<Object> errorIdList            = Lists.newArrayListWithExpectedSize(errorList.size());
        for (OperateErrorInfo errorInfo : errorList) {
            errorIdList.add(errorInfo.getPkValue());
        }
        // 计算成功列表
        List<Object> successList  = result.getSuccessPkIds();
        // For example, success ids [1,2,3] with an error on pk 2 leave [1,3].
        successList.removeAll(errorIdList);
        List<Long> zeroList = Lists.newArrayListWithExpectedSize(1);
        zeroList.add(Long.valueOf(0));
        // Any entry equal to Long 0 is removed as well.
        successList.removeAll(zeroList);
        // 重新设置成功列表
        result.setSuccessPkIds(successList);
    }


    /**
     * Wraps msg in the localized failure template, marks the result failed with the message shown,
     * and cancels the operation with the same text.
     */
    private void dealWithErrorMsg(BeforeOperationArgs e, String msg) {
        String errorMsg = String.format(ResManager.loadKDString("业务单元管控架构操作失败！【%s】",
                "HRBUCAListStatusOp_0", "hrmp-hbss-opplugin"),msg);
        operationResult.setMessage(errorMsg);
        operationResult.setShowMessage(true);
        operationResult.setSuccess(false);
        e.setCancel(true);
        e.setCancelMessage(errorMsg);
    }
}
