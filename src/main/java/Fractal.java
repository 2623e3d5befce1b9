/*
 * Renders escape-time images of the iteration z -> z^exp + c, in either the Mandelbrot form (c
 * taken from the pixel) or the Julia form (z starts at the pixel, c fixed to C+Di), over a
 * rectangle of the complex plane. newfractal computes the base image fimg, and refresh copies fimg
 * into img, draws the overlays on top (selection box, orbit path, axes, cursor value, menu, Julia
 * preview) and hands img to the parent. Mouse and key events forwarded by Main change the
 * selection box, the view bounds, the zoom history and the toggles. initzoom must run before any
 * key or refresh call, because it creates history and the first fimg.
 */
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

class Fractal {
    private Main parent;
    private String type;
    private int width;
    private int height;

    /**
     * Raw corners of the selection box in pixels, as pressed and dragged; they may be in any
     * order.
     */
    private int b1x;
    private int b1y;
    private int b2x;
    private int b2y;
    /**
     * Selection box with sorted corners and a height forced to the screen aspect ratio; only these
     * are drawn and used for zooming.
     */
    private double fixed_b1x;
    private double fixed_b1y;
    private double fixed_b2x;
    private double fixed_b2y;
    private int cursorx;
    private int cursory;

    /**
     * Current view bounds: p1 is the top-left and p2 the bottom-right screen corner. The y values
     * grow downward like pixel rows, so the imaginary part of a point is the negated y.
     */
    private double p1y;
    private double p2y;
    private double p1x;
    private double p2x;

    /**
     * Starting view set by initzoom, also used as the fixed view of the Julia preview.
     */
    private double std_p1y;
    private double std_p2y;
    private double std_p1x;
    private double std_p2x;

    /**
     * Palette indexed by iteration count; fractalimg reads indices 0 to colordepth-1, so its
     * length must equal colordepth.
     */
    private int[] colors;
    private int colordepth = 256;
    private int textcolor;
    private String colormode = "b&w";

    /**
     * Stack of earlier view bounds, each stored as {p1x, p1y, p2x, p2y}; zoom pushes and the
     * history key pops.
     */
    private List<double[]> history;

    private int key_zoom = KeyEvent.VK_SPACE;
    private int key_historyback = KeyEvent.VK_F1;
    private int key_zoomreset = KeyEvent.VK_F9;
    private int key_show_path = KeyEvent.VK_F2;
    private int key_show_axes = KeyEvent.VK_F3;
    private int key_show_number = KeyEvent.VK_F4;
    private int key_show_menu = KeyEvent.VK_F5;
    private int key_show_julia = KeyEvent.VK_F8;
    private int key_increment_exp = KeyEvent.VK_F6;
    private int key_increment_colordepth = KeyEvent.VK_L;
    private int key_switch_colormode = KeyEvent.VK_C;

    private int exp = 2;
    private boolean show_path = false;
    private boolean show_axes = false;
    private boolean show_number = false;
    private boolean show_menu = true;
    private boolean show_julia = false;

    /**
     * Real (C) and imaginary (D) parts of the Julia constant.
     */
    private double C = 0;
    private double D = 0;

    /**
     * img is the composite shown on screen, rebuilt on every refresh; fimg is the plain render
     * without overlays.
     */
    private BufferedImage img;
    private BufferedImage fimg;

    Fractal(String type, int width, int height, Main parent) {
        this.parent = parent;
        this.width = width;
        this.height = height;
        this.type = type;
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        initcolors();
    }

    void newfractal() {
        fimg = fractalimg(type, width, height, p1x, p1y, p2x, p2y, C, D);
    }

    boolean isfractal(String t) {
        return type.equals(t);
    }

    void setCD(double c, double d) {
        C = c;
        D = d;
    }

    int getcolordepth() {
        return colordepth;
    }

    String getcolormode() {
        return colormode;
    }

    void setcolordepth(int depth) {
        colordepth = depth;
    }

    void setcolormode(String mode) {
        colormode = mode;
    }

    double cursorposcomplexC() {
        // Converts the cursor's pixel x to a real value in the current view; Main uses this and
        // the next method to seed the Julia constant.
        return jutil.map(cursorx, 0, width, p1x, p2x);
    }

