// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

/** A new browser window is being opened. */
public class WebBrowserWindowOpeningEvent extends WebBrowserEvent {

  private static final long serialVersionUID = 1L;

  public WebBrowserWindowOpeningEvent(JWebBrowser webBrowser) {
    super(webBrowser);
  }
}
