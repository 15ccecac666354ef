/*
 * Decides whether and how to remind users about licensing, and shows that reminder. The static
 * create method loads a license for the detected platform, adjusts the Chinese localization flag
 * and never throws; on any failure it falls back to an instance without a license. The caller then
 * runs initialize, which may return early at several gates, reads the Git user name and email from
 * a config file, and picks a nag type. showNagIfDue uses that type and a timestamp to throttle
 * dialogs. Text for the dialogs and the promotional page comes from buildNagText and
 * buildPromotionText, which both depend on a valid license and on the Chinese localization flag.
 */
package com.miratra.norterex;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.Check;
import norterex.ConfigDocument;
import norterex.ConfigException;
import norterex.ConfigLocation;
import norterex.ConfigReader;
import norterex.DateUtils;
import norterex.LicenseInfo;
import norterex.LicenseLoader;
import norterex.LicenseState;
import norterex.LicenseValidator;
import norterex.Localization;
import norterex.LocaleProvider;
import norterex.LogFactory;
import norterex.MessageLevel;
import norterex.NagDialog;
import norterex.NagListener;
import norterex.ObjectDescriber;
import norterex.OperatingSystem;
import norterex.Platform;
import norterex.PageHost;
import norterex.ProgressListener;
import norterex.PropertyLookup;
import norterex.Registration;
import norterex.InputSources;
import norterex.Settings;
import norterex.Threads;

/**
 * Holds and displays reminders for commercial users to buy a license, and for non-commercial users to request non-commercial license.
 */
public final class CommercialNag {

	/**
	 * Minimum gap between nags in milliseconds, 10800000 (three hours) by default; the constructor
	 * asserts it stays within 0..10800000.
	 */
	private static final int delayBetweenNags = PropertyLookup.getInt("debug.cmode.delayBetweenNags", 0, 10800000, 10800000);
	/**
	 * Grace period in days after the install date during which unregistered users are not nagged;
	 * the constructor asserts it stays within 0..50.
	 */
	private static final int nagDelayDaysAfterRelease = PropertyLookup.getInt("debug.cmode.nagDelayDaysAfterRelease", 0, 50, 50);
	/**
	 * Evaluation nags appear only on days of the year divisible by this value, 3 by default.
	 */
	private static final int nagEvaluationFrequencyDays = PropertyLookup.getInt("debug.cmode.nagEvaluationFrequencyDays", 1, 3, 3);
	/**
	 * When set, the grace-period check in initialize no longer ends it early.
	 */
	private static final boolean forceInPreview = PropertyLookup.getBoolean("debug.cmode.forceInPreview", PropertyLookup.readBoolean("debug.cmode.forceInPreview", false));
	/**
	 * When set, non-evaluation license states are nagged as well.
	 */
	private static final boolean forceForRegisteredUsers = PropertyLookup.getBoolean("debug.cmode.forceForRegisteredUsers", PropertyLookup.readBoolean("debug.cmode.forceForRegisteredUsers", false));

	private final LicenseInfo license;
	private final long startTime;

	/**
	 * Set from the license state in initialize and false until then, so addPurchaseOffer adds
	 * nothing before initialize has run.
	 */
	private boolean commercial;
	/**
	 * Read from the config file's user section in initialize; stays null when there is no config
	 * path or parsing fails.
	 */
	private String userName;
	private String userEmail;
	/**
	 * Null until initialize reaches its end; showNagIfDue does nothing while it is null.
	 */
	private NagType nagType;
	/**
	 * Timestamp of the last nag. In async mode initialize presets it so that the first nag comes
	 * due one day later.
	 */
	private long nextNagTime;
	private boolean active;

	/**
	 * Constructs and returns an instance of CommercialNag. Any exception is handled silently here and
	 * the object is returned without license information.
	 */
	@NotNull
	public static CommercialNag create() {
		// Any Throwable, including errors from loading, yields an instance without a license;
		// hasLicense then returns false, and initialize and addPurchaseOffer return at once.
		try {
			LicenseInfo license = LicenseLoader.load(detectPlatform());
			
			// A valid paid license turns on Chinese localization; otherwise only a
			// simplified-Chinese locale does, and nothing here turns it off.
			if (license.isValid() && license.isPaid()) {
				Localization.setChinese(true);
			} else {
				if (Locale.SIMPLIFIED_CHINESE.equals(LocaleProvider.getLocale())) {
					Localization.setChinese(true);
				}
			}
			
			if (ObjectDescriber.enabled) {
				LogFactory.getLog("norterex.cmode").debug(license);
			}
			return new CommercialNag(license);
		} catch (Throwable e) {
			if (ObjectDescriber.enabled) {
				LogFactory.getLog("norterex.cmode").debug(e.getMessage(), e);
			}
			return new CommercialNag(null);
		}
	}

