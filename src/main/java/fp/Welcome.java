/*
 * Shows a borderless startup window with a background image, an optional overlay image, a release
 * string, a progress text and an optional frame. paint draws all of them at offsets from the image
 * origin. splash() creates one shared instance, kept in current, and decodes the image on a daemon
 * thread into the shared CACHE while the window is built. setBaseImage then sizes, positions and
 * first shows the window, because setVisible(true) is deferred until an image exists. Setters
 * store their value and call redraw, which paints synchronously while the window is showing; the
 * about mode adds a close button and never shows itself automatically.
 */
package fp;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;

/**
 * Splash: un {@link Window} senza decorazioni che mostra l'immagine di
 * benvenuto (indicata da {@code splash.image} o {@code Resource/image/splash.gif})
 * con release e testo di avanzamento durante l'avvio.
 *
 * {@link #splash()} e' il punto di ingresso: decodifica l'immagine in un thread
 * separato mentre crea la finestra.
 */
public class Welcome extends Window {

    /** Ultima istanza di splash creata da {@link #splash()}; torna null alla chiusura. */
    public static volatile Welcome current;

    /** Cache delle immagini decodificate, indicizzata dal percorso. */
    private static final HashMap<String, Image> CACHE = new HashMap<>();

    /**
     * Diagnostica dell'avvio, attivata con {@code -Dsplash.debug=true}: scrive su
     * {@code System.out} con prefisso {@code [splash/<thread>]} e tempo
     * {@code t=N.NNNms} dall'avvio della JVM.
     */
    public static final boolean DEBUG = !"false".equalsIgnoreCase(System.getProperty("splash.debug", "false"));

    /** Istante zero dei log, in scala {@code System.nanoTime()}, riportato all'avvio della JVM. */
    private static final long T0NANO;

    /** Numero di chiamate a {@code paint()}, per loggare solo la prima. */
    private static int dbgPaints = 0;

    /** Stato del log del primo drawString: 0 prima, 1 durante, 2 dopo. */
    private static int dbgTextMark = 0;

    /** Per loggare solo il primo valore non vuoto di {@code setRelease()}. */
    private static boolean dbgFirstRelease = false;
    /**
     * A one-shot flag for setText, kept separate from dbgFirstRelease so each setter logs its own
     * first value.
     */
    private static boolean dbgFirstSetText = false;

    /** Diventa true dopo il primo disegno dell'immagine di splash. */
    private static volatile boolean splashPaintedLogged = false;

    static {
        // If the MXBean is unavailable this value stays, and times then count from the loading of
        // this class.
        long base = System.nanoTime();
        try {
            // allinea lo zero all'avvio della JVM
            long start = ManagementFactory.getRuntimeMXBean().getStartTime();
            // Subtracts the wall-clock time elapsed since JVM start: if the JVM started 250 ms
            // ago, base lies 250,000,000 ns before now.
            base = System.nanoTime() - (System.currentTimeMillis() - start) * 1000000L;
        } catch (Throwable ignore) {
        }
        T0NANO = base;
    }

    /** Converte una durata in nanosecondi in millisecondi con un decimale, arrotondata. */
    private static String ms(long deltaNano) {
        // Adding 50,000 ns rounds to the nearest tenth of a millisecond: 1,234,567 ns gives
        // 1,284,567 / 100,000 = 12, printed as 1.2.
        long tenthsOfMs = (deltaNano + 50_000L) / 100_000L;
        return tenthsOfMs / 10 + "." + tenthsOfMs % 10;
    }

    /** Scrive un messaggio solo se {@link #DEBUG} e' attivo. */
    public static void dbg(String msg) {
        // DEBUG is on for any splash.debug value other than false in any case, so
        // -Dsplash.debug=yes also enables it.
        if (!DEBUG) return;
        logAlways(msg);
    }

