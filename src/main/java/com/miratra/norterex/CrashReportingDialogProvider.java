/*
 * Supplies the crash reporting dialog to the dialog framework; each createDialog call builds a new
 * page from the stored preview flag and crash settings, using the shared progress listener.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.CrashSettings;
import norterex.Dialog;
import norterex.DialogProvider;
import norterex.ProgressListener;
import norterex.UiServices;

class CrashReportingDialogProvider extends DialogProvider {

	CrashReportingDialogProvider(boolean previewBuild, CrashSettings crashSettings) {
		this.previewBuild = previewBuild;
		this.crashSettings = crashSettings;
	}

	@NotNull
	@Override
	protected Dialog createDialog() {
		ProgressListener progress = UiServices.getInstance().getProgressListener();
		return new CrashReportingPage(previewBuild, crashSettings, progress);
	}

	final boolean previewBuild;
	final CrashSettings crashSettings;

}