	/**
	 * Windows is checked first, then macOS, then Linux; anything else maps to Platform.other.
	 */
	@NotNull
	private static Platform detectPlatform() {
		return OperatingSystem.isWindows() ? Platform.windows
			: OperatingSystem.isMacOs() ? Platform.osx
			: OperatingSystem.isLinux() ? Platform.linux
			: Platform.other;
	}

	/**
	 * Builds the reminder text from an optional promotional section, a registration heading, and
	 * then either a request link or an English note about the Git email. The link variant is used
	 * when the nag holds a valid license or Chinese localization is on. For example, with no
	 * license and English localization, only the heading and the Git email note appear, because
	 * buildPromotionText also returns null in that case.
	 */
	@NotNull
	public static String buildNagText(@Nullable String userName, @Nullable String userEmail, @NotNull String nagKey, @NotNull CommercialNag nag) {
		StringBuilder result = new StringBuilder();

		// The value that Texts.build derives from the nag key becomes the link target inside the
		// promotion text.
		String promotionText = buildPromotionText(nag, Texts.build(nagKey, nag));
		if (promotionText != null) {
			result.append("*");
			result.append(Localization.localize("Commercial Version - Promotional Offer", "商业版 - 促销优惠"));
			result.append("*\n");
			result.append(promotionText);
			result.append("\n\n");
		}

		result.append("*");
		result.append(Localization.localize("Registration of a non-commercial license", "注册非商业许可证"));
		result.append("*\n");

		if (nag.hasLicense() || Localization.isChinese()) {
			String url = Registration.buildRequestUrl(userName, userEmail);
			result.append(Localization.localize("To request a non-commercial license, visit [" + url + " www.examplevendor.example].\n",
				"要申请非商业许可，请至[" + url + " www.examplevendor.example]\n"));
		} else {
			result.append("Your non-commercial license will be tied to your configured Git email address " +
				"(in your .gitconfig or .git\\/config) and transferred to Examplevendor for registration purposes. " +
				"We will handle this information carefully and won't pass it to third parties.\n");
		}

		return result.toString();
	}

	/**
	 * Records the construction time; in async mode initialize waits until ten seconds after this
	 * point.
	 */
	private CommercialNag(@Nullable LicenseInfo license) {
		Check.check(0 <= delayBetweenNags && delayBetweenNags <= 10800000);
		Check.check(0 <= nagDelayDaysAfterRelease && nagDelayDaysAfterRelease <= 50);

		this.license = license;
		this.startTime = System.currentTimeMillis();
	}

	public boolean hasLicense() {
		return license != null && license.isValid();
	}

	public boolean isActive() {
		return active;
	}
	
	/**
	 * Returns "?" without a license, "err-" plus the error when the license reports one, the days
	 * left when positive, and null otherwise; 12 days gives "12", while 0 gives null.
	 */
	@Nullable
	public String getStatus() {
		if (license == null)
			return "?";
		
		String error = license.getError();
		if (error != null)
			return "err-" + error;
		
		int daysLeft = license.getDaysLeft();
		return daysLeft > 0 ?
			String.valueOf(daysLeft) :
			null;
	}

	/**
	 * Initializes the internal state of nag.
	 */
	public void initialize(@NotNull LicenseState licenseState, @NotNull LicenseValidator licenseValidator, @NotNull ConfigLocation configLocation, boolean isAsync) {
		// Without a valid license the nag stays inactive and nagType stays null, so showNagIfDue
		// never shows anything.
		if (license == null || !license.isValid()) {
			return;
		}

		// Runs for every valid license, even when a later check returns early.
		Registration.prepare();
		commercial = licenseState.isCommercial();
		
		// Non-evaluation states return early unless the force flag is set. The same value later
		// forces the evaluation nag type.
		boolean isActive = !licenseState.isEvaluation();
		if (!forceForRegisteredUsers && isActive) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		Settings settings = Settings.getInstance();

		// Registered users, and installs younger than nagDelayDaysAfterRelease days, count as
		// within the grace period. The long factor avoids int overflow, since 50 days is
		// 4320000000 ms.
		boolean isInRelease = settings.isRegistered() || currentTime < settings.getInstallDate().getTime() + nagDelayDaysAfterRelease * 86400000L;
		if (!forceInPreview && isInRelease) {
			return;
		}

		// A missing config path leaves the user name and email null, and a swallowed
		// ConfigException has the same result; both values later go into the registration URL.
		try {
			Path config = configLocation.getPath();
			if (config != null) {
				ConfigDocument configDocument = ConfigReader.read(InputSources.openInputStream(config));
				userName = configDocument.getValue("user", null, "name");
				userEmail = configDocument.getValue("user", null, "email");
			}
		} catch (ConfigException ignored) {}

		// In async mode the call blocks until ten seconds after construction: with construction at
		// t and this call at t+3000, it sleeps 7000 ms. currentTime is taken before the sleep.
		if (isAsync) {
			long sleepTime = startTime + 10000L - currentTime;
			if (sleepTime > 0) {
				Threads.sleep(sleepTime);
			}
			// Presetting nextNagTime to one day minus the gap means the first check in
			// showNagIfDue passes only one day after currentTime. In sync mode it stays 0, so the
			// first check passes immediately.
			nextNagTime = currentTime + 86400000L - delayBetweenNags;
		}

		// Validator-accepted states get the evaluation reminder; all other states reaching this
		// point get the non-commercial one.
		if (LicenseValidator.isAccepted(licenseValidator, licenseState) || isActive) {
			nagType = NagType.evaluation;
		} else {
			nagType = NagType.noncommercial;
		}

		active = true;
	}

