package kd.tmc.fpm.business.domain.model.message;

import java.io.Serializable;

public class MessageParam implements Serializable {
}
