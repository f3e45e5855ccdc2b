/*
 * Runs permission file, user permission file and role group operations end to end and checks the
 * stored rows. Permission files carry org rows with a status and move between "2" pending, "1"
 * enabled and "0" disabled. Duplicates are refused per user, or per user and org for user
 * permission files. Role groups take level, long number, full name and leaf flag from their parent
 * and read back through perm_rolegroup under the same id.
 */
package kd.hr.hbss.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Permission files, user permission files and HR role groups. */
class PermRoleGroupTest extends OperationTestSupport {

    @BeforeEach
    void fixtures() throws Exception {
        // Users 101 and 102 and orgs 201 to 203 are the ids the requests refer to; user names
        // prefix the permission file messages.
        insert("bos_user", "[{'id':101,'name':'张三'},{'id':102,'name':'李四'}]");
        insert("bos_adminorg", "[{'id':201,'name':'财务部'},{'id':202,'name':'人事部'},{'id':203,'name':'研发部'}]");
        // The code rule starts at serial 0 with prefix JSZ and four digits, so its first number is
        // JSZ0001; root group 11, inserted next at level 1 as a leaf, is the parent used below.
        insert("bos_coderule", "[{'entity':'hbss_rolegrp','prefix':'JSZ','length':4,'serial':0}]");
        // hbss_rolegrp is kept in the platform role group's table
        insert("hbss_rolegrp", "[{'id':'11','number':'RG01','name':'总部','level':1,'longnumber':'RG01','fullname':'总部','isleaf':true}]");
    }

    private static DynamicObject[] orgRows(long permFile) {
        // Tests index the result by position, so they rely on rows coming back in the order they
        // were stored.
        return EntityStore.load("hbss_permorgentry", new QFilter[] {new QFilter("permfile", "=", permFile)}).toArray(new DynamicObject[0]);
    }

    @Test
    void permFileSaveAddsUpdatesAndRemovesOrgRows() throws Exception {
        // Org 201 includes sub-orgs; org 202 does not.
        assertSuccess(run("{'entity':'hbss_permfiles','operation':'save','data':[{'id':301,'user':101,"
                + "'adminorgentry':[{'adminorg':201,'containssub':true},{'adminorg':202}]}]}"));
        DynamicObject[] first = orgRows(301);
        assertEquals(2, first.length);
        // The file's user is copied onto each org row, and new rows get status "1".
        assertTrue(first[0].getBoolean("containssub"));
        assertEquals(101L, first[0].getLong("user"));
        assertEquals("1", first[1].getString("status"));

        // The row named by entryid is edited in place, org 202 is left out, and org 203 is new.
        assertSuccess(run("{'entity':'hbss_permfiles','operation':'save','data':[{'id':301,'adminorgentry':["
                + "{'entryid':" + first[0].getPkValue() + ",'adminorg':201,'containssub':false},{'adminorg':203,'containssub':true}]}]}"));
        DynamicObject[] rows = orgRows(301);
        // The left-out org 202 row is kept with status "0" rather than deleted, so there are three
        // rows: edited 201, kept 202, added 203.
        assertEquals(3, rows.length);
        assertFalse(rows[0].getBoolean("containssub"));
        assertEquals("1", rows[0].getString("status"));
        assertEquals("0", rows[1].getString("status"));
        assertEquals(203L, rows[2].getLong("adminorg"));
        assertEquals("1", rows[2].getString("status"));
    }

