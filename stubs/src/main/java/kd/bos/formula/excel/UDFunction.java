/* Stand-in for the host platform (kd.bos): a function a formula may call. */
package kd.bos.formula.excel;

public interface UDFunction {
}
