/*
 * Stores feature strings in EGN_TBL, with one EGN_TBL_DTL row per spec. A feature string is a
 * '|'-separated list of SPEC_ID=QTY pairs, optionally followed by '@' and text that parse ignores.
 * parse turns it into a two-column array. register parses the string, stores the header and detail
 * rows once, and sets a description according to the EIGEN_STRING_DESCRIPTION_RULE parameter.
 * buildDescription reapplies that rule to every stored string, getDescription reads the
 * description back, and getResolveListener hooks register into record saves that carry an EGN_STR
 * field.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveListener;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

public class EigenStringWaiter implements EigenStringHome {

	public String getDescription(String egnStr) throws RemoteException {
		try {
			NamedStatement egnTblStat = new NamedStatement(TxUnit.getConnection());
			egnTblStat.prepare("SELECT DESCRIPTION FROM EGN_TBL WHERE EGN_STR = :EGN_STR");
			egnTblStat.setString("EGN_STR", egnStr);
			ResultSet egnTbl = egnTblStat.executeQuery();
			
			String description = null;
			
			// With no row, or a null or empty stored description, the feature string itself is
			// returned.
			if (egnTbl.next()) {
				description = egnTbl.getString("DESCRIPTION");
			}
			
			if (description == null || description.length() == 0) {
				description = egnStr;
			}
			
			egnTbl.close();
			egnTblStat.close();
			return description;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public BigDecimal[][] parse(String egnStr) throws RemoteException {
		// Null or empty input gives null rather than an empty array, and register passes that null
		// straight back.
		if (egnStr == null || egnStr.length() == 0) {
			return null;
		} else {
			// 过滤掉“@”及其之后的字符串
			int afIdx = egnStr.indexOf('@');
			if (afIdx >= 0) {
				egnStr = egnStr.substring(0, afIdx);
			}
			
			String[] specQtys = null;
			// split takes a regular expression in which a bare '|' means alternation, so it must
			// be escaped.
			specQtys = egnStr.split("\\|"); // 这里很特殊啊，一定要'\\|'
			BigDecimal[][] ret = new BigDecimal[specQtys.length][2];
			// Example: "12=3|15@x" is cut to "12=3|15" and gives {{12, 3}, {15, 0}}; a part
			// without '=' gets quantity zero, and a non-numeric part makes the BigDecimal
			// constructor throw NumberFormatException.
			for (int i = 0; i < ret.length; i++) {
				String[] sq = specQtys[i].split("=");
				ret[i][0] = new BigDecimal(sq[0]);
				if (sq.length > 1) {
					ret[i][1] = new BigDecimal(sq[1]);
				} else {
					ret[i][1] = BigDecimal.ZERO;
				}
			}
			return ret;
		}
		
	}

	public BigDecimal[][] register(String egnStr) throws RemoteException {
		BigDecimal[][] ret = parse(egnStr);
		
		if (ret == null) {
			return ret;
		}

		try {
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysPara = WaiterFactory.getWaiter(SysParameterHome.class);
			String descRule = sysPara.getValue("EIGEN_STRING_DESCRIPTION_RULE");
			// Prints at most four decimals and drops trailing zeros, so 3.5000 becomes "3.5" and 2
			// becomes "2".
			DecimalFormat deciFormat = new DecimalFormat("#########0.####");
			boolean noInsert = false;
			SQLException se = null;
			
			// The loop runs at most twice: if the header insert fails, the re-check stops quietly
			// when the row now exists and otherwise rethrows the saved SQLException.
			while (true) {
				// 检查是否存在，如果存在不insert
				stat.prepare("SELECT 1 FROM EGN_TBL WHERE EGN_STR = :EGN_STR");
				stat.setString("EGN_STR", egnStr);
				boolean exists = stat.executeQuery().next();
				stat.close();

				if (exists) {
					// 如果有了就什么都不做
					break;
				} else {
					if (noInsert) {
						throw se;
					}
				}

				// TTL_QTY is the sum of all parsed quantities, so {{12, 3}, {15, 0}} stores 3.
				BigDecimal totalQty = new BigDecimal(0);
				for (int i = 0; i < ret.length; i++) {
					totalQty = totalQty.add(ret[i][1]);
				}

				// 保存基本信息
				stat.prepare("INSERT INTO EGN_TBL (EGN_STR, DESCRIPTION, TTL_QTY) VALUES (:EGN_STR, :DESCRIPTION, :TTL_QTY)");
				stat.setString("EGN_STR", egnStr);
				// The description starts as the string itself and is replaced below only when the
				// rule yields text.
				stat.setString("DESCRIPTION", egnStr);
				stat.setBigDecimal("TTL_QTY", totalQty);
	
				try {
					stat.executeUpdate();
				} catch (SQLException e) {
					se = e;
					noInsert = true;
					continue;
				}			
				
				// 保存所有的spec
				stat.prepare("INSERT INTO EGN_TBL_DTL (EGN_STR, SPEC_ID, QTY) VALUES (:EGN_STR, :SPEC_ID, :QTY)");
				stat.setString("EGN_STR", egnStr);
				for (int i = 0; i < ret.length; i++) {
					stat.setBigDecimal("SPEC_ID", ret[i][0]);
					stat.setBigDecimal("QTY", ret[i][1]);
					stat.executeUpdate();
				}
	
				// 注册＋描述的更新
				String description = egnStr;
				
				// 如果根据SPEC规则，要更新描述，否则默认为特征串本身
				if (!descRule.equalsIgnoreCase("EGN_STR")) {
					// The rules "SPEC_NUM=QTY" and "SPEC_NAME=QTY" join one pair per detail row in
					// SPEC_NUM order, such as "A=3|B=1.5"; any other value leaves the buffer
					// empty, because a separator is only added after earlier text.
					stat.prepare("SELECT A.QTY, B.SPEC_NUM, B.SPEC_NAME FROM EGN_TBL_DTL A " +
								"LEFT OUTER JOIN SPEC B ON (A.SPEC_ID = B.SPEC_ID) " +
								"WHERE A.EGN_STR = :EGN_STR ORDER BY B.SPEC_NUM");
					stat.setString("EGN_STR", egnStr);
					ResultSet specs = stat.executeQuery();
					
					StringBuffer descBuf = new StringBuffer();
					
					while (specs.next()) {
						if (descBuf.length() > 0) descBuf.append('|');
						BigDecimal qty = specs.getBigDecimal("QTY");
						if (descRule.equalsIgnoreCase("SPEC_NUM=QTY")) {
							descBuf.append(specs.getString("SPEC_NUM") + "=" + deciFormat.format(qty));
						} else if (descRule.equalsIgnoreCase("SPEC_NAME=QTY")) {
							descBuf.append(specs.getString("SPEC_NAME") + "=" + deciFormat.format(qty));
						}
					}
					
					description = descBuf.toString();
				}
				
				// An empty result leaves the description written by the insert, which is the
				// string itself.
				if (description.length() > 0) {
					// 更新一下描述
					stat.prepare("UPDATE EGN_TBL SET DESCRIPTION = :DESCRIPTION WHERE EGN_STR = :EGN_STR");
					stat.setString("EGN_STR", egnStr);
					stat.setString("DESCRIPTION", description);
					stat.executeUpdate();
				}
				
				break;
			} // end of while
			
			stat.close();
			// The parsed array is returned whether the string was new or already stored.
			return ret;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public boolean buildDescription(VariantHolder<String> errorHolder) throws RemoteException {
		try {
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysPara = WaiterFactory.getWaiter(SysParameterHome.class);
			String descRule = sysPara.getValue("EIGEN_STRING_DESCRIPTION_RULE");

			// Every stored string is reprocessed, with one detail query per string.
			stat.prepare("SELECT EGN_STR, DESCRIPTION FROM EGN_TBL ");
			RecordSet rs = new RecordSet();
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			DecimalFormat deciFormat = new DecimalFormat("#########0.####");

			for(int i = 0; i < rs.recordCount(); i++){
				String egnStr = rs.getRecord(i).getField("EGN_STR").getString();
				String egnStrDes = rs.getRecord(i).getField("DESCRIPTION").getString();
				
				String description = egnStr;
				
				// 如果根据SPEC规则，要更新描述，否则默认为特征串本身
				if (!descRule.equalsIgnoreCase("EGN_STR")) {
					stat.prepare("SELECT A.QTY, B.SPEC_NUM, B.SPEC_NAME FROM EGN_TBL_DTL A " +
								"LEFT OUTER JOIN SPEC B ON (A.SPEC_ID = B.SPEC_ID) " +
								"WHERE A.EGN_STR = :EGN_STR ORDER BY B.SPEC_NUM");
					stat.setString("EGN_STR", egnStr);
					ResultSet specs = stat.executeQuery();
					StringBuffer descBuf = new StringBuffer();

					while (specs.next()) {
						if (descBuf.length() > 0) descBuf.append('|');
						BigDecimal qty = specs.getBigDecimal("QTY");
						if (descRule.equalsIgnoreCase("SPEC_NUM=QTY")) {
							descBuf.append(specs.getString("SPEC_NUM") + "=" + deciFormat.format(qty));
						} else if (descRule.equalsIgnoreCase("SPEC_NAME=QTY")) {
							descBuf.append(specs.getString("SPEC_NAME") + "=" + deciFormat.format(qty));
						}
					}

					description = descBuf.toString();
				}
				// A row is rewritten only when its stored description is null or differs; unlike
				// register, an empty result is written here too.
				if(egnStrDes == null || !description.equals(egnStrDes)){
					// 更新一下描述
					stat.prepare("UPDATE EGN_TBL SET DESCRIPTION = :DESCRIPTION WHERE EGN_STR = :EGN_STR");
					stat.setString("EGN_STR", egnStr);
					stat.setString("DESCRIPTION", description);
					stat.executeUpdate();
				}
			}

			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public ResolveListener getResolveListener() throws RemoteException {
		try {
			return new ResolveAdapter() {
				
				// The listener calls register through a home fetched from WaiterFactory rather
				// than through this instance.
				EigenStringHome home = WaiterFactory.getWaiter(EigenStringHome.class);

				public void afterInsert(Record record) throws DataException {
					try {
						// Each inserted record's EGN_STR is registered; register adds nothing when
						// the string is already stored.
						home.register(record.getField("EGN_STR").getString());
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}

				public void afterUpdate(Record newRecord, Record oldRecord)
						throws DataException {
					try {
						// An update registers only when EGN_STR changed, and any failure is
						// rethrown as a DataException carrying its message.
						if (!newRecord.getField("EGN_STR").getString().equals(
								oldRecord.getField("EGN_STR").getString())) {
							home.register(newRecord.getField("EGN_STR").getString());						
						}
					} catch (Exception e) {
						throw new DataException(e.getMessage());
					}
				}
				
			};
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
