/*
 * Opens a URL through java.awt.Desktop, refusing up front where browsing is not supported.
 */
package com.jalratro.workbench.client;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a page in the system's web browser.
 */
public class BrowserExecutor {
  public static void execute(String url) throws Exception {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      throw new UnsupportedOperationException("No web browser can be opened on this machine");
    }
    // A malformed url fails in the URI constructor with URISyntaxException.
    Desktop.getDesktop().browse(new URI(url));
  }
}
