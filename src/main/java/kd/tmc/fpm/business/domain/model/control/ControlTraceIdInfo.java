package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ControlTraceIdInfo implements Serializable {
}
