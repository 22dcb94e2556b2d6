/* Stand-in for the planning app (kd.mpscmm.msplan): reads the rows of a data source. */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class DataSourceFetchDataUtil {

    public static DataSet getDataSetByModel(Long dataSourceId, QFilter filter) {
        throw new UnsupportedOperationException("issue 3");
    }
}
