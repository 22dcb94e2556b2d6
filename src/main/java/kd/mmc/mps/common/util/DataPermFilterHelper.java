/*
 * Builds the current user's org-based view filter for an entity in the mps app and checks sets of
 * ids against it; a null filter means the user may see all orgs.
 */
package kd.mmc.mps.common.util;

import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 数据权限过滤工具
 */
public class DataPermFilterHelper {

    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private DataPermFilterHelper() {
    }

    /**
     * 当前用户对实体的查看权限过滤（按组织），有全部组织权限时返回 null
     */
    public static QFilter getViewFilter(String entityName) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "mps",
                entityName, VIEW_PERM_ITEM);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        // Entities with an org property filter on it; any other entity filters on createorg.
        String orgField = EntityMetadataCache.getDataEntityType(entityName).getProperty("org") != null ? "org.id" : "createorg.id";
        return new QFilter(orgField, "in", result.getHasPermOrgs());
    }

    /**
     * 当前用户是否可查看全部 ids
     */
    public static boolean hasViewPermissionOnIds(String entityName, Set<Long> ids) {
        QFilter permFilter = getViewFilter(entityName);
        if (permFilter == null) {
            return true;
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids), permFilter };
        // The check passes only if every id comes back. With ids 1, 2 and 3 but only two rows
        // visible, 2 != 3 gives false; ids absent from the entity also count as not visible.
        return QueryServiceHelper.query(entityName, "id", filters).size() == ids.size();
    }
}
