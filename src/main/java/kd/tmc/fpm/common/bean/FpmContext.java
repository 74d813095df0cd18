package kd.tmc.fpm.common.bean;

import java.io.Serializable;

public class FpmContext implements Serializable {
}
