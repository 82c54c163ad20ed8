/*
 * Turns lines received over a socket into simulated key presses on this machine. A Server on a
 * fixed port is given a consumeData override that reads one line per call, presses the arrow key
 * named by that line, or, after goTo, types the digits on the next line and presses Enter. Dialogs
 * with start-up and address information run on their own threads, and a tray icon offers Info and
 * Close. The main thread then blocks in waitForConnections. When a client's stream ends or fails,
 * consumeData marks the server inactive and calls waitForConnections again from inside the current
 * call, so each new client is served one call deeper.
 */
import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public class Main {

    /**
     * Server's constructor rejects ports below 1024, and this value is above that limit.
     */
    public final static int portNumber = 22924;
    /**
     * The anonymous consumeData, the info thread and the tray listeners all reach the server
     * through this field, and it is assigned before any of them run.
     */
    public static Server s;

    public static void main(String[] args) throws AWTException {
        //Show the starting dialog on a separate thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // showMessageDialog blocks until the dialog is dismissed, so it runs on its own
                // thread and the server can start meanwhile.
                JOptionPane.showMessageDialog(null, "Server is starting...");
            }
        });
        t.start();

        //Create the server on the port number defined by the constant portNumber
        s = new Server(portNumber) {
            //One reader for each client, so that the lines it has read ahead are not lost
            private InputStream source;
            // Set together with source; the reader is rebuilt only when a different stream object
            // arrives, which is when a new client has connected.
            private BufferedReader input;

            @Override
            public void consumeData(InputStream data) {
                try {
                    if (data != source) {
                        source = data;
                        input = new BufferedReader(new InputStreamReader(data));
                    }
                    // Blocks until a newline arrives and returns null once the client has closed
                    // its side.
                    String signal = input.readLine(); //Leggere i dati dal socket
                    if (signal == null) {
                        System.out.println("Socket closed... restarting");
                        // Clearing active ends the current waitForConnections loop after this call
                        // returns, and the nested call then closes the old client and accepts a
                        // new one.
                        s.setActive(false);
                        s.waitForConnections();
                    } else {
                        System.out.println(signal);
                        // A new Robot is made for each signal; if it cannot be created, the
                        // exception reaches the generic catch below.
                        Robot robot = new Robot();
                        //Simulate pressing keys using Robot
                        switch (signal) {
                            case Signal.upArrow:
                                robot.keyPress(KeyEvent.VK_UP);
                                robot.keyRelease(KeyEvent.VK_UP);
                                break;
                            case Signal.downArrow:
                                robot.keyPress(KeyEvent.VK_DOWN);
                                robot.keyRelease(KeyEvent.VK_DOWN);
                                break;
                            case Signal.leftArrow:
                                robot.keyPress(KeyEvent.VK_LEFT);
                                robot.keyRelease(KeyEvent.VK_LEFT);
                                break;
                            case Signal.rightArrow:
                                robot.keyPress(KeyEvent.VK_RIGHT);
                                robot.keyRelease(KeyEvent.VK_RIGHT);
                                break;
                            case Signal.goTo:
                                // The page comes on the following line, for example "goTo" then
                                // "12"; if the stream ends here, page is null and the generic
                                // catch reports it.
                                String page = input.readLine();
                                for (int i = 0; i < page.length(); i++) {
                                    // Each character is parsed on its own; a non-digit throws
                                    // NumberFormatException, leaving the digits before it typed
                                    // and no Enter pressed.
                                    int number = Integer.parseInt(page.substring(i, i + 1));

                                    switch (number) {
                                        case 1:
                                            robot.keyPress(KeyEvent.VK_1);
                                            break;
                                        case 2:
                                            robot.keyPress(KeyEvent.VK_2);
                                            break;
                                        case 3:
                                            robot.keyPress(KeyEvent.VK_3);
                                            break;
                                        case 4:
                                            robot.keyPress(KeyEvent.VK_4);
                                            break;
                                        case 5:
                                            robot.keyPress(KeyEvent.VK_5);
                                            break;
                                        case 6:
                                            robot.keyPress(KeyEvent.VK_6);
                                            break;
                                        case 7:
                                            robot.keyPress(KeyEvent.VK_7);
                                            break;
                                        case 8:
                                            robot.keyPress(KeyEvent.VK_8);
                                            break;
                                        case 9:
                                            robot.keyPress(KeyEvent.VK_9);
                                            break;
                                        case 0:
                                            robot.keyPress(KeyEvent.VK_0);
                                            break;
                                    }
                                    // VK_0 to VK_9 are consecutive codes, so for number 7, VK_0 +
                                    // 7 is VK_7, the key pressed above.
                                    robot.keyRelease(KeyEvent.VK_0 + number);
                                }
                                // For page "12" the keys sent are 1, 2 and then Enter.
                                robot.keyPress(KeyEvent.VK_ENTER);
                                robot.keyRelease(KeyEvent.VK_ENTER);
                                break;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    //The client has reset the connection: wait for the next one, unless the server is closing
                    if (s.isActive()) {
                        s.setActive(false);
                        s.waitForConnections();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void showConnectionError() {
                JOptionPane.showMessageDialog(null, "Connection error: server is already running", "alert", JOptionPane.ERROR_MESSAGE);
            }
        };
        t.interrupt();

        //Create a thread that will display a dialog with the informations of the server
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                // getInformations returns "Not listening" if the constructor could not open the
                // server socket.
                JOptionPane.showMessageDialog(null, s.getInformations());
            }
        });
        t.start();

        // Done before waitForConnections, because that call does not return while a client is
        // being served.
        initializeTrayIcon();

        //Wait for a client connection
        s.waitForConnections();
    }

    private static void initializeTrayIcon() throws AWTException {
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        final SystemTray tray = SystemTray.getSystemTray();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image image = toolkit.getImage(Main.class.getResource("trayIcon.png"));

        PopupMenu menu = new PopupMenu();
        MenuItem menuItem = new MenuItem("Info");
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                //Display a dialog with the informations of the server
                JOptionPane.showMessageDialog(null, s.getInformations());
            }
        });
        menu.add(menuItem);

        menuItem = new MenuItem("Close");
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Clearing active first lets the IOException handler in consumeData skip
                    // waiting for a new client when the socket is closed.
                    s.setActive(false);
                    s.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Ends the JVM even if close failed, including threads still blocked in accept or
                // readLine.
                System.exit(0);
            }
        });
        menu.add(menuItem);

        TrayIcon icon = new TrayIcon(image, "Server", menu);
        icon.setImageAutoSize(true);
        tray.add(icon);

    }

}
