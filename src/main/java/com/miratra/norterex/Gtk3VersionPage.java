/*
 * Content page that reports the detected GTK3 version, recommends 3.20 or later, and suggests
 * switching to the Adwaita theme through GTK_THEME in the launcher script. buildContent writes two
 * paragraphs separated by double breaks, followed by the shared disclaimer.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.AbstractPage;
import norterex.GraphEvent;
import norterex.MessageLevel;
import norterex.PageHost;
import norterex.PageOptions;

class Gtk3VersionPage extends AbstractPage {

	final NorteRexApp owner;
	final String gtkVersion;

	Gtk3VersionPage(NorteRexApp owner, String title, String resource, String internalName, MessageLevel level, PageOptions options, boolean isSinglePage, PageHost host, String gtkVersion) {
		super(title, resource, internalName, level, options, isSinglePage, host);
		this.owner = owner;
		this.gtkVersion = gtkVersion;
	}

	@Override
	public void buildContent(@NotNull GraphEvent builder) {
		builder.addText("Following GTK3 version was detected: " + gtkVersion + ". Version 3.20+ is strongly recommended.");
		builder.addBreaks(2);
		builder.addText("If you experience some strange GUI problems, please ");
		builder.addText("try to switch to Adwaita theme, e.g. by setting GTK_THEME in the norterex.sh launcher script.");
		builder.addBreaks(2);
		addDisclaimer(builder);
	}

}
