/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.StartRoutes.first;
import static backend.StartRoutes.str;
import static backend.StartRoutes.trim;

/**
 * Writing a prescription: the drug catalogue, usages and dosages, pricing, classical and common
 * prescriptions, submitting a prescription, actual patients, the doctor's signature, adding a
 * patient. Store keys:
 * drugs ({drugId, drugType XY|ZCY|XDF|ZY|KLJ, catalogName, name, pinYin, fastCode, spec, supplier,
 * unitPrice, unit, usage, dosage, opt}),
 * drugUsages ({drugType, kind usage|dosage, values[]}),
 * classicPrescriptions ({prescriptionId, drugType, name, firstLetter, items[{drugId, qty, opt}]}),
 * commonPrescriptions ({prescriptionId, doctorAccountNo, drugType, name, firstLetter, items[...]},
 * added by the app), actualPatients ({actualPatientId, patientAccountNo, fullName, sex, age, mobile,
 * defaultPatient}), prescriptions (submitted: the app's fields plus prescriptionId, items, unitPrice,
 * totalPrice, createdOn); a submission also adds a medicalRecords row for the patient.
 */
public final class PrescribeRoutes {
    private PrescribeRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("getCatalogDrugsByDrugType", PrescribeRoutes::getCatalogDrugsByDrugType);
        routes.put("searchDrug", PrescribeRoutes::searchDrug);
        routes.put("getUsageInfo", req -> usages(req, "usage"));
        routes.put("getDosageInfo", req -> usages(req, "dosage"));
        routes.put("calPrescription", PrescribeRoutes::calPrescription);
        routes.put("addPrescriptionV2", PrescribeRoutes::addPrescriptionV2);
        routes.put("addCommonPrescription", PrescribeRoutes::addCommonPrescription);
        routes.put("editCommonPrescription", PrescribeRoutes::editCommonPrescription);
        routes.put("getHistoryClassicalPrescriptions", PrescribeRoutes::getHistoryClassicalPrescriptions);
        routes.put("getDoctorPrescriptions", PrescribeRoutes::getDoctorPrescriptions);
        routes.put("getPrescriptionDetail", PrescribeRoutes::getPrescriptionDetail);
        routes.put("getDoctorPatientPrescriptionDetail", PrescribeRoutes::getDoctorPatientPrescriptionDetail);
        routes.put("getPatientMedicalRecordsByDrugType", PrescribeRoutes::getPatientMedicalRecordsByDrugType);
        routes.put("getDoctorActualPatientsV2", PrescribeRoutes::getDoctorActualPatientsV2);
        routes.put("updateDoctorSignPic", PrescribeRoutes::updateDoctorSignPic);
        routes.put("addPatient", PrescribeRoutes::addPatient);
    }

    static final Map<String, String> DRUG_TYPE_NAMES = new LinkedHashMap<String, String>();

    static {
        DRUG_TYPE_NAMES.put("XY", "西药");
        DRUG_TYPE_NAMES.put("ZCY", "中成药");
        DRUG_TYPE_NAMES.put("KLJ", "颗粒剂");
        DRUG_TYPE_NAMES.put("ZY", "中药饮片");
        DRUG_TYPE_NAMES.put("XDF", "协定方");
    }

    /** Params drugType, doctorAccountNo. ACK with catalogs [{catalogName, drugs[Medicine]}], store order. */
    static Object getCatalogDrugsByDrugType(Req req) {
        Map<String, JsonArray> byCatalog = new LinkedHashMap<String, JsonArray>();
        for (JsonObject d : Backend.findAll("drugs", "drugType", req.p("drugType"))) {
            String catalog = str(d, "catalogName");
            if (!byCatalog.containsKey(catalog)) {
                byCatalog.put(catalog, new JsonArray());
            }
            JsonObject m = d.deepCopy();
            m.addProperty("qty", 0);
            byCatalog.get(catalog).add(m);
        }
        JsonArray catalogs = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byCatalog.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("catalogName", e.getKey());
            c.add("drugs", e.getValue());
            catalogs.add(c);
        }
        JsonObject r = Backend.ack();
        r.add("catalogs", catalogs);
        return r;
    }

    /**
     * Params drugType, drugName (empty: all of the type). ACK with drugs whose name contains it or
     * whose pinYin / fastCode starts with it (case ignored).
     */
    static Object searchDrug(Req req) {
        String key = req.p("drugName") == null ? "" : req.p("drugName").trim().toUpperCase(Locale.ROOT);
        JsonArray drugs = new JsonArray();
        for (JsonObject d : Backend.findAll("drugs", "drugType", req.p("drugType"))) {
            if (key.isEmpty() || str(d, "name").contains(key)
                    || String.valueOf(str(d, "pinYin")).toUpperCase(Locale.ROOT).startsWith(key)
                    || String.valueOf(str(d, "fastCode")).toUpperCase(Locale.ROOT).startsWith(key)) {
                drugs.add(d.deepCopy());
            }
        }
        JsonObject r = Backend.ack();
        r.add("drugs", drugs);
        return r;
    }

    /** Param drugType. ACK with usages: the values of that kind (both replies use "usages"). */
    static Object usages(Req req, String kind) {
        JsonArray values = new JsonArray();
        for (JsonObject row : Backend.findAll("drugUsages", "drugType", req.p("drugType"))) {
            if (kind.equals(str(row, "kind"))) {
                values.addAll(row.getAsJsonArray("values"));
            }
        }
        JsonObject r = Backend.ack();
        r.add("usages", values);
        return r;
    }

    /**
     * Params drugType, qty (doses), inquiryFee, dataJson ([{drugId, qty}]). Prices each drug from the
     * catalogue: unitPrice is one dose (sum of price x quantity), totalPrice unitPrice x doses + fee.
     */
    static Object calPrescription(Req req) {
        JsonArray items = items(req.p("dataJson"));
        if (items == null || items.size() == 0) {
            return Backend.fail("ERR_NO_DRUG", "请添加药品");
        }
        BigDecimal unitPrice = BigDecimal.ZERO;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            JsonObject drug = Backend.find("drugs", "drugId", str(item, "drugId"));
            if (drug == null) {
                return Backend.fail("ERR_NO_DRUG", "药品不存在：" + str(item, "drugName"));
            }
            unitPrice = unitPrice.add(new BigDecimal(str(drug, "unitPrice")).multiply(new BigDecimal(item.get("qty").getAsInt())));
        }
        int doses = number(req.p("qty"), 1);
        BigDecimal fee = BigDecimal.valueOf(number(req.p("inquiryFee"), 0.0));
        BigDecimal total = unitPrice.multiply(new BigDecimal(doses)).add(fee);
        JsonObject r = Backend.ack();
        r.addProperty("unitPrice", money(unitPrice));
        r.addProperty("totalPrice", money(total));
        return r;
    }

    /**
     * The prescription form (doctorAccountNo, patientAccountNo, mobile, fullName, sex, age, qty, usage,
     * dosage, diagnosis, memo, drugType, inquiryFee, processingWay, prescriptionName, dataJson,
     * takeMedicineTime, doctorAdvice). Refused without drugs, doctor signature or patient. Stores the
     * prescription priced from the catalogue, a medical record for the patient and, when named, a
     * common prescription. ACK with prescriptionId, notifyByApp, totalPrice, createdOn.
     */
    static Object addPrescriptionV2(Req req) {
        JsonObject doctor = StartRoutes.doctor(trim(req.p("doctorAccountNo")));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        if (StartRoutes.isEmpty(str(doctor, "doctorSignPic"))) {
            return Backend.fail("ERR_NO_SIGN", "请先签名");
        }
        String patientNo = trim(req.p("patientAccountNo"));
        if (patientNo == null && trim(req.p("mobile")) == null) {
            return Backend.fail("ERR_NO_PATIENT", "请输入患者手机号");
        }
        Object price = calPrescription(req);
        if (!"ACK".equals(str((JsonObject) price, "errorCode"))) {
            return price;
        }
        JsonArray items = items(req.p("dataJson"));
        StringBuilder desc = new StringBuilder();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            desc.append(desc.length() == 0 ? "" : " ").append(str(item, "drugName")).append(str(item, "qty"))
                    .append(str(item, "unit") == null ? "" : str(item, "unit"));
        }
        String createdOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String id = String.valueOf(HistoryRoutes.nextPrescriptionId());
        JsonObject p = new JsonObject();
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            if (!"dataJson".equals(e.getKey())) {
                p.addProperty(e.getKey(), e.getValue());
            }
        }
        p.addProperty("prescriptionId", id);
        p.add("items", items);
        p.addProperty("unitPrice", str((JsonObject) price, "unitPrice"));
        p.addProperty("totalPrice", str((JsonObject) price, "totalPrice"));
        p.addProperty("createdOn", createdOn);
        Backend.add("prescriptions", p);

        String drugType = req.p("drugType");
        if (patientNo != null) {
            JsonObject record = new JsonObject();
            record.addProperty("doctorAccountNo", str(doctor, "accountNo"));
            record.addProperty("patientAccountNo", patientNo);
            record.addProperty("patientName", req.p("fullName"));
            record.addProperty("diagnosis", req.p("diagnosis"));
            record.addProperty("content", req.p("recordContent") == null ? "" : req.p("recordContent"));
            record.addProperty("createdOn", createdOn);
            record.addProperty("drugType", drugType);
            record.addProperty("drugTypeName", DRUG_TYPE_NAMES.get(drugType));
            JsonArray ps = new JsonArray();
            JsonObject pr = new JsonObject();
            pr.addProperty("prescriptionId", id);
            pr.addProperty("drugItemsDesc", desc.toString());
            ps.add(pr);
            record.add("prescriptions", ps);
            Backend.add("medicalRecords", record);
        }
        String name = trim(req.p("prescriptionName"));
        if (name != null) {
            addCommon(str(doctor, "accountNo"), drugType, name, items);
        }
        JsonObject r = Backend.ack();
        r.addProperty("prescriptionId", id);
        r.addProperty("notifyByApp", patientNo != null);
        r.addProperty("totalPrice", str((JsonObject) price, "totalPrice"));
        r.addProperty("createdOn", createdOn);
        return r;
    }

    /** Params drugType, doctorAccountNo, prescriptionName, dataJson. ACK with result, the new id. */
    static Object addCommonPrescription(Req req) {
        JsonArray items = items(req.p("dataJson"));
        String name = trim(req.p("prescriptionName"));
        if (name == null || items == null || items.size() == 0) {
            return Backend.fail("ERR_PARAM", name == null ? "处方名称不能为空" : "请添加至少一味药");
        }
        if (StartRoutes.doctor(trim(req.p("doctorAccountNo"))) == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        JsonObject r = Backend.ack();
        r.addProperty("result", str(addCommon(trim(req.p("doctorAccountNo")), req.p("drugType"), name, items), "prescriptionId"));
        return r;
    }

    /** Params doctorPrescriptionId, doctorAccountNo, prescriptionName, dataJson. ACK with result, the id. */
    static Object editCommonPrescription(Req req) {
        String id = trim(req.p("doctorPrescriptionId"));
        JsonObject row = id == null ? null : Backend.find("commonPrescriptions", "prescriptionId", id);
        if (row == null || !str(row, "doctorAccountNo").equals(req.p("doctorAccountNo"))) {
            return Backend.fail("ERR_NO_PRESCRIPTION", "常用方不存在");
        }
        JsonArray items = items(req.p("dataJson"));
        String name = trim(req.p("prescriptionName"));
        if (name == null || items == null || items.size() == 0) {
            return Backend.fail("ERR_PARAM", name == null ? "处方名称不能为空" : "请添加至少一味药");
        }
        row.addProperty("name", name);
        row.addProperty("firstLetter", firstLetter(name));
        row.add("items", items);
        JsonObject r = Backend.ack();
        r.addProperty("result", id);
        return r;
    }

    /** Param drugType. ACK with prescriptions [{prescriptionId, name, firstLetter}]. */
    static Object getHistoryClassicalPrescriptions(Req req) {
        return list(Backend.findAll("classicPrescriptions", "drugType", req.p("drugType")));
    }

    /** Params doctorAccountNo, drugType. ACK with the doctor's common prescriptions of that type. */
    static Object getDoctorPrescriptions(Req req) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject row : Backend.findAll("commonPrescriptions", "doctorAccountNo", req.p("doctorAccountNo"))) {
            if (req.p("drugType") == null || req.p("drugType").equals(str(row, "drugType"))) {
                rows.add(row);
            }
        }
        return list(rows);
    }

    /**
     * Params prescriptionId (a classical or common one), doctorAccountNo. ACK with prescription
     * {prescriptionId, name, drugType, items[{itemId, drugId, drugName, opt, unit, qty, spec}]}.
     */
    static Object getPrescriptionDetail(Req req) {
        String id = trim(req.p("prescriptionId"));
        JsonObject row = id == null ? null : Backend.find("classicPrescriptions", "prescriptionId", id);
        if (row == null && id != null) {
            row = Backend.find("commonPrescriptions", "prescriptionId", id);
        }
        if (row == null && id != null) {
            // a submitted one, opened from a medical record
            row = Backend.find("prescriptions", "prescriptionId", id);
        }
        if (row == null) {
            return Backend.fail("ERR_NO_PRESCRIPTION", "处方不存在");
        }
        JsonObject p = new JsonObject();
        p.addProperty("prescriptionId", id);
        p.addProperty("name", str(row, "name"));
        p.addProperty("drugType", str(row, "drugType"));
        p.add("items", detailItems(row.getAsJsonArray("items")));
        JsonObject r = Backend.ack();
        r.add("prescription", p);
        return r;
    }

    /** Params prescriptionId (a submitted one), doctorAccountNo. ACK with patientPrescription (HistoryRoutes.view of the stored row). */
    static Object getDoctorPatientPrescriptionDetail(Req req) {
        JsonObject row = Backend.find("prescriptions", "prescriptionId", trim(req.p("prescriptionId")));
        if (row == null) {
            return Backend.fail("ERR_NO_PRESCRIPTION", "处方不存在");
        }
        JsonObject p = HistoryRoutes.view(row);
        JsonObject r = Backend.ack();
        r.add("patientPrescription", p);
        return r;
    }

    /**
     * Params doctorAccountNo, patientAccountNo, drugType. ACK with the patient's medicalRecords of that
     * drug type (drugType, or drugTypeName for seeded rows), newest first.
     */
    static Object getPatientMedicalRecordsByDrugType(Req req) {
        String drugType = req.p("drugType");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject row : Backend.findAll("medicalRecords", "patientAccountNo", trim(req.p("patientAccountNo")))) {
            String type = row.has("drugType") ? str(row, "drugType") : null;
            if (type == null) {
                for (Map.Entry<String, String> e : DRUG_TYPE_NAMES.entrySet()) {
                    if (e.getValue().equals(str(row, "drugTypeName"))) {
                        type = e.getKey();
                    }
                }
            }
            if (String.valueOf(req.p("doctorAccountNo")).equals(str(row, "doctorAccountNo"))
                    && (drugType == null || drugType.equals(type))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> String.valueOf(str(b, "createdOn")).compareTo(String.valueOf(str(a, "createdOn"))));
        JsonArray records = new JsonArray();
        for (JsonObject row : rows) {
            records.add(row.deepCopy());
        }
        JsonObject r = Backend.ack();
        r.add("medicalRecords", records);
        return r;
    }

    /**
     * Params doctorAccountNo, patientAccountNo. ACK with actualPatients (the account's holder is the
     * first, default one) and patient {fullName, sex, age, mobile}; ages are worked out from birthdays.
     */
    static Object getDoctorActualPatientsV2(Req req) {
        String patientNo = trim(req.p("patientAccountNo"));
        JsonObject patient = patientNo == null ? null : PatientRoutes.patient(trim(req.p("doctorAccountNo")), patientNo);
        if (patient == null) {
            return Backend.fail("ERR_NO_PATIENT", "患者不存在");
        }
        JsonObject p = new JsonObject();
        for (String f : new String[] {"fullName", "sex", "mobile"}) {
            p.add(f, patient.get(f));
        }
        p.addProperty("age", age(patient));
        if (Backend.findAll("actualPatients", "patientAccountNo", patientNo).isEmpty()) {
            JsonObject holder = p.deepCopy();
            holder.addProperty("actualPatientId", Backend.all("actualPatients").size() + 1);
            holder.addProperty("patientAccountNo", patientNo);
            holder.addProperty("defaultPatient", true);
            Backend.add("actualPatients", holder);
        }
        JsonObject r = Backend.ack();
        r.add("actualPatients", StartRoutes.copies("actualPatients", "patientAccountNo", patientNo));
        r.add("patient", p);
        return r;
    }

    /** Whole years since the record's birthday (yyyy-MM-dd); 0 when it holds none. */
    private static int age(JsonObject row) {
        String birthday = str(row, "birthday");
        return birthday == null || birthday.isEmpty() ? 0
                : Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    /** Params doctorAccountNo, doctorSignPic (an uploaded picture's path). ACK. */
    static Object updateDoctorSignPic(Req req) {
        JsonObject doctor = StartRoutes.doctor(first(req, "doctorAccountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        String pic = trim(req.p("doctorSignPic"));
        if (pic == null) {
            return Backend.fail("ERR_PARAM", "签名图片为空");
        }
        doctor.addProperty("doctorSignPic", pic);
        return Backend.ack();
    }

    /** Params doctorAccountNo, fullName, mobile. ACK with the new patient (as getPatient returns one). */
    static Object addPatient(Req req) {
        String doctorNo = first(req, "doctorAccountNo");
        String fullName = trim(req.p("fullName"));
        String mobile = trim(req.p("mobile"));
        if (StartRoutes.doctor(doctorNo) == null || fullName == null || mobile == null) {
            return Backend.fail("ERR_PARAM", "请输入患者姓名和手机号");
        }
        for (JsonObject row : Backend.findAll("patients", "doctorAccountNo", doctorNo)) {
            if (mobile.equals(str(row, "mobile"))) {
                return Backend.fail("ERR_EXISTS", "该患者已添加");
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("accountNo", "patient" + (System.currentTimeMillis() % 100000000));
        row.addProperty("doctorAccountNo", doctorNo);
        row.addProperty("fullName", fullName);
        row.addProperty("mobile", mobile);
        row.addProperty("sex", "");
        row.addProperty("guest", 1);
        Backend.add("patients", row);
        JsonObject r = PatientRoutes.patientView(row);
        r.addProperty("errorCode", "ACK");
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /** A classical or common prescription as listed: prescriptionId, name, firstLetter. */
    private static Object list(List<JsonObject> rows) {
        JsonArray prescriptions = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject p = new JsonObject();
            p.addProperty("prescriptionId", str(row, "prescriptionId"));
            p.addProperty("name", str(row, "name"));
            p.addProperty("firstLetter", str(row, "firstLetter"));
            prescriptions.add(p);
        }
        JsonObject r = Backend.ack();
        r.add("prescriptions", prescriptions);
        return r;
    }

    private static JsonObject addCommon(String doctorNo, String drugType, String name, JsonArray items) {
        JsonObject row = new JsonObject();
        long max = 0;
        for (JsonObject c : Backend.all("commonPrescriptions")) {
            max = Math.max(max, Long.parseLong(str(c, "prescriptionId").replaceAll("\\D", "0")));
        }
        row.addProperty("prescriptionId", "D" + (max + 1));
        row.addProperty("doctorAccountNo", doctorNo);
        row.addProperty("drugType", drugType);
        row.addProperty("name", name);
        row.addProperty("firstLetter", firstLetter(name));
        row.add("items", items.deepCopy());
        return Backend.add("commonPrescriptions", row);
    }

    /**
     * Items with the catalogue's name, unit and spec filled in, and its supplier, price, usage and
     * dosage where the item has none; itemId is the position from 1.
     */
    static JsonArray detailItems(JsonArray items) {
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject drug = Backend.find("drugs", "drugId", str(item, "drugId"));
            item.addProperty("itemId", ++n);
            if (drug != null) {
                item.addProperty("drugName", str(drug, "name"));
                item.addProperty("unit", str(drug, "unit"));
                item.addProperty("spec", str(drug, "spec"));
                for (String f : new String[] {"supplier", "unitPrice", "usage", "dosage"}) {
                    if (!item.has(f) && drug.has(f)) {
                        item.add(f, drug.get(f));
                    }
                }
            }
            if (!item.has("opt")) {
                item.addProperty("opt", "");
            }
            out.add(item);
        }
        return out;
    }

    /** The pinyin initial of a name's first character, else "#". */
    static String firstLetter(String name) {
        char c = Character.toUpperCase(name.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        String[] py = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
        return py != null && py.length > 0 ? py[0].substring(0, 1).toUpperCase(Locale.ROOT) : "#";
    }

    private static JsonArray items(String dataJson) {
        try {
            JsonElement e = JsonParser.parseString(dataJson == null ? "" : dataJson);
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static double number(String s, double otherwise) {
        try {
            return s == null ? otherwise : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
