/*
 * Stand-in for the app's own server and for the contract service behind HeartApi, neither of
 * which can be had here. A small HTTP server on this machine's loopback, port 80 (the address
 * MyApplication.ENDPOINT names), that does the real work in memory: users with confirmation
 * codes, cookie sessions, records per user, and uploads kept under their contract. What a real
 * server would send by SMS or e-mail it prints.
 */
package ru.renmeto.ecgmob.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerStub {
    public static final int PORT = 80;
    private static final int WRONG_CODES_BEFORE_NEW = 3;
    private static ServerStub instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, String> contractTokens = new ConcurrentHashMap<>();
    private final Map<Integer, List<byte[]>> uploads = new ConcurrentHashMap<>();
    private int nextRecordId = 1;

    public static final class User {
        final String name, birthday, email, phone, deviceId;
        String password, code;
        boolean verified;
        int wrongCodes;
        final List<JsonObject> records = new ArrayList<>();

        User(String name, String birthday, String email, String phone, String deviceId, String password) {
            this.name = name;
            this.birthday = birthday;
            this.email = email;
            this.phone = phone;
            this.deviceId = deviceId;
            this.password = password;
        }

        public String code() {
            return code;
        }

        public String password() {
            return password;
        }
    }

    /** The running server, started on first use. */
    public static synchronized ServerStub start() throws IOException {
        if (instance == null) {
            ServerStub stub = new ServerStub();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", stub::handle);
            server.start();
            instance = stub;
        }
        return instance;
    }

    public User user(String email) {
        return users.get(email);
    }

    /** Opens a contract that uploads with this token are taken for. */
    public void addContract(int contractId, String agentToken) {
        contractTokens.put(contractId, agentToken);
    }

    public List<byte[]> uploads(int contractId) {
        List<byte[]> list = uploads.get(contractId);
        return list == null ? new ArrayList<byte[]>() : list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        User user = sessionUser(exchange);
        JsonObject answer;
        synchronized (this) {
            switch (path) {
                case "/user/register/new": answer = register(query); break;
                case "/user/register/code": answer = verify(exchange, query); break;
                case "/user/login/general": answer = login(exchange, query); break;
                case "/user/reset_password": answer = resetPassword(query); break;
                case "/user/info": answer = info(user); break;
                case "/records/add/": answer = addRecord(user, body); break;
                case "/records/get": answer = records(user); break;
                case "/api/receive":
                    receive(exchange, body);
                    return;
                default:
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject register(Map<String, String> q) {
        if (users.containsKey(q.get("email"))) {
            return status("error", "Этот адрес электронной почты уже зарегистрирован");
        }
        User user = new User(q.get("name"), q.get("birthday"), q.get("email"), q.get("phone"), q.get("device_id"), q.get("pass"));
        user.code = newCode();
        users.put(user.email, user);
        System.out.println("SMS to " + user.phone + ": code " + user.code);
        return status("ok", null);
    }

    private JsonObject verify(HttpExchange exchange, Map<String, String> q) {
        User user = users.get(q.get("email"));
        if (user == null) {
            return status("user_not_found", null);
        }
        if (user.code != null && user.code.equals(q.get("code"))) {
            user.verified = true;
            user.code = null;
            openSession(exchange, user);
            return status("ok", null);
        }
        if (++user.wrongCodes >= WRONG_CODES_BEFORE_NEW) {
            user.wrongCodes = 0;
            user.code = newCode();
            System.out.println("SMS to " + user.phone + ": code " + user.code);
            return status("wrong_code_wait_new", null);
        }
        return status("wrong_code_try_more", null);
    }

    private JsonObject login(HttpExchange exchange, Map<String, String> q) {
        User user = users.get(q.get("mail"));
        JsonObject answer;
        if (user == null) {
            answer = status("user_not_found", "Пользователь не найден");
        } else if (!user.verified) {
            answer = status("not_verified", "Телефон не подтверждён");
        } else if (!user.password.equals(q.get("pass"))) {
            answer = status("wrong password", "Неверный пароль");
        } else {
            openSession(exchange, user);
            answer = status("ok", null);
        }
        answer.addProperty("isUserExisting", user != null);
        return answer;
    }

    private JsonObject resetPassword(Map<String, String> q) {
        User user = users.get(q.get("email"));
        if (user == null) {
            return status("user_not_found", "Пользователь не найден");
        }
        user.password = Integer.toString(100000 + random.nextInt(900000));
        System.out.println("Mail to " + user.email + ": new password " + user.password);
        return status("ok", null);
    }

    private JsonObject info(User user) {
        if (user == null) {
            return status("not_authorized", null);
        }
        String[] names = user.name.split(" ");
        JsonObject answer = status("ok", null);
        answer.addProperty("last_name", names[0]);
        answer.addProperty("first_name", names.length > 1 ? names[1] : "");
        answer.addProperty("birthdate", user.birthday);
        answer.addProperty("email", user.email);
        answer.addProperty("phone", user.phone);
        answer.addProperty("device_number", user.deviceId);
        answer.addProperty("tariff_plan_type", "basic");
        return answer;
    }

    private JsonObject addRecord(User user, byte[] body) {
        if (user == null) {
            return status("not_authorized", null);
        }
        JsonObject ecg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject record = new JsonObject();
        record.addProperty("id", nextRecordId++);
        record.addProperty("status", "processing");
        record.add("comment", ecg.get("comment"));
        record.addProperty("time", ecg.get("date").getAsString() + " " + ecg.get("time").getAsString());
        user.records.add(record);
        return status("ok", null);
    }

    private JsonObject records(User user) {
        if (user == null) {
            return status("not_authorized", null);
        }
        JsonArray list = new JsonArray();
        for (JsonObject record : user.records) {
            list.add(record);
        }
        JsonObject answer = status("ok", null);
        answer.add("records", list);
        return answer;
    }

    /** A multipart upload of "agent_token", "contract_id" and the file "ecg". */
    private void receive(HttpExchange exchange, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, byte[]> parts = boundary.find() ? parts(body, boundary.group(1)) : new HashMap<String, byte[]>();
        String token = partText(parts.get("agent_token"));
        String contract = partText(parts.get("contract_id"));
        byte[] file = parts.get("ecg");
        Integer contractId = contract == null ? null : Integer.valueOf(contract);
        if (contractId == null || file == null || token == null || !token.equals(contractTokens.get(contractId))) {
            send(exchange, 403, "refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            if (!uploads.containsKey(contractId)) {
                uploads.put(contractId, new ArrayList<byte[]>());
            }
            uploads.get(contractId).add(file);
        }
        send(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** Retrofit sends a String or Integer part as JSON. */
    private static String partText(byte[] part) {
        return part == null ? null : JsonParser.parseString(new String(part, StandardCharsets.UTF_8)).getAsString();
    }

    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headers = at + delimiter.length;
            int content = indexOf(body, blank, headers);
            int next = content < 0 ? -1 : indexOf(body, delimiter, content);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(new String(body, headers, content - headers, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, content + blank.length, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void openSession(HttpExchange exchange, User user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
    }

    private User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                Matcher session = Pattern.compile("session=\"?([0-9a-f]+)").matcher(header);
                while (session.find()) {
                    User user = sessions.get(session.group(1));
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private String newCode() {
        return Integer.toString(1000 + random.nextInt(9000));
    }

    private static JsonObject status(String status, String comment) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        if (comment != null) {
            answer.addProperty("comment", comment);
        }
        return answer;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
