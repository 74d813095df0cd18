package kd.tmc.fpm.business.domain.model.index;

public class DimensionIndexTree {
}
