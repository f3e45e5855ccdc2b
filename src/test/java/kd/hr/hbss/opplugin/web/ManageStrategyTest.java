/*
 * Tests saving employee and org management strategies, run identically for both kinds through a
 * shared fixture and job. Saving an entry makes it its own source and writes one history row. A
 * change to an entry's default strategy, HR BU or inherited org is pushed down to the entries of
 * orgs that inherit from it, directly or through a chain.
 */
package kd.hr.hbss.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.hr.hbss.opplugin.OperationTestSupport;

/** Employee and org management strategy save: source entries, history, push-down to inheriting sub-orgs. */
class ManageStrategyTest extends OperationTestSupport {

    /** Orgs 1..4, HR BUs 11, 12; strategy 10n of org n, entry 100n; 2 and 4 inherit from 1, 3 from 2, all sourced at 1. */
    private static void strategies(String kind) throws Exception {
        // Orgs 11 and 12 are used as HR BUs.
        insert("bos_adminorg", "[{'id':1},{'id':2},{'id':3},{'id':4},{'id':11},{'id':12}]");
        insert("hbss_bussinessfield", "[{'id':21,'name':'F1'},{'id':22,'name':'F2'}]");
        insert("hbss_defstrategy", "[{'id':31},{'id':32}]");
        // The element at index n-1 is the org that org n inherits from, with 0 meaning none: 1 has
        // none, 2 and 4 take 1, and 3 takes 2.
        int[] inherited = {0, 1, 2, 1};
        for (int org = 1; org <= 4; org++) {
            // Zero is written as JSON null so org 1's entry has no inherited org.
            String inh = inherited[org - 1] == 0 ? "null" : String.valueOf(inherited[org - 1]);
            // Strategy 10n of org n holds one entry 100n for field 21 whose source entry is
            // itself.
            insert("hbss_" + kind + "strategy", "[{'id':10" + org + ",'orgteam':" + org + ",'sourceorg':1,'hrbu':11,'entryentity':[{'id':100" + org
                    + ",'bussinessfield':21,'entryorgteam':" + org + ",'entryinheritedorg':" + inh
                    + ",'entrysourceorg':1,'entryhrbu':11,'entrydefstrategy':31,'sourceentry':100" + org + "}]}]");
        }
    }

    private static DynamicObject entry(String kind, long id) {
        return row("hbss_" + kind + "strategyentry", id);
    }

    /** The job: a changed entry of org 1 plus a new one; each is its own source, history is written, sub-orgs get the change. */
    private static void saveJob(String kind) throws Exception {
        strategies(kind);
        // Entry 1001's HR BU changes from 11 to 12, and a new entry for field 22 is added.
        assertSuccess(run("{'entity':'hbss_" + kind + "strategy','operation':'save','data':[{'id':101,'entryentity':["
                + "{'id':1001,'entryhrbu':12},{'bussinessfield':22,'entryorgteam':1,'entrysourceorg':1,'entryhrbu':11}]}]}"));
        for (DynamicObject e : row("hbss_" + kind + "strategy", 101L).getDynamicObjectCollection("entryentity")) {
            // This also holds for the new entry, whose id is only assigned by the save.
            assertEquals(e.getLong("id"), e.getLong("sourceentry"));
        }
        List<DynamicObject> his = EntityStore.load("hbss_" + kind + "strategyhis", null);
        assertEquals(1, his.size());
        assertEquals(101L, his.get(0).getLong("strategy.id"));
        // A single history row records the save with change type "0" and both entries.
        assertEquals("0", his.get(0).getString("changetype"));
        assertEquals(2, his.get(0).getDynamicObjectCollection("entryentity").size());
        // Entry 1003 inherits through org 2, so it shows that the change follows the chain beyond
        // direct children.
        for (long child : new long[] {1002, 1003, 1004}) {
            assertEquals(12L, entry(kind, child).getLong("hrbu.id"));
            assertNotNull(entry(kind, child).getDate("effdt"));
        }
    }

    @Test
    void empStrategySave() throws Exception {
        saveJob("emp");
    }

    @Test
    void orgStrategySave() throws Exception {
        saveJob("org");
    }

    @Test
    void inheritingEntryChangeReachesOnlyItsInheritanceChain() throws Exception {
        strategies("emp");
        // Entry 1002 stops inheriting and becomes its own source at org 2 with HR BU 12.
        assertSuccess(run("{'entity':'hbss_empstrategy','operation':'save','data':[{'id':102,'entryentity':["
                + "{'id':1002,'entryinheritedorg':null,'entrysourceorg':2,'entryhrbu':12}]}]}"));
        // Org 3 inherits from org 2, so its entry takes the new source and HR BU.
        assertEquals(2L, entry("emp", 1003).getLong("sourceorg.id"));
        assertEquals(12L, entry("emp", 1003).getLong("hrbu.id"));
        // Org 4 inherits from org 1, so its entry is unaffected.
        assertEquals(1L, entry("emp", 1004).getLong("sourceorg.id"));
        assertEquals(11L, entry("emp", 1004).getLong("hrbu.id"));
        assertEquals(11L, entry("emp", 1001).getLong("hrbu.id"));
    }

    @Test
    void onlyDefaultStrategyHrbuOrInheritedOrgCountAsChange() throws Exception {
        strategies("emp");
        // Changing only the enable flag is not pushed down, so 1002 gets no effective date.
        assertSuccess(run("{'entity':'hbss_empstrategy','operation':'save','data':[{'id':101,'entryentity':[{'id':1001,'entryenable':'0'}]}]}"));
        assertNull(entry("emp", 1002).getDate("effdt"));
        // A change of default strategy is pushed down and dates the child entry while leaving its
        // HR BU at 11.
        assertSuccess(run("{'entity':'hbss_empstrategy','operation':'save','data':[{'id':101,'entryentity':[{'id':1001,'entrydefstrategy':32}]}]}"));
        assertNotNull(entry("emp", 1002).getDate("effdt"));
        assertEquals(11L, entry("emp", 1002).getLong("hrbu.id"));
    }

    @Test
    void entryMovedToAnotherBusinessFieldIsSaved() throws Exception {
        strategies("emp");
        // Moving an entry to another business field is stored like any other edit.
        assertSuccess(run("{'entity':'hbss_empstrategy','operation':'save','data':[{'id':101,'entryentity':[{'id':1001,'bussinessfield':22}]}]}"));
        assertEquals(22L, entry("emp", 1001).getLong("bussinessfield.id"));
    }
}
