/*
 * Runs work role, reporting relation and person-role relation operations end to end on one org
 * with three roles and checks the stored rows. Operations that need a confirmation are run once
 * without an answer to see the question. They are then run again with Yes or No for the plug-in
 * named in the request options. Role 201 leads 202 and 203 through enabled administrative
 * relations, which the disable, enable and delete cases change.
 */
package kd.hr.hbss.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Work roles, reporting relations and person-role relations. */
class WorkRolesTest extends OperationTestSupport {
    /**
     * Tail for a request left without its closing brace: it adds the answer to the role plug-in's
     * confirmation, filled with Yes or No by String.format, and closes the request.
     */
    private static final String ROLE_ANSWER = ",'option':{'interactionconfirmresult':{'kd.hr.hbss.opplugin.web.WorkRolesEnableOp':'%s'}}}";
    /**
     * Same tail for the relation enable plug-in, fixed to Yes; the declined case swaps in No.
     */
    private static final String REL_YES = ",'option':{'interactionconfirmresult':{'kd.hr.hbss.opplugin.web.ReportRelationEnableOp':'Yes'}}}";

    /** Org 100 enabled, 101 disabled, 102 not enabled; R1 main in charge (position role) over R2 and R3. */
    @BeforeEach
    void roles() throws Exception {
        // "2" on org 102 is the not-yet-enabled state, distinct from the disabled "0" on org 101.
        insert("bos_adminorg", "[{'id':100,'enable':'1'},{'id':101,'enable':'0'},{'id':102,'enable':'2'}]");
        // Role type 1010 equals ROLETYPE_CHARGE, and reporting type 1010 equals
        // REPORTINGTYPE_ADMIN in WorkRolesServiceHelper.
        insert("hbss_roletype", "[{'id':1010,'name':'负责人'},{'id':1020,'name':'普通'}]");
        insert("hbss_reportingtype", "[{'id':1010,'name':'行政汇报'},{'id':1020,'name':'业务汇报'}]");
        insert("hers_position", "[{'id':300,'name':'总经理岗'}]");
        // Only 201 has a position (300) and the main-in-charge flag; 202 and 203 name 201 as
        // parent role.
        insert("hbss_workroles", "[{'id':201,'number':'R1','name':'总经理','adminorg':100,'roletype':1010,'mainpeoincharge':true,"
                + "'position':300,'createtype':'2'},{'id':202,'number':'R2','name':'副总','adminorg':100,'roletype':1010,'parentrole':201},"
                + "{'id':203,'number':'R3','name':'财务经理','adminorg':100,'roletype':1020,'parentrole':201}]");
        // 501 is 201's own relation with no parent; 502 and 503 put 202 and 203 under 201.
        insert("hbss_reportingrelation", "[{'id':501,'role':201,'reportingtype':1010,'enable':'1'},"
                + "{'id':502,'role':202,'parent':201,'reportingtype':1010,'enable':'1'},{'id':503,'role':203,'parent':201,'reportingtype':1010,'enable':'1'}]");
    }

    private static List<DynamicObject> relations(Object roleId) {
        // Tests index this list by position, taking earlier rows as the older ones.
        return EntityStore.load("hbss_reportingrelation", new QFilter[] {new QFilter("role", "=", roleId)});
    }

    @Test
    void roleSaveCreatesThenReplacesTheReportingRelation() throws Exception {
        // New role 204 under 203.
        assertSuccess(run("{'entity':'hbss_workroles','operation':'save','data':[{'id':204,'number':'R4','name':'出纳','adminorg':100,'parentrole':203}]}"));
        assertEquals(203L, relations(204).get(0).getLong("parent.id"));
        // Changing the parent keeps the first relation but disables it, and adds an enabled one
        // under 202.
        assertSuccess(run("{'entity':'hbss_workroles','operation':'save','data':[{'id':204,'parentrole':202}]}"));
        List<DynamicObject> rels = relations(204);
        assertEquals("0", rels.get(0).getString("enable"));
        assertEquals(202L, rels.get(1).getLong("parent.id"));
        assertEquals("1", rels.get(1).getString("enable"));
    }

