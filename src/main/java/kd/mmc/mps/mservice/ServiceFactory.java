/*
 * Maps service interface names to implementation class names and creates a new instance on every
 * getService call through that class's no-argument constructor.
 */
package kd.mmc.mps.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * 微服务注册：服务名 → 实现类
 */
public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("IOrderPriority", "kd.mmc.mps.mservice.orderpool.priority.impl.OrderPriority");
        SERVICE_MAP.put("IOrderReceiver", "kd.mmc.mps.mservice.orderpool.receiver.impl.OrderReceiver");
        SERVICE_MAP.put("IOrderPoolRunPlanExecuteService", "kd.mmc.mps.mservice.orderpool.OrderPoolRunPlanExecuteServiceImpl");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name returns null rather than throwing.
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or constructor, is rethrown
            // unchecked with the class name as its message.
            throw new IllegalStateException(className, e);
        }
    }
}
