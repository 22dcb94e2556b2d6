/*
 * Prepares, once per status rule record, what a rule run needs. That covers the source and
 * destination entity types, the loaded order status config, a shared run log, the destination
 * fields to select, and the update entry's parsed preconditions with their true and false actions.
 * All parsing happens in the constructor. The condition and action maps are keyed by update row
 * primary key, so a row's precondition and actions are found with the same key. Match and write
 * field arrays are filled in later through setters.
 */
package kd.mmc.mps.mservice.orderpool.statusrule;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.BizRule;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.function.FunctionManage;
import kd.mmc.mps.mservice.orderpool.StausRuleLog;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 状态规则运行上下文
 */
public class StatusRuleContext {

    private final DynamicObject ruleObj;
    private final MainEntityType srcEntityType;
    private final MainEntityType destEntityType;
    private final DynamicObject orderStatusCfg;
    /**
     * One log per context, so every step of a run writes into the same record fields.
     */
    private final StausRuleLog statusLog = new StausRuleLog();
    /**
     * Destination fields in first-seen order without repeats: match fields, then write fields,
     * then fields read by preconditions and actions.
     */
    private final Set<String> allSelectFields = new LinkedHashSet<>();
    private final Map<Object, GetFormulaValue> preRuleActionMap = new HashMap<>();
    private final Map<Object, CRBizRuleAction> trueRuleActionMap = new HashMap<>();
    private final Map<Object, CRBizRuleAction> falseRuleActionMap = new HashMap<>();
    private String[] matchEntryFields;
    private String[] writeEntryFields;
    private String[] matchFields;
    private String[] writeFields;

    /**
     * @param ruleObj 状态规则（mps_statusrule）
     */
    public StatusRuleContext(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
        this.srcEntityType = MetadataServiceHelper.getDataEntityType(ruleObj.getString("srcentity"));
        this.destEntityType = MetadataServiceHelper.getDataEntityType(ruleObj.getString("destentity"));
        DynamicObject cfg = ruleObj.getDynamicObject("orderstatuscfg");
        // Reloads the referenced config by primary key; it is null when the rule has none.
        this.orderStatusCfg = cfg == null ? null : BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "mps_orderstatuscfg");
        for (DynamicObject row : ruleObj.getDynamicObjectCollection("matchentry")) {
            allSelectFields.add(row.getString("destfield"));
        }
        for (DynamicObject row : ruleObj.getDynamicObjectCollection("writeentry")) {
            allSelectFields.add(row.getString("destfield"));
        }
        // 更新规则：前置条件、条件成立/不成立时的动作，按行主键存放
        for (DynamicObject row : ruleObj.getDynamicObjectCollection("updateentry")) {
            // Once any update row exists, the destination must be a bill entity type, or the cast
            // throws ClassCastException.
            BillEntityType billType = (BillEntityType) destEntityType;
            String preJson = row.getString("preconditiontxt_tag");
            // A blank precondition leaves the row without an entry in preRuleActionMap.
            if (StringUtils.isNotBlank(preJson)) {
                CRCondition condition = SerializationUtils.fromJsonString(preJson, CRCondition.class);
                GetFormulaValue formula = new GetFormulaValue(billType, condition.buildFullFormula(destEntityType), FunctionManage.get());
                // Every variable the formula reads is added to the select fields, so queried
                // destination rows carry it.
                formula.getVars().forEach(var -> allSelectFields.add(var.getFieldProp().getName()));
                preRuleActionMap.put(row.getPkValue(), formula);
            }
            // One BizRule named by the row's description is shared by that row's true and false
            // actions.
            BizRule bizRule = new BizRule(row.getString("description"));
            putAction(trueRuleActionMap, row, "trueactiontxt_tag", billType, bizRule);
            putAction(falseRuleActionMap, row, "falseactiontxt_tag", billType, bizRule);
        }
    }

    @SuppressWarnings("unchecked")
    private void putAction(Map<Object, CRBizRuleAction> actionMap, DynamicObject row, String field, BillEntityType billType, BizRule bizRule) {
        String json = row.getString(field);
        // Blank action text adds no entry, so a row may have a true action, a false action, both
        // or neither.
        if (StringUtils.isNotBlank(json)) {
            CRBizRuleAction action = new CRBizRuleAction(billType, bizRule, SerializationUtils.fromJsonString(json, Map.class));
            // The keys of the action's field props are added to the select fields.
            allSelectFields.addAll(action.getFieldProps().keySet());
            actionMap.put(row.getPkValue(), action);
        }
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public Object getRuleFieldValue(String name) {
        return ruleObj.get(name);
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public MainEntityType getDestEntityType() {
        return destEntityType;
    }

    public DynamicObject getOrderStatusCfg() {
        return orderStatusCfg;
    }

    public StausRuleLog getStatusLog() {
        return statusLog;
    }

    /**
     * Returns a new array on each call, so changing it does not touch the set.
     */
    public String[] getAllSelectFields() {
        return allSelectFields.toArray(new String[0]);
    }

    public void setMatchEntryFields(String[] matchEntryFields) {
        this.matchEntryFields = matchEntryFields;
    }

    public void setWriteEntryFields(String[] writeEntryFields) {
        this.writeEntryFields = writeEntryFields;
    }

    public void setMatchFields(String[] matchFields) {
        this.matchFields = matchFields;
    }

    public void setWriteFields(String[] writeFields) {
        this.writeFields = writeFields;
    }

    public Map<Object, GetFormulaValue> getPreRuleActionMap() {
        return preRuleActionMap;
    }

    public Map<Object, CRBizRuleAction> getTrueRuleActionMap() {
        return trueRuleActionMap;
    }

    public Map<Object, CRBizRuleAction> getFalseRuleActionMap() {
        return falseRuleActionMap;
    }
}
