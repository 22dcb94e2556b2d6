/* Stand-in for the host platform (kd.bos): the organizations a user holds a permission in. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    public boolean hasAllOrgPerm() {
        throw new UnsupportedOperationException("issue 5");
    }

    public List<Long> getHasPermOrgs() {
        throw new UnsupportedOperationException("issue 5");
    }
}
