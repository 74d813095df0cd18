/*
 * Imports report check rules into a new body system. Each clone is registered with a reset number,
 * then its entry member scopes are adjusted. Currency members with no mapped member are dropped,
 * and the organization scope is cut down to the single member for the new system's duty
 * organization. The base property reset follows. doReset then rewrites the two dimension-value
 * JSON fields so that every dimension and member id refers to imported records. It relies on
 * mappings already held in the fpm_bodysysmanage, fpm_dimension and fpm_member pools.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

/**
 * Fills the abstract body-system handler for the fpm_reportcheckrule entity.
 */
public class ReportCheckRuleImportHandlerImpl extends AbstractBodySystemImportHandler {


    public ReportCheckRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_reportcheckrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);
        //重设适用组织
        resetMemberScopeIfNeed(clone);
        resetProp(clone);
    }


    @Override
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        // The base reset runs for every property. Only the two dimension-value tag fields get the
        // JSON remapping.
        super.doReset(restDy, dataEntityProperty);
        //校验类型时才需要处理
        if (!Objects.equals(dataEntityProperty.getName(), "checkeddimensionvalue_tag")
                && !Objects.equals(dataEntityProperty.getName(), "checkdimensionvalue_tag")) {
            return;
        }

        String jsonString = restDy.getString(dataEntityProperty);

        if (EmptyUtil.isEmpty(jsonString)) {
            return;
        }

        // The JSON holds a list of dimensions, each with member parameters. A null parse result
        // leaves the field untouched.
        List<ReportVerifyRuleDimension> reportVerifyRuleDimensionList = SerializationUtils.fromJsonStringToList(jsonString, ReportVerifyRuleDimension.class);

        if (Objects.isNull(reportVerifyRuleDimensionList)) {
            return;
        }

        for (ReportVerifyRuleDimension reportVerifyRuleDimension : reportVerifyRuleDimensionList) {
            // The rule dimension id and each member's dimension id are remapped through
            // fpm_dimension. Member ids are remapped through fpm_member.
            reportVerifyRuleDimension.setDimensionId(bodySystemImportIdPool.getIdPool("fpm_dimension")
                    .getId(reportVerifyRuleDimension.getDimensionId()));
            List<ReportVerifyRuleDimensionMember> memberParams = reportVerifyRuleDimension.getMemberParams();

            // A dimension with no member parameters only has its own id remapped.
            if (EmptyUtil.isNoEmpty(memberParams)) {
                for (ReportVerifyRuleDimensionMember member : memberParams) {
                    member.setDimensionMemberId(bodySystemImportIdPool.getIdPool("fpm_member")
                            .getId(member.getDimensionMemberId()));
                    member.setDimensionId(bodySystemImportIdPool.getIdPool("fpm_dimension")
                            .getId(member.getDimensionId()));
                }
            }
        }
        // Writes the remapped list back over the original JSON value.
        dataEntityProperty.setValueFast(restDy, SerializationUtils.toJsonString(reportVerifyRuleDimensionList));
    }


    private void resetMemberScopeIfNeed(DynamicObject clone) {
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }

        // The chain runs from the old bodysysmanage id to the new system id, and then to that
        // system's duty-org member id held by the import context.
        Long oldSystemId = getId(clone.getDynamicObject("bodysysmanage"));
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(oldSystemId);
        //币别移除不存在的成员，组织设置为体系所属组织对应的成员
        Long dutyOrgMemberId = bodySysImportContext.getDutyOrgMemberId(newSystemId);

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObjectCollection dc = dynamicObject.getDynamicObjectCollection("mulmembers");

            // Rows without members have nothing to adjust.
            if (EmptyUtil.isEmpty(dc)) {
                continue;
            }

            DynamicObject dimensionDy = dynamicObject.getDynamicObject("dimension");
            String number = dimensionDy.getString("number");

            // Rows are handled by dimension number. Currency rows are filtered and organization
            // rows are replaced. Rows of any other dimension are left unchanged.
            if (Objects.equals(number, DimensionType.CURRENCY.getNumber())) {
                dc.removeIf(dy -> EmptyUtil.isEmpty(bodySystemImportIdPool.getIdPool("fpm_member").getId(getId(dy.getDynamicObject("fbasedataid")))));
            } else if (Objects.equals(number, DimensionType.ORG.getNumber())) {
                //组织替换为当前体系的所属组织
                DynamicObject memberDy = dc.get(0);

                // Every row not equal to the kept one is removed.
                dc.removeIf(dy -> !Objects.equals(dy, memberDy));

                // Fetches the duty-org member from the fpm_member pool by the id taken from the
                // context.
                DynamicObject dutyOrgMember = bodySystemImportIdPool.getIdPool("fpm_member").getDynamicObject(dutyOrgMemberId);

                memberDy.set("fbasedataid", dutyOrgMember);
                // Both the reference and its _id field are set, so the two stay consistent.
                memberDy.set("fbasedataid_id", getId(dutyOrgMember));
            }
        }
    }
}
