package com.velronia.ui.widgets;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;

public final class GradientLabel extends JLabel
{
	private Color startColor = new Color(0,0,128);
	/**
	 * Taken once from the look-and-feel background at construction. A later setBackground does not
	 * change the gradient.
	 */
	private Color endColor = this.getBackground(); 
  
  /**
    Default constructor
   */
  public GradientLabel()
  {
    super();
    setForeground(Color.WHITE);
    setVerticalTextPosition(JLabel.TOP);	    
  }

  /**
    Paints the label.  
   */
  public final void paint(Graphics graphics)
  {
    Graphics2D g2d = (Graphics2D) graphics;
    Rectangle r = getVisibleRect();
    Paint paint = g2d.getPaint();
    // Runs diagonally from the top-left of the visible area to its width and height.
    g2d.setPaint(new GradientPaint(r.x, r.y, startColor, 
                                   (int) r.getWidth(), (int) r.getHeight(), endColor));
    
    // Paint the internal rectangle of the label
    g2d.fill(r);
    g2d.setPaint(paint);

    
    // Now in addition to the above, paint a line all along the bottom of the label.
    Rectangle rect = new Rectangle(r.x, (int)r.getHeight() - 2, (int)r.getWidth(), (int)r.getHeight());

    // setColor replaces the paint, so the band starting 2 px above the bottom is solid startColor.
    graphics.setColor(startColor);
    g2d.fill(rect);

    // Let the superclass handle the actual text drawing.
    super.paint(graphics);
    
  }
  
  /**
    Sets the starting color
   */  
  public final void setStartColor(Color c)
  {
  	startColor = c;
  }
  
}
