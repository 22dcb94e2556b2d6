/* Stand-in for the host platform (kd.bos): users' permissions. */
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityName, String permItemId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
