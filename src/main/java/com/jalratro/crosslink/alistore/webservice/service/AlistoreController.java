/*
 * Serves four POST paths through Spring MVC; @ResponseBody makes the returned object the HTTP
 * reply body. The handlers share no state besides the static logger. Each call borrows a crosslink
 * session from SessionFactory, wraps it in an RMIProxy to get a Cust stub, calls the Cust method
 * that matches the path, and returns the session in a finally block. The four methods differ only
 * in the Cust call, the reply type and the code written in the catch, so a change to one flow
 * usually belongs in all four.
 */
package com.jalratro.crosslink.alistore.webservice.service;

import com.alibaba.fastjson.JSON;
import com.jalratro.crosslink.alistore.es.intf.Cust;
import com.jalratro.crosslink.alistore.utils.Configuration;
import com.jalratro.crosslink.alistore.utils.SessionFactory;
import com.jalratro.crosslink.alistore.webservice.response.ResBind;
import com.jalratro.crosslink.alistore.webservice.response.ResBindQuery;
import com.jalratro.crosslink.alistore.webservice.response.ResQuery;
import com.jalratro.crosslink.alistore.webservice.response.ResRegister;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.rmi.RMIProxy;
import com.taobao.api.internal.spi.SpiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Taobao SPI endpoints; each one reads the raw body, checks the signature against APP_SECRET,
 * forwards the body to Cust, and parses the JSON reply.
 */
@Controller
public class AlistoreController {
	/**
	 * Used at info level for each request and reply body, and at error level with the exception
	 * for each failure.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(AlistoreController.class);

	/**
	 * 功能描述：绑定查询
	 */
	@ResponseBody
	@RequestMapping(value = "/tmall.mei.crm.member.bind.query", method = RequestMethod.POST)
	public ResBindQuery bindQuery(HttpServletRequest request) throws Exception {
		// Default reply, kept if anything fails before the JSON parse succeeds, so the catch can
		// still set fields on it.
		ResBindQuery res = new ResBindQuery();
		try {
			// Lines are joined with no separators, and the same text is passed to the signature
			// check and to Cust; a read failure leaves body null.
			String body = null;
			try {
				// The body is decoded as UTF-8 whatever charset the request declares.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(request.getInputStream(), "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				// readLine strips line terminators, so a body of "a\r\nb" reaches the signature
				// check and Cust as "ab".
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				reader.close();
				body = buffer.toString();
			} catch (Exception e) {
				// A read failure is only printed, and the method carries on to the signature check
				// with body still null.
				e.printStackTrace();
			}
			logger.info("bindQuery数据包：" + body);
			// 检查签名
			if (!SpiUtils.checkSign4TextRequest(request, body, Configuration
					.getCfgMap().get("APP_SECRET"))) {
				// Rejection happens before a session is borrowed, so a request that fails the
				// check takes no pooled connection.
				throw new Exception("非来自淘宝的请求");
			}
			// The session is borrowed only after the request is validated and must be returned by
			// the finally below.
			ClientSession session = SessionFactory.getCrosslinkSession();
			try {
				RMIProxy rp = new RMIProxy(session);
				Cust cust = rp.newStub(Cust.class);
				// A new stub is built for each request, and the returned string must be JSON whose
				// fields match ResBindQuery.
				String result = cust.bindQuery(body);
				// The parsed reply replaces the default response object; if parsing fails, the
				// catch fills the default object instead.
				res = JSON.parseObject(result, ResBindQuery.class);
				// Logged only after a successful parse; if parsing throws, the raw reply is not
				// written to this info log.
				logger.info("bindQuery返回数据包：" + result);
			} finally {
				// Returning the session here releases it to the pool even when the remote call or
				// the parse throws.
				SessionFactory.returnCrosslinkSession(session);
			}
		} catch (Exception e) {
			logger.error("bindQuery", e);
			// Any failure, including a bad signature, produces a reply that is not bindable with
			// code E05 instead of an HTTP error.
			res.setBindable(false);
			res.setBind_code("E05");
		}
		return res;
	}

