/*
 * Builds the window and keeps one Mandelbrot and one Julia Fractal, forwarding keys and mouse
 * events to the active one and showing the image each Fractal pushes back through refresh.
 * Switching copies the exponent and colour settings across, and seeds the Julia constant from the
 * Mandelbrot cursor. Toggling full screen rebuilds the frame and both Fractal objects, so views
 * and history start over. Saving writes the active Fractal's plain render, without overlays, as a
 * PNG.
 */
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.event.MouseInputAdapter;

public class Main {
    private String title = "Mandelbrot Set";

    private int width;
    private int height;
    private boolean fullscreen = true;

    private JFrame frame;

    int key_quit = KeyEvent.VK_F12;
    int key_switch = KeyEvent.VK_F7;
    int key_fullscreen = KeyEvent.VK_F11;
    int key_fullscreen2 = KeyEvent.VK_F;
    int key_save = KeyEvent.VK_Q;

    private ImageIcon canvas;
    private JLabel label;

    private Fractal fractal_mandelbrot;
    private Fractal fractal_julia;
    private Fractal[] fractals;

    private int fractalid;

    /**
     * Called by Fractal.refresh after each redraw.
     */
    void refresh(BufferedImage img) {
        canvas.setImage(img);
        frame.repaint();
    }

    private void save() {
        String path = "./img/";
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdir();
        }
        try {
            String name;
            // The numbering starts at the number of files already in the folder and counts up
            // until the name is unused, e.g. three files try img3 first; a failed write is
            // ignored.
            int n = dir.listFiles().length;
            do {
                name = path + "img" + n++ + " [" + fractal().getname() + "].png";
            } while(new File(name).exists());
            ImageIO.write(fractal().getfimg(), "PNG", new File(name));
        } catch(IOException e) {
        }
    }

    private Fractal fractal() {
        return fractals[fractalid];
    }

    private void restart() {
        // A new frame is built each time because setUndecorated may only be called while the frame
        // is not displayable.
        frame.dispose();

        if(!fullscreen) {
            width = 1080;
            height = 720;
        } else {
            width = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
            height = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        }

        frame = new JFrame(title);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.setSize(width, height);
        if(!fullscreen) {
            frame.setUndecorated(false);
            frame.setLocationRelativeTo(null);
        } else {
            frame.setUndecorated(true);
            frame.setLocation(0, 0);
        }
        canvas = new ImageIcon();
        label = new JLabel(canvas);
        frame.getContentPane().add(label);

        fractal_mandelbrot = new Fractal("mandelbrot", width, height, this);
        fractal_julia = new Fractal("julia", width, height, this);
        fractals = new Fractal[]{fractal_mandelbrot, fractal_julia};
        fractalid = 0;
        // Only the Mandelbrot view is set up here; the Julia one gets its view and constant when
        // it is first switched to.
        fractal().initzoom();

        initlisteners();

        frame.setVisible(true);
        // pack after showing resizes the frame to the label, whose size comes from the pushed
        // image.
        frame.pack();
    }

    private Main() {
        // restart disposes the current frame first, so one must exist before the first call.
        frame = new JFrame(title);
        restart();
    }

    private void initlisteners() {
        frame.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == key_quit) {
                    frame.dispose();
                } else if(e.getKeyCode() == key_switch) {
                    // The old Fractal is kept so its settings can be copied after fractalid moves
                    // on.
                    Fractal f = fractal();
                    fractalid = (fractalid + 1) % fractals.length;
                    fractal().setexp(f.getexp());
                    fractal().setcolordepth(f.getcolordepth());
                    fractal().setcolormode(f.getcolormode());
                    fractal().initcolors();
                    // The Julia form gets the constant under the Mandelbrot cursor and a fresh
                    // view; the Mandelbrot form keeps its view and is only re-rendered with the
                    // copied settings.
                    if(fractal().isfractal("julia")) {
                        fractal().setCD(f.cursorposcomplexC(), f.cursorposcomplexD());
                        fractal().initzoom();
                    } else {
                        fractal().newfractal();
                        fractal().refresh();
                    }
                } else if(e.getKeyCode() == key_fullscreen || e.getKeyCode() == key_fullscreen2) {
                    fullscreen = !fullscreen;
                    restart();
                } else if(e.getKeyCode() == key_save) {
                    Main.this.save();
                } else {
                    // Any other key goes to the active Fractal.
                    fractal().keyPressed(e);
                }
            }
        });

        // Mouse events are read from the content pane, so their coordinates are in image pixels.
        frame.getContentPane().addMouseMotionListener(new MouseInputAdapter() {
            public void mouseDragged(MouseEvent e) {
                fractal().mouseDragged(e);
            }

            public void mouseMoved(MouseEvent e) {
                fractal().mouseMoved(e);
            }
        });

        frame.getContentPane().addMouseListener(new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                fractal().mousePressed(e);
            }
        });
    }

    public static void main(String[] args) {
        new Main();
    }
}
