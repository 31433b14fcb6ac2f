package DRAVODEX.com.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs stubs/AirGatewayStub.java, with 20 units, around each test and lets the app's time pass against it. */
@RunWith(RobolectricTestRunner.class)
abstract class StandIn {
    static final int PORT = Integer.getInteger("udp.remote.port", 40112);
    private static Process process;
    static String sn;
    /** The lines the stand-in printed for the requests it got, e.g. "request domain 2 type 1 00 ...". */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startStandIn() throws Exception {
        start(20);
    }

    @After
    public void stopStandIn() throws Exception {
        stop();
    }

    /** Starts the stand-in with this many units, after the app statics a test relies on are reset. */
    static void start(int units) throws Exception {
        stop();
        UdpMessageClass.receive_packet_type = 0;
        UdpMessageClass.const_packet_type = 0;
        UdpMessageClass.register_state = 0;
        UdpMessageClass.find_state = 0;
        UdpMessageClass.LoginAgain = false;
        UdpMessageClass.udp_error = 0;
        UdpMessageClass.no_pkt_ack = 0;
        UdpMessageClass.current_page_num = 1;
        UdpMessageClass.read_com_info = true;
        UdpMessageClass.flag_msg_send = false;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/AirGatewayStub.java", "" + PORT, "" + units)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        sn = line.substring(line.indexOf("SN ") + 3);
        requests.clear();
        Thread reader = new Thread(() -> out.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
            Thread.sleep(300); // replies still on their way land before the next step
        }
    }

    /** Lets this many seconds of the app's time pass, with real time for the packets to travel. */
    static void pass(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the screen that this one started, as Android would, after checking which it is. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return next(type, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T next(Class<T> type, Intent intent) {
        return screen(type, intent).get();
    }

    /** As next, but hands back the controller, so a test can take the screen through its lifecycle. */
    static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Destroys a screen, as rotation or the system does, and checks that it asks for no status after. */
    static void destroyStopsPolling(ActivityController<?> screen) throws Exception {
        screen.destroy();
        long polls = count("type 5 CC");
        pass(6);
        Assert.assertEquals(polls, count("type 5 CC"));
    }

    /** How many requests of this kind the stand-in got, e.g. count("domain 2 type 5 CC"). */
    static long count(String kind) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.contains(kind)).count();
        }
    }

    /** A packet in the app's framing: 16-byte header, length, payload, two CRC bytes. */
    static byte[] packet(int domain, int type, byte[] payload) {
        byte[] p = new byte[18 + payload.length + 2];
        p[0] = (byte) domain;
        p[1] = (byte) type;
        p[16] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, p, 18, payload.length);
        return p;
    }

    /** Sends a packet from a client other than the app, as another phone or the server would. */
    static byte[] send(byte[] packet, int port, boolean awaitReply) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
            if (!awaitReply) {
                return null;
            }
            DatagramPacket in = new DatagramPacket(new byte[512], 512);
            socket.receive(in);
            return in.getData();
        }
    }
}
