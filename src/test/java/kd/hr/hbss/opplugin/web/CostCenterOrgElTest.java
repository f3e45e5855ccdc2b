/*
 * Exercises the save, draftsave, audit, enable and disable operations of cost center org elements
 * through the `run` helper, then checks messages, success ids and the stored rows. The shared
 * fixture has two admin orgs and two cost centers: 1001 is enabled and 1002 is disabled. It also
 * has one enabled element 11 that ties 1001 to org 2001 from 2026-01-01 to 2026-06-30. Most tests
 * add more elements and rely on element 11's range to provoke overlap refusals or warnings.
 */
package kd.hr.hbss.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbss.opplugin.OperationTestSupport;

class CostCenterOrgElTest extends OperationTestSupport {

	@BeforeEach
	void enterRows() throws Exception {
		insert("bos_adminorg", "[{'id':2001,'number':'ORG01'},{'id':2002,'number':'ORG02'}]");
		insert("hbss_costcenter", "[{'id':1001,'number':'CC01','enable':'1'},{'id':1002,'number':'CC02','enable':'0'}]");
		// Element 11 is the existing relation that later saves and enables collide with, and its
		// masterid equals its own id.
		insert("hbss_costcenterorgel", "[{'id':11,'ccaid':1001,'adminorg':2001,'bred':'2026-01-01','brled':'2026-06-30','enable':'1','masterid':11}]");
	}

	@Test
	void saveRefusesAnOverlapAndADisabledCostCenter() throws Exception {
		// the overlapping element comes second in the batch
		OperationResult overlap = run("{'entity':'hbss_costcenterorgel','operation':'save','data':[{'id':13,'ccaid':1001,'adminorg':2002,'bred':'2026-01-01','enable':'1'},"
				+ "{'ccaid':1001,'adminorg':2001,'bred':'2026-06-01','enable':'1'}]}");
		// The second row starts 2026-06-01 on org 2001, inside element 11's range ending
		// 2026-06-30, so it is refused.
		assertTrue(messages(overlap).contains("该组织在同一时间已有成本归属成本中心"));
		// Row 13 on org 2002 still succeeds, so a refusal rejects only its own row and not the
		// whole batch.
		assertEquals(java.util.List.of(13L), overlap.getSuccessPkIds());
		// Cost center 1002 is disabled in the fixture.
		OperationResult disabled = run("{'entity':'hbss_costcenterorgel','operation':'save','data':[{'ccaid':1002,'adminorg':2002,'bred':'2026-01-01','enable':'1'}]}");
		assertTrue(messages(disabled).contains("对应成本中心未启用"));
		// A start of 2026-06-30, the same day element 11 ends, is accepted, so a start equal to an
		// existing end is not treated as an overlap.
		assertSuccess(run("{'entity':'hbss_costcenterorgel','operation':'save','data':[{'id':12,'ccaid':1001,'adminorg':2001,'bred':'2026-06-30','enable':'1'}]}"));
		// Saving fills masterid with the element's own id when the input has none.
		assertEquals(12L, row("hbss_costcenterorgel", 12).getLong("masterid"));
	}

	@Test
	void draftSaveChecksOnlyTheCostCenter() throws Exception {
		// Draftsave still refuses disabled cost center 1002.
		assertFalse(run("{'entity':'hbss_costcenterorgel','operation':'draftsave','data':[{'ccaid':1002,'adminorg':2002,'bred':'2026-01-01'}]}").isSuccess());
		// A start of 2026-02-01 on org 2001 overlaps element 11, yet draftsave accepts it and
		// keeps the pending enable value "2".
		assertSuccess(run("{'entity':'hbss_costcenterorgel','operation':'draftsave','data':[{'id':12,'ccaid':1001,'adminorg':2001,'bred':'2026-02-01','enable':'2'}]}"));
		assertEquals("2", row("hbss_costcenterorgel", 12).getString("enable"));
	}

	@Test
	void auditEnablesAPendingElement() throws Exception {
		insert("hbss_costcenterorgel", "[{'id':12,'ccaid':1001,'adminorg':2002,'bred':'2026-01-01','enable':'2','masterid':12}]");
		// Audit moves the pending value "2" to "1".
		assertSuccess(run("{'entity':'hbss_costcenterorgel','operation':'audit','ids':[12]}"));
		assertEquals("1", row("hbss_costcenterorgel", 12).getString("enable"));
	}

