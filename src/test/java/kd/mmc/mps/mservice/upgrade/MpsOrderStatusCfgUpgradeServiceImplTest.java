/*
 * Checks that the upgrade step run after mps_orderstatuscfg.sql fails while the default
 * order-status configuration record is missing, and fills that record's control and use
 * organizations once it exists. The test calls the same service method twice: first on an empty
 * store, where the log must name the record's id, and then after saving an org and the record.
 */
package kd.mmc.mps.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MpsOrderStatusCfgUpgradeServiceImplTest {

    private static final long CFG_ID = 2525485358989299712L;

    @BeforeEach
    void setUp() {
        // The store is static, so clearing it stops records left by other tests from satisfying
        // the first, missing-record call.
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        // This is the same id as the org saved below and as the ctrlorg and useorg values asserted
        // at the end.
        RequestContext.get().setOrgId(100000L);
    }

    @Test
    void presetsControlOrgOfDefaultCfg() {
        IUpgradeService service = new MpsOrderStatusCfgUpgradeServiceImpl();
        UpgradeResult missing = service.afterExecuteSqlWithResult("1.0", "1", "mps", "mps_orderstatuscfg.sql");
        assertFalse(missing.isSuccess());
        assertTrue(missing.getLog().contains(String.valueOf(CFG_ID)), missing.getLog());

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100000L);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("mps_orderstatuscfg");
        cfg.set("id", CFG_ID);
        cfg.set("number", "DEFAULT");
        // The org is saved along with the record, so the ctrlorg and useorg references can be read
        // back from a stored org.
        SaveServiceHelper.save(new DynamicObject[] {org, cfg});

        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "mps", "mps_orderstatuscfg.sql");

        assertTrue(result.isSuccess(), result.getLog());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(CFG_ID, "mps_orderstatuscfg");
        assertEquals(100000L, stored.getDynamicObject("ctrlorg").getPkValue());
        assertEquals(100000L, stored.getDynamicObject("useorg").getPkValue());
        // The number set before the upgrade must come through it unchanged.
        assertEquals("DEFAULT", stored.getString("number"));
    }
}
