/* Stand-in for the host platform (kd.bos): an upgrade step the host calls after its SQL. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