    @Test
    void disabledRoleResaveKeepsItsOneReportingRelation() throws Exception {
        // These inserts overwrite rows 203 and 503 as disabled.
        insert("hbss_workroles", "[{'id':203,'enable':'0'}]");
        insert("hbss_reportingrelation", "[{'id':503,'enable':'0'}]");
        for (String name : new String[] {"财务经理一", "财务经理二"}) {
            // Each save only renames, and neither adds a relation for the disabled role.
            assertSuccess(run("{'entity':'hbss_workroles','operation':'save','data':[{'id':203,'name':'" + name + "'}]}"));
        }
        assertEquals(1, relations(203).size());
    }

    @Test
    void roleSaveMovesTheRelationOfARoleAfterAnUnchangedOne() throws Exception {
        // 202 is sent unchanged ahead of 203, whose parent moves to 202.
        assertSuccess(run("{'entity':'hbss_workroles','operation':'save','data':[{'id':202},{'id':203,'parentrole':202}]}"));
        // The second relation of 203 carries the new parent, so the unchanged role before it does
        // not stop the move.
        assertEquals(202L, relations(203).get(1).getLong("parent.id"));
    }

    @Test
    void secondMainInChargeAsksAndMovesTheFlagOnYes() throws Exception {
        String save = "{'entity':'hbss_workroles','operation':'save','data':[{'id':202,'mainpeoincharge':true}]";
        // 201 is already the enabled main role of org 100, so flagging 202 asks first.
        OperationResult asked = run(save + "}");
        assertEquals("kd.hr.hbss.opplugin.web.WorkRolesEnableOp", asked.getInteractionSponsor());
        // No refuses the save and leaves 202 unflagged.
        assertFalse(run(save + String.format(ROLE_ANSWER, "No")).isSuccess());
        assertFalse(row("hbss_workroles", 202).getBoolean("mainpeoincharge"));
        assertSuccess(run(save + String.format(ROLE_ANSWER, "Yes")));
        assertTrue(row("hbss_workroles", 202).getBoolean("mainpeoincharge"));
        // Yes moves the flag: 202 gains it and 201 loses it.
        assertFalse(row("hbss_workroles", 201).getBoolean("mainpeoincharge"));
    }

    @Test
    void saveRefusesDuplicateNameAndUnflaggingTheEnabledMainRole() throws Exception {
        // 副总 is already 202's name in org 100, and the refusal is at fatal level.
        OperationResult dup = run("{'entity':'hbss_workroles','operation':'save','data':[{'number':'R9','name':'副总','adminorg':100}]}");
        assertTrue(messages(dup).contains("FatalError:当前行政组织下已存在相同名称的工作角色"), messages(dup));
        // 201 is enabled and main, so clearing its flag is refused at error level.
        OperationResult unflag = run("{'entity':'hbss_workroles','operation':'save','data':[{'id':201,'mainpeoincharge':false}]}");
        assertTrue(messages(unflag).contains("Error:启用中的主负责人角色不可更改为非主负责人"), messages(unflag));
    }

    @Test
    void disableAsksFirstKeepsAllOnNoThenDisablesOwnAndSubordinateRelations() throws Exception {
        // 201 has enabled subordinates 202 and 203, so disabling it asks first and changes nothing
        // yet.
        OperationResult asked = run("{'entity':'hbss_workroles','operation':'disable','ids':[201]}");
        assertTrue(asked.getInteractionContext().getOperateInfos().get(0).getMessage().contains("角色【总经理】已有汇报下级"));
        assertEquals("1", row("hbss_workroles", 201).getString("enable"));
        // No refuses the operation and leaves subordinate relation 502 enabled.
        assertFalse(run("{'entity':'hbss_workroles','operation':'disable','ids':[201]" + String.format(ROLE_ANSWER, "No")).isSuccess());
        assertEquals("1", row("hbss_reportingrelation", 502).getString("enable"));
        assertSuccess(run("{'entity':'hbss_workroles','operation':'disable','ids':[201]" + String.format(ROLE_ANSWER, "Yes")));
        // Yes disables 201's own relation 501 and those with parent 201, the same rows
        // batchDisableReportingRelation selects by role or parent, each with a disable date.
        for (long rel : new long[] {501, 502, 503}) {
            assertEquals("0", row("hbss_reportingrelation", rel).getString("enable"));
            assertNotNull(row("hbss_reportingrelation", rel).getDate("disabledate"));
        }
    }

