package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.logging.LogFactory;

/**
 * Upgrades stored data to a new version of the module. A service that has nothing to upgrade keeps
 * the defaults.
 */
public interface IUpgradeService {

    /**
     * Runs the upgrade; by default there is no data to change and only a log line is written.
     */
    default void updateData() {
        // Logs the implementing class, so a run shows which services had nothing to do.
        LogFactory.getLog(getClass()).info("no data to upgrade: " + getClass().getName());
    }

    /**
     * Adds an upgrade failure to the collected error messages as "class name:message".
     */
    default void handleException(Exception e, List<String> errorMsg) {
        // A null message is written as the text null, giving "class name:null".
        errorMsg.add(String.join(":", getClass().getName(), String.valueOf(e.getMessage())));
    }
}
