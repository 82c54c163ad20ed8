/*
 * Connects to a port on localhost and writes a fixed text to it; if the connection fails, client
 * stays null, and sendFakeData and close then do nothing.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class FakeClient {

    public Socket client;

    public FakeClient(int portNumber) {
        try {
            this.client = new Socket("localhost", portNumber);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    public void sendFakeData() {
        if (this.client == null)
            return;
        try {
            DataOutputStream output = new DataOutputStream(this.client.getOutputStream());
            // writeBytes sends only the low byte of each char and adds no line terminator.
            output.writeBytes("Hello");
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    public void close() throws IOException {
        if (this.client != null)
            this.client.close();
    }

}
