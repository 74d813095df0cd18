/*
 * A serializable bean that holds one named and numbered currency mapping as a list of entries,
 * each tying a list of sub-organization currency ids to one summing currency member id. It only
 * stores and returns these values and checks nothing.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A currency mapping: which currencies of sub-organizations sum into which currency.
 */
public class CurrencyMapConfig implements Serializable {
    /**
     * The setter keeps the list it is given and the getter returns that same list, so changes made
     * to the list later show through this bean.
     */
    private List<MapConfig> mapConfigList;
    private String name;
    private String number;

    public List<MapConfig> getMapConfigList() {
        return mapConfigList;
    }

    public void setMapConfigList(List<MapConfig> mapConfigList) {
        this.mapConfigList = mapConfigList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * One mapping entry, in which every currency id in the list maps to the single member id;
     * neither list nor id is checked here.
     */
    public static class MapConfig implements Serializable {
        /**
         * Stays null until set, so readers must handle a missing list.
         */
        private List<Long> subMainReportCurrencyId;
        private Long sumCurrencyMemberId;

        public List<Long> getSubMainReportCurrencyId() {
            return subMainReportCurrencyId;
        }

        public void setSubMainReportCurrencyId(List<Long> subMainReportCurrencyId) {
            this.subMainReportCurrencyId = subMainReportCurrencyId;
        }

        public Long getSumCurrencyMemberId() {
            return sumCurrencyMemberId;
        }

        public void setSumCurrencyMemberId(Long sumCurrencyMemberId) {
            this.sumCurrencyMemberId = sumCurrencyMemberId;
        }
    }
}
