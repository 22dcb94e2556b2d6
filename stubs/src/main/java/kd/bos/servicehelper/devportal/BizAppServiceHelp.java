/* Stand-in for the host platform (kd.bos): apps by number, from the stored bos_devportal_bizapp records. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    /** The app's primary key, or null when no app has that number. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }
}
