/*
 * Checks the fractal viewer through its key and mouse bindings by reading the picture pixel by
 * pixel. Every check assumes the starting view: the set drawn white, 4 units high and centred on
 * 0, with a red menu. Each test starts the program on the event thread and disposes every frame
 * afterwards, so frame() sees exactly one showing window. px and py turn complex numbers into
 * pixels of that view, and inside reads one pixel on the real axis. key and mouse build events and
 * pass them straight to the listeners on the frame and its content pane.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Starts the program as Main does, hands real events to its own listeners and reads the picture its JLabel shows.
class MainTest {
    /**
     * The colours are 24-bit RGB with no alpha, so every pixel read is masked with 0xFFFFFF before
     * it is compared with them.
     */
    static final int WHITE = 0xFFFFFF;
    static final int RED = 0xFF0000;
    static final int LEFT = MouseEvent.BUTTON1;
    static final int RIGHT = MouseEvent.BUTTON3;

    @BeforeEach
    void start() throws Exception {
        // invokeAndWait makes sure the window exists and has drawn its picture before the test
        // reads it.
        SwingUtilities.invokeAndWait(() -> Main.main(new String[0]));
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposing every frame, not only the one found by frame(), keeps a window left over
            // from one test from counting as showing in the next.
            for(Frame f : Frame.getFrames()) f.dispose();
        });
    }

    /**
     * Returns null when no frame is showing, which the quit test relies on, and fails the test if
     * more than one is showing.
     */
    JFrame frame() {
        JFrame shown = null;
        for(Frame f : Frame.getFrames()) {
            if(f.isShowing()) {
                assertNull(shown, "one window at a time");
                shown = (JFrame)f;
            }
        }
        return shown;
    }

    BufferedImage picture() {
        // The picture is read again on each call, so it reflects the latest event; the casts
        // assume the content pane's first component is a JLabel whose ImageIcon holds a
        // BufferedImage.
        return (BufferedImage)((ImageIcon)((JLabel)frame().getContentPane().getComponent(0)).getIcon()).getImage();
    }

    int[] pixels() {
        BufferedImage p = picture();
        // Pixels come row by row, so pixel (x, y) sits at index y * width + x, with alpha in the
        // top byte.
        return p.getRGB(0, 0, p.getWidth(), p.getHeight(), null, 0, p.getWidth());
    }

    int rgb(int x, int y) {
        return picture().getRGB(x, y) & 0xFFFFFF;
    }

    // pixel of the number re + im*i in the starting view, 4 units high
    int px(double re) {
        // With a 1920x1080 picture, re = -1 gives 960 - 1080/4 = 690.
        return (int)(picture().getWidth() / 2 + re * picture().getHeight() / 4);
    }

    int py(double im) {
        return (int)(picture().getHeight() / 2 - im * picture().getHeight() / 4);
    }

    boolean inside(double re) {
        // Only points on the real axis are tested, so inside(0.3) asks whether 0.3+0i is drawn
        // white.
        return rgb(px(re), py(0)) == WHITE;
    }

    int count(BufferedImage img, int colour) {
        int n = 0;
        for(int p : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) {
            if((p & 0xFFFFFF) == colour) n++;
        }
        return n;
    }

    void key(int code) throws Exception {
        JFrame f = frame();
        SwingUtilities.invokeAndWait(() -> {
            // The listeners are called directly on the event thread instead of the event being
            // posted, so the frame needs no focus and each listener has returned before key()
            // does.
            KeyEvent e = new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
            for(KeyListener l : f.getKeyListeners()) l.keyPressed(e);
        });
    }

    void mouse(int id, int button, int x, int y) throws Exception {
        Container pane = frame().getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            // Presses and drags carry the held button's mask; moves carry none.
            int held = button == MouseEvent.NOBUTTON ? 0 : InputEvent.getMaskForButton(button);
            MouseEvent e = new MouseEvent(pane, id, 0, held, x, y, 1, false, button);
            // Only press, drag and move are dispatched; no release or click is ever sent.
            for(MouseListener l : pane.getMouseListeners()) if(id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
            for(MouseMotionListener l : pane.getMouseMotionListeners()) {
                if(id == MouseEvent.MOUSE_DRAGGED) l.mouseDragged(e);
                if(id == MouseEvent.MOUSE_MOVED) l.mouseMoved(e);
            }
        });
    }

    @Test
    void startshowsthemandelbrotsetfullscreenwithitsmenu() {
        JFrame f = frame();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertTrue(f.isUndecorated());
        assertEquals(new Point(0, 0), f.getLocation());
        assertEquals(screen, f.getSize());
        assertEquals(screen.width, picture().getWidth());
        // 0 and -1 lie in the set and 0.3 does not, which confirms both the view and the white
        // colouring.
        assertTrue(inside(0) && inside(-1) && !inside(0.3));
        assertEquals(0, rgb(screen.width - 1, screen.height - 1));
        assertTrue(count(picture(), RED) > 0, "the menu");
    }

    @Test
    void boxmovezoombackreset() throws Exception {
        // s = h/40 pixels is 0.1 units in the starting view, so the box spans -0.1-0.1i to
        // 0.1+0.1i, well inside the set.
        int w = picture().getWidth(), h = picture().getHeight(), s = h / 40;
        mouse(MouseEvent.MOUSE_PRESSED, LEFT, w / 2 - s, h / 2 - s);
        mouse(MouseEvent.MOUSE_DRAGGED, LEFT, w / 2 + s, h / 2 + s);
        assertEquals(RED, rgb(w / 2, h / 2 - s), "the box's top edge");
        key(KeyEvent.VK_SPACE);
        assertEquals(WHITE, rgb(w - 1, h - 1), "the box lies inside the set");
        // The second zoom goes into the first box's view; one F1 returns to the first zoom, which
        // is still all white, and the next returns to the start.
        key(KeyEvent.VK_SPACE);
        key(KeyEvent.VK_F1);
        assertEquals(WHITE, rgb(w - 1, h - 1), "one step back");
        key(KeyEvent.VK_F1);
        assertEquals(0, rgb(w - 1, h - 1), "the start");

        // A right drag from 2+0i to 2+0.5i shifts the box by that offset instead of drawing a new
        // one.
        mouse(MouseEvent.MOUSE_PRESSED, RIGHT, px(2), py(0));
        mouse(MouseEvent.MOUSE_DRAGGED, RIGHT, px(2), py(0.5));
        assertNotEquals(RED, rgb(w / 2, h / 2 - s), "the box has moved");
        key(KeyEvent.VK_SPACE);
        assertNotEquals(WHITE, rgb(w / 2, h / 2), "zoomed around 2+0.5i, outside the set");
        key(KeyEvent.VK_SPACE);
        // F9 resets the view; the F1 after it must change nothing, because the reset leaves no
        // history.
        key(KeyEvent.VK_F9);
        key(KeyEvent.VK_F1);
        assertTrue(inside(0) && !inside(0.3), "reset, with no history left");
    }

    @Test
    void overlayspathaxesnumbermenu() throws Exception {
        int w = picture().getWidth(), h = picture().getHeight();
        // With the menu hidden, red can only come from the overlays switched on below.
        key(KeyEvent.VK_F5);
        assertEquals(0, count(picture(), RED), "menu hidden");
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, px(-0.12), py(0.75));
        key(KeyEvent.VK_F2);
        // A one-pixel-wide strip at re = -0.6 over the top half must hold red, where the orbit
        // crosses it.
        assertTrue(count(picture().getSubimage(px(-0.6), 0, 1, h / 2), RED) > 0, "the orbit of -0.12+0.75i reaches -0.66+0.56i");
        // Counting red over the whole picture and over its top half plus 3 rows must agree, so no
        // red lies lower.
        assertEquals(count(picture(), RED), count(picture().getSubimage(0, 0, w, h / 2 + 3), RED), "and stays above the axis");
        key(KeyEvent.VK_F2);
        assertEquals(0, count(picture(), RED));
        key(KeyEvent.VK_F3);
        // Red at (w/2, h/8) and (w/8, h/2) lies on the two axes through the centre.
        assertEquals(RED, rgb(w / 2, h / 8));
        assertEquals(RED, rgb(w / 8, h / 2));
        key(KeyEvent.VK_F3);
        key(KeyEvent.VK_F4);
        assertNumber(px(-0.12), py(0.75), " (inside)");
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, px(1), py(0.5));
        assertNumber(px(1), py(0.5), " (outside)");
        key(KeyEvent.VK_F4);
        key(KeyEvent.VK_F5);
        assertTrue(count(picture(), RED) > 0, "menu shown");
    }

    // the picture's red is exactly the cursor's number as the menu's font draws it
    void assertNumber(int x, int y, String where) {
        int w = picture().getWidth(), h = picture().getHeight();
        // The pixel is mapped back to a complex number the way the starting view lays it out: x
        // across -2w/h to 2w/h, and y flipped so that up is positive imaginary.
        double c = jutil.map(x, 0, w, -2.0 * w / h, 2.0 * w / h);
        double d = -jutil.map(y, 0, h, -2, 2);
        BufferedImage expected = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = expected.createGraphics();
        g.setColor(Color.RED);
        // A negative imaginary part is written as " - " followed by its absolute value; the text
        // sits 10 pixels right of and 5 above the cursor.
        g.drawString(c + (d < 0 ? " - " : " + ") + (d < 0 ? -d : d) + "i" + where, x + 10, y - 5);
        g.dispose();
        int[] e = expected.getRGB(0, 0, w, h, null, 0, w);
        int[] p = pixels();
        for(int i = 0; i < p.length; i++) {
            // TYPE_INT_RGB reads back as opaque, so a red pixel in the expected image is exactly
            // 0xFFFF0000; any pixel where the two images disagree on red fails.
            if((e[i] == 0xFFFF0000) != ((p[i] & 0xFFFFFF) == RED)) fail("pixel " + i % w + "," + i / w + where);
        }
    }

    @Test
    void exponentrunsfrom2to5andwraps() throws Exception {
        String seen = "";
        for(int n = 0; n < 5; n++) {
            // Each pair records whether -1 and 0.3 are inside before each F6 press; the fifth pair
            // shows the exponent wrapped back to 2.
            seen += (inside(-1) ? "I" : "O") + (inside(0.3) ? "I" : "O") + " ";
            key(KeyEvent.VK_F6);
        }
        assertEquals("IO OI II OI IO ", seen, "-1 and 0.3 in z^2, z^3, z^4, z^5, z^2");
    }

    @Test
    void switchtojuliaatthecursorandback() throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, px(-1), py(0));
        // F7 builds the Julia set for the number under the cursor, here c = -1.
        key(KeyEvent.VK_F7);
        assertTrue(inside(1.1) && inside(0.3), "the Julia set of c = -1");
        key(KeyEvent.VK_F7);
        assertTrue(inside(-1) && !inside(0.3), "the Mandelbrot set");
    }

    @Test
    void juliapreviewatthecursor() throws Exception {
        int x = px(-1), y = py(0);
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, x, y);
        key(KeyEvent.VK_F8);
        int w = picture().getWidth(), h = picture().getHeight();
        assertEquals(0, rgb(x, y), "the preview's corner lies outside the Julia set");
        // The preview is 10% of the picture in each direction with its top-left corner at the
        // cursor, so this pixel is its centre.
        assertEquals(WHITE, rgb(x + (int)(w * .1) / 2, y + (int)(h * .1) / 2), "its centre, 0, inside it");
        key(KeyEvent.VK_F8);
        assertEquals(WHITE, rgb(x, y));
    }

    @Test
    void colordepthtellsmoreescapesfromtheset() throws Exception {
        int before = count(picture(), WHITE);
        key(KeyEvent.VK_L);
        int after = count(picture(), WHITE);
        // After L, fewer pixels count as white, while 0 stays inside.
        assertTrue(after < before, after + " < " + before);
        assertTrue(inside(0));
    }

    @Test
    void colormodescycle() throws Exception {
        int grey = rgb(px(0.3), py(0));
        // A grey has equal red, green and blue, so it is a multiple of 0x10101; 0x808080 = 0x80 *
        // 0x10101.
        assertTrue(inside(0) && grey != 0 && grey % 0x10101 == 0, "b&w");
        key(KeyEvent.VK_C);
        assertTrue(inside(0) && rgb(px(0.3), py(0)) == 0, "b|w");
        key(KeyEvent.VK_C);
        assertEquals(0, rgb(px(0), py(0)), "random: the set is black");
        assertEquals(0, count(picture(), RED), "random: the menu is white");
        key(KeyEvent.VK_C);
        // Three presses bring back the first mode, with the same grey at 0.3.
        assertTrue(inside(0) && rgb(px(0.3), py(0)) == grey, "b&w again");
    }

    @Test
    void savewritesthepicturetoimgnamedaftertheview() throws Exception {
        int w = picture().getWidth(), h = picture().getHeight();
        File dir = new File("img");
        // The file's index is the number of files already in img, and 0 when the folder does not
        // yet exist.
        int n = dir.exists() ? dir.listFiles().length : 0;
        key(KeyEvent.VK_Q);
        // The name holds the view's top-left and bottom-right corners, which for the starting view
        // are ±2w/h on the real axis and ±2 on the imaginary axis.
        File f = new File(dir, "img" + n + " [mandelbrot,tl=" + -2.0 * w / h + "-2.0i,br=" + 2.0 * w / h + "+2.0i].png");
        assertTrue(f.exists(), f.getName());
        BufferedImage saved = ImageIO.read(f);
        assertEquals(w, saved.getWidth());
        assertEquals(WHITE, saved.getRGB(px(0), py(0)) & 0xFFFFFF);
        assertEquals(0, count(saved, RED), "the fractal alone, no menu");
        key(KeyEvent.VK_Q);
        assertTrue(f.delete());
        key(KeyEvent.VK_Q);
        // After deleting file n, two files remain added; if the third save took the file count as
        // its index, it would overwrite file n+1 and leave only n+1.
        assertEquals(n + 2, dir.listFiles().length, "a save after a deletion overwrites no picture");
    }

    @Test
    void fullscreenandwindow() throws Exception {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        key(KeyEvent.VK_F11);
        assertFalse(frame().isUndecorated());
        assertEquals(new Dimension(1080, 720), frame().getContentPane().getSize());
        // The 1080x720 window is centred on the screen.
        assertEquals(new Point((screen.width - 1080) / 2, (screen.height - 720) / 2), frame().getLocation());
        assertEquals(1080, picture().getWidth());
        key(KeyEvent.VK_F);
        assertTrue(frame().isUndecorated());
        assertEquals(new Point(0, 0), frame().getLocation());
        assertEquals(screen, frame().getSize());
    }

    @Test
    void quit() throws Exception {
        JFrame f = frame();
        key(KeyEvent.VK_F12);
        assertFalse(f.isDisplayable());
        assertNull(frame());
    }

    @Test
    void zoomneedsaboxandbackneedshistory() throws Exception {
        // F1 with no history, and a press with no drag followed by Space, must each leave every
        // pixel unchanged.
        int[] start = pixels();
        key(KeyEvent.VK_F1);
        mouse(MouseEvent.MOUSE_PRESSED, LEFT, px(0), py(0));
        key(KeyEvent.VK_SPACE);
        assertArrayEquals(start, pixels());
    }

    @Test
    void juliahasnoexponentnorpreview() throws Exception {
        key(KeyEvent.VK_F7);
        int[] julia = pixels();
        // Neither F6 nor F8 may change a Julia picture.
        key(KeyEvent.VK_F6);
        key(KeyEvent.VK_F8);
        assertArrayEquals(julia, pixels());
    }
}
