/* Stand-in for the host platform (kd.bos): permission filters; the default main organization is the current user's stored mainorg. */
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionFilterUtil {

    /** The current user's default main organization if it is among the given ones, else 0. */
    public static Long getDefaultMainOrgId(List<Long> orgIds) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        long mainOrg = user == null ? 0L : user.getLong("mainorg");
        return orgIds.contains(mainOrg) ? mainOrg : 0L;
    }
}
