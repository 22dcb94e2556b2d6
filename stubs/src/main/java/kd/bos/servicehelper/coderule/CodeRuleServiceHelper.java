/*
 * Stand-in for the host platform (kd.bos): numbers from code rules, the stored bos_coderule record
 * of the entity (prefix and last serial); each number takes the next serial.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,serial",
                new QFilter("bizobject", "=", entityName).toArray());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.update(rule);
        return rule.getString("prefix") + serial;
    }
}
