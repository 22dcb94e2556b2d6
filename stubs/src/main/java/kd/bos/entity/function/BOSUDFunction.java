/* Stand-in for the host platform (kd.bos): a function of the platform's library, made for each use by getInstance. */
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {

    public abstract BOSUDFunction getInstance(Object context);
}
