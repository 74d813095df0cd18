/*
 * Reads one row of the inner-subject auto-offset rule entry into an InnerRuleSubjectConfig. The
 * incoming and outgoing subject orders and the accurate-match scheme are stored as JSON text in
 * tag fields and are deserialized here, while the rule's plain fields are copied directly. Empty
 * JSON becomes an empty list or a null scheme.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 内部科目自动互抵规则转换器
 */
public class InnerRuleSubjectConfigConverter implements Converter<InnerRuleSubjectConfig> {

    @Override
    public InnerRuleSubjectConfig convert(DynamicObject dynamicObject) {
        InnerRuleSubjectConfig innerRuleSubjectConfig = new InnerRuleSubjectConfig();
        // The id is the row's primary key, and the cast expects a Long key.
        innerRuleSubjectConfig.setId((Long) dynamicObject.getPkValue());
        innerRuleSubjectConfig.setSeq(dynamicObject.getInt("seq"));
        innerRuleSubjectConfig.setName(dynamicObject.getString("entry_rulename"));
        String inConfigJson = dynamicObject.getString("entry_inconfigreal_tag");
        String outConfigJson = dynamicObject.getString("entry_outconfigreal_tag");
        innerRuleSubjectConfig.setInSubjectOrderList(getSubjectOrderFromJson(inConfigJson));
        innerRuleSubjectConfig.setOutSubjectOrderList(getSubjectOrderFromJson(outConfigJson));
        //精确匹配方式(科目精确对消)
        innerRuleSubjectConfig.setAccurateMatchMode(dynamicObject.getBoolean("entry_accurate_match_mode"));
        //差异处理方式
        String mode = dynamicObject.getString("entry_diff_process_mode");
        // The stored text is matched against DiffProcessModeType by its number.
        innerRuleSubjectConfig.setDiffProcessMode(ITypeEnum.getByNumber(mode, DiffProcessModeType.class));
        //方案
        String schemeJson = dynamicObject.getString("entry_offset_scheme_save_tag");
        // The scheme JSON goes through FpmSerializeUtil, while the subject configs go through
        // SerializationUtils. The scheme name comes from a separate field, not from the JSON.
        innerRuleSubjectConfig.setScheme(getMatchSchemeFormJson(schemeJson));
        String schemeName = dynamicObject.getString("entry_offset_scheme");
        innerRuleSubjectConfig.setSchemeName(schemeName);
        return innerRuleSubjectConfig;
    }

    private AccurateMatchScheme getMatchSchemeFormJson(String schemeJson) {
        // Null or empty JSON means no scheme is configured, and null is returned.
        if (StringUtils.isEmpty(schemeJson)) {
            return null;
        }

        AccurateMatchScheme scheme = FpmSerializeUtil.deserialize(schemeJson, AccurateMatchScheme.class);
        return scheme;
    }

    private List<InnerRuleSubjectConfig.SubjectOrder> getSubjectOrderFromJson(String configJson) {
        if (StringUtils.isEmpty(configJson)) {
            // The empty result is the shared immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        // The parsed config must contain a subject list. Each subject becomes one SubjectOrder
        // carrying its id, seq and parent id, in JSON order. Seq is copied as stored, not
        // renumbered.
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList = new ArrayList<>(subjectList.size());
        for (SubjectCancelConfig.Subject subject : subjectList) {
            InnerRuleSubjectConfig.SubjectOrder subjectOrder = new InnerRuleSubjectConfig.SubjectOrder();
            subjectOrder.setSubjectId(subject.getId());
            subjectOrder.setSeq(subject.getSeq());
            subjectOrderList.add(subjectOrder);
            subjectOrder.setParentId(subject.getParentId());
        }
        return subjectOrderList;
    }


}
