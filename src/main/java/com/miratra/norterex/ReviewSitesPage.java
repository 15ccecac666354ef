/*
 * Page inviting users to review the application on two public sites, with links whose action names
 * are handled in onAction.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.AbstractPage;
import norterex.Browser;
import norterex.GraphEvent;
import norterex.MessageLevel;
import norterex.OperatingSystem;
import norterex.PageHost;
import norterex.PageOptions;

class ReviewSitesPage extends AbstractPage {

	ReviewSitesPage(String title, String resource, String internalName, MessageLevel level, PageOptions options, boolean isSinglePage, PageHost host) {
		super(title, resource, internalName, level, options, isSinglePage, host);
	}

	@Override
	public void buildContent(@NotNull GraphEvent builder) {
		builder.addText("Let us and other users know why you prefer NorteRex over other Git clients or what parts of NorteRex still need work!");
		builder.addBreaks(2);
		builder.setBullet(false);
		builder.addText("share the pros and cons at ");
		// The second argument is the action name that onAction receives when the link is clicked.
		builder.addLink("slant.co", "slant");
		builder.addBreaks(1);
		builder.setBullet(false);
		builder.addText("vote at ");
		builder.addLink("alternativeto.net", "alternativesto");
		builder.addBreaks(2);
		addFooter(builder);
		addSeparator(builder);
		addDisclaimer(builder);
	}

	@Override
	public void onAction(@NotNull String action) {
		if ("slant".equals(action)) {
			if (OperatingSystem.isWindows()) {
				Browser.open("https://www.slant.co/topics/2089/~git-clients-for-windows");
			} else if (OperatingSystem.isMacOs()) {
				if (Math.random() <= 0.5) {
					Browser.open("https://www.slant.co/topics/465/~best-git-clients-for-macos");
				} else {
					Browser.open("https://www.slant.co/topics/5574/~gui-git-clients-for-mac");
				}
			} else {
				Browser.open("https://www.slant.co/topics/242/~best-graphical-git-clients-for-linux");
			}
		} else if ("alternativesto".equals(action)) {
			Browser.open("https://alternativeto.net/software/norterex/about/");
		} else {
			super.onAction(action);
		}
	}

	@Override
	protected void configureButtons() {
		// Offers done, next and close buttons, combined as bit flags.
		addButtons(DONE | NEXT | CLOSE);
	}

}
