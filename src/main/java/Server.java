import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 *
 * A simple server that accepts a single client connection and passes the
 * received data to {@link #consumeData(InputStream)}.
 *
 */
public class Server {
    private ServerSocket serverSocket = null;
    private Socket client = null;
    private boolean active = false;
    class PortNumberReservedException extends Exception {

        private static final long serialVersionUID = 1L;

        public PortNumberReservedException() {
            super("These port numbers are reserved for standard services, such as email, FTP, and HTTP.");
        }

    }

    /**
     * Initialize the serversocket
     *
     * @param portNumber The listening port number of the server
     */
    public Server(int portNumber) {
        try {
            if (portNumber < 1024) {
                throw new PortNumberReservedException();
            }
            this.serverSocket = new ServerSocket(portNumber);
            System.out.println(getInformations());

        } catch (BindException e) {
            e.printStackTrace();
            showConnectionError();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showConnectionError() {

    }

    /**
     * Initialize the serversocket with a port number chosen by the system
     */
    public Server() {
        try {
            this.serverSocket = new ServerSocket(0);
            System.out.println(getInformations());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wait for a client to connect to the server socket, then pass its data to
     * consumeData and answer "Ok" as long as the server is active.
     */
    public void waitForConnections() {
        try {
            setActive(true);
            if (this.client != null)
                this.client.close();
            this.client = this.serverSocket.accept();
            while (isActive()) {
                this.consumeData(this.client.getInputStream());
                PrintWriter out = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
                out.println("Ok");
            }
            this.client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once bytes are received, this method will be triggered. You should
     * override this method to do something meaningful
     *
     * @param data The bytes received from a client, this will be passed as
     *             parameter to your overridden method
     */
    public void consumeData(InputStream data) {
    }

    /**
     * Hook for disconnection handling; does nothing by default.
     */
    public void onDisconnection() {
    }

    /**
     * Close the client connection, if any, and the server socket. The server
     * won't be able to accept any client connection.
     *
     * @throws IOException An Exception will be launched if it's impossible to
     *                     close the server socket
     */
    public void close() throws IOException {
        if (this.client != null)
            this.client.close();
        if (this.serverSocket != null)
            this.serverSocket.close();
    }

    /**
     * Return the informations of the server
     *
     * @return A string which contains info about the server (port etc.)
     */
    public String getInformations() {
        if (this.serverSocket == null)
            return "Not listening";
        if (SystemUtils.IS_OS_LINUX)
            return "Listening on: " + linuxIPs() + " Port: " + this.serverSocket.getLocalPort();
        if (SystemUtils.IS_OS_WINDOWS) {
            String localIps = getLocalIps();
            if (localIps != null && !localIps.equals(""))
                return "Listening on: " + localIps + " Port: " + this.serverSocket.getLocalPort();
        }
        String ip = "";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return "Listening on: " + ip + " Port: " + this.serverSocket.getLocalPort();
    }

    private String getLocalIps() {
        try {
            String ipList = "";
            InetAddress localhost = InetAddress.getLocalHost();
            InetAddress[] allMyIps = InetAddress.getAllByName(localhost.getCanonicalHostName());
            if (allMyIps != null && allMyIps.length > 1) {
                InetAddressValidator inav = InetAddressValidator.getInstance();
                for (int i = 0; i < allMyIps.length; i++) {
                    if (inav.isValidInet4Address(allMyIps[i].getHostAddress()))
                        ipList += allMyIps[i].getHostAddress() + ",";
                }
                return ipList;
            } else {
                return ipList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String linuxIPs() {
        final String regex =
                "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        try {
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface iface = ifaces.nextElement();
                String ethr = iface.getDisplayName();
                if (Pattern.matches("eth[0-9]", ethr) || Pattern.matches("wlan[0-9]", ethr)) {
                    for (Enumeration<InetAddress> ips = iface.getInetAddresses(); ips.hasMoreElements(); ) {
                        InetAddress ia = ips.nextElement();
                        if (Pattern.matches(regex, ia.getHostAddress()))
                            return ia.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {

        }
        return "";
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

}