	/**
	 * Shows a nag once at least delayBetweenNags ms have passed since nextNagTime. The timestamp
	 * is updated before the evaluation day filter runs, so a filtered day still restarts the
	 * interval.
	 */
	public void showNagIfDue(ProgressListener progressListener) {
		if (nagType == null) return;

		long currentTime = System.currentTimeMillis();
		if (nextNagTime + delayBetweenNags > currentTime) {
			return;
		}
		nextNagTime = currentTime;

		if (nagType == NagType.evaluation) {
			// With a frequency of 3, day 45 of the year shows the evaluation nag, while days 46
			// and 47 do not.
			int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			if (dayOfYear % nagEvaluationFrequencyDays != 0) {
				return;
			}
		}

		int maxSteps = 30 * 1000;
		showNag(userName, userEmail, maxSteps, progressListener, NagListener.NONE);
	}

	/**
	 * Adds a promotional page only for a valid, commercial license that has a current promotion
	 * text; because commercial is set only by initialize, calling this earlier adds nothing.
	 */
	public void addPurchaseOffer(PageHost pageHost) {
		if (license == null || !license.isValid()) {
			return;
		}
		
		if (!commercial)  {
			return;
		}
		
		String key = "purchase";
		String promotionText = buildPromotionText(this, key);
		if (promotionText == null) {
			return;
		}
		
		pageHost.addPage(new PromotionPage(this, 
			"promotion-zh",
			null,
			Localization.localize("Commercial Version - Promotional Offer", "商业版 - 促销优惠"),
			MessageLevel.INFO,
			null,
			true,
			pageHost,
			promotionText));
	}

	/**
	 * Only option 2 ends the loop and reaches the parent listener; every reopened dialog reuses
	 * the same user data, step count and progress listener.
	 */
	private void showNag(@Nullable String userName, @Nullable String userEmail, final int maxSteps, final ProgressListener progressListener, final NagListener parentNagListener) {
		// any option other than 2 shows the nag again
		final NagListener nagListener = new NagListener() {
			@Override
			public void handleOption(int option) {
				if (option != 2) {
					showNag(userName, userEmail, maxSteps, progressListener, parentNagListener);
				} else {
					parentNagListener.handleOption(option);
				}
			}
		};

		// Non-commercial nags show the assembled text in a NagDialog; the evaluation nag passes
		// its key and promotion text to a ReminderDialog.
		if (nagType == NagType.noncommercial) {
			NagDialog nagDialog = new NagDialog(null, buildNagText(userName, userEmail, "reminder-non-commercial", this), maxSteps, true, progressListener);
			nagDialog.show(nagListener);
		} else {
			String nagKey = Texts.build("reminder-evaluation", this);
			String promotionText = buildPromotionText(this, nagKey);
			ReminderDialog reminderDialog = new ReminderDialog(nagKey, promotionText, maxSteps, progressListener);
			reminderDialog.show(nagListener);
		}
	}

	/**
	 * Returns null unless the nag has a valid license, Chinese localization is on, and the current
	 * date is not after a fixed cutoff date; the url argument is embedded as the target of the
	 * purchase link.
	 */
	@Nullable
	private static String buildPromotionText(@NotNull CommercialNag nag, @NotNull String url) {
		if (!nag.hasLicense() || !Localization.isChinese()) { 
			return null;
		}
		
		Date now = new Date();
		if (now.after(DateUtils.create(2019, 4, 15))) { 
			return null;
		}

		return Localization.localize(
			"The promotional offer is extended to April 15, 2019: the original price is 500 yuan and " +
				"the promotional price is 149 yuan. " +
				"A 70% discount, opportunity knocks only once. Support Alipay payment, click to buy: [" + url + " www.examplevendor.example]",
			"促销优惠延长至2019年4月15日：原价500元，促销价149元。" +
			"三折折扣，机不可失时不再来。支持支付宝付款，点击购买[" + url + " www.examplevendor.example]"
		);
	}
}