    /** Scrive sempre un messaggio [splash/...] con il tempo trascorso dall'avvio. */
    public static void logAlways(String msg) {
        // Example: 12,345,678 ns since T0NANO gives 12,345 µs, printed as 12.345ms; a remainder of
        // 7 µs is zero-padded to 007.
        long micros = (System.nanoTime() - T0NANO) / 1000;
        long ms = micros / 1000;
        int frac = (int) (micros % 1000);
        String fracS = (frac < 10 ? "00" : (frac < 100 ? "0" : "")) + frac;
        System.out.println("[splash/" + Thread.currentThread().getName() + "] "
                + msg + "   t=" + ms + "." + fracS + "ms");
    }

    private static String dim(Image img) {
        if (img == null) return "null";
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // An image still loading reports -1 from getWidth(null), hence the fallback text.
        return w > 0 && h > 0 ? (w + "x" + h) : "dimensioni non note";
    }

    public Image image;          // immagine di sfondo, impostata da setBaseImage(Image)
    public Image imageLevel;     // immagine sovrapposta, impostata da setOverlay(Image)
    /**
     * The progress text, drawn at progressX, progressY from the image origin; release is drawn at
     * releaseX, releaseY.
     */
    public String text = "";
    public String release = "";
    public Color textColor = Color.WHITE;
    public Color rectColor = null;
    public Font font = null;
    public int progressX = 0;
    public int progressY = 0;
    public int releaseX = 0;
    public int releaseY = 0;
    /**
     * Offset of the overlay image from the image origin.
     */
    public int typeX = 0;
    public int typeY = 0;
    public int sizeX = 0;       // dimensioni dell'immagine di sfondo
    public int sizeY = 0;
    /**
     * A path relative to Resource/, read by loadImage.
     */
    public String gifName = "image/16x16.gif";
    public long precedente = 0;
    /**
     * When true, setText stores the text without repainting; the text appears on the next paint.
     */
    public boolean verbose = false;
    /**
     * When true, paint skips the overlay image.
     */
    public boolean prj = false;
    /**
     * Marks the about window: it gets a close button and a null layout, and setBaseImage never
     * shows it.
     */
    public boolean about = false;
    /**
     * Master switch: when false, setVisible, redraw and setBaseImage never show or draw the
     * window.
     */
    public boolean isVisible = true;
    /** {@code true} quando la visualizzazione e' stata richiesta prima che l'immagine di sfondo fosse disponibile. */
    private boolean pendingShow = false;
    /** {@code true} dopo che la finestra e' stata mostrata la prima volta. */
    private boolean shownOnce = false;
    // font predefinito e dimensioni dello schermo intero (null se non a schermo intero)
    private Font fontDefault = null;
    private Dimension fullScreen = null;

    // Origine dell'immagine nella finestra; centrata solo a schermo intero.
    private int x = 0;
    private int y = 0;

    /**
     * The close button, created only in about mode; clicking it disposes the window.
     */
    Button closeButton;

    public Welcome() {
        this(null, false, false, true, System.currentTimeMillis());
    }

    public Welcome(java.awt.Frame owner, long startTime) {
        this(owner, false, false, true, startTime);
    }

    public Welcome(java.awt.Frame owner, boolean prj, boolean isVisible, long startTime) {
        this(owner, prj, false, isVisible, startTime);
    }

    public Welcome(java.awt.Frame owner, boolean prj, boolean isVisible) {
        this(owner, prj, false, isVisible, System.currentTimeMillis());
    }

    public Welcome(java.awt.Frame owner, boolean about) {
        this(owner, false, about, true, System.currentTimeMillis());
        // The about window reuses the cached splash image; setBaseImage sizes it but won't show
        // it, because about is true.
        if (about) {
            // Usa la stessa immagine della splash; senza immagine, dimensioni fisse.
            String path = splashPath();
            if (path != null) setBaseImage(loadImageFile(path));
            if (image == null) { sizeX = 400; sizeY = 250; }
        }
    }

