/* Stand-in for the host platform (kd.bos): the context of an early-warning run. */
package kd.bos.entity.earlywarn;

import kd.bos.entity.earlywarn.warn.EarlyWarnElement;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {

    public EarlyWarnContext(WarnSchedule schedule, EarlyWarnElement element, long id) {
    }
}
