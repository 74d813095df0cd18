/*
 * Holds one batch of business bills to inspect, together with the configuration item that drives
 * the inspection. Post-processors filter the list returned by getBillBizInfoList in place, so the
 * list handed to the constructor is the one that shrinks. The entity type is read once from the
 * first bill and is not refreshed by setBillBizInfoList or by later filtering. Use copy to filter
 * a second batch without touching this one.
 */
package kd.tmc.fpm.business.mvc.service.inspection.param;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;

/**
 * 一批待巡检的业务单据及其巡检配置项
 */
public class InspectParam {

    private List<BillBizInfo> billBizInfoList;

    private InspectControlConfig.InspectControlConfigItem inspectControlConfigItem;

    private String entityType;

    /**
     * The list must not be null, because isEmpty is called on it here. An empty list leaves
     * entityType null, so later queries keyed on the entity type cannot run for that batch.
     */
    public InspectParam(List<BillBizInfo> billBizInfoList, InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        this.billBizInfoList = billBizInfoList;
        this.inspectControlConfigItem = inspectControlConfigItem;
        // 同一批单据属于同一业务实体
        this.entityType = billBizInfoList.isEmpty() ? null : billBizInfoList.get(0).getEntityType();
    }

    public List<BillBizInfo> getBillBizInfoList() {
        return billBizInfoList;
    }

    public void setBillBizInfoList(List<BillBizInfo> billBizInfoList) {
        this.billBizInfoList = billBizInfoList;
    }

    public InspectControlConfig.InspectControlConfigItem getInspectControlConfigItem() {
        return inspectControlConfigItem;
    }

    public void setInspectControlConfigItem(InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        this.inspectControlConfigItem = inspectControlConfigItem;
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * Reflects the current list, so it turns true once filters have removed every bill.
     */
    public boolean isEmpty() {
        return billBizInfoList.isEmpty();
    }

    /**
     * 复制参数，单据列表为新列表，过滤副本不影响原参数
     */
    public InspectParam copy() {
        InspectParam copy = new InspectParam(new ArrayList<>(billBizInfoList), inspectControlConfigItem);
        // Assigned explicitly because the constructor would read the type from the copied list's
        // first bill. The source list may have been filtered or emptied since this object was
        // built, so the copy instead keeps the type captured at construction.
        copy.entityType = this.entityType;
        return copy;
    }
}
