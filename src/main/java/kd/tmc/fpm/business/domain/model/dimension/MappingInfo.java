package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

/**
 * One line of a dimension member mapping: the main member and the assist value.
 */
public class MappingInfo implements Serializable {
    /**
     * All three ids are null until set; nothing here requires any of them to be set together.
     */
    private Long assistId;
    private Long mainId;
    private Long memberId;

    public Long getAssistId() {
        return assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
