/* Stand-in for the host platform (kd.bos): takes the rows a group reduce function gives. */
package kd.bos.algo;

public interface Collector {

    void collect(RowX row);
}
