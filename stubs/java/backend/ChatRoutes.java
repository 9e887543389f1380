/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMCloud;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Chat routes: file uploads, paid voice answers, quick-reply templates, notices to all patients.
 * Like the real server, it sends the chat messages it makes (voice answers, notices) through the
 * IM service ({@link TIMCloud}); seedIm() puts the seeded chat history (store key imMessages:
 * {from, to, text} or {from, to, desc, ext}) into the IM service.
 * Store keys: uploads ({picType, fileName, url, size}), paidAnswers ({doctorAccountNo,
 * patientAccountNo, voiceUrl, seconds, price}), msgTemplates ({templateId, doctorId,
 * doctorAccountNo, groupId, content}; doctorId -1 for the system's own).
 */
public final class ChatRoutes {
    private ChatRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("uploadPic", ChatRoutes::uploadPic);
        routes.put("addPaidAnswer", ChatRoutes::addPaidAnswer);
        routes.put("getDoctorMsgTemplates", ChatRoutes::getDoctorMsgTemplates);
        routes.put("addDoctorMsgTemplates", ChatRoutes::addDoctorMsgTemplates);
        routes.put("delDoctorMsgTemplates", ChatRoutes::delDoctorMsgTemplates);
        routes.put("notifyDoctorPatient", ChatRoutes::notifyDoctorPatient);
    }

    /** Empties the IM service and sends the seeded history into it (Backend.start/reset call it). */
    static void seedIm() {
        TIMCloud.clear();
        for (JsonObject m : Backend.all("imMessages")) {
            TIMMessage msg = new TIMMessage();
            if (m.has("text")) {
                TIMTextElem elem = new TIMTextElem();
                elem.setText(m.get("text").getAsString());
                msg.addElement(elem);
            } else {
                msg.addElement(custom(m.get("desc").getAsString(), m.getAsJsonObject("ext")));
            }
            TIMCloud.send(m.get("from").getAsString(), m.get("to").getAsString(), msg);
        }
    }

    private static TIMCustomElem custom(String desc, JsonObject ext) {
        TIMCustomElem elem = new TIMCustomElem();
        elem.setDesc(desc);
        elem.setExt(ext.toString().getBytes(StandardCharsets.UTF_8));
        return elem;
    }

    /** Multipart field "file", param picType. ACK with result, the file's URL path, where it is served back. */
    static Object uploadPic(Req req) {
        byte[] file = req.files.get("file");
        if (file == null || file.length == 0) {
            return Backend.fail("FILE_EMPTY", "上传文件为空");
        }
        String picType = req.params.containsKey("picType") ? req.params.get("picType") : "pic";
        String name = req.fileNames.get("file");
        String url = "/upload/" + picType + "/" + System.currentTimeMillis() + "_" + name;
        JsonObject row = new JsonObject();
        row.addProperty("picType", picType);
        row.addProperty("fileName", name);
        row.addProperty("url", url);
        row.addProperty("size", file.length);
        Backend.add("uploads", row);
        Backend.putFile(url, file);
        JsonObject r = Backend.ack();
        r.addProperty("result", url);
        return r;
    }

    /**
     * Params doctorAccountNo, patientAccountNo, voiceUrl, seconds. Stores the answer at the doctor's
     * answer price and sends the patient a paidAnswer message from the doctor.
     */
    static Object addPaidAnswer(Req req) {
        String doctorNo = req.params.get("doctorAccountNo");
        String patientNo = req.params.get("patientAccountNo");
        String voiceUrl = req.params.get("voiceUrl");
        JsonObject doctor = Backend.find("doctors", "accountNo", doctorNo);
        if (doctor == null) {
            return answerFail("NO_DOCTOR", "医生不存在");
        }
        if (patientNo == null || Backend.find("patients", "accountNo", patientNo) == null) {
            return answerFail("NO_PATIENT", "患者不存在");
        }
        if (voiceUrl == null || voiceUrl.isEmpty()) {
            return answerFail("NO_VOICE", "语音地址为空");
        }
        String price = doctor.has("answerPrice") ? doctor.get("answerPrice").getAsString() : "0";
        JsonObject row = new JsonObject();
        row.addProperty("doctorAccountNo", doctorNo);
        row.addProperty("patientAccountNo", patientNo);
        row.addProperty("voiceUrl", voiceUrl);
        row.addProperty("seconds", req.params.get("seconds"));
        row.addProperty("price", price);
        Backend.add("paidAnswers", row);

        JsonObject ext = new JsonObject();
        ext.addProperty("pushType", "paidAnswer");
        ext.addProperty("voiceUrl", voiceUrl);
        ext.addProperty("price", price);
        TIMMessage msg = new TIMMessage();
        msg.addElement(custom("[语音回复]", ext));
        TIMCloud.send(doctorNo, patientNo, msg);
        return Backend.ack();
    }

    /** Param doctorAccountNo. ACK with templates: the system's and the doctor's own. */
    static Object getDoctorMsgTemplates(Req req) {
        String doctorNo = req.params.get("doctorAccountNo");
        JsonArray templates = new JsonArray();
        for (JsonObject t : Backend.all("msgTemplates")) {
            if (t.get("doctorId").getAsInt() == -1 || t.get("doctorAccountNo").getAsString().equals(doctorNo)) {
                templates.add(t.deepCopy());
            }
        }
        JsonObject r = Backend.ack();
        r.add("templates", templates);
        return r;
    }

    /** Params doctorAccountNo, content, groupId (1 quick reply, 2 inquiry). ACK with message. */
    static Object addDoctorMsgTemplates(Req req) {
        String doctorNo = req.params.get("doctorAccountNo");
        String content = req.params.get("content");
        JsonObject doctor = Backend.find("doctors", "accountNo", doctorNo);
        if (doctor == null) {
            return Backend.fail("NO_DOCTOR", "医生不存在");
        }
        if (content == null || content.trim().isEmpty()) {
            return Backend.fail("EMPTY", "内容为空");
        }
        int maxId = 0;
        for (JsonObject t : Backend.all("msgTemplates")) {
            maxId = Math.max(maxId, t.get("templateId").getAsInt());
        }
        JsonObject row = new JsonObject();
        row.addProperty("templateId", maxId + 1);
        row.addProperty("doctorId", doctor.get("id").getAsInt());
        row.addProperty("doctorAccountNo", doctorNo);
        row.addProperty("groupId", Integer.parseInt(req.params.get("groupId")));
        row.addProperty("content", content.trim());
        Backend.add("msgTemplates", row);
        return reply(Backend.ack(), "添加成功");
    }

    /** Params templateId, doctorAccountNo; only the doctor's own template goes. Reply's message. */
    static Object delDoctorMsgTemplates(Req req) {
        String doctorNo = req.params.get("doctorAccountNo");
        for (JsonObject t : Backend.all("msgTemplates")) {
            if (t.get("templateId").getAsString().equals(req.params.get("templateId"))
                    && t.get("doctorAccountNo").getAsString().equals(doctorNo)) {
                Backend.remove("msgTemplates", t);
                return reply(Backend.ack(), "删除成功");
            }
        }
        return Backend.fail("NO_TEMPLATE", "模板不存在或不可删除");
    }

    /** Params doctorAccountNo, content: a text message from the doctor to each of the doctor's patients. */
    static Object notifyDoctorPatient(Req req) {
        String doctorNo = req.params.get("doctorAccountNo");
        String content = req.params.get("content");
        if (content == null || content.trim().isEmpty()) {
            return Backend.fail("EMPTY", "通知内容为空");
        }
        for (JsonObject p : Backend.findAll("patients", "doctorAccountNo", doctorNo)) {
            TIMMessage msg = new TIMMessage();
            TIMTextElem elem = new TIMTextElem();
            elem.setText(content);
            msg.addElement(elem);
            TIMCloud.send(doctorNo, p.get("accountNo").getAsString(), msg);
        }
        return reply(Backend.ack(), "发送成功");
    }

    /** RecordVoiceAnswerDialogActivity shows errorMsg. */
    private static JsonObject answerFail(String errorCode, String message) {
        JsonObject r = Backend.fail(errorCode, message);
        r.addProperty("errorMsg", message);
        return r;
    }

    private static JsonObject reply(JsonObject r, String message) {
        r.addProperty("message", message);
        return r;
    }
}
