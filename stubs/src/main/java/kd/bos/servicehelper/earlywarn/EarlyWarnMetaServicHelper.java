/* Stand-in for the host platform (kd.bos): loads early-warning objects. */
package kd.bos.servicehelper.earlywarn;

import kd.bos.metadata.earlywarn.warn.EarlyWarnMetadata;

public class EarlyWarnMetaServicHelper {

    public static EarlyWarnMetadata loadMetaById(String id, boolean loadReferenceData) {
        throw new UnsupportedOperationException("issue 5");
    }
}
