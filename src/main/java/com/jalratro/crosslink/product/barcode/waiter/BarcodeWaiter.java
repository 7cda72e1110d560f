/*
 * Assigns barcodes to products and takes them back. generate first checks that the unit and mode
 * allow the requested type and prefix, then reads the resource's LAST_NUM. For each product with
 * no real barcode, it takes one from the caller, from the recycle pool or from the next sequence
 * number, and calculate appends the check digit. It then writes the product row and finally stores
 * the advanced LAST_NUM. reclaim sends the current barcodes of the given products to the recycle
 * pool and overwrites them with an '@' marker, which generate later treats as "needs a barcode".
 * Both methods report failures through exceptionMessage, mark the transaction for rollback and
 * return false.
 */
package com.jalratro.crosslink.product.barcode.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeControlHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeRecyclePoolHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeResourceHome;
import com.jalratro.crosslink.product.barcode.types.BarcodeType;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class BarcodeWaiter implements BarcodeHome {

	/**
	 * Messages are loaded from the Res bundle in this class's own package.
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(BarcodeWaiter.class.getPackage().getName() + ".Res");
	/**
	 * Barcode length per type code, filled once from BarcodeType.map rows of the form {type,
	 * length}; types missing here fall back to 13 in generate.
	 */
	private static final HashMap<String, Integer> barcodeLengths = new HashMap<String, Integer>();
	static {
		for (int i = 0; i < BarcodeType.map.length; ++i)
			barcodeLengths.put((String) BarcodeType.map[i][0],
					(Integer) BarcodeType.map[i][1]);
	}

	/**
	 * Only EAN and EN8 get a check digit; any other type returns the input unchanged. Digits are
	 * read from the right: the rightmost and every second one before it are weighted 3, the rest
	 * 1. For example, "123" gives sum = 3 + 1 = 4 and sum3 = 2, so (12 + 2) % 10 = 4, the check
	 * digit is 10 - 4 = 6, and the result is "1236".
	 */
	public String calculate(String barcodeType, String barcode)
			throws RemoteException {
		int sum = 0;
		int sum3 = 0;
		int idx = barcode.length() - 1;
		int zero = '0';

		if (!barcodeType.equals("EAN") && !barcodeType.equals("EN8")) {
			return barcode;
		}

		for (; idx >= 0; idx -= 2) {
			sum += barcode.charAt(idx) - zero;
			if (idx > 0)
				sum3 += barcode.charAt(idx - 1) - zero;
		}
		int chkCode = (3 * sum + sum3) % 10;
		// A remainder of 0 keeps the check digit 0 instead of turning it into 10.
		if (chkCode > 0)
			chkCode = 10 - chkCode;
		return barcode + (char) (zero + chkCode);
	}

	public boolean generate(BigDecimal unitID, String barcodeMode,
			String barcodeType, String barcodePrefix, boolean useOldBarcodes,
			VariantHolder<Object[][]> data2,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		try {
			// Each data row is {productID, barcode}; column 1 is both input (a caller-chosen code
			// without its check digit) and output (the final barcode).
			Object[][] data = data2.value;
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			String barcodeFieldName = "";
			// An unknown mode leaves the field name empty, so the later column reads and UPDATEs
			// use no real column.
			if (barcodeMode.equals("IN"))
				barcodeFieldName = "INNER_BC";
			else if (barcodeMode.equals("IT"))
				barcodeFieldName = "INTL_BC";
			else if (barcodeMode.equals("LB"))
				barcodeFieldName = "LBL_BC";
			// BarcodeControlHome.get fills slot 1 of this array with the control rows for the unit
			// and mode; only that slot is read afterwards.
			RecordSet[] rsArr = { null, new RecordSet() };
			VariantHolder holder = new VariantHolder();
			holder.value = rsArr;
			if (!WaiterFactory
					.getWaiter(BarcodeControlHome.class).get(new Object[] {
					unitID, barcodeMode }, holder, exceptionMessage))
				throw new Exception(exceptionMessage.value);
			RecordSet rs = ((RecordSet[]) holder.value)[1];
			Boolean found = false;
			// The type and prefix pair must appear among the control rows; otherwise the whole run
			// fails before any barcode is handed out.
			for (int i = 0; i < rs.recordCount(); i++) {
				found = rs.getRecord(i).getField("BC_TYPE").getString()
						.equals(barcodeType)
						&& rs.getRecord(i).getField("BC_PREF").getString()
								.equals(barcodePrefix);
				if (found)
					break;
			}
			if (!found)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_OBJECT_IS_NOT_VALID"), DataModel
						.getDefault().getCaption("BC_RES"), barcodeMode + ":"
						+ barcodeType + ":" + barcodePrefix));
			// The holder is reused, so its value is reset to an empty RecordSet before the
			// resource lookup.
			holder.value = new RecordSet();
			if (!WaiterFactory
					.getWaiter(BarcodeResourceHome.class).get(new Object[] {
					barcodeType, barcodePrefix }, holder, exceptionMessage))
				throw new Exception(exceptionMessage.value);
			// lastNum is kept locally for the whole loop and written back only once at the end, so
			// an exception part-way leaves BC_RES unchanged after rollback.
			int lastNum = ((RecordSet) holder.value).getRecord(0)
					.getField("LAST_NUM").getInt();
			ProductHome productHome = WaiterFactory
					.getWaiter(ProductHome.class);
			String barcode = null;
			BarcodeRecyclePoolHome homeIntf = WaiterFactory
					.getWaiter(BarcodeRecyclePoolHome.class);
			for (int i = 0; i < data.length; i++) {
				BigDecimal productID = (BigDecimal) data[i][0];
				if (!productHome.get(productID, holder, exceptionMessage))
					throw new Exception(exceptionMessage.value);

				RecordSet prodRS = (RecordSet) holder.value;
				// A non-empty value that does not start with '@' is a real barcode: it is copied
				// to the output and the product is not changed. Empty values and '@' markers from
				// reclaim fall through to assignment.
				if ((prodRS.getRecord(0).getField(barcodeFieldName).getString()
						.length() > 0)
						&& (prodRS.getRecord(0).getField(barcodeFieldName)
								.getString().charAt(0) != '@')) {
					data[i][1] = prodRS.getRecord(0).getField(barcodeFieldName)
							.getString();
				} else {
					// Products handled under the global unit must be shared; an unshared one stops
					// the run with its product class code in the message.
					if (unitID.compareTo(Global.GLOBAL_ID) == 0) {
						if (prodRS.getRecord(0).getField("SHARED").getString()
								.equals("F"))
							throw new Exception(MessageFormat.format(
									resources
											.getString("MSG_PRODUCT_MUST_BE_SHARED"),
									prodRS.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString()));
					} else {
						int ctrlUnitID = prodRS.getRecord(0)
								.getField("CTRL_UNIT_ID").getInt();
						if (unitID.intValue() != ctrlUnitID)
							;
					}

					int barcodeLen = 13;
					if (barcodeLengths.containsKey(barcodeType))
						barcodeLen = barcodeLengths.get(barcodeType)
								.intValue();
					String oldBarcode = (String) data[i][1];
					// A caller-supplied code must be exactly one digit shorter than the full
					// length and start with the prefix; it gets its check digit and is removed
					// from the recycle pool so it cannot be issued twice.
					if ((oldBarcode != null) && (oldBarcode.length() != 0)) {
						if ((oldBarcode.length() == barcodeLen - 1)
								&& (barcodePrefix
										.equals(oldBarcode.substring(0,
												barcodePrefix.length())))) {
							barcode = calculate(barcodeType, oldBarcode);
							stat.prepare("DELETE FROM BC_RCY_POOL WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF AND BARCODE = :BARCODE");
							stat.setString("BC_TYPE", barcodeType);
							stat.setString("BC_PREF", barcodePrefix);
							stat.setString("BARCODE", barcode);
							stat.executeUpdate();
						} else {
							throw new Exception(MessageFormat.format(resources
									.getString("MSG_INVALID_BC_SPECIFIED"),
									oldBarcode));
						}
					} else {
						// Once the recycle pool runs dry, stop asking it for the remaining products
						if (useOldBarcodes) {
							// One pooled barcode is asked for per product.
							String[] reusedBCs = homeIntf.reuse(barcodeType,
									barcodePrefix, 1);
							if ((reusedBCs != null) && (reusedBCs.length > 0))
								barcode = reusedBCs[0];
							else {
								useOldBarcodes = false;
							}
						}
						if (!useOldBarcodes) {
							lastNum++;
							String num = String.valueOf(lastNum);

							// The number is left-padded with zeros between prefix and number. For
							// example, prefix "690", length 13 and lastNum 41 become num "42", 12
							// - 3 - 2 = 7 zeros, "690000000042", and then the check digit is
							// added. If prefix plus number no longer fit in length - 1, the
							// resource is exhausted.
							if (barcodePrefix.length() + num.length() <= barcodeLen - 1) {
								barcode = calculate(
										barcodeType,
										barcodePrefix
												+ StringUtilities
														.stringOfChar(
																'0',
																barcodeLen
																		- 1
																		- barcodePrefix
																				.length()
																		- num.length()) + num);
							} else {
								throw new Exception(
										MessageFormat
												.format(resources
														.getString("MSG_BARCODE_RESOURCE_EXHAUSTED"),
														barcodePrefix));
							}
						}
					}
					data[i][1] = barcode;
					// Label barcodes are stored on the product class row. Inner and international
					// barcodes are stored on the product row itself.
					if (barcodeFieldName.equals("LBL_BC")) {
						stat.prepare(new StringBuilder()
								.append("UPDATE PROD_CLS SET ")
								.append(barcodeFieldName)
								.append(" = :BAR_CODE ")
								.append("WHERE PROD_CLS_ID = :PROD_CLS_ID")
								.toString());
						stat.setBigDecimal("PROD_CLS_ID", prodRS.getRecord(0)
								.getField("PROD_CLS_ID").getNumber());
						stat.setString("BAR_CODE", barcode);

						stat.executeUpdate();
					} else {
						stat.prepare(new StringBuilder()
								.append("UPDATE PRODUCT SET ")
								.append(barcodeFieldName)
								.append(" = :BAR_CODE ")
								.append("WHERE PROD_ID = :PROD_ID").toString());
						stat.setBigDecimal("PROD_ID", productID);
						stat.setString("BAR_CODE", barcode);
						stat.executeUpdate();
					}
				}
			}

			// Runs even when no new number was drawn, in which case it rewrites the same value.
			stat.prepare("UPDATE BC_RES SET LAST_NUM = :LAST_NUM WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF");

			stat.setString("BC_TYPE", barcodeType);
			stat.setString("BC_PREF", barcodePrefix);
			stat.setBigDecimal("LAST_NUM", new BigDecimal(lastNum));
			stat.executeUpdate();

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, exceptionMessage);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Mode "IN" selects INNER_BC; every other mode selects INTL_BC. An empty id list returns true
	 * without touching the database.
	 */
	public boolean reclaim(String barcodeMode, ArrayList<Object> prodIds,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		try {
			String barcodeFieldName;
			if (barcodeMode.equals("IN"))
				barcodeFieldName = "INNER_BC";
			else {
				barcodeFieldName = "INTL_BC";
			}
			if (prodIds.size() > 0) {
				StringBuffer sidxs = new StringBuffer();
				for (int i = 0; i < prodIds.size(); i++) {
					if (i > 0)
						sidxs.append(',');
					// The ids are written as plain decimal strings into the IN lists of both
					// statements below.
					sidxs.append(((BigDecimal) prodIds.get(i)).toString());
				}

				NamedStatement stat = new NamedStatement(TxUnit.getConnection());
				stat.prepare(new StringBuilder().append("SELECT ")
						.append(barcodeFieldName).append(" AS BARCODE ")
						.append("FROM PRODUCT ")
						.append("WHERE PROD_ID IN (").append(sidxs.toString())
						.append(")").toString());
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);

				if (rs.recordCount() > 0) {
					String[] barcodes = new String[rs.recordCount()];
					for (int i = 0; i < rs.recordCount(); i++) {
						barcodes[i] = rs.getRecord(i).getField("BARCODE")
								.getString();
					}
					// Every selected value is handed to the recycle pool, including markers and
					// empty values.
					WaiterFactory
							.getWaiter(BarcodeRecyclePoolHome.class)
							.reclaim(barcodes);
				}

				// Each product's barcode becomes '@' followed by its PROD_ID. The $+$ and
				// $NUMBERTOSTR$ tokens are passed to the statement as written.
				stat.prepare(new StringBuilder()
						.append("UPDATE PRODUCT SET ")
						.append(barcodeFieldName)
						.append(" = '@' $+$ $NUMBERTOSTR$(PROD_ID) ")
						.append("WHERE PROD_ID IN (").append(sidxs.toString())
						.append(")").toString());
				stat.executeUpdate();
				stat.close();
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exceptionMessage);
			TxUnit.setRollback();
		}
		return false;
	}
}
