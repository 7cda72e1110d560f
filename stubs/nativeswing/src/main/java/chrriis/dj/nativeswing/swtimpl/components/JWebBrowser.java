// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl.components;

import chrriis.dj.nativeswing.NSComponentOptions;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * A browser panel: menu bar, button bar (back, reload) and location bar above the page. Pages are
 * loaded in the background; a navigation with post data is sent as a form POST.
 */
public class JWebBrowser extends JPanel {

  private static final long serialVersionUID = 1L;

  private final JEditorPane page = new JEditorPane();
  private final JTextField locationField = new JTextField();
  private final JToolBar buttonBar = new JToolBar();
  private final JMenuBar menuBar = new JMenuBar();
  private final List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();
  private final List<String> history = new ArrayList<String>();
  private String location = null;
  private String statusText = "";

  /**
   * The options are ignored.
   */
  public JWebBrowser(NSComponentOptions... options) {
    super(new BorderLayout());
    AbstractAction back = new AbstractAction("Back") {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        if (history.size() > 1) {
          history.remove(history.size() - 1);
          load(history.remove(history.size() - 1), null);
        }
      }
    };
    AbstractAction reload = new AbstractAction("Reload") {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        if (location != null) {
          load(location, null);
        }
      }
    };
    JMenu menu = new JMenu("Navigate");
    menu.add(back);
    menu.add(reload);
    menuBar.add(menu);
    buttonBar.setFloatable(false);
    buttonBar.add(new JButton(back));
    buttonBar.add(new JButton(reload));
    locationField.addActionListener(e -> navigate(locationField.getText().trim()));
    JPanel bars = new JPanel(new BorderLayout());
    bars.add(menuBar, BorderLayout.NORTH);
    bars.add(buttonBar, BorderLayout.WEST);
    bars.add(locationField, BorderLayout.CENTER);
    add(bars, BorderLayout.NORTH);
    page.setEditable(false);
    page.addHyperlinkListener(e -> followLink(e));
    add(new JScrollPane(page), BorderLayout.CENTER);
  }

  /**
   * Only statusChanged, windowWillOpen and locationChanged are ever fired here. DJ Native Swing
   * also reports locationChanging, titleChanged, loadingProgressChanged, commandReceived and
   * window opening and closing.
   */
  private void followLink(HyperlinkEvent e) {
    String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
    if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
      setStatus(url);
    } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
      setStatus("");
    } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      AttributeSet a = e.getSourceElement() == null ? null
          : (AttributeSet) e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
      if (a != null && "_blank".equals(a.getAttribute(HTML.Attribute.TARGET))) {
        // A page that asks for a new window: listeners may take over, else it opens here.
        WebBrowserWindowWillOpenEvent event = new WebBrowserWindowWillOpenEvent(this);
        for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners)) {
          l.windowWillOpen(event);
        }
        if (event.isConsumed()) {
          return;
        }
      }
      navigate(url);
    }
  }

  private void setStatus(String text) {
    statusText = text == null ? "" : text;
    WebBrowserEvent event = new WebBrowserEvent(this);
    for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners)) {
      l.statusChanged(event);
    }
  }

  public boolean navigate(String resourceLocation) {
    return navigate(resourceLocation, null);
  }

  public boolean navigate(String resourceLocation, WebBrowserNavigationParameters parameters) {
    if (resourceLocation == null || resourceLocation.length() == 0) {
      return false;
    }
    load(resourceLocation, parameters);
    return true;
  }

  private void load(final String url, final WebBrowserNavigationParameters parameters) {
    location = url;
    history.add(url);
    locationField.setText(url);
    Thread loader = new Thread(() -> {
      String html;
      try {
        html = fetch(url, parameters);
      } catch (IOException e) {
        html = "<html><body><p>Cannot open " + url + ": " + e.getMessage() + "</p></body></html>";
      }
      final String text = html;
      SwingUtilities.invokeLater(() -> show(url, text));
    }, "web browser");
    loader.setDaemon(true);
    loader.start();
  }

  private static String fetch(String url, WebBrowserNavigationParameters parameters)
      throws IOException {
    URLConnection connection = new URL(url).openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      // Other schemes (file:, jar:) are read as they are: no headers, no form.
      return read(connection.getInputStream());
    }
    HttpURLConnection c = (HttpURLConnection) connection;
    Map<String, String> headers = parameters == null ? null : parameters.getHeaders();
    if (headers != null) {
      headers.forEach(c::setRequestProperty);
    }
    Map<String, String> post = parameters == null ? null : parameters.getPostData();
    if (post != null) {
      StringBuilder form = new StringBuilder();
      for (Map.Entry<String, String> e : post.entrySet()) {
        form.append(form.length() == 0 ? "" : "&")
            .append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
      }
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    return read(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream());
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream s = in) {
        s.transferTo(body);
      }
    }
    return body.toString(StandardCharsets.UTF_8);
  }

  private void show(String url, String html) {
    if (!url.equals(location)) {
      return;
    }
    // JEditorPane renders only simple HTML and runs no JavaScript, unlike the native browser of DJ
    // Native Swing, so script-driven pages render differently and pages can send no commands.
    page.setContentType("text/html");
    try {
      ((HTMLDocument) page.getDocument()).setBase(new URL(url));
    } catch (IOException e) {
      // A location that is no URL keeps no base for relative links.
    }
    page.setText(html);
    page.setCaretPosition(0);
    WebBrowserNavigationEvent event = new WebBrowserNavigationEvent(this, url);
    for (WebBrowserListener l : new ArrayList<WebBrowserListener>(listeners)) {
      l.locationChanged(event);
    }
  }

  public String getResourceLocation() {
    return location;
  }

  public String getStatusText() {
    return statusText;
  }

  public void addWebBrowserListener(WebBrowserListener listener) {
    listeners.add(listener);
  }

  public void setMenuBarVisible(boolean visible) {
    menuBar.setVisible(visible);
  }

  public void setLocationBarVisible(boolean visible) {
    locationField.setVisible(visible);
  }

  public void setButtonBarVisible(boolean visible) {
    buttonBar.setVisible(visible);
  }
}
