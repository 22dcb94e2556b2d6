/* Stand-in for the host platform (kd.bos): the library of functions formulas may call, by name whatever its case. */
package kd.bos.entity.function;

import java.util.Map;
import java.util.TreeMap;

public class FunctionManage {

    private final Map<String, BOSUDFunction> funcMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private FunctionManage(FunctionTypes types) {
        for (BOSUDFunction function : types.getFunctions()) {
            funcMap.put(function.getName(), function);
        }
    }

    public static FunctionManage get() {
        return get(FunctionTypes.getCommonFuncs());
    }

    public static FunctionManage get(FunctionTypes types) {
        return new FunctionManage(types);
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
