/*
 * Keeps the payable rows in APY, each keyed by unit, current account, source document type, source
 * document unit and source document number. get, list and listByCa add a WHERE clause to the
 * shared join in baseSelectSql, run it on the TxUnit connection and load the rows into a
 * RecordSet. register posts one amount: it adds it to the APY row or creates that row, raises the
 * account's PYA_BAL and writes a CA_TX credit row. It may then call AccountPayableBloHome for a
 * mode A single balance-out, after which it sets CLOSED and may delete a row that has been reduced
 * to zero. Failures are reported through messageH, and register also calls TxUnit.setRollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountPayableBloHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountPayableHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class AccountPayableWaiter implements AccountPayableHome {

	/**
	 * Loaded from the Res bundle in this class's own package; get reads the MSG_APY_NOT_FOUND text
	 * from it.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(AccountPayableWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Every join is INNER, so an APY row is left out when it has no matching CA row, unit rows or
	 * SYS_UNIT_OWNER row (CA_UNIT_ID owned by the APY unit). Callers always append their own WHERE
	 * clause to this string.
	 */
	private final static String baseSelectSql = "SELECT A.UNIT_ID, A.CA_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.UNIT_NAME AS SRC_DOC_UNIT_NAME, A.SRC_DOC_NUM, A.GEN_DATE, A.PYA_VAL, A.BLO_VAL, A.CLOSED, D.CA_UNIT_ID, E.UNIT_NAME AS CA_UNIT_NAME, F.UNIT_NUM AS CA_UNIT_NUM, D.CA_TYPE FROM (((((APY A INNER JOIN CA D ON (A.UNIT_ID = D.UNIT_ID AND A.CA_ID = D.CA_ID))INNER JOIN SYS_UNIT E ON (D.CA_UNIT_ID = E.UNIT_ID))INNER JOIN SYS_UNIT_OWNER F ON (D.CA_UNIT_ID = F.UNIT_ID AND D.UNIT_ID = F.OWNER_ID))INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID))";

    @Override
	public boolean get(Object key, VariantHolder<Object> vh,
			VariantHolder<String> messageH) throws RemoteException {
		try {
			// The key must be an Object[] of five values in this exact order; a wrong shape or
			// type fails the cast and comes back as a RemoteException.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			BigDecimal CA_ID = (BigDecimal) ((Object[]) key)[1];
			String SRC_DOC_TYPE = (String) ((Object[]) key)[2];
			BigDecimal SRC_DOC_UNIT_ID = (BigDecimal) ((Object[]) key)[3];
			String SRC_DOC_NUM = (String) ((Object[]) key)[4];

			// An empty holder gets a new TransientRecordSet so the caller receives the row. A null
			// vh means the caller only asks whether the row exists.
			if (vh != null && vh.value == null) {
				vh.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) (vh != null ? vh.value : null);

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

            stmt.prepare(AccountPayableWaiter.baseSelectSql
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND  A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");

            stmt.setBigDecimal("UNIT_ID", UNIT_ID);
            stmt.setBigDecimal("CA_ID", CA_ID);
            stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
            stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
            stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);

            ResultSet rset = stmt.executeQuery();

			boolean found = false;
			// With a record set, the rows are loaded and counted; without one, only the first row
			// is tested and the result set is closed here.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rset, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rset.next();
				rset.close();
			}

			stmt.close();

			// messageH must be non-null when nothing is found, or the NullPointerException
			// surfaces as a RemoteException.
			if (!found) {
				messageH.value = AccountPayableWaiter.resourceBundle
						.getString("MSG_APY_NOT_FOUND");
			}
			return found;
		} catch (Exception e) {
			// Unlike the other methods, get throws on failure instead of returning false with a
			// message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

    @Override
	public boolean list(Object condition,
			VariantHolder<Object> recordSetH, VariantHolder<String> messageH)
			throws RemoteException {
		try {
			//检查是否启用“应付账款管理”
			AttributeJudger.checkEnabled("FINANCE.ARAP");

			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A failed permission check throws its own message, which the catch below passes into
			// messageH, and list returns false.
			if (!sysUserPaWaiter.validate(null, "ACCOUNT_PAYABLE_VIEW",
					Global.UNKNOWN_ID, messageH)) {
				throw new Exception(messageH.value);
			}

			// Maps the result column names to the qualified columns of baseSelectSql, for
			// ProvideHelper.composeSql to use with the condition argument.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("CA_ID", "A.CA_ID");
			fieldMap.put("SRC_DOC_TYPE", "A.SRC_DOC_TYPE");
			fieldMap.put("SRC_DOC_UNIT_ID", "A.SRC_DOC_UNIT_ID");
			fieldMap.put("SRC_DOC_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("SRC_DOC_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
			fieldMap.put("GEN_DATE", "A.GEN_DATE");
			fieldMap.put("PYA_VAL", "A.PYA_VAL");
			fieldMap.put("BLO_VAL", "A.BLO_VAL");
			fieldMap.put("CLOSED", "A.CLOSED");
			fieldMap.put("CA_UNIT_ID", "D.CA_UNIT_ID");
			fieldMap.put("CA_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("CA_UNIT_NUM", "F.UNIT_NUM");
			fieldMap.put("CA_TYPE", "D.CA_TYPE");

			// The session's OWNER_ID is bound as UNIT_ID, so list only returns rows of the current
			// owner, whatever the condition says.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// recordSetH.value must already hold a RecordSet; unlike get, this method never
			// creates one.
			RecordSet rs = (RecordSet) recordSetH.value;
			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			ProvideHelper.composeSql(stmt, AccountPayableWaiter.baseSelectSql,
					"A.UNIT_ID = :UNIT_ID", "", "A.CA_ID", "A.CA_ID",
					condition, fieldMap);
			stmt.setBigDecimal("UNIT_ID", ownerId);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageH);
		}
		return false;
	}

	public boolean listByCa(BigDecimal UNIT_ID, BigDecimal CA_ID,
			boolean isClosed, VariantHolder<Object> recordSetH,
			VariantHolder<String> messageH) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			RecordSet rs = (RecordSet) recordSetH.value;
			// isClosed true limits the rows to closed ones. False adds no CLOSED filter at all, so
			// open and closed rows both come back.
			if (isClosed) {

                stmt.prepare(AccountPayableWaiter.baseSelectSql
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.CLOSED = :CLOSED");
			} else {
                stmt.prepare(AccountPayableWaiter.baseSelectSql
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID ");
			}
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setBigDecimal("CA_ID", CA_ID);
			if (isClosed) {
				// CLOSED is bound only on the branch whose SQL names it.
				stmt.setString("CLOSED", BoolStr.getString(isClosed));
			}

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			// No rollback here; the error text goes to messageH and false is returned.
			ExceptionFormat.format(e, messageH);

		}
		return false;
	}

	public boolean register(BigDecimal UNIT_ID, BigDecimal CA_ID,
			Date FSCL_DATE, String SRC_DOC_TYPE, BigDecimal SRC_DOC_UNIT_ID,
			String SRC_DOC_NUM, String CA_TX_KIND, String CA_TX_TYPE,
			BigDecimal PYA_VAL, String REMARKS,

			VariantHolder<String> messageH) {
		try {
			// Rounding happens first, so APY, CA and CA_TX all receive the same value; 10.005
			// becomes 10.01. A null amount throws and the posting is rolled back.
			PYA_VAL = PYA_VAL.setScale(2, BigDecimal.ROUND_HALF_UP);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare(""
							+ "UPDATE APY SET PYA_VAL = PYA_VAL + :PYA_VAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setBigDecimal("CA_ID", CA_ID);
			stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
			stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
			stmt.setBigDecimal("PYA_VAL", PYA_VAL);
			// 执行命令, 查看更新记录数
			// 如果没有更新记录, 说明不存在相关应付未结记录
			if (stmt.executeUpdate() == 0) {
				SysInformationHome sysInfo = WaiterFactory
						.getWaiter(SysInformationHome.class);
				// GEN_DATE is set only when the row is first created; later postings to the same
				// document keep the original date.
				Date GEN_DATE = sysInfo.date();
				// 插入新的应付未结记录
				stmt
						.prepare(""
								+ "INSERT INTO APY (UNIT_ID, CA_ID, SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, GEN_DATE, PYA_VAL, BLO_VAL, CLOSED)"
								+ "VALUES(:UNIT_ID, :CA_ID, :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :GEN_DATE, :PYA_VAL, :BLO_VAL, :CLOSED)");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setBigDecimal("CA_ID", CA_ID);
				stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
				stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
				stmt
						.setDate("GEN_DATE", new java.sql.Date(GEN_DATE
								.getTime()));
				stmt.setBigDecimal("PYA_VAL", PYA_VAL);
				// A new row starts with nothing balanced out and as not closed.
				stmt.setBigDecimal("BLO_VAL", BigDecimal.ZERO);
				stmt.setString("CLOSED", "F");
				stmt.executeUpdate();
			}
			// 更新帐户余额
			stmt.prepare(""
					+ "UPDATE CA SET PYA_BAL = PYA_BAL + :PYA_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setBigDecimal("CA_ID", CA_ID);
			stmt.setBigDecimal("PYA_BAL", PYA_VAL);
			stmt.executeUpdate();
			SysRefNumberHome refNumber = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			// 取得当前时间
			SysInformationHome sysInformation = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			stmt
					.prepare(""
							+ "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, DB_VAL, CR_VAL, REMARKS)"
							+ " VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, :DB_VAL, :CR_VAL, :REMARKS)");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			// A fresh CA_TX_ID is drawn for this unit, one number per posting.
			stmt.setBigDecimal("CA_TX_ID", (BigDecimal) refNumber.fetch(
					"CA_TX_ID", UNIT_ID, 1));
			stmt.setDate("FSCL_DATE", new java.sql.Date(FSCL_DATE.getTime()));
			stmt.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
			stmt.setBigDecimal("CA_ID", CA_ID);
			stmt.setString("DOC_TYPE", SRC_DOC_TYPE);
			stmt.setBigDecimal("DOC_UNIT_ID", SRC_DOC_UNIT_ID);
			stmt.setString("DOC_NUM", SRC_DOC_NUM);
			stmt.setString("CA_TX_KIND", CA_TX_KIND);
			stmt.setString("CA_TX_TYPE", CA_TX_TYPE);
			// The posting is recorded on the credit side only: DB_VAL is zero and CR_VAL carries
			// the amount.
			stmt.setString("CA_VAL_FORM", "PG");
			stmt.setString("IS_MEMO", "F");
			stmt.setBigDecimal("DB_VAL", BigDecimal.ZERO);
			stmt.setBigDecimal("CR_VAL", PYA_VAL);
			stmt.setString("REMARKS", REMARKS);
			stmt.executeUpdate();

			// 查看现有的应付未结对象以及应付核销对象基本信息
			stmt
					.prepare(""
							+ "SELECT A.PYA_VAL, A.BLO_VAL, B.BLO_MODE FROM APY A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)"
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setBigDecimal("CA_ID", CA_ID);
			stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
			stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
			ResultSet rset = stmt.executeQuery();
			// The return value is ignored because the update or insert above has just made sure
			// the row exists.
			rset.next();
			BigDecimal p_PYA_VAL = rset.getBigDecimal("PYA_VAL");
			BigDecimal p_BLO_VAL = rset.getBigDecimal("BLO_VAL");
			String p_BLO_MODE = rset.getString("BLO_MODE");
			rset.close();
			// 如果符合模式A核销条件，则自动进行单笔核销
			if (p_PYA_VAL.compareTo(p_BLO_VAL) < 0 && p_BLO_MODE.equals("A")) {
				AccountPayableBloHome apyBlo = WaiterFactory
						.getWaiter(AccountPayableBloHome.class);
				if (!apyBlo.singleBalanceOut(UNIT_ID, CA_ID, FSCL_DATE,
						SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, p_PYA_VAL
								.subtract(p_BLO_VAL), messageH)) {
					// Throwing sends control to the catch block, which rolls back every write made
					// above.
					throw new Exception(messageH.value);
				}
				// Runs the same prepared SELECT again, with its parameters still bound, to reread
				// the totals after the balance-out.
				rset = stmt.executeQuery();
				rset.next();
				p_PYA_VAL = rset.getBigDecimal("PYA_VAL");
				p_BLO_VAL = rset.getBigDecimal("BLO_VAL");
				rset.close();
			}

			// 更新应付未结的结清状态
			stmt
					.prepare(""
							+ "UPDATE APY SET CLOSED = :CLOSED WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
			// compareTo ignores scale, so 100.00 and 100.0 count as equal. PYA 100 with BLO 100
			// gives T; PYA 100 with BLO 60 gives F.
			stmt.setString("CLOSED", (p_PYA_VAL.compareTo(p_BLO_VAL) == 0) ? "T" : "F");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setBigDecimal("CA_ID", CA_ID);
			stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
			stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
			stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
			stmt.executeUpdate();

			// 如果应付未结相关单据的核销金额为零，且结清状态为 T，则删除应付未结相关记录
			if (p_BLO_VAL.compareTo(BigDecimal.ZERO) == 0
					&& p_PYA_VAL.compareTo(p_BLO_VAL) == 0) {
				// 如果应付核销对象里还存在相关的应付核销基础信息，则无须删除应付未结记录
				stmt
						.prepare(""
								+ "SELECT * FROM APY_BLO WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setBigDecimal("CA_ID", CA_ID);
				stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
				stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
				rset = stmt.executeQuery();

				// Any APY_BLO row for the document keeps the APY row, even when both totals are
				// zero.
				boolean found = rset.next();
				rset.close();

				if (!found) {
					// 删除应付未结记录
					stmt
							.prepare(""
									+ "DELETE FROM APY WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM ");
					stmt.setBigDecimal("UNIT_ID", UNIT_ID);
					stmt.setBigDecimal("CA_ID", CA_ID);
					stmt.setString("SRC_DOC_TYPE", SRC_DOC_TYPE);
					stmt.setBigDecimal("SRC_DOC_UNIT_ID", SRC_DOC_UNIT_ID);
					stmt.setString("SRC_DOC_NUM", SRC_DOC_NUM);
					stmt.executeUpdate();
				}
			}

			stmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageH);
			// Marks the whole transaction for rollback, so a partial posting does not remain; the
			// caller sees false and the message.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}
}
