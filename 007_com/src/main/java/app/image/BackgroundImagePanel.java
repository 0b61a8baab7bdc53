/*
 * Loads an image from a URL once, at construction, and paints it at the panel's top edge, aligned
 * left or right. An optional "r,g,b" string sets both the panel background and the color drawn
 * behind transparent image pixels. Load or parse failures are logged, and the affected field stays
 * null, so painting falls back to a plain panel.
 */
package app.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import app.crypt.TokenList;
import logging.Logger;

public final class BackgroundImagePanel extends JPanel
{
    private Image   image      = null;
    private Color   background = null;
    private boolean rightAligned = false;
    
    public BackgroundImagePanel(String url, 
                                String bgColorString, 
                                boolean remote,  //we ignore this here, always url
                                boolean rightAlign)
    {
        super();
        
        // With a null URL, alignment is never stored and nothing is painted.
        if (url == null) return;
        
        try
        {
            this.rightAligned = rightAlign;
            image = ImageIO.read(new URL(url));

            
            if (bgColorString != null)
            {
                TokenList tokenList = new TokenList(bgColorString, ",");
                
                // A string with other than three tokens leaves background null, so the image is
                // drawn without a fill color.
                if (tokenList.count() != 3) return; //invalid specification
                
                try
                {
                    int red   = Integer.parseInt(tokenList.getToken(0).trim());
                    int green = Integer.parseInt(tokenList.getToken(1).trim());
                    int blue  = Integer.parseInt(tokenList.getToken(2).trim());
                    
                    background = new Color(red, green, blue);
                    setBackground(background);
                }
                catch(NumberFormatException exc)
                {
                    Logger.log(Logger.ERROR, this, "RGB value for background color is invalid. " + bgColorString);
                } //end-catch
                
            } //end-if
        }
        catch(Exception exc)
        {
            Logger.log(Logger.ERROR, this, "Unable to read image from " + url);
        } //end-catch
        
    } //end-constructor
    
    
    
    protected final void paintComponent(Graphics g)
    {
        // Clears the panel with its background first when opaque, so the image is drawn over it.
        super.paintComponent(g);
        
        if (image != null)
        {
            image.getWidth(this);
            int comW = getWidth();
            
            int x = 0;
            // For example, a 400-wide panel and a 150-wide image give x = 250; a wider image gives
            // a negative x, clipping its left side.
            if (rightAligned)
                x = comW - image.getWidth(this);
            
            if (background == null) g.drawImage(image, x, 0, this);
            else  g.drawImage(image, x, 0, background, this);
            
        } //end-if
        
    } //end paintComponent



} //end class
