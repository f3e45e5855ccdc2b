/*
 * Runs HR business-unit operations and view-list operations over seeded orgs, view schemas and org
 * structures, then compares the structure trees of view 11 and its child view 12. Unit operations
 * on hbss_hrbu change the base org and view 11, while view 12 stays as it was. View-list
 * operations on hbss_hrbuview change the same org in the row's view and in its child views. tree
 * and ext render a view's structures and extension descriptions as sorted strings, so a whole view
 * can be checked with one comparison.
 */
package kd.hr.hbss.opplugin.web.hrbu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbss.opplugin.OperationTestSupport;

/** HR business units (hbss_hrbu, view '11') and the view list (hbss_hrbuview) of a view and its child views. */
class HRBUViewTest extends OperationTestSupport {

    /** HR view 11 with child view 12: root 100000, A under the root, B under A; C and D in no view. */
    @BeforeEach
    void views() throws Exception {
        insert("bos_org", "[{'id':100000,'number':'R','name':'R'},{'id':100001,'number':'A','name':'A'},{'id':100002,'number':'B','name':'B'},"
                + "{'id':100003,'number':'C','name':'C'},{'id':100004,'number':'D','name':'D'}]");
        // 12 names 11 as both parent and finalparent, which is what makes view-list changes in
        // view 11 spread to 12.
        insert("hbss_hrbuca", "[{'id':11,'number':'11'},{'id':12,'number':'12','parent':11,'finalparent':11}]");
        insert("bos_org_viewschema", "[{'id':11,'number':'11'},{'id':12,'number':'12'}]");
        // Both views start with the same tree, R at the root, A under R and B under A. C and D get
        // no structure.
        insert("bos_org_structure", "[{'id':3110,'view':11,'org':100000},{'id':3111,'view':11,'org':100001,'parent':100000},"
                + "{'id':3112,'view':11,'org':100002,'parent':100001},{'id':3120,'view':12,'org':100000},"
                + "{'id':3121,'view':12,'org':100001,'parent':100000},{'id':3122,'view':12,'org':100002,'parent':100001}]");
        // view-list rows as their save stores them: the view number, org and parent come from the structure
        insert("hbss_hrbuview", "[{'id':4111,'bosorgstructure':3111},{'id':4112,'bosorgstructure':3112},{'id':4121,'bosorgstructure':3121},"
                + "{'id':4122,'bosorgstructure':3122},{'id':4110,'bosorgstructure':3110},{'id':4120,'bosorgstructure':3120}]");
        // Units reuse their base org ids, and each editparent mirrors the view 11 tree.
        insert("hbss_hrbu", "[{'id':100000,'bosorg':100000,'editname':'R','editnumber':'R'},"
                + "{'id':100001,'bosorg':100001,'editname':'A','editnumber':'A','editparent':100000},"
                + "{'id':100002,'bosorg':100002,'editname':'B','editnumber':'B','editparent':100001}]");
    }

