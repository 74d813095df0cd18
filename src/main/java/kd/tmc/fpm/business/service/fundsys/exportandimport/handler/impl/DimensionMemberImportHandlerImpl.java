/*
 * Imports dimension members ("fpm_member") of a body system. beforeHandler loads "bd_currency"
 * records whose numbers match incoming currency-dimension members. skip drops members of unknown
 * type, org, period and metric members, currency members with no matching currency, and the member
 * for the target system's default currency. doHandler registers clones and sets sourceid to the
 * matched currency's id for currency members, or 0 otherwise. afterHandler maps incoming
 * default-currency members to the currency member already present in the target system.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;

public class DimensionMemberImportHandlerImpl extends AbstractBodySystemImportHandler {
    /**
     * Currency records keyed by number; rebuilt on each non-empty beforeHandler call.
     */
    private DynamicObjectMapper dynamicObjectMapper;

    public DimensionMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_member";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(this.getId(originalDy), clone);
        setOrCleanBaseData(clone);
        resetProp(clone);
    }

    private void setOrCleanBaseData(DynamicObject clone) {
        String dimType = clone.getString("dimtype");
        if (Objects.equals(dimType, DimensionType.CURRENCY.getNumber())) {
            String currencyNumber = clone.getString("number");
            // No null check here; skip returns true for currency members that have no matching
            // currency.
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(currencyNumber);
            clone.set("sourceid", mapperObjectHolder.getId());
        } else {
            clone.set("sourceid", 0L);
        }
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        // Collects the numbers of incoming currency members; an empty list still builds a mapper,
        // just with an empty "in" filter.
        List<DynamicObject> currencyDimList = dynamicObjectList.stream().filter(dy -> Objects.equals(dy.getString("dimtype"), DimensionType.CURRENCY.getNumber())).collect(Collectors.toList());
        List<String> currencyNumberList = currencyDimList.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        this.dynamicObjectMapper = new DynamicObjectMapper(dy -> dy.getString("number"));
        //币种
        this.dynamicObjectMapper.init("bd_currency", new QFilter("number", "in", currencyNumberList));
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        String dimType = dynamicObject.getString("dimtype");
        DimensionType dimensionType = DimensionType.getDimsionByNumber(dimType);
        if (Objects.isNull(dimensionType)) {
            return true;
        }
        // Org and period members are always excluded from this import.
        if (dimensionType.isOrgDim() || dimensionType.isPeriodDim()) {
            return true;
        }
        //度量值不导入
        if (dimensionType.isMetric()) {
            return true;
        }
        if (dimensionType.isCurrencyDim()) {
            String currencyNumber = dynamicObject.getString("number");
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(currencyNumber);
            if (Objects.isNull(mapperObjectHolder)) {
                return true;
            }
            //增量体系的默认币种无需导入
            long oldSystemId = dynamicObject.getDynamicObject("bodysystem").getLong("id");
            DynamicObject systemDy = this.bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getDynamicObjectByOldId(oldSystemId);
            DynamicObject currencyDy = systemDy.getDynamicObject("currency");
            if (Objects.equals(mapperObjectHolder.getMapperKey(), currencyDy.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        super.afterHandler(dynamicObjectList);
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        // The first record's system is taken as the system for the whole list.
        long oldSystemId = dynamicObjectList.get(0).getDynamicObject("bodysystem").getLong("id");
        DynamicObject systemDy = this.bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getDynamicObjectByOldId(oldSystemId);
        DynamicObject currencyDy = systemDy.getDynamicObject("currency");
        // Matches the target system's existing currency member by dimension type, system id,
        // number and sourceid equal to the default currency's id; only the first key returned is
        // loaded.
        QFilter qFilter = new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber())
                .and(new QFilter("bodysystem", "=", this.getId(systemDy)))
                .and(new QFilter("number", "=", currencyDy.getString("number")))
                .and(new QFilter("sourceid", "=", currencyDy.getLong("id")));
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{qFilter}, null, 1);
        // No such member means no incoming record is remapped.
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        DynamicObject currencyDimMemberDy = TmcDataServiceHelper.loadSingle(list.get(0), "fpm_member");
        //默认币种映射到已有的币种成员
        for (DynamicObject dynamicObject : dynamicObjectList) {
            if (!Objects.equals(dynamicObject.getString("dimtype"), DimensionType.CURRENCY.getNumber())) {
                continue;
            }
            String key = dynamicObject.getString("number");
            // Only members whose number equals the default currency's number are registered
            // against the existing member.
            if (Objects.equals(key, currencyDy.getString("number"))) {
                this.getIdPool().registerNewIdExists(this.getId(dynamicObject), currencyDimMemberDy);
            }
        }
    }

}
