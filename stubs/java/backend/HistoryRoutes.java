/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.StartRoutes.first;
import static backend.StartRoutes.str;
import static backend.StartRoutes.trim;

/**
 * Prescriptions by photo, the doctor's prescription history, removing a common prescription.
 * Reads and adds to PrescribeRoutes' store keys: prescriptions (a picture prescription is one with
 * drugType PIC, picPath/picPath2/picPath3 and no items) and commonPrescriptions. Prescription ids
 * are whole numbers (the history screens read them as integers); see nextPrescriptionId.
 */
public final class HistoryRoutes {
    private HistoryRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("addPicturePrescription", HistoryRoutes::addPicturePrescription);
        routes.put("getDoctorPatientPrescriptions", HistoryRoutes::getDoctorPatientPrescriptions);
        routes.put("deleteCommonPrescription", HistoryRoutes::deleteCommonPrescription);
    }

    static final String PICTURE_TYPE = "PIC";

    /**
     * Params fromAccountNo (the doctor), patientAccountNo, fullName, mobile, diagnosis, memo,
     * recordContent, inquiryFee, picPath, picPath2, picPath3 (uploaded pictures; "" for none).
     * Refused without a picture, the doctor's signature or a patient. ACK with message, prescriptionId.
     */
    static Object addPicturePrescription(Req req) {
        JsonObject doctor = StartRoutes.doctor(first(req, "fromAccountNo", "doctorAccountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        if ("text".equals(req.p("picType"))) {
            return addTextPrescription(req, doctor);
        }
        if (StartRoutes.isEmpty(str(doctor, "doctorSignPic"))) {
            return Backend.fail("ERR_NO_SIGN", "请先签名");
        }
        String patientNo = trim(req.p("patientAccountNo"));
        if (patientNo == null && trim(req.p("mobile")) == null) {
            return Backend.fail("ERR_NO_PATIENT", "请输入患者电话");
        }
        JsonObject p = new JsonObject();
        for (String pic : new String[] {"picPath", "picPath2", "picPath3"}) {
            if (trim(req.p(pic)) != null) {
                p.addProperty(pic, trim(req.p(pic)));
            }
        }
        if (p.size() == 0) {
            return Backend.fail("ERR_NO_PICTURE", "请添加至少一张图片");
        }
        double fee = number(req.p("inquiryFee"));
        p.addProperty("prescriptionId", String.valueOf(nextPrescriptionId()));
        p.addProperty("doctorAccountNo", str(doctor, "accountNo"));
        p.addProperty("patientAccountNo", patientNo == null ? "" : patientNo);
        for (String f : new String[] {"fullName", "mobile", "diagnosis", "memo", "recordContent"}) {
            p.addProperty(f, req.p(f) == null ? "" : req.p(f));
        }
        p.addProperty("drugType", PICTURE_TYPE);
        p.addProperty("inquiryFee", String.valueOf(fee));
        p.add("items", new JsonArray());
        p.addProperty("totalPrice", String.format(Locale.ROOT, "%.2f", fee));
        p.addProperty("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        Backend.add("prescriptions", p);
        JsonObject r = Backend.ack();
        r.addProperty("message", "处方已提交");
        r.addProperty("prescriptionId", str(p, "prescriptionId"));
        return r;
    }

    /**
     * WritePrescriptionActivity's text prescription: picType text, content (required), patientAccountNo
     * (the screen sends ""). Stored as a picture prescription with the content and no picture.
     */
    static Object addTextPrescription(Req req, JsonObject doctor) {
        String content = trim(req.p("content"));
        if (content == null) {
            return Backend.fail("ERR_NO_CONTENT", "处方内容不可以为空");
        }
        JsonObject p = new JsonObject();
        p.addProperty("prescriptionId", String.valueOf(nextPrescriptionId()));
        p.addProperty("doctorAccountNo", str(doctor, "accountNo"));
        p.addProperty("patientAccountNo", req.p("patientAccountNo") == null ? "" : req.p("patientAccountNo"));
        p.addProperty("drugType", PICTURE_TYPE);
        p.addProperty("picType", "text");
        p.addProperty("content", content);
        p.add("items", new JsonArray());
        p.addProperty("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        Backend.add("prescriptions", p);
        JsonObject r = Backend.ack();
        r.addProperty("message", "处方已提交");
        r.addProperty("prescriptionId", str(p, "prescriptionId"));
        return r;
    }

    /**
     * Params doctorAccountNo, patientAccountNo ("" for all), pageNumber (from 1), pageSize. ACK with
     * totalPages and patientPrescription: that page of the doctor's prescriptions, newest first.
     */
    static Object getDoctorPatientPrescriptions(Req req) {
        String patientNo = trim(req.p("patientAccountNo"));
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject row : Backend.findAll("prescriptions", "doctorAccountNo", trim(req.p("doctorAccountNo")))) {
            if (patientNo == null || patientNo.equals(str(row, "patientAccountNo"))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> {
            int c = String.valueOf(str(b, "createdOn")).compareTo(String.valueOf(str(a, "createdOn")));
            return c != 0 ? c : Long.compare(id(b), id(a));
        });
        int size = Math.max(1, (int) number(req.p("pageSize"), 20));
        int page = Math.max(1, (int) number(req.p("pageNumber"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            list.add(view(rows.get(i)));
        }
        JsonObject r = Backend.ack();
        r.addProperty("totalPages", (rows.size() + size - 1) / size);
        r.add("patientPrescription", list);
        return r;
    }

    /** Params doctorAccountNo, doctorPrescriptionId. Removes that common prescription. ACK with message. */
    static Object deleteCommonPrescription(Req req) {
        String id = trim(req.p("doctorPrescriptionId"));
        JsonObject row = id == null ? null : Backend.find("commonPrescriptions", "prescriptionId", id);
        if (row == null || !String.valueOf(str(row, "doctorAccountNo")).equals(trim(req.p("doctorAccountNo")))) {
            return Backend.fail("ERR_NO_PRESCRIPTION", "常用方不存在");
        }
        Backend.remove("commonPrescriptions", row);
        JsonObject r = Backend.ack();
        r.addProperty("message", "删除成功");
        return r;
    }

    /**
     * A stored prescription as the history screens read it (PrescribeDetail): patientName,
     * drugTypeName, displayStatusName, numbers as numbers, items with the catalogue's names.
     */
    static JsonObject view(JsonObject row) {
        JsonObject v = new JsonObject();
        v.addProperty("prescriptionId", id(row));
        for (String f : new String[] {"patientAccountNo", "mobile", "sex", "age", "drugType", "usage", "dosage",
                "takeMedicineTime", "doctorAdvice", "memo", "diagnosis", "totalPrice", "createdOn",
                "picPath", "picPath2", "picPath3"}) {
            if (str(row, f) != null) {
                v.addProperty(f, str(row, f));
            }
        }
        v.addProperty("patientName", str(row, "fullName"));
        String type = str(row, "drugType");
        v.addProperty("drugTypeName", PICTURE_TYPE.equals(type) ? "拍照处方" : PrescribeRoutes.DRUG_TYPE_NAMES.get(type));
        if (trim(str(row, "processingWay")) != null) {
            v.addProperty("processingWay", (int) number(str(row, "processingWay")));
        }
        v.addProperty("qty", (int) number(str(row, "qty"), 1));
        v.addProperty("inquiryFee", number(str(row, "inquiryFee")));
        String status = str(row, "displayStatusName");
        v.addProperty("displayStatusName", status == null ? "待支付" : status);
        v.add("items", PrescribeRoutes.detailItems(row.has("items") ? row.getAsJsonArray("items") : new JsonArray()));
        return v;
    }

    /** The next prescription id: one more than the largest in "prescriptions". */
    static long nextPrescriptionId() {
        long max = 0;
        for (JsonObject row : Backend.all("prescriptions")) {
            max = Math.max(max, id(row));
        }
        return max + 1;
    }

    private static long id(JsonObject row) {
        return (long) number(str(row, "prescriptionId"), 0);
    }

    private static double number(String s) {
        return number(s, 0);
    }

    private static double number(String s, double otherwise) {
        try {
            return s == null ? otherwise : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
