// Stand-in for the Windows host, not a part of the installer: lets InstallerRustDesk start on Linux.
// The JDK picks its process launcher and its AWT/font parts from os.name, so those are loaded while
// os.name still says Linux; then os.name says Windows and the installer runs unchanged.
public class WindowsHost {
    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        javax.swing.UIManager.getDefaults();
        // Each dialog's text is echoed on the console, where a test can read it.
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED)
                System.out.println("[JOptionPane] " + ((javax.swing.JOptionPane) ((javax.swing.JDialog) e.getSource()).getContentPane().getComponent(0)).getMessage());
        }, java.awt.AWTEvent.WINDOW_EVENT_MASK);
        System.setProperty("os.name", "Windows 10");
        com.jallavel.rustdesk.InstallerRustDesk.main(args);
    }
}
