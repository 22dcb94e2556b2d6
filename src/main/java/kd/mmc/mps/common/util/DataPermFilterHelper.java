package kd.mmc.mps.common.util;

import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * 数据权限过滤工具
 */
public class DataPermFilterHelper {

    private DataPermFilterHelper() {
    }

    public static QFilter getViewFilter(String entityName) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean hasViewPermissionOnIds(String entityName, Set<Long> ids) {
        throw new UnsupportedOperationException("issue 4");
    }
}