    double cursorposcomplexD() {
        // Negated because view y grows downward while the imaginary part grows upward, matching d
        // = -(y*facy+addy) in fractalimg.
        return -jutil.map(cursory, 0, height, p1y, p2y);
    }

    int getexp() {
        return exp;
    }

    void setexp(int e) {
        exp = e;
    }

    BufferedImage getfimg() {
        return fimg;
    }

    String getname() {
        // Used by Main as part of the saved file name; only the Julia form includes its constant.
        return type + (isfractal("julia") ? "(c=" + C + (D < 0 ? "" : "+") + D + "i)" : "") +
                ",tl=" + p1x + (p1y < 0 ? "" : "+") + p1y + "i," +
                "br=" + p2x + (p2y < 0 ? "" : "+") + p2y + "i";
    }

    void keyPressed(KeyEvent e) {
        if(e.getKeyCode() == key_historyback) {
            // back
            if (history.size() > 0) {
                // Restores the most recently pushed bounds and drops that entry; with an empty
                // history the key does nothing.
                p1x = history.get(history.size() - 1)[0];
                p1y = history.get(history.size() - 1)[1];
                p2x = history.get(history.size() - 1)[2];
                p2y = history.get(history.size() - 1)[3];
                history.remove(history.size() - 1);
                newfractal();
            }
        } else if(e.getKeyCode() == key_zoomreset) {
            initzoom();
        } else if(e.getKeyCode() == key_zoom) {
            zoom();
        } else if(e.getKeyCode() == key_show_path) {
            show_path = !show_path;
        } else if(e.getKeyCode() == key_show_axes) {
            show_axes = !show_axes;
        } else if(e.getKeyCode() == key_show_number) {
            show_number = !show_number;
        } else if(e.getKeyCode() == key_show_menu) {
            show_menu = !show_menu;
        } else if(e.getKeyCode() == key_show_julia && type.equals("mandelbrot")) {
            show_julia = !show_julia;
        } else if(e.getKeyCode() == key_increment_colordepth) {
            // The palette grows by 256 per press; initcolors must run before newfractal because
            // fractalimg indexes colors up to colordepth-1.
            colordepth += 256;
            initcolors();
            newfractal();
        } else if(e.getKeyCode() == key_switch_colormode) {
            // Cycles random -> b&w -> b|w -> random; any other mode value also goes to random.
            if(colormode.equals("random")) colormode = "b&w";
            else if (colormode.equals("b&w")) colormode = "b|w";
            else colormode = "random";
            initcolors();
            newfractal();
        }
        // Checked outside the else-if chain; the exponent cycles 2, 3, 4, 5 and back to 2 (5 -> 6
        // -> 2) and can be changed only in the Mandelbrot form.
        if(e.getKeyCode() == key_increment_exp && type.equals("mandelbrot")) {
            exp++;
            if (exp > 5) exp = 2;
            newfractal();
            refresh();
        }
        refresh();
    }

    void mouseDragged(MouseEvent e) {
        // A left drag moves the second corner and reshapes the box; a right drag keeps the box's
        // size and centers it on the pointer.
        if(SwingUtilities.isLeftMouseButton(e)) {
            b2x = e.getX();
            b2y = e.getY();
            fixbox();
        } else if(SwingUtilities.isRightMouseButton(e)) {
            centerbox(e.getX(), e.getY());
        }
        cursorx = e.getX();
        cursory = e.getY();
        refresh();
    }

    void mouseMoved(MouseEvent e) {
        cursorx = e.getX();
        cursory = e.getY();
        refresh();
    }

    void mousePressed(MouseEvent e) {
        if(SwingUtilities.isLeftMouseButton(e)) {
            // Both corners start at the press point, so validbox stays false until the pointer is
            // dragged off that row and column.
            b1x = e.getX();
            b1y = e.getY();
            b2x = e.getX();
            b2y = e.getY();
        } else if(SwingUtilities.isRightMouseButton(e)) {
            centerbox(e.getX(), e.getY());
        }
        refresh();
    }

