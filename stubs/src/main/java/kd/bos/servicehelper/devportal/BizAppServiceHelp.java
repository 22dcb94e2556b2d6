/* Stand-in for the host platform (kd.bos): apps by number. */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        throw new UnsupportedOperationException("issue 5");
    }
}
