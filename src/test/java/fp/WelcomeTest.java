/*
 * Tests the Welcome window: the shared splash and Welcome.current, showing only once an image is
 * set and the switch is on, the full-screen layout and its reversal, the painting of texts, frame
 * and overlay, the image file cache, and the about window without an image. Drawing is checked by
 * painting into an off-screen image and reading its pixels back, so the results do not depend on
 * what the screen shows.
 */
package fp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WelcomeTest {

    /**
     * getRGB on a TYPE_INT_RGB image returns opaque ARGB values, so they compare directly with
     * these Color values.
     */
    static final int BLUE = Color.BLUE.getRGB(), RED = Color.RED.getRGB(), GREEN = Color.GREEN.getRGB(),
            YELLOW = Color.YELLOW.getRGB();

    @TempDir
    Path dir;

    @AfterEach
    void cleanUp() {
        // Both the splash image property and any window left showing would otherwise carry over
        // into the next test, including the shared splash in Welcome.current.
        System.clearProperty("splash.image");
        for (Window w : Window.getWindows()) w.dispose();
    }

    static BufferedImage solid(int width, int height, Color color) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return img;
    }

    static Welcome shown(int width, int height) {
        // The third argument is the switch that showingWaitsForImageAndMasterSwitch tests; with
        // true, setting the image lets the window show.
        Welcome w = new Welcome(null, false, true);
        w.setBaseImage(solid(width, height, Color.BLUE));
        return w;
    }

    /** Waits until the display's answers to the last moves and resizes have reached the window. */
    static void settle() throws Exception {
        // Creating a Robot throws AWTException in a headless environment, so tests that call
        // settle need a display.
        new Robot().waitForIdle();
    }

    /** What paint draws, read back at the window's size. */
    static BufferedImage painted(Welcome w) {
        BufferedImage out = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = out.getGraphics();
        w.paint(g);
        g.dispose();
        return out;
    }

    /** Whether a pixel of the given colour lies in the 40x12 box whose lower-left corner is x, y. */
    static boolean hasColour(BufferedImage img, int rgb, int x, int y) {
        // The box covers columns x to x + 39 and rows y - 12 to y - 1, the space above a text
        // baseline at y. For example, x = 10 and y = 30 scans columns 10 to 49 and rows 18 to 29.
        for (int i = x; i < x + 40; i++)
            for (int j = y - 12; j < y; j++)
                if (img.getRGB(i, j) == rgb) return true;
        return false;
    }

    @Test
    void splashIsSharedUntilDisposed() throws Exception {
        Path image = dir.resolve("splash.png");
        // The expected window size further down equals this 120x80 image.
        ImageIO.write(solid(120, 80, Color.BLUE), "png", image.toFile());
        System.setProperty("splash.image", image.toString());
        Welcome first = Welcome.splash();
        // While the first splash is alive, a second call returns the same instance instead of
        // making a new one.
        assertSame(first, Welcome.splash());
        assertSame(first, Welcome.current);
        assertTrue(first.isShowing());
        assertEquals(new Dimension(120, 80), first.getSize());

        first.dispose();
        assertNull(Welcome.current);
        // After dispose a new splash is made, but with a missing image file it stays hidden.
        System.setProperty("splash.image", dir.resolve("missing.gif").toString());
        Welcome next = Welcome.splash();
        assertNotSame(first, next);
        assertFalse(next.isShowing());
        next.dispose();
    }

    @Test
    void showingWaitsForImageAndMasterSwitch() {
        Welcome w = new Welcome(null, false, true);
        w.setVisible(true);
        // setVisible alone does not show the window while it has no image; setting the image is
        // what shows it.
        assertFalse(w.isShowing());
        w.setBaseImage(solid(48, 30, Color.BLUE));
        assertTrue(w.isShowing());

        // With the switch off, the window stays hidden even after setVisible and an image.
        Welcome off = new Welcome(null, false, false);
        off.setVisible(true);
        off.setBaseImage(solid(48, 30, Color.BLUE));
        assertFalse(off.isShowing());
    }

    @Test
    void fullScreenCentresImageAndRevertsToImageSize() throws Exception {
        Welcome w = shown(480, 300);
        // The given size takes the place of the screen: the window moves to 0, 0 and takes that
        // size.
        w.setFullScreen(new Dimension(640, 400));
        settle();
        assertEquals(new Rectangle(0, 0, 640, 400), w.getBounds());
        BufferedImage out = painted(w);
        // (640 - 482) / 2 = 79, (400 - 302) / 2 = 49
        assertEquals(BLUE, out.getRGB(79, 49));
        // The pixel just above and left of 79, 49 lies outside the centred area.
        assertNotEquals(BLUE, out.getRGB(78, 48));

        // null reverts the window to the size of its base image.
        w.setFullScreen(null);
        settle();
        assertEquals(new Dimension(480, 300), w.getSize());
    }

    @Test
    void paintDrawsTextsFrameAndOverlay() {
        Welcome w = shown(480, 300);
        w.releaseX = 10;
        w.releaseY = 30;
        w.progressX = 300;
        w.progressY = 280;
        w.setRelease("RRRR");
        w.setText("TTTT");
        w.setTextColor(Color.RED);
        // The red checks below still pass, so null leaves the colour set just before.
        w.setTextColor(null);
        w.setRectColor(Color.GREEN);
        w.typeX = 200;
        w.typeY = 100;
        w.setOverlay(solid(16, 16, Color.YELLOW));
        BufferedImage out = painted(w);
        assertTrue(hasColour(out, RED, 10, 30));
        assertTrue(hasColour(out, RED, 300, 280));
        // No red lies in the top-right box, so the texts appear only at their set positions.
        assertFalse(hasColour(out, RED, 300, 30));
        // The corner stays blue while 1, 1 and 478, 298 are green, so the rectangle lies one pixel
        // inside the edges of the 480x300 image.
        assertEquals(BLUE, out.getRGB(0, 0));
        assertEquals(GREEN, out.getRGB(1, 1));
        assertEquals(GREEN, out.getRGB(478, 298));
        assertEquals(YELLOW, out.getRGB(200, 100));

        // With prj set, the overlay is no longer drawn and the base image shows at 200, 100.
        w.prj = true;
        assertEquals(BLUE, painted(w).getRGB(200, 100));
    }

    @Test
    void loadImageFileCachesMissesAndFallsBack() throws Exception {
        Path late = dir.resolve("late.png");
        // A miss is remembered: writing the file afterwards still gives null for the same path.
        assertNull(Welcome.loadImageFile(late.toString()));
        ImageIO.write(solid(4, 4, Color.BLUE), "png", late.toFile());
        assertNull(Welcome.loadImageFile(late.toString()));

        Path bad = Files.writeString(dir.resolve("bad.png"), "not an image");
        // A file that is not an image still yields an Image, but not a decoded BufferedImage.
        Image img = Welcome.loadImageFile(bad.toString());
        assertNotNull(img);
        assertFalse(img instanceof BufferedImage);
    }

    @Test
    void aboutWithoutImageShowsAtFallbackSize() {
        // The about window is built after the image path is set to a missing file, yet it still
        // shows, at 400x250, with its close button.
        System.setProperty("splash.image", dir.resolve("nope.gif").toString());
        Welcome about = new Welcome(null, true);
        about.setVisible(true);
        assertTrue(about.isShowing());
        assertEquals(new Dimension(400, 250), about.getSize());
        assertTrue(about.closeButton.isShowing());

        about.closeButton.dispatchEvent(new ActionEvent(about.closeButton, ActionEvent.ACTION_PERFORMED, "x"));
        assertFalse(about.isDisplayable());
    }
}
