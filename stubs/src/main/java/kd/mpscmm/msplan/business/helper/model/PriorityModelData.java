/* Stand-in for the planning app (kd.mpscmm.msplan): one rule of a priority model: its seq, element type, field flag and sort ("0" ascending, "1" descending). */
package kd.mpscmm.msplan.business.helper.model;

public class PriorityModelData {

    private int seq;
    private String elementtype;
    private String fieldflag;
    private String sort;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getElementtype() {
        return elementtype;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public String getFieldflag() {
        return fieldflag;
    }

    public void setFieldflag(String fieldflag) {
        this.fieldflag = fieldflag;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
