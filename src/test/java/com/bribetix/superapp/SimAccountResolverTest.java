/*
 * Plain JUnit tests of YatraSimAccountResolver.match, run without Robolectric. A helper returns
 * the match mode and checks that matched is false exactly when the mode is unverified_rejected.
 */
package com.bribetix.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SimAccountResolverTest {
  private static String mode(String id, String component, int subscription, String learnedId, String learnedComponent, boolean strict) {
    YatraSimAccountResolver.Match match = YatraSimAccountResolver.match(id, component, subscription, learnedId, learnedComponent, strict);
    assertEquals(!"unverified_rejected".equals(match.mode), match.matched);
    return match.mode;
  }

  @Test
  public void subscriptionIdAndItsTokensMatchTheChosenSim() {
    // The id " 3 " still matches subscription 3, so surrounding spaces are ignored.
    assertEquals("subscription_id", mode(" 3 ", "", 3, "", "", true));
    for (String token : new String[] { "sub_id=3", "Subscription:03", "sub-3", "slot/sub#3" }) {
      assertEquals(token, "subscription_token", mode(token, "", 3, "", "", true));
    }
    // "sub_id=31" is rejected for subscription 3, so the token's whole number must match. A
    // subscription of -1 matches no id.
    assertEquals("unverified_rejected", mode("sub_id=31", "", 3, "", "", true));
    assertEquals("unverified_rejected", mode("3", "", -1, "", "", true));
  }

  @Test
  public void aLearnedAccountMatchesUnlessBothComponentsDiffer() {
    assertEquals("learned_phone_account", mode("8991", "phone/A", 3, "8991", "phone/A", true));
    assertEquals("learned_phone_account", mode("8991", "", 3, "8991", "phone/A", true));
    // If either side's component is empty, the learned id alone is enough.
    assertEquals("learned_phone_account", mode("8991", "phone/B", 3, "8991", "", true));
    // Different non-empty components reject the match even when the learned ids agree. Empty ids
    // with nothing learned are rejected too.
    assertEquals("unverified_rejected", mode("8991", "phone/B", 3, "8991", "phone/A", true));
    assertEquals("unverified_rejected", mode("", "", 3, "", "", true));
  }

  @Test
  public void lenientModeAcceptsTheRest() {
    // In lenient mode the case rejected above is accepted under its own mode, while "7" for
    // subscription 3 in strict mode is still not matched.
    assertEquals("subscription_scoped_callback", mode("8991", "phone/B", 3, "8991", "phone/A", false));
    assertFalse(YatraSimAccountResolver.match("7", "", 3, "", "", true).matched);
  }
}