    public Welcome(java.awt.Frame owner, boolean prj, boolean about, boolean isVisible, long startTime) {
        super(owner);
        dbg("Welcome: dopo super(owner) (peer creato)");
        this.prj = prj;
        this.about = about;
        this.isVisible = isVisible;
        if (about) {
            closeButton = new Button("x");
            closeButton.addActionListener(e -> dispose());
            // A null layout keeps the button at its explicit bounds; a layout manager would
            // reposition it.
            setLayout(null);
            closeButton.setFocusable(false);
            // The horizontal span 372..392 fits inside the 400-pixel fallback width.
            closeButton.setBounds(372, 7, 20, 20);
            add(closeButton);
        }
        if (isVisible && !about) {
            setLayout(new FlowLayout());
        }
        dbg("Welcome: costruttore concluso");
    }

    // =========================================================================
    // Creazione della splash.
    // =========================================================================

    /**
     * Crea (o riusa) la splash: decodifica l'immagine in un thread separato
     * mentre crea la finestra, attende al massimo 3 s e poi mostra l'immagine
     * con {@link #setBaseImage(Image)}.
     */
    public static Welcome splash() {
        dbg("splash(): inizio");
        // The class lock makes concurrent callers share one window: a second caller blocks until
        // the first sets current, then returns that window.
        synchronized (Welcome.class) {
            if (current != null) {
                dbg("splash(): finestra gia' esistente, la riuso");
                return current;
            }
            String path = splashPath();
            dbg("splash(): immagine = " + path);
            // Decodifica in parallelo dell'immagine
            Thread preload = null;
            // Only ImageIO formats are preloaded; other paths are decoded later on this thread by
            // loadImageFile through ImageIcon.
            if (path != null && isImageIoPath(path)) {
                preload = new Thread(() -> {
                    dbg("preload: avvio decodifica");
                    // The result is dropped here; the point is to fill CACHE so the later lookup
                    // is a hit.
                    Image img = loadImageFile(path);
                    dbg("preload: decodifica conclusa -> " + dim(img));
                }, "splash-preload");
                preload.setDaemon(true);
                preload.start();
                dbg("preload: thread avviato");
            } else if (path != null) {
                dbg("preload: saltato (" + path + " non e' png/jpg/gif)");
            } else {
                dbg("preload: nessuna immagine, la finestra si mostrera' da L1");
            }

            dbg("splash(): prima di new Welcome");
            Welcome w = new Welcome(null, false, false, true, System.currentTimeMillis());
            dbg("splash(): dopo new Welcome");
            // current is set while the window is still invisible, and splash() returns it even
            // when no image is found.
            current = w;
            if (preload != null) {
                try {
                    // The 3 s bound only limits this wait. If decoding is still running, the
                    // loadImageFile call below blocks on the CACHE lock held by the preload thread
                    // until decoding finishes.
                    preload.join(3000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it.
                    Thread.currentThread().interrupt();
                }
                dbg("splash(): join del preload concluso"
                        + (preload.isAlive() ? " (TIMEOUT, decodifica ancora in corso)" : ""));
            }
            // di norma gia' in cache grazie al preload
            Image img = (path != null) ? loadImageFile(path) : null;
            if (img != null) {
                dbg("splash(): prima di setBaseImage (la finestra non e' ancora visibile)");
                // This first shows the window, which was created invisible with isVisible true.
                w.setBaseImage(img);
                dbg("splash(): dopo setBaseImage (immagine a schermo)");
            } else {
                dbg("splash(): nessuna immagine da mostrare");
            }
            return current;
        }
    }

    /** Percorso dell'immagine di splash: la proprieta' {@code -Dsplash.image=...},
     * altrimenti {@code Resource/image/splash.gif} se esiste, altrimenti null. */
    public static String splashPath() {
        // A set property wins even if the file does not exist; loadImageFile then returns null and
        // the window stays hidden.
        String p = System.getProperty("splash.image");
        if (p != null) return p;
        if (new File("Resource/image/splash.gif").isFile()) return "Resource/image/splash.gif";
        return null;
    }

    private static boolean isImageIoPath(String path) {
        String n = path.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".gif");
    }

