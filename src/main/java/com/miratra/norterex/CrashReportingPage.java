/*
 * Dialog page asking whether to send crash footprints, together with the static check that decides
 * whether to open it at all. shouldPrompt opens the dialog through CrashReportingDialogProvider,
 * which builds this page; apply then writes the choice into the crash settings.
 */
package com.miratra.norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

import norterex.AbstractDialog;
import norterex.Build;
import norterex.CheckBoxField;
import norterex.ConnectionOptions;
import norterex.CrashSettings;
import norterex.FormBuilder;
import norterex.Layouts;
import norterex.ProgressListener;
import norterex.Product;
import norterex.ReportMode;
import norterex.ReportWidgets;
import norterex.Settings;

final class CrashReportingPage extends AbstractDialog {
	private CheckBoxField footprintsCheckBox;

	/**
	 * Returns true without opening the dialog when a registered user already has the preview
	 * requirement, or an unregistered user has crash reporting disabled. Otherwise it marks the
	 * connection options as accepted and returns the dialog's open result.
	 */
	public static boolean shouldPrompt(CrashSettings crashSettings, @NotNull Build build, @NotNull ConnectionOptions connectionOptions) {
		boolean isRegistered = Settings.getInstance().isRegistered();
		if (isRegistered) {
			if (crashSettings.isPreviewRequired()) {
				return true;
			}
		} else {
			if (!crashSettings.isEnabled()) {
				return true;
			}
		}

		connectionOptions.setAccepted(true);
		return new CrashReportingDialogProvider(build.isPreview(), crashSettings).open();
	}
	
	CrashReportingPage(boolean previewBuild, CrashSettings crashSettings, ProgressListener progress) {
		super(SWT.DIALOG_TRIM, "sgBugReportSettings", "Crash Reporting", "Please help to improve NorteRex's quality by automatically sending 'crash footprints'.", progress);
		this.previewBuild = previewBuild;
		this.crashSettings = crashSettings;

		setTitle(Product.getName());
		getButtonBar().setCancelLabel("Exit");
	}

	@NotNull
	@Override
	protected Control createControl(@NotNull Composite parent) {
		Composite group = Layouts.createPanel(parent);
		footprintsCheckBox = new CheckBoxField("Send 'crash footprints' after an internal error has occurred", group);
		// The checkbox starts selected, so applying without a change enables reporting.
		footprintsCheckBox.setSelected(true);
		footprintsCheckBox.addSelectionListener(changeListener);

		final FormBuilder builder = FormBuilder.create(group);
		builder.reset();
		builder.newLine();
		builder.addSpacing();
		builder.add(footprintsCheckBox, builder.getColumn(), 0);
		builder.endRow();

		ReportWidgets reportWidgets = ReportWidgets.create(ReportMode.bugReportsOnly, group);
		builder.add(reportWidgets, builder.getColumn(), 0, 1, builder.getRowCount() + 1);

		// In preview builds, unchecking the box shows an error message saying footprints are
		// required, and checking it again clears the message.
		if (previewBuild) {
			footprintsCheckBox.addSelectionListener(event -> setErrorMessage(footprintsCheckBox.isSelected() ? null : "Sending 'crash footprints' is required for preview builds, because their main purposes is to get as much as possible bugs reported and fixed before release."));
		}

		return group;
	}

	@Override
	protected void apply() {
		// Preview builds always enable reporting and mark it as required, whatever the checkbox
		// shows; the settings are written before super.apply runs.
		if (previewBuild) {
			crashSettings.setPreviewRequired(true);
			crashSettings.setEnabled(true);
		} else {
			crashSettings.setEnabled(footprintsCheckBox.isSelected());
		}
		super.apply();
	}

	private final boolean previewBuild;
	private final CrashSettings crashSettings;

}
