/*
 * Checks two ways of ranking pool orders and writing the rank to their priority field. One is the
 * static calculator, which ranks by a named date field. The other is the IOrderPriority service,
 * which ranks by a stored priority model. Orders are saved before ranking, and each result is read
 * back from the store by primary key.
 */
package kd.mmc.mps.mservice.orderpool.priority;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderPriorityTest {

    /**
     * DAY2 is 86,400,000 ms, one day, after DAY1; only their order matters here.
     */
    private static final Date DAY1 = new Date(1700000000000L);
    private static final Date DAY2 = new Date(1700086400000L);

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    @Test
    void calAndSaveRanksByDateThenQuantityThenId() {
        DynamicObject a = order(DAY2, "5");
        DynamicObject b = order(DAY1, "10");
        DynamicObject c = order(DAY1, "3");
        DynamicObject d = order(null, "1");

        OrderDatePriorityCalculator.calAndSave(Arrays.asList(a, b, c, d), "reqshipdate");

        // c and b share DAY1, so the smaller quantity 3 puts c first and b second; a with DAY2 is
        // third, and d with no date is last.
        assertEquals(Arrays.asList(3, 2, 1, 4), storedPriorities(a, b, c, d));
    }

    @Test
    void calPriorityRanksByTheStoredModelWithNullDatesLast() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msplan_priority_model");
        // Rule rows are ordered by seq, so the date rule is applied before the quantity rule.
        rule(model, 1, "reqshipdate", "1", "0");
        rule(model, 2, "orderqty", "0", "1");
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject a = order(DAY2, "5");
        DynamicObject b = order(DAY2, "10");
        DynamicObject c = order(null, "100");
        DynamicObject d = order(DAY1, "1");

        DispatchServiceHelper.invokeBizService("mmc", "mps", "IOrderPriority", "calPriority",
                Arrays.asList(a, b, c, d), (Long) model.getPkValue());

        // d with DAY1 is first; a and b share DAY2 and b with 10 comes before a with 5, so
        // quantity is descending here; c has no date and is last despite its 100.
        assertEquals(Arrays.asList(3, 2, 4, 1), storedPriorities(a, b, c, d));
    }

    private static DynamicObject order(Date date, String qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_orderpoolmodel");
        order.set("reqshipdate", date);
        order.set("orderqty", new BigDecimal(qty));
        return SaveServiceHelper.save(new DynamicObject[] {order})[0];
    }

    private static void rule(DynamicObject model, int seq, String fieldFlag, String elementType, String sort) {
        DynamicObject row = model.getDynamicObjectCollection("entryentity").addNew();
        row.set("seq", seq);
        row.set("fieldflag", fieldFlag);
        row.set("elementtype", elementType);
        row.set("sort", sort);
    }

    /**
     * Reloads each order by key, so the test checks the stored priority rather than the in-memory
     * copy.
     */
    private static List<Integer> storedPriorities(DynamicObject... orders) {
        Integer[] levels = new Integer[orders.length];
        for (int i = 0; i < orders.length; i++) {
            levels[i] = BusinessDataServiceHelper.loadSingle(orders[i].getPkValue(), "mps_orderpoolmodel").getInt("priority");
        }
        return Arrays.asList(levels);
    }
}
