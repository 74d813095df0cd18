/*
 * Models one node of a summary configuration's organization tree: the organization member id, a
 * sub-limit check type, whether the node is a summary audit node, its currency mapping case and
 * its child nodes. Level, parentId and seq are stored as given; nothing here derives them from the
 * children list or checks them against it. getAllChildren walks the subtree recursively. The
 * nested CurrencyMapCase and CurrencyMapCaseInfo hold the currency mapping as named lists.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;

/**
 * A node of the summary configuration tree: an organization, whether it approves sums, its children and its currency mapping.
 */
public class SumPlanParamConfigInfo implements Serializable {
    private CheckSubLimitType checkSubLimitType;
    /**
     * Null when unset; getAllChildren treats null as having no children.
     */
    private List<SumPlanParamConfigInfo> children;
    private CurrencyMapCase currencyMapCase;
    private Long id;
    private int level;
    private Long orgMemberId;
    private Long parentId;
    private int seq;
    private boolean sumAuditNode;

    /**
     * Every node below this one, children before their own children.
     */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        // A fresh list on each call that holds the same node objects, so adding to it leaves the
        // tree unchanged, but editing a node inside it changes the tree.
        List<SumPlanParamConfigInfo> allChildren = new ArrayList<>();
        if (children != null) {
            for (SumPlanParamConfigInfo child : children) {
                allChildren.add(child);
                // Each child is followed at once by its whole subtree: for A with children B and
                // C, where B has child D, the result is B, D, C. The recursion assumes a tree; a
                // node that reaches itself through children would recurse without end.
                allChildren.addAll(child.getAllChildren());
            }
        }
        return allChildren;
    }

    public CheckSubLimitType getCheckSubLimitType() {
        return checkSubLimitType;
    }

    public void setCheckSubLimitType(CheckSubLimitType checkSubLimitType) {
        this.checkSubLimitType = checkSubLimitType;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    public void setChildren(List<SumPlanParamConfigInfo> children) {
        this.children = children;
    }

    public CurrencyMapCase getCurrencyMapCase() {
        return currencyMapCase;
    }

    public void setCurrencyMapCase(CurrencyMapCase currencyMapCase) {
        this.currencyMapCase = currencyMapCase;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(Long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }

    public void setSumAuditNode(boolean sumAuditNode) {
        this.sumAuditNode = sumAuditNode;
    }

    /**
     * One mapping entry: a list of currency ids under subOrgReportCurrencyId paired with the
     * single id in sumCurrencyId.
     */
    public static class CurrencyMapCaseInfo implements Serializable {
        private List<Long> subOrgReportCurrencyId;
        private Long sumCurrencyId;

        public List<Long> getSubOrgReportCurrencyId() {
            return subOrgReportCurrencyId;
        }

        public void setSubOrgReportCurrencyId(List<Long> subOrgReportCurrencyId) {
            this.subOrgReportCurrencyId = subOrgReportCurrencyId;
        }

        public Long getSumCurrencyId() {
            return sumCurrencyId;
        }

        public void setSumCurrencyId(Long sumCurrencyId) {
            this.sumCurrencyId = sumCurrencyId;
        }
    }

    /**
     * A named, numbered set of those entries, attached to a node through currencyMapCase.
     */
    public static class CurrencyMapCase implements Serializable {
        private List<CurrencyMapCaseInfo> currencyMapCaseInfoList;
        private String name;
        private String number;

        public List<CurrencyMapCaseInfo> getCurrencyMapCaseInfoList() {
            return currencyMapCaseInfoList;
        }

        public void setCurrencyMapCaseInfoList(List<CurrencyMapCaseInfo> currencyMapCaseInfoList) {
            this.currencyMapCaseInfoList = currencyMapCaseInfoList;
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
    }
}
