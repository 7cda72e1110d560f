/*
 * Queues GDN tasks with action D for each database named by the DataId setting in interlink.cfg.
 * For every id it opens a named connection and loads GDN rows not yet in GDN_TEMP. For rows whose
 * PROGRESS is DD it checks three control-table counts, and on a match it inserts an
 * INTF_DOC_SYN_TASK row and then a GDN_TEMP row. The GDN_TEMP row keeps the document out of later
 * selects.
 */
package com.jalratro.crosslink.threecolor.ci.in.waiter;

import com.jalratro.crosslink.threecolor.ci.in.homeintf.GdnRegSyncHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.Properties;

public class GdnRegSyncWaiter implements GdnRegSyncHome {

	public GdnRegSyncWaiter() {

	}

	public boolean syncList(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {

			Properties prop = new Properties();

			// The config file is interlink.cfg in the process working directory.
			FileInputStream fis = new FileInputStream(
					(new StringBuilder(String.valueOf(System
							.getProperty("user.dir")))).append(
							"/interlink.cfg").toString());

			// The stream is closed in finally even when load fails; a missing file throws before
			// this point and ends in the catch as false.
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}

			String dataIds = prop.getProperty("DataId");
			// With DataId absent or empty no database is touched and the method still returns
			// true.
			if (dataIds != null && dataIds.length() > 0) {

				// String.split drops trailing empty pieces, so "1;2;" gives ids 1 and 2, used as
				// connection names InterLink.DB.Local1 and InterLink.DB.Local2.
				String dataIdArray[] = dataIds.split(";");
				for (int i = 0; i < dataIdArray.length; i++) {

					String dataId = dataIdArray[i];

					NamedStatement st = new NamedStatement(
							TxUnit.getConnection((new StringBuilder(
									"InterLink.DB.Local")).append(dataId)
									.toString()));

					int UNIT_ID = 0;
					int RCV_UNIT_ID = 0;
					String GDN_NUM = "";
					String V_ACTION;

					String OLD_PROGRESS = "";
					String NEW_PROGRESS = "";

					String sql = "SELECT * FROM GDN WHERE RCV_UNIT_ID = 1 AND DELIV_TIME > '2014-01-01 00:00:00' AND GDN_NUM NOT LIKE '@%' AND NOT EXISTS (SELECT 1 FROM GDN_TEMP Y WHERE Y.UNIT_ID = GDN.UNIT_ID AND Y.GDN_NUM = GDN.GDN_NUM)";

					st.prepare(sql);

					// All rows are copied into ds before the loop, so st can be re-prepared for
					// the count and insert statements while the loop still reads the outer rows.
					RecordSet ds = new RecordSet();
					RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

					if (ds != null && ds.recordCount() > 0) {
						for (int j = 0; j < ds.recordCount(); j++) {

							Record rc = ds.getRecord(j);

							OLD_PROGRESS = rc.getField("PROGRESS").getString();
							NEW_PROGRESS = OLD_PROGRESS;

							UNIT_ID = rc.getField("UNIT_ID").getInt();
							GDN_NUM = rc.getField("GDN_NUM").getString();
							RCV_UNIT_ID = rc.getField("RCV_UNIT_ID").getInt();

							// Only PROGRESS DD yields action D; any other value, or null, leaves
							// V_ACTION null and the row is skipped.
							if (NEW_PROGRESS != null
									&& NEW_PROGRESS.equals("DD"))
								V_ACTION = "D";
							else
								V_ACTION = null;

							int V_CNT = 0;
							int V_CNT1 = 0;
							int V_CNT2 = 0;

							ResultSet rs = null;

							String V_OLD_ACTION = "";
							if (V_ACTION != null) {
								st.prepare((new StringBuilder(
										"SELECT COUNT(1) AS CNT FROM UNIT_CTRL WHERE UNIT_ID = ")).append(
										UNIT_ID).toString());
								rs = st.executeQuery();
								if (rs.next())
									V_CNT = rs.getInt("CNT");
								rs.close();
								st.prepare((new StringBuilder(
										"SELECT COUNT(1) AS CNT FROM COMP_CTRL WHERE UNIT_ID = ")).append(
										UNIT_ID).toString());
								rs = st.executeQuery();
								if (rs.next())
									V_CNT1 = rs.getInt("CNT");
								rs.close();
								st.prepare((new StringBuilder(
										"SELECT COUNT(1) AS CNT FROM UNIT_CTRL WHERE UNIT_ID = ")).append(
										RCV_UNIT_ID).toString());
								rs = st.executeQuery();
								if (rs.next())
									V_CNT2 = rs.getInt("CNT");
								rs.close();
								// A task is queued only when neither UNIT_CTRL nor COMP_CTRL has a
								// row for UNIT_ID and UNIT_CTRL has at least one for RCV_UNIT_ID;
								// counts 0, 0, 2 pass while 1, 0, 2 do not.
								if (V_CNT == 0 && V_CNT1 == 0 && V_CNT2 > 0) {
									// Single quotes in GDN_NUM are doubled, so O'K is sent as
									// 'O''K' and the SQL string literal keeps its bounds.
									st.prepare((new StringBuilder(
											"SELECT MIN(DOC_ACTION) AS V_OLD_ACTION FROM INTF_DOC_SYN_TASK WHERE DOC_TYPE = 'GDN' AND DOC_UNIT_ID = ")).append(
											UNIT_ID)
											.append(" AND DOC_NUM = '")
											.append(String.valueOf(GDN_NUM).replace("'", "''")).append("'")
											.toString());
									rs = st.executeQuery();
									if (rs.next())
										V_OLD_ACTION = rs
												.getString("V_OLD_ACTION");
									rs.close();
									// A non-empty DOC_ACTION already stored for this GDN blocks
									// both inserts, and with no GDN_TEMP row written the GDN is
									// selected again on the next run.
									if (V_OLD_ACTION == null
											|| V_OLD_ACTION.length() == 0) {
										st
												.prepare((new StringBuilder(
														"INSERT INTO INTF_DOC_SYN_TASK (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DOC_ACTION, SUSPENDED, REG_TIME, REMARKS) VALUES('GDN', ")).append(UNIT_ID)
														.append(", '")
														.append(String.valueOf(GDN_NUM).replace("'", "''"))
														.append("', '")
														.append(V_ACTION)
														.append(
																"', 'F', GETDATE(), NULL)")
														.toString());
										st.executeUpdate();
										st
												.prepare((new StringBuilder(
														"INSERT INTO GDN_TEMP (UNIT_ID, GDN_NUM) VALUES(")).append(
														UNIT_ID).append(", '")
														.append(String.valueOf(GDN_NUM).replace("'", "''")).append(
																"')").toString());
										// The printed line is D- and the GDN number followed
										// directly by what executeUpdate returns, with no
										// separator between them.
										System.out.println((new StringBuilder(
												"D-")).append(GDN_NUM).append(
												st.executeUpdate()).toString());
									}
								}
							}
						}
					}
				}
			}
			return true;
		} catch (Throwable e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

}
