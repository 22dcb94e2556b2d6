package kd.mmc.mps.mservice.orderpool;

import java.util.Date;
import java.util.List;

/**
 * 状态反写规则运行日志
 */
public class StausRuleLog {

    public void setExcutetime(Date excutetime) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setSrcid(Long srcid) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setMatchcondition(String matchcondition) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setTarids(List<String> tarids) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setExcutestatus(String excutestatus) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setStatuschange(String statuschange) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setWritedetail(String writedetail) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setUpdatedetail(String updatedetail) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setErrors(String errors) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setErrors(Exception e) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void saveSuccessLogs() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void saveErrorLogs() {
        throw new UnsupportedOperationException("issue 6");
    }
}
