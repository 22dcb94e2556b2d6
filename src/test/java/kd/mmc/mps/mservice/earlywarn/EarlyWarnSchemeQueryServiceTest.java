/*
 * Tests the early-warning scheme query service against an in-memory store. setUp clears the store
 * and saves two orgs and a user whose main org is B. It also saves three early-warning data
 * sources, seven schemes under the mps app and four orders, and sets the request user and org A.
 * Each test then grants view permission either for all orgs or per org. It checks either a compact
 * text summary of the returned cards or the returned matched ids.
 */
package kd.mmc.mps.mservice.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EarlyWarnSchemeQueryServiceTest {

    /**
     * Same value as the view permission item in DataPermFilterHelper.
     */
    private static final String PERM_ITEM = "47150e89000000ac";
    private long orgA;
    private long orgB;
    private long o1;
    private long o2;
    private long o3;
    private long o4;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        orgA = save("bos_org", "number", "A").getLong("id");
        orgB = save("bos_org", "number", "B").getLong("id");
        // The user's main org B differs from the request org A; the narrowing test expects only
        // B's orders.
        RequestContext.get().setCurrUserId(save("bos_user", "mainorg", orgB).getLong("id"));
        RequestContext.get().setOrgId(orgA);
        Object app = save("bos_devportal_bizapp", "number", "mps").get("id");
        Object pool = save("bos_earlywarn", "datasource", "mps_orderpoolmodel").get("id");
        Object batch = save("bos_earlywarn", "datasource", "mps_batchxorderpoolmodel").get("id");
        Object sales = save("bos_earlywarn", "datasource", "sm_salorder").get("id");
        scheme(app, pool, "逾期订单-客户A", "reqshipdate < TODAY() AND lot = 'A'");
        scheme(app, pool, "low stock-A", "orderqty < 10");
        scheme(app, batch, "变更待处理-全部", "");
        scheme(app, pool, "订单超时-客户A-超时1天", "lot = 'A' AND TODAY() - bizdate > 1");
        scheme(app, sales, "逾期订单-销售", "");
        scheme(app, pool, "逾期订单-客户B", "reqshipdate < TODAY() AND lot = 'B'");
        scheme(app, pool, "订单超时-客户A-超时3天", "lot = 'A' AND TODAY() - bizdate > 3");
        // Arguments are org, lot, ship-date day offset, business-date day offset and quantity. o1
        // is lot A and two days overdue, and o2 is lot A and due in three days, both in org A. o3
        // is lot B and one day overdue in org A, and o4 is lot B and overdue in org B.
        o1 = order(orgA, "A", -2, -5, 5);
        o2 = order(orgA, "A", 3, -2, 20);
        o3 = order(orgA, "B", -1, 0, 50);
        o4 = order(orgB, "B", -1, -10, 1);
        save("mps_batchxorderpoolmodel", "org", orgA);
        save("mps_batchxorderpoolmodel", "org", orgB);
    }

    @Test
    void todayFocusCardsCountEachSchemeOnTheStoredOrders() {
        grantAllOrgs(true);
        // These counts equal org A's orders alone. Overdue lot A is o1 and overdue lot B is o3. o1
        // and o2 are past one day of timeout, and only o1 is past three. Low stock under 10 is o1,
        // and there is one batch record.
        assertEquals("[overdue/donut 2 客户A=1 客户B=1, timeout/timeout 客户A(超时1天=2 超时3天=1), "
                        + "lowStock/donut 1 A=1, change/donut 1 全部=1]",
                summary(new EarlyWarnSchemeQueryService().queryTodayFocusData("mps")));
    }

    @Test
    void todayFocusNarrowsToDefaultMainOrgOrPreFilterAndUnknownAppGivesNoCards() {
        grantAllOrgs(false);
        // These counts equal org B's orders alone: o4 is lot B, overdue and under quantity 10, and
        // org B has no lot A order.
        assertEquals("[overdue/donut 1 客户A=0 客户B=1, timeout/timeout 客户A(超时1天=0 超时3天=0), "
                        + "lowStock/donut 1 A=1, change/donut 1 全部=1]",
                summary(new EarlyWarnSchemeQueryService().queryTodayFocusData("mps")));
        // Restricted to o2 and o4: o4 counts as overdue B and as low stock, and o2, with its
        // business date two days back, passes only the one-day timeout.
        assertEquals("[overdue/donut 1 客户A=0 客户B=1, timeout/timeout 客户A(超时1天=1 超时3天=0), "
                        + "lowStock/donut 1 A=1, change/donut 1 全部=1]",
                summary(new EarlyWarnSchemeQueryService().queryTodayFocusData("mps", Arrays.asList(o2, o4))));
        // An app code that was never saved gives an empty card list.
        assertEquals("[]", summary(new EarlyWarnSchemeQueryService().queryTodayFocusData("nope")));
    }

    @Test
    void matchedDocIdsByTitleLabelOrGroupAndLabel() {
        grantAllOrgs(true);
        EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();
        Map<String, Object> all = service.queryMatchedDocIdsByScheme("mps", "逾期订单", null, null);
        // Both overdue schemes together match o1 and o3 in org A. The label 客户B keeps o3, and
        // group 客户A with label 超时3天 keeps only o1.
        assertEquals(Arrays.asList(o1, o3), all.get("ids"));
        assertEquals("mps_orderpoolmodel", all.get("dataSourceId"));
        assertEquals(Collections.singletonList(o3),
                service.queryMatchedDocIdsByScheme("mps", "逾期订单", null, "客户B").get("ids"));
        assertEquals(Collections.singletonList(o1),
                service.queryMatchedDocIdsByScheme("mps", "订单超时", "客户A", "超时3天").get("ids"));
    }

    private void grantAllOrgs(boolean all) {
        long user = RequestContext.get().getCurrUserId();
        // The all-org grant writes one row with a null org; the per-org grant writes one row each
        // for A and B.
        for (long org : all ? new long[]{0L} : new long[]{orgA, orgB}) {
            DynamicObject grant = save("perm_userorg", "user", user);
            grant.set("permitem", PERM_ITEM);
            grant.set("allorg", all);
            grant.set("org", all ? null : org);
            SaveServiceHelper.save(new DynamicObject[]{grant});
        }
    }

    private long order(long org, String lot, int reqShipDays, int bizDays, int qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_orderpoolmodel");
        order.set("org", org);
        order.set("lot", lot);
        order.set("reqshipdate", day(reqShipDays));
        order.set("bizdate", day(bizDays));
        order.set("orderqty", qty);
        return SaveServiceHelper.save(new DynamicObject[]{order})[0].getLong("id");
    }

    private void scheme(Object app, Object earlyWarn, String name, String expression) {
        DynamicObject scheme = save("bos_warnschedule", "name", name);
        scheme.set("biz_app", app);
        scheme.set("earlywarn", earlyWarn);
        scheme.set("expression", expression);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set(field, value);
        // Returns the record from the save result, and callers read its id.
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /**
     * Midnight today in the default time zone plus offset days, so -2 gives midnight two days ago.
     */
    private static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /** key/type, then the donut total and legends, or the timeout groups and rows. */
    @SuppressWarnings("unchecked")
    private static String summary(Map<String, Object> data) {
        List<String> cards = new ArrayList<>();
        for (Map<String, Object> card : (List<Map<String, Object>>) data.get("cards")) {
            StringBuilder sb = new StringBuilder(card.get("key") + "/" + card.get("type"));
            if ("donut".equals(card.get("type"))) {
                sb.append(' ').append(card.get("donutValue"));
                for (Map<String, Object> legend : (List<Map<String, Object>>) card.get("legends")) {
                    sb.append(' ').append(legend.get("label")).append('=').append(legend.get("value"));
                }
            } else {
                for (Map<String, Object> group : (List<Map<String, Object>>) card.get("timeoutGroups")) {
                    List<String> rows = new ArrayList<>();
                    for (Map<String, Object> row : (List<Map<String, Object>>) group.get("rows")) {
                        rows.add(row.get("label") + "=" + row.get("value"));
                    }
                    sb.append(' ').append(group.get("title")).append('(').append(String.join(" ", rows)).append(')');
                }
            }
            cards.add(sb.toString());
        }
        return cards.toString();
    }
}
