/*
 * Checks the enable, disable and audit operations on cost centers, and how disabling one ends or
 * deletes its org elements. Element dates are built relative to the current day, because disable
 * compares them with today.
 */
package kd.hr.hbss.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbss.opplugin.OperationTestSupport;

class CostCenterTest extends OperationTestSupport {
	/**
	 * It is taken once per class load, so a run that crosses midnight could shift the expected
	 * dates.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@BeforeEach
	void enterRows() throws Exception {
		insert("bos_adminorg", "[{'id':2001,'number':'ORG01','name':'Org 1'},{'id':2002,'number':'ORG02','name':'Org 2'}]");
		// 1003 holds the pending enable value "2".
		insert("hbss_costcenter", "[{'id':1001,'number':'CC01','enable':'1','masterid':1001},{'id':1002,'number':'CC02','enable':'0'},"
				+ "{'id':1003,'number':'CC03','enable':'2'}]");
	}

	@Test
	void enableRefusesAnEnabledCostCenterAndEnablesADisabledOne() throws Exception {
		// 1001 is already enabled and is refused, while 1002 is disabled and is enabled.
		OperationResult result = run("{'entity':'hbss_costcenter','operation':'enable','ids':[1001,1002]}");
		assertEquals("[1002]", result.getSuccessPkIds().toString());
		assertTrue(messages(result).contains("只有已禁用的成本中心才可以启用"));
		assertEquals("1", row("hbss_costcenter", 1002).getString("enable"));
	}

	@Test
	void disableEndsElementsInEffectAndDeletesFutureOnes() throws Exception {
		// Element 11 began 5 days ago with no end, 12 starts in 5 days, and 13 ended 20 days ago.
		insert("hbss_costcenterorgel", "[{'id':11,'ccaid':1001,'adminorg':2001,'bred':'" + TODAY.minusDays(5) + "','enable':'1','masterid':11},"
				+ "{'id':12,'ccaid':1001,'adminorg':2002,'bred':'" + TODAY.plusDays(5) + "','enable':'1','masterid':12},"
				+ "{'id':13,'ccaid':1001,'adminorg':2002,'bred':'" + TODAY.minusDays(50) + "','brled':'" + TODAY.minusDays(20) + "','enable':'1','masterid':13}]");
		assertSuccess(run("{'entity':'hbss_costcenter','operation':'disable','ids':[1001]}"));
		DynamicObject inEffect = row("hbss_costcenterorgel", 11);
		// The element in effect is ended today and disabled.
		assertEquals(java.sql.Date.valueOf(TODAY).getTime(), inEffect.getDate("brled").getTime());
		assertEquals("0", inEffect.getString("enable"));
		// The element that has not started is deleted outright.
		assertNull(row("hbss_costcenterorgel", 12));
		// An element that has already ended stays untouched.
		assertEquals("1", row("hbss_costcenterorgel", 13).getString("enable"));
		assertEquals("0", row("hbss_costcenter", 1001).getString("enable"));
		// Disabling an already disabled cost center fails.
		assertFalse(run("{'entity':'hbss_costcenter','operation':'disable','ids':[1002]}").isSuccess());
	}

	@Test
	void auditEnablesAPendingCostCenter() throws Exception {
		// The batch as a whole reports success even though 1002, which is not pending, is left at
		// "0".
		assertSuccess(run("{'entity':'hbss_costcenter','operation':'audit','ids':[1003,1002]}"));
		assertEquals("1", row("hbss_costcenter", 1003).getString("enable"));
		assertEquals("C", row("hbss_costcenter", 1003).getString("status"));
		assertEquals("0", row("hbss_costcenter", 1002).getString("enable"));
	}
}
