/* Stand-in for the host platform (kd.bos): the records an early warning reads: every stored record of the entity, all fields. */
package kd.bos.service.earlywarn.impl;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.orm.MemoryStore;

public class DefaultEarlyWarnBillDataSource {

    public DynamicObjectCollection getData(String entityName, List<?> fields, EarlyWarnContext context) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(MemoryStore.query(entityName, null));
        return rows;
    }
}
