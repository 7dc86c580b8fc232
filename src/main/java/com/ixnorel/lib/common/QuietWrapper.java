package com.ixnorel.lib.common;

public class QuietWrapper {

	public static void sleep(long ms) {
		try {
			// An interrupt only ends the sleep early, and the interrupt flag stays cleared.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Quiet: the caller goes on
		}
	}
}
