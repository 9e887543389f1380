/*
 * Sends the app's API calls through one Volley queue held by a process-wide singleton. Each public
 * method starts a LinkedHashMap with accountNo, adds its own fields, turns them into an encoded
 * GET URL with url(), and queues a request that parses the reply into the given response class and
 * reports to the listener. Most go through add(), which turns caching off; a few use their own
 * request classes. The tag passed to each call is what cancelRequestByTag later matches.
 */
package com.brivolia.doctor.refactor.core.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.model.BaseResponse;
import com.brivolia.doctor.refactor.core.model.IgnoreResponseBodyModel;
import com.brivolia.doctor.refactor.core.net.request.BaseRequest;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;
import com.brivolia.doctor.refactor.income.password.setting.model.FetchHandPasswordResponse;
import com.brivolia.doctor.refactor.income.password.setting.model.UpdateHandPasswordResponse;
import com.brivolia.doctor.refactor.income.summarize.model.ChangeIncomeShowTypeResponse;
import com.brivolia.doctor.refactor.income.summarize.model.IncomeSummarizeResponse;
import com.brivolia.doctor.refactor.income.summarize.net.GETRequestWithNoCache;
import com.brivolia.doctor.refactor.patient.group.model.PatientGroupResponse;
import com.brivolia.doctor.refactor.setting.phone.VerifyCodeResponse;
import com.brivolia.doctor.refactor.setting.user.model.ChangePasswordResponse;
import com.brivolia.doctor.refactor.setting.user.net.ChangePasswordRequest;
import com.brivolia.doctor.refactor.setting.withdraw.model.BankListResponse;
import com.brivolia.model.Patient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络请求入口，每个接口一个方法；请求为 GET，参数放在 URL 上，tag 用于 cancelRequestByTag
 */
public class NetEngine {

    /**
     * Each action name is appended to this base to form the endpoint path.
     */
    private static final String BASE_URL = "https://m.clinic.example/gateway/";

