/*
 * Stand-in for the radio's web service and its streams, which can't be had here. On 127.0.0.1 at
 * the port of the app's app_domain it answers the service's start-up requests (languages,
 * Settings, AdministratorArea, Stations), the cover-art lookup, the logos and artwork, and plays
 * each station's stream as silent MP3 frames with ICY titles. All of it comes from one JSON data
 * file (stubs/radio.json); "{host}" in its addresses stands for this server's host and port.
 */
package radioservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioWebService implements Closeable {
    /** Bytes of audio between two ICY metadata blocks. */
    static final int METAINT = 16000;
    /** Seconds of audio that each song of a stream lasts. */
    static final int SECONDS_PER_SONG = 3;
    /** MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono: 417 bytes and 1152 samples a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0};
    private static final int FRAME_BYTES = 417;

    private final JSONObject data;
    private final File folder;
    private final String host;
    private final String api;
    private final String ext;
    private final String permission;
    private final String coverPermission;
    private final String coverPath;
    private final ServerSocket server;

    /**
     * Starts serving dataFile at appDomain (http://127.0.0.1:PORT/); the start-up requests come
     * under appDomain + api and end in ext, and each carries the app's permission.
     */
    public RadioWebService(File dataFile, String appDomain, String api, String ext,
                           String permission, String coverPermission) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        folder = dataFile.getAbsoluteFile().getParentFile();
        URI domain = URI.create(appDomain);
        host = domain.getHost() + ":" + domain.getPort();
        this.api = api;
        this.ext = ext;
        this.permission = permission;
        this.coverPermission = coverPermission;
        JSONObject admin = data.optJSONObject("administratorarea");
        coverPath = admin == null ? null : URI.create(address(admin.getJSONObject(admin.keys().next()).getString("metaalbumlink"))).getPath();
        server = new ServerSocket(domain.getPort(), 50, InetAddress.getByName(domain.getHost()));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "radio-web-service");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private String address(String text) {
        return text.replace("{host}", host);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring("content-length:".length()).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String path = URI.create(request[1]).getPath();
            OutputStream out = s.getOutputStream();
            if (request[0].equals("POST")) {
                answer(out, path, form(body));
            } else if (path.startsWith("/stream/")) {
                stream(out, path.substring("/stream/".length()));
            } else {
                File file = new File(folder, path);
                if (file.isFile()) {
                    respond(out, "200 OK", "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    respond(out, "404 Not Found", "text/plain", new byte[0]);
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // The client went away, or sent what this replacement does not serve.
        }
    }

    private void answer(OutputStream out, String path, Map<String, String> form) throws IOException, JSONException {
        String prefix = "/" + api;
        String json;
        String wanted = permission;
        if (path.equals(prefix + ext)) {
            json = new JSONObject().put("languages", data.getJSONObject("languages")).toString();
        } else if (path.equals(prefix + "Settings/" + ext)) {
            json = data.getJSONObject("settings").toString();
        } else if (path.equals(prefix + "AdministratorArea/" + ext)) {
            // The real service starts this body with a byte order mark, which the app drops. A data
            // file without the section gets an empty body.
            json = data.has("administratorarea") ? "\uFEFF" + data.getJSONObject("administratorarea") : "";
        } else if (path.equals(prefix + "Stations/" + ext)) {
            json = data.getJSONObject("stations").toString();
        } else if (path.equals(coverPath)) {
            wanted = coverPermission;
            String song = form.get("art_string") + " - " + form.get("tit_string");
            JSONObject covers = data.getJSONObject("covers");
            JSONObject cover = new JSONObject();
            if (covers.has(song)) {
                cover.put("artworkimage", covers.getString(song));
            }
            json = cover.toString();
        } else {
            respond(out, "404 Not Found", "text/plain", new byte[0]);
            return;
        }
        if (!wanted.equals(form.get("give_permission"))) {
            respond(out, "403 Forbidden", "text/plain", new byte[0]);
        } else {
            respond(out, "200 OK", "application/json", address(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Plays the station's songs in turn, each a few seconds of silent frames, then closes. */
    private void stream(OutputStream out, String key) throws IOException, JSONException {
        JSONObject stations = data.getJSONObject("stations");
        if (!stations.has(key)) {
            respond(out, "404 Not Found", "text/plain", new byte[0]);
            return;
        }
        JSONArray songs = stations.getJSONObject(key).getJSONArray("songs");
        int songBytes = SECONDS_PER_SONG * 44100 / 1152 * FRAME_BYTES;
        byte[] frame = new byte[FRAME_BYTES];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        while (audio.size() < songBytes * songs.length()) {
            audio.write(frame);
        }
        byte[] all = audio.toByteArray();
        out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: " + key
                + "\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int announced = -1;
        for (int at = 0; at + METAINT <= all.length; at += METAINT) {
            out.write(all, at, METAINT);
            int song = Math.min((at + METAINT) / songBytes, songs.length() - 1);
            if (song == announced) {
                out.write(0);
            } else {
                byte[] title = ("StreamTitle='" + songs.getString(song) + "';").getBytes(StandardCharsets.UTF_8);
                int blocks = (title.length + 15) / 16;
                out.write(blocks);
                out.write(title);
                out.write(new byte[blocks * 16 - title.length]);
                announced = song;
            }
        }
        out.flush();
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\ncontent-type: " + type + "\r\ncontent-length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
