/*
 * Collects one run record of a status write-back rule through setters and writes it as a new
 * mps_statusrule_log record. saveSuccessLogs and saveErrorLogs save the same fields, so only what
 * was set beforehand tells the outcome apart. Fields are not reset after saving, so each further
 * call writes another record with the current values.
 */
package kd.mmc.mps.mservice.orderpool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 状态反写规则运行日志
 */
public class StausRuleLog {

    private static final String ENTITY_LOG = "mps_statusrule_log";

    private Date excutetime;
    private Long srcid;
    private String matchcondition;
    private List<String> tarids;
    private String excutestatus;
    private String statuschange;
    private String writedetail;
    private String updatedetail;
    private String errors;

    public void setExcutetime(Date excutetime) {
        this.excutetime = excutetime;
    }

    public void setSrcid(Long srcid) {
        this.srcid = srcid;
    }

    public void setMatchcondition(String matchcondition) {
        this.matchcondition = matchcondition;
    }

    public void setTarids(List<String> tarids) {
        this.tarids = tarids;
    }

    public void setExcutestatus(String excutestatus) {
        this.excutestatus = excutestatus;
    }

    public void setStatuschange(String statuschange) {
        this.statuschange = statuschange;
    }

    public void setWritedetail(String writedetail) {
        this.writedetail = writedetail;
    }

    public void setUpdatedetail(String updatedetail) {
        this.updatedetail = updatedetail;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    /**
     * Stores the full stack trace text, replacing any error text set before.
     */
    public void setErrors(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        this.errors = trace.toString();
    }

    public void saveSuccessLogs() {
        save();
    }

    public void saveErrorLogs() {
        save();
    }

    private void save() {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG);
        logObj.set("srcid", srcid);
        logObj.set("excutetime", excutetime);
        logObj.set("matchcondition", matchcondition);
        // Target ids are stored as one comma-joined string: ids 1 and 2 give "1,2", an empty list
        // gives "", and a null list stays null.
        logObj.set("tarids", tarids == null ? null : String.join(",", tarids));
        logObj.set("excutestatus", excutestatus);
        logObj.set("statuschange", statuschange);
        logObj.set("writedetail", writedetail);
        logObj.set("updatedetail", updatedetail);
        logObj.set("errors", errors);
        // Each call inserts a new record.
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }
}
