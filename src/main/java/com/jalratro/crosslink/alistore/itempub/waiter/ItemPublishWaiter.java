/*
 * Publishes one Taobao item per distinct product class in the rows it is given. It checks
 * permission, then reads the store settings and the shipping location once. It groups the rows by
 * class and sends one taobao.item.add call per class through a single client. A refused or failing
 * item is recorded and the loop goes on, so a call can end with some classes published and others
 * refused. Nothing is written to the database; the outcome comes back only through retData and
 * msg.
 */
package com.jalratro.crosslink.alistore.itempub.waiter;

import com.jalratro.crosslink.alistore.itempub.homeintf.ItemPublishHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoResponse;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts product classes on the Taobao store (TOP API taobao.item.add through the served
 * DefaultTaobaoClient; gateway, keys and session in system parameter ALISTORE_SETTING: URL,
 * APP_KEY, APP_SECRET, SESSION, as the member sync uses). Each product class of the screen's rows
 * becomes one item: category CAT_ID, TITLE, SUB_TITLE as selling point, DESCRIPTION, SALE_PRICE,
 * the class code as outer id, BARCODE, kept in stock (OPR_TYPE STORE) or put on sale, located at
 * the session unit's province and city.
 */
public class ItemPublishWaiter implements ItemPublishHome {

	/**
	 * The screen passes its rows (RecordSet) as param. retData gets the PROD_CLS_IDs published
	 * (ArrayList of BigDecimal); msg stays null when every class was published, else it lists the
	 * classes refused and why. Returns whether all were published.
	 */
	public boolean itemPublish(Object data, Object param, VariantHolder<Object> retData,
			VariantHolder<String> msg) throws RemoteException {
		ArrayList<BigDecimal> published = new ArrayList<BigDecimal>();
		// retData is set before any step can fail, so the caller always gets the list: empty when
		// an early step throws, partly filled when only some items are refused.
		retData.value = published;
		try {
			// A false answer stops the call before any settings are read and passes on the check's
			// own message.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"TAOBAO_ITEM_PUBLISH", Global.UNKNOWN_ID, msg))
				throw new Exception(msg.value);
			// The rows come from param when it is a RecordSet, otherwise from data; anything else
			// makes the cast throw and ends in the catch.
			RecordSet rows = (RecordSet) (param instanceof RecordSet ? param : data);
			PatternedCodeTable setting = new PatternedCodeTable(WaiterFactory
					.getWaiter(SysParameterHome.class).getValue("ALISTORE_SETTING"));
			// Each setting is read by a one-key path with null as its default, so a missing key
			// reaches the check below as null.
			String url = setting.get(new String[] { "URL" }, null);
			String appKey = setting.get(new String[] { "APP_KEY" }, null);
			String appSecret = setting.get(new String[] { "APP_SECRET" }, null);
			String session = setting.get(new String[] { "SESSION" }, null);
			if (empty(url) || empty(appKey) || empty(appSecret) || empty(session))
				throw new Exception("The Taobao store is not set up: system parameter "
						+ "ALISTORE_SETTING needs URL, APP_KEY, APP_SECRET and SESSION.");
			// Looked up once and shared by every item.
			String[] location = location();

			// The rows of one product class make one item, described by its first row.
			Map<BigDecimal, Record> classes = new LinkedHashMap<BigDecimal, Record>();
			// putIfAbsent keeps the first row of each class, and the map keeps first-seen order:
			// rows with class ids 7, 7, 9 make two requests, for 7 from row 0 and for 9 from row
			// 2.
			for (int i = 0; i < rows.recordCount(); i++)
				classes.putIfAbsent(rows.getRecord(i).getField("PROD_CLS_ID").getNumber(),
						rows.getRecord(i));
			// One client serves all items; the session key is passed on each call.
			DefaultTaobaoClient client = new DefaultTaobaoClient(url, appKey, appSecret);
			List<String> refused = new ArrayList<String>();
			for (Map.Entry<BigDecimal, Record> entry : classes.entrySet()) {
				Record row = entry.getValue();
				ItemAddRequest request = new ItemAddRequest();
				request.putOtherTextParam("cid", row.getField("CAT_ID").getString());
				request.putOtherTextParam("title", row.getField("TITLE").getString());
				request.putOtherTextParam("sell_point", row.getField("SUB_TITLE").getString());
				request.putOtherTextParam("desc", row.getField("DESCRIPTION").getString());
				// toPlainString keeps the price out of exponent notation, so a SALE_PRICE of 1E+2
				// is sent as 100.
				request.putOtherTextParam("price", row.getField("SALE_PRICE").getNumber()
						.toPlainString());
				request.putOtherTextParam("outer_id", row.getField("PROD_CLS_CODE").getString());
				request.putOtherTextParam("barcode", row.getField("BARCODE").getString());
				// Any OPR_TYPE except STORE, null included, puts the item on sale.
				request.putOtherTextParam("approve_status", "STORE".equals(row.getField(
						"OPR_TYPE").getString()) ? "instock" : "onsale");
				// Items are created with no stock.
				request.putOtherTextParam("num", "0");
				request.putOtherTextParam("type", "fixed");
				request.putOtherTextParam("stuff_status", "new");
				// Both location values are null when the session unit has no SYS_UNIT row.
				request.putOtherTextParam("location.state", location[0]);
				request.putOtherTextParam("location.city", location[1]);
				// Failures are caught per item, so one bad class does not stop the rest.
				try {
					ItemAddResponse response = client.execute(request, session);
					// Only a successful answer adds the class id; a refusal is reported as the
					// class code followed by the sub-message when present, otherwise the main
					// message.
					if (response.isSuccess())
						published.add(entry.getKey());
					else
						refused.add(row.getField("PROD_CLS_CODE").getString() + ": "
								+ (response.getSubMsg() != null ? response.getSubMsg()
										: response.getMsg()));
				} catch (Exception e) {
					// A thrown call is refused the same way, with the formatted exception text.
					refused.add(row.getField("PROD_CLS_CODE").getString() + ": "
							+ ExceptionFormat.format(e));
				}
			}
			// Any refusal sets msg to one line per refused class and returns false, while retData
			// still lists the classes that were published.
			if (!refused.isEmpty()) {
				msg.value = String.join(System.lineSeparator(), refused);
				return false;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			return false;
		}
	}

	/** Province and city of the session unit, where the items are shipped from. */
	private static String[] location() throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		stmt.prepare("SELECT PROVINCE, CITY FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
		// The unit is the OWNER_ID topic of the session context, so the location follows the
		// session.
		stmt.setBigDecimal("UNIT_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
		ResultSet rs = stmt.executeQuery();
		// A missing unit row yields two nulls instead of an exception.
		String[] location = rs.next() ? new String[] { rs.getString("PROVINCE"),
				rs.getString("CITY") } : new String[2];
		stmt.close();
		return location;
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	/** The TOP request taobao.item.add; its parameters are put as text parameters. */
	public static class ItemAddRequest extends BaseTaobaoRequest<ItemAddResponse> {
		public String getApiMethodName() {
			return "taobao.item.add";
		}

		/**
		 * Returns the map that putOtherTextParam fills, so every parameter set above is sent.
		 */
		public Map<String, String> getTextParams() {
			return udfParams;
		}

		public Class<ItemAddResponse> getResponseClass() {
			return ItemAddResponse.class;
		}

		public void check() {
		}
	}

	/** The answer of taobao.item.add; the client fills success, body and error codes. */
	public static class ItemAddResponse extends TaobaoResponse {
		private static final long serialVersionUID = 1L;
	}
}
