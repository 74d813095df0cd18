package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

public class SubjectCancelConfig implements Serializable {
    private Long bodySysId;
    private List<SubjectCancelConfig.Subject> subjectList;

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public List<SubjectCancelConfig.Subject> getSubjectList() {
        return subjectList;
    }

    public static class Subject implements Serializable {
        private Long id;
        private String name;
        private Long parentId;
        private int seq;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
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
    }
}
