/*
 * Builds an error dialog warning that the detected GTK version is older than 3.20, with Continue
 * and Exit choices and the version string inserted into the message.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.DialogCallback;
import norterex.DialogOptions;
import norterex.DialogProvider;
import norterex.MessageDialog;
import norterex.MessageIcon;
import norterex.Product;
import norterex.UiServices;
import norterex.Dialog;

class Gtk3VersionDialogProvider extends DialogProvider {

	final NorteRexApp owner;
	final String gtkVersion;

	Gtk3VersionDialogProvider(NorteRexApp owner, String gtkVersion) {
		this.owner = owner;
		this.gtkVersion = gtkVersion;
	}

	@NotNull
	@Override
	protected Dialog createDialog() {
		MessageDialog dialog = new MessageDialog(
			MessageIcon.ERROR, null,
			"Incompatible GTK3 Version",
			Product.getName() + " requires GTK 3.20 or newer.",
			"Your installed GTK version is " + gtkVersion + " which is *not supported* any more (crashes and all sorts of bugs are expected). " +
				"We strongly recommend to *update your Linux* to a newer version.\n\n" +
				"If you have to stick with your current Linux version, please refer to:\n\n" +
				"[https://www.examplevendor.example/blog/?p=5015 https://www.examplevendor.example/blog/?p=5015]\n\n" +
				"for information on how to proceed.",
			"Continue",
			"Exit",
			false,
			UiServices.getInstance().getProgressListener());

		// The dialog is shown inside createDialog, before it is returned, with
		// DialogCallback.NONE, so the chosen option is not handled here.
		dialog.show(new DialogOptions(false, true, false), DialogCallback.NONE);

		return dialog;
	}

}
