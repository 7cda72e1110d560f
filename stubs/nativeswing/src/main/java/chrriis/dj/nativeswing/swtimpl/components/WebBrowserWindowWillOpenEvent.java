// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

/** A page asks for a new window; a listener that consumes the event handles the request itself. */
public class WebBrowserWindowWillOpenEvent extends WebBrowserEvent {

  private static final long serialVersionUID = 1L;
  private boolean consumed;

  public WebBrowserWindowWillOpenEvent(JWebBrowser webBrowser) {
    super(webBrowser);
  }

  public void consume() {
    consumed = true;
  }

  public boolean isConsumed() {
    return consumed;
  }
}
