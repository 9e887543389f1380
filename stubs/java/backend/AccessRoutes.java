/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import static backend.StartRoutes.doctor;
import static backend.StartRoutes.first;
import static backend.StartRoutes.str;
import static backend.StartRoutes.trim;

/**
 * Account access: SMS validate codes, binding a mobile, password reset/change and registration.
 * Codes live in the store under "validateCodes" ({mobile, code, opt}); a code stays valid until a
 * newer one is sent for the same mobile or it is used by bindMobile / updatePasswordV2.
 * Tests read a code with {@link #codeFor(String)}.
 */
public final class AccessRoutes {
    private AccessRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("sendMobileValidateCode", AccessRoutes::sendMobileValidateCode);
        routes.put("checkValiateCode", AccessRoutes::checkValiateCode);
        routes.put("bindMobile", AccessRoutes::bindMobile);
        routes.put("updatePasswordV2", AccessRoutes::updatePasswordV2);
        // RegisterActivity registers through /gateway/updatePatient.action.
        routes.put("updatePatient", AccessRoutes::register);
        // NetEngine.changePassword (ChangePasswordFragment): accountNo, oldPassword, newPassword.
        routes.put("changePassword", AccessRoutes::updatePasswordV2);
        routes.put("uploadServlet", AccessRoutes::uploadServlet);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static final String MSG_BAD_CODE = "验证码错误";

    /** The last validate code sent to this mobile and not yet used, or null. */
    public static String codeFor(String mobile) {
        JsonObject row = Backend.find("validateCodes", "mobile", mobile);
        return row == null ? null : str(row, "code");
    }

