/* Stand-in for the host platform (kd.bos): an early-warning object's metadata. */
package kd.bos.metadata.earlywarn.warn;

import kd.bos.entity.earlywarn.warn.EarlyWarnElement;

public class EarlyWarnMetadata {

    public EarlyWarnElement getWarnElement() {
        throw new UnsupportedOperationException("issue 5");
    }
}
