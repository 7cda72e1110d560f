// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

import java.util.Map;

/** Extra request headers and form data (sent as a POST) for a navigation. */
public class WebBrowserNavigationParameters {

  private Map<String, String> headers;
  private Map<String, String> postData;

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setPostData(Map<String, String> postData) {
    this.postData = postData;
  }

  public Map<String, String> getPostData() {
    return postData;
  }
}
