/*
 * Prepares management-strategy entries during a save and works out which inheriting child entries
 * a change should propagate to. On save, each submitted entry's sourceentry is stamped with its
 * own id, and then the entities go to doSaveStrategyHis with change type "0".
 * getAffectedStrategyEntry pairs stored entries with submitted ones by business field. For every
 * changed pair it finds the child entries, rewrites their source org, hrbu and effective date, and
 * groups them under "allchange" and, when the hrbu differs, "hrbuchange". Loading and saving go
 * through protected hook methods that a subclass can override.
 */
package kd.hr.hbss.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 管控策略保存，处理逻辑
 */
public class ManageStrategySaveOp extends HRDataBaseOp {
	private static final Log logger = LogFactory.getLog(ManageStrategySaveOp.class);
	private static final String CHANGE_HRBU = "hrbuchange";
	private static final String CHANGE_ALL = "allchange";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// The key is lower-cased so that "Save" or "SAVE" also triggers the save handling.
		String operationKey = e.getOperationKey().toLowerCase();
		if ("save".equals(operationKey)) {
			doOperationTransactionSave(e);
		}
	}

	/**
	 * 保存
	 * 
	 * @param evt
	 */
	private void doOperationTransactionSave(BeginOperationTransactionArgs evt) {
		DynamicObject[] strategys = evt.getDataEntities();
		// Stamping happens before the history hook so that the hook receives entries whose
		// sourceentry is already set.
		doBeforeSave(strategys);
		doSaveStrategyHis(strategys, "0");
	}

	/**
	 * 保存值：分录的 sourceentry 赋值为分录自身 id
	 * 
	 * @param strategys
	 */
	private void doBeforeSave(DynamicObject[] strategys) {
		// Only the first entity's entries are stamped; any further entities in the batch are left
		// as they are.
		DynamicObject strategy = strategys[0];
		DynamicObjectCollection strategyEntrys = strategy.getDynamicObjectCollection("entryentity");
		for (DynamicObject strategyEntry : strategyEntrys) {
			strategyEntry.set("sourceentry", strategyEntry.getLong("id"));
		}
	}

	/**
	 * 同步下级组织策略：变更分录的来源组织和人力业务单元推送到继承它的下级组织策略分录
	 * 
	 * @param strategys
	 */
	protected void sysnSubOrgStrategy(DynamicObject[] strategys) {
		// Only the "allchange" group is saved here; the "hrbuchange" subset is not used by this
		// path.
		List<DynamicObject> changeStrategys = this.getAffectedStrategyEntry(strategys).get(CHANGE_ALL);
		this.saveStrategyEntry(changeStrategys.toArray(new DynamicObject[0]));
	}

	/**
	 * 获取变更的策略分录
	 * 
	 * @param strategys
	 * @return
	 */
	protected Map<String, List<DynamicObject>> getAffectedStrategyEntry(DynamicObject[] strategys) {
		Map<String, List<DynamicObject>> resultMap = new HashMap<>();
		DynamicObject strategy = strategys[0];
		DynamicObjectCollection newStrategyEntrys = strategy.getDynamicObjectCollection("entryentity");
		List<Object> strategyIds = new ArrayList<>(newStrategyEntrys.size());
		Map<Long, DynamicObject> newStrategyEntryMap = new HashMap<>(newStrategyEntrys.size());
		for (DynamicObject strategyEntry : newStrategyEntrys) {
			strategyIds.add(strategyEntry.getLong("id"));
			// Keyed by business field, so if two submitted entries share a field, the later one
			// replaces the earlier one in the map.
			newStrategyEntryMap.put(strategyEntry.getLong("bussinessfield.id"), strategyEntry);
		}
		// 操作数据库获取原值
		DynamicObject[] oldStrategyEntrys = this.getOldStrategyEntrys(strategyIds);
		// 受影响策略
		List<DynamicObject> allChangeStrategys = new ArrayList<>();
		List<DynamicObject> hrbuChangeStrategys = new ArrayList<>();

		// One timestamp is taken for the whole pass so that every updated child gets the same
		// effdt.
		Date nowDate = new Date(System.currentTimeMillis());
		for (int i = 0; i < oldStrategyEntrys.length; i++) {
			DynamicObject oldStrategyEntry = oldStrategyEntrys[i];
			Long bussinessFieldId = oldStrategyEntry.getLong("bussinessfield.id");
			// Stored entries are paired with submitted ones by business field, not by entry id; an
			// entry whose business field was changed has no match and is skipped.
			DynamicObject newStrategyEntry = newStrategyEntryMap.get(bussinessFieldId);
			// 判断策略是否改变
			if (newStrategyEntry != null && this.isStrategyChanged(oldStrategyEntry, newStrategyEntry)) {
				//获取受影响子级
				DynamicObject[] childStratgys = getAffectedChildStrategyEntry(oldStrategyEntry);
				// Null means no inheriting children were found, and the entry then adds nothing to
				// either group.
				if (childStratgys != null) {
					// 更新所有子级人力业务单元及业务主管组织
					this.updateOldStrategyEntry(childStratgys, newStrategyEntry, nowDate);
					// 变更策略加入到集合
					allChangeStrategys.addAll(Arrays.asList(childStratgys));
					// 判断人力业务单元是否改变
					if (isHrbuChanged(oldStrategyEntry, newStrategyEntry)) {
						// 变更人力业务单元,添加到集合
						hrbuChangeStrategys.addAll(Arrays.asList(childStratgys));
					}
				}
			}
		}
		resultMap.put(CHANGE_ALL, allChangeStrategys);
		resultMap.put(CHANGE_HRBU, hrbuChangeStrategys);
		return resultMap;
	}
	
	private DynamicObject[] getAffectedChildStrategyEntry(DynamicObject oldStrategyEntry) {
		Long sourceOrgId = oldStrategyEntry.getLong("sourceorg.id");
		Long bussinessFieldId = oldStrategyEntry.getLong("bussinessfield.id");
		Long oldStrategyEntryId = oldStrategyEntry.getLong("id");
		// Looks up every entry that shares the old entry's source org and business field; the
		// branch below narrows this to real children.
		DynamicObject[] childStratgys = this.getStrategyEntrysBySourceOrgId( sourceOrgId, bussinessFieldId);
		if(this.isSourceOrg(oldStrategyEntry)) {
			// When the old entry is itself the source, all the other looked-up entries are its
			// children. The array is one smaller than the lookup result because the entry's own
			// row is among them and is dropped; with that row present once, every slot is filled.
			DynamicObject[] newChildStratgys = new DynamicObject[childStratgys.length-1];
    		int index = 0;
    		for(DynamicObject childStratgy : childStratgys) {
    			Long strategyEntryId = childStratgy.getLong("id");
    			if(oldStrategyEntryId.longValue() != strategyEntryId.longValue()) {
    				newChildStratgys[index++] = childStratgy;
    			}
    		}
    		return newChildStratgys;
		}else {
			Long adminOrgId = oldStrategyEntry.getLong("orgteam.id");
			// For a non-source entry, children are found by following the inheritedorg links down
			// from the entry's own org.
			childStratgys = this.getStratgyByInheritedOrg(childStratgys, adminOrgId);
			return childStratgys;
		}
	}
	
	private DynamicObject[] getStratgyByInheritedOrg(DynamicObject[] childStratgys, Long adminOrgId) {
		if(childStratgys ==null) {
			return null;
		}
		// Groups candidates by the org they inherit from; entries with no inheritedorg cannot be
		// reached and are left out.
		Map<Long, List<DynamicObject>> inheritedOrgStrategyMap = new HashMap<>(childStratgys.length);
		for(DynamicObject childStratgy : childStratgys) {
			DynamicObject inheritedOrg = childStratgy.getDynamicObject("inheritedorg");
			if (inheritedOrg != null) {
				Long inheritedOrgId = inheritedOrg.getLong("id");
				List<DynamicObject> inheritedOrgDys = inheritedOrgStrategyMap.get(inheritedOrgId);
				if (inheritedOrgDys == null) {
					inheritedOrgDys = new ArrayList<>();
				}
				inheritedOrgDys.add(childStratgy);
				inheritedOrgStrategyMap.put(inheritedOrgId, inheritedOrgDys);
			}
		}
		List<Long> adminOrgIds = new ArrayList<>(1);
		adminOrgIds.add(adminOrgId);
		// Example: the old entry's org is A, entry B inherits A and entry C inherits B's org.
		// Layer 0 finds B, layer 1 finds C, and layer 2 finds nothing and returns null, so the
		// result is [B, C].
		List<DynamicObject> stratgys =  this.getStratgyByInheritedOrg(inheritedOrgStrategyMap, adminOrgIds ,0);
		if(stratgys == null) {
			return null;
		}
		
		DynamicObject[] newChildStratgys = new DynamicObject[stratgys.size()];
		int count = 0;
		for(DynamicObject childStratgy : stratgys) {
			newChildStratgys[count++] = childStratgy;
		}
		return newChildStratgys;
	}
	
	/**
	 * 按继承组织逐层查找子级策略，递归深度不超过 15 层
	 * @param inheritedOrgStrategyMap
	 * @param adminOrgIds
	 * @param level
	 * @return
	 */
	private List<DynamicObject> getStratgyByInheritedOrg(Map<Long, List<DynamicObject>> inheritedOrgStrategyMap, List<Long> adminOrgIds,int level){
		// Calls with level 0 through 15 each collect one layer, and the call made with level 16
		// returns null, so at most 16 layers are gathered.
		if(level>15) {
			return null;
		}
		level++;
		List<DynamicObject> strategys = new ArrayList<>();
		for(Long adminOrgId : adminOrgIds) {
			List<DynamicObject> inheritedStrategys = inheritedOrgStrategyMap.get(adminOrgId);
			if(inheritedStrategys !=null) {
				strategys.addAll(inheritedStrategys);
			}
		}
		//判断是否有结果，如果没有，返回null，终结递归。
		if(strategys.size() ==0) {
			return null;
		}
		//设置入参
		List<Long> childAdminOrgIds = new ArrayList<>(strategys.size());
		for(DynamicObject strategy : strategys) {
			DynamicObject adminOrg = strategy.getDynamicObject("orgteam");
			// An entry without an orgteam stays in the result but cannot seed the next layer.
			if(adminOrg == null) {
				continue;
			}
			childAdminOrgIds.add(adminOrg.getLong("id"));
		}
		List<DynamicObject> stratgyByInheritedOrg = this.getStratgyByInheritedOrg(inheritedOrgStrategyMap, childAdminOrgIds, level);
		if(stratgyByInheritedOrg != null) {
			strategys.addAll(stratgyByInheritedOrg);
		}
		return strategys;
	}

	/**
	 * 更新原数据，包括策略的人力业务单元和业务主管组织均已最新版
	 * 
	 * @param childStratgys
	 * @param newStrategyEntry
	 * @param nowDate
	 */
	private void updateOldStrategyEntry(DynamicObject[] childStratgys, DynamicObject newStrategyEntry,
			Date nowDate) {
		for (DynamicObject oldStrategyEntry : childStratgys) {
			// Values come from the submitted entry's entryhrbu and entrysourceorg fields and are
			// written to each child's hrbu and sourceorg; the child's strategy and inheritedorg
			// are not touched.
			DynamicObject hrbu = newStrategyEntry.getDynamicObject("entryhrbu");
			DynamicObject sourceOrg = newStrategyEntry.getDynamicObject("entrysourceorg");
			oldStrategyEntry.set("sourceorg", sourceOrg);
			oldStrategyEntry.set("hrbu", hrbu);
			oldStrategyEntry.set("effdt", nowDate);
		}
	}

	/**
	 * 策略是否改变
	 * 
	 * @param oldStrategy
	 * @param newStrategy
	 * @return
	 */
	private boolean isStrategyChanged(DynamicObject oldStrategy, DynamicObject newStrategy) {
		Long oldDefStrategyId = oldStrategy.getLong("strategy.id");
		Long oldHrbuId = oldStrategy.getLong("hrbu.id");
		Long oldInheritedOrgId = oldStrategy.getLong("inheritedorg.id");
		Long newDefStrategyId = newStrategy.getLong("entrydefstrategy.id");
		Long newHrbuId = newStrategy.getLong("entryhrbu.id");
		Long newInheritedOrgId = newStrategy.getLong("entryinheritedorg.id");
		// A difference in any one of the default strategy, hrbu or inherited org counts as a
		// change; the old row reads strategy.id while the submitted row reads entrydefstrategy.id.
		if (oldDefStrategyId.longValue() != newDefStrategyId.longValue()
				|| oldHrbuId.longValue() != newHrbuId.longValue()
				|| oldInheritedOrgId.longValue() != newInheritedOrgId.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检查人力业务单元是否变化了
	 * 
	 * @param oldStrategy
	 * @param newStrategy
	 * @return
	 */
	private boolean isHrbuChanged(DynamicObject oldStrategy, DynamicObject newStrategy) {
		Long oldHrbuId = oldStrategy.getLong("hrbu.id");
		Long newHrbuId = newStrategy.getLong("entryhrbu.id");
		if(oldHrbuId.longValue() != newHrbuId.longValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否源组织
	 * @param stratgy
	 * @return
	 */
	private boolean isSourceOrg(DynamicObject stratgy) {
		Long orgId = stratgy.getLong("orgteam.id");
		Long sourceOrg = stratgy.getLong("sourceorg.id");
		// An entry counts as the source when its own org equals its source org.
		if(orgId.longValue() == sourceOrg.longValue()) {
    		return true;
    	}
		return false;
	}

	/**
	 * 操作数据库获取数据
	 * 
	 * @param ids
	 * @return
	 */
	protected DynamicObject[] getStrategyByEntryId(List<Long> ids) {
		return null;
	}

	protected void saveStrategyEntry(DynamicObject[] stratgyEntrys) {
	}

	/**
	 * getAffectedChildStrategyEntry uses the result as the full sibling set for one source org and
	 * business field, and filters it afterwards.
	 */
	protected DynamicObject[] getStrategyEntrysBySourceOrgId(Object sourceOrgIds, Object bussinessFieldId) {
		return null;
	}

	/**
	 * Called with the submitted entries' ids. The returned rows are matched by business field and
	 * read for strategy, hrbu, inheritedorg, sourceorg and orgteam.
	 */
	protected DynamicObject[] getOldStrategyEntrys(List<Object> strategyIds) {
		return null;
	}

	/**
	 * Receives the submitted entities after sourceentry is stamped; the save path passes change
	 * type "0".
	 */
	protected void doSaveStrategyHis(DynamicObject[] strategys, String changeType) {
	}

	protected DynamicObject getStrategyByStrategyId(Long strategyId) {
		return null;
	}
}
