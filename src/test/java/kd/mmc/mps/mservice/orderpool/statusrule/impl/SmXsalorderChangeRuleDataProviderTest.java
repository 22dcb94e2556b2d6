/*
 * Tests the status rule provider that turns a sales order change bill into one batch change of
 * pool orders. Helpers store a sales order of three entries, a change bill whose rows point at
 * those entries with change type, quantity, date and price, and pool orders tied to entries. run
 * stores a rule from sm_xsalorder to mps_batchxorderpoolmodel, builds the context from the
 * reloaded rule, and calls the provider with a filter on the change bill id. Each case expects
 * exactly one status rule log; when nothing is to be changed, the log holds a text and no batch is
 * stored.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

class SmXsalorderChangeRuleDataProviderTest {

    /**
     * OLD_DATE is the due date of every sales order entry and pool order; NEW_DATE differs, so a
     * changed date can be seen.
     */
    private static final Date OLD_DATE = new Date(1700000000000L);
    private static final Date NEW_DATE = new Date(1710000000000L);

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(100L);
    }

    @Test
    void changeBillBecomesOneBatchOrderChange() throws Exception {
        DynamicObject so = salesOrder();
        DynamicObjectCollection soRows = so.getDynamicObjectCollection("billentry");
        // Row 1 changes quantity 10 to 15 and the date, so it is a modify. Row 2 changes only the
        // price, 6 to 8, so it yields no entry. Row 3 has type C and becomes a cancel.
        DynamicObject xBill = changeBill((Long) so.getPkValue(),
                row(soRows.get(0), "B", "15", NEW_DATE, "5"),
                row(soRows.get(1), "B", "20", OLD_DATE, "8"),
                row(soRows.get(2), "C", "30", OLD_DATE, "5"));
        DynamicObject p1 = poolOrder(so, soRows.get(0), "P1");
        poolOrder(so, soRows.get(1), "P2");
        DynamicObject p3 = poolOrder(so, soRows.get(2), "P3");

        run(xBill.getPkValue());

        DynamicObject[] batches = BusinessDataServiceHelper.load("mps_batchxorderpoolmodel", "id", null);
        assertEquals(1, batches.length);
        DynamicObject batch = batches[0];
        // The batch gets billstatus A, org and creator from the request context, and changereason
        // from the change bill's reason.
        assertEquals("A", batch.getString("billstatus"));
        assertEquals(100L, batch.getLong("org"));
        assertEquals(7L, batch.getLong("creator"));
        assertEquals("customer asked", batch.getString("changereason"));
        DynamicObjectCollection entries = batch.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        DynamicObject modify = entries.get(0);
        // Kept rows are numbered 1 and 2 in change-bill order; the skipped price-only row takes no
        // number.
        assertEquals(1, modify.getInt("seq"));
        assertEquals("modify", modify.getString("changemethod"));
        assertEquals("P1", modify.getString("xsbillno"));
        // xsbillid and xsbillno come from the pool order matched by source entry, not from the
        // change bill.
        assertEquals(p1.getPkValue(), modify.get("xsbillid"));
        assertEquals(0, new BigDecimal("15").compareTo(modify.getBigDecimal("orderqty")));
        assertEquals(NEW_DATE, modify.getDate("reqshipdate"));
        assertEquals(501L, modify.getLong("material"));
        // auxpty is copied from the pool order's auxiliaryattribute.
        assertEquals("AUX-P1", modify.getString("auxpty"));
        assertEquals(so.getPkValue(), modify.get("srcbillid"));
        DynamicObject cancel = entries.get(1);
        assertEquals(2, cancel.getInt("seq"));
        assertEquals("cancel", cancel.getString("changemethod"));
        assertEquals(p3.getPkValue(), cancel.get("xsbillid"));
        // A cancel entry carries quantity zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(cancel.getBigDecimal("orderqty")));

        DynamicObject log = onlyLog();
        assertEquals("1", log.getString("excutestatus"));
        assertEquals(xBill.getPkValue(), log.get("srcid"));
        // tarids holds the batch id as a string.
        assertEquals(String.valueOf(batch.getPkValue()), log.getString("tarids"));
        // The match condition keeps the source order id and only entries 1 and 3; the price-only
        // entry 2 is left out.
        assertEquals(new QFilter("srcbillid", "=", so.getPkValue())
                .and(new QFilter("srcbillentryid", "in", new Object[]{soRows.get(0).getPkValue(), soRows.get(2).getPkValue()}))
                .toString(), log.getString("matchcondition"));
    }

    @Test
    void nothingToChangeStoresLogText() throws Exception {
        // no change bill
        run(999L);
        // No change bill has id 999.
        assertLogged("未找到源销售订单变更单");

        // a change bill without srcid
        MemoryStore.clear();
        // Each case clears the store first, so onlyLog sees that case's single log.
        DynamicObject so = salesOrder();
        DynamicObjectCollection soRows = so.getDynamicObjectCollection("billentry");
        // A srcid of 0 counts as no recorded source order.
        run(changeBill(0L, row(soRows.get(2), "C", "30", OLD_DATE, "5")).getPkValue());
        assertLogged("源销售订单变更单中未记录源销售订单ID(srcid)");

        // only a price change
        MemoryStore.clear();
        so = salesOrder();
        soRows = so.getDynamicObjectCollection("billentry");
        poolOrder(so, soRows.get(1), "P2");
        // A pool order exists, but a price-only row leaves no valid entry to change.
        run(changeBill((Long) so.getPkValue(), row(soRows.get(1), "B", "20", OLD_DATE, "8")).getPkValue());
        assertLogged("销售订单变更单中无有效的分录数据(srcbillentryid)");

        // a cancelled entry without pool order
        MemoryStore.clear();
        so = salesOrder();
        soRows = so.getDynamicObjectCollection("billentry");
        // A cancel row whose entry has no pool order finds no match.
        run(changeBill((Long) so.getPkValue(), row(soRows.get(2), "C", "30", OLD_DATE, "5")).getPkValue());
        assertLogged("未找到匹配的订单履约单");
    }

    /**
     * Stores a new rule on each call and reloads it, so the context is built from the stored form;
     * provider exceptions propagate.
     */
    private static void run(Object changeBillId) throws Exception {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mps_statusrule");
        rule.set("srcentity", "sm_xsalorder");
        rule.set("destentity", "mps_batchxorderpoolmodel");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        StatusRuleContext context = new StatusRuleContext(BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "mps_statusrule"));
        new SmXsalorderChangeRuleDataProvider().excuteStatusRule(context, new QFilter("id", "=", changeBillId));
    }

    /**
     * Even when nothing changes, excutestatus is 1, the reason sits in errors, and no batch is
     * stored.
     */
    private static void assertLogged(String text) {
        DynamicObject log = onlyLog();
        assertEquals("1", log.getString("excutestatus"));
        assertEquals(text, log.getString("errors"));
        assertEquals(0, BusinessDataServiceHelper.load("mps_batchxorderpoolmodel", "id", null).length);
    }

    /**
     * Fails unless the store holds exactly one log.
     */
    private static DynamicObject onlyLog() {
        DynamicObject[] logs = BusinessDataServiceHelper.load("mps_statusrule_log", "id", null);
        assertEquals(1, logs.length);
        return logs[0];
    }

    /** A sales order of three entries: qty 10, 20, 30 at price 5, 6, 5, all due OLD_DATE. */
    private static DynamicObject salesOrder() {
        DynamicObject so = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        so.set("billno", "SO1");
        for (String[] values : new String[][]{{"10", "5"}, {"20", "6"}, {"30", "5"}}) {
            DynamicObject row = so.getDynamicObjectCollection("billentry").addNew();
            row.set("material", 501L);
            row.set("qty", values[0]);
            row.set("price", values[1]);
            row.set("deliverydate", OLD_DATE);
        }
        return SaveServiceHelper.save(new DynamicObject[]{so})[0];
    }

    /**
     * Packs the values in the order changeBill reads them: entry id, change type, quantity, date,
     * price.
     */
    private static Object[] row(DynamicObject soRow, String changeType, String qty, Date date, String price) {
        return new Object[]{soRow.getPkValue(), changeType, qty, date, price};
    }

    /**
     * Every row uses material 501, the same as the sales order, so material is never a change.
     */
    private static DynamicObject changeBill(Long srcId, Object[]... rows) {
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject("sm_xsalorder");
        xBill.set("srcid", srcId);
        xBill.set("billno", "XSO1");
        xBill.set("reason", "customer asked");
        for (Object[] values : rows) {
            DynamicObject row = xBill.getDynamicObjectCollection("billentry").addNew();
            row.set("srcbillentryid", values[0]);
            row.set("entrychangetype", values[1]);
            row.set("material", 501L);
            row.set("qty", values[2]);
            row.set("deliverydate", values[3]);
            row.set("price", values[4]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{xBill})[0];
    }

    /**
     * Quantity is copied from the sales order entry, so only change-bill differences count.
     */
    private static DynamicObject poolOrder(DynamicObject so, DynamicObject soRow, String billno) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_orderpoolmodel");
        order.set("billno", billno);
        order.set("material", 501L);
        order.set("auxiliaryattribute", "AUX-" + billno);
        order.set("orderqty", soRow.get("qty"));
        order.set("reqshipdate", OLD_DATE);
        order.set("srcbillid", so.getPkValue());
        order.set("srcbillentryid", soRow.getPkValue());
        return SaveServiceHelper.save(new DynamicObject[]{order})[0];
    }
}
