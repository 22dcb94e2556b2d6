/* Stand-in for the host platform (kd.bos): an early-warning object, read from a stored bos_earlywarn record. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnElement {

    private final String dataSourceId;

    public EarlyWarnElement(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /** The number of the entity whose records the warning reads. */
    public String getDataSourceId() {
        return dataSourceId;
    }
}
