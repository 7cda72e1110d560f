/*
 * Listens for online point-change push messages and hands each one to a remote point-change
 * service. On servlet start it builds a TMC client from the app key and secret in Configuration,
 * registers a message handler and connects. Each message body goes to a PointChange stub created
 * over a session borrowed from SessionFactory, and the session is handed back afterwards. A false
 * result or any exception is logged with its stack trace, and the message is marked as failed.
 * Destroy closes the client.
 */
package com.jalratro.crosslink.alistore.tmc;

import com.jalratro.crosslink.alistore.es.intf.PointChange;
import com.jalratro.crosslink.alistore.utils.Configuration;
import com.jalratro.crosslink.alistore.utils.SessionFactory;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.taobao.api.internal.tmc.Message;
import com.taobao.api.internal.tmc.MessageHandler;
import com.taobao.api.internal.tmc.MessageStatus;
import com.taobao.api.internal.tmc.TmcClient;
import com.taobao.api.internal.toplink.LinkException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线上积分变动消息处理
 */
public class TmcHandlerServlet extends HttpServlet {
	private static Logger logger = LoggerFactory
			.getLogger(TmcHandlerServlet.class);

	private TmcClient client;

	@Override
	public void init() {
		client = new TmcClient(Configuration.getCfgMap().get(
				"APP_KEY"), Configuration.getCfgMap().get("APP_SECRET"),
				"default");
		// 消息处理，出错时将消息标记为失败
		client.setMessageHandler(new MessageHandler() {
			public void onMessage(final Message message, MessageStatus status) {
				try {
					logger.info("线上积分变动消息："
							+ message.getTopic()
							+ "\r"
							+ message.getContent());
					ClientSession session = SessionFactory
							.getCrosslinkSession();
					try {
						RMIProxy rp = new RMIProxy(session);
						PointChange pc = rp
								.newStub(PointChange.class);
						VariantHolder<String> errMsg = new VariantHolder<String>();
						// change reports an expected failure by returning false with the reason in
						// errMsg; throwing turns it into the same failure path as an exception.
						if (!pc.change(message.getContent(), errMsg)) {
							throw new Exception(errMsg.value);
						}
					} finally {
						// Runs even when the stub or the change throws, so a borrowed session is
						// handed back on every path.
						SessionFactory.returnCrosslinkSession(session);
					}
				} catch (Exception e) {
					StringWriter rw = new StringWriter();
					e.printStackTrace(new PrintWriter(rw, true));
					logger.info("onMessage错误信息："+rw.toString());
					status.fail();
				}

			}
		});
		try {
			// A connect failure is only logged, so the servlet still starts but receives no
			// messages.
			client.connect("ws://mc.api.taobao.com");
		} catch (LinkException e) {
			logger.error("TmcHandlerServlet", e);
			e.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		// client is still null if init never ran or the TmcClient constructor threw.
		if (client != null) {
			client.close();
		}
		super.destroy();
	}

}