	/**
	 * 功能描述：绑定
	 */
	@ResponseBody
	@RequestMapping(value = "/tmall.mei.crm.bind", method = RequestMethod.POST)
	public ResBind bind(HttpServletRequest request) throws Exception {
		// Same flow as bindQuery, but the reply type is ResBind and only bind_code is set on
		// failure.
		ResBind res = new ResBind();
		try {
			String body = null;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(request.getInputStream(), "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				reader.close();
				body = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("bind数据包：" + body);
			// 检查签名
			if (!SpiUtils.checkSign4TextRequest(request, body, Configuration
					.getCfgMap().get("APP_SECRET"))) {
				throw new Exception("非来自淘宝的请求");
			}
			ClientSession session = SessionFactory.getCrosslinkSession();
			try {
				RMIProxy rp = new RMIProxy(session);
				Cust cust = rp.newStub(Cust.class);
				// bind forwards the verified body unchanged; its JSON reply must match the fields
				// of ResBind.
				String result = cust.bind(body);
				res = JSON.parseObject(result, ResBind.class);
				logger.info("bind返回数据包：" + result);
			} finally {
				SessionFactory.returnCrosslinkSession(session);
			}
		} catch (Exception e) {
			logger.error("bind", e);
			// Failures return bind code E01.
			res.setBind_code("E01");
		}
		return res;
	}

	/**
	 * 功能描述：注册
	 */
	@ResponseBody
	@RequestMapping(value = "/tmall.mei.crm.member.register", method = RequestMethod.POST)
	public ResRegister register(HttpServletRequest request) throws Exception {
		// Register path: same read, check and session steps, with ResRegister as the default
		// reply.
		ResRegister res = new ResRegister();
		try {
			String body = null;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(request.getInputStream(), "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				reader.close();
				body = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("register数据包：" + body);
			// 检查签名
			if (!SpiUtils.checkSign4TextRequest(request, body, Configuration
					.getCfgMap().get("APP_SECRET"))) {
				throw new Exception("非来自淘宝的请求");
			}
			ClientSession session = SessionFactory.getCrosslinkSession();
			try {
				RMIProxy rp = new RMIProxy(session);
				Cust cust = rp.newStub(Cust.class);
				// The register reply from Cust is parsed into ResRegister; a parse error falls to
				// the catch below.
				String result = cust.register(body);
				res = JSON.parseObject(result, ResRegister.class);
				logger.info("register返回数据包：" + result);
			} finally {
				SessionFactory.returnCrosslinkSession(session);
			}
		} catch (Exception e) {
			logger.error("register", e);
			// Failures return register code E01.
			res.setRegister_code("E01");
		}
		return res;
	}

	/**
	 * 功能描述：查询会员信息
	 */
	@ResponseBody
	@RequestMapping(value = "/tmall.mei.crm.query", method = RequestMethod.POST)
	public ResQuery query(HttpServletRequest request) throws Exception {
		// Member query: same steps, with the reply parsed into ResQuery.
		ResQuery res = new ResQuery();
		try {
			String body = null;
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(request.getInputStream(), "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				reader.close();
				body = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("query数据包：" + body);
			// 检查签名
			if (!SpiUtils.checkSign4TextRequest(request, body, Configuration
					.getCfgMap().get("APP_SECRET"))) {
				throw new Exception("非来自淘宝的请求");
			}
			// This session is released in the finally block, as in the other three handlers.
			ClientSession session = SessionFactory.getCrosslinkSession();
			try {
				RMIProxy rp = new RMIProxy(session);
				Cust cust = rp.newStub(Cust.class);
				String result = cust.query(body);
				res = JSON.parseObject(result, ResQuery.class);
				logger.info("query返回数据包：" + result);
			} finally {
				SessionFactory.returnCrosslinkSession(session);
			}
		} catch (Exception e) {
			// The error is logged under the handler name with its stack trace before the code is
			// set.
			logger.error("query", e);
			// Failures return query code E04 with no member.
			res.setQuery_code("E04");
		}
		return res;
	}
}
