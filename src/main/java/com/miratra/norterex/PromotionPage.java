/*
 * Shows its promotion text as markup and answers the purchase link by opening the vendor's page in
 * a browser; other actions go to the page's handling of done, next and close.
 */
package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.AbstractPage;
import norterex.Browser;
import norterex.GraphEvent;
import norterex.MessageLevel;
import norterex.PageHost;
import norterex.PageOptions;

/**
 * Page of the purchase offer: the promotion text, whose "purchase" link opens the vendor's
 * purchase page.
 */
class PromotionPage extends AbstractPage {

	final CommercialNag nag;
	final String text;

	PromotionPage(CommercialNag nag, String internalName, String resource, String title, MessageLevel level, PageOptions options, boolean isSinglePage, PageHost host, String text) {
		super(title, resource, internalName, level, options, isSinglePage, host);
		this.nag = nag;
		this.text = text;
	}

	@Override
	public void buildContent(@NotNull GraphEvent builder) {
		builder.addMarkup(text);
	}

	@Override
	public void onAction(@NotNull String action) {
		if ("purchase".equals(action)) {
			// The URL carries the nag's licence status; the page is marked done only if the
			// browser opened.
			if (Browser.open(Texts.build(action, nag)))
				setDone(true);
		} else {
			super.onAction(action);
		}
	}
}
