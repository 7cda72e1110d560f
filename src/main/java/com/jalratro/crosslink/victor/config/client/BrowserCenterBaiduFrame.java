/*
 * Shows an embedded native browser in an internal frame. The first page loaded is the result of
 * posting password-grant form fields to an OAuth token endpoint; after that, the frame returns to
 * whatever page was last shown. The constructor opens the native interface and queues initialize
 * on the Swing event thread. initialize sets sizing and closing options, calls forward once, and
 * installs a listener that tears the browser down and rebuilds it as the frame is iconified,
 * deactivated and reactivated. The static url decides what forward loads, and isOpen records
 * whether a browser currently sits in the content pane.
 */
package com.jalratro.crosslink.victor.config.client;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationParameters;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class BrowserCenterBaiduFrame extends FunctionFrame {

	private static final long serialVersionUID = 7182051895538874062L;
	/**
	 * Static, so every instance shares the last location until any frame is closed; forward treats
	 * null as "start from the token request".
	 */
	private static String url;
	private JWebBrowser webBrowser;
	private boolean isOpen = false;// 浏览器放入窗体后置为 true

	public BrowserCenterBaiduFrame() {
		try {
			// Opened before the queued initialize runs, because forward creates a JWebBrowser.
			NativeInterface.open();
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						initialize();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		pack();

	}

	protected void initialize() throws Exception {

		setTitle("百度");

		String username = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
		String password = (String) Consumer.getDefaultConsumer().getEnv("USER_PASSWORD");
		String pwd = Encrypter.encrypt(password);

		setPreferredSize(new Dimension(800, 700));
		setResizable(true);
		setMaximizable(true);
		// setMaximum can throw a PropertyVetoException, one reason initialize declares throws
		// Exception.
		setMaximum(true);

		setClosable(true);

		// On a first open, or after a close reset url to null, this issues the token POST.
		forward();

		this.addInternalFrameListener(new InternalFrameListener() {

			@Override
			public void internalFrameOpened(InternalFrameEvent e) {

			}

			@Override
			public void internalFrameIconified(InternalFrameEvent e) {
				// Drops the browser while iconified and clears isOpen, so the next deiconify or
				// activation builds a fresh one.
				getContentPane().removeAll();
				isOpen = false;

			}

			@Override
			public void internalFrameDeiconified(InternalFrameEvent e) {
				if (url == null) {
					// webBrowser still refers to the removed browser, so its last location becomes
					// the page to reopen.
					url = webBrowser.getResourceLocation();
				}
				if (!isOpen) {
					forward();
				}

			}

			@Override
			public void internalFrameDeactivated(InternalFrameEvent e) {
				if (url != null) {
					// Only clears the pane when iconify already reset isOpen; an open browser is
					// left in place.
					if (!isOpen) {
						getContentPane().removeAll();
					}
				}

			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				// Resetting the shared url makes the next frame start again from the token
				// request.
				url = null;
			}

			@Override
			public void internalFrameActivated(InternalFrameEvent e) {
				// Every activation records the current page, but a rebuild happens only when
				// isOpen is false.
				url = webBrowser.getResourceLocation();
				if (!isOpen) {
					forward();
				}
			}
		});

	}

	private void forward() {
		forward(null, null);
	}

	/**
	 * Each call makes a new JWebBrowser and adds it to the content pane, relying on the iconify
	 * handler to remove the previous one first.
	 */
	private void forward(String username, String paswd) {
		JPanel contentPane = new JPanel(new BorderLayout());
		JPanel webBrowserPanel = new JPanel(new BorderLayout());

		webBrowser = new JWebBrowser(NSComponentOptions.destroyOnFinalization());
		if (url == null) {
			try {

				// 获取token（登录后的凭证）token
				String tokenUsername = "<CLIENT_ID>";
				String tokenPassword = "<CLIENT_SECRET>";

				// 获取token API交互使用
				String param_username = "<USERNAME>";
				String param_password = "<PASSWORD>";

				String grant_type = "password";
				String scope = "read";
				String client_secret = "<CLIENT_SECRET>";
				String client_id = "<CLIENT_ID>";
				String postData = "username=" + param_username + "&password=" + param_password + "&grant_type="
						+ grant_type + "&scope=" + scope + "&client_secret=" + client_secret + "&client_id="
						+ client_id;

				// This local shadows the static url, so the token endpoint is never stored; the
				// static field is filled later from the browser's location.
				String url = "http://203.0.113.5:8080/pos/oauth/token";
				HashMap<String, String> headers = new HashMap<String, String>();

				webBrowser = new JWebBrowser(NSComponentOptions.destroyOnFinalization());

				WebBrowserNavigationParameters parameters = new WebBrowserNavigationParameters();

				parameters.setHeaders(headers);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", param_username);
				map.put("password", param_password);
				map.put("grant_type", grant_type);
				map.put("scope", scope);
				map.put("client_secret", client_secret);
				map.put("client_id", client_id);

				// Passing the form fields as post data makes navigate send a POST to the token
				// endpoint.
				parameters.setPostData(map);

				webBrowser.navigate(url, parameters);

			} catch (Exception e) {
				// Only the message is printed; the browser is still added below and shows whatever
				// it has loaded.
				System.err.println(e.getMessage());
			}
		} else {

			// Reopens the recorded page with a plain navigation and no post data.
			webBrowser.navigate(url);
		}

		webBrowserPanel.add(webBrowser, BorderLayout.CENTER);
		contentPane.add(webBrowserPanel, BorderLayout.CENTER);
		webBrowser.setMenuBarVisible(false);
		webBrowser.setLocationBarVisible(true);
		webBrowser.setButtonBarVisible(true);
		getContentPane().add(contentPane, BorderLayout.CENTER);
		isOpen = true;
		webBrowser.addWebBrowserListener(new WebBrowserListener() {
			public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {
				// Takes the target from the status text of the browser named in the event and
				// loads it in this browser.
				webBrowser.navigate(e.getWebBrowser().getStatusText());
				// 消费掉这个事件 ，实现在当前窗口打开链接
				e.consume();
			}

			public void windowOpening(WebBrowserWindowOpeningEvent arg0) {
			}

			public void windowClosing(WebBrowserEvent arg0) {
			}

			public void titleChanged(WebBrowserEvent arg0) {
			}

			public void statusChanged(WebBrowserEvent arg0) {
			}

			public void locationChanging(WebBrowserNavigationEvent arg0) {
			}

			public void locationChanged(WebBrowserNavigationEvent arg0) {
			}

			public void locationChangeCanceled(WebBrowserNavigationEvent arg0) {
			}

			public void loadingProgressChanged(WebBrowserEvent arg0) {
			}

			public void commandReceived(WebBrowserCommandEvent arg0) {
			}

		});

	}

	protected Object prepareData() throws Exception {
		return null;
	}

	protected void prepared(Object data) {

	}

}
