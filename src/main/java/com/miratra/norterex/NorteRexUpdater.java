/*
 * Standalone updater entry point: it loads properties and registers product metadata before
 * creating the settings-backed Updater, then passes all arguments to it.
 */
package com.miratra.norterex;

import java.io.IOException;

import norterex.Product;
import norterex.PropertyLookup;
import norterex.Settings;

public class NorteRexUpdater {

	public static void main(String[] args) throws IOException {
		PropertyLookup.load("norterex");
		Product.init("NorteRex", "NorteRex", "norterex@examplevendor.example", "sales@examplevendor.example", "examplevendor", "examplevendor");
		Updater updater = new Updater(Settings.getInstance());
		updater.run(args);
	}

}
