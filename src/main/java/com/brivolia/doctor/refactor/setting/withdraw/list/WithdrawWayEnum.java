/*
 * Lists the three withdrawal kinds; each carries the title shown in its section header and the
 * text of its add button.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

public enum WithdrawWayEnum {
    BANK("银行", "设置银行卡提现账号"),
    ALI_PAY("支付宝", "设置支付宝提现账号"),
    WECHAT_PAY("微信", "设置微信提现账号");

    public String sectionTitle, sectionAddBtnDesc;

    WithdrawWayEnum(String sectionTitle, String sectionAddBtnDesc) {
        this.sectionTitle = sectionTitle;
        this.sectionAddBtnDesc = sectionAddBtnDesc;
    }
}
