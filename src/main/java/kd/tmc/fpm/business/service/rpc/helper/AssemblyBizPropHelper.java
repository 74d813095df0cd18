/*
 * Builds the parameter object for one plan-control execution from a source bill and a match rule.
 * createControlMatchParam fills the bill id, number and entity type, and the entry id for
 * entry-level rules. getBizProps turns each match mapping into BizProps by reading the bill
 * through assemblyBizInfo, and setAmountFieldIfNeed picks the matching control action to copy an
 * operation amount. Rule keys for entry fields carry the mapping entry number as a prefix. The
 * helpers strip that prefix to read the bill row, and keep a map back to the prefixed key so each
 * BizProps holds the key as the rule writes it.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

public class AssemblyBizPropHelper {


    /**
     * Returns a one-element list with the rule's full field key and the converted bill value, or
     * null when the bill or the stripped property name is missing; getBizProps skips a null
     * result.
     */
    private static List<BizProps> assemblyBizInfo(DynamicObject sourceBill, String billProp, MatchPropType propType, BillMatchRule matchRule,Map<String,String> relationMapping){
        if(sourceBill==null||StringUtils.isEmpty(billProp))
            return null;
        List<BizProps> bizPropsLst = new ArrayList<>(10);

        BizProps bizProps = new BizProps();
        // relationMapping turns the stripped name back into the key written in the rule. For
        // example, with entry number "entry", "entry.org" is read as "org" and stored as
        // "entry.org". A name missing from the map leaves the prop null.
        String tureProp = relationMapping.get(billProp);
        bizProps.setBizProp(tureProp);
        Object value = null;
        try {
            value = sourceBill.get(billProp);
            // A base-data value is replaced by the attribute named by the mapping's match prop
            // type, so the BizProps value is a plain string and not a whole object.
            if(value instanceof DynamicObject){//如果是基础资料字段，则获取其中的属性值
                if(propType==null){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s字段未配置匹配属性，无法执行取数规则。","AssemblyBizPropHelper_1","tmc-fpm-business",new Object[0]),bizProps.getBizProp()));
                }
                value = ((DynamicObject) value).getString(propType.getProp());
            } else if (value instanceof Date) {
                // Dates are turned into text with the pattern shown, so every date value has the
                // same string form.
                value = DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss");
            } else if (value instanceof OrmLocaleValue) {
                // Multilingual text is reduced to its value for the current locale.
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            bizProps.setValue(value);
            bizPropsLst.add(bizProps);
            return bizPropsLst;
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到属性标识为“%1$s”的字段，无法取值。","AssemblyBizPropHelper_2","tmc-fpm-business",new Object[0]),billProp));
        }
    }

    /**
     * 1.构造申请业务信息
     *      1.1填入业务相关信息
     *      1.2组装业务属性
     *      1.3从bill中取出操作金额字段的数据并填充到参数中
     */
    public static ControlExcuteServiceLogParamDTO createControlMatchParam(DynamicObject bill, BillMatchRule matchRule,
                                                              ControlContext controlContext) {
        ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO = new ControlExcuteServiceLogParamDTO();
        executeRecordBizAddParamDTO.setMatchRule(matchRule);
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(bill.getLong("id"));
        billBizInfo.setBillNo(bill.getString("billno"));
        billBizInfo.setEntityType(matchRule.getEntityType());
        String mappingEntryNumber = matchRule.getMappingEntryNumber();
        if(!matchRule.isBillHead()){
            // For an entry-level rule, the entry row id is read through the path "<entry>.id". A
            // head-level rule leaves the entry id unset.
            billBizInfo.setEntryId(bill.getLong(String.format("%s.id",mappingEntryNumber)));
        }
        billBizInfo.setBizProps(getBizProps(bill,matchRule));
        executeRecordBizAddParamDTO.setBillBizInfo(billBizInfo);

        // The operation name and execute type come from the caller's context and are copied
        // unchanged.
        executeRecordBizAddParamDTO.setBizOpName(controlContext.getOpName());
        executeRecordBizAddParamDTO.setServiceType(controlContext.getPlanExecuteOpType());

        //生成唯一标识，使每次生成的参数内容都不相同
        executeRecordBizAddParamDTO.setUniqueId(UUID.randomUUID().toString());

        //如果存在占用/释放业务，则需要将占用/释放金额写入该字段，以供后续使用
        setAmountFieldIfNeed(controlContext, executeRecordBizAddParamDTO, bill);
        return executeRecordBizAddParamDTO;
    }

    /**
     * Works in two passes. The first builds the stripped-to-full key map from the biz prop and
     * assist prop of every mapping. The second reads both props of each mapping in mapping order,
     * so each mapping adds up to two BizProps.
     */
    private static List<BizProps> getBizProps(DynamicObject bill, BillMatchRule matchRule) {
        String mappingEntryNumber = matchRule.getMappingEntryNumber();
        List<MatchMapping> matchMappings = matchRule.getMappings();
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        Map<String,String> relationMapping = new HashMap<>(16);
        for(MatchMapping matchMapping:matchMappings) {
            String bizProp = matchMapping.getBizProp();
            if(EmptyUtil.isNoEmpty(bizProp)) {
                // If two keys strip to the same name, the later mapping overwrites the earlier
                // entry.
                relationMapping.put(bizProp.replace(String.format("%s.",mappingEntryNumber),""), bizProp);
            }
            String assistBizProp = matchMapping.getAssistBizProp();
            if(EmptyUtil.isNoEmpty(assistBizProp)) {
                relationMapping.put(assistBizProp.replace(String.format("%s.",mappingEntryNumber),""), assistBizProp);
            }
        }

        for(MatchMapping matchMapping:matchMappings) {
            // The assist prop is read with the same match prop type as the main prop of its
            // mapping.
            MatchPropType propType = matchMapping.getMatchPropType();
            String bizProp = matchMapping.getBizProp().replace(String.format("%s.",mappingEntryNumber),"");
            List<BizProps> bizProps = assemblyBizInfo(bill, bizProp, propType,matchRule,relationMapping);
            if(bizProps != null) {
                bizPropsLst.addAll(bizProps);
            }
            // A mapping without an assist prop passes null on, which assemblyBizInfo skips.
            String assistBizProp = matchMapping.getAssistBizProp() == null ? null : matchMapping.getAssistBizProp().replace(String.format("%s.",mappingEntryNumber),"");
            List<BizProps> assistBizProps = assemblyBizInfo(bill, assistBizProp, propType,matchRule,relationMapping);
            if(assistBizProps != null) {
                bizPropsLst.addAll(assistBizProps);
            }
        }
        return bizPropsLst.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * 1.根据规则对应的控制主体取控制时点
     * 2.按单据类型及操作编码筛选控制动作
     * 3.释放取回退金额字段，更新取实际更新金额字段；检查时优先取释放配置，否则取更新配置
     * 4.仅匹配到唯一一条控制动作时，从单据中取出金额写入参数
     * @param controlContext
     * @param executeRecordBizAddParamDTO
     * @param bill
     */
    private static void setAmountFieldIfNeed(ControlContext controlContext,
                                             ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO, DynamicObject bill) {
        BillMatchRule matchRule = executeRecordBizAddParamDTO.getMatchRule();
        // With no control time for the rule's system id, no amount is set.
        ControlTime controlTime = controlContext.getControlTime(matchRule.getSystemId());
        if(EmptyUtil.isEmpty(controlTime))return;
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
        if(EmptyUtil.isEmpty(controlActTimeList)) {
            return;
        }
        String billName = matchRule.getEntityType();
        String opCode = controlContext.getOpCode();

        List<ControlActTime> controlActTimes;
        Function<ControlActTime, String> function;

        // The execute type decides which control actions count and which amount field is read: the
        // fact back amount for release and the actual update amount for update.
        switch (planExecuteOpType){
            case RELEASE:
                // Keeps the actions for this bill type whose release timing contains the op code.
                // The op code "inspect-repair" matches every action that has a release timing.
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull).
                        filter(o -> o.getBizBill().equals(billName)).
                        filter(o -> EmptyUtil.isNoEmpty(o.getReleaseActTime())).
                        filter(o -> o.getReleaseActTime().contains(opCode) || Objects.equals("inspect-repair", opCode)).collect(Collectors.toList());
                function = ControlActTime::getFactBackAmtField;
                break;
            case UPDATE:
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull).
                        filter(o -> o.getBizBill().equals(billName)).
                        filter(o -> EmptyUtil.isNoEmpty(o.getActUpdateTime())).
                        filter(o -> o.getActUpdateTime().contains(opCode) || Objects.equals("inspect-repair", opCode)).collect(Collectors.toList());
                function = ControlActTime::getAclUpdateAmtField;
                break;
            case INSPECT:
                // An inspect does not filter by op code. Release-timed actions for this bill are
                // preferred, and update-timed ones are used only when none exist.
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull).
                        filter(o -> o.getBizBill().equals(billName)).
                        filter(o -> EmptyUtil.isNoEmpty(o.getReleaseActTime())).collect(Collectors.toList());
                if(EmptyUtil.isNoEmpty(controlActTimes)) {
                    function = ControlActTime::getFactBackAmtField;
                    break;
                }
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull).
                        filter(o -> o.getBizBill().equals(billName)).
                        filter(o -> EmptyUtil.isNoEmpty(o.getActUpdateTime())).collect(Collectors.toList());
                function = ControlActTime::getAclUpdateAmtField;
                break;
            // Any other execute type never carries an operation amount.
            default:
                return ;
        }
        // The amount is set only when exactly one action matches. Zero or several matches leave
        // opAmount unset and return quietly.
        if(!EmptyUtil.isEmpty(controlActTimes) && controlActTimes.size() == 1){
            String amountField = function.apply(controlActTimes.get(0));
            // The configured field may carry the entry prefix. It is stripped so the bill row is
            // read directly, the same way as for BizProps.
            amountField = amountField.replace(String.format("%s.",matchRule.getMappingEntryNumber()),"");
            if(EmptyUtil.isEmpty(amountField)){
                return ;
            }
            try {
                // A field the bill does not have is reported with the rule number and the stripped
                // field name.
                BigDecimal backAmt = bill.getBigDecimal(amountField);
                executeRecordBizAddParamDTO.setOpAmount(backAmt);
                return ;
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务取数规则“%1$s”找不到属性标识为“%2$s ”的字段，无法取值。","AssemblyBizPropHelper_3","tmc-fpm-business",new Object[0]),matchRule.getNumber(),amountField));
            }
        }

    }

}
