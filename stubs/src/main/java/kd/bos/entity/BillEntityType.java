// Stand-in for the host platform: the type of a bill.
package kd.bos.entity;

/**
 * The type of a bill, numbered by billno.
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
