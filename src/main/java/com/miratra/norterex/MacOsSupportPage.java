/*
 * Information page about macOS 13 support that tells users where to report problems. buildContent
 * writes two paragraphs with double breaks between them, then the shared footer, a separator and
 * the disclaimer, in that order; the owner reference is only stored.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.AbstractPage;
import norterex.GraphEvent;
import norterex.MessageLevel;
import norterex.PageHost;
import norterex.PageOptions;

class MacOsSupportPage extends AbstractPage {

	final NorteRexApp owner;

	MacOsSupportPage(NorteRexApp owner, String title, String resource, String internalName, MessageLevel level, PageOptions options, boolean isSinglePage, PageHost host) {
		super(title, resource, internalName, level, options, isSinglePage, host);
		this.owner = owner;
	}

	@Override
	public void buildContent(@NotNull GraphEvent builder) {
		builder.addText("Starting with NorteRex 22.1 there is official support for macOS 13.");
		builder.addBreaks(2);
		builder.addText("For NorteRex 21.2 we have now backported some changes. If you encounter GUI problems or other kinds of bugs, please report them to norterex@examplevendor.example.");
		builder.addBreaks(2);
		addFooter(builder);
		addSeparator(builder);
		addDisclaimer(builder);
	}

}
