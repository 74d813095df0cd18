/*
 * Adds no fields or logic of its own and only passes its message to KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.exception;

import kd.bos.exception.KDBizException;

public class UnKnowRateDateTypeException extends KDBizException {
    public UnKnowRateDateTypeException(String message) {
        super(message);
    }
}
