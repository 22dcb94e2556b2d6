/* Stand-in for the host platform (kd.bos): a function a formula may call, by name. */
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
