/*
 * Plain holder pairing a rule's text with its type, which the list row uses to pick padding and
 * dot colour.
 */
package com.brivolia.doctor.refactor.income.adapter;

public class RuleModel {
    public enum RULE_TYPE {
        RULE_ENCORAGE,
        RULE_ADVANCE
    }

    public RULE_TYPE type;
    public String content;

    public RuleModel(RULE_TYPE type, String content) {
        this.type = type;
        this.content = content;
    }
}
