/*
 * Turns a pipe-separated list of id=quantity pairs into a two-column BigDecimal array, and records
 * that string in EGN_TBL as one row per pair unless a row for the same string already exists.
 * register builds on parse. The resolve listener hands EIGEN_STR values from inserted or changed
 * records to the EigenStringHome waiter's register.
 */
package com.jalratro.crosslink.threecolor.ci.out.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.threecolor.ci.common.waiter.ShareSync;
import com.jalratro.crosslink.threecolor.ci.out.homeintf.EgnStrUtilHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveListener;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.sql.SQLException;

public class EgnStrUtilWaiter implements EgnStrUtilHome {
	/**
	 * Splits on '|' and then on '='; a pair with no '=' gets quantity zero, so "5=2|7" yields
	 * {{5,2},{7,0}}. Null or empty input returns null rather than an empty array.
	 */
	public BigDecimal[][] parse(String eigenString) throws RemoteException {
		if (eigenString == null || eigenString.length() == 0) {
			return null;
		}

		BigDecimal[][] result = null;
		String[] str = eigenString.split("\\|");
		
		result = new BigDecimal[str.length][2];
		for (int i = 0; i < result.length; i++) {
			String[] temp = str[i].split("=");

			// A non-numeric id or quantity makes the BigDecimal constructor throw
			// NumberFormatException.
			result[i][0] = new BigDecimal(temp[0]);
			if (temp.length > 1) {
				result[i][1] = new BigDecimal(temp[1]);
			} else {
				result[i][1] = BigDecimal.ZERO;
			}
		}

		return result;
	}

	public BigDecimal[][] register(String eigenString) throws RemoteException {
		BigDecimal[][] result = parse(eigenString);

		if (result == null || result.length == 0) {
			return result;
		}

		try {
			NamedStatement st = new NamedStatement(
					TxUnit.getConnection(ShareSync
							.getDefaultDs()));
			boolean retry = false;
			SQLException lastException = null;

			// Each pass first checks whether the string is stored. After an insert pass it checks
			// again, so a pass whose inserts raised SQLException and left no row ends by
			// rethrowing the last such exception, while a row that is now present ends the loop.
			for (;;) {
				st
						.prepare("SELECT 1 FROM EGN_TBL WHERE EIGEN_STR = :EIGEN_STR");
				st.setString("EIGEN_STR", eigenString);

				boolean found = st.executeQuery().next();

				st.close();

				if (found) {
					break;
				} else {
					if (retry) {
						throw lastException;
					}
				}

				st
						.prepare("INSERT INTO EGN_TBL (EIGEN_STR, SPEC_ID, QTY) VALUES (:EIGEN_STR, :SPEC_ID, :QTY)");
				st.setString("EIGEN_STR", eigenString);
				// All pairs share the same EIGEN_STR, and a failed insert does not stop the
				// remaining pairs.
				for (int i = 0; i < result.length; i++) {
					st.setBigDecimal("SPEC_ID", result[i][0]);
					st.setBigDecimal("QTY", result[i][1]);

					try {
						st.executeUpdate();
					} catch (SQLException e) {
						lastException = e;

						retry = true;
					}
				}
			}

			st.close();

			return result;
		} catch (Exception e) {
			// Any failure, including the rethrown SQLException, reaches the caller as a
			// RemoteException.
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public ResolveListener getResolveListener() throws Exception {
		try {
			ResolveListener listener = new ResolveAdapter() {
				EigenStringHome eigenString = WaiterFactory
						.getWaiter(EigenStringHome.class);

				public void afterInsert(Record record) throws DataException {
					try {
						eigenString.register(record.getField("EIGEN_STR")
								.getString());
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}

				public void afterUpdate(Record newRecord, Record oldRecord)
						throws DataException {
					try {
						// Registers only when EIGEN_STR changed, so updates to other columns make
						// no register call.
						if (!newRecord.getField("EIGEN_STR").getString()
								.equals(oldRecord.getField("EIGEN_STR").getString())) {
							eigenString.register(newRecord
									.getField("EIGEN_STR").getString());
						}
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}
			};

			return listener;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
