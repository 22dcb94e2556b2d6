/* Stand-in for the host platform (kd.bos): a warning scheme. */
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.dataentity.entity.LocaleString;

public class WarnSchedule {

    public LocaleString getName() {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getNumber() {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getEarlyWarnId() {
        throw new UnsupportedOperationException("issue 5");
    }

    public WarnCondition getWarnCondition() {
        throw new UnsupportedOperationException("issue 5");
    }
}
