/* Stand-in for the host platform (kd.bos): the action of a business rule. */
package kd.bos.entity.botp.runtime;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.RowDataModel;

public class CRBizRuleAction {

    public void doAction(RowDataModel rowModel, DynamicObject row) {
        throw new UnsupportedOperationException("issue 6");
    }

    public Map<String, DynamicProperty> getFieldProps() {
        throw new UnsupportedOperationException("issue 6");
    }

    public BizRule getBizRule() {
        throw new UnsupportedOperationException("issue 6");
    }
}
