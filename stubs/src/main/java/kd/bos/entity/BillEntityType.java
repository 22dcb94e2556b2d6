/* Stand-in for the host platform (kd.bos): the type of a bill (document) entity. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
