/*
 * Drives save, publish, stop, delete and related operations on message publishers
 * (hbss_msgpublisher), subscribers (hbss_msgsubscriber) and API templates (hbp_apisourcetpl)
 * through run. It then reads back stored rows and the log entities those operations write. Each
 * test seeds rows with insert, runs one or more operations given as request strings, and checks
 * result messages, changed fields and log rows. publisher builds a stored publisher with one API
 * row. logs loads log rows by a reference field. apiOps joins a log's API-entry operation codes
 * into one string so their count and order can be compared.
 */
package kd.hr.hbss.opplugin.web;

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

/** Message publishers, subscribers and API definitions. */
class MsgCenterTest extends OperationTestSupport {

    /**
     * Runs before every test. It seeds user 1, business fields 11 to 13 and business objects 41
     * and 42, which publishers and subscribers refer to by id. The publisher modify log prints the
     * names of these rows, not their ids.
     */
    @BeforeEach
    void refs() throws Exception {
        insert("bos_user", "[{'id':1,'name':'admin'}]");
        insert("hbss_bussinessfield", "[{'id':11,'name':'薪酬'},{'id':12,'name':'考勤'},{'id':13,'name':'绩效'}]");
        insert("hbss_msgprobo", "[{'id':41,'name':'人员'},{'id':42,'name':'组织'}]");
    }

    /** A publisher with API row api01 (apitype 1, apienable as given). */
    private static void publisher(long id, String pubstatus, String usestatus, String apienable) throws Exception {
        // Number is M plus the id and name is 消息 plus the id, so 101 gives M101 and 消息101. The API
        // row id is the publisher id with 1 appended as text, so publisher 101 gets row 1011,
        // which the modify test addresses by that id. Subscribable fields are 11 and 12, and the
        // business object is 41.
        insert("hbss_msgpublisher", "[{'id':" + id + ",'number':'M" + id + "','name':'消息" + id + "','pubstatus':'" + pubstatus
                + "','usestatus':'" + usestatus + "','subbusfield':[11,12],'msgprobo':'41','apientryentity':[{'id':" + id
                + "1,'apitype':'1','apinumber':'api01','apiname':'接口','apienable':'" + apienable + "'}]}]");
    }

    /**
     * Returns every row of the log entity whose reference field equals id. Callers index the list
     * by position, e.g. get(1) as the second log written.
     */
    private static List<DynamicObject> logs(String entity, String field, long id) {
        return EntityStore.load(entity, new QFilter[] {new QFilter(field, "=", id)});
    }

    /**
     * Concatenates apiopertype of each apilogentryentity row with no separator, so rows coded D
     * and A give DA.
     */
    private static String apiOps(DynamicObject log) {
        return log.getDynamicObjectCollection("apilogentryentity").stream().map(r -> r.getString("apiopertype")).collect(Collectors.joining());
    }

