package norterex;

/**
 * The running build; CrashReportingPage.shouldPrompt takes it and reads nothing of it yet.
 */
public final class Build {
}
