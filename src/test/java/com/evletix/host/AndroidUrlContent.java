package com.evletix.host;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * On Android, URLConnection.getContent() hands back the body's InputStream whatever its type;
 * the JDK turns images into AWT image sources instead. Installed once for the test JVM.
 */
public class AndroidUrlContent extends RunListener implements ContentHandlerFactory {

	@Override
	public void testRunStarted(Description description) {
		// URLConnection.setContentHandlerFactory throws an Error if a factory is already set, so
		// this may run only once per JVM.
		URLConnection.setContentHandlerFactory(this);
	}

	@Override
	public ContentHandler createContentHandler(String mimetype) {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				// Every MIME type gets the raw body stream, which the caller reads and closes.
				return connection.getInputStream();
			}
		};
	}
}