	@Test
	void enableSetsTheNewEndDateOrClearsIt() throws Exception {
		insert("hbss_costcenterorgel", "[{'id':12,'ccaid':1001,'adminorg':2002,'bred':'2026-01-01','brled':'2026-03-01','enable':'0','masterid':12}]");
		// The newBrled option becomes the element's end date.
		assertSuccess(run("{'entity':'hbss_costcenterorgel','operation':'enable','ids':[12],'option':{'newBrled':'2026-12-31'}}"));
		assertEquals(java.sql.Date.valueOf("2026-12-31").getTime(), row("hbss_costcenterorgel", 12).getDate("brled").getTime());
		// Enabling without the option clears the end date to null.
		assertSuccess(run("{'entity':'hbss_costcenterorgel','operation':'enable','ids':[12]}"));
		assertNull(row("hbss_costcenterorgel", 12).getDate("brled"));
		assertEquals("1", row("hbss_costcenterorgel", 12).getString("enable"));
	}

	@Test
	void enableRefusesAnOverlapAndAnEndBeforeTheStart() throws Exception {
		insert("hbss_costcenterorgel", "[{'id':12,'ccaid':1001,'adminorg':2001,'bred':'2026-03-01','enable':'0','masterid':12}]");
		// Element 12 starts 2026-03-01 with no end on org 2001, inside element 11's range, so
		// enable is refused.
		assertTrue(messages(run("{'entity':'hbss_costcenterorgel','operation':'enable','ids':[12]}")).contains("请调整原有归属关系后再启用"));
		insert("hbss_costcenterorgel", "[{'id':12,'brled':'2026-12-01'}]");
		// The new end 2026-02-01 is before element 12's start of 2026-03-01.
		assertTrue(messages(run("{'entity':'hbss_costcenterorgel','operation':'enable','ids':[12],'option':{'newBrled':'2026-02-01'}}"))
				.contains("失效日期必须晚于生效日期"));
	}

	@Test
	void enableChecksEachElementOfTheBatch() throws Exception {
		// Elements 12 and 13 point at disabled cost center 1002, and 14 points at enabled 1001
		// with no end date.
		insert("hbss_costcenterorgel", "[{'id':12,'ccaid':1002,'adminorg':2002,'bred':'2026-01-01','brled':'2026-03-01','enable':'0','masterid':12},"
				+ "{'id':13,'ccaid':1002,'adminorg':2002,'bred':'2027-01-01','brled':'2027-03-01','enable':'0','masterid':13},"
				+ "{'id':14,'ccaid':1001,'adminorg':2002,'bred':'2028-01-01','enable':'0','masterid':14}]");
		// Both elements use disabled cost center 1002, so none succeeds.
		assertEquals("[]", run("{'entity':'hbss_costcenterorgel','operation':'enable','ids':[12,13]}").getSuccessPkIds().toString());
		String dated = "{'entity':'hbss_costcenterorgel','operation':'enable','ids':[14,12,13],'option':{'newBrled':'2028-12-31'}}";
		// Only 14 passes, because its 2028-01-01 start precedes the new end 2028-12-31, while 12
		// and 13 are still refused for their cost center.
		assertEquals("[14]", run(dated).getSuccessPkIds().toString());
		// A refused element keeps its disabled state.
		assertEquals("0", row("hbss_costcenterorgel", 13).getString("enable"));
	}

	@Test
	void disableKeepsAnEndDateAndFillsAMissingOne() throws Exception {
		insert("hbss_costcenterorgel", "[{'id':12,'ccaid':1001,'adminorg':2002,'bred':'2026-01-01','enable':'1','masterid':12}]");
		// Element 11 already ends 2026-06-30, and element 12 has no end date.
		OperationResult result = run("{'entity':'hbss_costcenterorgel','operation':'disable','ids':[11,12],'option':{'newBrled':'2026-05-31'}}");
		assertSuccess(result);
		// The warning comes from element 11, whose existing end is later than the new 2026-05-31.
		assertTrue(messages(result).contains("Warning:新的失效日期早于原有失效日期"));
		// A warning does not overwrite the existing end date.
		assertEquals(java.sql.Date.valueOf("2026-06-30").getTime(), row("hbss_costcenterorgel", 11).getDate("brled").getTime());
		// A missing end date is filled from the option.
		assertEquals(java.sql.Date.valueOf("2026-05-31").getTime(), row("hbss_costcenterorgel", 12).getDate("brled").getTime());
		assertEquals("0", row("hbss_costcenterorgel", 12).getString("enable"));
		// The end 2025-12-01 is before element 12's start of 2026-01-01.
		assertTrue(messages(run("{'entity':'hbss_costcenterorgel','operation':'disable','ids':[12],'option':{'newBrled':'2025-12-01'}}"))
				.contains("失效日期必须晚于生效日期"));
	}
}
