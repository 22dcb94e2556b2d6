/* Stand-in for the host platform (kd.bos): a warning scheme's metadata. */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class WarnScheduleMetadata {

    public WarnSchedule getWarnSchedule() {
        throw new UnsupportedOperationException("issue 5");
    }
}
