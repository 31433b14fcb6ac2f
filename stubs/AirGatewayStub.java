/*
 * Stand-in for the two outside hosts that the app talks to over UDP: the air-conditioner gateway on
 * the LAN and the WAN server. It is not either of them, only a small working replacement that lets
 * the app run on this machine. It plays both over one UDP port and answers each request to the
 * sender's address and port, from its own state: the gateway's SN (16-character device number and
 * 16-character device password), its device id, a set of units (addresses 0 up, 16 to a page),
 * the registered accounts and the clients logged in.
 *
 * It prints a line for each request it gets.
 *
 * Run: java stubs/AirGatewayStub.java PORT UNITS
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AirGatewayStub {
    static final String DEVICE_NUMBER = "GW20261216000001";
    static final String DEVICE_PASSWORD = "PW8A3F5C7E9B1D24";
    static final int DEVICE_ID = 0x01020304;
    static final int RECORD = 12;

    private final byte[][] units;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, SocketAddress> loggedIn = new HashMap<>();
    private int nextClientId = 1001;

    AirGatewayStub(int count) {
        units = new byte[count][RECORD];
        for (int a = 0; a < count; a++) {
            byte[] u = units[a];
            u[0] = (byte) a;                        // address
            u[1] = (byte) (a % 5);                  // mode: fan, cool, dehumidify, heat, warm
            u[2] = (byte) (16 + a % 17);            // set temperature
            u[3] = 26;                              // room temperature
            u[4] = 31;                              // outdoor temperature
            u[5] = (byte) (1 + a % 3);              // wind 1..3
            u[6] = (byte) (a % 2 == 0 ? 1 : 0);     // switch
            u[7] = (byte) (a % 7 == 6 ? 1 : 0);     // fault
            Arrays.fill(u, 8, 12, (byte) -1);       // no timers
            if (a % 4 == 1) {                       // on-timer 07:30
                u[8] = 7;
                u[9] = 30;
            }
        }
    }

    int pages() {
        return Math.max(1, (units.length + 15) / 16);
    }

    /** The answer to one request, or null where none is owed. */
    byte[] answer(byte[] p, SocketAddress from) {
        if (p.length < 21) {
            return null;
        }
        int type = p[1];
        int b0 = p[18] & 0xff;
        if (type == 5 && b0 == 0xF6) {
            return reply(p[0], 0xF6, 0, (DEVICE_NUMBER + DEVICE_PASSWORD).getBytes(StandardCharsets.US_ASCII));
        }
        if (type == 5 && b0 >= 0xCC && b0 <= 0xCF) {
            return status(p[0], b0 - 0xCB);
        }
        if (type == 5 && b0 == 0xBB && (p[19] & 0xff) == 0xAA && p.length >= 18 + 15) {
            int address = p[20];
            if (address < 0 || address >= units.length) {
                return null;
            }
            byte[] u = units[address];
            u[1] = p[21];
            u[2] = p[22];
            u[5] = p[23];
            u[6] = p[24];
            System.arraycopy(p, 25, u, 8, 4);
            return status(p[0], address / 16 + 1);
        }
        if (type == 2) {
            return login(p, from);
        }
        if (type == 4) {
            return register(p);
        }
        if (type == 10) {
            return find(p);
        }
        return null;
    }

    private byte[] status(byte domain, int page) {
        int first = (page - 1) * 16;
        int count = Math.max(0, Math.min(16, units.length - first));
        byte[] body = new byte[count * RECORD];
        for (int i = 0; i < count; i++) {
            System.arraycopy(units[first + i], 0, body, i * RECORD, RECORD);
        }
        byte[] r = reply(domain, 0x85, count, body);
        r[14] = (byte) pages();
        return r;
    }

    private byte[] login(byte[] p, SocketAddress from) {
        String account = text(p, 19, 16);
        String password = text(p, 35, 16);
        boolean known = password.equals(passwords.get(account))
                || (account.equals(DEVICE_NUMBER) && password.equals(DEVICE_PASSWORD));
        int state = 1;
        if (known) {
            SocketAddress holder = loggedIn.get(account);
            state = holder == null || holder.equals(from) ? 0 : 2;
        }
        byte[] body = new byte[4];
        putInt(body, 0, DEVICE_ID);
        byte[] r = reply(p[0], 0x82, 0, body);
        r[18] = (byte) state;
        if (state == 0) {
            loggedIn.put(account, from);
            putInt(r, 8, nextClientId++);
        }
        return r;
    }

    private byte[] register(byte[] p) {
        String account = text(p, 19, 16);
        int state;
        if (!text(p, 51, 32).equals(DEVICE_NUMBER + DEVICE_PASSWORD)) {
            state = 1;
        } else if (passwords.containsKey(account) || account.equals(DEVICE_NUMBER)) {
            state = 2;
        } else {
            passwords.put(account, text(p, 35, 16));
            state = 0;
        }
        byte[] r = reply(p[0], 0x84, 0, new byte[0]);
        r[18] = (byte) state;
        return r;
    }

    private byte[] find(byte[] p) {
        String password = passwords.get(text(p, 19, 16));
        boolean found = password != null && text(p, 51, 32).equals(DEVICE_NUMBER + DEVICE_PASSWORD);
        byte[] body = new byte[17];
        if (found) {
            byte[] b = password.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, body, 0, b.length);
        }
        byte[] r = reply(p[0], 0x8A, 0, body);
        r[18] = (byte) (found ? 0 : 1);
        return r;
    }

    /** Header (16), length (2), three bytes of which the third is count, the body, two CRC bytes. */
    private static byte[] reply(byte domain, int type, int count, byte[] body) {
        byte[] r = new byte[21 + body.length + 2];
        r[0] = domain;
        r[1] = (byte) type;
        int length = r.length - 18;
        r[16] = (byte) length;
        r[17] = (byte) (length >> 8);
        r[20] = (byte) count;
        System.arraycopy(body, 0, r, 21, body.length);
        return r;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** The NUL-ended text of a field. */
    private static String text(byte[] p, int at, int width) {
        int end = at;
        while (end < at + width && end < p.length && p[end] != 0) {
            end++;
        }
        return new String(p, at, end - at, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AirGatewayStub stub = new AirGatewayStub(Integer.parseInt(args[1]));
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
            System.out.println("AirGatewayStub on port " + port + ", " + args[1] + " units, SN " + DEVICE_NUMBER + DEVICE_PASSWORD);
            System.out.flush();
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                System.out.printf("request domain %d type %d %02X from %s%n", buffer[0], buffer[1],
                        in.getLength() > 18 ? buffer[18] & 0xff : 0, in.getSocketAddress());
                byte[] out = stub.answer(Arrays.copyOf(in.getData(), in.getLength()), in.getSocketAddress());
                if (out != null) {
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            }
        }
    }
}
