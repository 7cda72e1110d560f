/*
 * Rewrites a URL by replacing each ${NAME} match with the default Consumer's getEnv(NAME) value,
 * URL-encoded as UTF-8, and keeps the text between matches unchanged; a null URL gives null.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.client.Consumer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the session values named in a configured URL: "${NAME}" is replaced by the client
 * environment value NAME (MACHINE_ID, OWNER_CODE, USER_CODE...), URL-encoded; an unknown name
 * becomes empty.
 */
public class URLParser {
  /**
   * Only word characters may stand inside the braces, so "${A-B}" is not a match and stays in the
   * URL literally.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

  public static String parse(String url) {
    if (url == null) {
      return null;
    }
    Matcher matcher = VARIABLE.matcher(url);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      Object value = Consumer.getDefaultConsumer().getEnv(matcher.group(1));
      // URLEncoder turns a space into '+', so a USER_CODE of "a b" yields "a+b"; quoteReplacement
      // keeps any '$' or '\' in the replacement literal.
      matcher.appendReplacement(result, Matcher.quoteReplacement(
          value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8)));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
