/*
 * Collects the outcome of a fund-plan amount check: a success flag, a warning flag, and the error
 * and warning entries that produced them. Callers add ErrorMessage or WarnMessage objects, and
 * each add updates the matching flag; nothing clears a flag or removes an entry afterwards.
 * Message holds the data both kinds share, such as bill number, plan system, dimension names,
 * amount and unit, plus the amount formatting. Each subclass builds its own localized text in
 * getMessage, which the list getters call to turn the stored entries into strings.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * @desc 预算校验返回结果
 */

public class ControlParamResultDTO {

    /**
     * 成功标记
     */
    private boolean success = true;
    /**
     * 预警标记
     */
    private boolean warn = false;

    /**
     * 错误信息
     */
    private List<ErrorMessage> errorMessageList = new ArrayList<>(16);
    /**
     * 预警信息
     */
    private List<WarnMessage> warnMessageList = new ArrayList<>(16);

    public ControlParamResultDTO() {
    }

    /**
     * Can mark the result failed with no error entries at all, so isSuccess() false does not imply
     * a non-empty error list.
     */
    public ControlParamResultDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWarn() {
        return warn;
    }

    /**
     * Builds a new list on each call by calling getMessage on every entry, so the texts are
     * recomputed and changes to the returned list do not reach this object.
     */
    public List<String> getErrorMessageList() {
        return this.errorMessageList.stream().map(ErrorMessage::getMessage).collect(Collectors.toList());
    }

