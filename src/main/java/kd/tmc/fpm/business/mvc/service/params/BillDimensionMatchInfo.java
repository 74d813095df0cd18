package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;

/**
 * Dimension match info of a bill: the values of the bill fields that the match rule maps make up a
 * sign; control params with the same sign match the same report data.
 */
public class BillDimensionMatchInfo implements Serializable {

    private final BillBizInfo billBizInfo;

    private final BillMatchRule matchRule;

    /**
     * Dimensions left out of matching
     */
    private final Set<Long> skipDimIds = new HashSet<>(4);

    public BillDimensionMatchInfo(BillBizInfo billBizInfo, BillMatchRule matchRule) {
        this.billBizInfo = billBizInfo;
        this.matchRule = matchRule;
    }

    /**
     * Takes effect on the next getSign call, since the sign is built afresh each time.
     */
    public void addSkipDimId(Long dimId) {
        skipDimIds.add(dimId);
    }

    /**
     * The sign joins the system and match rule with, in dimension order, the values of the bill
     * fields mapped to each dimension that takes part in matching, e.g. "1#2#10=a,b#11=c,".
     */
    public String getSign() {
        Map<String, Object> bizPropMap = new HashMap<>(16);
        List<BizProps> bizProps = billBizInfo.getBizProps();
        for (BizProps bizProp : bizProps) {
            // When the bill has a field twice, the first value is kept.
            bizPropMap.putIfAbsent(bizProp.getBizProp(), bizProp.getValue());
        }
        StringJoiner sign = new StringJoiner("#");
        sign.add(String.valueOf(matchRule.getSystemId()));
        sign.add(String.valueOf(matchRule.getId()));
        // Sorting by dimension id makes the sign independent of mapping order. Null mappings and
        // skipped dimensions add no part. A field missing from the bill shows as "null". Without
        // an assist field the part ends in a bare ",", e.g. "11=c,".
        matchRule.getMappings().stream()
                .filter(Objects::nonNull)
                .filter(mapping -> !skipDimIds.contains(mapping.getDimId()))
                .sorted(Comparator.comparing(MatchMapping::getDimId))
                .forEach(mapping -> sign.add(mapping.getDimId() + "=" + bizPropMap.get(mapping.getBizProp())
                        + "," + (mapping.getAssistBizProp() == null ? "" : bizPropMap.get(mapping.getAssistBizProp()))));
        return sign.toString();
    }
}
