/* Stand-in for the host platform (kd.bos): runs an entity's operations. */
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityName, Object[] pks) {
        throw new UnsupportedOperationException("issue 7");
    }
}
