/*
 * Page describing what the project's Twitter account is used for, with a follow link that opens
 * the profile in a browser.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.AbstractPage;
import norterex.Browser;
import norterex.GraphEvent;
import norterex.MessageLevel;
import norterex.PageHost;
import norterex.PageOptions;

class TwitterPage extends AbstractPage {

	TwitterPage(String title, String resource, String internalName, MessageLevel level, PageOptions options, boolean isSinglePage, PageHost host) {
		super(title, resource, internalName, level, options, isSinglePage, host);
	}

	@Override
	public void buildContent(@NotNull GraphEvent builder) {
		builder.addText("We are using Twitter to:");
		builder.addBreaks(2);
		builder.setBullet(false);
		builder.addText("announce new versions");
		builder.addText(", including previews");
		builder.addBreaks(1);
		builder.setBullet(false);
		builder.addText("inform about new features");
		builder.addBreaks(1);
		builder.setBullet(false);
		builder.addText("poll for opinions on how to implement new or change existing features");
		builder.addBreaks(2);
		builder.addText("It's a great way to help shaping future versions of NorteRex!");
		builder.addBreaks(2);
		
		// The link's action name "follow" is the value that onAction matches.
		addLink("Follow on Twitter", "follow", builder);
		addSeparator(builder);
		addFooter(builder);
		addSeparator(builder);
		addDisclaimer(builder);
	}

	@Override
	public void onAction(@NotNull String action) {
		if ("follow".equals(action)) {
			// The page is marked done only when the browser could be opened; otherwise its state
			// is left unchanged.
			if (Browser.open("https://twitter.com/smartgithg"))
				setDone(true);
		} else {
			super.onAction(action);
		}
	}

	@Override
	protected void configureButtons() {
		// The same button set as the review page: done, next and close flags combined.
		addButtons(DONE | NEXT | CLOSE);
	}

}
