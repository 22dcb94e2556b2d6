/*
 * After the upgrade SQL runs, presets the control organization of one default mps_orderstatuscfg
 * record through the base-data helper and returns the helper's result.
 */
package kd.mmc.mps.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The class provides the ability of upgrading the plug-in program.<br>
 *
 *
 */
public class MpsOrderStatusCfgUpgradeServiceImpl implements IUpgradeService {

    //默认数据
    private static final long SALORDERID = 2525485358989299712L;


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        //实体标识
        String entity = "mps_orderstatuscfg";
        //主表名
        String tableName = "t_mps_orderstatuscfg";
        // Maps record id to control organization id; sized for its single entry.
        Map<Long, Long> dataOrgMap = new HashMap<Long, Long>(1);
        //默认数据--控制组织
        dataOrgMap.put(SALORDERID, 100000L);
        // False marks the data as flat rather than a tree.
        boolean isTreeType = false;
        // Runs against the database named by dbKey.
        UpgradeResult result = BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
        return result;

    }


}
