/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import static backend.StartRoutes.doctor;
import static backend.StartRoutes.first;
import static backend.StartRoutes.str;
import static backend.StartRoutes.trim;

/**
 * Settings of the doctor: profile fields, consult prices, work time per clinic, and the comments
 * patients wrote (notices to patients: ChatRoutes.notifyDoctorPatient). Store keys: doctors
 * (shared with StartRoutes), worktimeHospitals ({hospitalId, doctorAccountNo, hospitalName,
 * worktimes:[{week, ampm}]}; week 1 is Sunday, ampm 1-3 morning/afternoon/evening),
 * doctorComments ({doctorAccountNo, patientAccountNo, createdOn, rate, content}; store order).
 */
public final class SettingsRoutes {
    private SettingsRoutes() {
    }

    /** Profile fields a doctor may change through updateDoctorInfo. */
    static final String[] DOCTOR_FIELDS = {"name", "sex", "professional", "hospitalName", "departmentName",
            "description", "summary", "pic"};

    static void register(Map<String, Route> routes) {
        routes.put("updateDoctorInfo", SettingsRoutes::updateDoctorInfo);
        routes.put("getDoctorServiceSetting", SettingsRoutes::getDoctorServiceSetting);
        routes.put("updateDoctorServiceSetting", SettingsRoutes::updateDoctorServiceSetting);
        routes.put("updateAnswerPrice", SettingsRoutes::updateAnswerPrice);
        routes.put("getDoctorWorkTimeSetting", SettingsRoutes::getDoctorWorkTimeSetting);
        routes.put("updateDoctorWorktimeSetting", SettingsRoutes::updateDoctorWorktimeSetting);
        routes.put("getDoctorComments", SettingsRoutes::getDoctorComments);
    }

