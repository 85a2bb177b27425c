// Stands in for the device's own adb daemon (adbd over TCP, auth off): accepts the app's internal ADB
// link on the loopback, answers "settings put|get secure NAME [VALUE]" shell commands from its own
// table and records every service it is sent. With refuse set it drops each connection at the handshake.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdbDaemon implements Runnable {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;

    public final ServerSocket server;
    /** The services opened, in order, e.g. "shell:settings put secure k v". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final Map<String, String> secure = new ConcurrentHashMap<>();
    public volatile boolean refuse;

    /** Listens on a free loopback port; the app is pointed at it by prefs voice_key adb_address. */
    public AdbDaemon() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "adb-daemon-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() { return "localhost:" + server.getLocalPort(); }

    public void close() throws IOException { server.close(); }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ended) {
                // the connection or the server closed
            }
        }
    }

    /** One connection: CNXN is answered, each OPEN runs its command; the app's OKAY/CLSE need no answer. */
    void serve(InputStream in, OutputStream out) throws IOException {
        int nextId = 1;
        while (true) {
            byte[] header = in.readNBytes(24);
            if (header.length < 24) return;
            ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = head.getInt(), remoteId = head.getInt();
            head.getInt();
            byte[] payload = in.readNBytes(head.getInt());
            if (command == CNXN) {
                if (refuse) return;
                send(out, CNXN, 0x01000000, 4096, "device::\0");
            } else if (command == OPEN) {
                String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                commands.add(service);
                int id = nextId++;
                pause(); // the device starts the shell first; adblib's open() must be waiting for the OKAY
                send(out, OKAY, id, remoteId, "");
                String output = shell(service.replaceFirst("^shell:", ""));
                if (!output.isEmpty()) send(out, WRTE, id, remoteId, output);
                send(out, CLSE, id, remoteId, "");
            }
        }
    }

    String shell(String line) {
        String[] w = line.trim().split("\\s+");
        boolean settings = w.length >= 4 && w[0].equals("settings") && w[2].equals("secure");
        if (settings && w[1].equals("put") && w.length == 5) {
            secure.put(w[3], w[4]);
            return "";
        }
        if (settings && w[1].equals("get") && w.length == 4) return secure.getOrDefault(w[3], "null") + "\n";
        return "/system/bin/sh: " + line + ": not found\n";
    }

    static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(OutputStream out, int command, int arg0, int arg1, String data) throws IOException {
        byte[] payload = data.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : payload) sum += b & 0xFF;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
        out.write(message.array());
        out.flush();
    }
}
