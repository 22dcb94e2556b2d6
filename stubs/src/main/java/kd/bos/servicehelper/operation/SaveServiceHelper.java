/* Stand-in for the host platform (kd.bos): stores records; new records and entry rows get their primary keys. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores the records and returns them, keys given. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemoryStore.save(dataEntity);
    }
}
