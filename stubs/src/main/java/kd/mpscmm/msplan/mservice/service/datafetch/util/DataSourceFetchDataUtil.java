/*
 * Stand-in for the planning app (kd.mpscmm.msplan): reads the rows of a data source. A data source
 * (msplan_datasource) names a source entity and maps source fields, entry fields included, to
 * aliases; its rows are the source's rows under those aliases, one per entry row.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSourceFetchDataUtil {

    /** The source rows of the data source that match the filter, or null when there is no such data source. */
    public static DataSet getDataSetByModel(Long dataSourceId, QFilter filter) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "msplan_datasource");
        if (dataSource == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject field : dataSource.getDynamicObjectCollection("fieldentry")) {
            fields.add(field.getString("srcfield") + " as " + field.getString("alias"));
        }
        return QueryServiceHelper.queryDataSet("msplan_datasource", dataSource.getString("srcentity"),
                String.join(",", fields), filter == null ? null : filter.toArray(), null);
    }
}
