/* Stand-in for the host platform (kd.bos): the result of an upgrade step. */
package kd.bos.service.upgrade;

public class UpgradeResult {
}