    /** Params doctorAccountNo and any of DOCTOR_FIELDS (a name is never blank). ACK. */
    static Object updateDoctorInfo(Req req) {
        JsonObject doctor = doctor(first(req, "doctorAccountNo", "accountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        if (req.params.containsKey("name") && trim(req.p("name")) == null) {
            return Backend.fail("FAI", "姓名不能为空");
        }
        for (String field : DOCTOR_FIELDS) {
            if (req.params.containsKey(field)) {
                doctor.addProperty(field, req.p(field).trim());
            }
        }
        JsonObject r = Backend.ack();
        r.addProperty("message", "保存成功");
        return r;
    }

    /** Param doctorAccountNo. ACK with services: [{itemName, itemValue}] for inquiryFee, answerPrice. */
    static Object getDoctorServiceSetting(Req req) {
        JsonObject doctor = doctor(first(req, "doctorAccountNo", "accountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        JsonArray services = new JsonArray();
        services.add(service("inquiryFee", doctor));
        services.add(service("answerPrice", doctor));
        JsonObject r = Backend.ack();
        r.add("services", services);
        return r;
    }

    private static JsonObject service(String itemName, JsonObject doctor) {
        JsonObject s = new JsonObject();
        s.addProperty("itemName", itemName);
        JsonElement v = doctor.get(itemName);
        s.addProperty("itemValue", v == null || v.isJsonNull() ? 0 : v.getAsDouble());
        return s;
    }

    /**
     * Params doctorAccountNo, inquiryFee (0-300), answerPrice (0-100); an empty value leaves that
     * price as it is. ACK, or FAI with a message when a price is out of range.
     */
    static Object updateDoctorServiceSetting(Req req) {
        JsonObject doctor = doctor(first(req, "doctorAccountNo", "accountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        Double inquiryFee;
        Double answerPrice;
        try {
            inquiryFee = price(req.p("inquiryFee"));
            answerPrice = price(req.p("answerPrice"));
        } catch (NumberFormatException e) {
            return Backend.fail("FAI", "价格格式有误");
        }
        if (inquiryFee != null && (inquiryFee < 0 || inquiryFee > 300)) {
            return Backend.fail("FAI", "诊金须在0到300元之间");
        }
        if (answerPrice != null && (answerPrice < 0 || answerPrice > 100)) {
            return Backend.fail("FAI", "咨询费须在0到100元之间");
        }
        if (inquiryFee != null) {
            doctor.addProperty("inquiryFee", inquiryFee);
        }
        if (answerPrice != null) {
            doctor.addProperty("answerPrice", answerPrice);
        }
        return Backend.ack();
    }

    /** Params doctorAccountNo, answerPrice (0-100; negative closes paid answers). ACK with message. */
    static Object updateAnswerPrice(Req req) {
        JsonObject doctor = doctor(first(req, "doctorAccountNo", "accountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        Double answerPrice;
        try {
            answerPrice = price(req.p("answerPrice"));
        } catch (NumberFormatException e) {
            return Backend.fail("FAI", "价格格式有误");
        }
        if (answerPrice == null || answerPrice > 100) {
            return Backend.fail("FAI", "咨询费须在0到100元之间");
        }
        doctor.addProperty("answerPrice", answerPrice < 0 ? -1 : answerPrice);
        JsonObject r = Backend.ack();
        r.addProperty("message", answerPrice < 0 ? "已关闭" : "开通成功");
        return r;
    }

    private static Double price(String s) {
        s = trim(s);
        return s == null ? null : Double.valueOf(s);
    }

    /** Param doctorAccountNo. ACK with hospitals: [{hospitalId, hospitalName, worktimes:[{week, ampm}]}]. */
    static Object getDoctorWorkTimeSetting(Req req) {
        String accountNo = first(req, "doctorAccountNo", "accountNo");
        if (doctor(accountNo) == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        JsonArray hospitals = new JsonArray();
        for (JsonObject h : Backend.findAll("worktimeHospitals", "doctorAccountNo", accountNo)) {
            JsonObject v = h.deepCopy();
            v.remove("id");
            v.remove("doctorAccountNo");
            hospitals.add(v);
        }
        JsonObject r = Backend.ack();
        r.add("hospitals", hospitals);
        return r;
    }

    /**
     * Params doctorAccountNo, hospitalId (absent: a new clinic, then hospitalName is required),
     * hospitalName, worktimeJson ([{week, ampm, work}], work 1 for a slot worked). A clinic left
     * with no slot worked is removed. ACK.
     */
    static Object updateDoctorWorktimeSetting(Req req) {
        String accountNo = first(req, "doctorAccountNo", "accountNo");
        if (doctor(accountNo) == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        String hospitalName = trim(req.p("hospitalName"));
        String hospitalId = trim(req.p("hospitalId"));
        JsonArray worktimes = new JsonArray();
        try {
            for (JsonElement e : JsonParser.parseString(req.p("worktimeJson")).getAsJsonArray()) {
                JsonObject slot = e.getAsJsonObject();
                if (slot.get("work").getAsInt() == 1) {
                    JsonObject w = new JsonObject();
                    w.addProperty("week", slot.get("week").getAsInt());
                    w.addProperty("ampm", slot.get("ampm").getAsInt());
                    worktimes.add(w);
                }
            }
        } catch (RuntimeException e) {
            return Backend.fail("FAI", "坐诊时间格式有误");
        }
        JsonObject hospital = null;
        if (hospitalId != null) {
            for (JsonObject h : Backend.findAll("worktimeHospitals", "hospitalId", hospitalId)) {
                if (accountNo.equals(str(h, "doctorAccountNo"))) {
                    hospital = h;
                }
            }
            if (hospital == null) {
                return Backend.fail("FAI", "门诊不存在");
            }
        } else if (hospitalName == null) {
            return Backend.fail("FAI", "请输入门诊名称");
        }
        if (worktimes.size() == 0) {
            if (hospital != null) {
                Backend.remove("worktimeHospitals", hospital);
            }
            return Backend.ack();
        }
        if (hospital == null) {
            long max = 0;
            for (JsonObject h : Backend.all("worktimeHospitals")) {
                max = Math.max(max, h.get("hospitalId").getAsLong());
            }
            hospital = new JsonObject();
            hospital.addProperty("hospitalId", max + 1);
            hospital.addProperty("doctorAccountNo", accountNo);
            Backend.add("worktimeHospitals", hospital);
        }
        if (hospitalName != null) {
            hospital.addProperty("hospitalName", hospitalName);
        }
        hospital.add("worktimes", worktimes);
        return Backend.ack();
    }

    /**
     * Params doctorAccountNo, patientAccountNo (empty: all), pageNumber (from 1), pageSize (0 or
     * absent: 20). ACK with reports (that page), totalCount, totalPages.
     */
    static Object getDoctorComments(Req req) {
        String accountNo = first(req, "doctorAccountNo", "accountNo");
        if (doctor(accountNo) == null) {
            return Backend.fail("FAI", "医生不存在");
        }
        String patientAccountNo = trim(req.p("patientAccountNo"));
        int pageNumber = Math.max(1, number(req.p("pageNumber"), 1));
        int pageSize = number(req.p("pageSize"), 0);
        if (pageSize <= 0) {
            pageSize = 20;
        }
        JsonArray all = new JsonArray();
        for (JsonObject c : Backend.findAll("doctorComments", "doctorAccountNo", accountNo)) {
            if (patientAccountNo == null || patientAccountNo.equals(str(c, "patientAccountNo"))) {
                all.add(c);
            }
        }
        int totalCount = all.size();
        JsonArray reports = new JsonArray();
        for (int i = (pageNumber - 1) * pageSize; i < totalCount && i < pageNumber * pageSize; i++) {
            reports.add(all.get(i).deepCopy());
        }
        JsonObject r = Backend.ack();
        r.add("reports", reports);
        r.addProperty("pageNumber", pageNumber);
        r.addProperty("pageSize", pageSize);
        r.addProperty("totalCount", totalCount);
        r.addProperty("totalPages", (totalCount + pageSize - 1) / pageSize);
        return r;
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
