/*
 * On the "delete" key, blocks the removal of any hbss_hrbuca record that is still the parent of
 * another record. It maps the ids being deleted to their entities and queries every record whose
 * parent is among those ids. It then flags each id that appears as a parent value. Other operation
 * keys pass without checks.
 */
package kd.hr.hbss.opplugin.web.hrbu.validator;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class HrBuCaOpValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        if ("delete".equals(operateKey)) {
            //删除时，校验是否存在下级管控架构
            Map<Long, ExtendedDataEntity> idEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dy = dataEntity.getDataEntity();
                idEntityMap.put(dy.getLong("id"), dataEntity);
            }
            // Example: deleting 10 and 20 while record 30 has parent 10 gives {30: 10}, so 10 is
            // flagged and 20 passes. 10 is flagged even when 30 is in the same delete.
            Map<Long, Long> resultMap = checkIsParentCa(idEntityMap.keySet());
            for (Map.Entry<Long, ExtendedDataEntity> entry : idEntityMap.entrySet()) {
                Long finalParentId =entry.getKey();
                if (resultMap.containsValue(finalParentId)) {
                    addFatalErrorMessage(entry.getValue(), ResManager.loadKDString("存在下级管控架构，不允许删除", "HrBuCaOpValidator_0", "hrmp-hbss-opplugin", new Object[0]));
                }
            }
        }
    }
    /**
     * Description: 查询上级在传入ID集合中的管控架构
     */
    private Map<Long, Long> checkIsParentCa(Set<Long> ids) {
        //Map<id,parentId>
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hrbuca");
        QFilter parentFilter = new QFilter("parent", "in", ids);
        // Only id and parent are loaded; the result is a child-id to parent-id map.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,parent", new QFilter[]{parentFilter});
        Map<Long, Long> resultMap = Maps.newHashMapWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            resultMap.put(dy.getLong("id"), dy.getLong("parent"));
        }
        return resultMap;
    }
}
