/*
 * On save of an init plan, brings the plan's item rows and its task into line with the items
 * picked on the page. The picked items come from the page cache under the plan's pageid and are
 * diffed against t_hbss_initplanitem. Then a task in hbss_inittask is created or refreshed from
 * the plan, its rows in t_hbss_inittaskitem are diffed the same way, and the closed steps cached
 * for the page are recorded. The task is saved before its item rows are touched, since those rows
 * need its id.
 */
package kd.hr.hbss.opplugin.web.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.bussiness.servicehelper.init.InitPlanServiceHelper;
import kd.hr.hbss.common.constants.InitConstants;
import kd.hr.hbss.common.util.InitPlanStepCloseUtil;
import kd.hr.hbss.opplugin.web.init.validate.InitPlanSaveOpValidator;

public class InitPlanSaveOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(InitPlanSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InitPlanSaveOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if ("save".equals(e.getOperationKey().toLowerCase())) {
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (!"save".equals(e.getOperationKey().toLowerCase())) {
            return;
        }
        // Only the first data entity is read, so one plan is synced per save; its pageid ties it
        // to the page cache that holds the selection.
        DynamicObject formDyno = e.getDataEntities()[0];
        String pageId = formDyno.getString("pageid");
        PageCache pageCache = new PageCache(pageId);
        try {
            // The cached JSON maps a key to a set of item ids. The keys are not used: the sets are
            // merged below, so an item picked under two keys counts once.
            Map<Long, Set<Long>> selectedItemMap = HRJSONUtils.cast(pageCache.get("selectedItemMap"), LinkedHashMap.class,
                    Long.class, LinkedHashSet.class);
            Set<Long> selectItemSet = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
                selectItemSet.addAll(entry.getValue());
            }
            Long planId = formDyno.getLong("id");
            //查询方案的项目关系,只需要id
            String queryPlanItemSql = "select fitemid from t_hbss_initplanitem where fid=?";
            // The handler reads the first column of each row into a set; a plan with no rows
            // yields an empty set, so every picked item is then inserted.
            Set<Long> existItemSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, queryPlanItemSql, new Object[]{planId},
                    new ResultSetHandler<Set<Long>>() {
                        @Override
                        public Set<Long> handle(ResultSet rs) throws Exception {
                            Set<Long> set = Sets.newHashSetWithExpectedSize(16);
                            while (rs.next()) {
                                set.add(rs.getLong(1));
                            }
                            return set;
                        }
                    });
            //要删除的项目 = 已有的项目 - 选择的项目
            Set<Long> toDeleteSet = Sets.difference(existItemSet, selectItemSet);
            //要新增的项目 = 选择的项目 - 已有的项目
            Set<Long> toInsertSet = Sets.difference(selectItemSet, existItemSet);
            if (toDeleteSet != null && toDeleteSet.size() > 0) {
                List<Object[]> paramsList = new ArrayList<>();
                for (Long itemId : toDeleteSet) {
                    paramsList.add(new Object[]{planId, itemId});
                }
                String delPlanItemSql = "delete from t_hbss_initplanitem where fid=? and fitemid=?";
                HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, delPlanItemSql, paramsList);
            }
            if (toInsertSet != null && toInsertSet.size() > 0) {
                //查询项目关联的模板信息
                DynamicObject[] itemDynoArr = new HRBaseServiceHelper("hbss_inititem").
                        queryOriginalArray("id,templateid",
                                new QFilter("id", "in", toInsertSet).toArray());
                // Maps each new item to its template; an id not found in hbss_inititem gets no
                // entry, so its row is inserted with a null template.
                Map<Long, Long> templateIdMap = Maps.newHashMapWithExpectedSize(itemDynoArr.length);
                for (DynamicObject dyno : itemDynoArr) {
                    templateIdMap.put(dyno.getLong("id"), dyno.getLong("templateid"));
                }
                // One generated id per new row, taken in the set's iteration order through index.
                long[] ids = ORM.create().genLongIds("hbss_initplan", toInsertSet.size());
                List<Object[]> paramsList = Lists.newArrayListWithExpectedSize(toInsertSet.size());
                int index = 0;
                for (Long itemId : toInsertSet) {
                    paramsList.add(new Object[]{ids[index++], planId, itemId, templateIdMap.get(itemId)});
                }
                // New rows start with fiscustomtemplate '0', the flag InitItemSaveOp uses to keep
                // a row on its item's template.
                String addPlanItemSql = "insert into t_hbss_initplanitem(fentryid,fid,fitemid,ftemplateid,fiscustomtemplate) values(?,?,?,?,'0')";
                HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, addPlanItemSql, paramsList);
            }
            //根据方案保存顺便建任务
            DynamicObject planDyno = new HRBaseServiceHelper("hbss_initplan").queryOne(planId);
            //查询方案是否建过任务,可能是第二次保存
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_inittask");
            // A task already linked to the plan by an earlier save is reused, loading only the
            // listed fields.
            DynamicObject taskDyno = helper.queryOne("id,name,chargeid,planfinishdate,description,creator,createtime,modifier,modifytime",
                    new QFilter("planid", "=", planId).toArray());
            if (taskDyno == null) {
                // A first save creates the task, linking it to the plan and setting initstatus to
                // 'A'.
                taskDyno = helper.generateEmptyDynamicObject();
                taskDyno.set("planid", planId);
                taskDyno.set("initstatus", "A");
            }
            // Plan values are copied onto the task, with 'id' in the set passed to copy. The task
            // is saved before its id is read below.
            HRDynamicObjectUtils.copy(planDyno, taskDyno, Sets.newHashSet("id"));
            helper.saveOne(taskDyno);
            Long taskId = taskDyno.getLong("id");
            //再次处理与项目的关系,先获取原有的 再差集比较
            String queryTaskItemSql = "select fitemid from t_hbss_inittaskitem where fid=?";
            // Existing task items are read the same way as the plan's, keyed by the task id
            // instead of the plan id.
            Set<Long> existTaskItemSet = HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, queryTaskItemSql, new Object[]{taskId},
                    new ResultSetHandler<Set<Long>>() {
                        @Override
                        public Set<Long> handle(ResultSet rs) throws Exception {
                            Set<Long> set = Sets.newHashSetWithExpectedSize(16);
                            while (rs.next()) {
                                set.add(rs.getLong(1));
                            }
                            return set;
                        }
                    });
            //要删除的项目 = 已有的项目 - 选择的项目
            Set<Long> toDeleteTaskSet = Sets.difference(existTaskItemSet, selectItemSet);
            //要新增的项目 = 选择的项目 - 已有的项目
            Set<Long> toInsertTaskSet = Sets.difference(selectItemSet, existTaskItemSet);
            if (toDeleteTaskSet != null && toDeleteTaskSet.size() > 0) {
                List<Object[]> paramsList = new ArrayList<>();
                for (Long itemId : toDeleteTaskSet) {
                    paramsList.add(new Object[]{taskId, itemId});
                }
                String delTaskItemSql = "delete from t_hbss_inittaskitem where fid=? and fitemid=?";
                HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, delTaskItemSql, paramsList);
            }
            if (toInsertTaskSet != null && toInsertTaskSet.size() > 0) {
                // Row ids are generated under the hbss_initplan entity name, one per new task
                // item, and used in iteration order.
                long[] ids = ORM.create().genLongIds("hbss_initplan", toInsertTaskSet.size());
                List<Object[]> paramsList = new ArrayList<>();
                int index = 0;
                for (Long itemId : toInsertTaskSet) {
                    paramsList.add(new Object[]{ids[index++], taskId, itemId});
                }
                String addTaskItemSql = "insert into t_hbss_inittaskitem(fentryid,fid,fitemid) values(?,?,?)";
                HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, addTaskItemSql, paramsList);
            }
            //记录节点关闭表
            Set<Long> stepCloseSet = InitPlanStepCloseUtil.getStepCloseSetFromCache(pageId);
            InitPlanServiceHelper.updatePlanStepClose(planId, stepCloseSet);
        } catch (IOException ex) {
            logger.error(ex);
            throw new UncheckedIOException(ex);
        }
    }
}
