package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of a business bill inspection, one detail for each rule and operation inspected.
 */
public class BillInspectionLog extends BaseLog {
    private static final long serialVersionUID = 1L;

    /**
     * Created once and never replaced. Details keep the order they were added in, and the getter
     * hands out this live list.
     */
    private final List<BillInspectionDetail> billInspectionDetailList = new ArrayList<>();

    public void addBillInspectionDetail(BillInspectionDetail billInspectionDetail) {
        billInspectionDetailList.add(billInspectionDetail);
    }

    public List<BillInspectionDetail> getBillInspectionDetailList() {
        return billInspectionDetailList;
    }
}
