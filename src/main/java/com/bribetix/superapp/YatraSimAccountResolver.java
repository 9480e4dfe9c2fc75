/*
 * Decides whether a call's phone account belongs to the selected SIM subscription, returning a
 * matched flag and a mode that names the rule that decided it. Rules are tried in order: the exact
 * subscription ID, then a subscription token inside the account ID, then a learned account ID
 * whose component agrees. If none match, a verification requirement rejects the call, and
 * otherwise it is accepted as a subscription-scoped fallback.
 */
package com.bribetix.superapp;

import java.util.Locale;
import java.util.regex.Pattern;

final class YatraSimAccountResolver {
  static final class Match {
    final boolean matched;
    final String mode;

    Match(boolean matched, String mode) {
      this.matched = matched;
      this.mode = mode;
    }
  }

  private YatraSimAccountResolver() {}

  static Match match(
    String phoneAccountId,
    String phoneAccountComponent,
    int selectedSubscriptionId,
    String learnedAccountId,
    String learnedAccountComponent,
    boolean requireVerifiedAccount
  ) {
    String callAccountId = clean(phoneAccountId);
    String callAccountComponent = clean(phoneAccountComponent);
    String learnedId = clean(learnedAccountId);
    String learnedComponent = clean(learnedAccountComponent);

    // A negative subscription ID skips both ID checks.
    if (!callAccountId.isEmpty() && selectedSubscriptionId >= 0) {
      if (callAccountId.equals(String.valueOf(selectedSubscriptionId))) {
        return new Match(true, "subscription_id");
      }
      if (containsExplicitSubscriptionId(callAccountId, selectedSubscriptionId)) {
        return new Match(true, "subscription_token");
      }
    }

    // Components are compared only when both are known, so an empty component on either side still
    // allows the learned match.
    if (
      !callAccountId.isEmpty() &&
      !learnedId.isEmpty() &&
      callAccountId.equals(learnedId) &&
      (learnedComponent.isEmpty() ||
        callAccountComponent.isEmpty() ||
        callAccountComponent.equals(learnedComponent))
    ) {
      return new Match(true, "learned_phone_account");
    }

    // Reached only when no rule above matched.
    if (requireVerifiedAccount) {
      return new Match(false, "unverified_rejected");
    }

    return new Match(true, "subscription_scoped_callback");
  }

  private static boolean containsExplicitSubscriptionId(
    String value,
    int subscriptionId
  ) {
    String normalized = value.toLowerCase(Locale.US);
    String id = String.valueOf(subscriptionId);
    // The token must start at the beginning or after a non-alphanumeric character and must not be
    // followed by a digit. For ID 7, "subscription-007" matches; for ID 1, "sub_id:12" and "sub13"
    // do not.
    return Pattern.compile(
      "(?:^|[^a-z0-9])(?:sub|subscription)(?:[_\\s-]*id)?[_:=/#-]*0*" +
        Pattern.quote(id) +
        "(?:$|[^0-9])"
    ).matcher(normalized).find();
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
