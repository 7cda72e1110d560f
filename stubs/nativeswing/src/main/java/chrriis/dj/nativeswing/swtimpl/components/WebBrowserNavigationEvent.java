// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

/** The browser moves to another location. */
public class WebBrowserNavigationEvent extends WebBrowserEvent {

  private static final long serialVersionUID = 1L;
  private final String newResourceLocation;

  public WebBrowserNavigationEvent(JWebBrowser webBrowser, String newResourceLocation) {
    super(webBrowser);
    this.newResourceLocation = newResourceLocation;
  }

  public String getNewResourceLocation() {
    return newResourceLocation;
  }
}
