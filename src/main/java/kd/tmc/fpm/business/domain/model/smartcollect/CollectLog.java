package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;

public class CollectLog implements Serializable {
}
