package kd.bos.servicehelper.coderule;

import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's code rule service, on the stand-in's table of rules (entity bos_coderule): a
 * rule kept for an entity gives prefix + its next serial, left-padded with zeros to the rule's length.
 */
public class CodeRuleServiceHelper {
    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject dataEntity, String orgId) {
        DynamicObject[] rules = EntityStore.select("bos_coderule", "id", new QFilter[] {new QFilter("entity", "=", entityKey)});
        return rules.length == 0 ? null : new CodeRuleInfo(rules[0].getPkValue());
    }

    /** Takes the rule's next serial and stores it as used; null without a rule. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        DynamicObject rule = codeRule == null ? null : EntityStore.loadById("bos_coderule", codeRule.getId());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        EntityStore.save(new DynamicObject[] {rule});
        return StringUtils.defaultString(rule.getString("prefix")) + StringUtils.leftPad(String.valueOf(serial), rule.getInt("length"), '0');
    }
}
