/*
 * Lazily reads an image file's width and height the first time either getter is called and keeps
 * the result, so later calls do not touch the file. The value -2 marks "not yet read", and
 * readDimensions replaces it with real sizes or an error code.
 */
package com.velronia.sradef.site;

import com.velronia.commons.util.ImageInfo;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads and caches the width and height of an image file.
 * Negative values: -1 read error, -3 missing file, -4 unsupported extension.
 */
public final class ImageSize
{
    private String path;
    private int    width  = -2;
    private int    height = -2;
    public ImageSize(String path)
    {
        this.path = path;
    }
    @SuppressWarnings("resource")
    private void readDimensions()
    {
        File file = new File(path);
        // A missing file sets -3 and skips both the extension check and the read.
        if (!file.exists())
        {
            width = -3;
            height = -3;
            return;
        }
        // Only names ending in jpg, jpeg, gif, png or bmp are read, compared without regard to
        // case; for example, photo.TIFF gets -4.
        if ( !file.getName().toLowerCase().endsWith(".jpg") &&
             !file.getName().toLowerCase().endsWith(".jpeg") &&
             !file.getName().toLowerCase().endsWith(".gif") &&
             !file.getName().toLowerCase().endsWith(".png") &&
             !file.getName().toLowerCase().endsWith(".bmp")
            )
        {
            width = -4;
            height = -4;
            long sz = file.length();
            return;
        }
        ImageInfo in = new ImageInfo();
        try
        {
            FileInputStream fis = new FileInputStream(file);
            in.load(fis);
            // If ImageInfo reports the data as invalid, both values stay -2, so every later getter
            // call reads the file again.
            if (in.isValid())
            {
	            width = in.getWidth();
	            height = in.getHeight();
                long sz = file.length();
            }
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            LoggingFW.log(LoggingFW.WARN, this, "Unable to read image: " +path +". Error: " +e.getMessage());
            width  = -1;
            height = -1;
        }
        catch (Exception e)
        {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to read image: " +path +". Error: " +e.getMessage());
            width  = -1;
            height = -1;
        }
    }
    public final String getPath()
    {
        return path;
    }
    public final int getHeight()
    {
        // Either getter triggers a single read that fills both fields.
        if (height == -2)
            readDimensions();
        return height;
    }
    public final int getWidth()
    {
        if (width == -2)
            readDimensions();
        return width;
    }
}
