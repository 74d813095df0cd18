package kd.tmc.fpm.business.domain.model.index.generate.strategy;

public class InternalOffsetIndexTreeStrategy {
}
