/*
 * Fetches signed login parameters for the current user through an RMI BrowserDispatch stub. It
 * then opens the resulting login URL either inside an embedded native browser or through the
 * platform browser. The constructor queues prepareData and then initialize on the Swing event
 * thread; prepareData fills token, and forward builds the query string from its cp_login_*
 * entries. When token is null, nothing is shown.
 */
package com.jalratro.crosslink.victor.config.client;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.jalratro.crosslink.victor.config.intf.BrowserDispatch;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.BrowserExecutor;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BrowserDispatchFrame extends FunctionFrame{

	private static final long serialVersionUID = 3269819710420134325L;
	private JWebBrowser webBrowser;
	private String url;
	/**
	 * Stays null when getToken fails, because prepareData then throws before assigning it.
	 */
	private HashMap<String, String> token;

	public BrowserDispatchFrame() {
		try {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						// Must run first: it fills token, and if it throws, initialize in the same
						// try is skipped.
						prepareData(); 
						initialize();// 页面赋值
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),this.getTitle(), JOptionPane.ERROR_MESSAGE); 
		}

		pack();
	}
	
	protected void initialize() throws Exception {
		forward();
	}
	
	private void forward () {
		if(token != null) {
			try {
				
				 
				String browser_mode = token.get("cp_login_browser_mode");//接口类型平台/内置/第三方
				String login_url = token.get("cp_login_url");//接口url
				String sys = token.get("cp_login_sys");//系统接口代码
				String user = token.get("cp_login_user");//引用接口的用户
				String nonce_str = token.get("cp_login_nonce_str");//接口随机数
				String timestamp = token.get("cp_login_timestamp");//接口时间戳
				String sign = token.get("cp_login_sign");//接口签名
				String app_key = token.get("cp_login_app_key");//接口key
				// A missing map entry is appended as the literal text null, for example sys=null.
				String url_param = "?sys="+sys+"&user="+user+"&nonce_str="+nonce_str
						+"&timestamp="+timestamp+"&sign="+sign+"&appKey="+app_key;
				url = login_url+url_param;
				 
				// Only the exact value inner embeds the page; any other value, including a missing
				// mode, hands the URL to BrowserExecutor.
				if("inner".equals(browser_mode)) {
					//内置浏览器
					innerBroswer();
				}else {
					//平台跳转浏览器
					BrowserExecutor.execute(url);
					// In this mode the frame holds no content, so it is collapsed and disposed
					// once the URL has been handed off.
					setPreferredSize(new Dimension(0,0)); 
					this.dispose();
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,"异常"+":" + e.getMessage(),this.getTitle(), JOptionPane.ERROR_MESSAGE); 
			}
		}
		
	}
	
	/**内置浏览器*/
	private void innerBroswer() throws Exception {
		setTitle("内置浏览器");
		// Opened here, so the native interface starts only when inner mode is chosen.
		NativeInterface.open() ; 
		setBounds(0, 0, 1000, 800);
		setResizable(true);
		setMaximizable(true); 
		setMaximum(true); 
		setClosable(true); 
		
		 
		webBrowser = new JWebBrowser (NSComponentOptions.destroyOnFinalization() ) ; 
		// Load the webpage . 
		webBrowser.navigate(url);
		
		JPanel contentPane = new JPanel(new BorderLayout ( ) ) ; 
		JPanel webBrowserPanel = new JPanel(new BorderLayout () ) ; 
		webBrowserPanel.add(webBrowser,BorderLayout.CENTER);
	    contentPane.add(webBrowserPanel,BorderLayout.CENTER);
 
	    this.getContentPane().add(contentPane, BorderLayout.CENTER); 
	    webBrowser.setMenuBarVisible(false);
	    webBrowser.setLocationBarVisible(true);
	    webBrowser.setButtonBarVisible(true); 
	    
	}

	protected Object prepareData() throws Exception {
		// Sends USER_CODE from the session to getToken through a stub built on the session's RMI
		// proxy. On false it shows errMsg and throws; on true it keeps the filled map in token.
		VariantHolder<String> errMsg = new VariantHolder<String>();
		RMIProxy proxy = new RMIProxy(Consumer
				.getDefaultConsumer().getSession());
		com.jalratro.crosslink.victor.config.intf.BrowserDispatch browserDispatch = proxy
				.newStub(com.jalratro.crosslink.victor.config.intf.BrowserDispatch.class);
		VariantHolder<HashMap<String, String>> tokenMap = new VariantHolder<HashMap<String, String>>();
		 
		tokenMap.value = new HashMap<String, String>();
		HashMap<String,String> option = new HashMap<String,String>();
		// 从session中获取用户编号
		option.put("USER_CODE", (String) Consumer.getDefaultConsumer().getEnv("USER_CODE"));
		if (!browserDispatch.getToken(option,tokenMap, errMsg)) {
			JOptionPane.showMessageDialog(this, errMsg.value, this.getTitle(), JOptionPane.ERROR_MESSAGE);
			throw new Exception(errMsg.value);
		}
		
		token = tokenMap.value;
		return null;
	}
	protected void prepared(Object data) {
		
		
	}

}
