package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

public class EvalDetailParamDTO implements Serializable {
}
