/*
 * Serves the internal-business fair screens by reading TFR records together with their
 * participants, detail lines, delivery dates, waves and spec percentages. Every query is limited
 * to rows reachable through a SHOP whose OWNER_ID equals the OWNER_ID topic of the current
 * session. The list methods build their SQL from the shared SELECT constants through
 * ProvideHelper.composeSql, bind the owner and the fixed participant type "SH", and load the rows
 * into the caller's RecordSet. Close, reopen and the per-participant spec percentage calls first
 * confirm that the shop belongs to the owner. They then grant a passkey, delegate to SalesFairHome
 * with type "SH", and revoke the passkey afterwards unless it was already held. Every method
 * except get reports failure by returning false with the text in message; get throws
 * RemoteException instead.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Implements InternalFairHome and keeps no per-instance state, so every call reads the owner from
 * the session context and opens its statements on the connection from TxUnit.
 */
public class InternalFairWaiter implements InternalFairHome
{
	/**
	 * Message bundle for ownership failures, loaded from a Res bundle in this class's own package,
	 * i.e. com.jalratro.crosslink.internalbusiness.fair.waiter.Res.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalFairWaiter.class.getPackage()
			.getName()
			+ ".Res");
	/**
	 * Base query for list: TFR rows with vendor code and name from SYS_UNIT, plus operator and
	 * checker details from outer joins, so a TFR with no operator or checker still appears with
	 * nulls in those columns. It has no WHERE clause; list supplies the owner filter and the
	 * caller's criteria.
	 */
	private static final String tfrSelect = "SELECT A.VENDER_ID, "
			+ "B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, "
			+ "A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, "
			+ "A.PRLN_REQD, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, "
			+ "A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, "
			+ "A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, "
			+ "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, "
			+ "A.OP_TIME, "
			+ "A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, "
			+ "G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION, A.WGT_ENABLED, A.RVT_ENABLED "
			+ "FROM (((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.VENDER_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ";
	/**
	 * Base query for listDetail. The outer join to PRODUCT keeps detail lines whose class, color,
	 * edition and spec match no PRODUCT row, leaving PROD_ID and PROD_CODE null.
	 */
	private static final String tfrDtlSelect = "SELECT A.TFR_NUM, "
			+ "D.PROD_ID, D.PROD_CODE, "
			+ "A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, "
			+ "A.COLOR_ID, A.EDITION, A.SPEC_ID, A.MK_UNIT_PRICE, A.DELIV_DATE, A.WAVE_NUM, "
			+ "A.SCP_CTRL, A.IDX_REL, A.PREELECTED, A.ELECTED, A.CANCELLED, A.SMPD_CODE, "
			+ "A.SAM_QTY, A.SEQ_NUM, A.REMARKS "
			+ "FROM ((TFR_DTL A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT D "
			+ "ON (A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID AND A.EDITION = D.EDITION AND A.SPEC_ID = D.SPEC_ID)) ";
	/**
	 * Base query for listParticipant. The inner joins to SHOP and SYS_UNIT_OWNER drop any TFR_PTP
	 * row whose PTP_ID is not a SHOP, while the receiving warehouse is outer-joined and may come
	 * back null.
	 */
	private static final String tfrPtpSelect = "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, "
			+ "C.UNIT_CODE AS PTP_CODE, D.UNIT_NUM AS PTP_NUM, C.UNIT_NAME AS PTP_NAME, "
			+ "A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
			+ "A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED "
			+ "FROM (((((TFR_PTP A INNER JOIN SHOP B ON (A.PTP_ID = B.SHOP_ID)) INNER JOIN SYS_UNIT C ON (B.SHOP_ID = C.UNIT_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER D ON (B.SHOP_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F "
			+ "ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";
	/**
	 * Base query for listDeliveryDate. The inner join to TFR_DTL under alias A2 exposes the
	 * matching detail line's SCP_CTRL to the filter that listDeliveryDate adds.
	 */
	private static final String tfrDtlDvdSelect = "SELECT A.TFR_NUM, "
			+ "C.PROD_ID, C.PROD_CODE, "
			+ "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
			+ "A.COLOR_ID, A.EDITION, A.SPEC_ID, A.DVD_PGP_NUM, A.DELIV_DATE, A.WAVE_NUM "
			+ "FROM (((TFR_DTL_DVD A INNER JOIN TFR_DTL A2 ON (A.TFR_NUM = A2.TFR_NUM AND A.PROD_CLS_ID = A2.PROD_CLS_ID AND A.COLOR_ID = A2.COLOR_ID AND A.EDITION = A2.EDITION AND A.SPEC_ID = A2.SPEC_ID)) "
			+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";
	/**
	 * Base query for listWave; the owner restriction comes entirely from the WHERE text passed to
	 * composeSql.
	 */
	private static final String tfrWaveSelect = "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, A.TO_DATE "
			+ "FROM TFR_WAVE A ";
	/**
	 * Base query for listSpecPercentage; like tfrWaveSelect, it carries no filter of its own.
	 */
	private static final String tfrSpctSelect = "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID, A.BEST_RTO, A.MAX_RTO, A.MIN_RTO "
			+ "FROM TFR_SPCT A ";

