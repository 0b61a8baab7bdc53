package com.velronia.syncrify.client.fx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Loads the images of the JavaFX windows from the class path, once each, and hands out views of them.
 */
public final class ImageGallery {

	private static final Map<String, Image> images = new HashMap<String, Image>();

	private ImageGallery() {
	}

	/**
	 * Returns a new view of the image at the given class path location, e.g. /images/backup.gif
	 */
	public static synchronized ImageView createIV(String path) {
		Image image = images.get(path);
		if (image == null) {
			image = new Image(ImageGallery.class.getResource(path).toExternalForm());
			images.put(path, image);
		}
		return new ImageView(image);
	}
}
