/* Stand-in for the host platform (kd.bos): turns the rows of one group into the rows it collects, with the columns getResultRowMeta gives. */
package kd.bos.algo;

public abstract class GroupReduceFunction {

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
