/* Stand-in for the host platform (kd.bos): loads warning schemes. */
package kd.bos.servicehelper.earlywarn;

import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;

public class WarnScheduleMetaServiceHelper {

    public static WarnScheduleMetadata loadMetaById(String id, boolean loadReferenceData) {
        throw new UnsupportedOperationException("issue 5");
    }
}
