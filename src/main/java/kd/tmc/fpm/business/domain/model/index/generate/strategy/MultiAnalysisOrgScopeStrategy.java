package kd.tmc.fpm.business.domain.model.index.generate.strategy;

public class MultiAnalysisOrgScopeStrategy {
}
