/*
 * Runs an Action's worker as a UI task bound to the given SWT display, instead of calling perform
 * as ActionTask does.
 */
package com.miratra.norterex;

import org.eclipse.swt.widgets.Display;

import norterex.UiTask;

class DisplayTask extends UiTask {

	final Action action;
	final NorteRexApp owner;

	DisplayTask(NorteRexApp owner, Display display, Action action) {
		super(display);
		this.owner = owner;
		this.action = action;
	}

	@Override
	protected void run() {
		action.getWorker().run();
	}

}
