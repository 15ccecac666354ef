package com.miratra.norterex;

public final class NorteRex {

	/**
	 * Launcher entry point that hands the arguments to NorteRexApp.
	 */
	public static void main(String[] args) {
		new NorteRexApp(args).start();
	}

}
