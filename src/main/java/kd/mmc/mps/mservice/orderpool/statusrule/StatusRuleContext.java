package kd.mmc.mps.mservice.orderpool.statusrule;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 状态规则运行上下文
 */
public class StatusRuleContext {

    private final MainEntityType srcEntityType;
    private final StausRuleLog statusLog = new StausRuleLog();

    /**
     * @param ruleObj 状态规则（mps_statusrule）
     */
    public StatusRuleContext(DynamicObject ruleObj) {
        this.srcEntityType = MetadataServiceHelper.getDataEntityType(ruleObj.getString("srcentity"));
    }

    public DynamicObject getRuleObj() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Object getRuleFieldValue(String name) {
        throw new UnsupportedOperationException("issue 6");
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public MainEntityType getDestEntityType() {
        throw new UnsupportedOperationException("issue 6");
    }

    public DynamicObject getOrderStatusCfg() {
        throw new UnsupportedOperationException("issue 6");
    }

    public StausRuleLog getStatusLog() {
        return statusLog;
    }

    public String[] getAllSelectFields() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setMatchEntryFields(String[] matchEntryFields) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setWriteEntryFields(String[] writeEntryFields) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setMatchFields(String[] matchFields) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setWriteFields(String[] writeFields) {
        throw new UnsupportedOperationException("issue 6");
    }

    public Map<Object, GetFormulaValue> getPreRuleActionMap() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Map<Object, CRBizRuleAction> getTrueRuleActionMap() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Map<Object, CRBizRuleAction> getFalseRuleActionMap() {
        throw new UnsupportedOperationException("issue 6");
    }
}
