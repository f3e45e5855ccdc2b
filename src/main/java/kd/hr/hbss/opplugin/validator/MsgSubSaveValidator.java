/*
 * Validates a message subscription on the save and save1 operations, reading only the first entity
 * of the batch. It rejects a subscription number containing CJK ideographs; validatePubMsg then
 * checks, for a subscription not yet stored, that its publisher is not in usestatus B and that the
 * publisher lists its business type; validateSubMsgReName rejects a second subscription for the
 * same publisher and business type. The three checks run in order and each adds its own fatal
 * error, so one save can collect several.
 */
package kd.hr.hbss.opplugin.validator;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息订阅保存校验器
 */
public class MsgSubSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        //取单据校验的数据包
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        DynamicObject dy = datas[0].getDataEntity();
        String number = dy.getString("number");
        switch (operationKey) {
            case "save":
            case "save1":
                if (this.regexNumberContainChan(number)) {
                    this.addFatalErrorMessage(datas[0], ResManager.loadKDString("订阅编码仅支持输入英文、数字或特殊字符", "MsgSubSaveValidator_2", "hrmp-hbss-opplugin"));
                }
                this.validatePubMsg(datas);
                this.validateSubMsgReName(datas);
                break;
            default:
                break;
        }
    }

    private void validatePubMsg(ExtendedDataEntity[] datas) {
        DynamicObject dy = datas[0].getDataEntity();
        String subscribebd = dy.getString("subscribebd.id");
        Long id = dy.getLong("msgpublisher.id");
        StringBuilder selectSql = new StringBuilder();
        // The publisher id is appended into the SQL text, so for id 12 the clause reads where fid
        // = (12); the query returns every business-type id row stored for that publisher in
        // t_hbss_subbsifield.
        selectSql.append("select fbasedataid as \"basedataid\" ").append(" from t_hbss_subbsifield").append(" where fid = (").append(id).append(')');
        List<String> ids = HRDBUtil.query(new DBRoute("hbss"), selectSql.toString(), null, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                List<String> extendDatalist = new ArrayList<>(16);
                // The handler drains the whole result set into a list of strings, which stays
                // empty if the publisher has no rows.
                while (resultSet.next()) {
                    extendDatalist.add(resultSet.getString("basedataid"));
                }

                return extendDatalist;
            }
        });
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
        QFilter subQfFilter = new QFilter("id", "=", dy.getLong("id"));
        DynamicObject[] result = subServiceHelper.query(new QFilter[]{subQfFilter});
        // Both checks run only when no hbss_msgsubscriber record has this entity's id, so editing
        // an already stored subscription skips them.
        if (result.length == 0) {
            HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
            QFilter pubQfFilter = new QFilter("id", "=", dy.getLong("msgpublisher.id"));
            // If no publisher is found, pubDy is null and only the business-type check below
            // applies; it fails, as no business type is listed for a missing publisher.
            DynamicObject pubDy = pubServiceHelper.queryOne("usestatus", new QFilter[]{pubQfFilter});
            if (pubDy != null && StringUtils.equals(pubDy.getString("usestatus"), "B")) {
                this.addFatalErrorMessage(datas[0], String.format(ResManager.loadKDString("当前订阅消息\"%s\"已停用，请选择其他已发布消息", "MsgSubSaveValidator_4", "hrmp-hbss-opplugin"), dy.getString("msgpublisher.name")));
            }
            // The match is by string: a subscribebd.id of 3 passes against the list [3, 5] and
            // fails against an empty list.
            if (!ids.contains(subscribebd)) {
                this.addFatalErrorMessage(datas[0], String.format(ResManager.loadKDString("当前订阅方业务类型\"%s\"不能订阅此消息，请选择其他业务类型或联系发布人添加此业务类型", "MsgSubSaveValidator_3", "hrmp-hbss-opplugin"), dy.getString("subscribebd.name")));
            }
        }
    }

    private boolean regexNumberContainChan(String str) {
        // One character from U+4E00 to U+9FA5 anywhere in the number is enough for find() to
        // return true.
        Pattern chieseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = chieseWordPattern.matcher(str);
        return matcher.find();
    }

    private void validateSubMsgReName(ExtendedDataEntity[] datas) {
        DynamicObject dy = datas[0].getDataEntity();
        StringBuilder sBuffer = new StringBuilder();
        String publisherId = dy.getString("msgpublisher.id");
        String subscribebdId = dy.getString("subscribebd.id");
        // The key is the publisher id and the business-type id, joined by a comma.
        // Example: ids 12 and 3 give "12,3", and 1 and 23 give "1,23".
        String newName = sBuffer.append(publisherId).append(',').append(subscribebdId).toString();
        // Each entry returned by getAllPubInfo has its publisher and business-type ids joined the
        // same way as newName, so the two keys compare equal only when both ids match.
        DynamicObject[] list = MsgCenterServiceHelper.getAllPubInfo();
        for (DynamicObject dynamicObject : list) {
            // The scan skips this record's own entry, so every other entry is compared.
            if (dynamicObject.getLong("id") == dy.getLong("id")) {
                continue;
            }
            String oldPublisherId = dynamicObject.getString("msgpublisher.id");
            String oldSubscribebdId = dynamicObject.getString("subscribebd.id");
            StringBuilder oldsBuffer = new StringBuilder();
            String oldName = oldsBuffer.append(oldPublisherId).append(',').append(oldSubscribebdId).toString();
            if (StringUtils.equals(newName, oldName)) {
                this.addFatalErrorMessage(datas[0], ResManager.loadKDString("当前业务领域已订阅过该消息，如需修订请在查看已订阅中操作", "MsgSubSaveValidator_0", "hrmp-hbss-opplugin"));
                // The loop stops at the first clash, so at most one such error is added.
                break;
            }
            oldName = "";
        }
    }

}
