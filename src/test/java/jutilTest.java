/*
 * Checks that jutil maps a value linearly from one range onto another and packs and unpacks RGB
 * colours.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class jutilTest {
    @Test
    void mapandmapint() {
        // 300 lies halfway from 200 to 400, so it lands halfway along the reversed range from 1 to
        // 0.
        assertEquals(0.5, jutil.map(300, 200, 400, 1, 0), "onto a reversed range");
        assertEquals(2, jutil.mapint(2.9, 0, 10, 0, 10), "truncated");
    }

    @Test
    void colorpacksandunpacks() {
        assertEquals(0x123456, jutil.color(0x12, 0x34, 0x56));
        // Packing and then unpacking must return the same three channels.
        assertEquals(new Color(0xFE, 0x01, 0x80), jutil.color(jutil.color(0xFE, 0x01, 0x80)));
    }
}
