package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.LogFactory;

/**
 * A named piece of the program's work. perform runs the worker and logs its failure, so that a
 * worker thread does not end without a word.
 */
final class Action {

	private final String name;
	private final Runnable worker;

	Action(@NotNull String name, @NotNull Runnable worker) {
		this.name = name;
		this.worker = worker;
	}

	@NotNull
	Runnable getWorker() {
		return worker;
	}

	void perform() {
		// Only RuntimeExceptions are caught and logged; an Error still ends the thread.
		try {
			worker.run();
		} catch (RuntimeException e) {
			LogFactory.getLog("norterex.action").error(name + " failed", e);
		}
	}
}