    void initcolors() {
        // Random walk starting from mid grey: each step picks red, green, blue or nothing (a == 3)
        // and moves it by +10 or -10, clamped to 0..255.
        if(colormode.equals("random")) {
            colors = new int[colordepth];
            int r = 127;
            int g = 127;
            int b = 127;
            colors[0] = jutil.color(r, g, b);
            for (int i = 1; i < colordepth; i++) {
                int a = (int) (Math.random() * 4);
                if (a == 0) {
                    r += ((int) (Math.random() * 2) * 2 - 1) * 10;
                } else if (a == 1) {
                    g += ((int) (Math.random() * 2) * 2 - 1) * 10;
                } else if (a == 2) {
                    b += ((int) (Math.random() * 2) * 2 - 1) * 10;
                }
                if (r < 0) r = 0;
                if (r > 255) r = 255;
                if (g < 0) g = 0;
                if (g > 255) g = 255;
                if (b < 0) b = 0;
                if (b > 255) b = 255;
                colors[i] = jutil.color(r, g, b);
            }
            // The last entry is the colour of points that reach the iteration cap in fractalimg;
            // here it is black.
            colors[colors.length - 1] = 0;
            textcolor = jutil.color(255, 255, 255);
        } else if(colormode.equals("b&w")) {
            colors = new int[colordepth];
            int k = 0;
            // Grey ramp that wraps every 256 entries, e.g. index 300 gives grey level 44.
            for(int i = 0; i < colordepth; i++) {
                colors[i] = jutil.color(k, k, k);
                k++;
                if(k > 255) k = 0;
            }
            textcolor = jutil.color(255, 0, 0);
        } else if(colormode.equals("b|w")) {
            colors = new int[colordepth];
            // Every count but the cap is black, so only points that never escape within
            // colordepth-1 steps are white.
            for(int i = 0; i < colordepth-1; i++) {
                colors[i] = jutil.color(0, 0, 0);
            }
            colors[colordepth - 1] = jutil.color(255, 255, 255);
            textcolor = jutil.color(255, 0, 0);
        }
    }

    void initzoom() {
        // Resetting the zoom also clears the history stack.
        history = new ArrayList<>();
        std_p1y = -2;
        std_p2y = 2;
        // The imaginary range is fixed at [-2, 2] and the real range is scaled to the aspect
        // ratio, e.g. 1080x720 gives 4/2*1080/720 = 3, so x runs from -3 to 3.
        std_p1x = -(std_p2y-std_p1y)/2*width/height;
        std_p2x = (std_p2y-std_p1y)/2*width/height;
        p1x = std_p1x;
        p2x = std_p2x;
        p1y = std_p1y;
        p2y = std_p2y;
        newfractal();
        refresh();
    }
    
    /**
     * Keeps the current box size but centers it on (X, Y); half-extents are truncated, so a
     * 101-pixel width becomes 100.
     */
    private void centerbox(int X, int Y) {
        fixbox();
        int x = (int)((fixed_b2x-fixed_b1x)/2);
        int y = (int)((fixed_b2y-fixed_b1y)/2);
        fixed_b1x = X-x;
        fixed_b1y = Y-y;
        fixed_b2x = X+x;
        fixed_b2y = Y+y;
    }

    private void fixbox() {
        fixed_b1x = b1x;
        fixed_b1y = b1y;
        fixed_b2x = b2x;
        fixed_b2y = b2y;
        // Sorts the corners so fixed_b1 is the top-left one, whichever way the drag went.
        if(fixed_b1x > fixed_b2x) {
            double t = fixed_b1x;
            fixed_b1x = fixed_b2x;
            fixed_b2x = t;
        } if(fixed_b1y > fixed_b2y) {
            double t = fixed_b1y;
            fixed_b1y = fixed_b2y;
            fixed_b2y = t;
        }
        // The bottom edge is recomputed from the box width so the box keeps the screen aspect
        // ratio, e.g. a 300-pixel-wide box on 1080x720 becomes 200 tall; the dragged y only
        // decides where the top is.
        fixed_b2y = fixed_b1y + (int)((fixed_b2x - fixed_b1x)*height/width);
    }

    private boolean validbox() {
        // Tests the raw corners, so a click without a drag gives no box.
        return b1x != b2x && b1y != b2y;
    }

