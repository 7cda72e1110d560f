/*
 * Makes and checks card check codes from an HMAC-SHA256 of the card number, and every code passes
 * through digits, which keeps the last decimal digits of the MAC. A static code is checked by
 * generating it again. A dynamic code puts the last four digits of its expiry minute in front, so
 * validateDynamic can rebuild the full minute without storing any time.
 */
package com.jalratro.workbench.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Card check codes (CKC). A static code is a keyed digest of the card number; a dynamic code also
 * carries its expiry, so a code shown on a phone is valid only for the configured period.
 * Dynamic code = 4 digits of the expiry minute (minutes since 1970 modulo 10000) followed by the
 * digest digits of card number and full expiry minute.
 */
public class CkcUnit {
  private static final long CYCLE = 10000L;

  public static String generateStatic(String key, String sn, int length) {
    return digits(key, sn, length);
  }

  /** validPeriod is in minutes; blank means 5. */
  public static String generateDynamic(String key, String sn, Date now, int length, String validPeriod) {
    long minutes = validPeriod == null || validPeriod.trim().length() == 0 ? 5 : Long.parseLong(validPeriod.trim());
    if (minutes <= 0 || minutes >= CYCLE || length <= 4) {
      throw new IllegalArgumentException("Dynamic check code needs a period of 1-9999 minutes and more than 4 digits");
    }
    // Expiry counts whole minutes since 1970. For example, now at minute 28000000 with a period of
    // 5 gives 28000005 and the head "0005".
    long expiry = now.getTime() / 60000L + minutes;
    String head = String.format("%04d", expiry % CYCLE);
    return head + digits(key, sn + ":" + expiry, length - 4);
  }

  /** True when the code belongs to the card number and has not expired at the given time. */
  public static boolean validateDynamic(String key, String sn, String ckc, Date now) {
    if (ckc == null || ckc.length() <= 4 || !ckc.substring(0, 4).matches("\\d{4}")) {
      return false;
    }
    long current = now.getTime() / 60000L;
    long tail = Long.parseLong(ckc.substring(0, 4));
    // Rebuilds the first minute at or after now whose last four digits match the head; for
    // example, now 29000005 with head 0008 gives 29000008. An expired code maps to a minute about
    // 10000 later instead, so its digest differs and the check fails. This works only because the
    // period stays below 10000.
    long expiry = current + Math.floorMod(tail - current, CYCLE);
    return ckc.substring(4).equals(digits(key, sn + ":" + expiry, ckc.length() - 4));
  }

  private static String digits(String key, String text, int length) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String all = new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).toString();
      // The MAC read as an unsigned integer has at most 78 decimal digits. length takes that many
      // from the end.
      return all.substring(all.length() - length);
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
