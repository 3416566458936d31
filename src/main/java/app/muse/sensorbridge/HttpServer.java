/*
 * Serves a small HTTP/1.1 JSON API on BridgeState.PORT, handling one request per connection. start
 * opens the listening socket and a daemon accept thread, which hands each client to its own daemon
 * thread. handle parses the request line, headers and body by hand, then route dispatches on
 * method and path. Read endpoints call the injected BleSensorReader or RingReader, or return
 * snapshots from the static BridgeState and RingState. POST /control changes BridgeState or starts
 * and stops the RingSession, then saves settings and returns the status; every response closes the
 * connection.
 */
package app.muse.sensorbridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Holds no request state of its own: the readings and settings it reports or changes live in the
 * static BridgeState and RingState, which all client threads share.
 */
public class HttpServer {
    private final BleSensorReader reader;
    private final RingReader ringReader;
    /**
     * Only the ring_start and ring_stop control actions use this.
     */
    private final RingSession ringSession;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Volatile because the accept thread reads it outside the synchronized start and stop.
     * Clearing it is what lets acceptLoop tell a deliberate close from an accept failure.
     */
    private volatile boolean running;

    public HttpServer(BleSensorReader reader, RingReader ringReader, RingSession ringSession) {
        this.reader = reader;
        this.ringReader = ringReader;
        this.ringSession = ringSession;
    }