    @Test
    void publisherSaveLogsCreation() throws Exception {
        // Row 101 is not stored yet, so this is a creation. With two API rows, the single log must
        // have type D and the five API codes DADAC in that order.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'save','data':[{'id':101,'number':'MSG01','name':'入职',"
                + "'apientryentity':[{'apitype':'1','apinumber':'a1','apienable':'A'},{'apitype':'1','apinumber':'a2','apienable':'B'}]}]}"));
        List<DynamicObject> logs = logs("hbss_pubmsglog", "pubmsg", 101);
        assertEquals(1, logs.size());
        assertEquals("D", logs.get(0).getString("opertype"));
        assertEquals("DADAC", apiOps(logs.get(0)));
    }

    @Test
    void publisherModifyLogsChangesAndRenamesSubscriptions() throws Exception {
        publisher(101, "N", "C", "C");
        // The subscriber carries the publisher's current name, so the rename below must reach it.
        insert("hbss_msgsubscriber", "[{'id':201,'name':'消息101','msgpublisher':101,'subscribebd':11}]");
        // Sends only the new name, a third business field, business object 42, and apienable B for
        // API row 1011. The expected log lists exactly the three header fields that differ, plus
        // API codes AC.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'save','data':[{'id':101,'name':'新名','subbusfield':[11,12,13],"
                + "'msgprobo':'42','apientryentity':[{'id':1011,'apienable':'B'}]}]}"));
        DynamicObject log = logs("hbss_pubmsglog", "pubmsg", 101).get(0);
        assertEquals("B", log.getString("opertype"));
        assertEquals("AC", apiOps(log));
        // Each change row is printed as field:before>after, with | between rows. Multi-valued
        // business fields show names joined by commas, so [11,12]>[11,12,13] reads as two names
        // then three.
        assertEquals("消息名称:消息101>新名|可订阅业务类型:薪酬,考勤>薪酬,考勤,绩效|消息产生业务对象:人员>组织",
                log.getDynamicObjectCollection("publogentryentity").stream().map(r -> r.getString("modifyfield") + ":"
                        + r.getString("beforemodify") + ">" + r.getString("aftermodify")).collect(Collectors.joining("|")));
        assertEquals("新名", row("hbss_msgsubscriber", 201).getString("name"));
    }

    @Test
    void publisherBatchSaveLogsEachMessageByItself() throws Exception {
        publisher(101, "N", "C", "C");
        publisher(102, "N", "C", "C");
        // 101 and 102 are stored and renamed, while 103 and 104 are new. Each message must get its
        // own log holding only its own change, not one log for the whole batch.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'save','data':[{'id':101,'name':'甲'},{'id':102,'name':'乙'},"
                + "{'id':103,'number':'M103'},{'id':104,'number':'M104'}]}"));
        // Builds id + opertype + ':before>after' per change row, with a space after each log. New
        // messages log type D with no change rows, e.g. 103D.
        StringBuilder got = new StringBuilder();
        for (long id = 101; id <= 104; id++) {
            for (DynamicObject log : logs("hbss_pubmsglog", "pubmsg", id)) {
                got.append(id).append(log.getString("opertype")).append(log.getDynamicObjectCollection("publogentryentity").stream()
                        .map(r -> ":" + r.getString("beforemodify") + ">" + r.getString("aftermodify")).collect(Collectors.joining())).append(' ');
            }
        }
        assertEquals("101B:消息101>甲 102B:消息102>乙 103D 104D ", got.toString());
    }

    @Test
    void numbersWithChineseCharactersAreRefused() throws Exception {
        OperationResult save = run("{'entity':'hbss_msgpublisher','operation':'save','data':[{'number':'消息1'}]}");
        assertTrue(messages(save).contains("发布编码仅支持输入英文、数字或特殊字符"));
        OperationResult saveAndPub = run("{'entity':'hbss_msgpublisher','operation':'saveandpub','data':[{'number':'消息1'}]}");
        assertTrue(messages(saveAndPub).contains("发布编码仅支持输入英文、数字或特殊字符"));
        // Both save and saveandpub must be refused for the same number. The empty load below shows
        // neither wrote a publisher row.
        assertFalse(save.isSuccess() || saveAndPub.isSuccess());
        assertTrue(EntityStore.load("hbss_msgpublisher", null).isEmpty());
    }

    @Test
    void pubmsgPublishesAndLogs() throws Exception {
        publisher(101, "N", "C", "C");
        // Publishing 101 sets usestatus A, status C, publisher user 1, publishdate and pubstatus
        // P. It also writes a log of type A with one API code D.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'pubmsg','ids':[101]}"));
        DynamicObject pub = row("hbss_msgpublisher", 101);
        assertEquals("A", pub.getString("usestatus"));
        assertEquals("C", pub.getString("status"));
        assertEquals(1L, pub.getLong("puber.id"));
        assertTrue(pub.getDate("publishdate") != null);
        DynamicObject log = logs("hbss_pubmsglog", "pubmsg", 101).get(0);
        assertEquals("A", log.getString("opertype"));
        assertEquals("D", apiOps(log));
        assertEquals("P", pub.getString("pubstatus"));
        // Delete is refused only because pubmsg set pubstatus to P above. stoppub then succeeds
        // and moves usestatus to B.
        assertTrue(messages(run("{'entity':'hbss_msgpublisher','operation':'delete','ids':[101]}")).contains("只能删除未发布的数据"));
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'stoppub','ids':[101]}"));
        assertEquals("B", row("hbss_msgpublisher", 101).getString("usestatus"));
    }

    @Test
    void stoppubStopsMessageAndItsApis() throws Exception {
        // Published, in-use publisher whose single API row is enabled with A.
        publisher(101, "P", "A", "A");
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'stoppub','ids':[101]}"));
        DynamicObject pub = row("hbss_msgpublisher", 101);
        assertEquals("B", pub.getString("usestatus"));
        assertTrue(pub.getDate("offlinedate") != null);
        // Stopping reaches the API rows: apienable goes from A to B.
        assertEquals("B", pub.getDynamicObjectCollection("apientryentity").get(0).getString("apienable"));
        assertEquals("C", logs("hbss_pubmsglog", "pubmsg", 101).get(0).getString("opertype"));
    }

    @Test
    void stopAndDeleteAreRefusedByStatus() throws Exception {
        publisher(101, "N", "C", "C");
        publisher(102, "P", "B", "B");
        publisher(103, "N", "A", "A");
        // Each refused row gives one FatalError line in id order, and with no row left a final
        // Error line follows. 101 has pubstatus N, so it cannot be stopped; 102 already has
        // usestatus B.
        assertEquals("FatalError:只有已发布的数据才可以停用\nFatalError:数据已为停用状态\nError:没有可操作的数据。",
                messages(run("{'entity':'hbss_msgpublisher','operation':'stoppub','ids':[101,102]}")));
        // 102 is refused because it is published. 103 is unpublished but its usestatus is A, which
        // also blocks delete.
        assertEquals("FatalError:只能删除未发布的数据\nFatalError:使用状态为可用的消息不能删除\nError:没有可操作的数据。",
                messages(run("{'entity':'hbss_msgpublisher','operation':'delete','ids':[102,103]}")));
    }

    @Test
    void deleteRemovesLogs() throws Exception {
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'save','data':[{'id':101,'number':'M1'}]}"));
        // Creation writes exactly one log. Delete must remove that log along with the publisher
        // row.
        assertEquals(1, logs("hbss_pubmsglog", "pubmsg", 101).size());
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'delete','ids':[101]}"));
        assertNull(row("hbss_msgpublisher", 101));
        assertTrue(logs("hbss_pubmsglog", "pubmsg", 101).isEmpty());
    }

    @Test
    void saveAndPublishSavesPublishedWithLog() throws Exception {
        // saveandpub stores the new row already published (P) and in use (A). Its one log has type
        // A, and its single API row yields codes DA.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'saveandpub','data':[{'id':101,'number':'M1',"
                + "'apientryentity':[{'apitype':'1','apinumber':'a1','apienable':'A'}]}]}"));
        DynamicObject pub = row("hbss_msgpublisher", 101);
        assertEquals("P", pub.getString("pubstatus"));
        assertEquals("A", pub.getString("usestatus"));
        DynamicObject log = logs("hbss_pubmsglog", "pubmsg", 101).get(0);
        assertEquals("A", log.getString("opertype"));
        assertEquals("DA", apiOps(log));
    }

    @Test
    void saveAndPublishLogsEachNewMessage() throws Exception {
        // Two new messages in one saveandpub must not give 101 more than one log.
        assertSuccess(run("{'entity':'hbss_msgpublisher','operation':'saveandpub','data':[{'id':101,'number':'M1'},{'id':102,'number':'M2'}]}"));
        assertEquals(1, logs("hbss_pubmsglog", "pubmsg", 101).size());
    }

    @Test
    void pubmsgopWarnsOnStoppedMessage() throws Exception {
        // Publisher stopped with usestatus B. pubmsgop still succeeds, reports only a Warning
        // naming the message, and lists 101 as successful.
        publisher(101, "P", "B", "B");
        OperationResult result = run("{'entity':'hbss_msgpublisher','operation':'pubmsgop','ids':[101]}");
        assertSuccess(result);
        assertEquals("Warning:消息【消息101】已停用，发布后将恢复可用状态", messages(result));
        assertEquals(List.of(101L), result.getSuccessPkIds());
    }

    @Test
    void subscriberSaveLogsAndMarksPublisher() throws Exception {
        publisher(101, "P", "A", "A");
        // New subscriber of 101 for field 12 with one API row. Saving sets that row's apisubstatus
        // to 1, writes a log of subtype 1 with one API log row, and sets the publisher's substatus
        // to 1.
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'save','data':[{'id':201,'number':'S1','msgpublisher':101,"
                + "'subscribebd':12,'apientryentity':[{'apinumber':'api01'}]}]}"));
        assertEquals("1", row("hbss_msgsubscriber", 201).getDynamicObjectCollection("apientryentity").get(0).getString("apisubstatus"));
        DynamicObject log = logs("hbss_submgslog", "suber", 201).get(0);
        assertEquals("1", log.getString("subtype"));
        assertEquals(1, logs("hbss_subapilog", "submsglog", log.getLong("id")).size());
        assertEquals("1", row("hbss_msgpublisher", 101).getString("substatus"));
    }

    @Test
    void subscriberModifyLogsChangedApis() throws Exception {
        publisher(101, "P", "A", "A");
        // Stored subscriber with two API rows, both with apisubstatus 1.
        insert("hbss_msgsubscriber", "[{'id':201,'number':'S1','msgpublisher':101,'subscribebd':12,'consumermethod':'m',"
                + "'apientryentity':[{'id':2011,'apinumber':'a1','apisubstatus':'1'},{'id':2012,'apinumber':'a2','apisubstatus':'1'}]}]");
        // 2011 is sent unchanged and 2012 goes from 1 to 0. The modify log (subtype 2) must hold
        // one API log row, for a2 with subtype 0.
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'save','data':[{'id':201,'apientryentity':[{'id':2011},{'id':2012,'apisubstatus':'0'}]}]}"));
        DynamicObject log = logs("hbss_submgslog", "suber", 201).get(0);
        assertEquals("2", log.getString("subtype"));
        List<DynamicObject> apiLogs = logs("hbss_subapilog", "submsglog", log.getLong("id"));
        assertEquals("a2:0", apiLogs.get(0).getString("number") + ":" + apiLogs.get(0).getString("subtype"));
        assertEquals(1, apiLogs.size());
        // unchanged: no further log
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'save','data':[{'id':201}]}"));
        assertEquals(1, logs("hbss_submgslog", "suber", 201).size());
        // a row added to the stored ones
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'save','data':[{'id':201,'apientryentity':[{'id':2011},{'id':2012},"
                + "{'apinumber':'a3','apisubstatus':'1'}]}]}"));
        // get(1) is the log from this third save; the first came from the modify above. Its only
        // API log row is the new a3.
        DynamicObject added = logs("hbss_submgslog", "suber", 201).get(1);
        assertEquals("a3", logs("hbss_subapilog", "submsglog", added.getLong("id")).get(0).getString("number"));
    }

    @Test
    void statusconvertLogsAndClearsPublisherFlagWhenNoneLeft() throws Exception {
        publisher(101, "P", "A", "A");
        // Inserting id 101 again is relied on to set substatus 1 on the existing publisher, as if
        // it already had subscribers.
        insert("hbss_msgpublisher", "[{'id':101,'substatus':'1'}]");
        insert("hbss_msgsubscriber", "[{'id':201,'msgpublisher':101,'subscribebd':11},{'id':202,'msgpublisher':101,'subscribebd':12}]");
        // After 201 is converted, the publisher keeps substatus 1 because 202 still refers to it.
        // Only when 202 is converted too does the flag drop to 0.
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'statusconvert','ids':[201]}"));
        assertEquals("0", row("hbss_msgsubscriber", 201).getString("substatus"));
        assertEquals("0", logs("hbss_submgslog", "suber", 201).get(0).getString("subtype"));
        assertEquals("1", row("hbss_msgpublisher", 101).getString("substatus"));
        assertSuccess(run("{'entity':'hbss_msgsubscriber','operation':'statusconvert','ids':[202]}"));
        assertEquals("0", row("hbss_msgpublisher", 101).getString("substatus"));
    }

    @Test
    void subscriberSaveIsRefusedForDuplicateDisallowedFieldAndStoppedOrMissingMessage() throws Exception {
        // 101 is in use and 102 is stopped. Stored subscriptions cover the pairs (101,11) and
        // (101,12).
        publisher(101, "P", "A", "A");
        publisher(102, "P", "B", "B");
        insert("hbss_msgsubscriber", "[{'id':201,'number':'S1','msgpublisher':101,'subscribebd':11},{'id':202,'msgpublisher':101,'subscribebd':12}]");
        String sub = "{'entity':'hbss_msgsubscriber','operation':'save','data':[{'number':'S2','msgpublisher':%d,'subscribebd':%d}]}";
        // Pair 101/11 already exists. Field 13 is not among 101's subscribable fields 11 and 12.
        // Publisher 102 is stopped.
        assertTrue(messages(run(String.format(sub, 101, 11))).contains("当前业务领域已订阅过该消息"));
        assertTrue(messages(run(String.format(sub, 101, 13))).contains("当前订阅方业务类型\"绩效\"不能订阅此消息"));
        assertTrue(messages(run(String.format(sub, 102, 12))).contains("当前订阅消息\"消息102\"已停用"));
        // Publisher 999 does not exist, so field 11 is reported as not allowed, the same check as
        // for field 13.
        assertTrue(messages(run(String.format(sub, 999, 11))).contains("当前订阅方业务类型\"薪酬\"不能订阅此消息"));
        // a stored subscription moved onto the pair of one stored after it
        assertTrue(messages(run("{'entity':'hbss_msgsubscriber','operation':'save','data':[{'id':201,'subscribebd':12}]}")).contains("当前业务领域已订阅过该消息"));
        // No refused save stored a row, so only the two seeded subscribers remain.
        assertEquals(2, EntityStore.load("hbss_msgsubscriber", null).size());
    }

    @Test
    void apiDisableDisablesItsRowsInPublishedAndSubscribedMessages() throws Exception {
        // 101 is published. 102 is unpublished, yet its API row is also enabled with A.
        publisher(101, "P", "A", "A");
        publisher(102, "N", "C", "A");
        // The subscriber has two api01 rows, one with apitype 1 and one with apitype 0.
        insert("hbss_msgsubscriber", "[{'id':201,'msgpublisher':101,'substatus':'1','apientryentity':[{'apitype':'1','apinumber':'api01','apienable':'A'},"
                + "{'apitype':'0','apinumber':'api01','apienable':'A'}]}]");
        insert("hbp_apisourcetpl", "[{'id':301,'number':'api01','enable':'1'}]");
        // Disabling template 301 (number api01) sets its enable to 0. It turns 101's API row to B,
        // leaves unpublished 102 at A, and changes only the apitype 1 subscriber row, giving BA.
        assertSuccess(run("{'entity':'hbp_apisourcetpl','operation':'disable','ids':[301]}"));
        assertEquals("0", row("hbp_apisourcetpl", 301).getString("enable"));
        assertEquals("B", row("hbss_msgpublisher", 101).getDynamicObjectCollection("apientryentity").get(0).getString("apienable"));
        assertEquals("A", row("hbss_msgpublisher", 102).getDynamicObjectCollection("apientryentity").get(0).getString("apienable"));
        assertEquals("BA", row("hbss_msgsubscriber", 201).getDynamicObjectCollection("apientryentity").stream()
                .map(r -> r.getString("apienable")).collect(Collectors.joining()));
    }

    @Test
    void apiSaveBuildsXmlAndRefreshesDeployedApiRows() throws Exception {
        // Entity object 51 is the template's main entity. The save needs it, as the missing-field
        // test shows.
        insert("bos_entityobject", "[{'id':51,'number':'bos_userquery'}]");
        publisher(101, "P", "A", "A");
        String save = "{'entity':'hbp_apisourcetpl','operation':'save','data':[{'id':301,'number':'api01','name':'%s','description':'d',"
                + "'key':'k','service':'S','method':'m','param':'p','mainentity':51,'entryentity1':[{'entitykey1':'bos_user','entity1':'用户'}],"
                + "'entryfield1':[{'queryfieldentity1':'bos_user','apifieldkey1':'uname','queryfield1':'name'}]}]}";
        // The first save builds apixml from the name, the entity rows and the field key. Publisher
        // rows keep their own apiname, because no hbss_apideploy row for api01 exists yet.
        assertSuccess(run(String.format(save, "旧名")));
        String xml = row("hbp_apisourcetpl", 301).getString("apixml");
        assertTrue(xml.contains("<Name>旧名</Name>") && xml.contains("<Entity>bos_user</Entity>") && xml.contains("<Key>uname</Key>"), xml);
        assertEquals("接口", row("hbss_msgpublisher", 101).getDynamicObjectCollection("apientryentity").get(0).getString("apiname"));
        insert("hbss_apideploy", "[{'id':301,'number':'api01'}]");
        // With a deploy row for api01 present, saving copies the template's name, description and
        // param into the matching publisher API row.
        assertSuccess(run(String.format(save, "新名")));
        DynamicObject api = row("hbss_msgpublisher", 101).getDynamicObjectCollection("apientryentity").get(0);
        assertEquals("新名|d|p", api.getString("apiname") + "|" + api.getString("apidescription") + "|" + api.getString("params"));
    }

    @Test
    void apiBatchSaveBuildsEachXmlWithMainEntityAndEscapedName() throws Exception {
        // Only 302 (api01) has a deploy row, so only 101's api01 row is refreshed, and it takes
        // 302's name.
        insert("bos_entityobject", "[{'id':51,'number':'bos_userquery'}]");
        insert("hbss_apideploy", "[{'id':302,'number':'api01'}]");
        publisher(101, "P", "A", "A");
        String tpl = "{'id':%d,'number':'%s','name':'%s','description':'d','key':'k','service':'S','method':'m','mainentity':51,"
                + "'entryfield1':[{'queryfieldentity1':'bos_user','apifieldkey1':'uname'}]}";
        assertSuccess(run("{'entity':'hbp_apisourcetpl','operation':'save','data':[" + String.format(tpl, 301, "api00", "R&D <一>") + ","
                + String.format(tpl, 302, "api01", "二") + "]}"));
        String xml = row("hbp_apisourcetpl", 301).getString("apixml");
        // The name R&D <一> is escaped in the XML. The Entity element comes from the field rows
        // here, since this template has no entryentity1 rows.
        assertTrue(xml.contains("<Name>R&amp;D &lt;一&gt;</Name>") && xml.contains("<Entity>bos_user</Entity>") && xml.contains("<Key>uname</Key>"), xml);
        assertTrue(row("hbp_apisourcetpl", 302).getString("apixml").contains("<Name>二</Name>"));
        assertEquals("二", row("hbss_msgpublisher", 101).getDynamicObjectCollection("apientryentity").get(0).getString("apiname"));
    }

    @Test
    void apiSaveIsRefusedWithoutRequiredFields() throws Exception {
        OperationResult result = run("{'entity':'hbp_apisourcetpl','operation':'save','data':[{'number':'api01','name':'n','key':'k','method':'m'}]}");
        // The missing service and mainentity each get a FatalError in that order. The final Error
        // follows because no row was left to save.
        assertEquals("FatalError:请填写service。\nFatalError:请填写mainentity。\nError:没有可操作的数据。", messages(result));
    }
}