    /**
     * Decodifica un file d'immagine, con cache (anche dei risultati nulli).
     * Usa ImageIO per png/jpg/gif, altrimenti o in caso di fallimento ImageIcon.
     */
    public static Image loadImageFile(String path) {
        if (path == null) return null;
        // The whole decode runs under the lock, so two threads asking for one path decode it once,
        // while lookups of other paths wait meanwhile.
        synchronized (CACHE) {
            // containsKey is used rather than get != null because a failed decode is stored as
            // null and must still count as a hit. A file created after the first miss is therefore
            // not seen.
            if (CACHE.containsKey(path)) {
                dbg("loadImageFile: CACHE HIT " + path);
                return CACHE.get(path);
            }
            dbg("loadImageFile: CACHE MISS, decodifica di " + path);
            Image img = null;
            try {
                File f = new File(path);
                if (f.isFile()) {
                    // ImageIO.read returns null when no reader accepts the file, which triggers
                    // the ImageIcon fallback.
                    if (isImageIoPath(path)) img = javax.imageio.ImageIO.read(f);
                    // This result is not a BufferedImage, so setBaseImage waits for it through a
                    // MediaTracker before reading its size.
                    if (img == null) img = new javax.swing.ImageIcon(f.getAbsolutePath()).getImage();
                } else {
                    dbg("loadImageFile: file inesistente " + f.getAbsolutePath());
                }
            } catch (Throwable t) {
                dbg("loadImageFile: errore " + t);
                img = null;
            }
            dbg("loadImageFile: risultato " + dim(img));
            CACHE.put(path, img);
            return img;
        }
    }

    // =========================================================================
    //  Contenuto della splash.
    // =========================================================================

