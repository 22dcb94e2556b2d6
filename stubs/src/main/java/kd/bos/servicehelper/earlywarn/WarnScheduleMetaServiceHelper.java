/* Stand-in for the host platform (kd.bos): loads warning schemes from the stored bos_warnschedule records. */
package kd.bos.servicehelper.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarnScheduleMetaServiceHelper {

    /** The scheme of that primary key, or null when none is stored. */
    public static WarnScheduleMetadata loadMetaById(String id, boolean loadReferenceData) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bos_warnschedule");
        return record == null ? null : new WarnScheduleMetadata(new WarnSchedule(record));
    }
}
