/*
 * Holds the fixed identifiers in one place: two ad unit ids and the two subscription product ids
 * that MainActivity.buy chooses between; the private constructor stops instantiation.
 */
package com.taltavan.cdranalyzer;

/*
 * ============================================================
 * Ad Config
 * ============================================================
 */
final class AdConfig {

  /** Banner unit id. */
  static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

  /** Rewarded unit id. */
  static final String REWARDED_ID = "ca-app-pub-0000000000000000/1111111111";

  /** Subscription product ids. */
  static final String PRODUCT_6MONTHS = "premium_6months";
  static final String PRODUCT_YEARLY = "premium_yearly";

  private AdConfig() {}
}
