package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;

import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public class MatchResultInfo implements Serializable {
    private MatchException matchException;

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }
}