    public synchronized void setBaseImage(Image image) {
        // A null image leaves size, visibility and the current image unchanged.
        if (image == null) {
            dbg("setBaseImage: immagine nulla, niente da fare");
            return;
        }
        dbg("setBaseImage: inizio (" + dim(image) + ")");
        this.image = image;
        if (!(image instanceof BufferedImage)) {
            // Immagine caricata in modo asincrono: attende (max 5 s) per conoscerne le dimensioni.
            try {
                // The tracker waits until the image is loaded so that width and height are real;
                // after the 5 s timeout they may still read -1.
                java.awt.MediaTracker mt = new java.awt.MediaTracker(this);
                mt.addImage(image, 0);
                mt.waitForID(0, 5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignore) {
            }
            dbg("setBaseImage: MediaTracker concluso");
        }
        sizeX = image.getWidth(this);
        sizeY = image.getHeight(this);
        // A size still unknown reads as -1 or 0, and these fallbacks then give a 480x300 window.
        if (sizeX <= 0) sizeX = 480;
        if (sizeY <= 0) sizeY = 300;
        // Without full screen the window matches the image and is centred on the screen; with it,
        // applyGeometry fills the screen and centres the image.
        if (fullScreen == null) {
            setSize(sizeX, sizeY);
            setLocationRelativeTo(null);
        } else {
            applyGeometry();
        }
        dbg("setBaseImage: size+posizione " + getSize().width + "x" + getSize().height);
        // The window is shown here at most once: later calls only resize and repaint, and a window
        // hidden after being shown stays hidden. This is what carries out a setVisible(true) that
        // was deferred for lack of an image.
        if (!about && isVisible && !super.isVisible() && !shownOnce) {
            pendingShow = false;
            long t0 = System.nanoTime();
            // super.setVisible bypasses the override, which would run applyGeometry again.
            super.setVisible(true);
            long t1 = System.nanoTime();
            shownOnce = true;
            toFront();
            long t2 = System.nanoTime();
            dbg("setBaseImage: finestra mostrata (setVisible " + ms(t1 - t0)
                    + ", toFront " + ms(t2 - t1) + ")");
        }
        // Paints at once rather than waiting for the event queue.
        redraw();
        dbg("setBaseImage: fine");
    }

    /** Font usato per i testi: {@code font} se impostato, altrimenti Dialog 11. */
    private Font textFont() {
        if (font != null) return font;
        if (fontDefault == null) {
            // The font is made once per window and reused.
            fontDefault = new Font("Dialog", Font.PLAIN, 11);
        }
        return fontDefault;
    }

    public Image getBaseImage() {
        return this.image;
    }

    public void setOverlay(Image image) {
        if (image == null) return;
        this.imageLevel = image;
        dbg("setOverlay: " + dim(image));
        redraw();
    }

    public void loadImage() {
        // A missing file leaves the current overlay in place.
        Image image = loadImageFile("Resource/" + gifName);
        if (image != null) setOverlay(image);
    }

    public void setRelease(String release) {
        this.release = (release == null) ? "" : release;
        // The flag is static, so only the first non-empty release across all windows is logged.
        if (DEBUG && !dbgFirstRelease && this.release.length() > 0) {
            dbgFirstRelease = true;
            dbg("setRelease: primo valore \"" + this.release + "\"");
        }
        redraw();
    }

    public void setTextColor(Color textColor) {
        // Null is ignored and the previous colour is kept, whereas in setRectColor null turns the
        // frame off.
        if (textColor != null) {
            this.textColor = textColor;
            redraw();
        }
    }

    public void setRectColor(Color rectColor) {
        this.rectColor = rectColor;
        redraw();
    }

    /**
     * Imposta le dimensioni dello schermo intero; con {@code null} la finestra
     * torna alle dimensioni dell'immagine.
     */
    public void setFullScreen(Dimension dim) {
        // Stored even when no image is set yet; setBaseImage then applies it.
        this.fullScreen = dim;
        dbg("setFullScreen: " + (dim == null ? "no" : dim.width + "x" + dim.height));
        if (image != null) {
            if (dim == null) setSize(sizeX, sizeY);
            applyGeometry();
            dbg("setFullScreen: geometria applicata " + getSize().width + "x" + getSize().height
                    + " offset " + x + "," + y);
            redraw();
        }
    }

    /** A schermo intero: finestra grande quanto lo schermo e immagine centrata.
     * Altrimenti: finestra grande quanto l'immagine, centrata sullo schermo. */
    private void applyGeometry() {
        if (fullScreen != null) {
            setSize(fullScreen);
            // Example: a 1920x1080 screen and a 480x300 image give x = (1920 - 482) / 2 = 719 and
            // y = (1080 - 302) / 2 = 389.
            x = (fullScreen.width - (sizeX + 2)) / 2;
            y = (fullScreen.height - (sizeY + 2)) / 2;
            // The window covers the screen from its top-left corner.
            setLocation(0, 0);
        } else {
            // Zero offsets put the image at the window's corner, matching the window size.
            x = 0;
            y = 0;
            setSize(sizeX, sizeY);
            setLocationRelativeTo(null);
        }
    }

    public void setText(String text) {
        this.text = (text == null) ? "" : text;
        if (DEBUG && !dbgFirstSetText && this.text.length() > 0) {
            dbgFirstSetText = true;
            dbg("setText: primo testo \"" + this.text + "\"");
        }
        if (verbose) return;
        redraw();
    }

    /**
     * Mostra o nasconde la finestra. Non fa nulla se {@code isVisible} e' false;
     * la visualizzazione viene rimandata finche' manca l'immagine di sfondo
     * (tranne che per la finestra "about").
     */
    public void setVisible(boolean visibility) {
        // With the master switch off, even hiding is ignored.
        if (!isVisible) return;
        if (visibility) {
            // The request is not lost: setBaseImage shows the window when the image arrives,
            // provided it was never shown.
            if (image == null && !about) {
                pendingShow = true;
                dbg("setVisible(true): rimandata, manca l'immagine");
                return;
            }
            // Size and position are reapplied before showing, so a full-screen change made while
            // hidden takes effect.
            applyGeometry();
        }
        super.setVisible(visibility);
        dbg("setVisible(" + visibility + ")");
        if (visibility) {
            shownOnce = true;
            // Lays out child components such as the close button before the immediate paint.
            validate();
            redraw();
        }
    }

    public void redraw() {
        if (!isVisible) return;
        // Nothing is drawn while hidden; the first paint comes when setVisible or setBaseImage
        // shows the window.
        if (!super.isVisible()) return;
        java.awt.Graphics g = null;
        try {
            // getGraphics returns null for a window without a native peer and may throw; both
            // cases fall back to repaint.
            g = getGraphics();
        } catch (Throwable ignore) {
            g = null;
        }
        if (g != null) {
            try {
                paint(g);  // disegno immediato
            } finally {
                // The Graphics from getGraphics belongs to this call and must be released, even
                // when paint throws.
                g.dispose();
            }
        } else {
            repaint();
        }
    }

    // =========================================================================
    //  Disegno.
    // =========================================================================

    /** Disegna direttamente senza cancellare prima lo sfondo. */
    public void update(java.awt.Graphics g) {
        // The default update clears the background first; calling paint directly draws the image
        // without that clearing step.
        paint(g);
    }

    public void paint(Graphics g) {
        // Post-increment: only the call that finds the counter at 0 logs.
        if (DEBUG && (dbgPaints++) == 0) {
            dbg("paint: primo paint (image " + dim(image)
                    + ", finestra " + getSize().width + "x" + getSize().height + ")");
        }
        if (image != null) {
            // disegna solo se l'origine cade dentro la finestra
            if (!(y >= getSize().height || x >= getSize().width)) {
                g.drawImage(image, x, y, this);
                if (!splashPaintedLogged) {
                    splashPaintedLogged = true;
                    // sync flushes pending drawing so the logged time is close to when the image
                    // reaches the screen. The flag is static, so this logs once per JVM, even
                    // without DEBUG.
                    java.awt.Toolkit.getDefaultToolkit().sync();
                    logAlways("splash visibile");
                }
                // Immagine sovrapposta, non nei progetti e non su Windows CE.
                if (!prj && !System.getProperty("os.name").equals("Windows CE") && imageLevel != null) {
                    g.drawImage(imageLevel, x + typeX, y + typeY, this);
                }
                Color drawColor = (textColor == null) ? Color.WHITE : textColor;
                String releaseText = (release == null) ? "" : release;
                String progressText = (text == null) ? "" : text;
                // Both strings are drawn whenever either one is non-empty; an empty string draws
                // nothing.
                if (releaseText.length() > 0 || progressText.length() > 0) {
                    if (DEBUG && dbgTextMark == 0) {
                        dbgTextMark = 1;
                        dbg("paint: prima del primo drawString");
                    }
                    Font drawFont = textFont();
                    g.setColor(drawColor);
                    g.setFont(drawFont);
                    // Both text positions are offsets from the image origin x, y, so the text
                    // moves with the image in full screen.
                    g.drawString(releaseText, x + releaseX, y + releaseY);
                    g.setFont(drawFont);
                    g.drawString(progressText, x + progressX, y + progressY);
                    if (DEBUG && dbgTextMark == 1) {
                        dbgTextMark = 2;
                        dbg("paint: dopo i drawString (font inizializzato)");
                    }
                }
                if (rectColor != null) {
                    // For a 480x300 image the frame spans x+1..x+478 and y+1..y+298, one pixel
                    // inside each edge, since drawRect covers width+1 pixels.
                    g.setColor(rectColor);
                    // cornice interna all'immagine
                    g.drawRect(x + 1, y + 1, sizeX - 3, sizeY - 3);
                }
            }
            if (about && closeButton != null) closeButton.repaint();
        } else {
            // This is reached by an about window shown without an image, since setVisible defers
            // showing the other windows.
            g.clearRect(0, 0, getSize().width, getSize().height);
        }
    }

    // =========================================================================
    //  Chiusura.
    // =========================================================================

    /** Chiude la finestra e, se e' la splash corrente, azzera {@link #current}. */
    public void dispose() {
        dbg("dispose(): chiusura della splash");
        // current is cleared only when this window is the shared splash, so closing an about
        // window leaves it intact; after that, the next splash() builds a new window.
        super.dispose();
        if (current == this) current = null;
    }
}
