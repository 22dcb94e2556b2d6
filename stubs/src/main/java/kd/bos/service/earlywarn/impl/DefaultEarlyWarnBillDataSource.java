/* Stand-in for the host platform (kd.bos): the records an early warning reads. */
package kd.bos.service.earlywarn.impl;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public class DefaultEarlyWarnBillDataSource {

    public DynamicObjectCollection getData(String entityName, List<?> fields, EarlyWarnContext context) {
        throw new UnsupportedOperationException("issue 5");
    }
}
