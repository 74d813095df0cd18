/*
 * Wraps a failed bill-dimension match in a business exception that carries the match context, an
 * error text, an error type and an abort flag. The message constructors store the given text and
 * always set abort to true. The dimension constructors pass an empty message to the parent. They
 * store the match info and dimensions first, then build the text through assembleErrorMsg. They
 * also default the type to MATCH_ERROR.
 */
package kd.tmc.fpm.business.mvc.exception.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

/**
 * description: <p>
 * 单据维度匹配异常
 * <p/>
 *
 *
 */
public class MatchException extends KDBizException {

    // 业务单据信息
    private MatchInfo matchInfo;

    // 已匹配到维度成员列表（用于不明确是哪个环节可能找不到维度定位）
    private List<Dimension> matchedDimension;

    // 未匹配到维度（单个维度，有直接的报错信息）
    private Dimension notMatchedDimension;

    // 异常处理结果
    private String errorMsg;

    /**
     * 错误类型，默认Match_Error
     */
    private MatchErrorType matchErrorType;

    /**
     * Set to true by every message constructor. The dimension constructors take it from their
     * argument, and the two-argument one uses false. Callers can change it later through setAbort.
     */
    private boolean abort;
    public MatchException(MatchInfo matchInfo, String message) {
        this(matchInfo, message, MatchErrorType.MATCH_ERROR);
    }

    public MatchException(String message, MatchErrorType matchErrorType) {
        super(message);
        this.errorMsg = message;
        this.abort = true;
        this.matchErrorType = matchErrorType;
    }

    public MatchException(MatchInfo matchInfo, String message, MatchErrorType matchErrorType) {
        super(message);
        this.errorMsg = message;
        this.abort = true;
        this.matchErrorType = matchErrorType;
        this.matchInfo = matchInfo;
    }

    /**
     * Delegates with an empty matched list and abort false, so the assembled text never includes a
     * matched-dimension part.
     */
    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension) {
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, false);
    }

    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension, boolean abort) {
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, abort);
    }

    /**
     * The parent message is empty here, so the readable text is held only in errorMsg. The fields
     * must be assigned before assembleErrorMsg runs; otherwise it sees nulls and returns an empty
     * string.
     */
    public MatchException(MatchInfo matchInfo, List<Dimension> matchedDimension, Dimension notMatchedDimension, boolean abort) {
        super("");
        this.matchInfo = matchInfo;
        this.matchedDimension = matchedDimension;
        this.notMatchedDimension = notMatchedDimension;
        this.errorMsg = assembleErrorMsg();
        this.abort = abort;
        this.matchErrorType = MatchErrorType.MATCH_ERROR;
    }

    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    public void setMatchInfo(MatchInfo matchInfo) {
        this.matchInfo = matchInfo;
    }

    public List<Dimension> getMatchedDimension() {
        return matchedDimension;
    }

    public void setMatchedDimension(List<Dimension> matchedDimension) {
        this.matchedDimension = matchedDimension;
    }

    public Dimension getNotMatchedDimension() {
        return notMatchedDimension;
    }

    public void setNotMatchedDimension(Dimension notMatchedDimension) {
        this.notMatchedDimension = notMatchedDimension;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Builds a fresh exception from errorMsg, because getMessage on an instance from the dimension
     * constructors returns an empty string.
     */
    public KDBizException getKDBizException() {
        return new KDBizException(errorMsg);
    }

    public boolean isAbort() {
        return abort;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    public MatchErrorType getMatchErrorType() {
        return matchErrorType;
    }

    public void setMatchErrorType(MatchErrorType matchErrorType) {
        this.matchErrorType = matchErrorType;
    }

    /**
     * Returns an empty string when either the match info or the unmatched dimension is null.
     * Otherwise it fills the bill number, system name, match rule number and unmatched dimension
     * name into a localized template.
     */
    private String assembleErrorMsg() {

        if (Objects.isNull(matchInfo)) {
            return "";
        }
        if (Objects.isNull(notMatchedDimension)) {
            return "";
        }
        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        StringBuilder stringBuilder = new StringBuilder();
        BillBizInfo billBizInfo = matchInfo.getBillBizInfo();
        stringBuilder.append(String.format(ResManager.loadKDString("业务单据【%1$s】使用体系【%2$s】"
                        + "业务取数规则【%3$s】匹配不到维度【%4$s】",
                "MatchException_0", "tmc-fpm-business", new Object[0]),

                billBizInfo.getBillNo(), fundPlanSystem.getName(),
                matchInfo.getMatchRule().getNumber(),
                notMatchedDimension.getName()));
        // The matched part is appended only when the list is non-empty. Names are joined with "/",
        // so dimensions named A and B give "A/B".
        if (EmptyUtil.isNoEmpty(matchedDimension)) {
            stringBuilder.append(String.format(ResManager.loadKDString(
                    "已匹配到维度：【%1$s】","MatchException_1", "tmc-fpm-business", new Object[0]),
                    matchedDimension.stream().map(Dimension::getName).collect(Collectors.joining("/"))));
        }
        return stringBuilder.toString();
    }

    public enum  MatchErrorType {
        MATCH_ERROR,
        MATCH_NO_DATA,
        /**
         * 匹配规则
         */
        MATCH_MATCH_RULE,
        MATCH_OTIONAL_CONTROL,
        MATCH_DETAIL_CONTROL;

        /**
         * True only for MATCH_ERROR, which is the type set by the dimension constructors and by
         * the two-argument message constructor.
         */
        public boolean isMatchError() {
            return this == MATCH_ERROR;
        }
        public boolean isMathNoData() {
            return  this == MATCH_NO_DATA;
        }
    }
}
