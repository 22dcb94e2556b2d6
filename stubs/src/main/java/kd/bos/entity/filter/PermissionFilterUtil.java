/* Stand-in for the host platform (kd.bos): permission filters. */
package kd.bos.entity.filter;

import java.util.List;

public class PermissionFilterUtil {

    public static Long getDefaultMainOrgId(List<Long> orgIds) {
        throw new UnsupportedOperationException("issue 5");
    }
}
