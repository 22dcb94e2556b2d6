/* Stand-in for the host platform (kd.bos): base-data control. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataServiceHelper {

    /**
     * Gives each record of dataOrgMap that organization as its control organization (ctrlorg), and
     * as its use organization (useorg) where the entity has one, and saves them; fails, saving
     * nothing, when a record is not stored. The data is in memory: dbKey, tableName and isTree
     * change nothing here.
     */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityName, String tableName, Map<Long, Long> dataOrgMap, boolean isTree) {
        UpgradeResult result = new UpgradeResult();
        List<DynamicObject> records = new ArrayList<>(dataOrgMap.size());
        for (Map.Entry<Long, Long> dataOrg : dataOrgMap.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(dataOrg.getKey(), entityName);
            if (record == null) {
                result.setLog(entityName + ": record " + dataOrg.getKey() + " not found");
                return result;
            }
            record.set("ctrlorg", dataOrg.getValue());
            if (record.getDataEntityType().getProperty("useorg") != null) {
                record.set("useorg", dataOrg.getValue());
            }
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        result.setSuccess(true);
        result.setLog(entityName + ": control organization preset for " + records.size() + " record(s)");
        return result;
    }
}
