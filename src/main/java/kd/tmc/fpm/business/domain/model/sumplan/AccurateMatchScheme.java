/*
 * Serializable scheme made of a list of entries; each entry pairs a field name on the other side
 * with one on our side, plus an organization flag. The scheme only stores this list and contains
 * no matching logic, so how the fields are compared is left to the code that reads it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

/**
 * A scheme matching the lines of both sides of an internal offset.
 */
public class AccurateMatchScheme implements Serializable {
    /**
     * Null until set; the list is kept and returned by reference, not copied.
     */
    private List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys;

    public List<AccurateMatchScheme.AccurateMatchSchemeEntry> getSchemeEntrys() {
        return schemeEntrys;
    }

    public void setSchemeEntrys(List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys) {
        this.schemeEntrys = schemeEntrys;
    }

    /**
     * Static nested class, so an entry can be built and serialized without an enclosing scheme
     * instance.
     */
    public static class AccurateMatchSchemeEntry implements Serializable {
        private String otherSideField;
        private String ourSideField;
        /**
         * Primitive flag, false unless setCorrespondenceOrg(true) is called.
         */
        private boolean correspondenceOrg;

        public String getOtherSideField() {
            return otherSideField;
        }

        public void setOtherSideField(String otherSideField) {
            this.otherSideField = otherSideField;
        }

        public String getOurSideField() {
            return ourSideField;
        }

        public void setOurSideField(String ourSideField) {
            this.ourSideField = ourSideField;
        }

        public boolean isCorrespondenceOrg() {
            return correspondenceOrg;
        }

        public void setCorrespondenceOrg(boolean correspondenceOrg) {
            this.correspondenceOrg = correspondenceOrg;
        }
    }
}
