/*
 * Loads an image once in the constructor and paints it at the top edge of the panel, either at the
 * left or flush right, with an optional parsed background color. Each failure while loading or
 * parsing is logged and leaves the image or color unset. paintComponent draws nothing while the
 * image is null.
 */
package com.velronia.ui.status;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import com.velronia.commons.util.TokenList;
import com.velronia.logging.Logger2;

/**
 * Paints an image loaded from a URL, optionally right aligned and on a given background color.
 */
public final class ImagePanel extends JPanel {

	private Image image = null;
	private Color background = null;
	private boolean rightAligned = false;
	
	
	/**
	 * Constructs a panel showing the image at imagePath. rgbValue, if given, is a
	 * comma separated "red,green,blue" background color.
	 */
	public ImagePanel ( String imagePath, String rgbValue, boolean dropShadow, boolean rightAligned ) {
		super();

		// With no path the panel keeps no image, and rightAligned stays false.
		if ( imagePath == null ) return;
		
		try {
			this.rightAligned = rightAligned;
			URL imageUrl = new URL ( imagePath ) ;
			image = ImageIO.read(imageUrl);

			if ( rgbValue != null ) {
				// For "255, 200, 0" the three trimmed tokens give Color(255,200,0). Any other
				// token count leaves the background unset, and values outside 0-255 make Color
				// throw, which the outer catch logs.
				TokenList rgb = new TokenList ( rgbValue, "," );
				if (rgb.size() == 3 ) {
					try {
						int red = Integer.parseInt( rgb.getToken(0).trim() );
						int green = Integer.parseInt( rgb.getToken(1).trim() );
						int blue = Integer.parseInt( rgb.getToken(2).trim() );
						
						background = new Color ( red, green, blue); 
						
						this.setBackground( background );
					} catch (NumberFormatException nfe ) {
						Logger2.log ( Logger2.ERROR, this, "RGB value for background color is invalid. " + rgbValue );
					}
				}
			}
		} catch (Exception ex ) {
			Logger2.log ( Logger2.ERROR, this, "Unable to read image from " + imagePath );
		}
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			int width= image.getWidth( this);
			int xCordinate = 0;
			if ( rightAligned ) {
				// For a panel 300 wide and an image 120 wide, x is 180.
				xCordinate = this.getWidth() - image.getWidth(this);
			}
			
			if ( background == null) {
				g.drawImage(image, xCordinate, 0, this);
			} else {
				g.drawImage(image, xCordinate, 0,background,this);
			}
		}
	}	
}
