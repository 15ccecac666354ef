/*
 * Adapts a Callback to a named Task, so running the task executes the callback on each run call;
 * the owner reference is only kept.
 */
package com.miratra.norterex;

import norterex.Callback;
import norterex.Task;

class CallbackTask extends Task {

	final Callback callback;
	final NorteRexApp owner;

	CallbackTask(NorteRexApp owner, String name, Callback callback) {
		super(name);
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected void run() {
		callback.execute();
	}
}
