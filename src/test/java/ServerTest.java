import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void reservedOrBusyPortGetsNoSocket() throws Exception {
        assertNull(new Server(80).getServerSocket());
        try (ServerSocket taken = new ServerSocket(0)) {
            Server busy = new Server(taken.getLocalPort());
            assertNull(busy.getServerSocket());
            assertEquals("Not listening", busy.getInformations());
            busy.close();
        }
    }

    @Test
    void subclassReceivesFakeClientDataAndClientGetsOk() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        Server server = new Server() {
            @Override
            public void consumeData(InputStream data) {
                try {
                    received.add(new String(data.readNBytes(5)));
                } catch (Exception e) {
                    setActive(false);
                }
            }
        };
        int port = server.getServerSocket().getLocalPort();
        assertTrue(server.getInformations().endsWith(" Port: " + port));
        new Thread(server::waitForConnections).start();

        FakeClient client = new FakeClient(port);
        client.client.setSoTimeout(5000);
        client.sendFakeData();
        assertEquals("Hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("Ok", new BufferedReader(new InputStreamReader(client.client.getInputStream())).readLine());
        client.close();
        server.setActive(false);
        server.close();
        assertTrue(server.getServerSocket().isClosed());
    }
}
