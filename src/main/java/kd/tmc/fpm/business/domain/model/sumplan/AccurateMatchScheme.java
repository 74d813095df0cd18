package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class AccurateMatchScheme implements Serializable {

    public static class AccurateMatchSchemeEntry implements Serializable {
        private String otherSideField;
        private String ourSideField;
        private boolean correspondenceOrg;

        public String getOtherSideField() {
            return otherSideField;
        }

        public String getOurSideField() {
            return ourSideField;
        }

        public boolean isCorrespondenceOrg() {
            return correspondenceOrg;
        }
    }
}
