/* Stand-in for the host platform (kd.bos): makes mutexes. */
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        throw new UnsupportedOperationException("issue 4");
    }
}
