/*
 * Turns one subject-tree entry row of a control strategy into a ControlStrategyDetail. convert
 * copies the subject's id, number, name and flow, the parent subject's id, and the row's control
 * intensity, coefficient and detail-control flag. getDetailControlBasis then parses the stored
 * basis string and types each id with a single query on fpm_dimension. Ids found there take the
 * type named by their basedata, and every other id is treated as a detail dimension.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;

/**
 * @description 控制策略明细(科目树节点)转换器
 */
public class ControlStrategyDetailConverter implements Converter<ControlStrategyDetail> {

    /**
     * Maps one row of the strategy's subject tree; the subject reference must be set. The parent
     * id is the subject of the parent row, so the tree can be walked by subject id.
     */
    @Override
    public ControlStrategyDetail convert(DynamicObject dynamicObject) {
        ControlStrategyDetail detail = new ControlStrategyDetail();
        DynamicObject subject = dynamicObject.getDynamicObject("entry_subject");
        detail.setSubjectId((Long) subject.getPkValue());
        detail.setSubjectNumber(subject.getString("number"));
        detail.setSubjectName(subject.getString("name"));
        detail.setSubjectFlow(ITypeEnum.getByNumber(subject.getString("flow"), SubjectFlowType.class));
        DynamicObject parentSubject = subject.getDynamicObject("parent");
        // Root subjects have no parent, so they get 0L as parent id rather than null.
        detail.setParentId(parentSubject == null ? 0L : (Long) parentSubject.getPkValue());
        detail.setControlIntensity(ITypeEnum.getByNumber(dynamicObject.getString("entry_controlintensity"), ControlIntensityType.class));
        detail.setControlCoefficient(dynamicObject.getBigDecimal("entry_controlcoefficient"));
        detail.setDetailControl(dynamicObject.getBoolean("entry_detailcontrol"));
        detail.setDetailControlBasisList(getDetailControlBasis(dynamicObject.getString("entry_detailcontrolbasis")));
        return detail;
    }

    /**
     * The basis is a comma-separated list of ids: main dimensions (fpm_dimension, typed by their
     * basedata) or detail dimensions (entries of fpm_detailplanfields).
     */
    private List<ControlStrategyDetail.DetailControlBasis> getDetailControlBasis(String basisStr) {
        if (StringUtils.isEmpty(basisStr)) {
            return Collections.emptyList();
        }
        // Empty pieces left by doubled or trailing commas are dropped before trimming; for example
        // "11, 22," gives [11, 22]. A piece that is not a number throws NumberFormatException.
        List<Long> ids = Arrays.stream(basisStr.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .map(Long::valueOf)
                .collect(Collectors.toList());
        // All ids are fetched in one query. The id list keeps its order and any duplicates, and
        // the returned basis list follows that order.
        DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,basedata",
                new QFilter[]{new QFilter("id", "in", ids)});
        // The merge function keeps the first basedata when an id comes back more than once, so
        // toMap does not throw on duplicate keys.
        Map<Long, String> dimTypeMap = dimColl.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("basedata"), (a, b) -> a));
        return ids.stream().map(id -> {
            ControlStrategyDetail.DetailControlBasis basis = new ControlStrategyDetail.DetailControlBasis();
            basis.setDimensionId(id);
            // An id missing from fpm_dimension falls back to DETAILDIM; for example, with ids [5,
            // 9] and only 5 found, 9 becomes a detail dimension.
            basis.setDimensionType(dimTypeMap.containsKey(id)
                    ? DimensionType.getDimsionByNumber(dimTypeMap.get(id)) : DimensionType.DETAILDIM);
            return basis;
        }).collect(Collectors.toList());
    }
}
