package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class InspectQueryParam implements Serializable {
}
