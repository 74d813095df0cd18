/*
 * Builds a new ControlExecuteParam from a logged control execution DTO, copying its bill info,
 * operation name, service type, amount and unique id. The match rule serves three purposes: it is
 * set as is, it supplies the system id, and it goes, together with the bill info, into the
 * dimension match info.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 控制执行日志参数转换为控制执行参数；编报主体、科目、业务币别等由控制参数后置处理回填
 */
public class ControlExecuteParamConverter implements IConverter<ControlExecuteParam, ControlExcuteServiceLogParamDTO> {

    @Override
    public ControlExecuteParam convert(ControlExcuteServiceLogParamDTO paramDTO) {
        ControlExecuteParam controlExecuteParam = new ControlExecuteParam();
        controlExecuteParam.setBillBizInfo(paramDTO.getBillBizInfo());
        BillMatchRule matchRule = paramDTO.getMatchRule();
        controlExecuteParam.setMatchRule(matchRule);
        // 体系取自取数规则
        controlExecuteParam.setSystemId(Objects.isNull(matchRule) ? null : matchRule.getSystemId());
        controlExecuteParam.setBizOpName(paramDTO.getBizOpName());
        controlExecuteParam.setOpType(paramDTO.getServiceType());
        // The logged operation amount becomes the actual amount, and the service type set above
        // becomes the op type.
        controlExecuteParam.setActAmount(paramDTO.getOpAmount());
        controlExecuteParam.setUniqueId(paramDTO.getUniqueId());
        // 单据维度匹配信息，匹配字段合并时据此生成签名
        controlExecuteParam.setBillDimensionMatchInfo(new BillDimensionMatchInfo(paramDTO.getBillBizInfo(), matchRule));
        return controlExecuteParam;
    }
}
