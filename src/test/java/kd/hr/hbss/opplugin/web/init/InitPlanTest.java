/*
 * Tests the initialisation item and plan operations end to end: each test seeds rows with insert,
 * runs a save, delete, enable, disable or copy request given as single-quoted JSON through run,
 * then checks the stored rows with row and the outcome with assertSuccess, isSuccess and messages.
 * Item tests cover dependency rows, cycle refusal, the template rule and template changes reaching
 * plan rows. Plan tests cover the page cache selection, the single task kept per plan, and the
 * state rules for enable, disable and delete. One test calls CircleCheckUtil directly.
 */
package kd.hr.hbss.opplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbss.opplugin.OperationTestSupport;
import kd.hr.hbss.opplugin.web.init.util.CircleCheckUtil;

/** Initialisation items, plans and their tasks. */
class InitPlanTest extends OperationTestSupport {

    /**
     * Two standard-page ('S') items, each with a template, so they pass the template check; their
     * ids 101 and 102 serve as dependency targets and plan item rows in the tests below.
     */
    private static final String ITEMS = "[{'id':101,'number':'I01','name':'组织','pagetype':'S','templateid':501},"
            + "{'id':102,'number':'I02','name':'岗位','pagetype':'S','templateid':502}]";

    /**
     * Sorted ids of one field across an entry's rows, so assertions do not depend on the order
     * rows are stored in; an "x_id" field gives the id of reference x.
     */
    private static List<Long> entryIds(DynamicObject row, String entry, String field) {
        return row.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field)).sorted().collect(Collectors.toList());
    }

    private static DynamicObject task(long planId) {
        // Exactly one task per plan is expected, so a save that created a second task for the same
        // plan would fail here.
        List<DynamicObject> tasks = EntityStore.load("hbss_inittask", new QFilter("planid", "=", planId).toArray());
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    @Test
    void itemSaveStoresDependencyRows() throws Exception {
        insert("hbss_inititem", ITEMS);
        assertSuccess(run("{'entity':'hbss_inititem','operation':'save','data':[{'id':102,'havedependitem':true,"
                + "'dependentry':[{'dependitemid':101}]}]}"));
        assertEquals(List.of(101L), entryIds(row("hbss_inititem", 102L), "dependentry", "dependitemid_id"));
    }

    @Test
    void itemSaveRefusesDependencyCycle() throws Exception {
        insert("hbss_inititem", ITEMS);
        // 101 already depends on 102, so 102 depending on 101 closes the cycle 102->101->102.
        insert("hbss_inititem", "[{'id':101,'havedependitem':true,'dependentry':[{'dependitemid':102}]}]");
        OperationResult result = run("{'entity':'hbss_inititem','operation':'save','data':[{'id':102,'havedependitem':true,"
                + "'dependentry':[{'dependitemid':101}]}]}");
        assertFalse(result.isSuccess());
        // The message names item 101 ("组织") and gives the path starting from the saved item 102
        // ("岗位").
        assertTrue(messages(result).contains("\"组织\"形成了循环依赖：岗位->组织->岗位"), messages(result));
        // The refused save leaves 102 without the dependency row it asked for.
        assertTrue(row("hbss_inititem", 102L).getDynamicObjectCollection("dependentry").isEmpty());
    }

    @Test
    void itemSaveClearsDependencyRowsWhenFlagIsOff() throws Exception {
        insert("hbss_inititem", ITEMS);
        insert("hbss_inititem", "[{'id':102,'havedependitem':true,'dependentry':[{'dependitemid':101}]}]");
        // Turning havedependitem off with no dependentry given removes the row stored earlier.
        assertSuccess(run("{'entity':'hbss_inititem','operation':'save','data':[{'id':102,'havedependitem':false}]}"));
        assertTrue(row("hbss_inititem", 102L).getDynamicObjectCollection("dependentry").isEmpty());
    }

    @Test
    void itemSaveNeedsTemplateOnStandardPage() throws Exception {
        // A standard page item without templateid is refused and not stored.
        OperationResult result = run("{'entity':'hbss_inititem','operation':'save','data':[{'id':103,'name':'人员','pagetype':'S'}]}");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("请选择引入模板"));
        assertNull(row("hbss_inititem", 103L));
        // a later item of the batch is checked as well
        assertSuccess(run("{'entity':'hbss_inititem','operation':'save','data':[{'id':103,'name':'人员','pagetype':'S','templateid':7},"
                + "{'id':104,'name':'财务','pagetype':'S'}]}"));
        assertNull(row("hbss_inititem", 104L));
    }

    @Test
    void itemSaveUpdatesPlanRowsOnStandardTemplate() throws Exception {
        insert("hbss_inititem", ITEMS);
        // Item 101 appears three times: its standard template 501, custom 601 and custom 555; item
        // 102 appears once with its standard template.
        insert("hbss_initplan", "[{'id':201,'name':'P','itementry':["
                + "{'itemid':101,'templateid':501,'iscustomtemplate':false},"
                + "{'itemid':101,'templateid':601,'iscustomtemplate':true},"
                + "{'itemid':101,'templateid':555,'iscustomtemplate':true},"
                + "{'itemid':102,'templateid':502,'iscustomtemplate':false}]}]");
        assertSuccess(run("{'entity':'hbss_inititem','operation':'save','data':[{'id':101,'templateid':601}]}"));
        List<String> rows = row("hbss_initplan", 201L).getDynamicObjectCollection("itementry").stream()
                .map(r -> r.getLong("itemid_id") + ":" + r.getLong("templateid") + ":" + r.getBoolean("iscustomtemplate"))
                .collect(Collectors.toList());
        // Moving item 101's template from 501 to 601 turns the 501 row into 601 and the custom 601
        // row into a standard one; the custom 555 row and item 102's row stay as they were.
        assertEquals(List.of("101:601:false", "101:601:false", "101:555:true", "102:502:false"), rows);
    }

    @Test
    void circleCheckFindsOnlyCyclesThroughStart() {
        Multimap<Long, Long> edges = HashMultimap.create();
        edges.put(1L, 2L);
        edges.put(2L, 1L);
        // With edges 1->2 and 2->1, the path from 1 comes back with the start repeated at its end.
        assertEquals(List.of(1L, 2L, 1L), CircleCheckUtil.checkCircle(1L, edges));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured in a buffer; the finally block restores
        // the real stream even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            CircleCheckUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The expected printout is the text null.
        assertEquals("null", printed.toString().trim());
    }

    @Test
    void itemDeleteSkipsReferenceCheck() throws Exception {
        insert("hbss_inititem", ITEMS);
        insert("hbss_inititem", "[{'id':102,'havedependitem':true,'dependentry':[{'dependitemid':101}]}]");
        // Item 102 still refers to 101 through its dependency row, yet the delete succeeds and the
        // row goes.
        assertSuccess(run("{'entity':'hbss_inititem','operation':'delete','ids':[101]}"));
        assertNull(row("hbss_inititem", 101L));
    }

    @Test
    void planSaveFollowsSelectionKeepsTaskAndStoresClosedSteps() throws Exception {
        insert("hbss_inititem", ITEMS);
        // Item 103 is stored but is not selected in the first save, so it is not in the plan.
        insert("hbss_inititem", "[{'id':103,'name':'人员','templateid':503}]");
        // The plan's pageid picks its page cache entry: selectedItemMap maps a step to item ids,
        // stepSet lists the steps and stepCloseSet the closed ones.
        assertSuccess(run("{'entity':'hbss_initplan','operation':'save','data':[{'id':201,'name':'上线计划','pageid':'p1','chargeid':9}],"
                + "'pagecache':{'p1':{'selectedItemMap':{'1':[101,102]},'stepSet':[1,2],'stepCloseSet':[2]}}}"));
        DynamicObject plan = row("hbss_initplan", 201L);
        assertEquals(List.of(101L, 102L), entryIds(plan, "itementry", "itemid_id"));
        // Each plan row takes its item's template: 101 gets 501 and 102 gets 502.
        assertEquals(List.of(501L, 502L), entryIds(plan, "itementry", "templateid"));
        assertEquals(List.of(2L), entryIds(plan, "stepcloseentry", "stepid"));
        DynamicObject task = task(201L);
        // A new task starts with status A and copies the plan's name and chargeid.
        assertEquals("A", task.getString("initstatus"));
        assertEquals("上线计划", task.getString("name"));
        assertEquals(9L, task.getLong("chargeid"));
        assertEquals(List.of(101L, 102L), entryIds(task, "itementry", "itemid_id"));
        // The task's status is changed to B directly, to show that the next save keeps it.
        insert("hbss_inittask", "[{'id':" + task.getLong("id") + ",'initstatus':'B'}]");

        // Items are gathered across every step of selectedItemMap (102 from step 1, 103 from step
        // 2), and the closed steps are replaced by [1].
        assertSuccess(run("{'entity':'hbss_initplan','operation':'save','data':[{'id':201,'name':'计划二','pageid':'p2'}],"
                + "'pagecache':{'p2':{'selectedItemMap':{'1':[102],'2':[103]},'stepSet':[1],'stepCloseSet':[1]}}}"));
        plan = row("hbss_initplan", 201L);
        assertEquals(List.of(102L, 103L), entryIds(plan, "itementry", "itemid_id"));
        assertEquals(List.of(1L), entryIds(plan, "stepcloseentry", "stepid"));
        DynamicObject again = task(201L);
        // The second save updates the same task rather than creating one, taking the new name and
        // items while status B stays.
        assertEquals(task.getLong("id"), again.getLong("id"));
        assertEquals("计划二|B", again.getString("name") + "|" + again.getString("initstatus"));
        assertEquals(List.of(102L, 103L), entryIds(again, "itementry", "itemid_id"));
    }

    @Test
    void planSaveNeedsStepsAndItems() throws Exception {
        // No stepSet at all gives the step message.
        OperationResult noStep = run("{'entity':'hbss_initplan','operation':'save','data':[{'id':202,'name':'P','pageid':'p3'}],"
                + "'pagecache':{'p3':{'selectedItemMap':{'1':[101]}}}}");
        assertTrue(messages(noStep).contains("您还未设置步骤"), messages(noStep));
        // stepSet is present but step 1 selects no items, which gives the item message.
        OperationResult noItem = run("{'entity':'hbss_initplan','operation':'save','data':[{'id':202,'name':'P','pageid':'p4'}],"
                + "'pagecache':{'p4':{'selectedItemMap':{'1':[]},'stepSet':[1]}}}");
        assertTrue(messages(noItem).contains("您还未选择初始化项"), messages(noItem));
        // Neither refused save stores plan 202.
        assertNull(row("hbss_initplan", 202L));
    }

    @Test
    void planEnableAndDisableSetStartDateAndTasks() throws Exception {
        insert("hbss_initplan", "[{'id':201,'name':'P'},{'id':202,'name':'Q'}]");
        insert("hbss_inittask", "[{'id':301,'planid':201,'initstatus':'A'}]");
        // 202 has no task, yet enabling still sets its start date; task 301 of plan 201 is enabled
        // with it.
        assertSuccess(run("{'entity':'hbss_initplan','operation':'enable','ids':[201,202]}"));
        assertNotNull(row("hbss_initplan", 201L).getDate("startdate"));
        assertNotNull(row("hbss_initplan", 202L).getDate("startdate"));
        assertEquals("1", row("hbss_inittask", 301L).getString("enable"));
        // Disabling clears the start date and sets enable to "0" on both the plan and its task.
        assertSuccess(run("{'entity':'hbss_initplan','operation':'disable','ids':[201]}"));
        assertNull(row("hbss_initplan", 201L).getDate("startdate"));
        assertEquals("0", row("hbss_initplan", 201L).getString("enable"));
        assertEquals("0", row("hbss_inittask", 301L).getString("enable"));
    }

    @Test
    void planEnableAndDisableRefuseWrongState() throws Exception {
        // 203 is started and its initstatus B means it has begun; each message is prefixed with
        // the plan's name and a colon.
        insert("hbss_initplan", "[{'id':201,'name':'已启动','enable':'1'},{'id':202,'name':'未启动','enable':'0'},"
                + "{'id':203,'name':'进行中','enable':'1','initstatus':'B'}]");
        assertTrue(messages(run("{'entity':'hbss_initplan','operation':'enable','ids':[201]}")).contains("已启动：计划已启动"));
        assertTrue(messages(run("{'entity':'hbss_initplan','operation':'disable','ids':[202]}")).contains("未启动：只有已启动数据才可以撤回"));
        OperationResult begun = run("{'entity':'hbss_initplan','operation':'disable','ids':[203]}");
        assertFalse(begun.isSuccess());
        assertTrue(messages(begun).contains("进行中：只有未开始数据才可以撤回"));
        // The refused disable leaves 203 enabled.
        assertEquals("1", row("hbss_initplan", 203L).getString("enable"));
    }

    @Test
    void planDeleteOnlyNotStarted() throws Exception {
        insert("hbss_initplan", "[{'id':201,'name':'已启动','enable':'1'},{'id':202,'name':'未启动','enable':'0'}]");
        // In a mixed batch, 201 (started) is refused while 202 (not started) is deleted, so
        // getSuccessPkIds holds only 202.
        OperationResult result = run("{'entity':'hbss_initplan','operation':'delete','ids':[201,202]}");
        assertTrue(messages(result).contains("已启动：只能删除待启动的计划"));
        assertEquals(List.of(202L), result.getSuccessPkIds());
        assertNotNull(row("hbss_initplan", 201L));
        assertNull(row("hbss_initplan", 202L));
    }

    @Test
    void planCopyIsCancelled() throws Exception {
        insert("hbss_initplan", "[{'id':201,'name':'P'}]");
        // Copying a plan is refused with the cancelled message.
        OperationResult result = run("{'entity':'hbss_initplan','operation':'copy','ids':[201]}");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("操作已取消"));
    }
}
