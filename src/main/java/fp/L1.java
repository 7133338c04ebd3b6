/*
 * The application class that LabelOne starts through the Init loader. main writes the release and
 * a progress text on the shared splash (Welcome.current, null when no splash was made), opens the
 * main window with its "?" menu, whose item opens the about window, and then closes the splash.
 * Closing the main window ends the program.
 */
package fp;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class L1 {

    public static void main(String[] args) {
        // Implementation-Version comes from the jar's manifest; it is null when run from classes.
        String version = L1.class.getPackage().getImplementationVersion();
        String release = "LabelOne" + (version == null ? "" : " " + version);
        Welcome splash = Welcome.current;
        if (splash != null) {
            placeTexts(splash, release);
            splash.setText("Apertura della finestra principale...");
            splash.loadImage();
        }
        Frame frame = new Frame("LabelOne");
        MenuBar bar = new MenuBar();
        Menu help = new Menu("?");
        MenuItem info = new MenuItem("Informazioni su LabelOne");
        info.addActionListener(e -> {
            Welcome about = new Welcome(frame, true);
            placeTexts(about, release);
            about.setVisible(true);
        });
        help.add(info);
        bar.add(help);
        frame.setMenuBar(bar);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0); // chiusura della finestra principale = fine del programma
            }
        });
        frame.setSize(640, 400);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        if (splash != null) splash.dispose();
    }

    /**
     * Posiziona la release in alto a sinistra, accanto all'icona, e l'avanzamento in basso a
     * sinistra dell'immagine, poi imposta la release.
     */
    private static void placeTexts(Welcome w, String release) {
        w.releaseX = 24; // right of the overlay icon, drawn at typeX, typeY = 0, 0
        w.releaseY = 14;
        w.progressX = 10;
        w.progressY = w.sizeY - 10;
        w.setRelease(release);
    }
}
