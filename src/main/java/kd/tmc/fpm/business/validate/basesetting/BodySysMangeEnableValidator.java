/*
 * Blocks enabling a body system when any of its organization members is already used by another
 * enabled system. The validator loads the system's own ORG-dimension members, leaving out the
 * default numbers. It then finds members of other systems with the same numbers and groups them by
 * owning system. It loads those systems and adds one error for each enabled one, naming the shared
 * organizations and that system. When the system has no organizations to compare, or no other
 * system shares them, no error is added.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * <p>体系启用校验器</p>
 * <p>体系内的组织不允许重复</p>
 *
 */
public class BodySysMangeEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Member numbers left out of the clash check, so these shared default entries never cause an
     * error.
     */
    private static final String[] DEFAULTORGINFO = new String[]{"Org","OrgNone"};


    @Override
    public List<String> getSelector() {
        // Extends the base selector so the report-type entry and its type reference are loaded
        // with each entity.
        List<String> selector = super.getSelector();
        selector.add("applyrereportentry");
        selector.add("applyrereportentry.rerporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dyObj = extendedDataEntity.getDataEntity();
            Object id = dyObj.get("id");

            // Only members of the system being enabled, of the ORG dimension type, and not
            // numbered as one of the defaults are read.
            DynamicObject[] currOrgMemberArr = TmcDataServiceHelper.load("fpm_orgmember",
                    "id,number",
                    new QFilter[]{
                            new QFilter("bodysystem", "=", id),
                            new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()),
                            new QFilter("number", "not in", DEFAULTORGINFO)
                    });
            // With no such members there is nothing to compare, so the entity passes.
            if (currOrgMemberArr.length>0){
                List<QFilter> qFilterList = new ArrayList<>(1);
                List<Object> orgNumberList = Stream.of(currOrgMemberArr).map(e -> e.get("number")).collect(Collectors.toList());
                qFilterList.add(new QFilter("bodysystem", "!=", id));
                // Matches by number alone against members of every other system, reading the
                // owning system and the display name used in the message.
                qFilterList.add(new QFilter("number", "in", orgNumberList));
                DynamicObject[] orgMemberArr = TmcDataServiceHelper.load("fpm_orgmember", "bodysystem,number,name", qFilterList.toArray(new QFilter[0]));
                if (orgMemberArr.length>0){
                    // Groups the clashes by owning system id and drops members with no system. For
                    // example, numbers A and B found in systems 10 and 11 give keys 10 and 11.
                    Map<Object, List<DynamicObject>> modelNumberMap = Stream.of(orgMemberArr)
                            .filter(i->i.get("bodysystem.id")!=null).collect(Collectors.groupingBy(i -> i.get("bodysystem.id")));

                    Set<Object> keySet = modelNumberMap.keySet();
                    // Loads the full system records for those ids so their enable flag and name
                    // can be read.
                    DynamicObject[] modelDataArr = TmcDataServiceHelper.load(keySet.toArray(),
                            MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                    for (DynamicObject modelData : modelDataArr) {
                        // Disabled systems may share organizations; only enabled ones produce an
                        // error.
                        if (modelData.getBoolean("enable")){
                            // Map keys come from get("bodysystem.id"), so the lookup uses the id
                            // value as it is (a String of it never matches a long key).
                            List<DynamicObject> orgNumberDataList = modelNumberMap.get(modelData.get("id"));
                            List<String> orgNameList = orgNumberDataList.stream().map(e -> e.getString("name")).collect(Collectors.toList());
                            // Adds one error per enabled clashing system, with the clashing
                            // organization names joined by commas.
                            this.addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("体系启用失败。原因：体系内编报组织“%1$s”已被可用状态下的%2$s关联引用。","BodySysMangeEnableValidator_0","tmc-fpm-business",new Object[0]),String.join(",",orgNameList),modelData.get("name")));
                        }
                    }
                }
            }
        }
    }


}
