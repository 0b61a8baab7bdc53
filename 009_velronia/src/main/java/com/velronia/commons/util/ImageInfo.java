package com.velronia.commons.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads an image to tell whether it is one and its size.
 */
public final class ImageInfo {
	private int width = -1;
	private int height = -1;

	public void load(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		}
	}

	public boolean isValid() {
		return width >= 0 && height >= 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
