/*
 * Tests three write-back providers, for started, completed and shipped. Each adds quantities and
 * dates from audited source bills into pool orders matched by material and lot, then applies the
 * rule's update entry and moves orders along a status configuration. setUp stores one
 * configuration with four statuses in sequence, each with its date field, and a condition only on
 * COMPLETED. Helpers build a rule, a source bill and an order; run builds the context from the
 * stored rule and calls the provider with a filter on billId. Each run stores a status rule log
 * for the tests to read, and spread drives the shared two-run scenario.
 */
package kd.mmc.mps.mservice.orderpool.statusrule.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.orderpool.statusrule.IStatusRuleDataProvider;
import kd.mmc.mps.mservice.orderpool.statusrule.StatusRuleContext;

class WriteBackRuleDataProviderTest {

    /**
     * D1, D2 and D3 increase, so a min merge picks the earliest of them and a max merge the
     * latest.
     */
    private static final Date D1 = new Date(1700000000000L);
    private static final Date D2 = new Date(1710000000000L);
    private static final Date D3 = new Date(1720000000000L);
    /** Status number, its status and date field, and its condition, in status order. */
    private static final String[][] STATUSES = {{"RELEASED", "planstartdate", null}, {"STARTED", "actualstartdate", null},
            {"COMPLETED", "actsbmtdate", "orderendqty >= orderqty"}, {"SHIPPED", "actshipdate", null}};

    /** Each rule's source entity, quantity and date field, with its provider in PROVIDERS. */
    private static final String[][] RULES = {{"pom_startbill", "orderstartqty", "actualstartdate"}, {"pom_completebill", "orderendqty", "actsbmtdate"},
            {"sm_shipbill", "orderoutqty", "actshipdate"}};
    /**
     * Indexed like RULES, so PROVIDERS.get(i) runs the rule built from RULES[i].
     */
    private static final List<Supplier<IStatusRuleDataProvider>> PROVIDERS = Arrays.asList(StartedRuleDataProvider::new,
            CompletedRuleDataProvider::new, ShippedRuleDataProvider::new);

