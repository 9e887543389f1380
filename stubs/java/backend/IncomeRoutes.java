/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Income routes: the income summary, balance logs, withdrawals, withdraw accounts (bank cards,
 * WeChat, Alipay) and the hand (gesture) password with its SMS verify code.
 * Store keys: incomes (one row per doctor: the figures earned), balanceLogs, withdrawals,
 * bankAccounts (type bank | ali | wechat; latest 1 = the default account), validateCodes
 * (shared with AccessRoutes, opt "handPassword").
 * The balance is the seeded totalIncome less the withdrawals made.
 */
public final class IncomeRoutes {
    private IncomeRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("fetchIncomeSummarize", IncomeRoutes::fetchIncomeSummarize);
        routes.put("changeIncomeShowType", IncomeRoutes::changeIncomeShowType);
        routes.put("getDoctorBalanceLogs", IncomeRoutes::getDoctorBalanceLogs);
        routes.put("saveWithdraw", IncomeRoutes::saveWithdraw);
        routes.put("getBankAccountsInfoV2", IncomeRoutes::accounts);
        routes.put("fetchBankAccounts", IncomeRoutes::accounts);
        routes.put("deleteBankCard", IncomeRoutes::deleteBankAccounts);
        routes.put("deleteBankAccounts", IncomeRoutes::deleteBankAccounts);
        routes.put("modifyDefaultWithdrawAccount", IncomeRoutes::modifyDefaultWithdrawAccount);
        routes.put("setWechatPayAccount", req -> setPayAccount(req, "wechat", "微信"));
        routes.put("setAlipayAccount", req -> setPayAccount(req, "ali", "支付宝"));
        routes.put("saveBankAccount", IncomeRoutes::saveBankAccount);
        routes.put("updateHandPassword", IncomeRoutes::updateHandPassword);
        routes.put("cancelHandPassword", IncomeRoutes::cancelHandPassword);
        routes.put("fetchVerifyCode", IncomeRoutes::fetchVerifyCode);
        routes.put("checkVerifyCode", IncomeRoutes::checkVerifyCode);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The doctor's account: accountNo (NetEngine) or fromAccountNo (old screens). */
    private static String account(Req req) {
        return StartRoutes.first(req, "accountNo", "fromAccountNo");
    }

    private static JsonObject income(String accountNo) {
        return Backend.find("incomes", "accountNo", accountNo);
    }

    /** Seeded totalIncome less every withdrawal made, in yuan (2 places). */
    public static BigDecimal balance(String accountNo) {
        JsonObject income = income(accountNo);
        BigDecimal balance = income == null ? BigDecimal.ZERO : income.get("totalIncome").getAsBigDecimal();
        for (JsonObject w : Backend.findAll("withdrawals", "accountNo", accountNo)) {
            balance = balance.subtract(w.get("price").getAsBigDecimal());
        }
        return balance.setScale(2, RoundingMode.HALF_UP);
    }