    /** The view's tree as org:parent:enable, by org. */
    private static String tree(long viewId) {
        // Sorting by org id makes the string independent of load order. A parent of 0 prints
        // empty, so the root reads 100000::1.
        return EntityStore.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId)}).stream()
                .sorted((a, b) -> Long.compare(a.getLong("org"), b.getLong("org")))
                .map(s -> s.getLong("org") + ":" + (s.getLong("parent") == 0 ? "" : s.getLong("parent")) + ":" + s.getString("enable"))
                .collect(Collectors.joining(","));
    }

    /** The extension rows' descriptions of the view as org=description, by org. */
    private static String ext(long viewId) {
        List<DynamicObject> exts = EntityStore.load("hbss_hrbuviewext", null);
        // Rows without a structure are filtered out before their view id is read.
        return exts.stream().filter(e -> e.getDynamicObject("bosorgstructure") != null && e.getLong("bosorgstructure.view.id") == viewId)
                .sorted((a, b) -> Long.compare(a.getLong("bosorgstructure.org.id"), b.getLong("bosorgstructure.org.id")))
                .map(e -> e.getLong("bosorgstructure.org.id") + "=" + e.getString("description")).collect(Collectors.joining(","));
    }

    /**
     * Both trees right after setup, with every structure enabled (1).
     */
    private static final String ROOT_A_B = "100000::1,100001:100000:1,100002:100001:1";

    @Test
    void saveNewUnitCreatesItsBaseOrgInHRView() throws Exception {
        // The new unit 200001 gets a base org with the same id and name E, placed under A in view
        // 11.
        assertSuccess(run("{'entity':'hbss_hrbu','operation':'save','data':[{'id':200001,'editname':'E','editnumber':'E','editparent':100001}]}"));
        assertEquals(200001, row("hbss_hrbu", 200001).getLong("bosorg"));
        assertEquals("E", row("bos_org", 200001).getString("name"));
        assertEquals(ROOT_A_B + ",200001:100001:1", tree(11));
    }

    @Test
    void saveExistingUnitUpdatesItsOrg() throws Exception {
        // Renumbering B and moving it under the root changes the org number and view 11 only.
        assertSuccess(run("{'entity':'hbss_hrbu','operation':'save','data':[{'id':100002,'editname':'B2','editnumber':'B2','editparent':100000}]}"));
        assertEquals("B2", row("bos_org", 100002).getString("number"));
        assertEquals("100000::1,100001:100000:1,100002:100000:1", tree(11));
        assertEquals(ROOT_A_B, tree(12));
    }

    @Test
    void batchSaveCreatesUnitsAndDropsRowsTheOrgServiceRefuses() throws Exception {
        // Row 200002 reuses the org number B, so the org service refuses it. The batch still
        // succeeds, and 200003 can hang under 200001, created earlier in the same batch.
        OperationResult result = run("{'entity':'hbss_hrbu','operation':'dobatchsave','data':[{'id':200001,'editname':'E','editnumber':'E','editparent':100001},"
                + "{'id':200002,'editname':'X','editnumber':'B','editparent':100000},{'id':200003,'editname':'F','editnumber':'F','editparent':200001}]}");
        assertTrue(result.isSuccess());
        assertEquals(List.of(200001L, 200003L), result.getSuccessPkIds());
        assertEquals(200002L, result.getAllErrorInfo().get(0).getPkValue());
        assertTrue(messages(result).contains("组织编码已存在：B"), messages(result));
        assertEquals(ROOT_A_B + ",200001:100001:1,200003:200001:1", tree(11));
        assertNull(row("bos_org", 200002));
        // The refused row left no base org, so saving it again with a free number succeeds.
        assertSuccess(run("{'entity':'hbss_hrbu','operation':'save','data':[{'id':200002,'editname':'X','editnumber':'X','editparent':100000}]}"));
        assertEquals("X", row("bos_org", row("hbss_hrbu", 200002).getLong("bosorg")).getString("number"));
    }

    @Test
    void deleteRemovesUnitsFromHRViewAndTheirListRows() throws Exception {
        // A and B can leave together because B, A's only child, goes too. Only view 11 loses them,
        // the unit rows go, and the base orgs stay.
        assertSuccess(run("{'entity':'hbss_hrbu','operation':'dodelete','ids':[100001,100002]}"));
        assertEquals("100000::1", tree(11));
        assertEquals(ROOT_A_B, tree(12));
        assertNull(row("hbss_hrbu", 100001));
        assertNull(row("hbss_hrbu", 100002));
        assertEquals("A", row("bos_org", 100001).getString("number"));
    }

    @Test
    void deleteOfUnitWithChildrenLeftInViewFails() throws Exception {
        // Removing A alone fails while B is still under it. The tree and the unit row stay as they
        // were.
        OperationResult result = run("{'entity':'hbss_hrbu','operation':'dodelete','ids':[100001]}");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("FatalError:组织存在下级，不能移出视图：100001"), messages(result));
        assertEquals(ROOT_A_B, tree(11));
        assertEquals("A", row("hbss_hrbu", 100001).getString("editname"));
    }

    @Test
    void unitValidatorRefusesEmptyFieldTakenNameOrNumberAndRootRemoval() throws Exception {
        // Row by row: name A is taken, number B is taken, a blank name counts as empty, and the
        // last row lacks a parent. Each gives one line in row order, then the no-data Error.
        OperationResult result = run("{'entity':'hbss_hrbu','operation':'save','data':[{'editname':'A','editnumber':'N1','editparent':100000},"
                + "{'editname':'N2','editnumber':'B','editparent':100000},{'editname':' ','editnumber':'N3','editparent':100000},"
                + "{'editname':'N4','editnumber':'N4'}]}");
        assertEquals("FatalError:名称已存在，请修改\nFatalError:编码已存在\nError:有内容未填写\nError:有内容未填写\nError:没有可操作的数据。",
                messages(result));
        // Org 100000, the view 11 root, cannot be removed.
        result = run("{'entity':'hbss_hrbu','operation':'dodelete','ids':[100000]}");
        assertTrue(messages(result).startsWith("FatalError:不能移除根节点"), messages(result));
        assertEquals(ROOT_A_B, tree(11));
    }

    /** D under C: C is added first in each view, though D's row comes first. */
    @Test
    void viewSaveAddsUnitsToViewAndChildViewsParentsFirst() throws Exception {
        // Rows without an id add C under A and D under C in view 11. Their descriptions land in
        // extension rows of both views.
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'dobatchsave','data':[{'viewnumber':'11','editname':100004,'editparent':100003,'description':'d'},"
                + "{'viewnumber':'11','editname':100003,'editparent':100001,'description':'c'}]}"));
        // D's structure could only be added after C's: the org service takes a parent only once it is in the view.
        String added = ROOT_A_B + ",100003:100001:1,100004:100003:1";
        assertEquals(added, tree(11));
        assertEquals(added, tree(12));
        assertTrue(ext(11).endsWith("100003=c,100004=d"), ext(11));
        assertTrue(ext(12).endsWith("100003=c,100004=d"), ext(12));
        // the stored row of D in view 11 moves it in both views
        Object d = EntityStore.load("hbss_hrbuview", new QFilter[] {new QFilter("editname", "=", 100004L), new QFilter("viewnumber", "=", "11")}).get(0).getPkValue();
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'doupdate','data':[{'id':" + d + ",'editparent':100001}]}"));
        assertEquals(tree(11), tree(12));
        assertTrue(tree(12).endsWith("100004:100001:1"), tree(12));
    }

    @Test
    void viewUpdateMovesUnitInViewAndChildViews() throws Exception {
        // Moving B's view 11 row to the root moves B in view 12 as well. It copies description b
        // to the view 12 row 4122 and stores the new parent on 4112.
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'doupdate','data':[{'id':4112,'editparent':100000,'description':'b'}]}"));
        String moved = "100000::1,100001:100000:1,100002:100000:1";
        assertEquals(moved, tree(11));
        assertEquals(moved, tree(12));
        assertEquals("b", row("hbss_hrbuview", 4122).getString("description"));
        assertEquals(100000, row("hbss_hrbuview", 4112).getLong("editparent"));
    }

    @Test
    void viewDisableAndEnableSwitchUnitInViewAndChildViews() throws Exception {
        // B's enable goes to 0 in both views, while its parent stays A.
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'dodisable','ids':[4112]}"));
        assertEquals("100000::1,100001:100000:1,100002:100001:0", tree(11));
        assertEquals("100000::1,100001:100000:1,100002:100001:0", tree(12));
        // the root row 4110, whose structure has no parent, goes with it
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'doenable','data':[{'id':4110},{'id':4112,'description':'b'}]}"));
        assertEquals(ROOT_A_B, tree(11));
        assertEquals(ROOT_A_B, tree(12));
        assertEquals("b", row("hbss_hrbuview", 4122).getString("description"));
    }

    @Test
    void viewDeleteRemovesUnitAndExtensionRows() throws Exception {
        // Deleting B's view 11 row drops B from both trees and removes its list rows in both
        // views.
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'dodelete','ids':[4112]}"));
        assertEquals("100000::1,100001:100000:1", tree(11));
        assertEquals("100000::1,100001:100000:1", tree(12));
        assertNull(row("hbss_hrbuview", 4112));
        assertNull(row("hbss_hrbuview", 4122));
    }

    /** View 12 has no child views: only its own structures change. */
    @Test
    void viewWithoutChildViewsChangesOnlyItself() throws Exception {
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'dodisable','ids':[4122]}"));
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'doupdate','data':[{'id':4122,'editparent':100000}]}"));
        assertEquals("100000::1,100001:100000:1,100002:100000:0", tree(12));
        assertSuccess(run("{'entity':'hbss_hrbuview','operation':'dodelete','ids':[4122]}"));
        assertEquals("100000::1,100001:100000:1", tree(12));
        assertNull(row("hbss_hrbuview", 4122));
        // Disable, move and delete on view 12 all left view 11 untouched.
        assertEquals(ROOT_A_B, tree(11));
    }

    @Test
    void viewSaveFailsWhenParentIsNotInView() throws Exception {
        // D's parent C is not in view 11, so the save fails with a Warning naming C. View 11 keeps
        // its tree.
        OperationResult result = run("{'entity':'hbss_hrbuview','operation':'save','data':[{'viewnumber':'11','editname':100004,'editparent':100003}]}");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).startsWith("Warning:同步新增子视图职能组织错误！上级组织不在视图中：100003"), messages(result));
        assertEquals(ROOT_A_B, tree(11));
    }

    @Test
    void viewValidatorRefusesOwnParentEmptyFieldAndRootRemoval() throws Exception {
        // The first row picks C as its own parent; the second lacks a parent.
        OperationResult result = run("{'entity':'hbss_hrbuview','operation':'save','data':[{'viewnumber':'11','editname':100003,'editparent':100003},"
                + "{'viewnumber':'11','editname':100003}]}");
        assertEquals("FatalError:不能选取本业务单元为上级业务单元，请重新选择\nError:有内容未填写\nError:没有可操作的数据。", messages(result));
        // 4110 is the list row of the root structure, so removal is refused.
        result = run("{'entity':'hbss_hrbuview','operation':'dodelete','ids':[4110]}");
        assertTrue(messages(result).startsWith("FatalError:不能移除根节点"), messages(result));
        assertEquals(ROOT_A_B, tree(11));
    }
}
