/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Start-up routes: login, the doctor's profile, the hand (income) password, chat lists and the
 * patient list. Store keys: doctors, patients, deletedPatients, chats, chatRecords, sessions.
 */
public final class StartRoutes {
    private StartRoutes() {
    }

    static void register(Map<String, Route> routes) {
        routes.put("login", StartRoutes::login);
        routes.put("getDoctorInfo", StartRoutes::getDoctorInfo);
        routes.put("fetchHandPassword", StartRoutes::fetchHandPassword);
        routes.put("getChatList", StartRoutes::getChatList);
        routes.put("getAllChatList", StartRoutes::getAllChatList);
        routes.put("getDoctorPatients", StartRoutes::getDoctorPatients);
    }

    /** 180 days, in seconds. */
    static final long SIG_LIFETIME = 180L * 24 * 3600;

    /**
     * /im/login.action; params fromAccountType, accountNo (or the bound mobile), password.
     * ACK with userSig, expireTime, identifier, bindedMobile, handPassword, doctorInfo.
     */
    static Object login(Req req) {
        String accountNo = trim(req.p("accountNo"));
        String password = req.p("password");
        JsonObject doctor = doctor(accountNo);
        if (doctor == null && accountNo != null) {
            doctor = Backend.find("doctors", "mobile", accountNo);
        }
        if (doctor == null || password == null || !password.equals(str(doctor, "password"))) {
            return Backend.fail("ERR_LOGIN", "用户名或密码错误");
        }
        String id = str(doctor, "accountNo");
        String userSig = "stub-sig-" + id + "-" + UUID.randomUUID().toString().replace("-", "");
        String expireTime = String.valueOf(System.currentTimeMillis() / 1000 + SIG_LIFETIME);

        JsonObject session = new JsonObject();
        session.addProperty("accountNo", id);
        session.addProperty("userSig", userSig);
        session.addProperty("expireTime", expireTime);
        Backend.add("sessions", session);

        JsonObject r = Backend.ack();
        r.addProperty("userSig", userSig);
        r.addProperty("expireTime", expireTime);
        r.addProperty("identifier", id);
        r.addProperty("bindedMobile", isEmpty(str(doctor, "mobile")) ? 0 : 1);
        String handPassword = str(doctor, "handPassword");
        r.addProperty("handPassword", handPassword == null ? "" : handPassword);
        r.add("doctorInfo", doctorView(doctor));
        return r;
    }

    /** Params doctorAccountNo (or accountNo). The doctor object itself plus errorCode ACK. */
    static Object getDoctorInfo(Req req) {
        JsonObject doctor = doctor(first(req, "doctorAccountNo", "accountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_DOCTOR", "医生不存在");
        }
        JsonObject r = Backend.ack();
        for (Map.Entry<String, JsonElement> e : doctorView(doctor).entrySet()) {
            r.add(e.getKey(), e.getValue());
        }
        return r;
    }

    /** NetEngine GET; param accountNo. ACK with handPassword ("" if none). */
    static Object fetchHandPassword(Req req) {
        JsonObject doctor = doctor(first(req, "accountNo", "doctorAccountNo"));
        if (doctor == null) {
            return Backend.fail("ERR_NO_ACCOUNT", "账号不存在");
        }
        JsonObject r = Backend.ack();
        String handPassword = str(doctor, "handPassword");
        r.addProperty("handPassword", handPassword == null ? "" : handPassword);
        return r;
    }

    /** Param fromAccountNo (the doctor). ACK with chats: the doctor's rows of "chats" (ChatVO). */
    static Object getChatList(Req req) {
        String accountNo = first(req, "fromAccountNo", "doctorAccountNo");
        if (accountNo == null) {
            return Backend.fail("ERR_PARAM", "缺少参数 fromAccountNo");
        }
        JsonObject r = Backend.ack();
        r.add("chats", copies("chats", "doctorAccountNo", accountNo));
        return r;
    }

    /**
     * Param fromAccountNo (the doctor). ACK with chats: one {"patientAccountNo", "chatRecords":[...]}
     * per conversation, built from the "chatRecords" rows the doctor sent or received.
     */
    static Object getAllChatList(Req req) {
        String accountNo = first(req, "fromAccountNo", "doctorAccountNo");
        if (accountNo == null) {
            return Backend.fail("ERR_PARAM", "缺少参数 fromAccountNo");
        }
        Map<String, JsonArray> byPeer = new LinkedHashMap<String, JsonArray>();
        for (JsonObject rec : Backend.all("chatRecords")) {
            String from = str(rec, "fromAccountNo");
            String to = str(rec, "toAccountNo");
            String peer = accountNo.equals(from) ? to : accountNo.equals(to) ? from : null;
            if (peer == null) {
                continue;
            }
            JsonArray list = byPeer.get(peer);
            if (list == null) {
                list = new JsonArray();
                byPeer.put(peer, list);
            }
            list.add(rec.deepCopy());
        }
        JsonArray chats = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byPeer.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("patientAccountNo", e.getKey());
            group.add("chatRecords", e.getValue());
            chats.add(group);
        }
        JsonObject r = Backend.ack();
        r.add("chats", chats);
        return r;
    }

    /**
     * Params doctorAccountNo, latestQueryDate (ignored: always the full list). ACK with patients
     * (rows of "patients" with that doctorAccountNo, as PatientRoutes.patientView shows them) and deletedPatients (same from
     * "deletedPatients", empty unless a route put rows there).
     */
    static Object getDoctorPatients(Req req) {
        String accountNo = first(req, "doctorAccountNo", "accountNo");
        if (accountNo == null) {
            return Backend.fail("ERR_PARAM", "缺少参数 doctorAccountNo");
        }
        JsonObject r = Backend.ack();
        JsonArray patients = new JsonArray();
        for (JsonObject row : Backend.findAll("patients", "doctorAccountNo", accountNo)) {
            patients.add(PatientRoutes.patientView(row));
        }
        r.add("patients", patients);
        r.add("deletedPatients", copies("deletedPatients", "doctorAccountNo", accountNo));
        return r;
    }

    // ---------------------------------------------------------------- shared helpers

    /** The doctor row with this accountNo, or null. */
    static JsonObject doctor(String accountNo) {
        return accountNo == null ? null : Backend.find("doctors", "accountNo", accountNo);
    }

    /** What the app sees of a doctor: a copy without password and handPassword. */
    static JsonObject doctorView(JsonObject doctor) {
        JsonObject v = doctor.deepCopy();
        v.remove("password");
        v.remove("handPassword");
        return v;
    }

    static JsonArray copies(String key, String field, String value) {
        JsonArray a = new JsonArray();
        for (JsonObject row : Backend.findAll(key, field, value)) {
            a.add(row.deepCopy());
        }
        return a;
    }

    /** The first non-empty parameter among names, trimmed; else null. */
    static String first(Req req, String... names) {
        for (String n : names) {
            String v = trim(req.p(n));
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String trim(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
