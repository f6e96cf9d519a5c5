/*
 * Holds the outcome of one mock-location judgement as public fields, which MockLocationChecker
 * fills in and IntegrityResult extends. failed sets the shared error fields on an instance of
 * either type.
 */
package H3;

/**
 * What a mock location check found. The Boolean flags and provider are null, and timestamp zero,
 * when there was no fix to read them from.
 */
public class LocationCheckResult {
    public boolean isMock;
    /**
     * What decided: isMock or isFromMockProvider (the flag that marked the fix), flags (neither
     * did), speed (the integrity check's speed limit), none (no fix) or error.
     */
    public String source;
    /** How sure the check is: high, medium or none. */
    public String confidence;
    public String reason;
    public String provider;
    public long timestamp;
    /** Location.isMock(), only read on API 31 and above. */
    public Boolean mockByIsMock;
    public Boolean mockByIsFromMockProvider;
    public String error;

    /** A check that failed with message; it is not a mock. */
    public static LocationCheckResult error(String message) {
        return failed(new LocationCheckResult(), message);
    }

    /**
     * Generic so that IntegrityResult.error gets its own type back. It leaves isMock false and the
     * fix fields alone, so on a fresh instance timestamp stays zero and the flags stay null.
     */
    static <T extends LocationCheckResult> T failed(T result, String message) {
        result.source = "error";
        result.confidence = "none";
        result.reason = "The check failed";
        result.error = message;
        return result;
    }
}
