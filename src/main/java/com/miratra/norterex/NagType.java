package com.miratra.norterex;

/**
 * Which nag is shown: the reminder of an evaluation, or the request for a non-commercial licence.
 */
enum NagType {
	/**
	 * The constant names are lower case, so name() and valueOf use exactly these spellings.
	 */
	evaluation, noncommercial
}
