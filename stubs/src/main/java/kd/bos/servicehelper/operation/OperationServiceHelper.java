/* Stand-in for the host platform (kd.bos): runs an entity's operations; "save" stores the stored records of the keys again. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityName, Object[] pks) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        for (Object pk : pks) {
            DynamicObject record = MemoryStore.find(entityName, pk);
            if (record != null) {
                MemoryStore.save(record);
            }
        }
    }
}
