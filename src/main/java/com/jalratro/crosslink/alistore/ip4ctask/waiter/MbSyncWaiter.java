/*
 * Sends each customer row found under a task's source document to the Tmall member-sync API, with
 * the customer's mobile number, grade level and available points. The task entity names the
 * document type, unit and number. The ALISTORE_SETTING parameter supplies the endpoint and
 * credentials. A SQL query chosen by document type yields the rows, and each row becomes one
 * request. Any failure ends in a false return with text in msg.
 */
package com.jalratro.crosslink.alistore.ip4ctask.waiter;

import com.alibaba.fastjson.JSON;
import com.crosslink.ip4c.task.entity.TaskEntity;
import com.jalratro.crosslink.alistore.ip4ctask.homeintf.MbSyncHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.TmallMeiCrmMemberSyncRequest;
import com.taobao.api.response.TmallMeiCrmMemberSyncResponse;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class MbSyncWaiter implements MbSyncHome {

	private static final Logger log = Logger.getLogger(MbSyncWaiter.class);

	/**
	 * Returns true only when every selected row was either skipped or accepted by the API. A
	 * failed cast of data, an unknown type, a missing document or a rejected request all end in
	 * the catch block.
	 */
	@Override
	public boolean execute(Object data, VariantHolder<String> msg)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("ALI-MB");

			TaskEntity taskEntity = (TaskEntity) data;
			String docType = taskEntity.getSrcDocType();
			BigDecimal docUnitId = taskEntity.getSrcDocUnitId();
			String docNum = taskEntity.getSrcDocNum();

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);

			PatternedCodeTable codeTable = new PatternedCodeTable(
					sysParameter.getValue("ALISTORE_SETTING"));

			// URL, APP_KEY, APP_SECRET and SESSION are all read from one parameter value. SESSION
			// serves every row unless brand control replaces it row by row.
			String url = codeTable.get(new String[] { "URL" }, null);
			String appKey = codeTable.get(new String[] { "APP_KEY" }, null);
			String appSecret = codeTable.get(new String[] { "APP_SECRET" },
					null);
			String sessionKey = codeTable
					.get(new String[] { "SESSION" }, null);
			// With brand control on, each query adds the CUST_BRAND and IBRAND_MAP2 joins and
			// takes grade and available points from G instead of C. It also returns a SESSIONKEY
			// per brand, and the two extra opening parentheses balance those two joins.
			boolean customerBrandControl = BoolStr
					.getBoolean(sysParameter
							.getValue("CUSTOMER_BRAND_CONTROL"));

			// All three queries return the same column names, so the loop reads them alike. When a
			// grade has no CUST_GRD_MAP entry in D, GRD_VAL falls back to the raw grade code. The
			// inner joins drop any customer missing from SYS_PRSNL, CUST or EX_SYS_CUST.
			if (docType.equals("RLB")) {
				st.prepare(new StringBuilder()
						.append("SELECT B.MOBILE_NUM, $IIF$(D.CODE IS NULL, ")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(", D.DESCRIPTION) AS GRD_VAL, ")
						.append("A.PNT_PS, A.PNT_ENC, ")
						.append(customerBrandControl ? "G.PNT_AVL, H.DESCRIPTION AS SESSIONKEY"
								: "C.PNT_AVL")
						.append(" FROM ").append(customerBrandControl ? "((" : "")
						.append("((((RLB A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) ")
						.append("INNER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID)) ")
						.append(customerBrandControl ? "INNER JOIN CUST_BRAND G ON (C.CUST_ID = G.CUST_ID AND C.OWNER_ID = G.OWNER_ID)) INNER JOIN SYS_CODE_DTL H ON (G.BRAND_ID = H.CODE AND H.CODE_TYPE = 'IBRAND_MAP2')) "
								: "")
						.append("INNER JOIN EX_SYS_CUST F ON (A.CUST_ID = F.CUST_ID AND A.CUST_OWNER_ID = F.CUST_OWNER_ID)) ")
						.append("LEFT OUTER JOIN SYS_CODE_DTL D ON (")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(" = D.CODE AND D.CODE_TYPE = 'CUST_GRD_MAP')) ")
						.append("WHERE A.SHOP_ID = :UNIT_ID AND A.RLB_NUM = :DOC_NUM AND F.EX_SYS_ID = :EX_SYS_ID")
						.toString());
			} else if (docType.equals("BPB")) {
				st.prepare(new StringBuilder()
						.append("SELECT B.MOBILE_NUM, $IIF$(D.CODE IS NULL, ")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(", D.DESCRIPTION) AS GRD_VAL, ")
						.append("A.PNT_PS, A.PNT_ENC, ")
						.append(customerBrandControl ? "G.PNT_AVL, H.DESCRIPTION AS SESSIONKEY"
								: "C.PNT_AVL")
						.append(" FROM ").append(customerBrandControl ? "((" : "")
						.append("((((BPB_DTL A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) ")
						.append("INNER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID)) ")
						.append(customerBrandControl ? "INNER JOIN CUST_BRAND G ON (C.CUST_ID = G.CUST_ID AND C.OWNER_ID = G.OWNER_ID)) INNER JOIN SYS_CODE_DTL H ON (G.BRAND_ID = H.CODE AND H.CODE_TYPE = 'IBRAND_MAP2')) "
								: "")
						.append("INNER JOIN EX_SYS_CUST F ON (A.CUST_ID = F.CUST_ID AND A.CUST_OWNER_ID = F.CUST_OWNER_ID)) ")
						.append("LEFT OUTER JOIN SYS_CODE_DTL D ON (")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(" = D.CODE AND D.CODE_TYPE = 'CUST_GRD_MAP')) ")
						.append("WHERE A.UNIT_ID = :UNIT_ID AND A.BPB_NUM = :DOC_NUM AND F.EX_SYS_ID = :EX_SYS_ID")
						.toString());
			} else if (docType.equals("PEB")) {
				// PEB has no separate points columns, so PNT_PS is a constant 0 and PNT_ENC is
				// TTL_PNT, which keeps the column list the same as the other queries.
				st.prepare(new StringBuilder()
						.append("SELECT B.MOBILE_NUM, $IIF$(D.CODE IS NULL, ")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(", D.DESCRIPTION) AS GRD_VAL, ")
						.append("0 AS PNT_PS, A.TTL_PNT AS PNT_ENC, ")
						.append(customerBrandControl ? "G.PNT_AVL, H.DESCRIPTION AS SESSIONKEY"
								: "C.PNT_AVL")
						.append(" FROM ").append(customerBrandControl ? "((" : "")
						.append("((((PEB A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) ")
						.append("INNER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID)) ")
						.append(customerBrandControl ? "INNER JOIN CUST_BRAND G ON (C.CUST_ID = G.CUST_ID AND C.OWNER_ID = G.OWNER_ID)) INNER JOIN SYS_CODE_DTL H ON (G.BRAND_ID = H.CODE AND H.CODE_TYPE = 'IBRAND_MAP2')) "
								: "")
						.append("INNER JOIN EX_SYS_CUST F ON (A.CUST_ID = F.CUST_ID AND A.CUST_OWNER_ID = F.CUST_OWNER_ID)) ")
						.append("LEFT OUTER JOIN SYS_CODE_DTL D ON (")
						.append(customerBrandControl ? "G.CUST_GRD"
								: "C.CUST_GRD")
						.append(" = D.CODE AND D.CODE_TYPE = 'CUST_GRD_MAP')) ")
						.append("WHERE A.SHOP_ID = :UNIT_ID AND A.PEB_NUM = :DOC_NUM AND F.EX_SYS_ID = :EX_SYS_ID")
						.toString());
			} else {
				// Any other document type is rejected here and, through the catch, makes the
				// method return false.
				throw new IllegalArgumentException();
			}

			st.setBigDecimal("UNIT_ID", docUnitId);
			st.setString("DOC_NUM", docNum);
			// Only customers linked to the ALISTORE external system match.
			st.setString("EX_SYS_ID", "ALISTORE");

			RecordSet ds = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			// An empty result, including one emptied by the inner joins, is reported as the
			// document not existing, using the type's caption and the number.
			if (ds.recordCount() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption(docType), docNum));
			}

			for (int i = 0; i < ds.recordCount(); i++) {
				Record rc = ds.getRecord(i);
				// Under brand control, a row whose brand maps to no session key is skipped without
				// error. A document whose rows are all skipped still returns true.
				if (customerBrandControl) {
					sessionKey = rc.getField("SESSIONKEY").getString();
					if (sessionKey == null || sessionKey.length() == 0) {
						continue;
					}
				}
				SysInformationHome sysInformation = WaiterFactory
						.getWaiter(SysInformationHome.class);
				// The current time in milliseconds becomes the request version, taken afresh for
				// each row.
				Date now = sysInformation.now();
				TmallMeiCrmMemberSyncRequest req = new TmallMeiCrmMemberSyncRequest();
				req.setMobile(rc.getField("MOBILE_NUM").getString());
				// longValue truncates: 12.9 available points go out as 12, and a grade value of
				// "2.7" goes out as level 2.
				req.setPoint(rc.getField("PNT_AVL").getNumber().longValue());
				req.setLevel(new BigDecimal(rc.getField("GRD_VAL").getString())
						.longValue());
				req.setVersion(now.getTime());
				TaobaoClient client = new DefaultTaobaoClient(url, appKey,
						appSecret);
				// A new client is built for each row from the same URL and keys.
				TmallMeiCrmMemberSyncResponse res = client.execute(req,
						sessionKey);
				// The first rejected row stops the loop, and requests already accepted for earlier
				// rows stay sent.
				if (!res.isSuccess()) {
					String response = res.getBody();
					String content = JSON.toJSONString(req);

					// The session owner's log records the request as JSON and the raw response
					// body; the thrown exception then carries the body into msg.
					WaiterFactory.getSession().getOwner().log(new StringBuilder().append("积分上传报文：").append(content).append(System.getProperty("line.separator")).append("错误响应：").append(response).toString(),
							true);
					throw new Exception(new StringBuilder().append("错误响应：")
							.append(response).toString());
				}
			}
			st.close();

			return true;
		} catch (Exception e) {
			log.error("execute", e);
			// msg is filled from the exception here, and the check below only adds a class name.
			ExceptionFormat.format(e, msg);
			// An exception without a message of its own (new BigDecimal("") of a customer without
			// a grade: NumberFormatException, caused by an ArrayIndexOutOfBoundsException) is
			// named by its class, so the task's failure text says what went wrong.
			if (e.getMessage() == null && e.getCause() != null) {
				msg.value = e.getClass().getName() + ": " + msg.value;
			}
		}
		// Reached only after an exception.
		return false;
	}
}
