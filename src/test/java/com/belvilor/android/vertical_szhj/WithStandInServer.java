package com.belvilor.android.vertical_szhj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * Base of the tests that reach the stand-in server: it runs once per test class, and the JVM's
 * proxy settings send every request the app makes to it.
 */
public abstract class WithStandInServer {

	protected static StandInServer sServer;

	@BeforeClass
	public static void startServer() {
		sServer = StandInServer.start(0);
		proxyTo(sServer.getPort());
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	protected static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** A port on this machine where nothing listens, so that requests sent there fail. */
	protected static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the main looper while background work goes on, until done holds (10 s at most).
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}
}
