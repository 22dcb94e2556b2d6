/*
 * The host's part of an order-pool priority run: sets the request context, saves a priority model
 * and a few orders, calls IOrderPriority.calPriority through the host's dispatcher and prints each
 * order's stored priority.
 */
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs one order-pool priority calculation from main. It builds a priority model with two rule
 * rows and saves five orders, one of them without a ship date. It then passes the orders and the
 * model's key to the priority service through the dispatcher, and reloads each order to print its
 * ship date, quantity and priority. The steps keep this order because the service receives the
 * model only as a primary key and the last loop reads orders back by key, so both saves precede
 * the call.
 */
public class PriorityExample {

    public static void main(String[] args) throws Exception {
        // The current user and org are set first, so every later save and the service call run
        // under them.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);

        // priority model: request ship date ascending, then order quantity descending
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msplan_priority_model");
        // Each rule lists, in order, seq, field, element type and sort flag, and is copied into
        // one entry row below.
        String[][] rules = {{"1", "reqshipdate", "1", "0"}, {"2", "orderqty", "0", "1"}};
        for (String[] rule : rules) {
            DynamicObject row = model.getDynamicObjectCollection("entryentity").addNew();
            row.set("seq", rule[0]);
            row.set("fieldflag", rule[1]);
            row.set("elementtype", rule[2]);
            row.set("sort", rule[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String[][] data = {{"MPS-001", "2024-03-05", "20"}, {"MPS-002", "2024-03-01", "5"},
                {"MPS-003", "2024-03-05", "80"}, {"MPS-004", null, "50"}, {"MPS-005", "2024-03-01", "12"}};
        List<DynamicObject> orders = new ArrayList<>();
        for (String[] d : data) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_orderpoolmodel");
            order.set("billno", d[0]);
            // MPS-004 has no ship date; the null check keeps the field null, where parse would
            // throw on null input.
            order.set("reqshipdate", d[1] == null ? null : day.parse(d[1]));
            order.set("orderqty", new BigDecimal(d[2]));
            orders.add(order);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));

        DispatchServiceHelper.invokeBizService("mmc", "mps", "IOrderPriority", "calPriority", orders, (Long) model.getPkValue());

        for (DynamicObject order : orders) {
            // Reloading by key prints the priority as stored, not as held on the in-memory objects
            // sent to the service.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mps_orderpoolmodel");
            Date date = stored.getDate("reqshipdate");
            // An order without a ship date, such as MPS-004, prints "-" in its place.
            System.out.println(stored.getString("billno") + "  reqshipdate " + (date == null ? "-" : day.format(date))
                    + "  orderqty " + stored.getBigDecimal("orderqty") + "  priority " + stored.getInt("priority"));
        }
    }
}
