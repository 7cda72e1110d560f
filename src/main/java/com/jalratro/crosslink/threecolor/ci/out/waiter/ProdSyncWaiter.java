/*
 * Copies a product class and its products from a source database into the tables of the data
 * source chosen per call, and lists pending class synchronization tasks. synchronize stores the
 * data source name in ShareSync, where generate reads it back through getDefaultDs; synchronize
 * then loads the header and detail rows and passes them to generate as a two-element RecordSet
 * array. generate upserts the class row and each product row, translating sort, spec type, color
 * and spec ids through code lookups in the target tables, and logs the item; synchronize then
 * removes the task. Failures mark the transaction for rollback and report through errMsg with a
 * false result.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.ProdSyncHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class ProdSyncWaiter implements ProdSyncHome {
	/**
	 * srcKey must be an Object[] holding the class id at index 0 and the data source name at index
	 * 1. Any other shape fails with ClassCastException, which is caught and returned as false.
	 */
	public boolean synchronize(Object srcKey, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			ShareSync
					.setDefaultDs((String) ((Object[]) srcKey)[1]);

			BigDecimal prodClsId = (BigDecimal) ((Object[]) srcKey)[0];

			// Classes with an id below ShareSync.getMaxProdClsId() skip generation, yet their task
			// is still deleted below.
			if (prodClsId.compareTo(ShareSync
					.getMaxProdClsId()) >= 0) {
				// The no-argument connection reads the source rows, while generate writes through
				// the connection of the default data source set above.
				NamedStatement st = new NamedStatement(TxUnit
						.getConnection());

				st
						.prepare("SELECT A.*, B.SALES_MODE, B.RCMD_LVL, B.RT_UNIT_PRICE, B.WS_UNIT_PRICE, B.WS_TAX_RATE, B.PU_UNIT_PRICE, B.PU_TAX_RATE, B.VENDER_ID FROM PROD_CLS A LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.CTRL_UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.PROD_CLS_ID = :PROD_CLS_ID");
				st.setBigDecimal("PROD_CLS_ID", prodClsId);

				RecordSet srcDs = new RecordSet();

				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDs);

				st
						.prepare("SELECT * FROM PRODUCT WHERE PROD_CLS_ID = :PROD_CLS_ID");
				st.setBigDecimal("PROD_CLS_ID", prodClsId);

				RecordSet srcDtlDs = new RecordSet();

				RecordSetHelper.loadFromResultSet(st.executeQuery(), srcDtlDs);

				st.close();

				ProdSyncHome prodSync = WaiterFactory
						.getWaiter(ProdSyncHome.class);

				if (!prodSync.generate(prodClsId, new RecordSet[] {
						srcDs, srcDtlDs }, errMsg)) {
					// A false result leaves its message in errMsg; rethrowing it sends control to
					// the handler that rolls back and logs.
					throw new Exception(errMsg.value);
				}
			}

			SyncLogHome SyncLog = WaiterFactory
					.getWaiter(SyncLogHome.class);

			if (!SyncLog.deleteItemTask("PROD_CLS", prodClsId, "#",
					"CI", errMsg)) {
				throw new Exception(errMsg.value);
			}

			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();
			
			// The log is log/ProdSyncError.log in user.dir.
			ShareSync.regErrorLog(e, System.getProperty("user.dir")+"/log/"+"ProdSyncError.log");

			return false;
		}
	}

	/**
	 * data must be the RecordSet[] built by synchronize: index 0 holds the class row, of which
	 * only the first record is read, and index 1 holds its product rows. ShareSync's default data
	 * source must already be set, since all three statements use it.
	 */
	public boolean generate(BigDecimal prodClsId, Object data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet srcDs = ((RecordSet[]) data)[0];
			RecordSet srcDtlDs = ((RecordSet[]) data)[1];

			NamedStatement st = new NamedStatement(TxUnit
					.getConnection(ShareSync.getDefaultDs()));
			NamedStatement st2 = new NamedStatement(TxUnit
					.getConnection(ShareSync.getDefaultDs()));
			NamedStatement st3 = new NamedStatement(TxUnit
					.getConnection(ShareSync.getDefaultDs()));

			BigDecimal prodSortId = null;

			// The sort number is the ShareSync data id joined to the source category with '+',
			// then mapped by getProdCatId. With no matching PROD_SORT row the id stays null, and
			// null is written.
			String tempProdSortId = ShareSync.getProdCatId(ShareSync
					.getDataId()
					+ "+" + srcDs.getRecord(0).getField("PROD_CAT_ID").getString());
			st3
					.prepare("SELECT PROD_SORT_ID FROM PROD_SORT WHERE PROD_SORT_NUM = :PROD_SORT_NUM");
			st3.setString("PROD_SORT_NUM", tempProdSortId);
			ResultSet tempRs = st3.executeQuery();
			if (tempRs.next()) {
				prodSortId = tempRs.getBigDecimal("PROD_SORT_ID");
			}
			tempRs.close();

			BigDecimal specTypeId = null;

			String tempSpecTypeId = srcDs.getRecord(0).getField(
					"SPEC_GRP_ID").getString();
			// A null or empty SPEC_GRP_ID leaves specTypeId null, which also disables the
			// per-product spec lookup further down.
			if (tempSpecTypeId != null && tempSpecTypeId.length() > 0) {
				st3
						.prepare("SELECT * FROM PROD_SPEC_TYPE WHERE SPEC_TYPE_NUM = :SPEC_TYPE_NUM");
				st3.setString("SPEC_TYPE_NUM", tempSpecTypeId);
				tempRs = st3.executeQuery();
				if (tempRs.next()) {
					specTypeId = tempRs.getBigDecimal("SPEC_TYPE_ID");
				}
				tempRs.close();
			}

			String dsnStyle = null;

			NamedStatement crSt = new NamedStatement(TxUnit
					.getConnection());

			crSt
					.prepare("SELECT CODE, DESCRIPTION, SEQ_NUM FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE AND CODE = :CODE");
			crSt.setString("CODE_TYPE", "MKT_SORT");
			crSt.setString("CODE", srcDs.getRecord(0).getField(
					"MKT_SORT").getString());

			ResultSet crRs = crSt.executeQuery();

			// DSN_STYLE is found through the MKT_SORT code's SEQ_NUM: for example, a MKT_SORT code
			// with SEQ_NUM 3 yields the DSN_STYLE code whose SEQ_NUM is also 3. A missing code or
			// a null SEQ_NUM leaves dsnStyle null.
			if (crRs.next()) {
				BigDecimal seqNum = crRs.getBigDecimal("SEQ_NUM");

				if (seqNum != null) {
					st3
							.prepare("SELECT CODE, SEQ_NUM FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE AND SEQ_NUM = :SEQ_NUM");
					st3.setString("CODE_TYPE", "DSN_STYLE");
					st3.setBigDecimal("SEQ_NUM", seqNum);

					ResultSet rs = st3.executeQuery();

					if (rs.next()) {
						dsnStyle = rs.getString("CODE");
					}

					rs.close();
				}

				crRs.close();
			}

			SysCodeHome sysCodeHome = WaiterFactory
					.getWaiter(SysCodeHome.class);

			String batchNum = sysCodeHome.getCodeDescription("SUB_STYLE",
					srcDs.getRecord(0).getField("SUB_STYLE").getString());

			st
					.prepare("SELECT * FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");
			st.setBigDecimal("PROD_CLS_ID", prodClsId);

			RecordSet prodClsDs = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(), prodClsDs);

			// Name pairs passed to ShareSync.setParameters for fields whose names differ between
			// the two sides, such as PROD_CLS_NUM and PROD_CLS_CODE.
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("PROD_CLS_NUM", "PROD_CLS_CODE");
			map.put("BRAND", "BRAND_ID");
			map.put("EXP_DATE", "EXPD_DATE");
			map.put("STD_UNIT_PRICE", "LST_PRICE");
			map.put("TAX_RATE", "WS_TAX_RATE");
			map.put("DFLT_VENDER_ID", "VENDER_ID");
			map.put("UNIT_WT", "UNIT_WGT");
			map.put("DESIGN_UNIT_ID", "DSGN_UNIT_ID");
			map.put("STATUS", "PROD_STATUS");
			map.put("ASSIS_STYLE", "MKT_GRD");
			map.put("OUT_MTRL", "PROD_GRD");
			map.put("PROD_NAME", "PROD_NAME");

			// An existing class row with this id is updated, keyed on PROD_CLS_ID; otherwise a row
			// is inserted using the target table's format.
			if (prodClsDs.recordCount() > 0) {
				ShareSync.buildUpdateSql(st, "PROD_CLS",
						new String[] { "PROD_CLS_ID" }, null);
				ShareSync.setParameters(st, srcDs.getRecord(0),
						new String[] { "PROD_CLS_ID" },
						new Object[] { prodClsId }, true, prodClsDs
								.getRecord(0), null, map);
			} else {
				ShareSync.buildInsertSql(st, "PROD_CLS", null);
				ShareSync.setParameters(st, srcDs.getRecord(0), null, null,
						true, null, prodClsDs.getFormat(), map);
			}
			// These are set after setParameters, so for any name it also filled, these values are
			// the ones executed; STD_UNIT_PRICE takes the source LST_PRICE.
			st.setBigDecimal("PROD_SORT_ID", prodSortId);
			st.setBigDecimal("SPEC_TYPE_ID", specTypeId);
			st.setString("DSN_STYLE", dsnStyle);
			st.setString("BATCH_NUM", batchNum);
			st.setBigDecimal("STD_UNIT_PRICE", srcDs.getRecord(0)
					.getField("LST_PRICE").getNumber());

			st.setBigDecimal("YEAR_VAL", srcDs.getRecord(0).getField("YEAR_VAL").getNumber());
			st.executeUpdate();

			if (srcDtlDs.recordCount() > 0) {
				// The map is reused and holds only the product-level name pair.
				map.clear();

				map.put("PROD_NUM", "PROD_CODE");

				st
						.prepare("SELECT * FROM PRODUCT WHERE PROD_CLS_ID = :PROD_CLS_ID");
				st.setBigDecimal("PROD_CLS_ID", prodClsId);

				RecordSet productDs = new RecordSet();

				RecordSetHelper.loadFromResultSet(st.executeQuery(), productDs);

				// Both statements are prepared once before the loop and rerun for each product: st
				// for updates and st2 for inserts.
				ShareSync.buildUpdateSql(st, "PRODUCT",
						new String[] { "PROD_ID" }, null);
				ShareSync.buildInsertSql(st2, "PRODUCT", null);

				for (int i = 0; i < srcDtlDs.recordCount(); i++) {
					// A true DELETED flag on the source product writes status D; otherwise the
					// status is A.
					String prodStatus = "A";

					if (BoolStr.getBoolean(srcDtlDs.getRecord(i).getField(
							"DELETED").getString())) {
						prodStatus = "D";
					}

					BigDecimal colorId = srcDtlDs.getRecord(i).getField(
							"COLOR_ID").getNumber();
					// A negative color id is kept as is. Otherwise the source color's code is
					// looked up in PROD_COLOR, and the source id is kept when the color fetch
					// fails, its code is null or no PROD_COLOR row matches.
					if (colorId.compareTo(BigDecimal.ZERO) >= 0) {
						ColorHome colorHome = WaiterFactory
								.getWaiter(ColorHome.class);
						VariantHolder<Object> colorData = new VariantHolder<Object>();

						colorData.value = new TransientRecordSet();
						if (colorHome.get(colorId, colorData, errMsg)) {
							RecordSet colorRs = (RecordSet) colorData.value;

							if (!colorRs.getRecord(0).getField("COLOR_CODE")
									.isNull()) {
								String colorCode = colorRs
										.getRecord(0).getField("COLOR_CODE")
										.getString();

								st3
										.prepare("SELECT * FROM PROD_COLOR WHERE COLOR_NUM = :COLOR_NUM");
								st3.setString("COLOR_NUM", colorCode);
								tempRs = st3.executeQuery();
								if (tempRs.next()) {
									colorId = tempRs.getBigDecimal("COLOR_ID");
								}
								tempRs.close();
							}
						}
					}
					
					BigDecimal specId = srcDtlDs.getRecord(i).getField(
							"SPEC_ID").getNumber();
					if (specId.compareTo(BigDecimal.ZERO) >= 0) {
						SpecHome specHome = WaiterFactory
								.getWaiter(SpecHome.class);
						VariantHolder<Object> specData = new VariantHolder<Object>();
						specData.value = new TransientRecordSet();
						if (specHome.get(specId, specData, errMsg)) {
							RecordSet specRs = (RecordSet) specData.value;
							
							// Spec numbers are matched within the class's spec type, so without a
							// specTypeId the source spec id is written unchanged.
							if (!specRs.getRecord(0).getField("SPEC_NUM").isNull() && specTypeId != null) {
								String specNum = specRs.getRecord(0).getField("SPEC_NUM").getString();
								
								st3.prepare("SELECT * FROM PROD_SPEC WHERE SPEC_TYPE_ID = :SPEC_TYPE_ID AND SPEC_NUM = :SPEC_NUM");
								st3.setBigDecimal("SPEC_TYPE_ID", specTypeId);
								st3.setString("SPEC_NUM", specNum);
								tempRs = st3.executeQuery();
								if (tempRs.next()) {
									specId = tempRs.getBigDecimal("SPEC_ID");
								}
								tempRs.close();
							}
						}
					}

					BigDecimal prodId = srcDtlDs.getRecord(i).getField(
							"PROD_ID").getNumber();
					// Products are matched on the same PROD_ID value in source and target; a match
					// updates that row, otherwise a new row is inserted.
					int index = productDs.locate(0, "PROD_ID", prodId,
							0);

					if (index >= 0) {
						ShareSync.setParameters(st, srcDtlDs.getRecord(i),
								new String[] { "PROD_ID" },
								new Object[] { prodId }, true, productDs
										.getRecord(index), null, map);
						st.setBigDecimal("COLOR_ID", colorId);
						st.setBigDecimal("SPEC_ID", specId);
						st.setString("STATUS", prodStatus);

						st.executeUpdate();
					} else {
						ShareSync.setParameters(st2, srcDtlDs.getRecord(i), null,
								null, true, null, productDs.getFormat(), map);
						st2.setBigDecimal("COLOR_ID", colorId);
						st2.setBigDecimal("SPEC_ID", specId);
						st2.setString("STATUS", prodStatus);

						st2.executeUpdate();
					}
				}
			}

			SyncLogHome syncLog = WaiterFactory
					.getWaiter(SyncLogHome.class);

			// The item log pairs the class id with itself for both sides.
			if (!syncLog.regItemLog("PROD_CLS", prodClsId, "#",
					prodClsId, "#", "CI", errMsg)) {
				throw new Exception(errMsg.value);
			}

			crSt.close();
			st.close();
			st2.close();
			st3.close();

			return true;
		} catch (Throwable e) {
			// Unlike synchronize, a failure here writes no error log file, only errMsg and the
			// rollback flag.
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Fills the caller's RecordSet in data.value with pending, not suspended PROD_CLS tasks
	 * ordered by REG_TIME, each with its controlling unit's code as DATA_ID.
	 */
	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet listRs = (RecordSet) data.value;

			NamedStatement st = new NamedStatement(TxUnit
					.getConnection());

			st
					.prepare("SELECT A.OBJ_ID, C.UNIT_CODE AS DATA_ID FROM ((INTF_ITEM_SYN_TASK A INNER JOIN PROD_CLS B ON (A.OBJ_ID = B.PROD_CLS_ID)) INNER JOIN SYS_UNIT C ON (B.CTRL_UNIT_ID = C.UNIT_ID)) WHERE A.OBJ_TYPE = :OBJ_TYPE AND A.SUSPENDED = :SUSPENDED ORDER BY A.REG_TIME");
			st.setString("OBJ_TYPE", "PROD_CLS");
			st.setString("SUSPENDED", "F");

			RecordSetHelper.loadFromResultSet(st.executeQuery(), listRs);

			st.close();

			if (listRs != null && listRs.recordCount() > 0) {
				// Walking from the end keeps the indexes still to visit valid as rows are deleted.
				for (int i = listRs.recordCount() - 1; i >= 0; i--) {
					String dataId = listRs.getRecord(i).getField("DATA_ID")
							.getString();
					// Only unit codes ZS, ZX, ZY and HQ are kept, rewritten as 1 for ZS, 2 for ZX
					// or HQ, and 3 for ZY. A task whose unit is HQ thus stays with DATA_ID 2,
					// while a task with any other code is dropped.
					if (dataId == null
							|| dataId.length() == 0
							|| (!dataId.equals("ZS") && !dataId.equals("ZX")
									&& !dataId.equals("ZY") && !dataId
									.equals("HQ"))) {
						listRs.delete(i);
					} else {
						if (dataId.equals("ZS")) {
							dataId = "1";
						} else if (dataId.equals("ZX") || dataId.equals("HQ")) {
							dataId = "2";
						} else {
							dataId = "3";
						}

						listRs.getRecord(i).getField("DATA_ID").setString(
								dataId);
					}
				}
			}

			return true;
		} catch (Throwable e) {
			// No rollback is marked here, since this method only reads.
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}
}
