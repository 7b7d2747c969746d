// Stand-in for the app's backend (it can't be had here): REST over the JDK's HttpServer and live
// chat over Java-WebSocket, on this machine. Its state is loaded from seed.json and kept in
// memory; every answer is computed from it. The Authorization header's token names the caller.
package com.jaldarix.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackendServer {
    private static final int PAGE_SIZE = 30;

    static class Chat {
        String from, to;
        int sphereId;
        boolean accepted;
        long date;
        final Set<String> blockedBy = new HashSet<>();

        boolean between(String a, String b) {
            return (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
        }

        String other(String userUrl) {
            return from.equals(userUrl) ? to : from;
        }
    }

    static class Message {
        int id;
        String from, to, message;
        long date;
        // set once its recipient loaded a history page holding it
        boolean read;
    }

    // user url -> its seed record (profile updates change it)
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final List<JsonObject> spheres = new ArrayList<>();
    // "sphereId|userUrl" -> label id (null: none)
    private final Map<String, Integer> memberLabels = new HashMap<>();
    // "sphereId|caller|member" of every swipe made
    private final Set<String> swipes = new HashSet<>();
    private final List<Chat> chats = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    // {sender, recipient, message} of every push asked for
    private final List<String[]> pushes = new ArrayList<>();
    private final JsonArray tweets;

    private HttpServer http;
    private ChatSocketServer socket;
    private String baseUrl;

    public BackendServer(InputStream seedStream) {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(seedStream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String url = user.get("userUrl").getAsString();
            users.put(url, user);
            tokens.put(user.get("token").getAsString(), url);
            storePicture(url, user.get("picture").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("spheres")) {
            JsonObject sphere = e.getAsJsonObject();
            spheres.add(sphere);
            for (JsonElement m : sphere.getAsJsonArray("members")) {
                JsonElement label = m.getAsJsonObject().get("labelId");
                memberLabels.put(sphere.get("id").getAsInt() + "|" + m.getAsJsonObject().get("userUrl").getAsString(),
                        label.isJsonNull() ? null : label.getAsInt());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("chats")) {
            Chat chat = new Gson().fromJson(e, Chat.class);
            chats.add(chat);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            addMessage(m.get("from").getAsString(), m.get("to").getAsString(), m.get("message").getAsString(), m.get("date").getAsLong());
        }
        tweets = seed.getAsJsonArray("tweets");
    }

    public static BackendServer fromSeed() {
        return new BackendServer(BackendServer.class.getResourceAsStream("/seed.json"));
    }

    /**
     * Listens on localhost; port 0 takes free ports.
     */
    public void start(int httpPort, int socketPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        socket = new ChatSocketServer(socketPort);
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("chat socket did not start");
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public String getApiUrl() {
        return baseUrl;
    }

    public String getSocketUrl() {
        return "ws://localhost:" + socket.getPort() + "/";
    }

    public String tokenOf(String userUrl) {
        return users.get(userUrl).get("token").getAsString();
    }

    // The user as it sees itself, as sign-in would store it
    public synchronized String selfJson(String userUrl) {
        return userJson(userUrl, true).toString();
    }

    // The pushes asked for so far, each as {sender, recipient, message}
    public synchronized List<String[]> pushes() {
        return new ArrayList<>(pushes);
    }

    // ---- REST ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.startsWith("/pictures/")) {
                byte[] picture;
                synchronized (this) {
                    picture = pictures.get(path.substring("/pictures/".length()));
                }
                send(exchange, picture == null ? 404 : 200, picture == null ? new byte[0] : picture, "image/jpeg");
                return;
            }
            if (path.equals("/tweets")) {
                send(exchange, 200, tweets(query).toString());
                return;
            }
            String caller = tokens.get(exchange.getRequestHeaders().getFirst("Authorization"));
            if (caller == null) {
                send(exchange, 401, error("Jeton inconnu"));
                return;
            }
            String post = "POST".equals(exchange.getRequestMethod()) ? new String(body, StandardCharsets.UTF_8) : null;
            JsonElement answer;
            synchronized (this) {
                answer = route(caller, exchange.getRequestMethod(), path, query, post);
            }
            if (answer == null) {
                send(exchange, 404, error("Introuvable"));
            } else {
                send(exchange, 200, answer.toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Requête invalide"));
        }
    }

    private JsonElement route(String caller, String method, String path, Map<String, String> query, String post) {
        String[] parts = path.substring(1).split("/");
        Map<String, String> form = post == null ? new HashMap<String, String>() : parseForm(post);
        if (method.equals("GET") && path.equals("/spheres")) {
            JsonArray answer = new JsonArray();
            for (JsonObject sphere : spheres) {
                if (memberLabels.containsKey(sphere.get("id").getAsInt() + "|" + caller)) {
                    answer.add(sphereJson(sphere, caller, null, true));
                }
            }
            return answer;
        }
        if (parts[0].equals("spheres") && parts.length >= 3) {
            JsonObject sphere = sphere(Integer.parseInt(parts[1]));
            if (sphere == null) {
                return null;
            }
            if (method.equals("GET") && parts[2].equals("members")) {
                return sphereJson(sphere, caller, null, false);
            }
            if (method.equals("POST") && parts[2].equals("members") && parts.length == 4 && parts[3].equals("filter")) {
                Set<Integer> labelIds = new HashSet<>();
                for (JsonElement e : JsonParser.parseString(post).getAsJsonObject().getAsJsonArray("sphere_label_ids")) {
                    labelIds.add(e.getAsJsonObject().get("id").getAsInt());
                }
                return sphereJson(sphere, caller, labelIds, true);
            }
            if (method.equals("POST") && parts[2].equals("label")) {
                Integer labelId = Integer.valueOf(form.get("sphere_label_id"));
                memberLabels.put(sphere.get("id").getAsInt() + "|" + caller, labelId);
                JsonObject userSphere = new JsonObject();
                userSphere.addProperty("sphereId", sphere.get("id").getAsInt());
                userSphere.addProperty("sphereLabelId", labelId);
                return userSphere;
            }
            return null;
        }
        if (method.equals("POST") && path.equals("/swipe")) {
            String member = knownUser(form.get("user_url"));
            swipes.add(form.get("sphere_id") + "|" + caller + "|" + member);
            return ok();
        }
        if (method.equals("POST") && path.equals("/chat/ask")) {
            String member = knownUser(form.get("user_url"));
            if (chat(caller, member) == null) {
                Chat chat = new Chat();
                chat.from = caller;
                chat.to = member;
                chat.sphereId = commonSphere(caller, member);
                chat.date = now();
                chats.add(chat);
            }
            return ok();
        }
        if (method.equals("POST") && path.equals("/chat/accept")) {
            String member = knownUser(form.get("user_url"));
            Chat chat = chat(caller, member);
            if (chat == null) {
                chat = new Chat();
                chat.from = member;
                chat.to = caller;
                chat.sphereId = commonSphere(caller, member);
                chats.add(chat);
            }
            chat.accepted = true;
            chat.date = now();
            return ok();
        }
        if (method.equals("POST") && path.equals("/chat/update")) {
            Chat chat = chat(caller, form.get("user_url"));
            if (chat == null || !chat.accepted) {
                return null;
            }
            if ("1".equals(form.get("status"))) {
                chat.blockedBy.add(caller);
            } else {
                chat.blockedBy.remove(caller);
            }
            return contactJson(caller, chat);
        }
        if (method.equals("GET") && path.equals("/contacts")) {
            JsonArray answer = new JsonArray();
            for (Chat chat : chats) {
                if (chat.accepted && (chat.from.equals(caller) || chat.to.equals(caller))) {
                    answer.add(contactJson(caller, chat));
                }
            }
            return answer;
        }
        if (method.equals("GET") && path.equals("/messages")) {
            return history(caller, knownUser(query.get("user_url")), Integer.parseInt(query.get("offset")));
        }
        if (method.equals("POST") && path.equals("/push/chat")) {
            pushes.add(new String[]{caller, knownUser(form.get("user_url")), form.get("message")});
            return ok();
        }
        if (method.equals("POST") && path.equals("/profile")) {
            JsonObject user = users.get(caller);
            String[][] fields = {{"firstname", "firstname"}, {"lastname", "lastname"}, {"job", "job"},
                    {"job_society", "jobSociety"}, {"resume", "resume"}, {"linkedin", "linkedin"}};
            for (String[] field : fields) {
                if (form.containsKey(field[0])) {
                    user.addProperty(field[1], form.get(field[0]));
                }
            }
            if (form.containsKey("profil_picture")) {
                storePicture(caller, form.get("profil_picture"));
            }
            return userJson(caller, true);
        }
        if (method.equals("GET") && path.equals("/users")) {
            return userJson(knownUser(query.get("user_url")), false);
        }
        return null;
    }

    // Newest first; offset 0 gives the newest page, else the messages older than that id
    private JsonArray history(String caller, String contact, int offset) {
        JsonArray page = new JsonArray();
        for (int i = messages.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--) {
            Message m = messages.get(i);
            boolean between = (m.from.equals(caller) && m.to.equals(contact)) || (m.from.equals(contact) && m.to.equals(caller));
            if (between && (offset == 0 || m.id < offset)) {
                m.read |= m.to.equals(caller);
                page.add(messageJson(m, caller));
            }
        }
        return page;
    }

    // The sphere with its labels and members other than the caller; cards leave out the swiped ones
    private JsonObject sphereJson(JsonObject sphere, String caller, Set<Integer> labelIds, boolean cards) {
        int sphereId = sphere.get("id").getAsInt();
        JsonObject answer = new JsonObject();
        answer.addProperty("id", sphereId);
        answer.addProperty("name", sphere.get("name").getAsString());
        JsonArray labels = new JsonArray();
        for (JsonElement label : sphere.getAsJsonArray("labels")) {
            labels.add(label.deepCopy());
        }
        answer.add("sphereLabels", labels);
        JsonArray members = new JsonArray();
        for (JsonElement m : sphere.getAsJsonArray("members")) {
            String member = m.getAsJsonObject().get("userUrl").getAsString();
            Integer labelId = memberLabels.get(sphereId + "|" + member);
            if (member.equals(caller) || (cards && swipes.contains(sphereId + "|" + caller + "|" + member))
                    || (labelIds != null && (labelId == null || !labelIds.contains(labelId)))) {
                continue;
            }
            JsonObject profile = new JsonObject();
            profile.add("user", userJson(member, false));
            profile.add("sphereLabel", label(sphere, labelId));
            Chat chat = chat(caller, member);
            if (chat != null && !chat.accepted && chat.from.equals(member)) {
                JsonObject type = new JsonObject();
                type.addProperty("code", "CHAT_ASK");
                JsonObject notification = new JsonObject();
                notification.add("notificationType", type);
                profile.add("notification", notification);
            }
            members.add(profile);
        }
        answer.add("members", members);
        return answer;
    }

    private JsonObject contactJson(String caller, Chat chat) {
        String contact = chat.other(caller);
        JsonObject user = userJson(contact, false);
        JsonObject sphere = sphere(chat.sphereId);
        if (sphere != null) {
            user.addProperty("sphereName", sphere.get("name").getAsString());
            user.add("sphereLabel", label(sphere, memberLabels.get(chat.sphereId + "|" + contact)));
        }
        user.addProperty("dateContact", chat.date);
        user.addProperty("isBlocked", chat.blockedBy.contains(caller));
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (chat.between(m.from, m.to)) {
                JsonObject last = new JsonObject();
                last.addProperty("message", m.message);
                last.addProperty("userFrom", m.from);
                last.addProperty("status", m.read ? "STATUS_READ" : "STATUS_NEW");
                last.addProperty("date", m.date);
                user.add("lastMessage", last);
                break;
            }
        }
        return user;
    }

    private JsonObject userJson(String userUrl, boolean self) {
        JsonObject seed = users.get(userUrl);
        JsonObject infos = new JsonObject();
        infos.addProperty("userUrl", userUrl);
        for (String field : new String[]{"firstname", "lastname", "job", "jobSociety", "resume"}) {
            infos.add(field, seed.get(field));
        }
        infos.addProperty("fullname", seed.get("firstname").getAsString() + " " + seed.get("lastname").getAsString());
        infos.addProperty("profilPicture", baseUrl + "pictures/" + userUrl + "?v=" + seed.get("pictureVersion").getAsInt());
        JsonObject apps = new JsonObject();
        apps.add("linkedin", seed.get("linkedin"));
        apps.add("appsObjects", seed.get("apps").deepCopy());
        JsonObject user = new JsonObject();
        user.addProperty("id", seed.get("id").getAsInt());
        if (self) {
            user.add("xmppToken", seed.get("xmppToken"));
        }
        user.add("userInfos", infos);
        user.add("userPositions", seed.get("positions").deepCopy());
        user.add("userApps", apps);
        return user;
    }

    private JsonObject messageJson(Message m, String reader) {
        JsonObject json = new JsonObject();
        json.addProperty("id", m.id);
        json.addProperty("message", m.message);
        json.addProperty("userFrom", m.from);
        json.addProperty("userTo", m.to);
        json.addProperty("date", m.date);
        json.addProperty("isMine", m.from.equals(reader));
        return json;
    }

    private JsonArray tweets(Map<String, String> query) {
        JsonArray answer = new JsonArray();
        for (JsonElement e : tweets) {
            JsonObject tweet = e.getAsJsonObject();
            boolean match = query.containsKey("q")
                    ? tweet.get("text").getAsString().toLowerCase().contains(query.get("q").toLowerCase())
                    : tweet.get("screenName").getAsString().equalsIgnoreCase(query.get("screen_name"));
            if (match) {
                answer.add(tweet);
            }
        }
        return answer;
    }

    // ---- state helpers ----

    private Message addMessage(String from, String to, String text, long date) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.from = from;
        m.to = to;
        m.message = text;
        m.date = date;
        messages.add(m);
        return m;
    }

    private void storePicture(String userUrl, String dataUri) {
        pictures.put(userUrl, Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1)));
        JsonObject user = users.get(userUrl);
        user.addProperty("pictureVersion", user.has("pictureVersion") ? user.get("pictureVersion").getAsInt() + 1 : 1);
    }

    private String knownUser(String userUrl) {
        if (!users.containsKey(userUrl)) {
            throw new IllegalArgumentException("unknown user " + userUrl);
        }
        return userUrl;
    }

    private Chat chat(String a, String b) {
        for (Chat chat : chats) {
            if (chat.between(a, b)) {
                return chat;
            }
        }
        return null;
    }

    private JsonObject sphere(int id) {
        for (JsonObject sphere : spheres) {
            if (sphere.get("id").getAsInt() == id) {
                return sphere;
            }
        }
        return null;
    }

    private int commonSphere(String a, String b) {
        for (JsonObject sphere : spheres) {
            int id = sphere.get("id").getAsInt();
            if (memberLabels.containsKey(id + "|" + a) && memberLabels.containsKey(id + "|" + b)) {
                return id;
            }
        }
        return 0;
    }

    private JsonElement label(JsonObject sphere, Integer labelId) {
        for (JsonElement label : sphere.getAsJsonArray("labels")) {
            if (labelId != null && label.getAsJsonObject().get("id").getAsInt() == labelId) {
                return label.deepCopy();
            }
        }
        return JsonNull.INSTANCE;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonElement ok() {
        return new JsonPrimitive("ok");
    }

    private static String error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return json.toString();
    }

    // ---- HTTP plumbing ----

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- live chat ----

    /**
     * Takes the caller's token on the handshake; stores each message it receives and forwards it
     * to the recipient's open sockets, unless the recipient blocked the sender.
     */
    class ChatSocketServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        ChatSocketServer(int port) {
            super(new InetSocketAddress("localhost", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String caller = tokens.get(handshake.getFieldValue("Authorization"));
            if (caller == null) {
                conn.close(1008, "unknown token");
            } else {
                conn.setAttachment(caller);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            String from = conn.getAttachment();
            JsonObject in = JsonParser.parseString(text).getAsJsonObject();
            String to = in.get("user_to").getAsString();
            String forward;
            synchronized (BackendServer.this) {
                Chat chat = chat(from, to);
                if (chat == null || !chat.accepted) {
                    return;
                }
                Message m = addMessage(from, to, in.get("message").getAsString(), now());
                if (chat.blockedBy.contains(to)) {
                    return;
                }
                forward = messageJson(m, to).toString();
            }
            for (WebSocket other : getConnections()) {
                if (to.equals(other.getAttachment()) && other.isOpen()) {
                    other.send(forward);
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
