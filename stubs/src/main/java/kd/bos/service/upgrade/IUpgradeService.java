// Stand-in for the host platform.
package kd.bos.service.upgrade;

/**
 * An upgrade service: the host calls it before and after running an upgrade's SQL file. A step
 * that a service does not take part in succeeds with nothing done.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
