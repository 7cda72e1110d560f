/*
 * Shows HTML help pages in a dialog. registerHelpKey binds F1 on a root pane to showTopic, which
 * looks the page up on the classpath and falls back from the topic's own page to package index
 * pages. The page opens in a non-modal dialog where links are followed in place. One shared
 * instance is reached through getDefault().
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Online help. A topic is a class name; its page is the classpath resource
 * help/&lt;topic with '/' for '.'&gt;.html, else the index.html of the nearest enclosing package
 * folder under help/. F1 in a registered window shows its topic.
 */
public class HelpManager {
  private static final HelpManager defaultManager = new HelpManager();

  public static HelpManager getDefault() {
    return defaultManager;
  }

  public void registerHelpKey(JComponent rootPane, final String topic) {
    // WHEN_IN_FOCUSED_WINDOW makes F1 work from any focused component in the window. A second call
    // on the same root pane replaces the topic, since both calls use the action key "help".
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
    rootPane.getActionMap().put("help", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        showTopic(topic);
      }
    });
  }

  public void showTopic(String topic) {
    // The active window may be null, in which case the message or dialog has no owner.
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    URL page = findPage(topic);
    if (page == null) {
      JOptionPane.showMessageDialog(owner, "No help is available for " + topic, "Help",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    try {
      final JEditorPane pane = new JEditorPane(page);
      pane.setEditable(false);
      // An activated link replaces the page in the same pane; a link that fails shows its error
      // and leaves the current page.
      pane.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
              pane.setPage(e.getURL());
            } catch (java.io.IOException ex) {
              JOptionPane.showMessageDialog(pane, ex.getMessage(), "Help", JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      });
      // This constructor makes a modeless dialog, so setVisible returns at once.
      JDialog dialog = new JDialog(owner, "Help");
      dialog.getContentPane().add(new JScrollPane(pane));
      dialog.setSize(new Dimension(640, 480));
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
    } catch (java.io.IOException e) {
      JOptionPane.showMessageDialog(owner, e.getMessage(), "Help", JOptionPane.ERROR_MESSAGE);
    }
  }

  private static URL findPage(String topic) {
    ClassLoader loader = HelpManager.class.getClassLoader();
    String path = topic.replace('.', '/');
    URL page = loader.getResource("help/" + path + ".html");
    // Topic a.b.Frame tries help/a/b/Frame.html, then help/a/b/index.html, help/a/index.html and
    // finally help/index.html; null means none of these exists.
    while (page == null && path.length() > 0) {
      int slash = path.lastIndexOf('/');
      path = slash < 0 ? "" : path.substring(0, slash);
      page = loader.getResource("help/" + (path.length() == 0 ? "" : path + "/") + "index.html");
    }
    return page;
  }
}
