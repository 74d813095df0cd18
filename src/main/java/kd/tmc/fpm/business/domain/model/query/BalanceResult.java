package kd.tmc.fpm.business.domain.model.query;

import java.io.Serializable;

public class BalanceResult implements Serializable {
}
