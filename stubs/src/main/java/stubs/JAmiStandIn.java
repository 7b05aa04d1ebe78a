/*
 * STAND-IN: not a PBX. A plain stand-in for an Asterisk PBX's manager interface (AMI), so that
 * 001_obroro can run where no Asterisk can be had. It answers only what 001_obroro sends: MD5
 * login, CoreSettings, Logoff, an async Originate (no phone answers: the call is hung up at once)
 * and the console commands of JStartAsterisk, over its own small state.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class JAmiStandIn {

    public static final int PORT = 5038;
    public static final String USER = "ami-user";
    /** The secret that JStartAsterisk sends. */
    public static final String SECRET = "<AMI_PASSWORD>";
    public static final String AMI_VERSION = "7.0.3";
    public static final String ASTERISK_VERSION = "18.20.0";

    private final String secret;
    /** name -> {"name/sip:server", auth, status}; null when PJSIP is not loaded. */
    private final Map<String, String[]> registrations;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Map<String, List<String>>> received = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket server;
    private Thread acceptor;
    private int activeCalls;
    private int callsProcessed;
    private int uniqueIds;

    /**
     * Each registration is "name/sip:server,auth", Unregistered at the start. A null list stands
     * for a PBX without PJSIP, whose pjsip commands are unknown.
     */
    public JAmiStandIn(String secret, List<String> registrations) {
        this.secret = secret;
        this.registrations = registrations == null ? null : new LinkedHashMap<>();
        if (registrations != null) {
            for (String registration : registrations) {
                String[] parts = registration.split(",", 2);
                this.registrations.put(parts[0].split("/", 2)[0], new String[] {parts[0], parts[1], "Unregistered"});
            }
        }
    }

    /** Arguments: [secret [name/sip:server,auth ...]]. Events typed on standard input are sent. */
    public static void main(String[] args) throws IOException {
        String secret = args.length > 0 ? args[0] : SECRET;
        List<String> registrations = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of();
        JAmiStandIn standIn = new JAmiStandIn(secret, registrations);
        standIn.start();
        System.out.println("AMI stand-in listening on localhost:" + PORT + " for " + USER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<String> event = new ArrayList<>();
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                event.add(line.trim());
            } else if (!event.isEmpty()) {
                standIn.event(event.toArray(new String[0]));
                event.clear();
            }
        }
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(server.accept());
                    sessions.add(session);
                    new Thread(session::run, "ami-session").start();
                }
            } catch (IOException closed) {
            }
        }, "ami-accept");
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
        // The port is freed only once the thread blocked in accept has left it.
        try {
            acceptor.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        closeSessions();
    }

    /** The packets of this action received so far, keys in lower case, in order. */
    public List<Map<String, List<String>>> received(String action) {
        return received.stream().filter(packet -> action.equalsIgnoreCase(first(packet, "action"))).collect(Collectors.toList());
    }

    /** Sends an event, given as "Key: Value" lines, to every logged-in connection. */
    public void event(String... lines) {
        for (Session session : sessions) {
            if (session.loggedIn) {
                session.send(lines);
            }
        }
    }

    private void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
    }

    private static String first(Map<String, List<String>> packet, String key) {
        List<String> values = packet.get(key);
        return values == null ? null : values.get(0);
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The Output lines of a console command; null for an unknown command. */
    private synchronized List<String> command(String command) {
        String[] words = command.trim().split("\\s+");
        // Any two-word command with reload first or last is reported successful here, for any
        // name, whereas Asterisk knows only the reload commands its modules provide.
        if (words.length == 2 && (words[0].equals("reload") || words[1].equals("reload"))) {
            return List.of("Module '" + (words[0].equals("reload") ? words[1] : words[0]) + "' reloaded successfully.");
        }
        // Active channels and active calls come from the one counter here; Asterisk counts each
        // channel of a call, so a bridged call shows two channels and one call.
        if (command.equals("core show channels count")) {
            return List.of(activeCalls + " active channels", activeCalls + " active calls", callsProcessed + " calls processed");
        }
        if (command.equals("core restart now")) {
            activeCalls = 0;
            callsProcessed = 0;
            return List.of("Restarting now.");
        }
        if (registrations == null || !words[0].equals("pjsip")) {
            return null;
        }
        if (command.equals("pjsip show registrations")) {
            if (registrations.isEmpty()) {
                return List.of("No objects found.");
            }
            List<String> lines = new ArrayList<>();
            lines.add(String.format(" %-56s %-17s %s", "<Registration/ServerURI..............................>",
                    "<Auth..........>", "<Status.......>"));
            lines.add("=".repeat(90));
            registrations.values().forEach(row -> lines.add(String.format(" %-56s %-17s %s", (Object[]) row)));
            lines.add("Objects found: " + registrations.size());
            return lines;
        }
        if (words.length == 4 && words[1].equals("send") && (words[2].equals("register") || words[2].equals("unregister"))) {
            String[] row = registrations.get(words[3]);
            if (row == null) {
                return List.of("Unable to retrieve registration " + words[3]);
            }
            row[2] = words[2].equals("register") ? "Registered" : "Unregistered";
            return List.of(words[2].equals("register") ? "Registering " + words[3] : "Unregistering " + words[3]);
        }
        return null;
    }

    /** Queues the call; as no phone answers, the channel comes and goes, and the call counts. */
    private void originate(Map<String, List<String>> packet) {
        String channel = first(packet, "channel");
        String uniqueId;
        synchronized (this) {
            activeCalls++;
            uniqueId = System.currentTimeMillis() / 1000 + "." + uniqueIds++;
        }
        event("Event: Newchannel", "Channel: " + channel, "Context: " + first(packet, "context"),
                "Exten: " + first(packet, "exten"), "Uniqueid: " + uniqueId);
        for (String variable : packet.getOrDefault("variable", List.of())) {
            String[] pair = variable.split("=", 2);
            event("Event: VarSet", "Channel: " + channel, "Variable: " + pair[0],
                    "Value: " + (pair.length > 1 ? pair[1] : ""), "Uniqueid: " + uniqueId);
        }
        event("Event: Hangup", "Channel: " + channel, "Uniqueid: " + uniqueId, "Cause: 18",
                "Cause-txt: No user responding");
        synchronized (this) {
            activeCalls--;
            callsProcessed++;
        }
    }

    private class Session {

        private final Socket socket;
        private final Writer out;
        private volatile boolean loggedIn;
        private String challenge;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                synchronized (this) {
                    out.write("Asterisk Call Manager/" + AMI_VERSION + "\r\n");
                    out.flush();
                }
                Map<String, List<String>> packet = new HashMap<>();
                for (String line; (line = in.readLine()) != null; ) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        packet.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(), key -> new ArrayList<>())
                                .add(line.substring(colon + 1).trim());
                    } else if (line.isEmpty() && !packet.isEmpty()) {
                        received.add(packet);
                        handle(packet);
                        packet = new HashMap<>();
                    }
                }
            } catch (IOException closed) {
            } finally {
                close();
            }
        }

        private void handle(Map<String, List<String>> packet) {
            String action = String.valueOf(first(packet, "action")).toLowerCase();
            String actionId = first(packet, "actionid");
            if (action.equals("challenge")) {
                challenge = String.valueOf(100000000 + random.nextInt(900000000));
                respond(actionId, "Response: Success", "Challenge: " + challenge);
            } else if (action.equals("login")) {
                // Only a challenge login with Key is accepted here; Asterisk also accepts a plain
                // Secret header, which this stub refuses.
                loggedIn = challenge != null && USER.equals(first(packet, "username"))
                        && md5(challenge + secret).equalsIgnoreCase(String.valueOf(first(packet, "key")));
                respond(actionId, loggedIn ? "Response: Success" : "Response: Error",
                        loggedIn ? "Message: Authentication accepted" : "Message: Authentication failed");
            } else if (action.equals("logoff")) {
                respond(actionId, "Response: Goodbye", "Message: Thanks for all the fish.");
                close();
            } else if (!loggedIn) {
                respond(actionId, "Response: Error", "Message: Permission denied");
            } else if (action.equals("coresettings")) {
                // Only the two versions are returned here; the CoreSettings reply from Asterisk
                // carries many more fields.
                respond(actionId, "Response: Success", "AMIversion: " + AMI_VERSION, "AsteriskVersion: " + ASTERISK_VERSION);
            } else if (action.equals("command")) {
                String command = String.valueOf(first(packet, "command"));
                List<String> output = command(command);
                List<String> lines = new ArrayList<>(List.of(output == null ? "Response: Error" : "Response: Success",
                        "Message: Command output follows"));
                if (output == null) {
                    output = List.of("No such command '" + command + "' (type 'core show help " + command
                            + "' for other possible commands)");
                }
                output.forEach(line -> lines.add("Output: " + line));
                respond(actionId, lines.toArray(new String[0]));
                if (command.equals("core restart now")) {
                    closeSessions();
                }
            } else if (action.equals("originate")) {
                // No OriginateResponse event ever follows in this stub, while Asterisk sends one
                // for an async originate once the call attempt ends.
                respond(actionId, "Response: Success", "Message: Originate successfully queued");
                originate(packet);
            } else {
                respond(actionId, "Response: Error", "Message: Invalid/unknown command");
            }
        }

        private void respond(String actionId, String... lines) {
            List<String> all = new ArrayList<>(Arrays.asList(lines));
            if (actionId != null) {
                all.add(1, "ActionID: " + actionId);
            }
            send(all.toArray(new String[0]));
        }

        synchronized void send(String... lines) {
            try {
                for (String line : lines) {
                    out.write(line + "\r\n");
                }
                out.write("\r\n");
                out.flush();
            } catch (IOException closed) {
                close();
            }
        }

        void close() {
            loggedIn = false;
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
