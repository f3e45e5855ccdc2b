/*
 * Checks message publication entities by operation key: stoppub and delete reject entities whose
 * pubstatus or usestatus forbids the step, save rejects numbers containing CJK ideographs, and
 * pubmsg warns about entities whose usestatus is B. validate only dispatches; each branch walks
 * the whole batch and attaches its messages to the matching entity, with fatal errors for stoppub,
 * delete and save and warnings for pubmsg. The checks reached from validate read only the
 * in-memory entities and query no storage.
 */
package kd.hr.hbss.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MsgPublishSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // 取单据校验的数据包
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Any key outside the four cases adds no message.
        switch (operationKey) {
            case "stoppub":
                validateUseDataStatus(datas);
                break;
            case "delete":
                validateDeleteStatus(datas);
                break;
            // The number is read from the entity being saved, so a value already stored is not
            // consulted.
            case "save":
                // Every entity of the batch is checked for save.
                for (ExtendedDataEntity dataEntity : datas) {
                    DynamicObject dy = dataEntity.getDataEntity();
                    String number = dy.getString("number");
                    // Example: the number MSG_01 passes, while a number holding even one character
                    // in the range U+4E00 to U+9FA5 gets the fatal error.
                    if (this.regexNumberContainChan(number)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("发布编码仅支持输入英文、数字或特殊字符", "MsgPublishSaveValidator_6", "hrmp-hbss-opplugin"));
                    }
                }
                break;
            case "pubmsg":
                validatePubOp(datas);
                break;
            default:
                break;
        }

    }

    private void validatePubOp(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity extendedDataEntity : datas) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            // Only the exact value B triggers the warning; a null usestatus or any other value
            // passes. The message name is formatted into the localized text.
            if (StringUtils.equals(dy.getString("usestatus"), "B")) {
                this.addWarningMessage(extendedDataEntity, String.format(ResManager.loadKDString("消息【%s】已停用，发布后将恢复可用状态", "MsgPublishSaveValidator_8", "hrmp-hbss-opplugin"), dy.getString("name")));
            }
        }
    }

    private void validateNumber(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject dy = dataEntity.getDataEntity();
            DynamicObjectCollection apientryentity = dy.getDynamicObjectCollection("apientryentity");
            if (apientryentity == null) {
                return;
            }
            List<String> list1 = new ArrayList<>(apientryentity.size());
            for (DynamicObject dynamicObject : apientryentity) {
                if (!list1.contains(dynamicObject.getString("apinumber"))) {
                    list1.add(dynamicObject.getString("apinumber"));
                }
            }
            List<String> list2 = new ArrayList<>(apientryentity.size());
            this.getOldApiNumber(dy, list1, list2);
            list1.retainAll(list2);
            List<String> list3 = new ArrayList<>(apientryentity.size());
            for (DynamicObject dynamicObject : apientryentity) {
                list3.add(dynamicObject.getString("apinumber"));
            }
            this.addReNameApiNumber(list1, list3);
            for (String apiNumber : list1) {
                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("API编码\"%s\"已存在", "MsgPublishSaveValidator_7", "hrmp-hbss-opplugin"), apiNumber));
            }
        }
    }

    private void addReNameApiNumber(List<String> list1, List<String> list3) {
        Map<String, Integer> map = new HashMap<>(list3.size());
        for (String str : list3) {
            Integer i = 1;
            if (map.get(str) != null) {
                i = map.get(str) + 1;
            }
            map.put(str, i);
        }
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 1) {
                if (!list1.contains(entry.getKey())) {
                    list1.add(entry.getKey());
                }
            }
        }
    }

    private void getOldApiNumber(DynamicObject dy, List<String> list1, List<String> list2) {
        DynamicObject[] dyCols = MsgCenterServiceHelper.getAllPubInfoValitor();
        for (DynamicObject dynamicObject : dyCols) {
            if (StringUtils.equals(dynamicObject.getString("id"), dy.getString("id"))) {
                DynamicObjectCollection apientryDy = dynamicObject.getDynamicObjectCollection("apientryentity");
                for (DynamicObject apientryentity : apientryDy) {
                    list1.remove(apientryentity.getString("apinumber"));
                }
            }
        }
        for (DynamicObject dynamicObject : dyCols) {
            DynamicObjectCollection apientryDy = dynamicObject.getDynamicObjectCollection("apientryentity");
            for (DynamicObject apientryentity : apientryDy) {
                list2.add(apientryentity.getString("apinumber"));
            }
        }
    }

    /**
     * find() stops at the first match anywhere in the string, so one ideograph from U+4E00 to
     * U+9FA5 is enough to return true; the pattern is compiled again on each call.
     */
    private boolean regexNumberContainChan(String str) {
        Pattern chieseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = chieseWordPattern.matcher(str);
        return matcher.find();
    }


    private void validateUseDataStatus(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject dy = dataEntity.getDataEntity();
            // The else-if chain gives each entity at most one error, with pubstatus checked first:
            // an entity with pubstatus N is reported only as unpublished even if its usestatus is
            // C or B. An entity passes when pubstatus is not N and usestatus is neither C nor B,
            // for example pubstatus P with usestatus A.
            if ("N".equals(dy.getString("pubstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有已发布的数据才可以停用", "MsgPublishSaveValidator_0", "hrmp-hbss-opplugin"));
            } else if ("C".equals(dy.getString("usestatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("使用状态为未生效的消息不能停用", "MsgPublishSaveValidator_1", "hrmp-hbss-opplugin"));
            } else if ("B".equals(dy.getString("usestatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据已为停用状态", "MsgPublishSaveValidator_2", "hrmp-hbss-opplugin"));
            }
        }
    }

    private void validateDeleteStatus(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject dy = dataEntity.getDataEntity();
            // pubstatus P is checked before usestatus, so a published entity gets only that
            // message. Deletion passes only when pubstatus is not P and usestatus is neither A nor
            // B, for example pubstatus N with usestatus C.
            if ("P".equals(dy.getString("pubstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能删除未发布的数据", "MsgPublishSaveValidator_3", "hrmp-hbss-opplugin"));
            } else if ("A".equals(dy.getString("usestatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("使用状态为可用的消息不能删除", "MsgPublishSaveValidator_4", "hrmp-hbss-opplugin"));
            } else if ("B".equals(dy.getString("usestatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("使用状态为已停用的消息不能删除", "MsgPublishSaveValidator_5", "hrmp-hbss-opplugin"));
            }
        }
    }
}
