package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Date;

/**
 * Member of an organization dimension, valid between its enable and disable dates.
 */
public class OrgMember extends DimMember {
    private static final long serialVersionUID = 1L;

    private Date enableDate;
    private Date disableDate;

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    /**
     * A summary organization is one that has organizations below it.
     */
    public boolean isSum() {
        // Decided by the member's place in the tree: any member that is not a leaf counts as a
        // summary.
        return !isLeaf();
    }

    @Override
    public OrgMember copy() {
        // The cast holds because create returns an OrgMember. The dates are set here because the
        // base class cannot reach these private fields.
        OrgMember newMember = (OrgMember) super.copy();
        // The copy shares the same Date objects, so changing one date object in place shows in
        // both members.
        newMember.setEnableDate(enableDate);
        newMember.setDisableDate(disableDate);
        return newMember;
    }

    @Override
    protected DimMember create() {
        return new OrgMember();
    }
}
