/*
 * Runs a local HTTP server on the host and port of sfApplication.IMGURL so that tests can control
 * which images can be downloaded. Each request looks up its path, without the leading slash, in
 * files. A known path is returned as an octet stream with status 200, and an unknown path gets a
 * 404 with no body. Every request is appended to asked in the order it arrives, misses included.
 */
package com.ralletro.shakesfidget;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** An image server on the address IMGURL names, serving the files a test puts in it. */
class ImageServer {
	final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
	final ArrayList<String> asked = new ArrayList<String>();
	private final HttpServer server;

	ImageServer() throws IOException {
		URL url = new URL(sfApplication.IMGURL);
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", ex -> {
			// The raw path keeps percent-escapes such as %20, so keys must be written in their
			// escaped form.
			String path = ex.getRequestURI().getRawPath().substring(1);
			asked.add(path);
			byte[] body = files.get(path);
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// A length of -1 sends headers with no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	void stop() {
		// A delay of 0 stops the server at once and frees the port.
		server.stop(0);
	}

	/** A 10x10 PNG of one colour, or of two: left half and right half. */
	static byte[] png(int left, int right) {
		// Columns 0 to 4 take left and columns 5 to 9 take right, so equal arguments give a single
		// colour.
		BufferedImage im = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++) im.setRGB(x, y, x < 5 ? left : right);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