    @Test
    void enableRestoresTheRelationAndDeleteRemovesIt() throws Exception {
        insert("hbss_workroles", "[{'id':204,'number':'R4','name':'出纳','adminorg':100,'enable':'0'}]");
        // 204's only relation is disabled with a disable date, so enabling the role picks it and
        // clears the date.
        insert("hbss_reportingrelation", "[{'id':504,'role':204,'parent':203,'reportingtype':1010,'enable':'0','disabledate':'2026-01-01'}]");
        assertSuccess(run("{'entity':'hbss_workroles','operation':'enable','ids':[204]}"));
        assertEquals("1", row("hbss_reportingrelation", 504).getString("enable"));
        assertNull(row("hbss_reportingrelation", 504).getDate("disabledate"));
        // Deleting 204 removes its relation row as well.
        assertSuccess(run("{'entity':'hbss_workroles','operation':'delete','ids':[204]}"));
        assertNull(row("hbss_reportingrelation", 504));
        // 201 is still the parent role of 202 and 203, so its delete is refused as referenced.
        OperationResult parent = run("{'entity':'hbss_workroles','operation':'delete','ids':[201]}");
        assertTrue(messages(parent).contains("数据已被hbss_workroles引用"), messages(parent));
    }

    @Test
    void enablingAMainRoleAsksAndTakesOverTheFlagOnYes() throws Exception {
        // 204 is a disabled main role in the same org as enabled main role 201.
        insert("hbss_workroles", "[{'id':204,'number':'R4','name':'新总经理','adminorg':100,'mainpeoincharge':true,'enable':'0'}]");
        // Enabling it asks, since org 100 would then have two enabled main roles.
        assertNotNull(run("{'entity':'hbss_workroles','operation':'enable','ids':[204]}").getInteractionSponsor());
        assertSuccess(run("{'entity':'hbss_workroles','operation':'enable','ids':[204]" + String.format(ROLE_ANSWER, "Yes")));
        assertEquals("1", row("hbss_workroles", 204).getString("enable"));
        // On Yes the flag passes to 204 and 201 loses it.
        assertFalse(row("hbss_workroles", 201).getBoolean("mainpeoincharge"));
    }

    @Test
    void roleValidatorRefusesOrgsNotEnabledAndRolesHeldByPersons() throws Exception {
        // 205's org is disabled and 206's is not yet enabled; each gets its own message, prefixed
        // by the role number.
        insert("hbss_workroles", "[{'id':205,'number':'R5','adminorg':101,'enable':'0'},{'id':206,'number':'R6','adminorg':102,'enable':'0'}]");
        String msg = messages(run("{'entity':'hbss_workroles','operation':'enable','ids':[205,206]}"));
        assertTrue(msg.contains("R5: 工作角色所属行政组织已禁用") && msg.contains("R6: 工作角色所属行政组织未启用"), msg);
        // Person 400 holds role 203, so disabling that role is refused.
        insert("hbss_personrolerel", "[{'id':701,'person':400,'role':203}]");
        msg = messages(run("{'entity':'hbss_workroles','operation':'disable','ids':[203]}"));
        assertTrue(msg.contains("R3: 工作角色下有生效中的人员"), msg);
    }

    @Test
    void relationEnableAsksThenReplacesTheEnabledOneAndWritesDates() throws Exception {
        // 203 has enabled relation 601 under 202 and disabled 602 under 201, both of type 1020.
        insert("hbss_reportingrelation", "[{'id':601,'role':203,'parent':202,'reportingtype':1020,'enable':'1'},"
                + "{'id':602,'role':203,'parent':201,'reportingtype':1020,'enable':'0','disabledate':'2026-01-01'}]");
        // Enabling 602 would give 203 two enabled 1020 relations, so it asks first.
        OperationResult asked = run("{'entity':'hbss_reportingrelation','operation':'enable','ids':[602]}");
        assertTrue(asked.getInteractionContext().getOperateInfos().get(0).getMessage().contains("【财务经理】已有【业务汇报】类型汇报关系"));
        assertSuccess(run("{'entity':'hbss_reportingrelation','operation':'enable','ids':[602]" + REL_YES));
        // On Yes, 601 is disabled with a date, and 602 takes its place with an enable date and no
        // disable date.
        assertEquals("0", row("hbss_reportingrelation", 601).getString("enable"));
        assertNotNull(row("hbss_reportingrelation", 601).getDate("disabledate"));
        DynamicObject enabled = row("hbss_reportingrelation", 602);
        assertEquals("1", enabled.getString("enable"));
        assertNotNull(enabled.getDate("enabledate"));
        assertNull(enabled.getDate("disabledate"));
    }

