/*
 * Stand-in for the app's backend server, which can't be had here. It serves the routes that
 * AppGate calls (register, updateUserProfile, addAvatar, thumbnail, largeImage) on 127.0.0.1 and
 * keeps its users, sessions and avatar bytes in memory for one run. It scales no image: the
 * thumbnail and the large image are the same bytes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {

    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, List<byte[]>> avatars = new HashMap<String, List<byte[]>>();
    private final Map<String, String> sessions = new HashMap<String, String>();

    /** Port 0 takes a free port. */
    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]));
        System.out.println("AppServer listening on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/thumbnail/") || path.startsWith("/largeImage/")) {
                sendAvatar(ex, path.substring(path.indexOf('/', 1) + 1));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/(register|updateUserProfile|addAvatar)")) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> parts = parts(ex);
            String json = parts.containsKey("json") ? new String(parts.remove("json"), StandardCharsets.UTF_8) : "{}";
            JSONObject data = new JSONObject(json);
            String user = sessionUser(ex);
            JSONObject reply;
            if (path.equals("/register")) {
                reply = register(ex, data, parts);
            } else if (user == null) {
                reply = new JSONObject().put("err", "NO_LOGIN");
            } else if (path.equals("/updateUserProfile")) {
                reply = users.get(user);
                for (Iterator<String> it = data.keys(); it.hasNext();) {
                    String key = it.next();
                    if (!key.equals("user")) {
                        reply.put(key, data.get(key));
                    }
                }
            } else {
                avatars.get(user).addAll(parts.values());
                reply = new JSONObject().put("user", user).put("avatars", avatars.get(user).size());
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject register(HttpExchange ex, JSONObject data, Map<String, byte[]> files) throws JSONException {
        String user = data.optString("user");
        if (user.isEmpty()) {
            return new JSONObject().put("err", "EMPTY_USER").put("msg", "A user name is needed.");
        }
        if (users.containsKey(user)) {
            return new JSONObject().put("err", "USER_EXISTS").put("msg", "The user " + user + " is already registered.");
        }
        users.put(user, data);
        avatars.put(user, new ArrayList<byte[]>(files.values()));
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return data;
    }

    private String sessionUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("sid=([^;\\s]+)").matcher(cookies == null ? "" : cookies);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    /** Form field "json", or the parts of a multipart body by name, in their order. */
    private Map<String, byte[]> parts(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    parts.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8").getBytes(StandardCharsets.UTF_8));
                }
            }
            return parts;
        }
        byte[] boundary = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        // Prefixing CRLF lets the first boundary be found like the others.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, boundary, 0);
        while (at >= 0) {
            int headStart = at + boundary.length + 2;
            int next = indexOf(all, boundary, headStart);
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String head = new String(all, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                byte[] content = new byte[next - headEnd - 4];
                System.arraycopy(all, headEnd + 4, content, 0, content.length);
                parts.put(m.group(1), content);
            }
            at = next;
        }
        return parts;
    }

    /** The user's newest avatar, whole or the slice that "Range: bytes=A-B" asks for. */
    private void sendAvatar(HttpExchange ex, String user) throws IOException {
        List<byte[]> list = avatars.get(user);
        if (list == null || list.isEmpty()) {
            send(ex, 404, "no avatar".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] avatar = list.get(list.size() - 1);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range == null ? "" : range);
        if (!m.matches()) {
            send(ex, 200, avatar);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = (int) Math.min(Long.parseLong(m.group(2)), avatar.length - 1);
        if (from > to) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + avatar.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + avatar.length);
        byte[] slice = new byte[to - from + 1];
        System.arraycopy(avatar, from, slice, 0, slice.length);
        send(ex, 206, slice);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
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
}
