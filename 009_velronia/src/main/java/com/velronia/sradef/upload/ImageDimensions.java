/*
 * Reads an image's pixel width and height lazily, on the first getter call. Negative values mark
 * outcomes instead of sizes: -2 means not yet read, -3 means the file is missing, -4 means the
 * extension is not jpg, jpeg, gif, png or bmp, and -1 means reading failed.
 */
package com.velronia.sradef.upload;

import com.velronia.commons.util.ImageInfo;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

//---------------------------------------------------
//		ImageDimensions
//---------------------------------------------------
final public class ImageDimensions {
    private String	path;
    /**
     * -2 means not yet read; readDimensions replaces it with a size or an outcome code.
     */
    private int		width = -2, height = -2;

    public ImageDimensions(String path)
    {
        this.path = path;
    }

    /**
     * Sets width and height together, so one read serves both getters.
     */
    private void readDimensions()
    {	ImageInfo 		imageInfo;
        FileInputStream fileInputStream;
        File			file;

        if (!(file = new File(path)).exists()) {
            width = height = -3;
        } else if (!file.getName().toLowerCase().endsWith(".jpg") && !file.getName().toLowerCase().endsWith(".jpeg") &&
                !file.getName().toLowerCase().endsWith(".gif") && !file.getName().toLowerCase().endsWith(".png") &&
                !file.getName().toLowerCase().endsWith(".bmp")
        )
        {
            // The extension is compared case-insensitively, so "photo.JPG" passes; the file
            // content is not inspected at this point.
            width = height = -4;
            file.length();

        } else {
            imageInfo = new ImageInfo();
            try {
                fileInputStream = new FileInputStream(file);
                imageInfo.load(fileInputStream);
                // If ImageInfo rejects the data, both fields stay at -2, so the next getter call
                // reads the file again.
                if (imageInfo.isValid()) {	// see if this is really an image!

                    width 	= imageInfo.getWidth();
                    height 	= imageInfo.getHeight();
                    file.length();
                }
                fileInputStream.close();
            } catch (FileNotFoundException e) {
                LoggingFW.log(LoggingFW.WARN, this,"Unable to read image: " + path + ". Error: " + e.getMessage());
                // Set to -1 when the stream cannot be opened or ImageInfo throws, so the file is
                // not read again.
                width = height = -1;
            } catch (Exception e) {
                LoggingFW.log(LoggingFW.ERROR, this,"Unable to read image: " + path + ". Error: " + e.getMessage());
                width = height = -1;
            }
        }
    }

    public String getPath()
    {
        return path;
    }

    public int getHeight()
    {
        // Reads only while still unread; any other negative code is returned as it is, without
        // retrying.
        if (height == -2) {
            readDimensions();
        }
        return height;
    }

    public int getWidth()
    {
        if (width == -2) {
            readDimensions();
        }
        return width;
    }
}
