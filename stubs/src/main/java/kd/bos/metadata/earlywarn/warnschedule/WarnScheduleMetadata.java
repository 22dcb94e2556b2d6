/* Stand-in for the host platform (kd.bos): a warning scheme's metadata. */
package kd.bos.metadata.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class WarnScheduleMetadata {

    private final WarnSchedule warnSchedule;

    public WarnScheduleMetadata(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }
}
