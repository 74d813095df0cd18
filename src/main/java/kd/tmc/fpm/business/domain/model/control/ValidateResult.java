/*
 * Wraps a match result with an optional match exception; the result is fixed at construction,
 * while the exception is set afterwards when validation fails.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * The result of validating a match result: the result, and the exception when it fails.
 */
public class ValidateResult implements Serializable {
    private MatchException matchException;

    private final MatchResult matchResult;

    public ValidateResult(MatchResult matchResult) {
        this.matchResult = matchResult;
    }

    public MatchResult getMatchResult() {
        return matchResult;
    }

    /**
     * Failure is judged only by a non-null exception, so setting it back to null makes the result
     * count as passing again.
     */
    public boolean hasException() {
        return matchException != null;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }
}