    /**
     * Calls made while running do nothing. The socket binds before running is set, so if binding
     * throws, the server stays stopped and start can be retried. The thread is a daemon, so it
     * does not keep the process alive.
     */
    public synchronized void start() throws IOException {
        if (running) return;
        serverSocket = new ServerSocket(BridgeState.PORT);
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "http-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Closing the listening socket makes the blocked accept throw, and because running is already
     * false the loop exits instead of retrying. Client threads that are mid-request finish on
     * their own, and this method does not wait for the accept thread.
     */
    public synchronized void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    /**
     * Each accepted connection gets its own daemon thread, so a slow client does not block others.
     * An accept failure while still running is treated as transient: the loop pauses 100 ms and
     * retries, and an interrupt during that pause ends the loop.
     */
    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        handle(client);
                    }
                }, "http-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Reads exactly one request and closes the socket in the finally block on every path. The 60 s
     * read timeout bounds how long a silent or short client can hold a thread; the resulting
     * exception is swallowed and no response is sent. For example, 'GET /ring?vitals=hr HTTP/1.1'
     * yields method GET, path /ring and query vitals=hr.
     */
    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null) {
                socket.close();
                return;
            }
            // Splitting on single spaces means a request line with fewer than two tokens gets 400.
            // Extra tokens, such as the protocol version, are ignored.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                respond(socket, 400, "{\"ok\":false,\"error\":\"bad request\"}");
                return;
            }
            String method = parts[0];
            String path = parts[1];
            String query = "";
            int q = path.indexOf('?');
            if (q >= 0) {
                query = path.substring(q + 1);
                path = path.substring(0, q);
            }

            // Only Content-Length is used; other headers are read and dropped until the blank
            // line. An unparsable value keeps the previous one, and a zero or negative value means
            // no body is read.
            int contentLength = 0;
            String header;
            while ((header = in.readLine()) != null && header.length() > 0) {
                int colon = header.indexOf(':');
                if (colon > 0
                        && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    try {
                        contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            String body = "";
            if (contentLength > 0) {
                StringBuilder sb = new StringBuilder();
                // The buffer never exceeds 8 KB, and each read asks for no more chars than bytes
                // still owed. Since every char is at least one byte, reading never runs past the
                // body. A stream that ends early stops the loop with whatever arrived.
                char[] buf = new char[Math.min(contentLength, 8192)];
                int total = 0;
                while (total < contentLength) {
                    int n = in.read(buf, 0, Math.min(buf.length, contentLength - total));
                    if (n < 0) break;
                    sb.append(buf, 0, n);
                    // Content-Length counts UTF-8 bytes, so each char adds its encoded length.
                    for (int i = 0; i < n; i++) {
                        // Each half of a surrogate pair counts 2, which gives the 4 bytes UTF-8
                        // uses for such characters. For example, 'héllo' counts 1+2+1+1+1 = 6,
                        // matching a Content-Length of 6.
                        total += buf[i] < 0x80 ? 1
                                : buf[i] < 0x800 || Character.isSurrogate(buf[i]) ? 2 : 3;
                    }
                }
                body = sb.toString();
            }
            route(socket, method, path, body, query);
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Dispatch is an exact match on both method and path, so a known path with the wrong method
     * also gets 404. Only /read, /ring/probe and /ring check whether the window is open.
     */
    private void route(Socket socket, String method, String path, String body, String query) throws IOException {
        if ("GET".equals(method) && "/status".equals(path)) {
            respond(socket, 200, BridgeState.statusJson());
        } else if ("GET".equals(method) && "/read".equals(path)) {
            handleRead(socket);
        } else if ("GET".equals(method) && "/latest.json".equals(path)) {
            String latest = BridgeState.latestJson();
            // A null from latestJson is reported as 404 no_data rather than as an empty body.
            if (latest == null) {
                respond(socket, 404, "{\"ok\":false,\"error\":\"no_data\"}");
            } else {
                respond(socket, 200, latest);
            }
        } else if ("GET".equals(method) && "/ring/probe".equals(path)) {
            handleRingProbe(socket);
        } else if ("GET".equals(method) && "/ring".equals(path)) {
            handleRing(socket, query);
        } else if ("GET".equals(method) && "/heartrate".equals(path)) {
            respond(socket, 200, RingState.heartRateJson());
        } else if ("GET".equals(method) && "/ring/live".equals(path)) {
            respond(socket, 200, RingState.liveJson());
        } else if ("POST".equals(method) && "/control".equals(path)) {
            handleControl(socket, body);
        } else {
            respond(socket, 404, "{\"ok\":false,\"error\":\"not_found\"}");
        }
    }

    /**
     * A successful read is stored in BridgeState.lastReading before the reply. On failure the
     * error is recorded when present; busy maps to 503 and anything else to 500, with a default
     * message when there is no error text.
     */
    private void handleRead(Socket socket) throws IOException {
        if (!BridgeState.windowOpen) {
            respond(socket, 503, "{\"ok\":false,\"error\":\"window closed\"}");
            return;
        }
        BleSensorReader.Result result = reader.readOnce();
        if (result.reading != null) {
            BridgeState.lastReading = result.reading;
            respond(socket, 200, result.reading.toJson());
            return;
        }
        if (result.error != null) {
            BridgeState.recordError(result.error);
        }
        int code = result.busy ? 503 : 500;
        respond(socket, code, "{\"ok\":false,\"error\":\"" +
                Json.esc(result.error == null ? "read failed" : result.error) + "\"}");
    }

    private void handleRingProbe(Socket socket) throws IOException {
        if (!BridgeState.windowOpen) {
            respond(socket, 503, "{\"ok\":false,\"error\":\"window closed\"}");
            return;
        }
        RingReader.Result result = ringReader.probeOnce();
        // Success needs both ok and non-null json; otherwise busy maps to 503 and other failures
        // to 500.
        if (result.ok && result.json != null) {
            respond(socket, 200, result.json);
            return;
        }
        int code = result.busy ? 503 : 500;
        respond(socket, code, "{\"ok\":false,\"error\":\"" +
                Json.esc(result.error == null ? "probe failed" : result.error) + "\"}");
    }

    private void handleRing(Socket socket, String query) throws IOException {
        if (!BridgeState.windowOpen) {
            respond(socket, 503, "{\"ok\":false,\"error\":\"window closed\"}");
            return;
        }
        // Without a recognised vitals value, both vitals are requested. Matching is by substring
        // in this order, so a query naming spo2 wins over hr.
        int vitals = RingReader.VITALS_BOTH;
        if (query != null) {
            if (query.contains("vitals=spo2")) {
                vitals = RingReader.VITALS_SPO2;
            } else if (query.contains("vitals=hr")) {
                vitals = RingReader.VITALS_HR;
            } else if (query.contains("vitals=none")) {
                vitals = RingReader.VITALS_NONE;
            }
        }
        // 实时已知步数 + 不含 vitals 的查询：直接返回实时数据。
        if (vitals == RingReader.VITALS_NONE
                && RingState.liveConnected
                && RingState.liveSteps >= 0) {
            respond(socket, 200, liveRingJson());
            return;
        }
        // On success the body comes from RingState.ringJson rather than from the result, so the
        // reply reflects whatever RingState holds after the query.
        RingReader.Result result = ringReader.queryOnce(vitals);
        if (result.ok) {
            respond(socket, 200, RingState.ringJson());
            return;
        }
        // 直连被占用时：用实时连接维护到的步数兜底。
        if (result.busy && RingState.liveConnected && RingState.liveSteps >= 0) {
            respond(socket, 200, liveRingJson());
            return;
        }
        // Reached when the query failed and no live step count can stand in: busy gives 503, other
        // failures 500.
        int code = result.busy ? 503 : 500;
        respond(socket, code, "{\"ok\":false,\"error\":\"" +
                Json.esc(result.error == null ? "ring query failed" : result.error) + "\"}");
    }

    /**
     * Builds the reply from the live session's cached values. Battery, calories and distance are
     * left out while negative, which is how an unknown value is held. Both callers check steps for
     * a non-negative value before calling, and the update time lets clients judge how stale the
     * data is.
     */
    private String liveRingJson() {
        StringBuilder b = new StringBuilder();
        b.append("{\"ok\":true,\"device\":\"COLMI R02\",\"source\":\"live_session\"");
        if (RingState.batteryLevel >= 0) {
            b.append(",\"battery\":").append(RingState.batteryLevel);
        }
        b.append(",\"charging\":").append(RingState.charging);
        b.append(",\"steps_today\":").append(RingState.liveSteps);
        if (RingState.liveCalories >= 0) {
            b.append(",\"calories\":").append(RingState.liveCalories);
        }
        if (RingState.liveDistance >= 0) {
            b.append(",\"distance_m\":").append(RingState.liveDistance);
        }
        b.append(",\"live_updated_at_ms\":").append(RingState.liveUpdatedAtMs);
        b.append('}');
        return b.toString();
    }

    /**
     * ring_blink is handled before the switch and, unlike the other actions, neither saves
     * settings nor refreshes the notification; it returns its own small result.
     */
    private void handleControl(Socket socket, String body) throws IOException {
        String action = Json.getString(body, "action");
        if (action == null) {
            respond(socket, 400, "{\"ok\":false,\"error\":\"missing action\"}");
            return;
        }

        if ("ring_blink".equals(action)) {
            Integer countObj = Json.getInt(body, "count");
            Integer onObj = Json.getInt(body, "on_ms");
            Integer offObj = Json.getInt(body, "off_ms");
            // Missing values take defaults (5 blinks, 1000 ms on and 1000 ms off), and given
            // values are clamped, so count 25 becomes 10 and on_ms 100 becomes 300.
            int count = countObj == null ? 5 : Math.max(1, Math.min(10, countObj));
            int onMs = onObj == null ? 1000 : Math.max(300, Math.min(3000, onObj));
            int offMs = offObj == null ? 1000 : Math.max(300, Math.min(3000, offObj));
            RingReader.Result result = ringReader.blinkOnce(count, onMs, offMs);
            if (result.ok) {
                respond(socket, 200, "{\"ok\":true,\"action\":\"ring_blink\",\"count\":" + count + "}");
            } else {
                int code = result.busy ? 503 : 500;
                respond(socket, code, "{\"ok\":false,\"error\":\"" +
                        Json.esc(result.error == null ? "blink failed" : result.error) + "\"}");
            }
            return;
        }

        switch (action) {
            case "open":
                BridgeState.windowOpen = true;
                break;
            case "close":
                BridgeState.windowOpen = false;
                break;
            // Only ondemand and polling are accepted. Polling without interval_sec keeps the
            // previous interval; a given interval is clamped to 30–3600 s, so 10 becomes 30.
            case "set_mode": {
                String m = Json.getString(body, "mode");
                if ("ondemand".equals(m)) {
                    BridgeState.mode = "ondemand";
                } else if ("polling".equals(m)) {
                    BridgeState.mode = "polling";
                    Integer sec = Json.getInt(body, "interval_sec");
                    if (sec != null) {
                        BridgeState.pollingIntervalSec = Math.max(30, Math.min(3600, sec));
                    }
                } else {
                    respond(socket, 400, "{\"ok\":false,\"error\":\"unknown mode\"}");
                    return;
                }
                break;
            }
            case "set_ring_keepalive": {
                // A missing value is rejected with 400 before any state changes. Worked values: -5
                // or 0 store 0, 30 stores 60, and 1200 stores 900.
                Integer sec = Json.getInt(body, "interval_sec");
                if (sec == null) {
                    respond(socket, 400, "{\"ok\":false,\"error\":\"missing interval_sec\"}");
                    return;
                }
                // <= 0 表示关闭后台保活；否则按 60–900 秒夹紧。
                BridgeState.ringKeepAliveIntervalSec = sec <= 0
                        ? 0
                        : Math.max(60, Math.min(900, sec));
                break;
            }
            case "ring_start":
                ringSession.start();
                break;
            case "ring_stop":
                ringSession.stop();
                break;
            default:
                respond(socket, 400, "{\"ok\":false,\"error\":\"unknown action\"}");
                return;
        }
        // Reached only by actions that succeeded, because every early return above skips saving.
        // The reply is the full status, so the client sees the new state.
        BridgeService.saveSettings();
        BridgeService.refreshNotification();
        respond(socket, 200, BridgeState.statusJson());
    }

    /**
     * Writes a complete response with Connection: close, matching the one-request-per-socket
     * handling. Content-Length is the UTF-8 byte count of the body, not its char count, so 'é'
     * counts 2. A code outside the five listed would still get the reason OK.
     */
    private void respond(Socket socket, int code, String body) throws IOException {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        String reason = "OK";
        switch (code) {
            case 200:
                reason = "OK";
                break;
            case 400:
                reason = "Bad Request";
                break;
            case 404:
                reason = "Not Found";
                break;
            case 500:
                reason = "Internal Server Error";
                break;
            case 503:
                reason = "Service Unavailable";
                break;
        }
        OutputStream out = socket.getOutputStream();
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + payload.length + "\r\n"
                + "Connection: close\r\n\r\n";
        // The head holds only ASCII text, so it is encoded as such; the payload was already
        // encoded as UTF-8 above.
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
        out.flush();
    }
}
