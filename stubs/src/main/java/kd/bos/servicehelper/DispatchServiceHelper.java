/*
 * Stand-in for the host platform (kd.bos): calls a service of another app. The app's service
 * module names its implementations in kd.<cloud>.<app>.mservice.ServiceFactory.getService(name);
 * the method of that name taking as many arguments is called on it.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".mservice.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new IllegalArgumentException("no service " + serviceName + " in " + cloudId + "." + appId);
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
