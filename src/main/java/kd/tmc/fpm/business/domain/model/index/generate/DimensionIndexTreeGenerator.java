package kd.tmc.fpm.business.domain.model.index.generate;

public class DimensionIndexTreeGenerator {
}