    /**
     * Every bill row and order uses this material, so matching depends on lot alone.
     */
    private final Object material = 501L;
    /**
     * run reads ruleId and billId, so a test sets both before calling it.
     */
    private Object cfgId;
    private Object ruleId;
    private Object billId;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(100L);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("mps_orderstatuscfg");
        for (int i = 0; i < STATUSES.length; i++) {
            DynamicObject status = BusinessDataServiceHelper.newDynamicObject("mps_orderstatus");
            status.set("number", STATUSES[i][0]);
            status.set("name", STATUSES[i][0].toLowerCase());
            DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
            // statusseq gives the order RELEASED 1, STARTED 2, COMPLETED 3, SHIPPED 4; status and
            // date field are the same column.
            row.set("statusseq", i + 1);
            row.set("orderstatus", save(status).getPkValue());
            row.set("statusfield", STATUSES[i][1]);
            row.set("datefield", STATUSES[i][1]);
            // The condition is wrapped as a JSON expression; statuses without one store null.
            row.set("statusconditiontxt_tag", STATUSES[i][2] == null ? null : "{\"expression\":\"" + STATUSES[i][2] + "\"}");
        }
        cfgId = save(cfg).getPkValue();
    }

    @Test
    void startedRuleSpreadsFromStartedDownAndKeepsFirstStartDate() throws Exception {
        DynamicObject[] orders = spread(StartedRuleDataProvider::new, "pom_startbill", "orderstartqty", "actualstartdate", "min", "STARTED", "RELEASED");
        // Source rows total 70 and the orders hold 20 and 10, so 40 is spread. A takes 30 to reach
        // its 50 and is full, keeping its earlier D1 under min; B gets the remaining 10.
        assertOrder(orders[0], "orderstartqty", "50", "actualstartdate", D1, "STARTED", "full");
        // B had no actualstartdate, so it takes the earliest row date, D2; filling that date moves
        // it from RELEASED to STARTED, and 20 of 110 leaves it open.
        assertOrder(orders[1], "orderstartqty", "20", "actualstartdate", D2, "STARTED", "open");
        // The second run's log reports a source total of 70 against 70 already started, so nothing
        // is written.
        assertEquals("反写规则未触发:来源行[匹配Key=501|L1]可分配数量(源单合计70-已开工合计70)<=0,无需反写", logs()[1].getString("errors"));
    }

    @Test
    void completedRuleSpreadsFromCompletedDownAndMovesByCondition() throws Exception {
        DynamicObject[] orders = spread(CompletedRuleDataProvider::new, "pom_completebill", "orderendqty", "actsbmtdate", "max", "COMPLETED", "STARTED");
        // Under max, A's D1 gives way to D3; the spread of quantities is as in the started case.
        assertOrder(orders[0], "orderendqty", "50", "actsbmtdate", D3, "COMPLETED", "full");
        // actsbmtdate is filled, but COMPLETED goes by its condition, which B does not meet
        assertOrder(orders[1], "orderendqty", "20", "actsbmtdate", D3, "STARTED", "open");
    }

    @Test
    void shippedRuleSpreadsFromShippedDown() throws Exception {
        DynamicObject[] orders = spread(ShippedRuleDataProvider::new, "sm_shipbill", "orderoutqty", "actshipdate", "max", "SHIPPED", "COMPLETED");
        assertOrder(orders[0], "orderoutqty", "50", "actshipdate", D3, "SHIPPED", "full");
        // B moves from COMPLETED to SHIPPED with no condition to meet, although 20 of 110 leaves
        // it open.
        assertOrder(orders[1], "orderoutqty", "20", "actshipdate", D3, "SHIPPED", "open");
    }

    @Test
    void startedRuleLogsSourceRowWithoutTarget() throws Exception {
        // The bill's lot is L9 and the order's is L1, so the source row finds no target.
        ruleId = rule("pom_startbill", "orderstartqty", "actualstartdate", "min");
        billId = bill("pom_startbill", "C", "L9", "30", D2);
        DynamicObject order = order("STARTED", "orderstartqty", "20", D1);
        run(StartedRuleDataProvider::new);
        DynamicObject log = logs()[0];
        assertEquals("1", log.getString("excutestatus"));
        assertEquals("", log.getString("tarids"));
        assertEquals("反写规则未触发:来源行[匹配字段=material=501, lot=L9][匹配Key=501|L9]未匹配到目标数据", log.getString("errors"));
        // The order's held quantity stays at 20.
        assertEquals(0, new BigDecimal("20").compareTo(reload(order).getBigDecimal("orderstartqty")));
    }

    @Test
    void failureSavesErrorLogAndRethrows() {
        order("STARTED", "orderstartqty", "20", D1);
        for (int i = 0; i < RULES.length; i++) {
            // Saves a rule, reloads it to swap in a destination filter on an unknown field, and
            // saves it again.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(rule(RULES[i][0], RULES[i][1], RULES[i][2], "max"), "mps_statusrule");
            rule.set("desfiltertxt_tag", "[{\"field\":\"nosuchfield\",\"cp\":\"=\",\"value\":1}]");
            ruleId = save(rule).getPkValue();
            billId = bill(RULES[i][0], "C", "L1", "30", D2);
            Supplier<IStatusRuleDataProvider> provider = PROVIDERS.get(i);
            // The provider wraps the IllegalArgumentException in a RuntimeException after storing
            // an error log with excutestatus 0.
            RuntimeException e = assertThrows(RuntimeException.class, () -> run(provider));
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
            // One log is added per iteration, so logs()[i] is this rule's log.
            DynamicObject log = logs()[i];
            assertEquals("0", log.getString("excutestatus"));
            assertEquals(billId, log.get("srcid"));
            assertTrue(log.getString("errors").contains("no field nosuchfield"));
        }
    }

    @Test
    void billWithoutSourceRowsTouchesNoOrder() throws Exception {
        // This order of lot L1 would match if any source row passed the filter.
        DynamicObject order = order("STARTED", "orderstartqty", "20", D1);
        for (int i = 0; i < RULES.length; i++) {
            ruleId = rule(RULES[i][0], RULES[i][1], RULES[i][2], "max");
            // unaudited, so outside the rule's source filter
            billId = bill(RULES[i][0], "A", "L1", "30", D2);
            run(PROVIDERS.get(i));
            // auxiliaryattribute stays empty, so the update entry never ran.
            assertEquals("", reload(order).getString("auxiliaryattribute"), RULES[i][0]);
        }
        // The log is still written, with no target ids.
        assertEquals("", logs()[0].getString("tarids"));
    }

    @Test
    void unreadableStatusConditionMovesNoOrder() throws Exception {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(cfgId, "mps_orderstatuscfg");
        // Every status condition now names an unknown field.
        cfg.getDynamicObjectCollection("entryentity").forEach(row -> row.set("statusconditiontxt_tag", "{\"expression\":\"nosuchfield > 0\"}"));
        save(cfg);
        for (int i = 0; i < RULES.length; i++) {
            ruleId = rule(RULES[i][0], RULES[i][1], RULES[i][2], "max");
            billId = bill(RULES[i][0], "C", "L1", "30", D2);
            // Each iteration adds a RELEASED order holding 0 of the rule's quantity.
            order("RELEASED", RULES[i][1], "0", D1);
            run(PROVIDERS.get(i));
            // the quantity is written back, but no status condition can be read
            DynamicObject log = logs()[i];
            // The single bill row of 30 is still written to the rule's quantity field.
            assertTrue(log.getString("writedetail").contains("\"" + RULES[i][1] + "\":30"), log.getString("writedetail"));
            // An empty statuschange means no order was moved.
            assertEquals("{}", log.getString("statuschange"), RULES[i][0]);
        }
        // Every order, from all three iterations, is still RELEASED.
        for (DynamicObject order : BusinessDataServiceHelper.load("mps_orderpoolmodel", "orderstatus", null)) {
            assertEquals("RELEASED", order.getDynamicObject("orderstatus").getString("number"));
        }
    }

    /**
     * A bill of lot L1 with rows 30 (D2) and 40 (D3), an unaudited one outside the rule's source
     * filter; order A in the rule's status (50, holding 20) and B in an earlier one (110, holding 10).
     * Runs the rule twice and gives A and B after the first run, checking its log and that the second
     * run writes nothing more.
     */
    private DynamicObject[] spread(Supplier<IStatusRuleDataProvider> provider, String srcEntity, String qtyField, String dateField,
            String mergeType, String ruleStatus, String earlierStatus) throws Exception {
        // The rule sums quantities and merges dates with mergeType, min or max.
        ruleId = rule(srcEntity, qtyField, dateField, mergeType);
        billId = bill(srcEntity, "C", "L1", "30", D2, "40", D3);
        // This status-A bill's 1000 at D1 shows up in neither the totals nor the dates checked
        // below.
        bill(srcEntity, "A", "L1", "1000", D1);
        DynamicObject a = order(ruleStatus, qtyField, "20", D1);
        // order() sets orderqty to 50; A keeps 50, while B is raised to 110 so it cannot be
        // filled.
        a.set("orderqty", 50);
        DynamicObject b = order(earlierStatus, qtyField, "10", D1);
        b.set("orderqty", 110);
        save(a);
        save(b);

        run(provider);
        DynamicObject log = logs()[0];
        assertEquals("1", log.getString("excutestatus"));
        assertEquals(billId, log.get("srcid"));
        // The match condition is the destination filter ANDed with material and lot equality.
        assertEquals(new QFilter("orderqty", ">", 0).and(new QFilter("material", "=", material).and(new QFilter("lot", "=", "L1"))).toString(),
                log.getString("matchcondition"));
        // tarids joins the matched order ids with commas, A before B.
        assertEquals(a.getPkValue() + "," + b.getPkValue(), log.getString("tarids"));
        assertTrue(log.getString("writedetail").contains("\"" + qtyField + "\":50"), log.getString("writedetail"));
        assertTrue(log.getString("updatedetail").contains("\"auxiliaryattribute\":\"mark full\""), log.getString("updatedetail"));
        // statuschange is keyed by A's id and names the status in lower case, the name given in
        // setUp.
        assertTrue(log.getString("statuschange").contains("\"" + a.getPkValue() + "\":{\"" + ruleStatus.toLowerCase() + "\""), log.getString("statuschange"));
        DynamicObject[] orders = {reload(a), reload(b)};

        // A second run adds a log but leaves both held quantities as they were.
        run(provider);
        assertEquals(2, logs().length);
        assertEquals(orders[0].getBigDecimal(qtyField), reload(a).getBigDecimal(qtyField));
        assertEquals(orders[1].getBigDecimal(qtyField), reload(b).getBigDecimal(qtyField));
        return orders;
    }

    private void assertOrder(DynamicObject order, String qtyField, String qty, String dateField, Date date, String status, String mark) {
        // compareTo ignores BigDecimal scale, which equals would not.
        assertEquals(0, new BigDecimal(qty).compareTo(order.getBigDecimal(qtyField)));
        assertEquals(date, order.getDate(dateField));
        assertEquals(status, order.getDynamicObject("orderstatus").getString("number"));
        assertEquals(mark, order.getString("auxiliaryattribute"));
    }

    /** A rule of the source entity to pool orders by material and lot, writing qty and date, with one update entry. */
    private Object rule(String srcEntity, String qtyField, String dateField, String mergeType) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mps_statusrule");
        rule.set("srcentity", srcEntity);
        rule.set("destentity", "mps_orderpoolmodel");
        // Only source bills with billstatus C and destination orders with orderqty above 0 take
        // part.
        rule.set("srcfiltertxt_tag", "[{\"field\":\"billstatus\",\"cp\":\"=\",\"value\":\"C\"}]");
        rule.set("desfiltertxt_tag", "[{\"field\":\"orderqty\",\"cp\":\">\",\"value\":0}]");
        rule.set("orderstatuscfg", cfgId);
        for (String field : new String[]{"material", "lot"}) {
            DynamicObject row = rule.getDynamicObjectCollection("matchentry").addNew();
            row.set("srcfield", "entryentity." + field);
            row.set("destfield", field);
        }
        // Quantity is always summed into qtyField; the date merge follows mergeType.
        String[][] writes = {{"qty", qtyField, "sum"}, {"date", dateField, mergeType}};
        for (String[] write : writes) {
            DynamicObject row = rule.getDynamicObjectCollection("writeentry").addNew();
            row.set("srcfield", "entryentity." + write[0]);
            row.set("destfield", write[1]);
            row.set("mergetype", write[2]);
        }
        DynamicObject update = rule.getDynamicObjectCollection("updateentry").addNew();
        update.set("description", "mark full");
        // If qtyField has reached orderqty, the true action sets auxiliaryattribute to full,
        // otherwise to open; values are quoted string literals.
        update.set("preconditiontxt_tag", "{\"expression\":\"" + qtyField + " >= orderqty\"}");
        update.set("trueactiontxt_tag", "{\"auxiliaryattribute\":\"'full'\"}");
        update.set("falseactiontxt_tag", "{\"auxiliaryattribute\":\"'open'\"}");
        return save(rule).getPkValue();
    }

    /** A source bill of the material; rows are given as qty, date pairs. */
    private Object bill(String entity, String billStatus, String lot, Object... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billstatus", billStatus);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // rows alternates quantity and date, so each pair becomes one entry row.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = entries.addNew();
            row.set("material", material);
            row.set("lot", lot);
            row.set("qty", rows[i]);
            row.set("date", rows[i + 1]);
        }
        return save(bill).getPkValue();
    }

    /** A pool order of lot L1 and 50 in the status, holding the quantity, the status's date field set. */
    private DynamicObject order(String status, String qtyField, String held, Date date) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_orderpoolmodel");
        order.set("material", material);
        order.set("lot", "L1");
        order.set("orderqty", 50);
        order.set(qtyField, held);
        // Sets only the named status's own date field, so a STARTED order has actualstartdate but
        // no planstartdate.
        for (String[] s : STATUSES) {
            if (s[0].equals(status)) {
                order.set(s[1], date);
            }
        }
        // Links the status stored in setUp with the given number.
        order.set("orderstatus", BusinessDataServiceHelper.loadSingle("mps_orderstatus", "id", new QFilter("number", "=", status).toArray()));
        return save(order);
    }

    /** As the host runs a rule: a context made from the stored rule, the bill by its id. */
    private void run(Supplier<IStatusRuleDataProvider> provider) throws Exception {
        StatusRuleContext context = new StatusRuleContext(BusinessDataServiceHelper.loadSingle(ruleId, "mps_statusrule"));
        // The filter selects only the bill at billId.
        provider.get().excuteStatusRule(context, new QFilter("id", "=", billId));
    }

    private static DynamicObject save(DynamicObject record) {
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /**
     * Reads the stored pool order back by its key.
     */
    private static DynamicObject reload(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), "mps_orderpoolmodel");
    }

    /**
     * Every stored log, in load order; tests index them by the order of their runs.
     */
    private static DynamicObject[] logs() {
        return BusinessDataServiceHelper.load("mps_statusrule_log", "id", null);
    }
}
