package com.miratra.norterex;

import org.jetbrains.annotations.NotNull;

import norterex.Registration;

/**
 * The vendor's web pages that the nag's texts link to.
 */
final class Texts {

	private Texts() {
	}

	/**
	 * The URL of the page for the key, telling the page the nag's licence status.
	 */
	@NotNull
	static String build(@NotNull String key, @NotNull CommercialNag nag) {
		String status = nag.getStatus();
		// Without a status the URL has no query. With key purchase, the URL is
		// .../purchase?status= followed by the encoded status.
		return "https://www.examplevendor.example/" + key + (status != null ? "?status=" + Registration.encode(status) : "");
	}
}
