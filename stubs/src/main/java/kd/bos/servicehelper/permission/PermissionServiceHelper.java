/*
 * Stand-in for the host platform (kd.bos): users' permissions, answered from the stored
 * perm_userorg records (user, permission item, organization, or all organizations).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityName, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("permitem", "=", permItemId));
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org,allorg", filter.toArray())) {
            if (grant.getBoolean("allorg")) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
