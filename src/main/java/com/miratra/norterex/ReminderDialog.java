package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.Localization;
import norterex.NagDialog;
import norterex.Product;
import norterex.ProgressListener;

/**
 * The nag of an evaluation: asks to buy a licence on the page of the URL, with the promotion text
 * when there is one.
 */
class ReminderDialog extends NagDialog {

	ReminderDialog(@NotNull String url, @Nullable String promotionText, int maxSteps, ProgressListener progressListener) {
		// Both texts embed the URL as a [url label] link. The promotion text follows either one
		// after a blank line, exactly as given.
		super(null, Localization.localize(
				"You are evaluating " + Product.getName() + " for commercial use. To keep using it, please [" + url + " buy a license].",
				"您正在评估商业用途的" + Product.getName() + "。如需继续使用，请[" + url + " 购买许可证]。")
			+ (promotionText != null ? "\n\n" + promotionText : ""), maxSteps, true, progressListener);
	}
}
