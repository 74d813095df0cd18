package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public class ValidateResult implements Serializable {
    private MatchResult matchResult;
    private MatchException matchException;

    public MatchResult getMatchResult() {
        return matchResult;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }
}
