package widgets;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A title strip across the top of a dialog: white bold text on a band shading from the banner
 * color to a lighter tone.
 */
public final class ColorBanner extends JLabel {

	private static final long serialVersionUID = 1L;

	private Color bannerColor = Color.gray;

	public ColorBanner() {
		setForeground(Color.white);
		setFont(getFont().deriveFont(Font.BOLD));
		setOpaque(false);
	}

	public final void setBannerColor(Color color) {
		bannerColor = color;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(new GradientPaint(0, 0, bannerColor, getWidth(), 0, bannerColor.brighter()));
		g2.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
