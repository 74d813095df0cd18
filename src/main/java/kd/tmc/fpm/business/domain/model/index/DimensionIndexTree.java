package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Index of data by dimension member combination. The tree knows its dimensions and the members
 * each may take; a node for a combination is made the first time it is asked for. A combination
 * with a dimension missing or a member out of scope has no node.
 */
public class DimensionIndexTree implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<DimensionInfo> dimensionList;
    private final Map<Long, Map<Long, MemberInfo>> dimMemberMap;
    private final boolean buildSummaryReference;
    /**
     * Lists compare by content, so an equal list of member ids finds the same node. A list must
     * not change after it is put here.
     */
    private final Map<List<Long>, TreeNode> nodeMap = new HashMap<>();

    /**
     * @param dimMemberMap for each dimension id in tree order, its members by member id
     * @param buildSummaryReference whether a summary node refers to the nodes of its children
     */
    public DimensionIndexTree(List<DimensionInfo> dimensionList, Map<Long, Map<Long, MemberInfo>> dimMemberMap,
                              boolean buildSummaryReference) {
        // The maps are kept, not copied. Every dimension in the list needs an entry in
        // dimMemberMap, because find and getNode look it up without a null check.
        this.dimensionList = dimensionList;
        this.dimMemberMap = dimMemberMap;
        this.buildSummaryReference = buildSummaryReference;
    }

    /**
     * The node of the combination; dimensions of the bean that the tree does not hold are ignored.
     *
     * @return the node, or null when the combination is not in the tree
     */
    public TreeNode find(DimensionInfoBean dimensionInfoBean) {
        if (dimensionInfoBean == null) {
            return null;
        }
        // One member id per tree dimension, in dimensionList order. This order is the only thing
        // that makes two keys equal.
        List<Long> key = new ArrayList<>(dimensionList.size());
        for (DimensionInfo dimensionInfo : dimensionList) {
            Object member = dimensionInfoBean.getMemberByDimensionId(dimensionInfo.getDimensionId());
            if (member == null) {
                return null;
            }
            // The member is read through its string form. A member that does not parse as a number
            // throws NumberFormatException.
            Long memberId = Long.valueOf(member.toString());
            // A member outside the tree's scope gives null rather than a new node. This keeps
            // nodes to known combinations.
            if (!dimMemberMap.get(dimensionInfo.getDimensionId()).containsKey(memberId)) {
                return null;
            }
            key.add(memberId);
        }
        return getNode(key);
    }

    /**
     * Makes a node the first time its key is asked for, then returns the same node on every later
     * call.
     */
    private TreeNode getNode(List<Long> key) {
        TreeNode node = nodeMap.get(key);
        if (node != null) {
            return node;
        }
        List<Long> dimIdList = new ArrayList<>(dimensionList.size());
        boolean virtual = false;
        for (int i = 0; i < dimensionList.size(); i++) {
            Long dimId = dimensionList.get(i).getDimensionId();
            dimIdList.add(dimId);
            // A node is virtual as soon as any one of its members is virtual.
            virtual |= dimMemberMap.get(dimId).get(key.get(i)).isVirtual();
        }
        // The bean gets its own copy of the key, so it never shares the list that is used as the
        // map key.
        node = new TreeNode(new DimensionInfoBean(dimIdList, new ArrayList<>(key)), virtual);
        // The node is stored before its references are built. A combination reached again through
        // those references then returns this node instead of making a second one.
        nodeMap.put(key, node);
        // The child nodes are made recursively here, so asking for a summary node makes the nodes
        // of its whole subtree.
        if (buildSummaryReference) {
            addSummaryReference(node, key);
        }
        return node;
    }

    /**
     * A node whose member of some dimension is a summary member refers to the nodes of that
     * member's children, the other members kept.
     */
    private void addSummaryReference(TreeNode node, List<Long> key) {
        for (int i = 0; i < dimensionList.size(); i++) {
            Map<Long, MemberInfo> members = dimMemberMap.get(dimensionList.get(i).getDimensionId());
            MemberInfo member = members.get(key.get(i));
            // Members that are not summary members, and summary members without children, add
            // nothing.
            if (!member.isSummary() || member.getChildren() == null) {
                continue;
            }
            for (MemberInfo child : member.getChildren()) {
                // A child outside the tree's members is skipped, so no reference leads to an
                // out-of-scope combination.
                if (!members.containsKey(child.getMemberId())) {
                    continue;
                }
                List<Long> childKey = new ArrayList<>(key);
                childKey.set(i, child.getMemberId());
                // Children are added one dimension at a time, never crossed. For example, [Q, C]
                // with Q's children M1 and M2 refers to [M1, C] and [M2, C].
                node.getRefNodes().add(getNode(childKey));
            }
        }
    }

    /**
     * Every combination of the members of the tree's dimensions.
     */
    public List<TreeNode> getLeafList() {
        // Builds the cartesian product, starting from one empty key. Dimensions of 3 and 4 members
        // give 12 keys. A dimension with no members gives none, and no dimensions at all gives one
        // empty combination.
        List<List<Long>> keys = new ArrayList<>();
        keys.add(new ArrayList<>());
        for (DimensionInfo dimensionInfo : dimensionList) {
            Collection<Long> memberIds = dimMemberMap.get(dimensionInfo.getDimensionId()).keySet();
            List<List<Long>> next = new ArrayList<>(keys.size() * Math.max(memberIds.size(), 1));
            for (List<Long> key : keys) {
                for (Long memberId : memberIds) {
                    List<Long> nextKey = new ArrayList<>(key);
                    nextKey.add(memberId);
                    next.add(nextKey);
                }
            }
            keys = next;
        }
        List<TreeNode> leafList = new ArrayList<>(keys.size());
        for (List<Long> key : keys) {
            // Goes through getNode, so these are the same nodes that find returns.
            leafList.add(getNode(key));
        }
        return leafList;
    }

    /**
     * Removes the data mounted on the nodes of the given combinations.
     */
    public void clearTreeNodeData(Collection<DimensionInfoBean> dimensionInfoBeans) {
        for (DimensionInfoBean bean : dimensionInfoBeans) {
            TreeNode node = find(bean);
            if (node != null) {
                // Only the data is removed and the node stays in the tree. Combinations the tree
                // does not hold are skipped.
                node.setDataList(null);
            }
        }
    }
}
