/* Stand-in for the host platform (kd.bos): a field a formula reads. */
package kd.bos.service.botp.track.getvaluemode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldVar {

    private final DynamicProperty fieldProp;

    public FieldVar(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }
}