    /**
     * Params mobile, opt (register | forgetPassword | bindMobile | ...), requestFrom,
     * fromAccountType. Issues a new 6-digit code. ACK with mobile.
     * register: fails if a doctor already has the mobile; forgetPassword: fails if none has it.
     */
    static Object sendMobileValidateCode(Req req) {
        String mobile = trim(req.p("mobile"));
        String opt = trim(req.p("opt"));
        if (!validMobile(mobile)) {
            return Backend.fail("ERR_MOBILE", "手机号输入不正确");
        }
        boolean taken = Backend.find("doctors", "mobile", mobile) != null;
        if ("register".equals(opt) && taken) {
            return Backend.fail("ERR_MOBILE_REGISTERED", "该手机号已注册");
        }
        if ("forgetPassword".equals(opt) && !taken) {
            return Backend.fail("ERR_MOBILE_NOT_REGISTERED", "该手机号未注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Backend.remove("validateCodes", "mobile", mobile);
        JsonObject row = new JsonObject();
        row.addProperty("mobile", mobile);
        row.addProperty("code", code);
        row.addProperty("opt", opt);
        Backend.add("validateCodes", row);
        System.err.println("[backend] validate code for " + mobile + " (" + opt + "): " + code);

        JsonObject r = Backend.ack();
        r.addProperty("mobile", mobile);
        r.addProperty("message", "验证码已发送");
        return r;
    }

    /** Params validateCode, mobile, opt. ACK if the code is the one sent to the mobile (kept). */
    static Object checkValiateCode(Req req) {
        if (!codeOk(req.p("mobile"), req.p("validateCode"))) {
            return Backend.fail("ERR_VALIDATE_CODE", MSG_BAD_CODE);
        }
        JsonObject r = Backend.ack();
        r.addProperty("mobile", trim(req.p("mobile")));
        return r;
    }

    /**
     * /im/bindMobile.action; params fromAccountType, accountNo, mobile, validateCode, newPassword,
     * opt. Stores the mobile on the doctor and, if newPassword is given, sets it as the login
     * password. ACK with accountNo and mobile.
     */
    static Object bindMobile(Req req) {
        String accountNo = first(req, "accountNo", "doctorAccountNo");
        String mobile = trim(req.p("mobile"));
        String newPassword = trim(req.p("newPassword"));
        JsonObject doctor = doctor(accountNo);
        if (doctor == null) {
            return Backend.fail("ERR_NO_ACCOUNT", "账号不存在");
        }
        if (!validMobile(mobile)) {
            return Backend.fail("ERR_MOBILE", "手机号输入不正确");
        }
        if (!codeOk(mobile, req.p("validateCode"))) {
            return Backend.fail("ERR_VALIDATE_CODE", MSG_BAD_CODE);
        }
        JsonObject owner = Backend.find("doctors", "mobile", mobile);
        if (owner != null && owner != doctor) {
            return Backend.fail("ERR_MOBILE_BINDED", "该手机号已被其他账号绑定");
        }
        if (newPassword != null && newPassword.length() < 6) {
            return Backend.fail("ERR_PASSWORD", "请设置不少于6位登录密码");
        }
        doctor.addProperty("mobile", mobile);
        if (newPassword != null) {
            doctor.addProperty("password", newPassword);
        }
        Backend.remove("validateCodes", "mobile", mobile);
        JsonObject r = Backend.ack();
        r.addProperty("accountNo", str(doctor, "accountNo"));
        r.addProperty("mobile", mobile);
        return r;
    }

    /**
     * Two forms, both answered with ACK and accountNo:
     * reset (ForgetPasswordActivity, ValidateCodeActivity): params opt=doctor, mobile, validateCode,
     * password (or newPassword); sets the password of the doctor bound to the mobile.
     * change: params accountNo (or doctorAccountNo), oldPassword, newPassword (or password).
     */
    static Object updatePasswordV2(Req req) {
        String password = first(req, "password", "newPassword");
        if (req.p("validateCode") != null) {
            String mobile = trim(req.p("mobile"));
            if (!codeOk(mobile, req.p("validateCode"))) {
                return Backend.fail("ERR_VALIDATE_CODE", MSG_BAD_CODE);
            }
            JsonObject doctor = Backend.find("doctors", "mobile", mobile);
            if (doctor == null) {
                return Backend.fail("ERR_MOBILE_NOT_REGISTERED", "该手机号未注册");
            }
            if (password == null || password.length() < 6) {
                return Backend.fail("ERR_PASSWORD", "请设置不少于6位登录密码");
            }
            doctor.addProperty("password", password);
            Backend.remove("validateCodes", "mobile", mobile);
            JsonObject r = Backend.ack();
            r.addProperty("accountNo", str(doctor, "accountNo"));
            return r;
        }
        if (req.p("oldPassword") != null) {
            String newPassword = first(req, "newPassword", "password");
            JsonObject doctor = doctor(first(req, "accountNo", "doctorAccountNo", "fromAccountNo"));
            if (doctor == null) {
                return Backend.fail("ERR_NO_ACCOUNT", "账号不存在");
            }
            if (!req.p("oldPassword").equals(str(doctor, "password"))) {
                return Backend.fail("ERR_OLD_PASSWORD", "原密码错误");
            }
            if (newPassword == null || newPassword.length() < 6) {
                return Backend.fail("ERR_PASSWORD", "新密码长度至少6位");
            }
            doctor.addProperty("password", newPassword);
            JsonObject r = Backend.ack();
            r.addProperty("accountNo", str(doctor, "accountNo"));
            return r;
        }
        return Backend.fail("ERR_PARAM", "请输入验证码");
    }

    /**
     * Registration (route updatePatient, called by RegisterActivity): params fromAccountNo
     * (the new account, by default the mobile), password, fullName, sex, marriage, birthday,
     * mobile, pic (uploaded icon file name). Creates a doctor that can log in. ACK with accountNo.
     */
    static Object register(Req req) {
        String accountNo = first(req, "fromAccountNo", "accountNo");
        String password = trim(req.p("password"));
        String mobile = trim(req.p("mobile"));
        if (accountNo == null || password == null) {
            return Backend.fail("ERR_PARAM", "请输入用户名和密码");
        }
        if (doctor(accountNo) != null) {
            return Backend.fail("ERR_ACCOUNT_EXISTS", "该账号已注册");
        }
        if (mobile != null && Backend.find("doctors", "mobile", mobile) != null) {
            return Backend.fail("ERR_MOBILE_REGISTERED", "该手机号已注册");
        }
        String pic = trim(req.p("pic"));
        if (pic != null && !pic.startsWith("/")) {
            pic = "/media/account/icon/" + pic;
        }
        JsonObject d = new JsonObject();
        d.addProperty("accountNo", accountNo);
        d.addProperty("password", password);
        d.addProperty("name", orEmpty(trim(req.p("fullName"))));
        d.addProperty("sex", orEmpty(trim(req.p("sex"))));
        d.addProperty("marriage", orEmpty(trim(req.p("marriage"))));
        d.addProperty("birthday", orEmpty(trim(req.p("birthday"))));
        d.addProperty("mobile", orEmpty(mobile));
        d.addProperty("hospitalName", "");
        d.addProperty("departmentName", "");
        d.addProperty("professional", "");
        d.addProperty("description", "");
        d.addProperty("summary", "");
        d.addProperty("pic", orEmpty(pic));
        d.addProperty("qrcodePic", "");
        d.addProperty("doctorSignPic", "");
        d.addProperty("wenxinBinded", 0);
        d.addProperty("inviteDoctor", 0);
        d.addProperty("answerPrice", 0.0);
        d.addProperty("inquiryFee", 0.0);
        d.addProperty("handPassword", "");
        Backend.add("doctors", d);
        d.add("doctorId", d.get("id"));
        JsonObject r = Backend.ack();
        r.addProperty("accountNo", accountNo);
        return r;
    }

    /**
     * image host /uploadServlet: a multipart file (any field) with query fromAccountNo or picType.
     * Keeps it under "uploads" ({accountNo, picType, fileName, path, data as base64}).
     * ACK with result = the stored path.
     */
    static Object uploadServlet(Req req) {
        if (req.files.isEmpty()) {
            return Backend.fail("ERR_NO_FILE", "没有上传文件");
        }
        String field = req.files.keySet().iterator().next();
        String fileName = req.fileNames.get(field);
        String picType = trim(req.p("picType"));
        String dir = picType != null ? picType : "account/icon";
        JsonObject row = new JsonObject();
        row.addProperty("accountNo", orEmpty(trim(req.p("fromAccountNo"))));
        row.addProperty("picType", orEmpty(picType));
        row.addProperty("fileName", fileName);
        row.addProperty("path", "/media/" + dir + "/" + fileName);
        row.addProperty("data", Base64.getEncoder().encodeToString(req.files.get(field)));
        Backend.add("uploads", row);
        JsonObject r = Backend.ack();
        r.addProperty("result", str(row, "path"));
        return r;
    }

    static boolean codeOk(String mobile, String code) {
        mobile = trim(mobile);
        code = trim(code);
        String expected = mobile == null ? null : codeFor(mobile);
        return expected != null && expected.equals(code);
    }

    static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("\\d{11}");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
