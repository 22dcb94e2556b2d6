/* Stand-in for the host platform (kd.bos): collects the names of the functions a formula calls. */
package kd.bos.entity.function;

import java.util.Set;

public class UDFunctionVisitor {

    public Set<String> getFuncNames() {
        throw new UnsupportedOperationException("issue 5");
    }
}
