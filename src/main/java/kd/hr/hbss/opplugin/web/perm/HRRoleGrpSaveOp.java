/*
 * Maintains HR security role groups on save, submit and delete by keeping a platform role-group
 * tree in step with them. Before the operation transaction, BaseTreeHandle reads the platform
 * role-group metadata and updates its leaf-flag column with direct SQL for parents that gain or
 * lose children. longNumberHandle then fills long number, full name and level on each entity. For
 * operations whose metadata type is "save", modifyParent recomputes those fields with chained full
 * names, and each entity is written into the platform role-group entity inside a transaction, with
 * the stored id copied back. The SQL helpers share one pattern: ids are split into chunks,
 * StringJoin turns each chunk into an IN list, and the results are read as String or Long
 * according to the primary key type.
 */
package kd.hr.hbss.opplugin.web.perm;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbss.opplugin.validator.HRRoleGrpSaveValidator;

/**
 * @Description: 安全角色组逻辑操作插件
 */
public class HRRoleGrpSaveOp extends HRDataBaseOp {
    /**
     * Platform role-group entity: BaseTreeHandle takes its table, key and column aliases from it,
     * and the save path writes each HR role group into it.
     */
    private static final String ENTITYTYPE_BOS_ROLEGRP = "perm_rolegroup";
    // 逻辑性-HR角色组
    private static final String ENTITYTYPE_HR_ROLEGRP = "hbss_rolegrp";
    private static final String DESCRIPTION = "description";
    /**
     * Full-name field: modifyParent builds it from the parent's full name plus the group name,
     * while modifyParentLongNumber sets it to the name alone.
     */
    private static final String FULLNAME = "fullname";

    /**
     * Registers HRRoleGrpSaveValidator so its checks run with this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new HRRoleGrpSaveValidator());
    }

    /**
     * Adds the tree fields to the fields loaded for the operation, so the handlers below can read
     * the parent reference and leaf flag and set long number, full name and level on the data
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("level");
        e.getFieldKeys().add("parent_id");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add(FULLNAME);
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("parent");
    }
    //根据fid获取旧父ID

    private List<Object> getOldParent(List<List<Object>> modify, String tableName, String routeKey, String fidTableName, String parentTableName, ISimpleProperty fidType) {
        // Collects the parent-column values currently stored for every id in the chunks and skips
        // empty chunks; BaseTreeHandle treats these as the parents the saved rows are leaving.
        // Values are not deduplicated, so two rows sharing a parent add it twice.
        List<Object> oldParent = new ArrayList<>(16);
        for (List<Object> list : modify) {
            if (list.size() > 0) {
                getOldParent(tableName, routeKey, fidTableName, parentTableName, fidType, oldParent, list);
            }
        }
        return oldParent;
    }

    /**
     * Runs the query for one chunk and appends the result to oldParent instead of returning it, so
     * the caller accumulates results across chunks.
     */
    private void getOldParent(String tableName, String routeKey, String fidTableName, String parentTableName, ISimpleProperty fidType, List<Object> oldParent, List<Object> list) {
        String queryFid = StringJoin(list, ",");
        // Ids are inlined as literals by StringJoin, e.g. ids 5 and 7 give "in (5,7)"; table and
        // column names come from the entity metadata.
        String querySql = "select " + parentTableName + " from " + tableName + " where " + fidTableName + " in (" + queryFid + ")";
        List<Object> temp;
        try {
            temp = DB.query(DBRoute.of(routeKey), querySql, null, new ResultSetHandler<List<Object>>() {
                //ID类型不是String就是Long
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    // Values are read according to the primary key property type: VarcharProp
                    // reads strings, LongProp reads longs, and any other type yields an empty
                    // list.
                    List<Object> temp = new ArrayList<>(16);
                    if (fidType instanceof VarcharProp) {
                        while (rs.next()) {
                            String tempValue = rs.getString(1);
                            temp.add(tempValue);
                        }
                    } else if (fidType instanceof LongProp) {
                        while (rs.next()) {
                            Long tempValue = rs.getLong(1);
                            temp.add(tempValue);
                        }
                    }
                    return temp;
                }
            });
        } catch (Exception e) {
            // SQL failures are rethrown as KDException with the SQL error code, carrying both the
            // driver message and the full statement text.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), querySql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        oldParent.addAll(temp);

    }

