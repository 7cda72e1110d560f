/*
 * Lets screens load a page without depending on a particular browser implementation.
 */
package com.jalratro.workbench.client;

import java.net.URL;

/**
 * A browser shown inside a screen (implementations are Swing components).
 */
public interface EmbeddedBrowser {
  void gotoSite(URL url);
}
