/* Stand-in for the host platform (kd.bos): the library of functions formulas may call. */
package kd.bos.entity.function;

import java.util.Map;

public class FunctionManage {

    public static FunctionManage get() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static FunctionManage get(FunctionTypes types) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Map<String, Object> getFuncMap() {
        throw new UnsupportedOperationException("issue 5");
    }
}
