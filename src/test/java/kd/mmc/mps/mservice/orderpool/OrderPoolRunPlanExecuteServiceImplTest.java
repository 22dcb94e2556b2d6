/*
 * Tests the order pool run-plan service by calling it through the dispatch helper against an
 * in-memory store. setUp builds two orgs and makes the current user act in org A. It adds a
 * permission row for org A only, a numbering rule for run logs, a business plan with two step
 * classes, and one enabled default plan per org. Each test calls executeRunPlan with a plan id,
 * order ids and step names, then reads back the run log and the plan record. run and error wrap
 * that call, and save stores one record built from name/value pairs.
 */
package kd.mmc.mps.mservice.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrderPoolRunPlanExecuteServiceImplTest {

    /**
     * Current user id, also the user on the permission row and the expected creator of each run
     * log.
     */
    private static final long USER = 7L;
    private DynamicObject orgA;
    private DynamicObject orgB;
    /**
     * Plan owned by org B, where the user has no permission row, so the service should treat it as
     * not found.
     */
    private DynamicObject planB;
    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        // Clearing the store resets stored ids and the run-log numbering rule, so the first log of
        // each test is numbered RL1.
        MemoryStore.clear();
        orgA = save("bos_org", "name", "Org A");
        orgB = save("bos_org", "name", "Org B");
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(orgA.getLong("id"));
        // The only permission row in most tests; it ties the user to org A, and the order and plan
        // org checks depend on it.
        save("perm_userorg", "user", USER, "permitem", "47150e89000000ac", "org", orgA);
        // Numbering rule for run logs with prefix RL and serial 0; the first log number generated
        // from it is RL1.
        save("bos_coderule", "bizobject", "mps_orderpool_runlog", "prefix", "RL", "serial", 0L);
        DynamicObject bussPlan = BusinessDataServiceHelper.newDynamicObject("msplan_bussplan");
        // Steps are stored in the order SortStep, PackStep, and the needrunsteps tag lists them in
        // that same order.
        bussPlan.getDynamicObjectCollection("stepentry").addNew().set("stepclass", "a.b.SortStep");
        bussPlan.getDynamicObjectCollection("stepentry").addNew().set("stepclass", "a.b.PackStep");
        SaveServiceHelper.save(new DynamicObject[] { bussPlan });
        // planB is also an enabled default and is saved before plan, so picking the default for
        // org A has to filter by createorg rather than take the first default.
        planB = save("mps_orderpoolrunplan", "number", "RP-B", "createorg", orgB, "status", "C", "enable", "1", "isdefaultscheme", true);
        plan = save("mps_orderpoolrunplan", "number", "RP-A", "name", "Plan A", "createorg", orgA, "status", "C",
                "enable", "1", "isdefaultscheme", true, "bussplan", bussPlan);
    }

    @Test
    void startsGivenPlanWithOrdersAndSteps() {
        long o1 = save("mps_orderpoolmodel", "org", orgA).getLong("id");
        long o2 = save("mps_orderpoolmodel", "org", orgA).getLong("id");

        // o1 is passed twice but the log's _bizIds lists it once, in first-seen order; the simple
        // name SortStep selects the qualified class a.b.SortStep.
        Long logId = run(plan.getLong("id"), Arrays.asList(o1, o2, o1), Collections.singletonList("SortStep"));

        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mps_orderpool_runlog");
        assertEquals("RL1", log.getString("number"));
        assertEquals(plan.getLong("id"), log.getLong("plangram"));
        assertEquals("RP-A", log.getString("programnumber"));
        assertEquals(orgA.getLong("id"), log.getLong("createorg"));
        assertEquals(USER, log.getLong("creator"));
        assertEquals("1", log.getString("calcstatus"));
        // Requested steps map to true and the rest to false; the _bizIds key appears only when
        // order ids were given.
        assertEquals("{\"a.b.SortStep\":true,\"a.b.PackStep\":false,\"_bizIds\":[" + o1 + "," + o2 + "]}",
                log.getString("needrunsteps_tag"));
        // The plan is reloaded so the check sees the stored running mark: runstatus 1 and runlog
        // set to the new log's id.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(plan.getLong("id"), "mps_orderpoolrunplan");
        assertEquals("1", stored.getString("runstatus"));
        assertEquals(logId.longValue(), stored.getLong("runlog"));
    }

    @Test
    void defaultPlanOfCurrentOrgRunsAndRunningPlanIsRefusedUntilLogEnds() {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "mps",
                "IOrderPoolRunPlanExecuteService", "executeRunPlan", new Object[] { null });
        Long logId = (Long) result.get("logId");
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mps_orderpool_runlog");
        assertEquals(plan.getLong("id"), log.getLong("plangram"));
        // With no step names given, every step is marked true and there is no _bizIds key.
        assertEquals("{\"a.b.SortStep\":true,\"a.b.PackStep\":true}", log.getString("needrunsteps_tag"));

        // The plan's log still has calcstatus 1, so a second start is refused.
        assertEquals("RUN_PLAN_RUNNING", error(plan.getLong("id"), null, null));
        // Setting the log's calcstatus to 2 ends the run, and the next start then creates a
        // different log.
        log.set("calcstatus", "2");
        SaveServiceHelper.update(log);
        assertNotEquals(logId, run(plan.getLong("id"), null, null));
    }

    @Test
    void refusesWhereTheCodeSays() {
        // planB belongs to org B and -1 matches no record; both give the same error code.
        assertEquals("RUN_PLAN_NOT_FOUND", error(planB.getLong("id"), null, null));
        assertEquals("RUN_PLAN_NOT_FOUND", error(-1L, null, null));
        long orderB = save("mps_orderpoolmodel", "org", orgB).getLong("id");
        // An order of org B cannot be run under a plan of org A.
        assertEquals("ORDER_NO_DATA_PERMISSION", error(plan.getLong("id"), Collections.singletonList(orderB), null));

        KDException e = assertThrows(KDException.class, () -> run(plan.getLong("id"), null, Arrays.asList("SortStep", "Step")));
        assertEquals("INVALID_STEP_CLASS", e.getErrorCode().getCode());
        // The message puts the unmatched name in brackets and lists the plan's step names, joined
        // by commas in stepentry order.
        assertTrue(e.getMessage().contains("[Step]") && e.getMessage().contains("SortStep,PackStep"), e.getMessage());
        // Blank and null step names are rejected, not skipped.
        assertEquals("INVALID_STEP_CLASS", error(plan.getLong("id"), null, Arrays.asList(" ", null)));

        // A data mutex row for this plan id under group mmc.mps makes the plan count as locked.
        save("bos_datamutex", "dataobjid", plan.getString("id"), "groupid", "mmc.mps", "entitykey", "mps_orderpoolrunplan");
        assertEquals("RUN_PLAN_MUTEX_LOCKED", error(plan.getLong("id"), null, null));
    }

    @Test
    void failedStartClearsRunningMark() {
        // Granting all orgs lets a plan with no createorg pass the org check, so the failure
        // happens later, during the start itself.
        save("perm_userorg", "user", USER, "permitem", "47150e89000000ac", "allorg", true);
        long noOrgPlan = save("mps_orderpoolrunplan", "number", "RP-X").getLong("id");

        KDException e = assertThrows(KDException.class, () -> run(noOrgPlan, null, null));
        assertEquals("RUN_PLAN_START_FAILED", e.getErrorCode().getCode());
        assertNotNull(e.getCause());
        // After the failed start, runstatus is back to an empty string, so the running mark is not
        // left behind.
        assertEquals("", BusinessDataServiceHelper.loadSingle(noOrgPlan, "mps_orderpoolrunplan").getString("runstatus"));
    }

    private static Long run(Long planId, List<Long> orderIds, List<String> steps) {
        return (Long) DispatchServiceHelper.invokeBizService("mmc", "mps", "IOrderPoolRunPlanExecuteService",
                "executeRunPlan", planId, orderIds, steps);
    }

    /**
     * Returns only the error code of the KDException that the call must throw; if nothing is
     * thrown, the test fails.
     */
    private static String error(Long planId, List<Long> orderIds, List<String> steps) {
        return assertThrows(KDException.class, () -> run(planId, orderIds, steps)).getErrorCode().getCode();
    }

    /**
     * nameValues alternates field name and value; an odd count runs past the end of the array, and
     * the saved copy carries the new id.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] { record })[0];
    }
}
