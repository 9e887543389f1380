/*
 * Holds one rule row for EncourageRuleAdapter: its text and a type that picks the row's style.
 */
package com.brivolia.doctor.refactor.income.summarize.adapter;

public class RuleModel {

    public enum RULE_TYPE {
        RULE_ENCORAGE, RULE_ADVANCE
    }

    public RULE_TYPE type;
    public String content;

    public RuleModel(RULE_TYPE type , String content) {
        this.type = type;
        this.content = content;
    }
}
