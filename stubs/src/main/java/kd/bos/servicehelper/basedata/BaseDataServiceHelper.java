/* Stand-in for the host platform (kd.bos): base-data control. */
package kd.bos.servicehelper.basedata;

import java.util.Map;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataServiceHelper {

    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityName, String tableName, Map<Long, Long> dataOrgMap, boolean isTree) {
        throw new UnsupportedOperationException("issue 8");
    }
}
