import java.awt.Color;
import java.awt.Graphics2D;

class jutil{
	// Linearly remaps x from the range [a,b] to the range [c,d]
	static double map(double x, double a, double b, double c, double d){
		return c+(d-c)*((x-a)/(b-a));
	}
	static int mapint(double x, double a, double b, double c, double d){
		// The cast truncates toward zero, so 2.9 gives 2 and -0.9 gives 0.
		return (int)(c+(d-c)*((x-a)/(b-a)));
	}
	// Packs RGB components into a single 0xRRGGBB int
	static int color(int r, int g, int b){
		return r<<16|g<<8|b;
	}
	// Unpacks a 0xRRGGBB int into a Color
	static Color color(int c){
		// c must lie within 0..0xFFFFFF, otherwise r falls outside 0..255 and Color throws.
		int r=c>>16;
		int g=(c-(r<<16))>>8;
		int b=c-(r<<16)-(g<<8);
		return new Color(r,g,b);
	}
	// Draws each string on its own line, 20px apart
	static void textblock(Graphics2D g, String[] strs){
		for(int s=0;s<strs.length;s++){
			g.drawString(strs[s],5,15+20*s);
		}
	}
}
