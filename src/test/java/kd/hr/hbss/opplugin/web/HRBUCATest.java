/*
 * Exercises control architecture operations and their effects on the backing org view, its
 * structure rows and the view extension rows. An architecture saved under a parent copies the tree
 * of its final parent, the top ancestor. Syncstrategy "1" instead gives it a view with only the
 * root and clears the parent. The `tree` and `desc` helpers read the stored rows back as
 * comparable strings. Doupdate moves an architecture and its child views to a new final parent and
 * merges that parent's tree into theirs.
 */
package kd.hr.hbss.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbss.opplugin.OperationTestSupport;

/** Control architectures (hbss_hrbuca) and their org views: save, doupdate, enable, disable, delete. */
class HRBUCATest extends OperationTestSupport {

    /** View V1 (architecture 2001, function 900): root 100000 with A, B and a disabled C under it. */
    @BeforeEach
    void tree() throws Exception {
        // Org D, 100004, is not in V1's tree, and later tests add it to other views.
        insert("bos_org", "[{'id':100000,'number':'R'},{'id':100001,'number':'A'},{'id':100002,'number':'B'},"
                + "{'id':100003,'number':'C'},{'id':100004,'number':'D'}]");
        insert("hbss_hrbucafunc", "[{'id':900,'number':'F1'}]");
        insert("hbss_hrbuca", "[{'id':2001,'number':'V1','name':'CA1','hrbucafunc':900}]");
        insert("bos_org_viewschema", "[{'id':2001,'number':'V1'}]");
        insert("bos_org_structure", "[{'id':3010,'view':2001,'org':100000},{'id':3011,'view':2001,'org':100001,'parent':100000},"
                + "{'id':3012,'view':2001,'org':100002,'parent':100000},{'id':3013,'view':2001,'org':100003,'parent':100000,'enable':'0'}]");
        // Only A and B carry extension descriptions, so copies of C's node have none.
        insert("hbss_hrbuviewext", "[{'id':4011,'bosorgstructure':3011,'description':'A1'},{'id':4012,'bosorgstructure':3012,'description':'B1'}]");
    }

