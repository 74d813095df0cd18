/*
 * Base class for match-service decorators. match delegates to the wrapped service and, only when
 * that call succeeds, lets a subclass edit the returned result list in place before the same
 * result object is passed back.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;

/**
 * 匹配服务装饰类
 */
public abstract class AbstractDecorationControlMatchService implements IControlMatchService {

    private IControlMatchService controlMatchService;

    protected ControlContext controlContext;

    public AbstractDecorationControlMatchService(IControlMatchService controlMatchService, ControlContext controlContext) {
        this.controlMatchService = controlMatchService;
        this.controlContext = controlContext;
    }

    /**
     * Reuses the wrapped decorator's context, so a chain of decorators all read one
     * ControlContext.
     */
    public AbstractDecorationControlMatchService(AbstractDecorationControlMatchService controlMatchService) {
        this(controlMatchService, controlMatchService.controlContext);
    }

    @Override
    public FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList) {
        FpmOperateResult<List<MatchResult>> match = controlMatchService.match(matchParamList);
        // A failed inner result is returned untouched, so subclasses never see its data.
        if (!match.isSuccess()) {
            return match;
        }
        List<MatchResult> matchResultList = match.getData();
        // Subclasses change this list itself, for example with removeAll, so it must be mutable.
        // The caller receives the changed list through the same result object.
        doProcessMatchResults(matchResultList);
        return match;
    }


    protected abstract void doProcessMatchResults(List<MatchResult> matchResultList);
}
