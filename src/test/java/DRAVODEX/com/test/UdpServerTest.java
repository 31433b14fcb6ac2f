/*
 * Stops the app's UDP server and checks its receiver thread ends within two seconds. It then runs
 * a second server's init and stop while the test holds port 40111. Last, it starts login again and
 * expects the SN read afresh.
 */
package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.net.DatagramSocket;

public class UdpServerTest extends StandIn {

    @Test
    public void stopEndsTheReceiverAndAStartThatFoundThePortTakenStopsQuietly() throws Exception {
        LoginTest.startLogin();
        Thread receiver = UdpMessageClass.ReceiveThread_1;
        UdpMessageClass.MyUdpServer.UdpServerStop();
        receiver.join(2000);
        assertFalse(receiver.isAlive());

        try (DatagramSocket other = new DatagramSocket(40111)) {
            UdpServer server = new UdpServer();
            server.UdpServerInit();
            server.UdpServerStop();
        }
        // Cleared so the check below passes only if the restarted app fetches the SN again.
        UdpMessageClass.device_sn = "";
        LoginTest.startLogin();                                // the app's own server starts again
        assertEquals(StandIn.sn, UdpMessageClass.device_sn);
    }
}
