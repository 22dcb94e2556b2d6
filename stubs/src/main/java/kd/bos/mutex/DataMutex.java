/* Stand-in for the host platform (kd.bos): locks on records. */
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

public interface DataMutex extends Closeable {

    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);
}