    /**
     * Shared instance, replaced when getInstance sees a different application Context; reached
     * only through the synchronized getInstance.
     */
    private static NetEngine instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private NetEngine(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized NetEngine getInstance(Context context) {
        // Keeping the application Context instead of the caller's keeps the singleton from holding
        // an Activity alive.
        Context appContext = context.getApplicationContext();
        // 应用重新创建后（例如测试中每次新的 Application）换一个新的请求队列
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                // The old queue is stopped before being dropped, so its dispatcher threads end
                // instead of running beside the new queue.
                instance.requestQueue.stop();
            }
            instance = new NetEngine(appContext);
        }
        return instance;
    }

    public void cancelRequestByTag(Object tag) {
        // Volley cancels each queued or in-flight request with an equal tag; a cancelled request
        // delivers no callback to its listener.
        requestQueue.cancelAll(tag);
    }

    /**
     * 获取收益手势密码（md5 后的值）
     */
    public void fetchHandPassword(ResponseListener<FetchHandPasswordResponse> listener, Object tag) {
        // Here the account number is read from SPData, whereas changePassword and the income and
        // withdraw calls take it as an argument.
        Map<String, String> params = accountParams(SPData.getAccountNo());
        add(url("fetchHandPassword", params), FetchHandPasswordResponse.class, listener, tag);
    }

    /**
     * 设置收益手势密码
     */
    public void updateHandPassword(String handPassword, ResponseListener<UpdateHandPasswordResponse> listener, Object tag) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        params.put("handPassword", handPassword);
        add(url("updateHandPassword", params), UpdateHandPasswordResponse.class, listener, tag);
    }

    /**
     * 清除收益手势密码
     */
    public void cancelHandPassword(ResponseListener<BaseResponse> listener, Object tag) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        add(url("cancelHandPassword", params), BaseResponse.class, listener, tag);
    }

    /**
     * 校验发送到登录手机的短信验证码
     */
    public void checkVerifyCode(String code, ResponseListener<BaseResponse> listener, Object tag) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        params.put("validateCode", code);
        add(url("checkVerifyCode", params), BaseResponse.class, listener, tag);
    }

    /**
     * 向登录手机发送短信验证码，返回手机号
     */
    public void fetchVerifyCode(ResponseListener<VerifyCodeResponse> listener, Object tag) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        add(url("fetchVerifyCode", params), VerifyCodeResponse.class, listener, tag);
    }

    /**
     * 修改登录密码
     */
    public void changePassword(ResponseListener<ChangePasswordResponse> listener, Object tag,
                               String accountNo, String oldPassword, String newPassword) {
        // Queued with ChangePasswordRequest instead of add(), so the setShouldCache(false) step in
        // add() is not made here.
        Map<String, String> params = accountParams(accountNo);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        requestQueue.add(new ChangePasswordRequest(url("changePassword", params), listener, tag));
    }

    /**
     * 获取医生的全部分组，以及该患者是否在各分组中
     */
    public void fetchPatientGroup(Patient patient, Object tag, ResponseListener<PatientGroupResponse> listener) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        // A null patient throws NullPointerException here, before anything is queued.
        params.put("patientAccountNo", patient.getAccountNo());
        add(url("fetchPatientGroup", params), PatientGroupResponse.class, listener, tag);
    }

    /**
     * 修改患者备注和病案
     */
    public void updatePatientInfo(Patient patient, Object tag, ResponseListener<IgnoreResponseBodyModel> listener) {
        Map<String, String> params = accountParams(SPData.getAccountNo());
        params.put("patientAccountNo", patient.getAccountNo());
        // A null memo or history reaches url() and goes out empty, e.g. a null memo gives "memo=".
        params.put("memo", patient.getMemo());
        params.put("diseaseHistory", patient.getDiseaseHistory());
        add(url("updatePatientInfo", params), IgnoreResponseBodyModel.class, listener, tag);
    }

    /**
     * 收益总览
     */
    public void fetchIncomeSummarize(String accountNo, ResponseListener<IncomeSummarizeResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        // Built with GETRequestWithNoCache instead of add(); its argument order puts the listener
        // before the response class.
        requestQueue.add(new GETRequestWithNoCache<>(url("fetchIncomeSummarize", params), listener,
                IncomeSummarizeResponse.class, tag));
    }

    /**
     * @param amtShowType 0 累计收入 / 1 当月收入
     */
    public void changeIncomeShowType(String accountNo, int amtShowType,
                                     ResponseListener<ChangeIncomeShowTypeResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        // Sent as decimal text, e.g. 1 becomes amtShowType=1; no range check is made here.
        params.put("amtShowType", String.valueOf(amtShowType));
        requestQueue.add(new GETRequestWithNoCache<>(url("changeIncomeShowType", params), listener,
                ChangeIncomeShowTypeResponse.class, tag));
    }

    /**
     * 银行卡、支付宝、微信提现账号列表
     */
    public void fetchBankAccounts(String accountNo, ResponseListener<BankListResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        add(url("fetchBankAccounts", params), BankListResponse.class, listener, tag);
    }

    /**
     * @param bankAccountIds 逗号分隔的提现账号id，如 "12,34,"
     */
    public void deleteBankCard(String accountNo, String bankAccountIds, ResponseListener<BankListResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        // The id list goes out exactly as given, trailing comma included: "12,34," is encoded as
        // bankAccountIds=12%2C34%2C.
        params.put("bankAccountIds", bankAccountIds);
        add(url("deleteBankCard", params), BankListResponse.class, listener, tag);
    }

    /**
     * 设置默认提现账号
     */
    public void modifyDefaultWithdrawAccount(String accountNo, Integer bankAccountId,
                                             ResponseListener<IgnoreResponseBodyModel> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        // String.valueOf gives the decimal text, e.g. 7 becomes bankAccountId=7; a null id becomes
        // the text "null".
        params.put("bankAccountId", String.valueOf(bankAccountId));
        add(url("modifyDefaultWithdrawAccount", params), IgnoreResponseBodyModel.class, listener, tag);
    }

    /**
     * The reply is parsed as BankListResponse, the same type fetchBankAccounts uses.
     */
    public void setAlipayAccount(String accountNo, String account, String name,
                                 ResponseListener<BankListResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        params.put("account", account);
        params.put("name", name);
        add(url("setAlipayAccount", params), BankListResponse.class, listener, tag);
    }

    /**
     * Same parameters and response type as setAlipayAccount; only the action name differs.
     */
    public void setWechatPayAccount(String accountNo, String account, String name,
                                    ResponseListener<BankListResponse> listener, Object tag) {
        Map<String, String> params = accountParams(accountNo);
        params.put("account", account);
        params.put("name", name);
        add(url("setWechatPayAccount", params), BankListResponse.class, listener, tag);
    }

    private Map<String, String> accountParams(String accountNo) {
        // LinkedHashMap keeps insertion order, so accountNo is always the first query parameter
        // and later fields follow in the order they are put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("accountNo", accountNo);
        return params;
    }

    /**
     * 接口名即路径：BASE_URL + action + ".action?k=v&..."，参数按 UTF-8 编码，null 按空串
     */
    private String url(String action, Map<String, String> params) {
        // Example: action "cancelHandPassword" with accountNo A1 yields the base followed by
        // "cancelHandPassword.action?accountNo=A1".
        StringBuilder sb = new StringBuilder(BASE_URL).append(action).append(".action");
        // '?' goes before the first pair only and then switches to '&'; an empty map would leave
        // no query string at all.
        char separator = '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The substitution matters because URLEncoder.encode throws on a null string.
                String value = entry.getValue() == null ? "" : entry.getValue();
                // URLEncoder uses form encoding: a space becomes '+', and '&' or '=' inside a
                // value become %26 and %3D, so they cannot split a pair.
                sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this is not expected to run; rethrowing
            // unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * 数据随时会变（密码、账号等），都不走缓存
     */
    private <T extends BaseResponse> void add(String url, Class<T> clazz, ResponseListener<T> listener, Object tag) {
        // The tag is set inside BaseRequest, which is what cancelRequestByTag matches.
        Request<T> request = new BaseRequest<>(url, clazz, listener, tag);
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
