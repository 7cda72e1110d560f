/*
 * Implements EmbeddedBrowser with the native Swing library's web browser component filling the
 * panel; the constructor opens the library's native interface before creating that component.
 */
package com.jalratro.workbench.client;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JPanel;

/**
 * The embedded browser of the native browser library, without its menu, location and button bars.
 */
public class DefaultEmbeddedBrowser extends JPanel implements EmbeddedBrowser {
  private static final long serialVersionUID = 1L;

  private final JWebBrowser browser;

  public DefaultEmbeddedBrowser() {
    super(new BorderLayout());
    NativeInterface.open();
    browser = new JWebBrowser(NSComponentOptions.destroyOnFinalization());
    browser.setMenuBarVisible(false);
    browser.setLocationBarVisible(false);
    browser.setButtonBarVisible(false);
    add(browser, BorderLayout.CENTER);
  }

  public void gotoSite(URL url) {
    // The component navigates by address text, hence toString.
    browser.navigate(url.toString());
  }
}
