/*
 * Wraps an Action as a named Task whose run step calls the action's perform method; the owner is
 * only stored.
 */
package com.miratra.norterex;

import norterex.Task;

class ActionTask extends Task {

	final Action action;
	final NorteRexApp owner;

	ActionTask(NorteRexApp owner, String name, Action action) {
		super(name);
		this.owner = owner;
		this.action = action;
	}

	@Override
	protected void run() {
		action.perform();
	}
}