    /** Param accountNo. ACK with the seeded figures, accountBalance, availWithdraw, bankAccounts. */
    static Object fetchIncomeSummarize(Req req) {
        String accountNo = account(req);
        JsonObject income = accountNo == null ? null : income(accountNo);
        if (income == null) {
            return Backend.fail("ERR_NO_INCOME", "账户不存在");
        }
        JsonObject r = Backend.ack();
        for (Map.Entry<String, com.google.gson.JsonElement> e : income.entrySet()) {
            if (!"accountNo".equals(e.getKey()) && !"id".equals(e.getKey())) {
                r.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        BigDecimal balance = balance(accountNo);
        r.addProperty("accountBalance", balance);
        r.addProperty("withdrawMoney", income.get("totalIncome").getAsBigDecimal().subtract(balance));
        r.addProperty("availWithdraw", balance.signum() > 0);
        r.add("bankAccounts", views(accountNo, "bank"));
        return r;
    }

    /** Params accountNo, amtShowType (0 累计收入 / 1 当月收入). */
    static Object changeIncomeShowType(Req req) {
        JsonObject income = income(String.valueOf(account(req)));
        String type = StartRoutes.trim(req.p("amtShowType"));
        if (income == null || !("0".equals(type) || "1".equals(type))) {
            return Backend.fail("ERR_PARAM", "参数错误");
        }
        income.addProperty("amtShowType", Integer.parseInt(type));
        return Backend.ack();
    }

    /**
     * Params fromAccountNo, pageSize, pageNumber (from 1), balanceLogsType (1..4, absent = all).
     * ACK with totalCount, totalPages and the page of balanceLogs, newest first.
     */
    static Object getDoctorBalanceLogs(Req req) {
        String accountNo = account(req);
        String type = StartRoutes.trim(req.p("balanceLogsType"));
        int pageSize = Math.max(1, parseInt(req.p("pageSize"), 10));
        int pageNumber = Math.max(1, parseInt(req.p("pageNumber"), 1));
        List<JsonObject> logs = new ArrayList<JsonObject>();
        for (JsonObject log : Backend.findAll("balanceLogs", "accountNo", String.valueOf(accountNo))) {
            if (type == null || type.equals(StartRoutes.str(log, "balanceLogsType"))) {
                logs.add(0, log);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = (pageNumber - 1) * pageSize; i < Math.min(logs.size(), pageNumber * pageSize); i++) {
            page.add(logs.get(i).deepCopy());
        }
        JsonObject r = Backend.ack();
        r.addProperty("totalCount", logs.size());
        r.addProperty("totalPages", (logs.size() + pageSize - 1) / pageSize);
        r.add("balanceLogs", page);
        return r;
    }

    /**
     * Params fromAccountNo, price, bankAccountId (and bankName, bankNo, fullName, password).
     * Refuses a price that is not positive or is above the balance (errorMsg); else stores the
     * withdrawal and its balance log.
     */
    static Object saveWithdraw(Req req) {
        String accountNo = account(req);
        BigDecimal price;
        try {
            price = new BigDecimal(req.p("price").trim()).setScale(2, RoundingMode.DOWN);
        } catch (RuntimeException e) {
            return withdrawFail("提现金额不正确");
        }
        if (accountNo == null || income(accountNo) == null) {
            return withdrawFail("账户不存在");
        }
        JsonObject card = Backend.find("bankAccounts", "bankAccountId", req.p("bankAccountId"));
        if (card == null || !accountNo.equals(StartRoutes.str(card, "accountNo"))) {
            return withdrawFail("请先设置提现账号");
        }
        if (price.signum() <= 0) {
            return withdrawFail("提现金额不正确");
        }
        BigDecimal balance = balance(accountNo);
        if (price.compareTo(balance) > 0) {
            return withdrawFail("提现金额不能大于账户余额");
        }
        JsonObject w = new JsonObject();
        w.addProperty("accountNo", accountNo);
        w.addProperty("price", price);
        w.addProperty("bankAccountId", card.get("bankAccountId").getAsInt());
        w.addProperty("bankName", StartRoutes.str(card, "bankName"));
        w.addProperty("bankNo", StartRoutes.str(card, "bankNo"));
        w.addProperty("fullName", StartRoutes.str(card, "fullName"));
        Backend.add("withdrawals", w);

        JsonObject log = new JsonObject();
        log.addProperty("accountNo", accountNo);
        log.addProperty("name", "提现-" + StartRoutes.str(card, "bankName"));
        log.addProperty("optDate", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        log.addProperty("optType", "minus");
        log.addProperty("price", price.toPlainString());
        log.addProperty("accountBalance", balance.subtract(price).toPlainString());
        log.addProperty("balanceLogsType", 4);
        log.addProperty("detailUrl", "");
        Backend.add("balanceLogs", log);
        return Backend.ack();
    }

    private static JsonObject withdrawFail(String message) {
        JsonObject r = Backend.fail("ERR_WITHDRAW", message);
        r.addProperty("errorMsg", message);
        return r;
    }

    /** Param accountNo or fromAccountNo. ACK with bankAccounts, aliAccounts, wechatAccounts. */
    static Object accounts(Req req) {
        String accountNo = account(req);
        if (accountNo == null) {
            return Backend.fail("ERR_PARAM", "缺少参数 accountNo");
        }
        return lists(accountNo);
    }

    private static JsonObject lists(String accountNo) {
        JsonObject r = Backend.ack();
        r.add("bankAccounts", views(accountNo, "bank"));
        r.add("aliAccounts", views(accountNo, "ali"));
        r.add("wechatAccounts", views(accountNo, "wechat"));
        return r;
    }

    private static JsonArray views(String accountNo, String type) {
        JsonArray a = new JsonArray();
        for (JsonObject row : Backend.findAll("bankAccounts", "accountNo", accountNo)) {
            if (type.equals(StartRoutes.str(row, "type"))) {
                JsonObject v = row.deepCopy();
                v.remove("id");
                v.remove("accountNo");
                v.remove("type");
                a.add(v);
            }
        }
        return a;
    }

    /** Params accountNo or fromAccountNo, bankAccountIds ("12,34," or "12,34"). */
    static Object deleteBankAccounts(Req req) {
        String accountNo = account(req);
        String ids = StartRoutes.trim(req.p("bankAccountIds"));
        if (accountNo == null || ids == null) {
            return Backend.fail("ERR_PARAM", "请选择要删除的账号");
        }
        for (String id : ids.split(",")) {
            JsonObject row = Backend.find("bankAccounts", "bankAccountId", id.trim());
            if (row != null && accountNo.equals(StartRoutes.str(row, "accountNo"))) {
                Backend.remove("bankAccounts", row);
            }
        }
        return lists(accountNo);
    }

    /** Params accountNo, bankAccountId: that account becomes the only default (latest 1). */
    static Object modifyDefaultWithdrawAccount(Req req) {
        String accountNo = account(req);
        JsonObject target = Backend.find("bankAccounts", "bankAccountId", req.p("bankAccountId"));
        if (accountNo == null || target == null || !accountNo.equals(StartRoutes.str(target, "accountNo"))) {
            return Backend.fail("ERR_NO_ACCOUNT", "提现账号不存在");
        }
        for (JsonObject row : Backend.findAll("bankAccounts", "accountNo", accountNo)) {
            row.addProperty("latest", row == target ? 1 : 0);
        }
        return Backend.ack();
    }

    /** Params accountNo, account, name. One account per type: a new one replaces the old. */
    static Object setPayAccount(Req req, String type, String bankName) {
        String accountNo = account(req);
        String account = StartRoutes.trim(req.p("account"));
        String name = StartRoutes.trim(req.p("name"));
        if (accountNo == null || account == null || name == null) {
            return Backend.fail("ERR_PARAM", "请填写提现账号和账户姓名");
        }
        int latest = 0;
        for (JsonObject row : Backend.findAll("bankAccounts", "accountNo", accountNo)) {
            if (type.equals(StartRoutes.str(row, "type"))) {
                latest = row.get("latest").getAsInt();
                Backend.remove("bankAccounts", row);
            }
        }
        addAccount(accountNo, type, bankName, account, name, latest);
        return lists(accountNo);
    }

    /**
     * Params fromAccountNo, bankName, bankNo (12 to 19 digits), fullName. ACK with bankAccount;
     * refuses a card already set.
     */
    static Object saveBankAccount(Req req) {
        String accountNo = account(req);
        String bankName = StartRoutes.trim(req.p("bankName"));
        String bankNo = StartRoutes.trim(req.p("bankNo"));
        String fullName = StartRoutes.trim(req.p("fullName"));
        if (accountNo == null || bankName == null || fullName == null) {
            return Backend.fail("ERR_PARAM", "请填写开户银行和持卡人姓名");
        }
        if (bankNo == null || !bankNo.matches("\\d{12,19}")) {
            return Backend.fail("ERR_BANK_NO", "银行卡号不正确");
        }
        for (JsonObject row : Backend.findAll("bankAccounts", "accountNo", accountNo)) {
            if (bankNo.equals(StartRoutes.str(row, "bankNo"))) {
                return Backend.fail("ERR_BANK_EXISTS", "该银行卡已添加");
            }
        }
        JsonObject r = Backend.ack();
        r.add("bankAccount", addAccount(accountNo, "bank", bankName, bankNo, fullName, 0).deepCopy());
        return r;
    }

    /** A doctor's first account becomes the default. */
    private static JsonObject addAccount(String accountNo, String type, String bankName, String bankNo,
                                         String fullName, int latest) {
        boolean hasDefault = false;
        int maxId = 0;
        for (JsonObject row : Backend.all("bankAccounts")) {
            maxId = Math.max(maxId, row.get("bankAccountId").getAsInt());
            if (accountNo.equals(StartRoutes.str(row, "accountNo")) && row.get("latest").getAsInt() == 1) {
                hasDefault = true;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("accountNo", accountNo);
        row.addProperty("type", type);
        row.addProperty("bankAccountId", maxId + 1);
        row.addProperty("bankName", bankName);
        row.addProperty("bankNo", bankNo);
        row.addProperty("fullName", fullName);
        row.addProperty("latest", latest == 1 || !hasDefault ? 1 : 0);
        row.addProperty("status", 1);
        return Backend.add("bankAccounts", row);
    }

    /** Params accountNo, handPassword (md5 hex of the drawn digits). */
    static Object updateHandPassword(Req req) {
        JsonObject doctor = StartRoutes.doctor(account(req));
        String handPassword = StartRoutes.trim(req.p("handPassword"));
        if (doctor == null || handPassword == null) {
            return Backend.fail("ERR_PARAM", "手势密码设置失败");
        }
        doctor.addProperty("handPassword", handPassword);
        return Backend.ack();
    }

    /** Param accountNo: clears the hand password. */
    static Object cancelHandPassword(Req req) {
        JsonObject doctor = StartRoutes.doctor(account(req));
        if (doctor == null) {
            return Backend.fail("ERR_NO_ACCOUNT", "账号不存在");
        }
        doctor.addProperty("handPassword", "");
        return Backend.ack();
    }

    /** Param accountNo: sends a new 6-digit code to the doctor's mobile. ACK with mobile (masked). */
    static Object fetchVerifyCode(Req req) {
        JsonObject doctor = StartRoutes.doctor(account(req));
        String mobile = doctor == null ? null : StartRoutes.trim(StartRoutes.str(doctor, "mobile"));
        if (mobile == null) {
            return Backend.fail("ERR_NO_MOBILE", "请先绑定手机号");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Backend.remove("validateCodes", "mobile", mobile);
        JsonObject row = new JsonObject();
        row.addProperty("mobile", mobile);
        row.addProperty("code", code);
        row.addProperty("opt", "handPassword");
        Backend.add("validateCodes", row);
        // No SMS leaves this stub: the new code is only stored in validateCodes and printed to
        // standard error, where a test can read it, while the real backend delivers it as an SMS
        // verify code to the doctor's mobile.
        System.err.println("[backend] verify code for " + mobile + " (handPassword): " + code);
        JsonObject r = Backend.ack();
        r.addProperty("mobile", mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile);
        return r;
    }

    /** Params accountNo, validateCode: ACK if it is the code last sent to the doctor's mobile. */
    static Object checkVerifyCode(Req req) {
        JsonObject doctor = StartRoutes.doctor(account(req));
        if (doctor == null || !AccessRoutes.codeOk(StartRoutes.str(doctor, "mobile"), req.p("validateCode"))) {
            return Backend.fail("ERR_VALIDATE_CODE", AccessRoutes.MSG_BAD_CODE);
        }
        return Backend.ack();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
