/*
 * Builds a VerifyReport from a stored report record. The org, period and template ids are read
 * from the record. The org and period members are fetched together in one cached fpm_member
 * lookup, and the template type comes from the cached fpm_template. The ids are always copied onto
 * the new sub-objects, while names and the period type stay null when a cached lookup returns
 * nothing.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Holds no state, so one instance can convert any number of records.
 */
public class VerifyReportConverter implements IConverter<VerifyReport, DynamicObject> {

    @Override
    public VerifyReport convert(DynamicObject reportObj) {

        long reportOrgId = reportObj.getLong("reportorg.id");
        long periodId = reportObj.getLong("reportperiod.id");
        long templetId = reportObj.getLong("template.id");
        // The org and period ids share a single query, and each member is then picked out of the
        // returned map by its own id. Only id, name and reporttype.id are loaded, so no other
        // member field is available here.
        Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", "id,name,reporttype.id",
                new QFilter("id", "in", Arrays.asList(reportOrgId, periodId)).toArray());
        DynamicObject templateObj = TmcDataServiceHelper.loadSingleFromCache(templetId, "fpm_template",
                "id,templatetype");

        VerifyReport report = new VerifyReport();
        report.setId(reportObj.getLong("id"));
        report.setNumber(reportObj.getString("billno"));
        report.setSystemId(reportObj.getLong("bodysys.id"));

        ReportTemplate template = new ReportTemplate();
        template.setId(templetId);
        // If the template record is missing, the type stays null instead of failing, and the
        // template still carries the id from the report.
        template.setTemplateType(templateObj != null ? TemplateType.getByNumber(templateObj.getString("templatetype")) : null);
        report.setTemplate(template);

        OrgMember orgMember = new OrgMember();
        orgMember.setId(reportOrgId);
        DynamicObject reportOrg = memberMap.get(reportOrgId);
        orgMember.setName(reportOrg != null ? reportOrg.getString("name") : null);
        report.setOrgMember(orgMember);

        PeriodMember periodMember = new PeriodMember();
        DynamicObject period = memberMap.get(periodId);
        periodMember.setId(periodId);
        periodMember.setName(period != null ? period.getString("name") : null);
        // The period type id comes from the period member's reporttype and stays null when that
        // member was not found.
        periodMember.setPeriodTypeId(period != null ? period.getLong("reporttype.id") : null);
        report.setPeriodMember(periodMember);

        report.setInitflag(reportObj.getBoolean("initflag"));
        return report;
    }

}
