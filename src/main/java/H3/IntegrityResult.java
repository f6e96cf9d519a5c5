/*
 * Carries what checkIntegrity found: the inherited mock-flag fields, plus the fix's position and
 * accuracy, the speed comparison with the previous fix, and a one-word verdict.
 */
package H3;

/**
 * A mock location check with the fix's position and a speed check against the previous fix. The
 * speed fields are null when there was no earlier fix to compare with.
 */
public class IntegrityResult extends LocationCheckResult {
    public double latitude;
    public double longitude;
    public Float accuracy;
    public boolean isSuspicious;
    /** mock, suspicious, clean, no-fix, or error when the check failed. */
    public String verdict;
    public Double distanceMeters;
    public Long deltaTimeMs;
    public Double impliedSpeedMps;
    public Double maxSpeedMps;

    /**
     * Reuses failed on a fresh instance, so the error fields match the base class, and only adds
     * the error verdict that the base error lacks.
     */
    public static IntegrityResult error(String message) {
        IntegrityResult result = failed(new IntegrityResult(), message);
        result.verdict = "error";
        return result;
    }
}
