package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * Decides how a dimension index tree is built: the groups of dimensions, the members of each
 * dimension, and which members are summary nodes.
 */
public interface IndexTreeGenerateStrategy {

    /**
     * Dimension groups in the order the tree is built, each group one level of the tree.
     */
    List<List<DimensionInfo>> getDimensionGroupList();

    /**
     * Members of the given dimension that become nodes of the tree.
     */
    List<MemberInfo> getDimMemberList(DimensionInfo dimension);

    /**
     * Whether summary nodes keep references to the nodes summed into them.
     */
    boolean buildSummaryReference();

    /**
     * Asked once for each member after getDimMemberList returns. The answer is stored on the
     * member.
     */
    boolean isSummaryNode(MemberInfo memberInfo);
}
