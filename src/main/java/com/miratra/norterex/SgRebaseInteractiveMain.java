/*
 * Command-line helper that forwards an interactive rebase request to a running server process and
 * turns the reply into an exit code.
 */
package com.miratra.norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norterex.CommandMain;
import norterex.Log;
import norterex.LogFactory;
import norterex.RemoteCommands;

public final class SgRebaseInteractiveMain extends CommandMain {

	public static void main(String[] args) throws IOException {
		// Exactly one argument is required; it is sent to the server after the rebase id returned
		// by readId.
		if (args.length != 1) {
			System.exit(1);
		}
		int serverId = getServerId();
		long rebaseId = readId("norterex_rebase_id");
		setCommand("rebase-interactive");
		
		Log log = LogFactory.getLog("rebase");
		log.info("Rebase interactive " + rebaseId + " (args=" + Arrays.asList(args) + ")");

		try {
			List<String> remoteArgs = new ArrayList<>();
			remoteArgs.add(String.valueOf(rebaseId));
			remoteArgs.add(args[0]);

			List<String> result = RemoteCommands.send(serverId, "rebase-interactive", 1, false, remoteArgs.toArray(new String[0]));
			// The exit status is 0 when the first reply line is "ok", 1 for any other reply or a
			// wrong argument count, and 2 when sending throws.
			if (!"ok".equals(result.get(0))) {
				log.info("result != OK");
				System.exit(1);
			}
			System.exit(0);
		} catch (Exception e) {
			log.error(e);
			System.exit(2);
		}
	}

}
