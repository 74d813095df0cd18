/*
 * Imports plan templates into a body system. beforeHandler orders them by weight, and skip drops
 * templates that are disabled or whose currencies or report types have no counterpart in the
 * import. doHandler registers each clone with a reset number, clears its user, prunes currency
 * members that were not imported, narrows org member scopes to the system's duty report org, and
 * then resets properties. Dimension lookups translate an entry's old dimension id through an id
 * pool and compare the new dimension's number. doReset remaps "dim" ids and formulas, and
 * isClearProp keeps the effective date.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public class TemplateImportHandlerImpl extends AbstractBodySystemImportHandler {

    /**
     * Used by skip to log why a template is skipped or kept.
     */
    private final static Log logger = LogFactory.getLog(TemplateImportHandlerImpl.class);

    public TemplateImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_template";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        // The pruning and org steps run before resetProp because their lookups read the entries'
        // dimension references as old ids.
        registerAndResetNumber(getId(originalDy), clone);
        // 清理用户
        cleanProp(clone, "user");
        // 删除在导入体系中不存在的币种成员
        this.removeCurrencyIfNotExists(clone);
        // 清理并设置编报机构成员
        this.clearAndSetDutyReportOrgIfNeed(clone);
        // 重新设置属性值
        resetProp(clone);
    }

    /**
     * <h2> 清理并设置模板中机构维度的成员 </h2>
     *
     **/
    private void clearAndSetDutyReportOrgIfNeed(DynamicObject clone) {
        // 对模板的行维度和列维度条模板成员进行处理，
        this.clearAndSetDutyReportOrgForDimSetEntry(clone);
        // 对维度的扩展维度取数范围进行处理
        this.clearAndSetDutyReportOrgForLayoutEntry(clone);
    }

    /**
     * <h2> 处理布局分录中机构维度的展开成员 </h2>
     * @param clone:
     **/
    private void clearAndSetDutyReportOrgForLayoutEntry(DynamicObject clone) {
        // Takes the first layout entry whose dimension, once mapped, has the org number. Entries
        // whose dimension was not imported never match, and later org entries are ignored.
        Optional<DynamicObject> first = clone.getDynamicObjectCollection("layoutentry").stream()
                .filter(dy -> {
                    DynamicObject oldDimension = dy.getDynamicObject("layoutdim");
                    DynamicObject newDimension = bodySystemImportIdPool.dimension()
                            .getDynamicObjectByOldId(getId(oldDimension));
                    if (Objects.isNull(newDimension)) {
                        return false;
                    }
                    return Objects.equals(newDimension.getString("number"), DimensionType.ORG.getNumber());
                }).findFirst();
        // A template without an org layout entry keeps its expand members untouched.
        if (!first.isPresent()) {
            return;
        }
        DynamicObject dynamicObject = first.get();
        DynamicObjectCollection reportOrgExpandScopes = dynamicObject.getDynamicObjectCollection("expandmember");
        this.clearAndSetForDc(clone, reportOrgExpandScopes);
    }

    /**
     * <h2> 只保留一行机构成员，并替换为导入体系中的编报机构成员 </h2>
     * @param clone:
     * @param reportOrgScopes:
     **/
    private void clearAndSetForDc(DynamicObject clone,
                                  DynamicObjectCollection reportOrgScopes) {
        // Null or empty scopes are left alone.
        if (EmptyUtil.isEmpty(reportOrgScopes)) {
            return;
        }
        // 只保留一行
        DynamicObject dynamicObject = reportOrgScopes.get(0);
        // Removes every row not equal to the first, so rows equal to it stay. For example, rows A,
        // B and C become just A.
        reportOrgScopes.removeIf(dy -> !Objects.equals(dynamicObject, dy));
        // 获取
        Long oldSystemId = getId(clone.getDynamicObject("model"));
        // The clone's model is an old system id. It is mapped to the new system, whose duty org
        // member the context supplies.
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(oldSystemId);
        Long dutyOrgMemberId = bodySysImportContext.getDutyOrgMemberId(newSystemId);
        // Without a duty org member for the system, even the kept row is removed and the scope
        // ends up empty.
        if (EmptyUtil.isEmpty(dutyOrgMemberId)) {
            // 说明压根没有设置默认机构，将其余删除
            reportOrgScopes.clear();
            return;
        }
        // 获取成员
        DynamicObject orgMember = bodySystemImportIdPool.getIdPool("fpm_member")
                .getDynamicObject(dutyOrgMemberId);
        // A duty org member with no entry in the member pool also empties the scope.
        if (EmptyUtil.isEmpty(orgMember)) {
            // 压根就没在导入的体系里面，将原来的成员清掉
            reportOrgScopes.clear();
            return;
        }
        // 将其余删除、然后对被保留的机构成员进行设置成员
        dynamicObject.set("fbasedataid", orgMember);
        dynamicObject.set("fbasedataid_id", getId(orgMember));
    }

    /**
     * <h2> 行列维度的机构成员要处理 </h2>
     * @param clone:
     **/
    private void clearAndSetDutyReportOrgForDimSetEntry(DynamicObject clone) {
        // Same search as for the layout entries, but on the dimension settings and through the
        // "fpm_dimension" pool.
        Optional<DynamicObject> first = clone.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(dy -> {
                    DynamicObject oldDimension = dy.getDynamicObject("dimbd");
                    DynamicObject newDimension = bodySystemImportIdPool.getIdPool("fpm_dimension")
                            .getDynamicObjectByOldId(getId(oldDimension));
                    if (Objects.isNull(newDimension)) {
                        return false;
                    }
                    return Objects.equals(newDimension.getString("number"), DimensionType.ORG.getNumber());
                }).findFirst();
        if (!first.isPresent()) {
            return;
        }
        // The template-member scope and the default filter are each narrowed on their own, and
        // both get the same duty member.
        DynamicObjectCollection configCurrencyScopes = first.get().getDynamicObjectCollection("plantemplatemember");
        this.clearAndSetForDc(clone, configCurrencyScopes);
        DynamicObjectCollection dynamicObjectCollection = first.get().getDynamicObjectCollection("defaultfilter");
        this.clearAndSetForDc(clone, dynamicObjectCollection);
    }

    /**
     * <h2> 对币种进行处理, 只需要处理 行维度与列维度的币种即可 </h2>
     * @param clone: 复制的目标元数据
     **/
    private void removeCurrencyIfNotExists(DynamicObject clone) {
        // A template-level currency row is dropped when the member pool has no new id for the
        // member it references.
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("currencymember");
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            // 删除在导入的体系里面不存在的币种成员
            dynamicObjectCollection.removeIf(dy -> {
                return EmptyUtil.isEmpty(bodySystemImportIdPool.getIdPool("fpm_member")
                        .getId(getId(dy.getDynamicObject("fbasedataid"))));
            });
        }

        // 处理行交叉维度
        Optional<DynamicObject> first = clone.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(Objects::nonNull).filter(dy -> {
                    DynamicObject oldDimension = dy.getDynamicObject("dimbd");
                    DynamicObject newDimension = bodySystemImportIdPool.getIdPool("fpm_dimension")
                            .getDynamicObjectByOldId(getId(oldDimension));
                    if (Objects.isNull(newDimension)) {
                        return false;
                    }
                    return Objects.equals(newDimension.getString("number"), DimensionType.CURRENCY.getNumber());
                }).findFirst();
        if (first.isPresent()) {
            DynamicObject dynamicObject = first.get();
            DynamicObjectCollection configCurrencyScopes = dynamicObject.getDynamicObjectCollection("plantemplatemember");
            if (EmptyUtil.isNoEmpty(configCurrencyScopes)) {
                // Rows whose member has no new id in the dim-member pool are removed.
                configCurrencyScopes.removeIf(dy -> {
                    Long id = getId(dy.getDynamicObject("fbasedataid"));
                    return EmptyUtil.isEmpty(bodySystemImportIdPool.dimMember().getId(id));
                });
            }
            DynamicObjectCollection defaultFilter = dynamicObject.getDynamicObjectCollection("defaultfilter");
            if (EmptyUtil.isNoEmpty(defaultFilter)) {
                defaultFilter.removeIf(dy -> {
                    Long id = getId(dy.getDynamicObject("fbasedataid"));
                    return EmptyUtil.isEmpty(bodySystemImportIdPool.dimMember().getId(id));
                });
            }
            // A default display member that was not imported is cleared instead of left pointing
            // at a missing member.
            DynamicObject defaultMember = dynamicObject.getDynamicObject("defaultdisplaymember");
            if (Objects.nonNull(defaultMember) && EmptyUtil.isEmpty(bodySystemImportIdPool.dimMember()
                    .getId(getId(defaultMember)))) {
                // 清空
                cleanProp(dynamicObject, "defaultdisplaymember");
            }
        }

        // 处理列交叉维度
        Optional<DynamicObject> layoutFirst = clone.getDynamicObjectCollection("layoutentry")
                .stream().filter(dy -> {
                    DynamicObject oldDimension = dy.getDynamicObject("layoutdim");
                    DynamicObject newDimension = bodySystemImportIdPool.getIdPool("fpm_dimension")
                            .getDynamicObjectByOldId(getId(oldDimension));
                    if (Objects.isNull(newDimension)) {
                        return false;
                    }
                    return Objects.equals(newDimension.getString("number"), DimensionType.CURRENCY.getNumber());
                }).findFirst();
        if (layoutFirst.isPresent()) {
            DynamicObjectCollection layoutCurrencyScopes = layoutFirst.get().getDynamicObjectCollection("expandmember");
            if (EmptyUtil.isNoEmpty(layoutCurrencyScopes)) {
                layoutCurrencyScopes.removeIf(dy -> {
                    Long id = getId(dy.getDynamicObject("fbasedataid"));
                    return EmptyUtil.isEmpty(bodySystemImportIdPool.dimMember().getId(id));
                });
            }
        }
    }

    /**
     * Returns true to skip the template. Checks run in order: disabled, then currencies, then
     * report types.
     */
    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // 如果未启用， 直接跳过
        if (!dynamicObject.getBoolean("enable")) {
            return true;
        }
        // 如果币种成员为空，只记录日志，不跳过
        DynamicObjectCollection currencyDc = dynamicObject.getDynamicObjectCollection("currencymember");
        // An empty currency scope is logged and the template is kept, so the report-type checks
        // below are not reached.
        if (EmptyUtil.isEmpty(currencyDc)) {
            logger.warn("模板：{}币种范围中的所有成员为空", dynamicObject.getString("name"));
            return false;
        }
        // Rows without a member are ignored, and ids with no counterpart in the member pool are
        // dropped. If none remain, the template is skipped.
        List<Long> currencyIds = currencyDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(cid -> bodySystemImportIdPool.getIdPool("fpm_member").getId((Long) cid))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(currencyIds)) {
            logger.info("模板：{}币种范围中的所有成员，在导入体系中找不到指定的币种。", dynamicObject.getString("name"));
            return true;
        }
        // 如果编报类型为空，那么不要了
        DynamicObjectCollection reportTypeDc = dynamicObject.getDynamicObjectCollection("reporttype");
        if (EmptyUtil.isEmpty(reportTypeDc)) {
            logger.info("模板：{}所有适用编报类型为空", dynamicObject.getString("name"));
            return true;
        }
        // 去判断编报类型是否在导入的体系里面
        Long oldSystemId = getId(dynamicObject.getDynamicObject("model"));
        // The template's model is mapped to the new system, whose applicable report types form the
        // set that every kept type must belong to.
        DynamicObject newSystemDy = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage")
                .getDynamicObjectByOldId(oldSystemId);
        Set<Long> systemReportTypeIds = newSystemDy.getDynamicObjectCollection("applyrereportentry")
                .stream().map(dy -> dy.getDynamicObject("rerporttype"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
        // Report type ids must map through the "fpm_orgreporttype" pool and fall in the system's
        // set. For example, types 10 and 11 mapping to 110 and nothing, with system set {110},
        // leave [110], so the template is kept.
        List<Long> reportTypeIds = reportTypeDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(cid -> bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId((Long) cid))
                .filter(EmptyUtil::isNoEmpty)
                .filter(systemReportTypeIds::contains)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportTypeIds)) {
            logger.info("模板：{}所有的适用编报类型，在导入体系中找不到对应的编报类型。",
                    dynamicObject.getString("name"));
            return true;
        }
        return false;
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        // A null or empty list is left as it is.
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        // 按照权重升序排序
        dynamicObjectList.sort(Comparator.comparing(this::getIndex));
    }

    /**
     * <h2> 获取模板排序权重 </h2>
     * 分析模板为 -10，统计模板为 -9，
     * 主表为 1，其余为 -1
     * @param dynamicObject: 模板
     **/
    private int getIndex(DynamicObject dynamicObject) {
        // The use is checked before "ismaintable", so an analysis or statistic template never gets
        // the main-table weight.
        String templateUse = dynamicObject.getString("templateuses");
        if (Objects.equals(templateUse, TemplateUsesEnum.ANALYSIS.getValue())) {
            return -10;
        }
        if (Objects.equals(templateUse, TemplateUsesEnum.STATISTIC.getValue())) {
            return -9;
        }
        return dynamicObject.getBoolean("ismaintable") ? 1 : -1;
    }

    @Override
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        // The base reset runs first, and then the dimension and formula values are replaced.
        super.doReset(restDy, dataEntityProperty);
        // 对科目、成员、变量取数范围的值进行替换
        if (Objects.equals("dim", dataEntityProperty.getName())) {
            String type = restDy.getString("dimbdtype");
            Long id = bodySystemImportIdPool.getIdPool(type).getId((Long) dataEntityProperty.getValue(restDy));
            dataEntityProperty.setValueFast(restDy, id);
        }
        // Formulas are remapped against the subject pool, and an empty formula is left unchanged.
        if (Objects.equals(dataEntityProperty.getName(), "formula")) {
            String oldFormula = restDy.getString(dataEntityProperty);
            if (EmptyUtil.isEmpty(oldFormula)) {
                return;
            }
            dataEntityProperty.setValueFast(restDy, getNewFormulaValue(oldFormula, "fpm_membersubject"));
        }
    }

    @Override
    protected boolean isClearProp(IDataEntityProperty dataEntityProperty) {
        // 生效日期不清空
        if (Objects.equals(dataEntityProperty.getName(), "effectivedate")) {
            return false;
        }
        return super.isClearProp(dataEntityProperty);
    }
}
