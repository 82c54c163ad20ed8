import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Drives Main as a client would; Robot's key presses land in Main's focused dialogs in this JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    static final List<Integer> pressed = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == KeyEvent.KEY_PRESSED)
                synchronized (pressed) {
                    pressed.add(((KeyEvent) e).getKeyCode());
                }
        }, AWTEvent.KEY_EVENT_MASK);
        startMain();
        waitFor(() -> trayIcon() != null && dialogs(Main.s.getInformations()) > 0);
        Thread.sleep(500);
    }

    @BeforeEach
    void clearKeys() {
        synchronized (pressed) {
            pressed.clear();
        }
    }

    static void startMain() {
        new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    static TrayIcon trayIcon() {
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
            if (icon.getToolTip().equals("Server"))
                return icon;
        return null;
    }

    static int dialogs(String message) {
        int count = 0;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog dialog && w.isVisible()
                    && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
                    && message.equals(pane.getMessage()))
                count++;
        return count;
    }

    static void click(String label) {
        PopupMenu menu = trayIcon().getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label))
                item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
        }
    }

    /** Sends each signal (its lines joined) and checks the "Ok" answer to it; atOnce sends all before any answer. */
    static void send(boolean atOnce, String... signals) throws Exception {
        try (Socket client = new Socket("localhost", Main.portNumber)) {
            client.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            if (atOnce)
                out.println(String.join("\n", signals));
            for (String signal : signals) {
                if (!atOnce)
                    out.println(signal);
                assertEquals("Ok", in.readLine());
            }
        }
    }

    static void assertKeys(Integer... expected) throws InterruptedException {
        waitFor(() -> pressed.size() >= expected.length);
        Thread.sleep(300);
        synchronized (pressed) {
            assertEquals(List.of(expected), pressed);
        }
    }

    @Test
    @Order(1)
    void startShowsDialogsAndTrayIcon() {
        assertEquals(1, dialogs("Server is starting..."));
        assertTrue(Main.s.getInformations().matches("Listening on: .* Port: 22924"));
        assertEquals(1, dialogs(Main.s.getInformations()));
        assertEquals("Info", trayIcon().getPopupMenu().getItem(0).getLabel());
        assertEquals("Close", trayIcon().getPopupMenu().getItem(1).getLabel());
    }

    @Test
    @Order(2)
    void arrowsPressTheirKeys() throws Exception {
        send(false, Signal.upArrow, Signal.downArrow, Signal.leftArrow, Signal.rightArrow);
        assertKeys(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT);
        clearKeys();
        send(true, Signal.upArrow, Signal.downArrow, Signal.leftArrow, Signal.rightArrow);
        assertKeys(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT);
    }

    @Test
    @Order(3)
    void nextClientIsServedAfterOneCloses() throws Exception {
        send(false, Signal.upArrow);
        try (Socket killed = new Socket("localhost", Main.portNumber)) {
            killed.setSoLinger(true, 0); //its close resets the connection, as when a client is killed
            new PrintWriter(killed.getOutputStream(), true).println(Signal.leftArrow);
            waitFor(() -> pressed.size() >= 2);
        }
        send(false, Signal.downArrow);
        assertKeys(KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN);
    }

    @Test
    @Order(4)
    void goToTypesDigitsThenEnterAndSkipsNonNumbers() throws Exception {
        send(false, Signal.goTo + "\nab", Signal.goTo + "\n120");
        assertKeys(KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_0, KeyEvent.VK_ENTER);
    }

    @Test
    @Order(5)
    void secondStartShowsAlreadyRunning() throws Exception {
        startMain();
        String message = "Connection error: server is already running";
        waitFor(() -> dialogs(message) > 0);
        assertEquals(1, dialogs(message));
    }

    @Test
    @Order(6)
    void trayInfoShowsInformations() throws Exception {
        int before = dialogs(Main.s.getInformations());
        new Thread(() -> click("Info")).start();
        waitFor(() -> dialogs(Main.s.getInformations()) > before);
        assertEquals(before + 1, dialogs(Main.s.getInformations()));
    }

    @Test
    @Order(7)
    @SuppressWarnings("removal")
    void trayCloseClosesServerAndExits() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> click("Close")).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(Main.s.getServerSocket().isClosed());
    }
}
