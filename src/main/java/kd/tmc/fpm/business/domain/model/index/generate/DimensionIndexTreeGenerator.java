/*
 * Turns a strategy's answers into the two inputs of a DimensionIndexTree: a flat dimension list in
 * group order and, for each dimension id, a map of every member of its member tree by member id.
 * build asks the strategy for the groups, then for each new dimension's members, sets each
 * member's summary flag through the strategy as it indexes it, and finally passes the strategy's
 * summary reference choice to the tree.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;

/**
 * Builds a dimension index tree from the dimensions and members a strategy gives.
 */
public class DimensionIndexTreeGenerator {

    private final IndexTreeGenerateStrategy strategy;

    public DimensionIndexTreeGenerator(IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
    }

    public DimensionIndexTree build() {
        List<DimensionInfo> dimensionList = new ArrayList<>();
        Map<Long, Map<Long, MemberInfo>> dimMemberMap = new LinkedHashMap<>();
        for (List<DimensionInfo> group : strategy.getDimensionGroupList()) {
            for (DimensionInfo dimensionInfo : group) {
                // A dimension id met again, in the same or a later group, is skipped, so its first
                // occurrence fixes both its place in the key order and its member map.
                if (dimMemberMap.containsKey(dimensionInfo.getDimensionId())) {
                    continue;
                }
                Map<Long, MemberInfo> members = new LinkedHashMap<>();
                indexMembers(strategy.getDimMemberList(dimensionInfo), members);
                dimensionList.add(dimensionInfo);
                dimMemberMap.put(dimensionInfo.getDimensionId(), members);
            }
        }
        return new DimensionIndexTree(dimensionList, dimMemberMap, strategy.buildSummaryReference());
    }

    private void indexMembers(List<MemberInfo> memberList, Map<Long, MemberInfo> members) {
        for (MemberInfo member : memberList) {
            member.setSummary(strategy.isSummaryNode(member));
            // The walk puts a parent before its children; when a member id repeats, the first
            // member met stays in the map, though the summary flag is set on every copy.
            members.putIfAbsent(member.getMemberId(), member);
            if (member.getChildren() != null) {
                indexMembers(member.getChildren(), members);
            }
        }
    }
}
