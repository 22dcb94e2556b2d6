/*
 * Stand-in for the planning app (kd.mpscmm.msplan): IMRPCalcRuntimeService, the runtime of its
 * calculations. initRuntime creates the run-log record; startCalc marks on the log that the run
 * started (calcstatus "1"; the calculation itself, which sets "2" when it ends, is not rebuilt).
 */
package kd.mpscmm.msplan.mservice.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeService {

    public Long initRuntime(String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(logEntity);
        SaveServiceHelper.save(new DynamicObject[] { runLog });
        return (Long) runLog.getPkValue();
    }

    public void startCalc(Long logId, Object calcParam, Long orgId, String orgName, String planEntity, String title,
            String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(logId, logEntity);
        runLog.set("calcstatus", "1");
        SaveServiceHelper.update(runLog);
    }
}