    /**
     * Keeps the leaf flag of the platform role-group table correct before the operation runs. For
     * save and submit it marks new parents as non-leaf and marks old parents as leaves when all
     * their children are being moved away. For delete it marks a parent as a leaf when the batch
     * deletes as many of its children as the table holds. It returns without any update when a
     * metadata lookup comes back blank or the operation key is not save, submit or delete.
     */
    private void BaseTreeHandle(BeforeOperationArgs e) {
        DynamicObject[] doj = e.getDataEntities();
        // 1-平台角色组
        HRBaseServiceHelper bosRoleGrpHelper = new HRBaseServiceHelper(ENTITYTYPE_BOS_ROLEGRP);
        // The empty platform object is created only to reach its entity type metadata; it is not
        // saved.
        DynamicObject bosRoleGrp = bosRoleGrpHelper.generateEmptyDynamicObject();
        // 操作前的父节点值
        Map<Object, Object> saveMap = new HashMap<>();//key->fid,value->parentID
        // 删除操作
        Map<Object, Integer> deleteMap = new HashMap<>();//父ID->本次删除的子节点数
        // A null or empty batch skips all leaf maintenance.
        if (doj != null && doj.length > 0) {
            //1.find parent prop
            //1.1获取Dytype
            IDataEntityType type = bosRoleGrp.getDataEntityType();
            // Passed to the query helpers as the id type, which decides whether ids and parent ids
            // are read as strings or longs.
            ISimpleProperty pkProp = type.getPrimaryKey();
            //1.2找父的字段名，字段别名/树表名，是否叶子依赖名称，找基类树主键名称
            String routeKey = type.getDBRouteKey();
            String fisleaf = "";
            String parentName = "";
            String tableName = bosRoleGrp.getDataEntityType().getAlias();
            String numberName = "";
            String numberTabelName = "";
            String primaryKey = type.getPrimaryKey().getName();
            String fidTableName = type.getPrimaryKey() != null ? type.getPrimaryKey().getAlias() : "";
            String parentTableName = "";
            // The number field name comes from the entity's bill-number setting; a blank number
            // field, table or key name ends processing.
            numberName = ((BasedataEntityType) type).getBillNo();
            if (StringUtils.isBlank(numberName) || StringUtils.isBlank(tableName) || StringUtils.isBlank(primaryKey)) {
                return;
            }
            // 2.找到父节点和叶子节点的字段名称，别名，树表名称，树的主键名称，number字段名，判断是否null
            for (IDataEntityProperty prop : type.getProperties()) {
                // If several parent-reference properties exist, the last one wins; its name reads
                // the parent from entities and its alias is the parent column in SQL.
                if (prop instanceof ParentBasedataProp) {
                    parentName = prop.getName();
                    // 父节点字段别名
                    parentTableName = prop.getAlias();
                }
                if (prop.getName().equals("isleaf")) {
                    // 是否叶子节点字段别名
                    fisleaf = prop.getAlias();
                }
                if (prop.getName().equals(numberName)) {
                    // 编码字段别名
                    numberTabelName = prop.getAlias();
                }
            }
            if (StringUtils.isBlank(numberTabelName) || StringUtils.isBlank(parentName) || StringUtils.isBlank(fidTableName) || StringUtils.isBlank(parentTableName)) {
                return;
            }
            // 3.更新是否叶子节点的SQL
            String sql = "update " + tableName + " set " + fisleaf + " =? where " + fidTableName + " =?";
            for (DynamicObject dynamicObject : doj) {
                DynamicObject parent = dynamicObject.getDynamicObject(parentName);
                // 按操作类型收集父节点，不支持的操作直接返回
                boolean ifContinue = ifContinue(e, saveMap, deleteMap, fisleaf, primaryKey, dynamicObject, parent);
                // The operation key is shared by every entity, so an unsupported key stops the
                // method at the first entity, before any SQL has run.
                if (!ifContinue) {
                    return;
                }
            }
            //已经保存的新父ID
            Set<Map.Entry<Object, Object>> saveEntry = saveMap.entrySet();
            //分组后的fid多维数组，每个数组元素最多1000个fid
            List<List<Object>> fids = new ArrayList<>(16);
            // temp holds the chunk being filled and is reused by each chunking loop below.
            List<Object> temp = new ArrayList<>(16);
            List<Object> saveParentId = new ArrayList<>(16);

            // 待区分出哪些是新增数据，哪些是执行update减少用法
            int index = 0;
            for (Map.Entry<Object, Object> entry : saveEntry) {
                // Each chunk is closed when index reaches 999 and that element has been added, so
                // a chunk holds at most 1000 IDs. The final, possibly empty, chunk is appended after
                // the loop, and the query helpers skip empty chunks.
                if (index < 999) {
                    temp.add(entry.getKey());
                } else {
                    temp.add(entry.getKey());
                    fids.add(temp);
                    temp = new ArrayList<>(16);
                    index = 0;
                }
                // Because index is reset to 0 and then incremented, chunks after the first close
                // one id earlier: 2500 ids split into chunks of 1000, 999 and 501.
                index++;
            }
            fids.add(temp);
            // 找出需要修改的父节点和叶子节点数据
            List<Object> modifyFid = isNewData(fids, tableName, routeKey, fidTableName, pkProp);
            // 如果全为新增数据 即基类树表无其他数据，则设置新增数据为单根，其余执行后续逻辑
            if (CollectionUtils.isEmpty(modifyFid) && HRStringUtils.isEmpty(doj[0].getString(primaryKey))) {
                // When none of the saved IDs exists in the table yet and the first entity is new, it
                // is marked as a leaf before it is saved.
                doj[0].set("isleaf", 1);
            }
            // 6.待设置isleaf=0的fid，先放入新增数据的parent
            for (Map.Entry<Object, Object> entry : saveEntry) {
                // Saved ids that are absent from the table are new rows, so their parents are
                // gaining a child.
                if (modifyFid != null && !modifyFid.contains(entry.getKey())) {
                    saveParentId.add(entry.getValue());
                }
            }
            // 执行逻辑
            List<Object> setZeroFids = new ArrayList<>(16);
            // setZeroFids collects ids to mark as having children; setOneFids collects ids to mark
            // as leaves.
            List<Object> setOneFids = new ArrayList<>(16);
            // 分组操作，1000数据为一组 isleaf为0
            // 新增数据
            setZeroFids.addAll(saveParentId);
            // 分成多个小于1000的数组，方便查询
            List<List<Object>> modify = new ArrayList<>(16);
            // Only ids that already exist are chunked here, since only they have a stored parent
            // to look up.
            temp = new ArrayList<>(16);
            index = 0;
            for (Object object : modifyFid) {
                if (index < 999) {
                    temp.add(object);
                } else {
                    temp.add(object);
                    modify.add(temp);
                    temp = new ArrayList<>(16);
                    index = 0;
                }
                index++;
            }
            modify.add(temp);
            // 查询父ID的旧父，如果旧父除数组外还有其他孩子数，则父isleaf=0，否则父isleaf=1
            List<Object> oldParent = getOldParent(modify, tableName, routeKey, fidTableName, parentTableName, pkProp);
            // 分成多个小于1000的数组，方便查询
            List<List<Object>> queryParent = new ArrayList<>(16);
            // 父数据补充
            temp = new ArrayList<>(16);
            // Old parents that are also the new parent of some saved row are dropped, since they
            // keep at least that child and are set to 0 below.
            index = 0;
            for (Object object : oldParent) {
                if (!saveMap.containsValue(object)) {
                    if (index < 999) {
                        temp.add(object);
                    } else {
                        temp.add(object);
                        queryParent.add(temp);
                        temp = new ArrayList<>(16);
                        index = 0;
                    }
                    index++;
                }
            }
            queryParent.add(temp);
            // Maps each remaining old parent to every child id the table currently lists under it.
            Map<Object, List<Object>> notModifys = hasChildren(queryParent, tableName, "modify", routeKey, fidTableName, parentTableName, pkProp);
            // 判断父节点的孩子数是否只有本次需维护的孩子
            for (Map.Entry<Object, List<Object>> entry : notModifys.entrySet()) {
                // Example: old parent P has children A and B in the table, and both are saved here
                // under another parent; otherSunCount stays 0 and P is queued as a leaf. If P also
                // has an unsaved child C, the count is 1 and P is left unchanged.
                int otherSunCount = 0;
                List<Object> suns = entry.getValue();
                for (Object object : suns) {
                    // 判断是否不在新增或修改的数据中
                    if (!saveMap.containsKey(object)) {
                        otherSunCount++;
                    }
                }
                if (otherSunCount == 0) {
                    setOneFids.add(entry.getKey());
                }
            }
            // 客户端保存
            for (Map.Entry<Object, Object> entry : saveEntry) {
                // Every parent referenced by a saved entity, whether the row is new or existing,
                // is queued for isleaf=0; duplicates only repeat the same update.
                setZeroFids.add(entry.getValue());
            }
            // 客户端删除
            Set<Map.Entry<Object, Integer>> deleteEntry = deleteMap.entrySet();
            // 分成多个小于1000的数组，方便查询
            List<List<Object>> deleterQueryParent = new ArrayList<>(16);
            // Delete handling reuses the same chunking on the deleteMap keys, which are the
            // parents of the deleted entities.
            temp = new ArrayList<>(16);
            index = 0;
            for (Map.Entry<Object, Integer> entry : deleteEntry) {
                if (index < 999) {
                    temp.add(entry.getKey());
                } else {
                    temp.add(entry.getKey());
                    deleterQueryParent.add(temp);
                    temp = new ArrayList<>(16);
                    index = 0;
                }
                index++;
            }
            deleterQueryParent.add(temp);
            // The children are queried in this before-transaction hook, so they still include the
            // entities being deleted.
            Map<Object, List<Object>> deleteParentChildren = hasChildren(deleterQueryParent, tableName, "delete", routeKey, fidTableName, parentTableName, pkProp);
            //缓存删除的父map
            Map<Object, Integer> tempMap = new HashMap<>();
            // tempMap ends up holding, for each parent, the number of children it currently has in
            // the table.
            for (Map.Entry<Object, List<Object>> entry : deleteParentChildren.entrySet()) {
                List<Object> suns = entry.getValue();
                Integer tempObj = tempMap.get(entry.getKey());
                if (Objects.nonNull(tempObj)) {
                    tempMap.put(entry.getKey(), tempMap.get(entry.getKey()) + suns.size());
                } else {
                    // 存放目前父节点下的所有子
                    tempMap.put(entry.getKey(), suns.size());
                }
            }
            // Example: parent P has 3 children in the table; deleting all 3 gives deleteMap P=3
            // and tempMap P=3, so P becomes a leaf, while deleting only 2 leaves it unchanged.
            for (Map.Entry<Object, Integer> entry : deleteEntry) {
                // 如果数组内的数量等于父节点下的所有孩子数，则设置leaf=1
                if (entry.getValue().intValue() == tempMap.get(entry.getKey()).intValue()) {
                    setOneFids.add(entry.getKey());
                }
            }
            // 批量保存父节点为0
            List<Object[]> sqlParameters = new ArrayList<>(16);
            // The flag is bound as CHAR 0 and the id as VARCHAR, whatever the key type.
            for (Object object : setZeroFids) {
                sqlParameters.add(new SqlParameter[]{new SqlParameter(fisleaf, Types.CHAR, 0), new SqlParameter(fidTableName, Types.VARCHAR, object)});
            }
            // An empty list skips the batch call entirely.
            if (sqlParameters.size() > 0) {
                DB.executeBatch(DBRoute.of(routeKey), sql, sqlParameters);
            }
            // 批量保存父节点为1
            sqlParameters = new ArrayList<>(setZeroFids.size());
            // The isleaf=1 batch runs after the isleaf=0 batch, so an id that is in both lists
            // ends as a leaf.
            for (Object object : setOneFids) {
                sqlParameters.add(new SqlParameter[]{new SqlParameter(fisleaf, Types.CHAR, 1), new SqlParameter(fidTableName, Types.VARCHAR, object)});
            }
            if (sqlParameters.size() > 0) {
                DB.executeBatch(DBRoute.of(routeKey), sql, sqlParameters);
            }
        }
    }