    private void zoom() {
        if(validbox()) {
            // Pushes the current bounds first so the history key can return to them.
            history.add(new double[]{p1x, p1y, p2x, p2y});
            // Each box corner becomes a fraction of the screen and is then interpolated into the
            // view, e.g. view x -3..3 and box x 540..810 on width 1080 give fractions 0.5 and
            // 0.75, so the new x range is 0..1.5.
            double _1x = fixed_b1x/width;
            double _1y = fixed_b1y/height;
            double _2x = fixed_b2x/width;
            double _2y = fixed_b2y/height;
            double x = p2x-p1x;
            double y = p2y-p1y;
            _1x = _1x*x+p1x;
            _1y = _1y*y+p1y;
            _2x = _2x*x+p1x;
            _2y = _2y*y+p1y;
            p1x = _1x;
            p1y = _1y;
            p2x = _2x;
            p2y = _2y;
            newfractal();
        }
    }

    void refresh() {
        Graphics2D g = img.createGraphics();
        g.setColor(jutil.color(textcolor));
        // Starting from fimg each time keeps overlays from building up over earlier frames.
        g.drawImage(fimg, null, 0, 0);
        if(show_julia && type.equals("mandelbrot")) {
            // A thumbnail one tenth of the screen size, drawn at the cursor, showing the Julia set
            // whose constant is the cursor's complex value over the fixed starting view.
            g.drawImage(
                    juliaimg(
                            jutil.map(cursorx, 0, width, p1x, p2x),
                            -jutil.map(cursory, 0, height, p1y, p2y),
                            (int)(width*.1), (int)(height*.1),
                            std_p1x, std_p1y, std_p2x, std_p2y), null, cursorx, cursory);
        }
        if(validbox()) {
            g.setStroke(new BasicStroke());
            g.drawLine((int)fixed_b1x, (int)fixed_b1y, (int)fixed_b2x, (int)fixed_b1y);
            g.drawLine((int)fixed_b1x, (int)fixed_b1y, (int)fixed_b1x, (int)fixed_b2y);
            g.drawLine((int)fixed_b2x, (int)fixed_b2y, (int)fixed_b2x, (int)fixed_b1y);
            g.drawLine((int)fixed_b2x, (int)fixed_b2y, (int)fixed_b1x, (int)fixed_b2y);
        }
        // Orbit of the cursor point: in the Mandelbrot form z starts at 0 with c at the cursor; in
        // the Julia form z starts at the cursor with c = C+Di.
        double a = jutil.map(cursorx, 0, width, p1x, p2x);
        double b = -jutil.map(cursory, 0, height, p1y, p2y);
        double c = jutil.map(cursorx, 0, width, p1x, p2x);
        double d = -jutil.map(cursory, 0, height, p1y, p2y);
        int lx = cursorx;
        int ly = cursory;
        int i = 0;
        if(type.equals("mandelbrot")) {
            a = 0; b = 0;
        } else {
            c = C; d = D;
        }
        double asqr = a*a;
        double bsqr = b*b;
        // Same escape rule and formulas as fractalimg, but capped at 255 steps whatever the colour
        // depth, so i ends at 255 only for points counted as inside.
        while(asqr+bsqr <= 4) {
            if(exp == 2) {
                b = 2 * a * b + d;
                a = asqr - bsqr + c;
            } else if(exp == 3) {
                b = 3*asqr*b-bsqr*b+d;
                a = asqr*a-3*a*bsqr+c;
            } else if(exp == 4) {
                b = 4*asqr*a*b-4*a*bsqr*b+d;
                a = asqr*asqr-6*asqr*bsqr+bsqr*bsqr+c;
            } else if(exp == 5) {
                b = 5*asqr*asqr*b-10*asqr*bsqr*b+bsqr*bsqr*b+d;
                a = asqr*asqr*a-10*asqr*a*bsqr+5*a*bsqr*bsqr+c;
            }
            asqr = a*a;
            bsqr = b*b;
            if(show_path) {
                // Each new iterate is mapped back to pixels and joined to the previous one,
                // drawing the orbit starting from the cursor.
                int px = (int)jutil.map(a, p1x, p2x, 0, width);
                int py = (int)jutil.map(-b, p1y, p2y, 0, height);
                g.drawLine(lx, ly, px, py);
                lx = px;
                ly = py;
            }
            i++;
            if(i > 254) break;
        }
        if(show_axes) {
            // Real and imaginary axes spanning -10..10, plus short ticks at -2 and 2 on the real
            // axis.
            g.drawLine(jutil.mapint(0, p1x, p2x, 0, width), jutil.mapint(10, p1y, p2y, 0, height),
                    jutil.mapint(0, p1x, p2x, 0, width), (int)jutil.map(-10, p1y, p2y, 0, height));
            g.drawLine(jutil.mapint(10, p1x, p2x, 0, width), jutil.mapint(0, p1y, p2y, 0, height),
                    jutil.mapint(-10, p1x, p2x, 0, width), (int)jutil.map(0, p1y, p2y, 0, height));
            g.drawLine(jutil.mapint(-2, p1x, p2x, 0, width), jutil.mapint(.01, p1y, p2y, 0, height),
                    jutil.mapint(-2, p1x, p2x, 0, width), (int)jutil.map(-.01, p1y, p2y, 0, height));
            g.drawLine(jutil.mapint(2, p1x, p2x, 0, width), jutil.mapint(.01, p1y, p2y, 0, height),
                    jutil.mapint(2, p1x, p2x, 0, width), (int)jutil.map(-.01, p1y, p2y, 0, height));
        }

        if(show_number) {
            // Shows c + di, which is the cursor value in the Mandelbrot form but the fixed Julia
            // constant in the Julia form.
            g.drawString(c+(d<0?" - ":" + ")+(d<0?-d:d)+"i"+(i<255 ? " (outside)" : " (inside)"), cursorx+10, cursory-5);
        }

        if(show_menu) {
            String[] strs;
            if(isfractal("mandelbrot")) {
                strs = new String[]{
                        "f_c(z) = z^" + exp + " + c; " + type,
                        "tl = " + p1x + (p1y < 0 ? "" : "+") + p1y + "i",
                        "br = " + p2x + (p2y < 0 ? "" : "+") + p2y + "i",
                        "", "decrement history length [" + KeyEvent.getKeyText(key_historyback) + " back]: " + history.size(),
                        "show path [" + KeyEvent.getKeyText(key_show_path) + "]: " + show_path,
                        "show axes [" + KeyEvent.getKeyText(key_show_axes) + "]: " + show_axes,
                        "show number [" + KeyEvent.getKeyText(key_show_number) + "]: " + show_number,
                        "show menu [" + KeyEvent.getKeyText(key_show_menu) + "]",
                        "", "increment exponent [" + KeyEvent.getKeyText(key_increment_exp) + "]: " + exp,
                        "switch fractal [" + KeyEvent.getKeyText(parent.key_switch) + "]: " + type,
                        "show julia [" + KeyEvent.getKeyText(key_show_julia) + "]: " + show_julia,
                        "increment color depth [" + KeyEvent.getKeyText(key_increment_colordepth) + "]: " + colordepth,
                        "switch color mode [" + KeyEvent.getKeyText(key_switch_colormode) + "]: " + colormode,
                        "", "save image [" + KeyEvent.getKeyText(parent.key_save) + "]",
                        "zoom reset [" + KeyEvent.getKeyText(key_zoomreset) + "]",
                        "swap fullscreen [" + KeyEvent.getKeyText(parent.key_fullscreen) + "/" + KeyEvent.getKeyText(parent.key_fullscreen2) + "], resolution (" + width + "x" + height + ")",
                        "", "quit [" + KeyEvent.getKeyText(parent.key_quit) + "]"
                };
            } else {
                // The exponent and Julia-preview lines are replaced by "//" because those keys act
                // only in the Mandelbrot form.
                strs = new String[]{
                        "f_c(z) = z^" + exp + " + c; " + type + "; c = " + C + (D < 0 ? "" : "+") + D + "i",
                        "tl = " + p1x + (p1y<0?"":"+") + p1y + "i",
                        "br = " + p2x + (p2y<0?"":"+") + p2y + "i",
                        "", "decrement history length [" + KeyEvent.getKeyText(key_historyback) + " back]: " + history.size(),
                        "show path [" + KeyEvent.getKeyText(key_show_path) + "]: " + show_path,
                        "show axes [" + KeyEvent.getKeyText(key_show_axes) + "]: " + show_axes,
                        "show number [" + KeyEvent.getKeyText(key_show_number) + "]: " + show_number,
                        "show menu [" + KeyEvent.getKeyText(key_show_menu) + "]",
                        "", "//",
                        "switch fractal [" + KeyEvent.getKeyText(parent.key_switch) + "]: " + type,
                        "//",
                        "increment color depth [" + KeyEvent.getKeyText(key_increment_colordepth) + "]: " + colordepth,
                        "switch color mode [" + KeyEvent.getKeyText(key_switch_colormode) + "]: " + colormode,
                        "", "save image [" + KeyEvent.getKeyText(parent.key_save) + "]",
                        "zoom reset [" + KeyEvent.getKeyText(key_zoomreset) + "]",
                        "swap fullscreen [" + KeyEvent.getKeyText(parent.key_fullscreen) + "/" + KeyEvent.getKeyText(parent.key_fullscreen2) + "], resolution (" + width + "x" + height + ")",
                        "", "quit [" + KeyEvent.getKeyText(parent.key_quit) + "]"
                };
            }
            jutil.textblock(g, strs);
        }

        // img is reused by every refresh, so the parent receives the same image object each time.
        g.dispose();
        parent.refresh(img);
    }

