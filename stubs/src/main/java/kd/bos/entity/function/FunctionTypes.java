/* Stand-in for the host platform (kd.bos): sets of library functions. */
package kd.bos.entity.function;

public class FunctionTypes {

    public static FunctionTypes getCommonFuncs() {
        throw new UnsupportedOperationException("issue 5");
    }
}
