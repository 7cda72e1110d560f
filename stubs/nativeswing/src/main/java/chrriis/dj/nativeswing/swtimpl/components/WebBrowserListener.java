// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

/** Receives the events of a browser. */
public interface WebBrowserListener extends EventListener {

  /**
   * The JWebBrowser here fires only windowWillOpen, statusChanged and locationChanged.
   */
  void windowWillOpen(WebBrowserWindowWillOpenEvent e);

  void windowOpening(WebBrowserWindowOpeningEvent e);

  void windowClosing(WebBrowserEvent e);

  void titleChanged(WebBrowserEvent e);

  void statusChanged(WebBrowserEvent e);

  void locationChanging(WebBrowserNavigationEvent e);

  void locationChanged(WebBrowserNavigationEvent e);

  void locationChangeCanceled(WebBrowserNavigationEvent e);

  void loadingProgressChanged(WebBrowserEvent e);

  void commandReceived(WebBrowserCommandEvent e);
}
