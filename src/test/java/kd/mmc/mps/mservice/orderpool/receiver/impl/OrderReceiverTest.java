/*
 * Tests IOrderReceiver. receive turns the rows of the given data sources into pool orders, and
 * receiveAll uses every data source registered for the pool entity. setUp stores a material with
 * manufacturing data and a sale contract with entries of quantity 5 and 7. It also stores two data
 * sources that map contract fields to pool fields by alias, and registrations: the first source
 * twice for the pool entity, the second for the batch change entity. Tests compare what the call
 * returns with the pool orders found in the store.
 */
package kd.mmc.mps.mservice.orderpool.receiver.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderReceiverTest {

    /**
     * Pool order entity, which is both where received orders are stored and the key their data
     * sources are registered under.
     */
    private static final String POOL = "mps_orderpoolmodel";

    private long material;
    private long dept;
    private DynamicObject bill;
    private long dataSourceId;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(1L);
        material = save("bd_material", "number", "M1").getLong("id");
        dept = save("bos_org", "number", "D1").getLong("id");
        // Manufacturing record of the material; received orders take materialattr and producedept
        // from here, since the data source does not map them.
        save("bd_materialmanufacture", "material", material, "materialattr", "10030", "producedept", dept, "fixedleadtime", 3);
        bill = BusinessDataServiceHelper.newDynamicObject("sm_salecontract");
        bill.set("billno", "SC001");
        addEntry(1, "5");
        addEntry(2, "7");
        bill = SaveServiceHelper.save(new DynamicObject[]{bill})[0];
        // Pairs of source field and alias; the billentry. prefix reads entry fields, and each
        // alias names a pool order field.
        dataSourceId = dataSource("billno", "orderno", "billentry.seq", "orderseq", "id", "srcbillid",
                "billentry.id", "srcbillentryid", "billentry.material", "material", "billentry.qty", "orderqty");
        // Second source, which maps billno to lot; it is registered only for the batch entity, so
        // pool receiving must not use it.
        long other = dataSource("id", "srcbillid", "billentry.id", "srcbillentryid", "billno", "lot");
        register(POOL, dataSourceId);
        // The same data source is registered twice; receiveAll still creates one order per row.
        register(POOL, dataSourceId);
        register("mps_batchxorderpoolmodel", other);
    }

    @Test
    void receiveCreatesOrdersFromTheDataSourceRows() {
        List<?> received = receive(Collections.singleton(dataSourceId));

        List<DynamicObject> stored = stored();
        assertEquals(2, received.size());
        assertEquals(2, stored.size());
        DynamicObject order = stored.get(0);
        // billno joins orderno and the entry seq with an underscore: SC001 and seq 1 give SC001_1.
        assertEquals("SC001_1", order.getString("billno"));
        assertEquals("SC001", order.getString("orderno"));
        assertEquals(bill.getLong("id"), order.getLong("srcbillid"));
        assertEquals(bill.getDynamicObjectCollection("billentry").get(0).getLong("id"), order.getLong("srcbillentryid"));
        assertEquals(material, order.getLong("material.id"));
        assertEquals(0, new BigDecimal("5").compareTo(order.getBigDecimal("orderqty")));
        // creator is the request context user set in setUp, and datasrc is compute on every
        // received order.
        assertEquals(7L, order.getLong("creator.id"));
        assertEquals("compute", order.getString("datasrc"));
        assertEquals("10030", order.getString("materialattr"));
        assertEquals(dept, order.getLong("producedept.id"));
        assertEquals("SC001_2", stored.get(1).getString("billno"));
    }

    @Test
    void receiveAllReceivesEachRegisteredDataSourceOnce() {
        List<?> received = receiveAll();

        assertEquals(2, received.size());
        // The source entry ids of stored orders equal the contract's entry ids, so each entry was
        // received once.
        assertEquals(entryIds(), stored().stream().map(o -> o.getLong("srcbillentryid")).collect(Collectors.toSet()));
    }

    @Test
    void rowsReceivedBeforeAreSkipped() {
        receiveAll();
        // A second receiveAll returns nothing because every contract entry already has an order.
        assertEquals(0, receiveAll().size());

        // Adds entry 3 to the saved contract and saves it again; only that new row is received, as
        // SC001_3.
        addEntry(3, "9");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        List<?> received = receiveAll();

        assertEquals(1, received.size());
        assertEquals("SC001_3", ((DynamicObject) received.get(0)).getString("billno"));
        assertEquals(entryIds(), stored().stream().map(o -> o.getLong("srcbillentryid")).collect(Collectors.toSet()));
    }

    @Test
    void noDataSourceOrAnUnknownOneReceivesNothing() {
        assertEquals(0, receive(Collections.emptySet()).size());
        // 999 is not a stored data source, so nothing is received.
        assertEquals(0, receive(Collections.singleton(999L)).size());
        assertEquals(0, stored().size());
    }

    private List<?> receive(Set<Long> ids) {
        return (List<?>) DispatchServiceHelper.invokeBizService("mmc", "mps", "IOrderReceiver", "receive", ids);
    }

    private List<?> receiveAll() {
        return (List<?>) DispatchServiceHelper.invokeBizService("mmc", "mps", "IOrderReceiver", "receiveAll");
    }

    private static List<DynamicObject> stored() {
        // A null filter loads every pool order.
        return Arrays.asList(BusinessDataServiceHelper.load(POOL, "id", null));
    }

    private Set<Long> entryIds() {
        return bill.getDynamicObjectCollection("billentry").stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Changes the in-memory bill only; the caller saves it.
     */
    private void addEntry(int seq, String qty) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("seq", seq);
        entry.set("material", material);
        entry.set("qty", qty);
    }

    /**
     * Alternating source field and alias strings become fieldentry rows; every source reads
     * sm_salecontract.
     */
    private static long dataSource(String... fieldAliases) {
        DynamicObject dataSource = BusinessDataServiceHelper.newDynamicObject("msplan_datasource");
        dataSource.set("srcentity", "sm_salecontract");
        for (int i = 0; i < fieldAliases.length; i += 2) {
            DynamicObject field = dataSource.getDynamicObjectCollection("fieldentry").addNew();
            field.set("srcfield", fieldAliases[i]);
            field.set("alias", fieldAliases[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{dataSource})[0].getLong("id");
    }

    /**
     * Registers one data source under the entity, in a single entryentityds row.
     */
    private static void register(String entity, long dataSourceId) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("mrp_resourceregister_cf");
        config.set("businessentity", entity);
        config.getDynamicObjectCollection("entryentityds").addNew().set("idds", dataSourceId);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }
}
