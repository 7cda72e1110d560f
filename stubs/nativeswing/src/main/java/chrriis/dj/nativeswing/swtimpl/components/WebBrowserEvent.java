// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

/** An event of a browser. */
public class WebBrowserEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public WebBrowserEvent(JWebBrowser webBrowser) {
    super(webBrowser);
  }

  public JWebBrowser getWebBrowser() {
    return (JWebBrowser) getSource();
  }
}
