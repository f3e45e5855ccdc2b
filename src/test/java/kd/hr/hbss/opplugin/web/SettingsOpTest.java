/*
 * Runs operations on number prefixes, related-panel settings, event strategies and tax units,
 * checking their refusals of system-preset or referenced rows and the caches they drop or fill.
 * Each test seeds rows, runs one operation, then reads rows, successful ids and cache entries.
 */
package kd.hr.hbss.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.cache.factory.HBPCacheFactory;
import kd.hr.hbp.business.service.rp.HRRelatePanelSetFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbss.opplugin.OperationTestSupport;

class SettingsOpTest extends OperationTestSupport {

	@Test
	void deleteRefusesSystemPresetRows() throws Exception {
		insert("hbss_numberprefix", "[{'id':1,'number':'P1','issyspreset':true},{'id':2,'number':'P2'}]");
		// Refusal is per row: preset row 1 is kept with its message, while row 2 in the same batch
		// is deleted.
		OperationResult result = run("{'entity':'hbss_numberprefix','operation':'delete','ids':[1,2]}");
		assertEquals("[2]", result.getSuccessPkIds().toString());
		assertTrue(messages(result).contains("不可操作系统预置数据"));
		assertNotNull(row("hbss_numberprefix", 1));
		assertNull(row("hbss_numberprefix", 2));
	}

	@Test
	void relatePanelSetRefusesPresetRowsAndClearsItsCache() throws Exception {
		insert("bos_entityobject", "[{'id':7,'number':'hbss_costcenter'}]");
		insert("hbss_relatepanelset", "[{'id':1,'entitytype':7,'issyspreset':true,'status':'C'},{'id':2,'entitytype':7,'status':'A'}]");
		assertTrue(messages(run("{'entity':'hbss_relatepanelset','operation':'delete','ids':[1]}")).contains("不可删除系统预置数据"));
		assertTrue(messages(run("{'entity':'hbss_relatepanelset','operation':'unaudit','ids':[1]}")).contains("不可反审核系统预置数据"));
		// The cache is keyed by the entity-type id as a string, 7. Auditing panel set 2 of that
		// type must remove the entry and set its status to C.
		HRRelatePanelSetFactory.putHRRelatePanelSetMap("7", "panels");
		assertSuccess(run("{'entity':'hbss_relatepanelset','operation':'audit','ids':[2]}"));
		assertNull(HRRelatePanelSetFactory.getHRRelatePanelSetMap("7"));
		assertEquals("C", row("hbss_relatepanelset", 2).getString("status"));
	}

	@Test
	void numberPrefixSaveDropsTheCache() throws Exception {
		// Any number-prefix save must drop this entry, even the save of a new, unrelated prefix.
		HRAppCache.get("hbp").put("hbss_numberprefix", "cached");
		assertSuccess(run("{'entity':'hbss_numberprefix','operation':'save','data':[{'number':'P3','name':'prefix'}]}"));
		assertNull(HRAppCache.get("hbp").getValue("hbss_numberprefix"));
	}

	@Test
	void eventStrategySaveCachesTheImpactEntity() throws Exception {
		OperationResult result = run("{'entity':'hbss_eventstrategy','operation':'save','data':[{'number':'E1','eventtype':'entry','impactentity':'hbss_costcenter'}]}");
		assertSuccess(result);
		// Save caches impactentity under the eventtype value and also stores eventtype in the
		// row's key field.
		assertEquals("hbss_costcenter", HBPCacheFactory.getInstance("hbss", "hbss_eventstrategy").getCache("entry"));
		assertEquals("entry", row("hbss_eventstrategy", result.getSuccessPkIds().get(0)).getString("key"));
	}

	@Test
	void taxUnitUnauditRefusesAReferencedUnitButNotADraftReference() throws Exception {
		insert("hbss_taxunit", "[{'id':1,'number':'T1','status':'C'},{'id':2,'number':'T2','status':'C'}]");
		// Unit 1 is referenced by an archive with status C, unit 2 only by one with status A. Only
		// the first blocks unaudit, and unaudit sets unit 2 back to A.
		insert("hers_archive", "[{'id':5,'taxunit':1,'status':'C'},{'id':6,'taxunit':2,'status':'A'}]");
		OperationResult result = run("{'entity':'hbss_taxunit','operation':'unaudit','ids':[1]}");
		assertTrue(messages(result).contains("已经被档案引用的数据不能被反审核"));
		assertSuccess(run("{'entity':'hbss_taxunit','operation':'unaudit','ids':[2]}"));
		assertEquals("A", row("hbss_taxunit", 2).getString("status"));
	}

	@Test
	void taxUnitUnauditRefusesEachReferencedUnitOfABatch() throws Exception {
		insert("hbss_taxunit", "[{'id':1,'number':'T1','status':'C'},{'id':2,'number':'T2','status':'C'}]");
		insert("hers_archive", "[{'id':5,'taxunit':1,'status':'C'},{'id':6,'taxunit':2,'status':'C'}]");
		// Both units have archives with status C, so no id succeeds and unit 2 stays C. Every row
		// of the batch is checked, not only the first.
		OperationResult result = run("{'entity':'hbss_taxunit','operation':'unaudit','ids':[1,2]}");
		assertEquals("[]", result.getSuccessPkIds().toString());
		assertEquals("C", row("hbss_taxunit", 2).getString("status"));
	}
}
