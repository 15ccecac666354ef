package norterex;

/**
 * A scan plan (first) with the scan ranges it covers (second).
 */
final class ScanPair {
  /**
   * Typed Object; callers cast first to ScanPlan and second to ScanRanges.
   */
  final Object first;
  final Object second;

  ScanPair(ScanPlan plan, ScanRanges ranges) {
    this.first = plan;
    this.second = ranges;
  }
}
