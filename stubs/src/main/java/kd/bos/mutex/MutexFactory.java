/* Stand-in for the host platform (kd.bos): makes mutexes, whose locks are the stored bos_datamutex records. */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            @Override
            public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
                QFilter filter = new QFilter("dataobjid", "=", dataObjId).and(new QFilter("groupid", "=", groupId))
                        .and(new QFilter("entitykey", "=", entityKey));
                DynamicObjectCollection locks = QueryServiceHelper.query("bos_datamutex", "dataobjid,groupid,entitykey", filter.toArray());
                if (locks.isEmpty()) {
                    return null;
                }
                DynamicObject lock = locks.get(0);
                Map<String, String> info = new HashMap<>();
                info.put("dataobjid", lock.getString("dataobjid"));
                info.put("groupid", lock.getString("groupid"));
                info.put("entitykey", lock.getString("entitykey"));
                return info;
            }

            @Override
            public void close() {
            }
        };
    }
}
