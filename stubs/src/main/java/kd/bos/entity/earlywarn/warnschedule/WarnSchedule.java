/* Stand-in for the host platform (kd.bos): a warning scheme, read from a stored bos_warnschedule record. */
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class WarnSchedule {

    private final DynamicObject record;

    public WarnSchedule(DynamicObject record) {
        this.record = record;
    }

    public LocaleString getName() {
        String name = record.getString("name");
        return name.isEmpty() ? null : new LocaleString(name);
    }

    public String getNumber() {
        return record.getString("number");
    }

    /** The primary key of the early-warning object the scheme uses, or null. */
    public String getEarlyWarnId() {
        Object id = record.getRaw("earlywarn");
        return id == null ? null : id.toString();
    }

    public WarnCondition getWarnCondition() {
        return new WarnCondition(new FormulaCondition(record.getString("expression")));
    }
}
