/*
 * Imports internal cancel rule templates into a new body system. Each clone is registered with a
 * reset number and loses currencies that have no mapped member. Its applicable-org entries are
 * then cleared before the base property reset. The overridden doReset also rewrites the inbound
 * and outbound subject config JSON, so that the system id and every subject id and parent id point
 * at imported records.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 内部抵消规则模板导入节点
 */
public class InnerCancelRuleImportHandlerImpl extends AbstractBodySystemImportHandler {

    public InnerCancelRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_internalcancelrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);

        removeCurrencyIfNotExists(clone);
        clearApplyOrgEntry(clone);
        resetProp(clone);
    }

    /**
     * Empties apply_entryentity so that no source organizations carry over. A null or empty
     * collection is left alone.
     */
    private void clearApplyOrgEntry(DynamicObject clone) {
        //适用编报单元（适用组织）
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("apply_entryentity");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }

        dynamicObjectCollection.clear();
    }

    @Override
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        // The base reset runs for every property. Only the two config tag fields get the extra
        // JSON remapping below.
        super.doReset(restDy, dataEntityProperty);
        //内部抵消科目配置（转入、转出都要更新）
        if (!Objects.equals("entry_inconfigreal_tag", dataEntityProperty.getName())
                && !Objects.equals("entry_outconfigreal_tag", dataEntityProperty.getName())) {
            return;
        }

        String configJson = restDy.getString(dataEntityProperty);

        // An empty config string needs no remapping and is kept unchanged.
        if (StringUtils.isEmpty(configJson)) {
            return;
        }

        // The JSON is parsed into a SubjectCancelConfig, its ids are swapped through the id pools,
        // and the result is written back as JSON.
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);

        subjectCancelConfig.setBodySysId(bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(subjectCancelConfig.getBodySysId()));

        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();

        // For each subject, both the parent id and its own id are translated through the
        // fpm_membersubject pool.
        for (SubjectCancelConfig.Subject subject : subjectList) {
            subject.setParentId(bodySystemImportIdPool.getIdPool("fpm_membersubject").getId(subject.getParentId()));
            subject.setId(bodySystemImportIdPool.getIdPool("fpm_membersubject").getId(subject.getId()));
        }

        dataEntityProperty.setValueFast(restDy, SerializationUtils.toJsonString(subjectCancelConfig));
    }

    private void removeCurrencyIfNotExists(DynamicObject clone) {
        //适用币别
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("applycurrency");

        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            //移除全部不存在的币别
            dynamicObjectCollection.removeIf(dy -> EmptyUtil.isEmpty(bodySystemImportIdPool.getIdPool("fpm_member").getId(getId(dy.getDynamicObject("fbasedataid")))));
        }
    }


}
