/* Stand-in for the host platform (kd.bos): numbers from code rules. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
