/*
 * Starts Psh150Stub as a separate JVM on the given port path and blocks until it prints that it is
 * answering, so tests only talk to a ready port; stop ends it, and await polls a condition.
 */
package com.ixnorel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Runs the PSH150 stand-in (stubs/Psh150Stub.java) on a port of its own for a test.
 */
public class Psh150StandIn {

	private final Process mProcess;

	public Psh150StandIn(String port) throws IOException {
		// Prefers the class path Surefire reports and falls back to this JVM's own.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath, "stubs/Psh150Stub.java", port).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
		String line;
		do {
			line = reader.readLine();
			// A null line means the process ended before announcing itself.
			if (line == null) {
				throw new IOException("The PSH150 stand-in did not start");
			}
		} while (!line.startsWith("PSH150 stand-in answering"));
	}

	public void stop() throws InterruptedException {
		mProcess.destroy();
		// Waiting for the process to end lets its exit finish removing the port before the caller
		// goes on.
		mProcess.waitFor();
	}

	/** Waits up to 5 s for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// Fifty waits of 100 ms make the 5 s; the final call decides, so a condition that turns
		// true late still passes.
		for (int i = 0; (i < 50) && !condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}
}
