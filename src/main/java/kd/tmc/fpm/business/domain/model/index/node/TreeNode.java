package kd.tmc.fpm.business.domain.model.index.node;

public class TreeNode {
}