    @Test
    void relationEnableDeclinedKeepsItsDatesWhileTheOtherGoesOn() throws Exception {
        // 603 is 202's only 1020 relation, so enabling it needs no confirmation.
        insert("hbss_reportingrelation", "[{'id':601,'role':203,'parent':202,'reportingtype':1020,'enable':'1'},"
                + "{'id':602,'role':203,'parent':201,'reportingtype':1020,'enable':'0','disabledate':'2026-01-01'},{'id':603,'role':202,'reportingtype':1020,'enable':'0'}]");
        // No declines 602 only; the operation still succeeds for 603.
        assertSuccess(run("{'entity':'hbss_reportingrelation','operation':'enable','ids':[602,603]" + REL_YES.replace("Yes", "No")));
        // 602 stays disabled and keeps its old disable date.
        assertNotNull(row("hbss_reportingrelation", 602).getDate("disabledate"));
        assertNotNull(row("hbss_reportingrelation", 603).getDate("enabledate"));
    }

    @Test
    void relationDisableWritesTheDateButKeepsAPositionRolesAdministrativeRelation() throws Exception {
        // 501 is the administrative relation of 201, which has a position; 502 belongs to 202,
        // which has none.
        OperationResult result = run("{'entity':'hbss_reportingrelation','operation':'disable','ids':[501,502]}");
        // In the same run, 501 is refused and stays enabled while 502 is disabled with a date.
        assertTrue(messages(result).contains("Error:岗位角色的行政汇报关系不可禁用"), messages(result));
        assertEquals("1", row("hbss_reportingrelation", 501).getString("enable"));
        assertEquals("0", row("hbss_reportingrelation", 502).getString("enable"));
        assertNotNull(row("hbss_reportingrelation", 502).getDate("disabledate"));
    }

    @Test
    void relationSaveFlaggedAsChangedKeepsTheOldVersion() throws Exception {
        // flag "1" makes the save keep the former version as well.
        assertSuccess(run("{'entity':'hbss_reportingrelation','operation':'save','data':[{'id':503,'parent':202,'flag':'1'}]}"));
        List<DynamicObject> rels = relations(203);
        // Row 503 itself comes first with new parent 202 and an enable date; former parent 201 is
        // kept in a second row, disabled with a date.
        assertEquals(2, rels.size());
        assertEquals(202L, rels.get(0).getLong("parent.id"));
        assertNotNull(rels.get(0).getDate("enabledate"));
        assertEquals(201L, rels.get(1).getLong("parent.id"));
        assertEquals("0", rels.get(1).getString("enable"));
        assertNotNull(rels.get(1).getDate("disabledate"));
    }

    @Test
    void relationSaveRefusesASecondEnabledRelationOfTheSameType() throws Exception {
        // 601 is a disabled administrative relation of 203, which already has enabled 503 of that
        // type.
        insert("hbss_reportingrelation", "[{'id':601,'role':203,'parent':202,'reportingtype':1010,'enable':'0'}]");
        // Enabling through save is checked the same way, and the message names the role and the
        // type.
        OperationResult result = run("{'entity':'hbss_reportingrelation','operation':'save','data':[{'id':601,'enable':'1'}]}");
        assertTrue(messages(result).contains("财务经理:该角色已有启用的 行政汇报 汇报类型的数据！"), messages(result));
    }

    @Test
    void personRoleRelDeleteRefusesAPositionRoleFromTheEmployeeFile() throws Exception {
        // 701 links role 201, which holds position 300, and 702 links role 203, which holds none;
        // both come from the employee file.
        insert("hbss_personrolerel", "[{'id':701,'role':201,'source':'erfile'},{'id':702,'role':203,'source':'erfile'}]");
        OperationResult result = run("{'entity':'hbss_personrolerel','operation':'delete','ids':[701,702]}");
        // The message names role 201's position; 701 stays and 702 is deleted.
        assertTrue(messages(result).contains("当前人员仍在岗位【总经理岗】下任职"), messages(result));
        assertNotNull(row("hbss_personrolerel", 701));
        assertNull(row("hbss_personrolerel", 702));
    }

