/* Stand-in for the host platform (kd.bos): an early-warning object. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnElement {

    public String getDataSourceId() {
        throw new UnsupportedOperationException("issue 5");
    }
}