    /** The view's tree as org:parent:enable, by org. */
    private static String tree(long viewId) {
        // The result is an empty string when the view has no structure rows, which the delete test
        // relies on.
        return EntityStore.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId)}).stream()
                .sorted((a, b) -> Long.compare(a.getLong("org"), b.getLong("org")))
                .map(s -> s.getLong("org") + ":" + (s.getLong("parent") == 0 ? "" : s.getLong("parent")) + ":" + s.getString("enable"))
                .collect(Collectors.joining(","));
    }

    private static String desc(long viewId, long orgId) {
        // Both the structure and its extension must exist, or get(0) fails, so a null result means
        // the extension row exists without a description.
        DynamicObject structure = EntityStore.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId),
                new QFilter("org", "=", orgId)}).get(0);
        return EntityStore.load("hbss_hrbuviewext", new QFilter[] {new QFilter("bosorgstructure", "=", structure.getPkValue())})
                .get(0).getString("description");
    }

    @Test
    void saveAndNewStoresTheArchitectureWithItsView() throws Exception {
        // Saveandnew stores the same view and copied tree as save, including C's disabled state.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'saveandnew','data':[{'id':2002,'number':'V2','parent':2001}]}"));
        assertEquals("V2", row("bos_org_viewschema", 2002).getString("number"));
        assertEquals("100000::1,100001:100000:1,100002:100000:1,100003:100000:0", tree(2002));
    }

    @Test
    void saveUnderParentCopiesFinalParentTree() throws Exception {
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}"));
        // V3's parent V2 has parent V1, so V3 copies V1's tree and records V1 as its final parent.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2003,'number':'V3','parent':2002}]}"));
        String v1 = "100000::1,100001:100000:1,100002:100000:1,100003:100000:0";
        assertEquals(v1, tree(2002));
        assertEquals(v1, tree(2003));
        assertEquals("V3", row("bos_org_viewschema", 2003).getString("number"));
        assertEquals("A1", desc(2003, 100001));
        // The copy creates an extension row for every node, and C's has no description.
        assertNull(desc(2003, 100003));
        assertEquals("C", row("hbss_hrbuca", 2003).getString("status"));
        assertEquals(2001, row("hbss_hrbuca", 2003).getLong("finalparent"));
    }

    @Test
    void saveWithoutParentOrWithStrategyOneCreatesOwnView() throws Exception {
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2004,'number':'V4','name':'CA4'}]}"));
        // Strategy "1" ignores parent 2001, so V5 gets its own root-only view.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2005,'number':'V5','parent':2001,'syncstrategy':'1'}]}"));
        // A view without a parent takes the architecture's name.
        assertEquals("CA4", row("bos_org_viewschema", 2004).getString("name"));
        assertEquals("100000::1", tree(2004));
        assertEquals("100000::1", tree(2005));
        assertNull(desc(2005, 100000));
        assertEquals(0, row("hbss_hrbuca", 2005).getLong("parent"));
        assertEquals("C", row("hbss_hrbuca", 2005).getString("status"));
    }

    /** V2 (child of V1) and V3 (child of V2) move under V4: root with C, B under C, and D. */
    @Test
    void updateMovesTreeAndChildViewsToNewFinalParent() throws Exception {
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}");
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2003,'number':'V3','parent':2002}]}");
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2004,'number':'V4','syncstrategy':'1'}]}");
        // V4's own tree differs from V1's: C is under the root, B is under C, and D is added.
        insert("bos_org_structure", "[{'id':3043,'view':2004,'org':100003,'parent':100000},{'id':3042,'view':2004,'org':100002,'parent':100003},"
                + "{'id':3044,'view':2004,'org':100004,'parent':100000}]");
        insert("hbss_hrbuviewext", "[{'id':4042,'bosorgstructure':3042,'description':'B4'},{'id':4044,'bosorgstructure':3044,'description':'D4'}]");

        // Moving V2 under V4 changes its final parent from V1 to V4.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'doupdate','data':[{'id':2002,'parent':2004}]}"));
        // A, absent from V4, is kept but disabled, B now hangs under C, C becomes enabled, and D
        // is added.
        String moved = "100000::1,100001:100000:0,100002:100003:1,100003:100000:1,100004:100000:1";
        assertEquals(moved, tree(2002));
        // Child V3 follows V2 into the same merged tree.
        assertEquals(moved, tree(2003));
        // Nodes present in V4 take V4's descriptions, so B's becomes B4.
        assertEquals("B4", desc(2003, 100002));
        assertEquals("D4", desc(2002, 100004));
        // A keeps its own description A1 because V4 has no node for it.
        assertEquals("A1", desc(2002, 100001));
        assertEquals(2004, row("hbss_hrbuca", 2002).getLong("finalparent"));
        assertEquals(2004, row("hbss_hrbuca", 2002).getLong("parent"));
        assertEquals(2004, row("hbss_hrbuca", 2003).getLong("finalparent"));
    }

    /** V3 under V2 has no nodes yet: it takes V4's whole tree when V2 moves under V4. */
    @Test
    void updateFillsAnEmptyChildViewFromTheNewFinalParent() throws Exception {
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}");
        // V3 is inserted directly with no structure rows, unlike a saved child.
        insert("hbss_hrbuca", "[{'id':2003,'number':'V3','parent':2002,'finalparent':2001}]");
        insert("bos_org_viewschema", "[{'id':2003,'number':'V3'}]");
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2004,'number':'V4','syncstrategy':'1'}]}");
        insert("bos_org_structure", "[{'id':3044,'view':2004,'org':100004,'parent':100000}]");
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'doupdate','data':[{'id':2002,'parent':2004}]}"));
        // V3's empty view receives V4's whole tree, which is the root from V4's save plus D.
        assertEquals("100000::1,100004:100000:1", tree(2003));
    }

    @Test
    void updateWithStrategyOneMakesTopArchitecture() throws Exception {
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}");
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2003,'number':'V3','parent':2002}]}");
        // Strategy "1" on update turns V2 into a top architecture and renames its view from the
        // new name.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'doupdate','data':[{'id':2002,'syncstrategy':'1','name':'CA2'}]}"));
        assertEquals(0, row("hbss_hrbuca", 2002).getLong("parent"));
        assertEquals(0, row("hbss_hrbuca", 2002).getLong("finalparent"));
        // V3's final parent becomes V2, its new top ancestor.
        assertEquals(2002, row("hbss_hrbuca", 2003).getLong("finalparent"));
        assertEquals("CA2", row("bos_org_viewschema", 2002).getString("name"));
    }

    @Test
    void updateUnderSameFinalParentKeepsTree() throws Exception {
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}");
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2003,'number':'V3','parent':2002}]}");
        // D is added to V1 only after V3 has copied V1's tree.
        insert("bos_org_structure", "[{'id':3019,'view':2001,'org':100004,'parent':100000}]");
        // V3 moves from V2 to V1, and both have final parent V1.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'doupdate','data':[{'id':2003,'parent':2001}]}"));
        assertEquals(2001, row("hbss_hrbuca", 2003).getLong("parent"));
        // The final parent is unchanged, so the tree is not recopied and D does not appear.
        assertEquals("100000::1,100001:100000:1,100002:100000:1,100003:100000:0", tree(2003));
    }

    @Test
    void enableAndDisableSwitchViewAndEnableRefusesTakenFunction() throws Exception {
        // V4 uses function 900, the same function as the enabled V1.
        insert("hbss_hrbuca", "[{'id':2004,'number':'V4','name':'CA4','hrbucafunc':900,'enable':'0'}]");
        insert("bos_org_viewschema", "[{'id':2004,'number':'V4','enable':'0'}]");

        // Enabling is refused while another enabled architecture holds the same function.
        OperationResult refused = run("{'entity':'hbss_hrbuca','operation':'enable','ids':[2004]}");
        assertTrue(messages(refused).contains("业务单元管控架构【CA4】对应职能已存在"), messages(refused));
        assertTrue(refused.getSuccessPkIds().isEmpty());
        // The refused architecture's view stays disabled.
        assertEquals("0", row("bos_org_viewschema", 2004).getString("enable"));

        // Disabling V1 disables both its view and the architecture, which frees function 900.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'disable','ids':[2001]}"));
        assertEquals("0", row("bos_org_viewschema", 2001).getString("enable"));
        assertEquals("0", row("hbss_hrbuca", 2001).getString("enable"));
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'enable','ids':[2004]}"));
        assertEquals("1", row("bos_org_viewschema", 2004).getString("enable"));
        assertEquals("1", row("hbss_hrbuca", 2004).getString("enable"));
    }

    @Test
    void deleteRemovesViewAndRefusesArchitectureWithChildren() throws Exception {
        run("{'entity':'hbss_hrbuca','operation':'save','data':[{'id':2002,'number':'V2','parent':2001}]}");
        // V1 has child V2, so delete is refused even though references from other architectures
        // are ignored through the option.
        OperationResult refused = run("{'entity':'hbss_hrbuca','operation':'delete','ids':[2001],'option':{'ignorerefentityids':'hbss_hrbuca'}}");
        assertTrue(messages(refused).contains("存在下级管控架构，不允许删除"), messages(refused));
        assertEquals("V1", row("bos_org_viewschema", 2001).getString("number"));

        // Deleting V2 removes the architecture, its view and all its structure rows.
        assertSuccess(run("{'entity':'hbss_hrbuca','operation':'delete','ids':[2002]}"));
        assertNull(row("hbss_hrbuca", 2002));
        assertNull(row("bos_org_viewschema", 2002));
        assertEquals("", tree(2002));
    }
}
