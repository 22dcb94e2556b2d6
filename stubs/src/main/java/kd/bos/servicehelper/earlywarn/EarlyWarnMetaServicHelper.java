/* Stand-in for the host platform (kd.bos): loads early-warning objects from the stored bos_earlywarn records. */
package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EarlyWarnMetaServicHelper {

    /** The early-warning object of that primary key, or null when none is stored. */
    public static EarlyWarnMetadata loadMetaById(String id, boolean loadReferenceData) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bos_earlywarn");
        return record == null ? null : new EarlyWarnMetadata(new EarlyWarnElement(record.getString("datasource")));
    }
}