    @Test
    void secondPermFileForUserIsRefused() throws Exception {
        insert("hbss_permfiles", "[{'id':301,'user':101}]");
        // The new file has no id, so it counts as a second file for user 101.
        OperationResult result = run("{'entity':'hbss_permfiles','operation':'save','data':[{'user':101,'adminorgentry':[{'adminorg':201}]}]}");
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("张三:该用户已有对应的权限档案，不可新增！"));
        // Only the stored file remains; the refused one is not saved.
        assertEquals(1, EntityStore.load("hbss_permfiles", null).size());
    }

    @Test
    void enableThenDeletePendingFileWithItsOrgRows() throws Exception {
        insert("hbss_permfiles", "[{'id':301,'user':101},{'id':302,'user':102}]");
        // Each file owns one org row for org 201, so deleting 302 must leave 301's row alone.
        insert("hbss_permorgentry", "[{'permfile':302,'user':102,'adminorg':201},{'permfile':301,'user':101,'adminorg':201}]");
        // Neither file sets enable, yet 302 can be deleted, which the state test allows only from
        // pending.
        assertSuccess(run("{'entity':'hbss_permfiles','operation':'enable','ids':[301]}"));
        assertEquals("1", row("hbss_permfiles", 301).getString("enable"));

        assertSuccess(run("{'entity':'hbss_permfiles','operation':'delete','ids':[302]}"));
        assertNull(row("hbss_permfiles", 302));
        assertEquals(0, orgRows(302).length);
        assertEquals(1, orgRows(301).length);
    }

    @Test
    void permFileStateRules() throws Exception {
        // 301 is enabled, 302 pending and 303 disabled; each refusal is prefixed by the user's
        // name.
        insert("hbss_permfiles", "[{'id':301,'user':101,'enable':'1'},{'id':302,'user':102,'enable':'2'},{'id':303,'user':102,'enable':'0'}]");
        assertTrue(messages(run("{'entity':'hbss_permfiles','operation':'enable','ids':[301]}")).contains("张三:数据已为启用状态"));
        assertTrue(messages(run("{'entity':'hbss_permfiles','operation':'disable_new','ids':[302]}")).contains("李四:数据为待启用状态，不可禁用"));
        assertTrue(messages(run("{'entity':'hbss_permfiles','operation':'disable_new','ids':[303]}")).contains("李四:数据已为禁用状态"));
        // Deleting is allowed only from pending, so enabled 301 is refused.
        assertTrue(messages(run("{'entity':'hbss_permfiles','operation':'delete','ids':[301]}")).contains("张三:只能删除待启用的数据！"));
        // The refused enable and delete left 301 enabled, so this disable is its only change; 302
        // stays pending after its refused disable.
        assertSuccess(run("{'entity':'hbss_permfiles','operation':'disable_new','ids':[301]}"));
        assertEquals("0", row("hbss_permfiles", 301).getString("enable"));
        assertEquals("2", row("hbss_permfiles", 302).getString("enable"));
    }

    @Test
    void userPermFileForSameUserAndOrgIsRefused() throws Exception {
        // 401 is an enabled file of user 101 at org 201, and 402 a disabled one of user 102 at org
        // 201.
        insert("hbss_userpermfile", "[{'id':401,'user':101,'org':201,'permfileenable':'1'},{'id':402,'user':102,'org':201,'permfileenable':'0'}]");
        // Of three new rows, the first two repeat a stored user and org pair; the third, user 101
        // at org 202, does not.
        OperationResult result = run("{'entity':'hbss_userpermfile','operation':'save','data':[{'user':101,'org':201},{'user':102,'org':201},{'user':101,'org':202}]}");
        // The message reports the stored file's state: in effect for "1", expired for "0".
        assertTrue(messages(result).contains("张三在财务部已存在权限档案，当前状态为生效中，无需重复创建。"), messages(result));
        assertTrue(messages(result).contains("李四在财务部已存在权限档案，当前状态为已失效"));
        // Only the third row is saved, so refused rows do not block the others.
        assertEquals(1, result.getSuccessPkIds().size());
        // Re-saving 401 itself is not taken as a duplicate of itself.
        assertSuccess(run("{'entity':'hbss_userpermfile','operation':'save','data':[{'id':401,'user':101,'org':201}]}"));
    }

    @Test
    void childGroupTakesTreeFieldsAndIsMirroredWithCodeRuleNumber() throws Exception {
        // A child of group 11 that brings its own number.
        OperationResult result = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'RG0101','name':'财务','parent':11}]}");
        assertSuccess(result);
        Object id = result.getSuccessPkIds().get(0);
        DynamicObject group = row("hbss_rolegrp", id);
        // Level is the parent's plus one; long number and full name join the parent's value and
        // the child's with ".".
        assertEquals(2, group.getInt("level"));
        assertEquals("RG01.RG0101", group.getString("longnumber"));
        assertEquals("总部.财务", group.getString("fullname"));
        assertTrue(group.getBoolean("isleaf"));
        // The same id reads back from perm_rolegroup, with the parent id as text.
        DynamicObject mirror = row("perm_rolegroup", id);
        assertEquals("11", mirror.getString("parent"));
        assertEquals("RG01.RG0101", mirror.getString("longnumber"));
        // Adding the child turns the parent non-leaf.
        assertFalse(row("perm_rolegroup", "11").getBoolean("isleaf"));
        // each new group, in a batch too, takes the rule's next number; a number given on the form is stored over it
        List<Object> ids = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'name':'人事','parent':11},{'name':'行政','parent':11}]}").getSuccessPkIds();
        // The first save above drew JSZ0001 although its own number RG0101 was kept, so this batch
        // draws JSZ0002 and JSZ0003 in row order.
        assertEquals("JSZ0002", row("perm_rolegroup", ids.get(0)).getString("number"));
        assertEquals("JSZ0003", row("perm_rolegroup", ids.get(1)).getString("number"));
    }

    @Test
    void groupWithoutItsPlatformRoleGroupIsNotSaved() throws Exception {
        // Id 99 has no stored group, so the save fails and nothing is stored under that id.
        assertFalse(run("{'entity':'hbss_rolegrp','operation':'save','data':[{'id':'99','name':'新组'}]}").isSuccess());
        assertNull(row("hbss_rolegrp", "99"));
    }

    @Test
    void newGroupsSavedTogetherUnderOneParentAreBothLeaves() throws Exception {
        // Both new children are saved in one batch under parent 11.
        OperationResult result = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'A','name':'甲','parent':11},{'number':'B','name':'乙','parent':11}]}");
        for (Object id : result.getSuccessPkIds()) {
            assertTrue(row("hbss_rolegrp", id).getBoolean("isleaf"));
        }
        assertEquals(2, result.getSuccessPkIds().size());
        // The root is read from hbss_rolegrp here, while other tests read it from perm_rolegroup.
        assertFalse(row("hbss_rolegrp", "11").getBoolean("isleaf"));
    }

    @Test
    void submittedGroupIsStoredPendingWithItsTreeFields() throws Exception {
        // Submit rather than save.
        Object id = run("{'entity':'hbss_rolegrp','operation':'submit','data':[{'number':'RG0101','name':'财务','parent':11}]}").getSuccessPkIds().get(0);
        DynamicObject group = row("hbss_rolegrp", id);
        // "B" is the status a submitted group is stored with; the tree fields are set just as on
        // save.
        assertEquals("B|2|RG01.RG0101|财务", group.getString("status") + "|" + group.getInt("level") + "|"
                + group.getString("longnumber") + "|" + group.getString("fullname"));
    }

    @Test
    void editedGroupKeepsItsNumberAndParentStaysNonLeaf() throws Exception {
        // This first save draws one code rule number, moving serial to 1.
        String id = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'RG0101','name':'财务','parent':11}]}").getSuccessPkIds().get(0).toString();
        // The edit sends only the id and a new description.
        assertSuccess(run("{'entity':'hbss_rolegrp','operation':'save','data':[{'id':'" + id + "','description':'改'}]}"));
        assertEquals("RG0101", row("perm_rolegroup", id).getString("number"));
        assertEquals("改", row("perm_rolegroup", id).getString("description"));
        // Serial is still 1, so an edit draws no number.
        assertEquals(1, row("bos_coderule", EntityStore.load("bos_coderule", null).get(0).getPkValue()).getInt("serial"));
        assertFalse(row("perm_rolegroup", "11").getBoolean("isleaf"));
        // Saving the root itself, which still has a child, must not reset it to leaf.
        assertSuccess(run("{'entity':'hbss_rolegrp','operation':'save','data':[{'id':'11','description':'总部'}]}"));
        assertFalse(row("perm_rolegroup", "11").getBoolean("isleaf"));
    }

    @Test
    void groupNameInUseIsRefused() throws Exception {
        // A new group reusing root 11's name.
        OperationResult result = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'RG02','name':'总部'}]}");
        assertFalse(result.isSuccess());
        // The message is prefixed by the new group's number.
        assertTrue(messages(result).contains("RG02：“名称”已存在，请修改。"));
        // Re-saving group 11 under its own name is not a clash.
        assertSuccess(run("{'entity':'hbss_rolegrp','operation':'save','data':[{'id':'11','description':'总部'}]}"));
    }

    @Test
    void deletingLastChildMakesParentLeaf() throws Exception {
        String a = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'A','name':'甲','parent':11}]}").getSuccessPkIds().get(0).toString();
        String b = run("{'entity':'hbss_rolegrp','operation':'save','data':[{'number':'B','name':'乙','parent':11}]}").getSuccessPkIds().get(0).toString();
        // With b still under 11, the parent stays non-leaf.
        assertSuccess(run("{'entity':'hbss_rolegrp','operation':'delete','ids':['" + a + "']}"));
        assertFalse(row("perm_rolegroup", "11").getBoolean("isleaf"));
        assertSuccess(run("{'entity':'hbss_rolegrp','operation':'delete','ids':['" + b + "']}"));
        assertNull(row("hbss_rolegrp", b));
        // Removing the last child makes 11 a leaf again.
        assertTrue(row("perm_rolegroup", "11").getBoolean("isleaf"));
    }
}