    /**
     * Lets a caller render each error with its own text instead of getMessage; the order of the
     * stored entries is kept.
     */
    public List<String> getErrorMessageList(Function<ErrorMessage, String> function) {
        return this.errorMessageList.stream().map(errorMessage -> function.apply(errorMessage)).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList() {
        return warnMessageList.stream().map(WarnMessage::getMessage).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList(Function<WarnMessage, String> function) {
        return warnMessageList.stream().map(warnMessage -> function.apply(warnMessage)).collect(Collectors.toList());
    }

    /**
     * Appending any error sets success to false for good; no method sets it back to true.
     */
    public void addErrorMessage(ErrorMessage errorMessage) {
        this.errorMessageList.add(errorMessage);
        this.success = false;
    }

    /**
     * Only the warn flag changes here; warnings never affect success.
     */
    public void addWarnMessage(WarnMessage warnMessage) {
        this.warn = true;
        this.warnMessageList.add(warnMessage);
    }


    /**
     * The base for both message kinds: holds the fields that every kind of message shows and
     * converts amounts to display text in the unit AmountUnit.ONE.
     */
    public static abstract class Message{

        private String billNo;

        private List<String> dimensionNameList;

        private BigDecimal planAmount;

        private AmountUnit amtUnit;

        private FundPlanSystem system;

        public Message() {
        }

        public Message(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, AmountUnit amtUnit) {
            this.billNo = billNo;
            this.dimensionNameList = dimensionNameList;
            this.planAmount = planAmount;
            this.amtUnit = amtUnit;
            this.system = system;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public List<String> getDimensionNameList() {
            return dimensionNameList;
        }

        public void setDimensionNameList(List<String> dimensionNameList) {
            this.dimensionNameList = dimensionNameList;
        }

        /**
         * Joins the dimension names with "/", for example ["A", "B"] gives "A/B"; a null or empty
         * list gives "".
         */
        public String getDimensionName() {
            if (CollectionUtils.isEmpty(dimensionNameList)) {
                return "";
            }
            return dimensionNameList.stream().collect(Collectors.joining("/"));
        }

        public String getDimensionName(String delimiter) {
            if (CollectionUtils.isEmpty(dimensionNameList)) {
                return "";
            }
            return dimensionNameList.stream().collect(Collectors.joining(delimiter));
        }

        public BigDecimal getPlanAmount() {
            return planAmount;
        }

        public void setPlanAmount(BigDecimal planAmount) {
            this.planAmount = planAmount;
        }

        public AmountUnit getAmtUnit() {
            return amtUnit;
        }

        public void setAmtUnit(AmountUnit amtUnit) {
            this.amtUnit = amtUnit;
        }

        public FundPlanSystem getSystem() {
            return system;
        }

        public void setSystem(FundPlanSystem system) {
            this.system = system;
        }

        /**
         * A null amount is shown as zero. amtUnit must be set and must have a constant of the same
         * name in AmountUnitEnum, or valueOf throws.
         */
        public String getAmountFormat(BigDecimal amount) {
            if (Objects.isNull(amount)) {
                amount = BigDecimal.ZERO;
            }
            // Rescales the stored amount from the message's own unit to the unit ONE before
            // formatting, so the text always uses the unit name appended below.
            amount = AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, amtUnit.name()), AmountUnitEnum.ONE, amount);
            // The decimal count follows the converted value, so significant decimals are kept and
            // no extra zeros are added.
            int scale = this.getScale(amount);
            return String.format("%." + scale + "f", amount).concat(AmountUnit.ONE.getName());
        }

        /**
         * Counts the fraction digits that remain once trailing zeros are removed. Zero or a value
         * with no decimal point gives 2. For example, 12.50 keeps "5" and gives 1, printed as
         * "12.5", while 100 gives 2, printed as "100.00".
         */
        private int getScale(BigDecimal bigDecimal) {
            if (NumberUtils.equals(CommonUtils.getBigDecimalValue(bigDecimal), BigDecimal.ZERO)) {
                return 2;
            }
            String plainString = bigDecimal.toPlainString();
            String[] split = plainString.split("\\.");
            if (split.length <= 1) {
                return 2;
            }
            String str = split[1];
            // A fraction of only zeros, such as 3.000, ends up empty and gives scale 0, printed as
            // "3".
            str = str.replaceAll("0+$", "");
            return str.length();
        }

        public abstract String getMessage();
    }

    public static class ErrorMessage extends Message {

        private BigDecimal realAmount;

        private BigDecimal availableAmount;

        /**
         * Chooses between the two message texts in getMessage; only the five-argument constructor
         * or a subclass can set it, because there is no setter.
         */
        private boolean notMatch;

        private String subjectName;

        public ErrorMessage() {
        }

        @Override
        public String getMessage() {
            // The no-match text uses the subject name, bill number and joined dimension names; it
            // needs no amounts or system.
            if (this.notMatch) {
                return String.format(ResManager.loadKDString("资金计划额度校验未通过。计划科目“%1$s”已启用按明细项控制，但单据“%2$s”无法精确匹配到生效的含受控维度组合“%3$s”下的计划额度记录。请检查计划编制情况或“业务取数规则”配置信息。", "ControlParamResultDTO_0", "tmc-fpm-business", new Object[0]),
                        this.subjectName, this.getBillNo(), this.getDimensionName());
            }
            // The shortfall text reads the system's name, so system must not be null here; both
            // amounts go through getAmountFormat, which turns null into zero.
            String errorMessage = String.format(ResManager.loadKDString("资金计划额度不足，单据“%1$s”匹配到“%2$s”体系下的“%3$s”的资金计划余额不足，当前剩余可用金额：%4$s，预计本次占用（实际扣减）：%5$s。", "ControlParamResultDTO_1", "tmc-fpm-business", new Object[0]),
                    this.getBillNo(), this.getSystem().getName(), this.getDimensionName(),
                    this.getAmountFormat(availableAmount), this.getAmountFormat(realAmount));
            return errorMessage;
        }

        /**
         * For the no-match case: the plan amount is fixed at zero and the unit at ONE, and the two
         * amounts stay null.
         */
        public ErrorMessage(boolean notMatch, String billNo, FundPlanSystem system, String subjectName, List<String> dimensionNameList) {
            super(billNo, system, dimensionNameList, BigDecimal.ZERO, AmountUnit.ONE);
            this.notMatch = notMatch;
            this.subjectName = subjectName;
        }

        /**
         * For the shortfall case: notMatch stays false, so getMessage produces the
         * insufficient-balance text.
         */
        public ErrorMessage(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, BigDecimal realAmount, BigDecimal availableAmount, AmountUnit amtUnit) {
            super(billNo, system, dimensionNameList, planAmount, amtUnit);
            this.realAmount = realAmount;
            this.availableAmount = availableAmount;
        }

        public BigDecimal getRealAmount() {
            return realAmount;
        }

        public void setRealAmount(BigDecimal realAmount) {
            this.realAmount = realAmount;
        }

        public BigDecimal getAvailableAmount() {
            return availableAmount;
        }

        public void setAvailableAmount(BigDecimal availableAmount) {
            this.availableAmount = availableAmount;
        }
    }

    public static class WarnMessage extends Message {

        private BigDecimal warnAmount;

        private BigDecimal remainAmount;

        public WarnMessage() {
        }

        @Override
        public String getMessage() {
            // Shows only the remaining amount and the dimension path; bill number, system and
            // warnAmount are stored but are not part of this text.
            String warnMessage = String.format(ResManager.loadKDString("资金计划可用余额不足，剩余额度为“%1$s”，请及时调整“%2$s”的计划额度。", "ControlParamResultDTO_2", "tmc-fpm-business", new Object[0]),
                    this.getAmountFormat(this.remainAmount), this.getDimensionName());
            return warnMessage;
        }

        /**
         * planAmount, warnAmount and remainAmount are all read in amtUnit when formatted.
         */
        public WarnMessage(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, BigDecimal warnAmount, BigDecimal remainAmount, AmountUnit amtUnit) {
            super(billNo, system, dimensionNameList, planAmount, amtUnit);
            this.warnAmount = warnAmount;
            this.remainAmount = remainAmount;
        }

        public BigDecimal getWarnAmount() {
            return warnAmount;
        }

        public void setWarnAmount(BigDecimal warnAmount) {
            this.warnAmount = warnAmount;
        }

        public BigDecimal getRemainAmount() {
            return remainAmount;
        }

        public void setRemainAmount(BigDecimal remainAmount) {
            this.remainAmount = remainAmount;
        }
    }

}
