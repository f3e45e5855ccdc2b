/*
 * Blocks deletion of person-role relations that are still bound to a post. validate acts only for
 * the "delete" operation. It loads the stored relations for all selected row ids in one batch and
 * adds a fatal error to each row whose stored source is "erfile" and whose role create type is
 * "2". An id-to-entity map built in the same pass attaches each message to the selected row it
 * belongs to.
 */
package kd.hr.hbss.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper;

public class PersonRoleRelDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 删除校验
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "delete")) {
            checkCanDelete(datas);
        }
    }

    private void checkCanDelete(ExtendedDataEntity[] datas) {
        // relIds is sized to the selection and filled in order, so every slot holds one row's id
        // before the batch lookup.
        Long[] relIds = new Long[datas.length];
        int cunt = 0;
        // Keyed by relation id so that rows coming back from the batch query, in any order, can be
        // matched to their selected entity; a duplicate id keeps only the last entity.
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject relDyn = data.getDataEntity();
            Long relId = relDyn.getLong("id");
            relIds[cunt++] = relId;
            dataMap.put(relId, data);
        }
        DynamicObjectCollection personRoleRelDyc = PersonRoleRelServiceHelper.getRelationsByRowIds(relIds);
        // 人员角色关系的来源为erfile且角色创建类型为岗位角色时不可删除
        for(DynamicObject personRoleRel: personRoleRelDyc){
            Long relId = personRoleRel.getLong("id");
            String source = personRoleRel.getString("source");
            String createType = personRoleRel.getString("role.createtype");
            if(HRStringUtils.equals(source, "erfile")
                    && HRStringUtils.equals(createType, "2")){
                String positionName = personRoleRel.getString("role.position.name");
                // A fatal error stops the operation for that row; the message names the post of
                // the role so the user knows which assignment still holds it.
                this.addFatalErrorMessage(dataMap.get(relId),
                        String.format(ResManager.loadKDString("当前人员仍在岗位【%s】下任职，不能失效 ",
                                "PersonRoleRelDeleteValidator_0",
                                "hrmp-hbss-opplugin", new Object[0]), positionName));
            }
        }
    }
}
