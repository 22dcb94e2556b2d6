/* Stand-in for the planning app (kd.mpscmm.msplan): its service module's registry, service name to implementation. */
package kd.mpscmm.msplan.mservice;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IMRPCalcRuntimeService", "kd.mpscmm.msplan.mservice.service.MRPCalcRuntimeService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
