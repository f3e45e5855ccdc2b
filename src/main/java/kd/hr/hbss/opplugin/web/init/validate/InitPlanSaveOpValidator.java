/*
 * Checks that an initialization plan being saved has at least one step and at least one selected
 * item. The selections are read not from the entity but from the page cache of the form whose id
 * is stored in pageid. The cache holds them as JSON: a map from a key to a set of item ids, and a
 * set of step ids. Only the first entity of the batch is checked.
 */
package kd.hr.hbss.opplugin.web.init.validate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 初始化计划 保存校验
 */

public class InitPlanSaveOpValidator extends HRDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(InitPlanSaveOpValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        DynamicObject mainDyno = dataEntity.getDataEntity();

        // The cache is looked up by the page id saved on the entity, so it must be the form that
        // holds the selections.
        PageCache pageCache = new PageCache(mainDyno.getString("pageid"));
        Map<Long, Set<Long>> selectedItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Set<Long> stepSet = Sets.newHashSetWithExpectedSize(16);

        // If a cached value is missing or parsing throws IOException, the matching collection
        // stays empty and the matching error below is raised.
        try {
            String cacheValue = pageCache.get("selectedItemMap");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                // Parsed as a LinkedHashMap from Long to LinkedHashSet of ids, which keeps key
                // order.
                selectedItemMap = HRJSONUtils.cast(pageCache.get("selectedItemMap"),
                        LinkedHashMap.class, new Class[] { Long.class, LinkedHashSet.class });
            }
            cacheValue = pageCache.get("stepSet");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                stepSet = HRJSONUtils.cast(cacheValue,
                        HashSet.class, new Class[] { Long.class });
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }

        // Returning here means a plan with no steps reports only the step error, not the item
        // error as well.
        if (CollectionUtils.isEmpty(stepSet)) {
            // 您还未设置步骤，请至少选择一个步骤
            String noSelectStepErrorStr = ResManager.loadKDString("您还未设置步骤，请至少选择一个步骤", "InitPlanSaveOpValidator_0", "hrmp-hbss-opplugin");
            this.addErrorMessage(dataEntity, noSelectStepErrorStr);
            return;
        }

        Set<Long> selectItemSet = Sets.newHashSetWithExpectedSize(16);
        // Items are pooled from every key, so one non-empty set is enough to pass.
        for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
            selectItemSet.addAll(entry.getValue());
        }

        if (CollectionUtils.isEmpty(selectItemSet)) {
            // 您还未选择初始化项，请至少选择一个初始化项
            String noSelectItemErrorStr = ResManager.loadKDString("您还未选择初始化项，请至少选择一个初始化项", "InitPlanSaveOpValidator_1", "hrmp-hbss-opplugin");
            this.addErrorMessage(dataEntity, noSelectItemErrorStr);
        }
    }

}