    /**
     * The parameters shadow the fields of the same names; the preview's size and bounds are passed
     * through unchanged.
     */
    private BufferedImage juliaimg(double C, double D, int width, int height, double p1x, double p1y, double p2x, double p2y) {
        return fractalimg("julia", width, height, p1x, p1y, p2x, p2y, C, D);
    }

    private BufferedImage fractalimg(String type, int width, int height, double p1x, double p1y, double p2x, double p2y, double C, double D) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Size of one pixel in plane units; pixel (x, y) maps to x*facx+p1x and -(y*facy+p1y).
        double facx = (p2x-p1x)/width;
        double facy = (p2y-p1y)/height;
        double addx = p1x;
        double addy = p1y;
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                int i = 0;
                // Starting at -1 leaves the first step from z = 0 (which only sets z = c)
                // uncounted, so a c with |c| > 2 gets colors[0].
                if(type.equals("mandelbrot")) i--;
                double a = 0;
                double b = 0;
                double c = C;
                double d = D;
                if(type.equals("mandelbrot")) {
                    c = x*facx+addx;
                    d = -(y*facy+addy);
                } else if(type.equals("julia")) {
                    a = x*facx+addx;
                    b = -(y*facy+addy);
                }
                double asqr = a*a;
                double bsqr = b*b;
                // Escapes once |z|^2 exceeds 4; the loop also reads the exp and colors fields
                // rather than parameters.
                while(asqr+bsqr <= 4) {
                    if(exp == 2) {
                        // b is updated first because it still needs the old a; a's update reads
                        // only the cached squares and its own old value.
                        b = 2 * a * b + d;
                        a = asqr - bsqr + c;
                    } else if(exp == 3) {
                        b = 3*asqr*b-bsqr*b+d;
                        a = asqr*a-3*a*bsqr+c;
                    } else if(exp == 4) {
                        b = 4*asqr*a*b-4*a*bsqr*b+d;
                        a = asqr*asqr-6*asqr*bsqr+bsqr*bsqr+c;
                    } else if(exp == 5) {
                        b = 5*asqr*asqr*b-10*asqr*bsqr*b+bsqr*bsqr*b+d;
                        a = asqr*asqr*a-10*asqr*a*bsqr+5*a*bsqr*bsqr+c;
                    }
                    asqr = a*a;
                    bsqr = b*b;
                    i++;
                    // Capping at colordepth-1 keeps i a valid palette index and gives non-escaping
                    // points the last entry.
                    if(i >= colordepth-1) break;
                }
                img.setRGB(x, y, colors[i]);
            }
        }
        return img;
    }
}
