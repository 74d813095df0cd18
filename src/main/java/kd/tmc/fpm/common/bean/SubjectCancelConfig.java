/*
 * A serializable bean that carries one body system id and the subjects on one side of an offset
 * rule. Each subject keeps its id, name, parent id and sequence number, and the class only stores
 * and returns them.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The subjects of one side of an internal offset rule.
 */
public class SubjectCancelConfig implements Serializable {
    /**
     * A boxed Long, so it is null until set.
     */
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

    public void setSubjectList(List<SubjectCancelConfig.Subject> subjectList) {
        this.subjectList = subjectList;
    }

    public static class Subject implements Serializable {
        private Long id;
        private String name;
        private Long parentId;
        /**
         * A primitive int, so a subject whose sequence was never set reads as 0 rather than null
         * and cannot be told apart from one set to 0.
         */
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

        public void setName(String name) {
            this.name = name;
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
    }
}
