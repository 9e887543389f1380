/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import static backend.StartRoutes.doctor;
import static backend.StartRoutes.first;
import static backend.StartRoutes.str;
import static backend.StartRoutes.trim;

/**
 * Patients of a doctor: detail, medical records, edits, removal, groups (tags) and invitations.
 * Store keys: patients and deletedPatients (shared with StartRoutes.getDoctorPatients),
 * medicalRecords ({doctorAccountNo, patientAccountNo, diagnosis, content, createdOn, drugTypeName,
 * prescriptions:[{prescriptionId, drugItemsDesc}]}), patientTags ({doctorAccountNo, tagName,
 * patientAccountNos:[...]}), provinces ({locId, name, cities:[{locId, name}]}), invitations
 * ({doctorAccountNo, patientAccountNo, mobile}), chats.
 */
public final class PatientRoutes {
    private PatientRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("getDoctorPatientsSummary", PatientRoutes::getDoctorPatientsSummary);
        routes.put("getPatient", PatientRoutes::getPatient);
        routes.put("getPatientMedicalRecords", PatientRoutes::getPatientMedicalRecords);
        routes.put("updatePatientInfo", PatientRoutes::updatePatientInfo);
        routes.put("delDoctorPatient", PatientRoutes::delDoctorPatient);
        routes.put("cancelFollowDoctorV2", PatientRoutes::delDoctorPatient);
        routes.put("addChat", PatientRoutes::addChat);
        routes.put("getPatientToDoctorTags", PatientRoutes::getPatientToDoctorTags);
        // NetEngine.fetchPatientGroup: accountNo (doctor), patientAccountNo
        routes.put("fetchPatientGroup", PatientRoutes::getPatientToDoctorTags);
        routes.put("addDoctorPatientTag", PatientRoutes::addDoctorPatientTag);
        routes.put("batchDeleteDoctorPatientTag", PatientRoutes::batchDeleteDoctorPatientTag);
        routes.put("delPatientTag", PatientRoutes::delPatientTag);
        routes.put("getDoctorPatientTagNum", PatientRoutes::getDoctorPatientTagNum);
        routes.put("getDoctorTagPatients", PatientRoutes::getDoctorTagPatients);
        routes.put("getProvincesWithCities", PatientRoutes::getProvincesWithCities);
        routes.put("inviteRegister", PatientRoutes::inviteRegister);
        routes.put("loadInviteContent", PatientRoutes::loadInviteContent);
    }

    /** The members of a doctor's group (tests read it), or null if there is no such group. */
    public static JsonArray tagMembers(String doctorAccountNo, String tagName) {
        JsonObject tag = tag(doctorAccountNo, tagName);
        return tag == null ? null : members(tag);
    }

    /** The patient row of this doctor (any doctor if doctorAccountNo is null), or null. */
    static JsonObject patient(String doctorAccountNo, String patientAccountNo) {
        for (JsonObject row : Backend.findAll("patients", "accountNo", patientAccountNo)) {
            if (doctorAccountNo == null || doctorAccountNo.equals(str(row, "doctorAccountNo"))) {
                return row;
            }
        }
        return null;
    }

    /** What the app sees of a patient: memoShow and diseaseHistoryShow follow the stored texts. */
    static JsonObject patientView(JsonObject row) {
        JsonObject v = row.deepCopy();
        v.addProperty("memoShow", str(row, "memo") == null ? "" : str(row, "memo"));
        v.addProperty("diseaseHistoryShow", str(row, "diseaseHistory") == null ? "" : str(row, "diseaseHistory"));
        return v;
    }

    /** Param doctorAccountNo. ACK with patients: {initAccountNo, accountNo ("" = unchanged), guest}. */
    static Object getDoctorPatientsSummary(Req req) {
        String doctorAccountNo = first(req, "doctorAccountNo", "accountNo");
        JsonArray states = new JsonArray();
        for (JsonObject row : Backend.findAll("patients", "doctorAccountNo", doctorAccountNo)) {
            JsonObject s = new JsonObject();
            s.addProperty("initAccountNo", str(row, "accountNo"));
            s.addProperty("accountNo", "");
            s.add("guest", row.get("guest"));
            states.add(s);
        }
        JsonObject r = Backend.ack();
        r.add("patients", states);
        return r;
    }

    /** Params fromAccountNo (the patient), doctorAccountNo (optional). The patient plus ACK. */
    static Object getPatient(Req req) {
        JsonObject row = patient(trim(req.p("doctorAccountNo")), first(req, "fromAccountNo", "patientAccountNo"));
        if (row == null) {
            return Backend.fail("ERR_NO_PATIENT", "患者不存在");
        }
        JsonObject r = Backend.ack();
        for (Map.Entry<String, JsonElement> e : patientView(row).entrySet()) {
            r.add(e.getKey(), e.getValue());
        }
        return r;
    }

    /** Params doctorAccountNo, patientAccountNo. ACK with medicalRecords, newest first. */
    static Object getPatientMedicalRecords(Req req) {
        String doctorAccountNo = trim(req.p("doctorAccountNo"));
        JsonArray records = new JsonArray();
        for (JsonObject row : Backend.findAll("medicalRecords", "patientAccountNo", trim(req.p("patientAccountNo")))) {
            if (doctorAccountNo != null && doctorAccountNo.equals(str(row, "doctorAccountNo"))) {
                records.add(row.deepCopy());
            }
        }
        JsonArray sorted = new JsonArray();
        while (records.size() > 0) {
            int latest = 0;
            for (int i = 1; i < records.size(); i++) {
                if (String.valueOf(str(records.get(i).getAsJsonObject(), "createdOn"))
                        .compareTo(String.valueOf(str(records.get(latest).getAsJsonObject(), "createdOn"))) > 0) {
                    latest = i;
                }
            }
            sorted.add(records.remove(latest));
        }
        JsonObject r = Backend.ack();
        r.add("medicalRecords", sorted);
        return r;
    }

    private static final String[] PATIENT_FIELDS = {"fullName", "mobile", "sex", "marriage", "birthday", "memo",
            "cityId", "cityName", "pic", "diseaseHistory"};

    /**
     * Form post (UpdatePatientInfoActivity: doctorAccountNo and every field) or NetEngine GET
     * (accountNo, patientAccountNo, memo, diseaseHistory). Sets the fields sent; a new name drops
     * the stored pingyin so the app works it out again.
     */
    static Object updatePatientInfo(Req req) {
        JsonObject row = patient(first(req, "doctorAccountNo", "accountNo"), trim(req.p("patientAccountNo")));
        if (row == null) {
            return Backend.fail("ERR_NO_PATIENT", "患者不存在");
        }
        if (req.params.containsKey("fullName") && trim(req.p("fullName")) == null) {
            return Backend.fail("ERR_PARAM", "姓名不可以为空");
        }
        String oldName = str(row, "fullName");
        for (String field : PATIENT_FIELDS) {
            String v = req.p(field);
            if (v != null && !(field.equals("pic") && v.isEmpty())) {
                row.addProperty(field, v);
            }
        }
        if (oldName != null && !oldName.equals(str(row, "fullName"))) {
            row.remove("pingyin");
        }
        return Backend.ack();
    }

    /**
     * Params doctorAccountNo, patientAccountNo. The patient leaves the doctor's list (reported
     * once under deletedPatients) and the doctor's groups.
     */
    static Object delDoctorPatient(Req req) {
        String doctorAccountNo = trim(req.p("doctorAccountNo"));
        String patientAccountNo = trim(req.p("patientAccountNo"));
        JsonObject row = patient(doctorAccountNo, patientAccountNo);
        if (row == null) {
            return Backend.fail("ERR_NO_PATIENT", "患者不存在");
        }
        Backend.remove("patients", row);
        Backend.add("deletedPatients", row);
        for (JsonObject tag : Backend.findAll("patientTags", "doctorAccountNo", doctorAccountNo)) {
            members(tag).remove(new JsonPrimitive(patientAccountNo));
        }
        return Backend.ack();
    }

    /** Params fromAccountNo (doctor), toAccountNo (patient). ACK with chatId (one per pair). */
    static Object addChat(Req req) {
        String doctorAccountNo = trim(req.p("fromAccountNo"));
        String patientAccountNo = trim(req.p("toAccountNo"));
        if (doctor(doctorAccountNo) == null || patient(doctorAccountNo, patientAccountNo) == null) {
            return Backend.fail("ERR_NO_PATIENT", "患者不存在");
        }
        JsonObject chat = null;
        for (JsonObject row : Backend.findAll("chats", "doctorAccountNo", doctorAccountNo)) {
            if (patientAccountNo.equals(str(row, "patientAccountNo"))) {
                chat = row;
            }
        }
        if (chat == null) {
            chat = new JsonObject();
            chat.addProperty("doctorAccountNo", doctorAccountNo);
            chat.addProperty("patientAccountNo", patientAccountNo);
            chat.addProperty("patientName", str(patient(doctorAccountNo, patientAccountNo), "fullName"));
            Backend.add("chats", chat);
        }
        JsonObject r = Backend.ack();
        r.addProperty("chatId", "chat" + str(chat, "id"));
        return r;
    }

    static JsonArray members(JsonObject tag) {
        JsonElement e = tag.get("patientAccountNos");
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            tag.add("patientAccountNos", e);
        }
        return e.getAsJsonArray();
    }

    static JsonObject tag(String doctorAccountNo, String tagName) {
        for (JsonObject tag : Backend.findAll("patientTags", "doctorAccountNo", doctorAccountNo)) {
            if (tagName != null && tagName.equals(str(tag, "tagName"))) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Params doctorAccountNo (or accountNo), fromAccountNo (or patientAccountNo): the patient.
     * ACK with tags: every group of the doctor as {tagName, exist Y/N}.
     */
    static Object getPatientToDoctorTags(Req req) {
        String doctorAccountNo = first(req, "doctorAccountNo", "accountNo");
        String patientAccountNo = first(req, "fromAccountNo", "patientAccountNo");
        JsonArray tags = new JsonArray();
        for (JsonObject tag : Backend.findAll("patientTags", "doctorAccountNo", doctorAccountNo)) {
            JsonObject t = new JsonObject();
            t.addProperty("tagName", str(tag, "tagName"));
            t.addProperty("exist", members(tag).contains(new JsonPrimitive(
                    String.valueOf(patientAccountNo))) ? "Y" : "N");
            tags.add(t);
        }
        JsonObject r = Backend.ack();
        r.add("tags", tags);
        return r;
    }

    /**
     * Params doctorAccountNo, tagName, patientAccountNos (comma separated, may be empty). Creates
     * the group if new and adds the doctor's patients to it.
     */
    static Object addDoctorPatientTag(Req req) {
        String doctorAccountNo = trim(req.p("doctorAccountNo"));
        String tagName = trim(req.p("tagName"));
        if (doctor(doctorAccountNo) == null || tagName == null) {
            return Backend.fail("ERR_PARAM", "分组名称不能为空");
        }
        JsonObject tag = tag(doctorAccountNo, tagName);
        if (tag == null) {
            tag = new JsonObject();
            tag.addProperty("doctorAccountNo", doctorAccountNo);
            tag.addProperty("tagName", tagName);
            tag.add("patientAccountNos", new JsonArray());
            Backend.add("patientTags", tag);
        }
        JsonArray members = members(tag);
        for (String no : accountNos(req)) {
            JsonPrimitive p = new JsonPrimitive(no);
            if (patient(doctorAccountNo, no) != null && !members.contains(p)) {
                members.add(p);
            }
        }
        return Backend.ack();
    }

    /** Params doctorAccountNo, tagName, patientAccountNos (comma separated): they leave the group. */
    static Object batchDeleteDoctorPatientTag(Req req) {
        JsonObject tag = tag(trim(req.p("doctorAccountNo")), trim(req.p("tagName")));
        if (tag == null) {
            return Backend.fail("ERR_NO_TAG", "分组不存在");
        }
        for (String no : accountNos(req)) {
            members(tag).remove(new JsonPrimitive(no));
        }
        return Backend.ack();
    }

    /** Params doctorAccountNo, tagName: the group is deleted. */
    static Object delPatientTag(Req req) {
        JsonObject tag = tag(trim(req.p("doctorAccountNo")), trim(req.p("tagName")));
        if (tag == null) {
            return Backend.fail("ERR_NO_TAG", "分组不存在");
        }
        Backend.remove("patientTags", tag);
        return Backend.ack();
    }

    /** Param doctorAccountNo. ACK with tags: {tagName, patientNum}. */
    static Object getDoctorPatientTagNum(Req req) {
        JsonArray tags = new JsonArray();
        for (JsonObject tag : Backend.findAll("patientTags", "doctorAccountNo", first(req, "doctorAccountNo", "accountNo"))) {
            JsonObject t = new JsonObject();
            t.addProperty("tagName", str(tag, "tagName"));
            t.addProperty("patientNum", members(tag).size());
            tags.add(t);
        }
        JsonObject r = Backend.ack();
        r.add("tags", tags);
        return r;
    }

    /** Params doctorAccountNo, tagName. ACK with patientAccountNos of the group. */
    static Object getDoctorTagPatients(Req req) {
        JsonObject tag = tag(trim(req.p("doctorAccountNo")), trim(req.p("tagName")));
        if (tag == null) {
            return Backend.fail("ERR_NO_TAG", "分组不存在");
        }
        JsonObject r = Backend.ack();
        r.add("patientAccountNos", members(tag).deepCopy());
        return r;
    }

    /** ACK with provinces: {locId, name, cities:[{locId, name}]}. */
    static Object getProvincesWithCities(Req req) {
        JsonArray provinces = new JsonArray();
        for (JsonObject p : Backend.all("provinces")) {
            provinces.add(p.deepCopy());
        }
        JsonObject r = Backend.ack();
        r.add("provinces", provinces);
        return r;
    }

    /**
     * Params doctorAccountNo, patientAccountNo (may be absent), mobile. Records the invitation
     * SMS; a listed patient not yet invited (guest 1) becomes invited (guest 2).
     */
    static Object inviteRegister(Req req) {
        String doctorAccountNo = trim(req.p("doctorAccountNo"));
        String mobile = trim(req.p("mobile"));
        if (doctor(doctorAccountNo) == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return Backend.fail("ERR_MOBILE", "手机号输入不正确");
        }
        String patientAccountNo = trim(req.p("patientAccountNo"));
        JsonObject row = new JsonObject();
        row.addProperty("doctorAccountNo", doctorAccountNo);
        row.addProperty("patientAccountNo", patientAccountNo);
        row.addProperty("mobile", mobile);
        Backend.add("invitations", row);
        JsonObject patient = patientAccountNo == null ? null : patient(doctorAccountNo, patientAccountNo);
        if (patient != null && "1".equals(str(patient, "guest"))) {
            patient.addProperty("guest", 2);
        }
        return Backend.ack();
    }

    /** Params doctorAccountNo, patientAccountNo. ACK with inviteContent, the SMS text. */
    static Object loadInviteContent(Req req) {
        JsonObject doctor = doctor(trim(req.p("doctorAccountNo")));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        JsonObject r = Backend.ack();
        r.addProperty("inviteContent", "我是" + str(doctor, "name") + "医生，邀请您开通掌上互联网医院，随时在线咨询、复诊开方："
                + "http://m.clinic.example/d/" + str(doctor, "doctorId"));
        return r;
    }

    private static String[] accountNos(Req req) {
        String s = trim(req.p("patientAccountNos"));
        return s == null ? new String[0] : s.split("\\s*,\\s*");
    }
}
