/*
 * Checks each initialization item before it is saved. A standard-type page must name a template.
 * An item marked as having dependencies must list at least one predecessor entry. For a stored
 * item, those entries, merged with every other item's stored dependency rows, must not form a
 * cycle through the item. The cycle test builds a graph from database rows and the edited entries,
 * runs CircleCheckUtil.checkCircle on it, and turns any returned id path into item names for the
 * message. Each entity gets at most one error, because every failing branch moves on to the next
 * entity.
 */
package kd.hr.hbss.opplugin.web.init.validate;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbss.common.constants.InitConstants;
import kd.hr.hbss.opplugin.web.init.util.CircleCheckUtil;

/**
 * 初始化项目 保存校验
 */

public class InitItemSaveOpValidator extends HRDataBaseValidator {

    /**
     * The pagetype value for which a template becomes mandatory.
     */
    private static final String PAGE_TYPE_STANDARD = "S";

    /**
     * Field of a dependency entry row that holds the id of the item depended on.
     */
    private static final String DEPEND_ENTRY_ITEM_ID = "dependitemid_id";

    @Override
    public void validate() {
        // Every entity is checked; a failed check ends the checks of that entity only.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject mainDyno = dataEntity.getDataEntity();

            String pagetype = mainDyno.getString("pagetype");
            Long templateId = mainDyno.getLong("templateid");
            // A template id of 0 counts as unset, the same as null.
            boolean unSetTemplate = templateId == null || Objects.equal(templateId, 0L);

            // 标准页面类型时，必填"引入模板"
            if (HRStringUtils.equals(PAGE_TYPE_STANDARD, pagetype) && unSetTemplate) {
                String templateIdNoNullTip = ResManager.loadKDString("请选择引入模板", "InitItemSaveOpValidator_2", "hrmp-hbss-opplugin");
                dataEntity.setBillNo(null);
                this.addErrorMessage(dataEntity, templateIdNoNullTip);
                continue;
            }

            // 存在依赖时，依赖项目必填，且不能形成循环依赖
            boolean haveDepend = mainDyno.getBoolean("havedependitem");
            long id = mainDyno.getLong("id");

            // Items without dependencies skip both the entry check and the cycle check.
            if (!haveDepend) {
                continue;
            }

            // 必填"前置依赖初始化项"分录
            DynamicObjectCollection dependEntryCollection = mainDyno.getDynamicObjectCollection("dependentry");
            if (dependEntryCollection != null && !dependEntryCollection.isEmpty()) {
                // 校验所选前置初始化项没有形成循环依赖，新记录不校验
                if (id == 0L) {
                    continue;
                }

                // 查询数据库，已有记录
                List<Long[]> dependList = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, "select fid,fdependitemid from t_hbss_inititemdepend where fid != ?", new Object[]{id},
                        new ResultSetHandler<List<Long[]>>() {
                            @Override
                            public List<Long[]> handle(ResultSet rs) throws Exception {
                                List<Long[]> result = Lists.newArrayListWithExpectedSize(16);
                                while (rs.next()) {
                                    result.add(new Long[]{rs.getLong(1), rs.getLong(2)});
                                }
                                return result;
                            }
                        });

                // 当前操作记录
                for (DynamicObject dependItem : dependEntryCollection) {
                    dependList.add(new Long[]{id, dependItem.getLong(DEPEND_ENTRY_ITEM_ID)});
                }

                // 构建依赖图
                Multimap<Long, Long> edgeMap = HashMultimap.create();
                for (Long[] dependItem : dependList) {
                    edgeMap.put(dependItem[0], dependItem[1]);
                }

                // 依赖循环检测
                List<Long> dependResult = CircleCheckUtil.checkCircle(id, edgeMap);
                // 未形成环，通过校验
                if (dependResult == null) {
                    continue;
                }

                // 存在环
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_inititem");
                // Loads names only for the items that lie on the cycle.
                QFilter inFilter = new QFilter("id", "in", dependResult);
                DynamicObject[] dependDynoArr = helper.queryOriginalArray("id,name", inFilter.toArray());
                Map<Long, String> nameMap = Maps.newHashMapWithExpectedSize(dependDynoArr.length);
                for (DynamicObject dyno : dependDynoArr) {
                    nameMap.put(dyno.getLong("id"), dyno.getString("name"));
                }

                // Names follow path order, so this item's name appears first and last. For the
                // path [5,7,5] the message shows the names of 5, 7 and 5 joined by "->".
                String[] dependNameArr = new String[dependResult.size()];
                for (int i = 0; i < dependResult.size(); i++) {
                    dependNameArr[i] = nameMap.get(dependResult.get(i));
                }

                // 在前置项目中，拼接出形成环的选项
                String dependItemName = getCircleErrItemName(dependEntryCollection, dependResult, nameMap);

                // 校验报错
                // 以箭头拼接环路径
                String dependResultStr = HRStringUtils.arrayToString(dependNameArr, "->");
                String circleErrorStr = String.format(ResManager.loadKDString("当前初始化项与所选前置初始化项\"%s\"形成了循环依赖：%s，请重新选择依赖项",
                        "InitItemSaveOpValidator_0", "hrmp-hbss-opplugin"), dependItemName, dependResultStr);
                dataEntity.setBillNo(null);
                this.addErrorMessage(dataEntity, circleErrorStr);

                continue;
            }

            // Reached only when havedependitem is set but the entry collection is null or empty.
            dataEntity.setBillNo(null);
            // 未填写前置初始化项
            String dependEntryErrorStr = ResManager.loadKDString("请填写\"前置初始化项\"", "InitItemSaveOpValidator_1", "hrmp-hbss-opplugin");
            this.addErrorMessage(dataEntity, dependEntryErrorStr);
        }
    }

    /**
     * 拼接 依赖循环项目名称
     */
    private String getCircleErrItemName(DynamicObjectCollection dependEntryCollection, List<Long> dependResult, Map<Long, String> nameMap) {
        // Joins, in entry order, the names of entry items found on the cycle path, separated by a
        // full-width comma. An item selected twice is named twice. The length check drops the
        // trailing separator. With no match the builder stays empty and an empty string is
        // returned.
        StringBuilder dependItemName = new StringBuilder();
        for (DynamicObject dynamicObject : dependEntryCollection) {
            long dependItemId = dynamicObject.getLong( DEPEND_ENTRY_ITEM_ID);
            if (dependResult.contains(dependItemId)) {
                dependItemName.append(nameMap.get(dependItemId)).append('，');
            }
        }

        if (dependItemName.length() > 1) {
            dependItemName.deleteCharAt(dependItemName.length() - 1);
        }

        return dependItemName.toString();
    }
}
