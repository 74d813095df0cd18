/*
 * Describes one subject pairing inside an internal offset rule: ordered lists of outgoing and
 * incoming subjects, the mode for handling differences, and an optional accurate-match scheme with
 * its name. SubjectOrder gives each listed subject its parent id and position. The bean is
 * mutable, and its lists are stored and returned as given. schemeName and both seq fields have
 * setters only.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;

/**
 * The subjects an internal offset rule pairs, in order.
 */
public class InnerRuleSubjectConfig implements Serializable {
    private DiffProcessModeType diffProcessMode;
    private Long id;
    private List<SubjectOrder> inSubjectOrderList;
    private String name;
    private List<SubjectOrder> outSubjectOrderList;
    /**
     * Stored independently of accurateMatchMode; nothing here ties the flag to whether a scheme is
     * present, so both must be set together.
     */
    private AccurateMatchScheme scheme;
    private boolean accurateMatchMode;
    private String schemeName;
    /**
     * Primitive, so an unset position reads as zero.
     */
    private int seq;

    public DiffProcessModeType getDiffProcessMode() {
        return diffProcessMode;
    }

    public void setDiffProcessMode(DiffProcessModeType diffProcessMode) {
        this.diffProcessMode = diffProcessMode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<SubjectOrder> getInSubjectOrderList() {
        return inSubjectOrderList;
    }

    public void setInSubjectOrderList(List<SubjectOrder> inSubjectOrderList) {
        this.inSubjectOrderList = inSubjectOrderList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SubjectOrder> getOutSubjectOrderList() {
        return outSubjectOrderList;
    }

    public void setOutSubjectOrderList(List<SubjectOrder> outSubjectOrderList) {
        this.outSubjectOrderList = outSubjectOrderList;
    }

    public AccurateMatchScheme getScheme() {
        return scheme;
    }

    public void setScheme(AccurateMatchScheme scheme) {
        this.scheme = scheme;
    }

    public boolean isAccurateMatchMode() {
        return accurateMatchMode;
    }

    public void setAccurateMatchMode(boolean accurateMatchMode) {
        this.accurateMatchMode = accurateMatchMode;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * One subject in an ordered list: its id, its parent id, and a position that can only be
     * written here.
     */
    public static class SubjectOrder implements Serializable {
        /**
         * Boxed, so a subject without a parent can hold null.
         */
        private Long parentId;
        private Long subjectId;
        private int seq;

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