    /**
     * Sorts one entity into saveMap or deleteMap by operation key and returns false only for
     * unsupported keys. When the leaf column alias is blank it records nothing and returns true,
     * so processing continues with empty maps.
     */
    private boolean ifContinue(BeforeOperationArgs e, Map<Object, Object> saveMap, Map<Object, Integer> deleteMap, String fisleaf, String primaryKey, DynamicObject dynamicObject, DynamicObject parent) {
        if (StringUtils.isNotBlank(fisleaf)) {
            Object fid = dynamicObject.get(primaryKey);
            switch (e.getOperationKey()) {
                case "save":
                    doSaveAction(saveMap, primaryKey, parent, fid);
                    break;
                case "submit":
                    doSaveAction(saveMap, primaryKey, parent, fid);
                    break;
                case "delete":
                    // Deleting a root changes no parent's leaf flag, so it is not counted;
                    // deleting two children of P gives P=2.
                    if (parent != null) {
                        if (deleteMap.containsKey(parent.get(primaryKey))) {
                            deleteMap.put(parent.get(primaryKey), deleteMap.get(parent.get(primaryKey)) + 1);
                        } else {
                            deleteMap.put(parent.get(primaryKey), 1);
                        }
                    }
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Root entities have no parent and are left out of saveMap, so they neither mark a parent as
     * non-leaf nor count as moved children.
     */
    private void doSaveAction(Map<Object, Object> saveMap, String primaryKey, DynamicObject parent, Object fid) {
        if (parent != null) {
            saveMap.put(fid, parent.get(primaryKey));
        }
    }

    /**
     * Maps each parent id in the chunks to the child ids stored under it. Empty chunks are
     * skipped, and chunk results are merged with putAll, so a parent listed in two chunks keeps
     * the list from the later chunk.
     */
    private Map<Object, List<Object>> hasChildren(List<List<Object>> fids, String tableName, String operationType, String routeKey, String fidTableName, String parentTableName, ISimpleProperty fidType) {

        // 父ID->子ID列表
        Map<Object, List<Object>> hasChildrenFid = new HashMap<>(16);
        for (List<Object> list : fids) {
            if (list.isEmpty()) {
                continue;
            }
            String queryFid = StringJoin(list, ",");
            // Ordering by the parent column does not affect grouping, since getChildren groups
            // rows through a map.
            String querySql = "select " + parentTableName + "," + fidTableName + " from " + tableName + " where " + parentTableName + " in (" + queryFid + ") order by " + parentTableName;
            Map<Object, List<Object>> temp = new HashMap<>();
            temp = getChildren(routeKey, fidType, querySql, temp);
            hasChildrenFid.putAll(temp);
        }
        return hasChildrenFid;
    }

    /**
     * The map passed in is replaced by the handler's result. Column 1 (the parent id) is the key
     * and column 2 (the child id) is the value, both read as string or long by the key type; any
     * other key type gives an empty map.
     */
    private Map<Object, List<Object>> getChildren(String routeKey, ISimpleProperty fidType, String querySql, Map<Object, List<Object>> temp) {
        try {
            temp = DB.query(DBRoute.of(routeKey), querySql, null, new ResultSetHandler<Map<Object, List<Object>>>() {
                @Override
                public Map<Object, List<Object>> handle(ResultSet rs) throws Exception {
                    Map<Object, List<Object>> map = new HashMap<>(16);
                    if (fidType instanceof VarcharProp) {
                        while (rs.next()) {
                            Object key = rs.getString(1);
                            // Rows for a parent already seen are appended to its list, so rows
                            // (P,A) and (P,B) give P mapped to [A,B].
                            if (map.containsKey(key)) {
                                map.get(key).add(rs.getString(2));
                            } else {
                                List<Object> list = new ArrayList<>(16);
                                list.add(rs.getString(2));
                                map.put(key, list);
                            }
                        }
                    } else if (fidType instanceof LongProp) {
                        while (rs.next()) {
                            Object key = rs.getLong(1);
                            if (map.containsKey(key)) {
                                map.get(key).add(rs.getLong(2));
                            } else {
                                List<Object> list = new ArrayList<>(16);
                                list.add(rs.getLong(2));
                                map.put(key, list);
                            }
                        }
                    }
                    return map;
                }
            });
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), querySql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        return temp;
    }

    /**
     * Returns the subset of the given ids that already exist in the table, meaning rows being
     * modified; ids missing from the result are new. Empty chunks are skipped.
     */
    private List<Object> isNewData(List<List<Object>> fids, String tableName, String routeKey, String fidTableName, ISimpleProperty fidType) {
        List<Object> modifyFids = new ArrayList<>(16);
        for (List<Object> list : fids) {
            if (list.size() > 0) {
                String queryFid = StringJoin(list, ",");
                String querySql = "select " + fidTableName + " from " + tableName + " where " + fidTableName + " in (" + queryFid + ")";
                List<Object> temp = new ArrayList<>(16);
                checkIsNewData(routeKey, fidType, modifyFids, querySql, temp);
            }
        }
        return modifyFids;
    }

    /**
     * The temp argument is replaced by the query result, and the matches found are appended to
     * modifyFids.
     */
    private void checkIsNewData(String routeKey, ISimpleProperty fidType, List<Object> modifyFids, String querySql, List<Object> temp) {
        try {
            temp = DB.query(DBRoute.of(routeKey), querySql, null, new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> temp = new ArrayList<>(16);
                    if (fidType instanceof VarcharProp) {
                        while (rs.next()) {
                            String tempValue = rs.getString(1);
                            temp.add(tempValue);
                        }
                    } else if (fidType instanceof LongProp) {
                        while (rs.next()) {
                            Long tempValue = rs.getLong(1);
                            temp.add(tempValue);
                        }
                    }
                    return temp;
                }
            });
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), querySql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        modifyFids.addAll(temp);
    }


    /**
     * Builds the body of an SQL IN list, and the first element sets the format for the whole list.
     * If it is a String, every element is wrapped in single quotes with embedded quotes doubled;
     * otherwise each element is written with toString. Example: ["a","b'c"] gives 'a','b''c' and
     * [5L,7L] gives 5,7. An empty list gives an empty string, which every caller avoids by
     * skipping empty chunks.
     */
    private String StringJoin(List<Object> list, String spliter) {
        int index = 0;
        StringBuilder sb = new StringBuilder();
        //标记当前list是否是字符类型
        boolean isString = false;
        for (Object object : list) {
            if (index == 0) {
                if (object instanceof String) {
                    isString = true;
                }
                if (isString) {
                    sb.append("'").append(object.toString().replace("'", "''")).append("'");
                } else {
                    sb.append(object.toString());
                }
            } else {
                if (isString) {
                    sb.append(",").append("'").append(object.toString().replace("'", "''")).append("'");
                } else {
                    sb.append(",").append(object.toString());
                }
            }
            index++;
        }
        return sb.toString();
    }

    /**
     * The order matters: leaf flags are fixed from the current parent references first, then long
     * numbers, full names and levels are filled in, and only then does the base class run. For the
     * "save" type, the tree fields are recomputed and each entity is mirrored into the platform
     * role group.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        BaseTreeHandle(e);
        longNumberHandle(e);
        super.beforeExecuteOperationTransaction(e);
        // When the operation metadata is null, only the three calls above take effect.
        Map<String, Object> operMeta = operateMeta;

        if (null == operMeta) {
            return;
        }
        ORM orm = ORM.create();
        String operateType = (String) operMeta.get("type");
        String selectField = "id,longnumber,fullname,level";
        // This checks the metadata type, not the operation key used by BaseTreeHandle, so submit
        // gets only the values set by longNumberHandle.
        if (StringUtils.isNotEmpty(operateType) && operateType.equals("save")) {
            DynamicObject[] list = e.getDataEntities();
            // The delimiter defaults to a dot unless the first parent-reference property of the
            // first entity's type defines one, and it is used for the whole batch.
            String longNumberDLM = ".";
            if (list.length > 0) {
                for (IDataEntityProperty dymProperty : list[0].getDataEntityType().getProperties()) {
                    if (dymProperty instanceof ParentBasedataProp) {
                        longNumberDLM = ((ParentBasedataProp) dymProperty).getLongNumberDLM();
                        break;
                    }
                }
            }
            // This pass overwrites what longNumberHandle set: the full name becomes the parent's
            // full name, the delimiter and the name.
            for (DynamicObject doj : list) {
                String number = doj.getString("number");
                String name = doj.getString("name");
                // A level of 0 is treated as 1, so a root group with no stored level ends at level
                // 1.
                int level = 0 == doj.getInt("level") ? 1 : doj.getInt("level");
                Object parentId = doj.get("parent_id");
                if (doj.getDataEntityType().getProperties().get("parent") != null) {
                    // 维护parent，longnumber
                    modifyParent(orm, selectField, list, longNumberDLM, doj, number, name, level, parentId);
                }
            }
            // 异常回滚事务
            TXHandle h = TX.required();
            // All entities are written within one required transaction: a failure on any entity
            // marks it for rollback and is rethrown, and close runs in finally either way.
            try {
                // 1-平台角色组维护数据
                for (DynamicObject dyObj : list) {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYTYPE_BOS_ROLEGRP);
                    DynamicObject rolegroup;
                    // A non-empty id means an existing group, whose platform record is loaded by
                    // that id and updated; otherwise a new record is created, numbered and saved.
                    String roleGrpId = dyObj.getString("id");
                    Object newParent;
                    if (HRStringUtils.isNotEmpty(roleGrpId)) {
                        rolegroup = helper.queryOne(roleGrpId);
                    } else {
                        rolegroup = helper.generateEmptyDynamicObject();
                    }
                    rolegroup.set("id", dyObj.getString("id"));
                    String number = dyObj.getString("number");
                    if (HRStringUtils.isEmpty(roleGrpId)) {
                        // New groups take their number from the HR role-group code rule rather
                        // than from the number the entity carries.
                        number = getNumber();
                    }
                    newParent = dyObj.getDynamicObject("parent");
                    rolegroup.set("number", number);
                    rolegroup.set("name", dyObj.getString("name"));
                    rolegroup.set(DESCRIPTION, dyObj.getString(DESCRIPTION));
                    // A missing parent is stored as "0" on the platform record.
                    rolegroup.set("parent", Objects.isNull(newParent) ? "0" : newParent);
                    rolegroup.set("level", dyObj.get("level"));
                    rolegroup.set("isleaf", dyObj.get("isleaf"));
                    rolegroup.set("enable", dyObj.get("enable"));
                    rolegroup.set("longnumber", dyObj.get("longnumber"));
                    rolegroup.set("creator", dyObj.get("creator"));
                    rolegroup.set("createtime", dyObj.get("createtime"));
                    rolegroup.set("modifier", dyObj.get("modifier"));
                    rolegroup.set("modifytime", dyObj.get("modifytime"));
                    rolegroup.set("status", dyObj.get("status"));
                    DynamicObject[] savedRows;
                    if (HRStringUtils.isNotEmpty(roleGrpId)) {
                        savedRows = (DynamicObject[]) helper.update(new DynamicObject[] { rolegroup });
                    } else {
                        savedRows = (DynamicObject[]) helper.save(new DynamicObject[] { rolegroup });
                    }
                    // 回写角色组ID
                    dyObj.set("id", savedRows[0].get("id"));
                }
            } catch (Exception ex) {
                // 出现异常时对DB进行回滚
                h.markRollback();
                throw ex;
            } finally {
                h.close();
            }
        }
    }

    /**
     * Sets long number, full name and level on one entity from its parent. The parent values come
     * first from the loaded parent reference; if its long number is blank, they come from a batch
     * entity whose id equals parent_id, and failing that from the platform role-group record in
     * the database. A batch parent that comes earlier in the array has already been recomputed by
     * this loop, while a later one still holds its old values.
     */
    private void modifyParent(ORM orm, String selectField, DynamicObject[] list, String longNumberDLM, DynamicObject doj, String number, String name, int level, Object parentId) {
            //已选父数据
            String parentLongnumber = doj.getString("parent.longnumber");
            String parentLongname = doj.getString("parent.fullname");
            int parentLevel = doj.getInt("parent.level");
            // A blank number leaves the long number unchanged, and full name and level then use
            // only the values from the parent reference.
            if (StringUtils.isNotBlank(number)) {
                // 如果parent分录为空，则parentLongNumber为空
                if (!StringUtils.isNotBlank(parentLongnumber)) {
                    // 获取新增父的上级存在于新增数据中
                    for (DynamicObject dynamicObject : list) {
                        if (dynamicObject.get("id").equals(parentId)) {
                            parentLongnumber = dynamicObject.getString("longnumber");
                            parentLongname = dynamicObject.getString(FULLNAME);
                            parentLevel = dynamicObject.getInt("level");
                            break;
                        }
                    }
                    // 新增父、数据库有父
                    if (StringUtils.isNotBlank(parentLongnumber)) {
                        // Example with delimiter ".": parent long number "01" and number "0102"
                        // give "01.0102".
                        doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                        // 新增父、数据库无父
                    } else if (parentId != null) {
                        // When the parent is not in the batch, its long number, full name and
                        // level are read from perm_rolegroup by id; a missing record or a blank
                        // long number makes the group's own number its long number.
                        QFilter filter = new QFilter("id", "=", parentId);
                        DynamicObject tempDoj = orm.queryOne(ENTITYTYPE_BOS_ROLEGRP, selectField, new QFilter[] { filter });
                        if (tempDoj != null) {
                            parentLongnumber = tempDoj.getString("longnumber");
                            parentLongname = tempDoj.getString(FULLNAME);
                            parentLevel = tempDoj.getInt("level");
                            if (StringUtils.isNotBlank(parentLongnumber)) {
                                doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                            } else {
                                doj.set("longnumber", number);
                            }
                        } else {
                            doj.set("longnumber", number);
                        }
                    } else {
                        // With no parent id the group is a root, so its long number is just its
                        // number.
                        doj.set("longnumber", number);
                    }
                } else {
                    doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                }
            }
            if (StringUtils.isNotBlank(name)) {
                // Example: parent full name "HR.Admin" and name "Payroll" give "HR.Admin.Payroll",
                // using the same delimiter as the long number.
                if (StringUtils.isNotBlank(parentLongname)) {
                    doj.set(FULLNAME, parentLongname + longNumberDLM + name);
                } else {
                    doj.set(FULLNAME, name);
                }
            }
            // Level is the parent level plus one, e.g. 2 gives 3; a parent level of 0, including
            // the case of no parent, keeps the level passed in.
            if (parentLevel != 0) {
                doj.set("level", parentLevel + 1);
            } else {
                doj.set("level", level);
            }
    }

    /**
     * 单独维护长编码、全名及层级信息
     */
    private void longNumberHandle(BeforeOperationArgs e) {
        // Runs for both the save and submit metadata types, so submitted groups also get a long
        // number and level.
        Map<String, Object> operMeta = operateMeta;
        if (null == operMeta) {
            return;
        }
        ORM orm = ORM.create();
        String operateType = (String) operMeta.get("type");
        String selectField = "id,longnumber,fullname,level";
        if (StringUtils.isNotEmpty(operateType) && (operateType.equals("save") || operateType.equals("submit"))) {
            DynamicObject[] list = e.getDataEntities();
            String longNumberDLM = ".";
            if (list.length > 0) {
                for (IDataEntityProperty dymProperty : list[0].getDataEntityType().getProperties()) {
                    if (dymProperty instanceof ParentBasedataProp) {
                        longNumberDLM = ((ParentBasedataProp) dymProperty).getLongNumberDLM();
                        break;
                    }
                }
            }
            for (DynamicObject doj : list) {
                String number = doj.getString("number");
                String name = doj.getString("name");
                // Unlike the save path, a level of 0 is not turned into 1 here.
                int level = doj.getInt("level");
                Object parentId = doj.get("parent_id");
                if (doj.getDataEntityType().getProperties().get("parent") != null) {
                    // 维护parent，longnumber
                    modifyParentLongNumber(orm, selectField, list, longNumberDLM, doj, number, name, level, parentId);
                }
            }
        }
    }

    /**
     * 单独维护长编码、全名及层级信息
     */
    private void modifyParentLongNumber(ORM orm, String selectField, DynamicObject[] list, String longNumberDLM,
                                        DynamicObject doj, String number, String name, int level, Object parentId) {
        //已选父数据
        String parentLongnumber = doj.getString("parent.longnumber");
        // Parent values are looked up in the same order as in modifyParent: the loaded reference,
        // then a batch entity with a matching id, then the platform record; only long number and
        // level are taken.
        int parentLevel = doj.getInt("parent.level");
        if (StringUtils.isNotBlank(number)) {
            // 如果parent分录为空，则parentLongNumber为空
            if (!StringUtils.isNotBlank(parentLongnumber)) {
                // 获取新增父的上级存在于新增数据中
                for (DynamicObject dynamicObject : list) {
                    if (dynamicObject.get("id").equals(parentId)) {
                        parentLongnumber = dynamicObject.getString("longnumber");
                        parentLevel = dynamicObject.getInt("level");
                        break;
                    }
                }
                // 新增父、数据库有父
                if (StringUtils.isNotBlank(parentLongnumber)) {
                    doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                    // 新增父、数据库无父
                } else if (parentId != null) {
                    QFilter filter = new QFilter("id", "=", parentId);
                    DynamicObject tempDoj = orm.queryOne(ENTITYTYPE_BOS_ROLEGRP, selectField, new QFilter[]{filter});
                    if (tempDoj != null) {
                        parentLongnumber = tempDoj.getString("longnumber");
                        parentLevel = tempDoj.getInt("level");
                        if (StringUtils.isNotBlank(parentLongnumber)) {
                            doj.set("longnumber", parentLongnumber + longNumberDLM + number);
                        } else {
                            doj.set("longnumber", number);
                        }
                    } else {
                        doj.set("longnumber", number);
                    }
                } else {
                    doj.set("longnumber", number);
                }
            } else {
                doj.set("longnumber", parentLongnumber + longNumberDLM + number);
            }
        }
        // The full name is always the group's own name, even when blank; for the save type,
        // modifyParent later replaces it with the chained name.
        doj.set(FULLNAME, name);
        // A parent level of 0 keeps the raw level, which may itself be 0.
        if (parentLevel != 0) {
            doj.set("level", parentLevel + 1);
        } else {
            doj.set("level", level);
        }
    }

    /**
     * Builds an empty HR role-group object only to evaluate the entity's code rule; each call
     * requests one number, so each new group in a batch triggers one call.
     */
    private String getNumber(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYTYPE_HR_ROLEGRP);
        DynamicObject roleGroup = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ENTITYTYPE_HR_ROLEGRP, roleGroup, null);
        return CodeRuleServiceHelper.getNumber(codeRule, roleGroup);
    }

}