    @Test
    void personRoleRelImportFillsTheEmployeeFieldsFromThePersonNumber() throws Exception {
        // Person 400 has number E001 and one record 430 linking employee 410 and company employee
        // 420.
        insert("hers_person", "[{'id':400,'number':'E001'}]");
        insert("hers_depemp", "[{'id':430,'person':400,'employee':410,'cmpemp':420}]");
        // The request names only person and role.
        assertSuccess(run("{'entity':'hbss_personrolerel','operation':'save','data':[{'id':701,'person':400,'role':203}]}"));
        DynamicObject rel = row("hbss_personrolerel", 701);
        // Employee, company employee and the linking record are all filled from person 400's
        // record.
        assertEquals(410L, rel.getLong("employee.id"));
        assertEquals(420L, rel.getLong("cmpemp.id"));
        assertEquals(430L, rel.getLong("depemp.id"));
    }

    @Test
    void personRoleRelSaveAndNewSyncsTheEditedDataPermissionsLikeSave() throws Exception {
        // History 801 is version 1 of relation 701, and the permission row for version 1 names org
        // 101.
        insert("hbss_personrolerelhis", "[{'id':801,'relation':701,'index':1}]");
        insert("hbss_personroleperm", "[{'relation':701,'index':1,'adminorg':101}]");
        // saveandnew runs the same sync as save.
        assertSuccess(run("{'entity':'hbss_personrolerel','operation':'saveandnew','data':[{'id':701,'role':203,'index':1}]}"));
        assertEquals(203L, row("hbss_personrolerel", 701).getLong("role.id"));
        // The version 1 permission is copied into its history record.
        assertEquals(101L, row("hbss_personrolerelhis", 801).getDynamicObjectCollection("dataperm").get(0).getLong("adminorg.id"));
    }

    @Test
    void personRoleRelSaveSyncsTheEditedDataPermissionsToTheEffectiveRecords() throws Exception {
        insert("hers_person", "[{'id':400,'number':'E001'}]");
        // 701 and 702 both belong to person 400; 702's stored index is 1.
        insert("hbss_personrolerel", "[{'id':701,'person':400,'role':203},{'id':702,'person':400,'index':1}]");
        // 801 and 802 are versions 1 and 2 of 701, both starting with org 100; 803 is version 1 of
        // 702.
        insert("hbss_personrolerelhis", "[{'id':801,'relation':701,'index':1,'dataperm':[{'adminorg':100}]},"
                + "{'id':802,'relation':701,'index':2,'dataperm':[{'adminorg':100}]},{'id':803,'relation':702,'index':1}]");
        // Version 1 of 701 has two permission rows, 101 with sub-orgs and 102; version 1 of 702
        // has 102.
        insert("hbss_personroleperm", "[{'relation':701,'index':1,'adminorg':101,'containssub':true},{'relation':701,'index':1,'adminorg':102},"
                + "{'relation':702,'index':1,'adminorg':102}]");
        // the second relation of the batch is synced as well
        assertSuccess(run("{'entity':'hbss_personrolerel','operation':'save','data':[{'id':701,'index':1},{'id':702}]}"));
        // 702's history takes org 102 even though the request sends no index for 702.
        assertEquals(102L, row("hbss_personrolerelhis", 803).getDynamicObjectCollection("dataperm").get(0).getLong("adminorg.id"));
        List<DynamicObject> perms = row("hbss_personrolerelhis", 801).getDynamicObjectCollection("dataperm");
        // Version 1 of 701 swaps its single org 100 row for the two permission rows, in their
        // order.
        assertEquals(2, perms.size());
        assertEquals(101L, perms.get(0).getLong("adminorg.id"));
        assertTrue(perms.get(0).getBoolean("containssub"));
        // Version 2 was not edited, so it keeps org 100.
        assertEquals(100L, row("hbss_personrolerelhis", 802).getDynamicObjectCollection("dataperm").get(0).getLong("adminorg.id"));
    }
}