	/**
	 * Loads one TFR by number into the holder, or only tests that it exists when recordSet is
	 * null. A TFR counts as found only if some TFR_PTP row of type "SH" links it to a SHOP of the
	 * session owner. A TFR held by another owner therefore gets the same not-exist message as a
	 * number that does not exist.
	 */
	public boolean get(Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> message)
			throws RemoteException
	{
		boolean found;
		try
		{
			String tfrNum = (String) criteria;

			// A holder whose value is null gets a fresh TransientRecordSet, which stays in the
			// holder for the caller to read.
			if ((recordSet != null) && (recordSet.value == null))
			{
				recordSet.value = new TransientRecordSet();
			}

			RecordSet resultHolder = recordSet != null ? (RecordSet) recordSet.value : null;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The query is written inline rather than built from tfrSelect, and it takes no extra
			// criteria. TFR_NUM, PTP_TYPE and OWNER_ID must all be bound before executeQuery.
			statement.prepare("SELECT A.VENDER_ID, "
					+ "B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, "
					+ "A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, "
					+ "A.PRLN_REQD, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, "
					+ "A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, "
					+ "A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, "
					+ "A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, "
					+ "A.OP_TIME, "
					+ "A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, "
					+ "G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION, A.WGT_ENABLED, A.RVT_ENABLED "
					+ "FROM ((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) "
					+ "WHERE A.TFR_NUM = :TFR_NUM "
					+ "AND EXISTS (SELECT 1 FROM TFR_PTP Z INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID) "
					+ "WHERE A.TFR_NUM = Z.TFR_NUM AND Z.PTP_TYPE = :PTP_TYPE AND Y.OWNER_ID = :OWNER_ID)");

			statement.setString("TFR_NUM", tfrNum);
			statement.setString("PTP_TYPE", "SH");
			// The owner comes from the session context topic OWNER_ID and is cast to BigDecimal;
			// any other type there fails the cast and ends up as a RemoteException.
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			java.sql.ResultSet rs = statement.executeQuery();
			// With a holder, found means at least one row was loaded. Without one, only the first
			// row is probed and the result set is closed right here.
			if (resultHolder != null)
			{
				RecordSetHelper.loadFromResultSet(rs, resultHolder);

				found = resultHolder.recordCount() > 0;
			}
			else
			{
				found = rs.next();

				rs.close();
			}

			statement.close();

			// Only a miss writes message, filling MSG_DOC_DOES_NOT_EXIST with the TFR caption and
			// the requested number; a hit leaves message untouched.
			if (!found)
			{
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("TFR"), tfrNum);
			}

			return found;
		}
		catch (Exception e)
		{
			// Any failure, including criteria that is not a String, surfaces as RemoteException
			// carrying the formatted exception text, rather than as a false return.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the TFRs visible to the session owner. AttributeJudger.checkEnabled runs first, then
	 * the INTERNAL_FAIR_VIEW right is validated. Any exception on the way lands in the catch and
	 * returns false with the reason in message.
	 */
	public boolean list(Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> message)
	{
		try
		{
			AttributeJudger.checkEnabled("INTERNAL-BUSIINESS.FAIR");

			// The caller must supply a RecordSet in recordSet.value; unlike get, this method never
			// creates one.
			RecordSet resultHolder = (RecordSet) recordSet.value;

			// Pairs each record field name with its aliased column in tfrSelect, e.g. VENDER_CODE
			// with B.UNIT_CODE and CHKR_NAME with G.FULL_NAME. It is handed to composeSql together
			// with the caller's criteria, so a field added to tfrSelect needs an entry here too.
			HashMap viewMap = new HashMap();
			viewMap.put("VENDER_ID", "A.VENDER_ID");
			viewMap.put("VENDER_CODE", "B.UNIT_CODE");
			viewMap.put("VENDER_NAME", "B.UNIT_NAME");
			viewMap.put("TFR_NUM", "A.TFR_NUM");
			viewMap.put("TFR_NAME", "A.TFR_NAME");
			viewMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			viewMap.put("FROM_DATE", "A.FROM_DATE");
			viewMap.put("TO_DATE", "A.TO_DATE");
			viewMap.put("PRLN_REQD", "A.PRLN_REQD");
			viewMap.put("MULTI_COLOR", "A.MULTI_COLOR");
			viewMap.put("MULTI_EDITION", "A.MULTI_EDITION");
			viewMap.put("MULTI_SPEC", "A.MULTI_SPEC");
			viewMap.put("DVD_CTRL", "A.DVD_CTRL");
			viewMap.put("DELIV_DATE", "A.DELIV_DATE");
			viewMap.put("WAVE_CTRL", "A.WAVE_CTRL");
			viewMap.put("TTL_CAND_QTY", "A.TTL_CAND_QTY");
			viewMap.put("TTL_PRLD_QTY", "A.TTL_PRLD_QTY");
			viewMap.put("TTL_ELTD_QTY", "A.TTL_ELTD_QTY");
			viewMap.put("OPR_ID", "A.OPR_ID");
			viewMap.put("OPR_NUM", "D.PRSNL_NUM");
			viewMap.put("OPR_NAME", "E.FULL_NAME");
			viewMap.put("OP_TIME", "A.OP_TIME");
			viewMap.put("CHKR_ID", "A.CHKR_ID");
			viewMap.put("CHKR_NUM", "F.PRSNL_NUM");
			viewMap.put("CHKR_NAME", "G.FULL_NAME");
			viewMap.put("CHK_TIME", "A.CHK_TIME");
			viewMap.put("DELETED", "A.DELETED");
			viewMap.put("CHECKED", "A.CHECKED");
			viewMap.put("CLOSED", "A.CLOSED");
			viewMap.put("DESCRIPTION", "A.DESCRIPTION");
			viewMap.put("WGT_ENABLED", "A.WGT_ENABLED");
			viewMap.put("RVT_ENABLED", "A.RVT_ENABLED");

			// Validate
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// A false from validate already carries its reason in message; throwing it routes that
			// reason through the shared catch.
			if (!sysUserPa.validate(null, "INTERNAL_FAIR_VIEW", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The EXISTS filter keeps a TFR only when some "SH" participant's SHOP has the session
			// owner, as in get. PTP_TYPE and OWNER_ID are bound only after composeSql has built
			// the statement.
			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrSelect,
					"EXISTS (SELECT 1 FROM TFR_PTP Z INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID) "
							+ "WHERE A.TFR_NUM = Z.TFR_NUM AND Z.PTP_TYPE = :PTP_TYPE AND Y.OWNER_ID = :OWNER_ID)", "",
					"", "A.TFR_NUM", criteria, viewMap);

			statement.setString("PTP_TYPE", "SH");
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);

			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Throws MSG_TFR_PTP_IS_NOT_BELONG_TO_OWNER unless ptpId is the SHOP_ID of a SHOP whose
	 * OWNER_ID is the session owner. COUNT(*) gives, for example, 1 for an owned shop and 0 for
	 * another owner's shop or an unknown id. Because cnt starts at 0, an empty result is rejected
	 * as well.
	 */
	private static void checkShopOwner(BigDecimal ptpId) throws Exception
	{
		NamedStatement ptpCheckStatement = new NamedStatement(TxUnit.getConnection());
		ptpCheckStatement
				.prepare("SELECT COUNT(*) AS CNT FROM SHOP WHERE SHOP_ID = :SHOP_ID AND OWNER_ID = :OWNER_ID");
		ptpCheckStatement.setBigDecimal("SHOP_ID", ptpId);
		ptpCheckStatement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
				"OWNER_ID"));
		java.sql.ResultSet rs = ptpCheckStatement.executeQuery();
		int cnt = 0;
		if (rs.next())
		{
			cnt = rs.getInt("CNT");
		}
		rs.close();
		ptpCheckStatement.close();
		if (cnt <= 0)
		{
			throw new Exception(resourceBundle.getString("MSG_TFR_PTP_IS_NOT_BELONG_TO_OWNER"));
		}
	}

	/**
	 * Closes one shop participant of a TFR by delegating to SalesFairHome with participant type
	 * "SH". The INTERNAL_FAIR_CLOSE right and shop ownership are both checked before any passkey
	 * is granted, so a caller failing either check never reaches the sales call.
	 */
	public boolean closeParticipant(Object tfrCriteria, java.math.BigDecimal ptpId, String paticipantType,
			VariantHolder<String> message)
	{
		try
		{
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Recorded before grantPasskey so that the finally block can restore the prior state.
			// A caller that already held a passkey keeps it; one that held none has it revoked.
			boolean hadPasskey = sysUserPa.hasPasskey();
			// Validate
			if (!sysUserPa.validate(null, "INTERNAL_FAIR_CLOSE", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			checkShopOwner(ptpId);

			try
			{
				// grantPasskey sits inside the try, so once it has run, the finally block runs
				// too, even when the sales call fails or throws.
				sysUserPa.grantPasskey();
				SalesFairHome sales = WaiterFactory.getWaiter(SalesFairHome.class);

				// paticipantType passes through unchanged, while the fixed "SH" fills the sales
				// call's separate type argument.
				if (!sales.closeParticipant(tfrCriteria, "SH", ptpId, paticipantType, message))
					throw new Exception(message.value);
			}
			finally
			{
				if (!hadPasskey)
					sysUserPa.revokePasskey();
			}
			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Mirrors closeParticipant, using the INTERNAL_FAIR_REOPEN right and
	 * SalesFairHome.reopenParticipant, with the same order of checks and the same passkey restore.
	 */
	public boolean reopenParticipant(Object tfrCriteria, java.math.BigDecimal ptpId, String paticipantType,
			VariantHolder<String> message)
	{
		try
		{
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean hadPasskey = sysUserPa.hasPasskey();
			// Validate
			if (!sysUserPa.validate(null, "INTERNAL_FAIR_REOPEN", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			checkShopOwner(ptpId);

			try
			{
				sysUserPa.grantPasskey();
				SalesFairHome sales = WaiterFactory.getWaiter(SalesFairHome.class);

				if (!sales.reopenParticipant(tfrCriteria, "SH", ptpId, paticipantType, message))
					throw new Exception(message.value);
			}
			finally
			{
				if (!hadPasskey)
					sysUserPa.revokePasskey();
			}
			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Lists the participants of one TFR whose SHOP has the session owner's OWNER_ID. The filter
	 * tests B.OWNER_ID directly and does not restrict PTP_TYPE; the base query's inner join to
	 * SHOP already limits rows to shops.
	 */
	public boolean listParticipant(Object tfrNum, Object criteria, VariantHolder<Object> recordSet,
			VariantHolder<String> message)
	{
		try
		{

			String tfrNumStr = (String) tfrNum;
			RecordSet resultHolder = (RecordSet) recordSet.value;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Field-to-column pairs offered to the caller's criteria, e.g. PTP_NUM from
			// D.UNIT_NUM; fields outside this map have no entry here.
			HashMap viewMap = new HashMap();
			viewMap.put("TFR_NUM", "A.TFR_NUM");
			viewMap.put("PTP_ID", "A.PTP_ID");
			viewMap.put("PTP_CODE", "C.UNIT_CODE");
			viewMap.put("PTP_NUM", "D.UNIT_NUM");
			viewMap.put("PTP_NAME", "C.UNIT_NAME");
			viewMap.put("PTP_TYPE", "A.PTP_TYPE");
			viewMap.put("FINISHED", "A.FINISHED");
			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrPtpSelect,
					"A.TFR_NUM = :TFR_NUM AND B.OWNER_ID = :OWNER_ID", "", "", "A.TFR_NUM, D.UNIT_NUM", criteria,
					viewMap);
			statement.setString("TFR_NUM", tfrNumStr);
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);
			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}

	}

	/**
	 * Lists the detail lines of one TFR that the owner may see. A line passes when its SCP_CTRL is
	 * "F", or when TFR_DTL_SCP has a row with the same class, color, edition and spec in the
	 * PROD_PGP_NUM of some TFR_PTP of that TFR whose shop the owner holds. For example, a line
	 * with another SCP_CTRL value and no such row is left out.
	 */
	public boolean listDetail(Object tfrNum, Object criteria, VariantHolder<Object> recordSet,
			VariantHolder<String> message)
	{
		try
		{
			String tfrNumStr = (String) tfrNum;
			RecordSet resultHolder = (RecordSet) recordSet.value;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrDtlSelect,
					"A.TFR_NUM = :TFR_NUM AND (A.SCP_CTRL = :SCP_CTRL OR "
							+ "EXISTS (SELECT 1 FROM (SHOP A2 INNER JOIN TFR_PTP B2 ON (A2.SHOP_ID = B2.PTP_ID)) INNER JOIN TFR_DTL_SCP C2 "
							+ "ON (B2.TFR_NUM = C2.TFR_NUM AND B2.PROD_PGP_NUM = C2.PROD_PGP_NUM) "
							+ "WHERE A2.OWNER_ID = :OWNER_ID AND A.TFR_NUM = B2.TFR_NUM AND "
							+ "A.PROD_CLS_ID = C2.PROD_CLS_ID AND A.COLOR_ID = C2.COLOR_ID AND A.EDITION = C2.EDITION "
							+ "AND A.SPEC_ID = C2.SPEC_ID))", "", "D.PROD_CODE, C.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.SPEC_ID", "", criteria, null);
			statement.setString("TFR_NUM", tfrNumStr);
			// "F" is the only SCP_CTRL value that skips the TFR_DTL_SCP lookup.
			statement.setString("SCP_CTRL", "F");
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);
			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Lists the TFR_DTL_DVD rows of one TFR that meet two conditions. First, some "SH" participant
	 * of the owner must share the row's DVD_PGP_NUM. Second, the joined detail line A2 must pass
	 * the same SCP_CTRL test as listDetail, with its TFR_DTL_SCP match also restricted to "SH"
	 * participants of the owner.
	 */
	public boolean listDeliveryDate(Object tfrNum, Object criteria, VariantHolder<Object> recordSet,
			VariantHolder<String> message)
	{
		try
		{
			String tfrNumStr = (String) tfrNum;
			RecordSet resultHolder = (RecordSet) recordSet.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrDtlDvdSelect,
					"A.TFR_NUM = :TFR_NUM AND EXISTS (SELECT 1 FROM TFR_PTP Z INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID) "
							+ "WHERE A.TFR_NUM = Z.TFR_NUM AND A.DVD_PGP_NUM = Z.DVD_PGP_NUM AND Z.PTP_TYPE = :PTP_TYPE AND Y.OWNER_ID = :OWNER_ID) "
							+ "AND (A2.SCP_CTRL = :SCP_CTRL OR "
							+ "EXISTS (SELECT 1 FROM ((TFR_DTL_SCP X INNER JOIN TFR_PTP Z ON (X.TFR_NUM = Z.TFR_NUM)) "
							+ "INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID)) WHERE A2.TFR_NUM = X.TFR_NUM AND "
							+ "A2.PROD_CLS_ID = X.PROD_CLS_ID AND A2.COLOR_ID = X.COLOR_ID AND A2.EDITION = X.EDITION AND A2.SPEC_ID = X.SPEC_ID AND "
							+ "X.PROD_PGP_NUM = Z.PROD_PGP_NUM AND Z.PTP_TYPE = :PTP_TYPE_X AND Y.OWNER_ID = :OWNER_ID_X))", "",
					"", "B.PROD_CLS_CODE,  A.COLOR_ID, A.EDITION, A.SPEC_ID, A.DVD_PGP_NUM", criteria, null);
			// The second subquery binds its own names, PTP_TYPE_X and OWNER_ID_X, set to the same
			// values as PTP_TYPE and OWNER_ID. All five parameters must be bound before
			// executeQuery.
			statement.setString("TFR_NUM", tfrNumStr);
			statement.setString("PTP_TYPE", "SH");
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			statement.setString("SCP_CTRL", "F");
			statement.setString("PTP_TYPE_X", "SH");
			statement.setBigDecimal("OWNER_ID_X", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);
			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Lists the waves of one TFR whose WAVE_PGP_NUM is assigned to at least one "SH" participant
	 * of the owner. For example, a wave in group 2 is listed only when such a participant has
	 * WAVE_PGP_NUM 2.
	 */
	public boolean listWave(Object tfrNum, Object criteria, VariantHolder<Object> recordSet,
			VariantHolder<String> message)
	{
		try
		{
			String tfrNumStr = (String) tfrNum;
			RecordSet resultHolder = (RecordSet) recordSet.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Only these five fields can be named in the caller's criteria for waves.
			HashMap viewMap = new HashMap();
			viewMap.put("TFR_NUM", "A.TFR_NUM");
			viewMap.put("WAVE_NUM", "A.WAVE_NUM");
			viewMap.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
			viewMap.put("FROM_DATE", "A.FROM_DATE");
			viewMap.put("TO_DATE", "A.TO_DATE");

			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrWaveSelect, "A.TFR_NUM = :TFR_NUM AND "
					+ "EXISTS (SELECT 1 FROM TFR_PTP Z INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID) "
					+ "WHERE A.TFR_NUM = Z.TFR_NUM AND A.WAVE_PGP_NUM = Z.WAVE_PGP_NUM AND Z.PTP_TYPE = :PTP_TYPE AND Y.OWNER_ID = :OWNER_ID)",
					"", "", "A.WAVE_NUM, A.WAVE_PGP_NUM", criteria, viewMap);
			statement.setString("TFR_NUM", tfrNumStr);
			statement.setString("PTP_TYPE", "SH");
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);
			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Applies listWave's group filter to SPCT_PGP_NUM, listing the TFR_SPCT rows that belong to a
	 * spec group of one of the owner's "SH" participants; no viewMap is passed.
	 */
	public boolean listSpecPercentage(Object tfrNum, Object criteria, VariantHolder<Object> recordSet,
			VariantHolder<String> message)
	{
		try
		{
			String tfrNumStr = (String) tfrNum;
			RecordSet resultHolder = (RecordSet) recordSet.value;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, InternalFairWaiter.tfrSpctSelect,
					"A.TFR_NUM = :TFR_NUM AND EXISTS (SELECT 1 FROM TFR_PTP Z INNER JOIN SHOP Y ON (Z.PTP_ID = Y.SHOP_ID) "
							+ "WHERE A.TFR_NUM = Z.TFR_NUM AND A.SPCT_PGP_NUM = Z.SPCT_PGP_NUM AND Z.PTP_TYPE = :PTP_TYPE AND Y.OWNER_ID = :OWNER_ID)",
					"", "", "A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID", criteria, null);
			statement.setString("TFR_NUM", tfrNumStr);
			statement.setString("PTP_TYPE", "SH");
			statement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID"));

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultHolder);
			statement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}

	}

	/**
	 * Reads one participant's spec percentages through SalesFairHome after an inline check that
	 * ptpId is a shop of the session owner, using the same count test as checkShopOwner. As in
	 * closeParticipant, the passkey is held only around the delegated call and is revoked
	 * afterwards only if it was not held before.
	 */
	public boolean listParticipantSpecPercentage(Object tfrNum, java.math.BigDecimal ptpId, String paticipantType,
			Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> message)
	{
		try
		{
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			String tfrNumStr = (String) tfrNum;
			// The owner is read from the session once and reused for the ownership check.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			NamedStatement ptpCheckStatement = new NamedStatement(TxUnit.getConnection());
			ptpCheckStatement
					.prepare("SELECT COUNT(*) AS CNT FROM SHOP WHERE SHOP_ID = :SHOP_ID AND OWNER_ID = :OWNER_ID");
			ptpCheckStatement.setBigDecimal("SHOP_ID", ptpId);
			ptpCheckStatement.setBigDecimal("OWNER_ID", ownerId);
			java.sql.ResultSet rs = ptpCheckStatement.executeQuery();
			int cnt = 0;
			if (rs.next())
			{
				cnt = rs.getInt("CNT");
			}
			rs.close();
			ptpCheckStatement.close();
			if (cnt <= 0)
			{
				throw new Exception(resourceBundle.getString("MSG_TFR_PTP_IS_NOT_BELONG_TO_OWNER"));
			}

			SalesFairHome sales = WaiterFactory.getWaiter(SalesFairHome.class);
			// The passkey state is captured after the ownership check, so a rejected shop never
			// changes it.
			boolean hadPasskey = sysUserPa.hasPasskey();
			try
			{
				sysUserPa.grantPasskey();
				// recordSet and message go straight to the sales call, so the rows land in the
				// caller's holder and any failure text lands in the caller's message.
				if (!sales.listParticipantSpecPercentage(tfrNumStr, "SH", ptpId, paticipantType, criteria, recordSet,
						message))
					throw new Exception(message.value);
			}
			finally
			{
				if (!hadPasskey)
					sysUserPa.revokePasskey();
			}
			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Writes one participant's spec percentages through
	 * SalesFairHome.flushParticipantSpecPercentage. Shop ownership is checked before the
	 * INTERNAL_FAIR_MODIFY right, so another owner's shop is reported as such even for a user who
	 * also lacks the right.
	 */
	public boolean flushParticipantSpecPercentage(Object tfrNum, java.math.BigDecimal ptpId, String paticipantType,
			Object criteria, VariantHolder<Object> recordSet, VariantHolder<String> message)
	{
		try
		{

			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			String tfrNumStr = (String) tfrNum;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			NamedStatement ptpCheckStatement = new NamedStatement(TxUnit.getConnection());
			ptpCheckStatement
					.prepare("SELECT COUNT(*) AS CNT FROM SHOP WHERE SHOP_ID = :SHOP_ID AND OWNER_ID = :OWNER_ID");
			ptpCheckStatement.setBigDecimal("SHOP_ID", ptpId);
			ptpCheckStatement.setBigDecimal("OWNER_ID", ownerId);
			java.sql.ResultSet rs = ptpCheckStatement.executeQuery();
			// COUNT(*) always yields one row, so a count of 0 reaches the throw before validation
			// runs.
			if (rs.next())
			{
				int cnt = rs.getInt("CNT");
				if (cnt <= 0)
				{
					throw new Exception(resourceBundle.getString("MSG_TFR_PTP_IS_NOT_BELONG_TO_OWNER"));
				}
			}
			rs.close();
			// Validate
			if (!sysUserPa.validate(null, "INTERNAL_FAIR_MODIFY", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			SalesFairHome sales = WaiterFactory.getWaiter(SalesFairHome.class);
			boolean hadPasskey = sysUserPa.hasPasskey();
			try
			{
				sysUserPa.grantPasskey();
				// recordSet carries the rows handed to the sales call, and that call's boolean
				// result alone decides success.
				if (!sales.flushParticipantSpecPercentage(tfrNumStr, "SH", ptpId, paticipantType, criteria, recordSet,
						message))
					throw new Exception(message.value);
			}
			finally
			{
				if (!hadPasskey)
					sysUserPa.revokePasskey();
			}

			ptpCheckStatement.close();

			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
