/*
 * Serves the receiving report (RCR) document through the ReceivingReportHome interface: it reads a
 * report as up to nine record sets, lists reports, saves header and child rows, and moves a report
 * between PROGRESS and SUSPENDED values. All SQL runs on the TxUnit connection. Every mutating
 * method catches its own exception, formats it into the m holder, marks the transaction for
 * rollback and returns false. State changes use conditional UPDATEs whose row count proves the
 * report was in the required state before anything else happens. The record set order (header,
 * detail, detail process, box item, box item process, box item damage, box package, package
 * damage, UID) is shared by getStructure, get, add, modify and generateByGrn.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ReceivingReportHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every key argument k is an Object[] of {unit id as BigDecimal, RCR number as String}, cast
 * without checks, so a wrong shape ends in a ClassCastException inside the try blocks. The
 * ...ByGrn methods call back into this class through
 * WaiterFactory.getWaiter(ReceivingReportHome.class) rather than this, so each per-report call
 * goes through the same entry point an outside caller would use.
 */
public class ReceivingReportWaiter implements ReceivingReportHome {

	/**
	 * Resolved from the package name plus ".Res". Only the over-limit and unmatched process
	 * messages come from here; the other user messages come from DataModel sentences formatted
	 * with the RCR caption and number.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(ReceivingReportWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Header columns of a report with its unit, acceptor and operator names, the linked STB row G
	 * (matched on STB_NUM equal to the report's GRN_NUM), the warehouse W and the GRN row K. Every
	 * join after the unit is outer, so a report without a matching STB or GRN still returns one
	 * row with null box and warehouse fields. The string ends with a space and no WHERE: get
	 * appends "WHERE ..." directly, getStructure appends " WHERE 1 = 2", and list lets
	 * ProvideHelper add criteria. The aliases A to K must stay in step with the aliasMap built in
	 * list.
	 */
	private final static String headerQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.RCR_NUM, A.DOC_DATE, "
			+ "A.GRN_NUM, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_ACPT_QTY, A.TTL_ACPT_BOX, A.ACPTR_ID, C.PRSNL_NUM AS ACPTR_NUM, "
			+ "D.FULL_NAME AS ACPTR_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.PROGRESS, A.SUSPENDED, A.REMARKS "
			+ ",G.BXI_ENABLED, G.BOX_REQD, G.BOX_SCHD, G.WAREH_ID,I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.ACPT_UID_REQD "
			+ "FROM ((((((((((RCR A INNER JOIN SYS_UNIT B"
			+ " ON (A.UNIT_ID = B.UNIT_ID))"
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.ACPTR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL D ON (A.ACPTR_ID = D.PRSNL_ID))"
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN STB G "
			+ "ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM = G.STB_NUM)) "
			+ "LEFT OUTER JOIN WAREH W ON (G.WAREH_ID = W.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) "
			+ "LEFT OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A.GRN_NUM = K.GRN_NUM)) ";

	/**
	 * Column part of the detail query; the FROM part is detailQuery2 so both can be passed
	 * together to DocProductClassSQLExtender. REJ_QTY is derived, not stored: a line with RCV_QTY
	 * 10 and ACPT_QTY 8 reports REJ_QTY 2.
	 */
	private final static String detailQuery = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, "
			+ "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, "
			+ "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, C.SALES_DATE, "
			+ "B.SPEC_ID, A.LINE_NUM, A.ROW_NUM,D.VENDER_ID, E.UNIT_CODE AS VENDER_CODE, "
			+ "E.UNIT_NAME AS VENDER_NAME, A.RCV_QTY, A.ACPT_QTY,(A.RCV_QTY- A.ACPT_QTY) AS REJ_QTY, A.REMARKS";

	/**
	 * Joins each detail line to its product (B) and product class (C), then looks up the vendor of
	 * that class in UNIT_PROD_CLS for the unit bound to :UNIT_ID_1. Every caller must bind
	 * UNIT_ID_1; the vendor columns are null when that unit has no row for the class.
	 */
	private final static String detailQuery2 = " FROM ((((RCR_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = :UNIT_ID_1 AND D.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (D.VENDER_ID = E.UNIT_ID)) ";

	/**
	 * Same columns as detailQuery in the same order, with H.FL_RATE added before REMARKS;
	 * getStructure and get pick between them by the RCR_FAILURE_RATE_VISIBLE parameter, so both
	 * must pick the same way or the loaded rows will not fit the structure.
	 */
	private static final String detailFailureRateQuery = "SELECT A.PROD_ID, B.PROD_CODE, "
			+ "C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, "
			+ "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, C.SALES_DATE, B.SPEC_ID, "
			+ "A.LINE_NUM, A.ROW_NUM,D.VENDER_ID, E.UNIT_CODE AS VENDER_CODE, E.UNIT_NAME AS VENDER_NAME, "
			+ "A.RCV_QTY, A.ACPT_QTY,(A.RCV_QTY- A.ACPT_QTY) AS REJ_QTY, H.FL_RATE, A.REMARKS";

	/**
	 * Subquery G ties each line to the source document of the report's STB; subquery H sums, per
	 * source document and product, every line of reports whose PROGRESS is 'EX' under STB rows
	 * with EFFECTIVE 'T', and gives (received minus accepted) divided by received, or 0 when
	 * nothing was received. Example: two such reports for one product receiving 50 and 30 and
	 * accepting 45 and 30 give (80 - 75) / 80 = 0.0625. Lines whose source document or product has
	 * no such history get a null FL_RATE.
	 */
	private static final String detailFailureRateQuery2 = " FROM ((((((RCR_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = :UNIT_ID_1 AND D.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (D.VENDER_ID = E.UNIT_ID)) "
			+ "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.RCR_NUM, B.PROD_ID, "
			+ "C.SRC_DOC_TYPE, C.SRC_DOC_UNIT_ID, C.SRC_DOC_NUM FROM ((RCR A "
			+ "INNER JOIN RCR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) "
			+ "LEFT OUTER JOIN STB C ON (A.UNIT_ID = C.UNIT_ID AND A.GRN_NUM = C.STB_NUM))) "
			+ "G ON (A.UNIT_ID = G.UNIT_ID AND A.RCR_NUM = G.RCR_NUM AND A.PROD_ID = G.PROD_ID)) "
			+ "LEFT OUTER JOIN (SELECT B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, "
			+ "B.SRC_DOC_NUM, D.PROD_ID, $IIF$(SUM(D.RCV_QTY) = 0, 0, "
			+ "(SUM(D.RCV_QTY) - SUM(D.ACPT_QTY)) / SUM(D.RCV_QTY)) AS FL_RATE "
			+ "FROM (((GRN A INNER JOIN STB B ON(A.UNIT_ID = B.UNIT_ID "
			+ "AND A.GRN_NUM = B.STB_NUM)) LEFT OUTER JOIN RCR C ON(A.UNIT_ID = C.UNIT_ID "
			+ "AND A.GRN_NUM = C.GRN_NUM)) LEFT OUTER JOIN RCR_DTL D ON (C.UNIT_ID = D.UNIT_ID "
			+ "AND C.RCR_NUM = D.RCR_NUM)) WHERE B.EFFECTIVE = 'T' AND C.PROGRESS = 'EX' "
			+ "GROUP BY B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "
			+ "D.PROD_ID) H ON (G.SRC_DOC_TYPE = H.SRC_DOC_TYPE AND G.SRC_DOC_UNIT_ID = H.SRC_DOC_UNIT_ID "
			+ "AND G.SRC_DOC_NUM = H.SRC_DOC_NUM AND G.PROD_ID = H.PROD_ID)) ";

	/**
	 * Process rows of each detail line, joined through the parent RCR_DTL line to get product,
	 * class and vendor data; the inner join drops process rows whose LINE_NUM has no detail line.
	 * The vendor lookup uses :UNIT_ID_1 like detailQuery2.
	 */
	private final static String processQuery = "SELECT X.LINE_NUM, X.ITEM_NUM, X.ACCEPTED, X.DMG_TYPE, X.DMG_RSN, X.QTY, X.REMARKS, "
			+ "A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, "
			+ "B.EDITION, C.SPEC_GRP_ID, C.SALES_DATE, B.SPEC_ID, D.VENDER_ID, E.UNIT_CODE AS VENDER_CODE, "
			+ "E.UNIT_NAME AS VENDER_NAME "
			+ "FROM (((((RCR_DTL_PROC X INNER JOIN RCR_DTL A ON(X.UNIT_ID = A.UNIT_ID AND X.RCR_NUM = A.RCR_NUM AND X.LINE_NUM = A.LINE_NUM )) "
			+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = :UNIT_ID_1 AND D.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (D.VENDER_ID = E.UNIT_ID)) ";

	/**
	 * Box item lines with class, SAT and vendor data. G resolves a unit from the text after the
	 * first '@' in EGN_STR, converted to a number: an EGN_STR of "X@123" looks up unit 123, and
	 * one without '@' joins on NULL so the BXI_UNIT columns stay null. Unlike the detail queries,
	 * the vendor join uses the line's own UNIT_ID, so no :UNIT_ID_1 parameter exists here.
	 */
	private final static String boxQuery = "SELECT A.PROD_CLS_ID, "
			+ "B.PROD_CLS_CODE, B.PROD_NAME, "
			+ "B.UID_ADOPTED, B.QTY_DIGIT, B.SALES_DATE, A.COLOR_ID, "
			+ "A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, "
			+ "A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, D.VENDER_ID, "
			+ "E.UNIT_CODE AS VENDER_CODE, E.UNIT_NAME AS VENDER_NAME,"
			+ " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
			+ "A.RCV_BOX, A.ACPT_BOX, (A.RCV_BOX- A.ACPT_BOX) AS REJ_BOX, "
			+ "A.REMARKS FROM ((((((RCR_BXI A "
			+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
			+ "LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))"
			+ "LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = A.UNIT_ID AND "
			+ "D.PROD_CLS_ID = A.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT E "
			+ "ON (D.VENDER_ID = E.UNIT_ID))"
			+ "LEFT OUTER JOIN RCR_BXI_PROC X "
			+ "ON(X.UNIT_ID = A.UNIT_ID AND X.RCR_NUM = A.RCR_NUM AND X.LINE_NUM = A.LINE_NUM)) "
			+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

	/**
	 * Same columns as boxQuery with J.FL_RATE added before REMARKS; paired with
	 * boxFailureRateQuery2 and chosen by the same parameter as the detail variant.
	 */
	private final static String boxFailureRateQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, "
			+ "B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, B.SALES_DATE, "
			+ "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, A.SAT_ID, "
			+ "C.SAT_NUM, A.UNIT_QTY, D.VENDER_ID, E.UNIT_CODE AS VENDER_CODE, "
			+ "E.UNIT_NAME AS VENDER_NAME, G.UNIT_CODE AS BXI_UNIT_CODE, "
			+ "G.UNIT_NAME AS BXI_UNIT_NAME, A.RCV_BOX, A.ACPT_BOX, "
			+ "(A.RCV_BOX- A.ACPT_BOX) AS REJ_BOX, J.FL_RATE, A.REMARKS";

	private final static String boxFailureRateQuery2 = " FROM ((((((((RCR_BXI A INNER JOIN PROD_CLS B "
			+ "ON (A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN SAT C "
			+ "ON (A.SAT_ID = C.SAT_ID))LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = A.UNIT_ID "
			+ "AND D.PROD_CLS_ID = A.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT E "
			+ "ON (D.VENDER_ID = E.UNIT_ID))LEFT OUTER JOIN RCR_BXI_PROC X "
			+ "ON(X.UNIT_ID = A.UNIT_ID AND X.RCR_NUM = A.RCR_NUM "
			+ "AND X.LINE_NUM = A.LINE_NUM)) LEFT OUTER JOIN SYS_UNIT G "
			+ "ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
			+ "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.RCR_NUM, B.PROD_CLS_ID, "
			+ "B.COLOR_ID, B.EDITION, B.EGN_STR, C.SRC_DOC_TYPE, C.SRC_DOC_UNIT_ID, "
			+ "C.SRC_DOC_NUM FROM ((RCR A INNER JOIN RCR_BXI B "
			+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) "
			+ "LEFT OUTER JOIN STB C ON (A.UNIT_ID = C.UNIT_ID AND A.GRN_NUM = C.STB_NUM))) "
			+ "I ON (A.UNIT_ID = I.UNIT_ID AND A.RCR_NUM = I.RCR_NUM AND A.PROD_CLS_ID = I.PROD_CLS_ID "
			+ "AND A.COLOR_ID = I.COLOR_ID AND A.EDITION = I.EDITION AND A.EGN_STR = I.EGN_STR)) "
			+ "LEFT OUTER JOIN (SELECT B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, D.PROD_CLS_ID,"
			+ " D.COLOR_ID, D.EDITION, D.EGN_STR, $IIF$(SUM(D.RCV_BOX) = 0, 0, "
			+ "(SUM(D.RCV_BOX) - SUM(D.ACPT_BOX)) / SUM(D.RCV_BOX)) AS FL_RATE "
			+ "FROM (((GRN A INNER JOIN STB B ON(A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
			+ " LEFT OUTER JOIN RCR C ON(A.UNIT_ID = C.UNIT_ID AND A.GRN_NUM = C.GRN_NUM)) LEFT OUTER JOIN "
			+ "RCR_BXI D ON (C.UNIT_ID = D.UNIT_ID AND C.RCR_NUM = D.RCR_NUM)) WHERE B.EFFECTIVE = 'T' "
			+ "AND C.PROGRESS = 'EX' GROUP BY B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "
			+ "D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR) J ON (I.PROD_CLS_ID = J.PROD_CLS_ID "
			+ "AND I.COLOR_ID = J.COLOR_ID AND I.EDITION = J.EDITION AND I.EGN_STR = J.EGN_STR "
			+ "AND I.SRC_DOC_TYPE = J.SRC_DOC_TYPE AND I.SRC_DOC_UNIT_ID = J.SRC_DOC_UNIT_ID "
			+ "AND I.SRC_DOC_NUM = J.SRC_DOC_NUM)) ";

	/**
	 * Process rows of each box item line, joined through the parent RCR_BXI line for class, SAT
	 * and vendor data; X.BOX carries the box count where the detail process rows carry QTY.
	 */
	private final static String boxProcessQuery = "SELECT X.LINE_NUM, X.ITEM_NUM, X.ACCEPTED, X.DMG_TYPE, X.DMG_RSN, X.BOX, X.REMARKS, "
			+ "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, B.QTY_DIGIT, B.SALES_DATE, "
			+ "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, D.VENDER_ID, "
			+ "E.UNIT_CODE AS VENDER_CODE, E.UNIT_NAME AS VENDER_NAME "
			+ "FROM (((((RCR_BXI_PROC X INNER JOIN RCR_BXI A ON(X.UNIT_ID = A.UNIT_ID AND X.RCR_NUM = A.RCR_NUM AND X.LINE_NUM = A.LINE_NUM )) "
			+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))"
			+ "LEFT OUTER JOIN UNIT_PROD_CLS D ON (D.UNIT_ID = A.UNIT_ID AND D.PROD_CLS_ID = A.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (D.VENDER_ID = E.UNIT_ID)) ";

	/**
	 * Damage rows of box item lines, one per LINE_NUM and ITEM_NUM, with the spec's code and name;
	 * the inner join drops rows whose SPEC_ID has no SPEC row.
	 */
	private final static String boxDamageQuery = "SELECT A.LINE_NUM, A.ITEM_NUM, A.SPEC_ID, B.SPEC_CODE, B.SPEC_NUM, B.SPEC_NAME, "
			+ "A.QTY FROM RCR_BXI_DMG A INNER JOIN SPEC B ON (A.SPEC_ID = B.SPEC_ID)";

	/**
	 * Package rows of the report with the BOX master's class, color, edition, EGN_STR and SAT; the
	 * outer join keeps a package whose BOX_CODE has no BOX row, with those columns null.
	 */
	private final static String boxPackageQuery = "SELECT A.BOX_CODE, A.LINE_NUM, A.RCV_BOX, A.ACPT_BOX, A.DMG_TYPE, "
			+ "A.DMG_RSN, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID FROM (RCR_BOX A "
			+ "LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))";

	/**
	 * Damaged products inside each package, keyed by BOX_CODE, with product code, class name and
	 * QTY_DIGIT; inner joins drop rows whose product or class is missing.
	 */
	private final static String boxPackageDamageQuery = "SELECT A.BOX_CODE, A.PROD_ID, B.PROD_CODE, "
			+ "C.PROD_NAME, C.QTY_DIGIT, A.QTY "
			+ "FROM ((RCR_BOX_DMG A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

	/**
	 * Unit identifiers recorded on the report; this is the ninth set, and every method treats it
	 * as optional when the caller's array has only eight entries.
	 */
	private final static String uidQuery = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM FROM RCR_UID A";

	/**
	 * Rejects the move of a report to progr when accepted amounts over all counted reports of the
	 * same STB exceed what the STB expects; throws IllogicException listing the offending codes.
	 * It returns silently when stbNum is null, empty or "*", when the
	 * RCR_OVER_LIMIT_CHECKING_POINTS parameter is empty, when the STB row or its SRC_DOC_TYPE is
	 * missing, or when the checkpoint configured for that document type is not progr (compared
	 * ignoring case). Confirm calls it with "CN", execute with "EX".
	 */
	private void checkOverLimit(BigDecimal unitId, String stbNum, String progr)
			throws Exception {
		if (stbNum == null || stbNum.length() == 0 || stbNum.equals("*")) {
			// Nothing to do!
		} else {
			// Read before the STB lookup; an empty or null parameter switches the whole check off
			// below.
			String checkPoints = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("RCR_OVER_LIMIT_CHECKING_POINTS");
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, "
					+ "BXI_ENABLED FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STB_NUM", stbNum);
			ResultSet rs = stmt.executeQuery();
			String docType = null;
			boolean bxiEnabled = false;
			// When no STB row matches, docType stays null and bxiEnabled false, which skips the
			// check.
			if (rs.next()) {
				docType = rs.getString("SRC_DOC_TYPE");
				bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			}
			rs.close();

			if (checkPoints != null && checkPoints.length() > 0
					&& docType != null && docType.length() > 0) {
				// The parameter is a pattern table keyed by document type; a null default means a
				// type with no entry yields null and is not checked.
				PatternedCodeTable table = new PatternedCodeTable(checkPoints);
				String checkPoint = table.get(new String[] { docType }, null);

				if (checkPoint != null && checkPoint.length() > 0
						&& checkPoint.equalsIgnoreCase(progr)) {
					// A box item enabled STB is checked per class, color, edition and EGN_STR
					// against STB_BXI.EXPD_BOX; otherwise per product against STB_DTL.EXPD_QTY.
					if (bxiEnabled) {
						// UNION ALL puts the expected rows (accepted 0) next to summed accepted
						// rows (expected 0), then the outer GROUP BY nets them per key and HAVING
						// keeps only positive overage. Example: expected 100 boxes, two counted
						// reports accepting 60 and 50 give 110 - 100 = 10, so the class code is
						// listed. Keys that appear only on the report side have no expected row
						// and count fully as overage.
						stmt
								.prepare("SELECT B.PROD_CLS_CODE, A.PROD_CLS_ID, "
										+ "A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.ACPT_BOX - A.EXPD_BOX) AS OVER_BOX "
										+ "FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, EXPD_BOX, 0 AS ACPT_BOX "
										+ "FROM STB_BXI WHERE UNIT_ID = :UNIT_ID_0 AND STB_NUM = :STB_NUM_0 UNION ALL "
										+ "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, 0 AS EXPD_BOX, SUM(B.ACPT_BOX) "
										+ "AS ACPT_BOX FROM RCR A INNER JOIN RCR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM) "
										+ "WHERE A.UNIT_ID = :UNIT_ID_1 AND A.GRN_NUM = :STB_NUM_1 AND "
										+ (progr
												.equals("CN") ? "A.PROGRESS IN (:PROG1, :PROG2) "
												: "A.PROGRESS = :PROG ")
										+ "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR ) A "
										+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
										+ "GROUP BY B.PROD_CLS_CODE, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
										+ "HAVING SUM(A.ACPT_BOX - A.EXPD_BOX) > 0");
					} else {
						stmt
								.prepare("SELECT B.PROD_CODE, A.PROD_ID, SUM(A.ACPT_QTY - A.EXPD_QTY) AS OVER_QTY "
										+ "FROM (SELECT PROD_ID, EXPD_QTY, 0 AS ACPT_QTY FROM STB_DTL WHERE UNIT_ID = :UNIT_ID_0 AND STB_NUM = :STB_NUM_0 "
										+ "UNION ALL SELECT B.PROD_ID, 0 AS EXPD_QTY, SUM(B.ACPT_QTY) AS ACPT_QTY FROM RCR A "
										+ "INNER JOIN RCR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM) "
										+ "WHERE A.UNIT_ID = :UNIT_ID_1 AND A.GRN_NUM = :STB_NUM_1 AND "
										+ (progr
												.equals("CN") ? "A.PROGRESS IN (:PROG1, :PROG2) "
												: "A.PROGRESS = :PROG ")
										+ "GROUP BY B.PROD_ID ) A "
										+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
										+ "GROUP BY B.PROD_CODE, A.PROD_ID "
										+ "HAVING SUM(A.ACPT_QTY - A.EXPD_QTY) > 0");
					}
					// Each named parameter appears once in the SQL, so the unit and STB number are
					// bound twice under the _0 and _1 names.
					stmt.setBigDecimal("UNIT_ID_0", unitId);
					stmt.setString("STB_NUM_0", stbNum);
					stmt.setBigDecimal("UNIT_ID_1", unitId);
					stmt.setString("STB_NUM_1", stbNum);
					// Must match the branch taken in the SQL text: for "CN" reports in CN or EX
					// are counted, otherwise only EX. The caller has already moved the current
					// report to progr, so its own amounts are part of the sums.
					if (progr.equals("CN")) {
						stmt.setString("PROG1", "CN");
						stmt.setString("PROG2", "EX");
					} else {
						stmt.setString("PROG", "EX");
					}
					RecordSet overSet = new RecordSet();
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), overSet);

					if (overSet.recordCount() > 0) {
						StringBuffer msg = new StringBuffer(
								messageBundle.getString("MSG_ACPT_QTY_EXCEEDS_LIMIT"));

						// Starts a new line before the 1st, 11th, 21st code and so on, and
						// separates the others with ", ". Example: 12 codes produce a line break,
						// codes 0 to 9 joined by commas, another break, then codes 10 and 11.
						for (int i = 0; i < overSet.recordCount(); i++) {
							if (i % 10 == 0) {
								msg.append(System
                                    .getProperty("line.separator"));
							}
							if (i % 10 != 0) {
								msg.append(", ");
							}
							msg.append(overSet.getRecord(i).getField(
									bxiEnabled ? "PROD_CLS_CODE" : "PROD_CODE")
									.getString());
						}

						throw new IllogicException(msg.toString());
					}
				}
			}
		}
	}

	/**
	 * Fills each non-null record set with columns only, by running the same query get uses with "
	 * WHERE 1 = 2", so no rows come back. When o.value is null nine TransientRecordSets are
	 * created; a caller may pass its own array, and null slots are skipped while an array of eight
	 * skips the UID set. The failure rate parameter decides which detail and box column lists are
	 * used, matching get. Errors come back as false with the message in m rather than as a
	 * RemoteException.
	 */
	@Override
    public boolean getStructure(VariantHolder<Object> o, VariantHolder<String> m)
			throws RemoteException {
		try {
			if (o.value == null) {
				o.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet headerSet = ((RecordSet[]) o.value)[0];
			RecordSet detailSet = ((RecordSet[]) o.value)[1];
			RecordSet procDtlSet = ((RecordSet[]) o.value)[2];
			RecordSet boxSet = ((RecordSet[]) o.value)[3];
			RecordSet procBxiSet = ((RecordSet[]) o.value)[4];
			RecordSet bxiDmgSet = ((RecordSet[]) o.value)[5];
			RecordSet boxPackageSet = ((RecordSet[]) o.value)[6];
			RecordSet boxPackageDmgSet = ((RecordSet[]) o.value)[7];
			RecordSet uidSet = null;
			if (((RecordSet[]) o.value).length >= 9) {
				uidSet = ((RecordSet[]) o.value)[8];
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Read here and in get separately; if the parameter changed between the two calls the
			// loaded rows would carry a different column list than this structure.
			boolean isFailureRateVisible = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("RCR_FAILURE_RATE_VISIBLE"));

			if (headerSet != null) {
				stmt.prepare(headerQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						headerSet);
			}

			if (detailSet != null) {
				if (isFailureRateVisible) {
					stmt.prepare(detailFailureRateQuery
							+ detailFailureRateQuery2 + " WHERE 1 = 2");
				} else {
					stmt.prepare(detailQuery + detailQuery2 + " WHERE 1 = 2");
				}
				// :UNIT_ID_1 still needs a value even though no rows are fetched; GLOBAL_ID only
				// satisfies the binding.
				stmt.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						detailSet);
			}

			if (procDtlSet != null) {
				stmt.prepare(processQuery + " WHERE 1 = 2");
				stmt.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						procDtlSet);
			}

			if (boxSet != null) {
				if (isFailureRateVisible) {
					stmt.prepare(boxFailureRateQuery + boxFailureRateQuery2
							+ " WHERE 1 = 2");
				} else {
					stmt.prepare(boxQuery + " WHERE 1 = 2");
				}
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
			}

			if (procBxiSet != null) {
				stmt.prepare(boxProcessQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						procBxiSet);
			}

			if (bxiDmgSet != null) {
				stmt.prepare(boxDamageQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						bxiDmgSet);
			}

			if (boxPackageSet != null) {
				stmt.prepare(boxPackageQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						boxPackageSet);
			}

			if (boxPackageDmgSet != null) {
				stmt.prepare(boxPackageDamageQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						boxPackageDmgSet);
			}
			if (uidSet != null) {
				stmt.prepare(uidQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidSet);
			}

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			return false;
		}
	}

	/**
	 * Loads one report into the record sets of o. With o null nothing is loaded and only existence
	 * is tested. The header query always runs; its result decides the return value, and when no
	 * header exists m receives MSG_DOC_DOES_NOT_EXIST while the child queries still run and return
	 * empty sets. Failures are rethrown as RemoteException, unlike the other methods, which return
	 * false. confirm, redo, suspend, resume, execute and reverseExecute call it to return the
	 * updated report.
	 */
	@Override
    public boolean get(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			final BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			final String rcrNum = (String) ((Object[]) k)[1];

			// Only a caller holder whose value is null gets nine fresh sets; an existing array is
			// reused and its sets are loaded in place.
			if (o != null && o.value == null) {
				o.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			RecordSet headerSet = o != null ? ((RecordSet[]) o.value)[0]
					: null;
			RecordSet detailSet = o != null ? ((RecordSet[]) o.value)[1]
					: null;
			RecordSet procDtlSet = o != null ? ((RecordSet[]) o.value)[2]
					: null;
			RecordSet boxSet = o != null ? ((RecordSet[]) o.value)[3] : null;
			RecordSet procBxiSet = o != null ? ((RecordSet[]) o.value)[4]
					: null;
			RecordSet bxiDmgSet = o != null ? ((RecordSet[]) o.value)[5] : null;
			RecordSet boxPackageSet = o != null ? ((RecordSet[]) o.value)[6]
					: null;
			RecordSet boxPackageDmgSet = o != null ? ((RecordSet[]) o.value)[7]
					: null;
			RecordSet uidSet = null;
			if (o != null && ((RecordSet[]) o.value).length >= 9) {
				uidSet = ((RecordSet[]) o.value)[8];
			}

			final NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			boolean isFailureRateVisible = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("RCR_FAILURE_RATE_VISIBLE"));

			stmt
					.prepare(headerQuery + "WHERE A.UNIT_ID = :UNIT_ID"
							+ " AND A.RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			// Runs even when headerSet is null, because its result is the existence test.
			ResultSet rs = stmt.executeQuery();
			boolean exist;
			if (headerSet != null) {
				RecordSetHelper.loadFromResultSet(rs, headerSet);
				exist = headerSet.recordCount() > 0;
			} else {
				// Without a header set the first row is only probed, not loaded.
				exist = rs.next();
			}

			// The detail queries pass "C;B", the aliases they give PROD_CLS and PRODUCT, while the
			// box queries pass "B", where PROD_CLS is B and no PRODUCT table is joined. The
			// extended text is followed directly by "WHERE", relying on the trailing space of
			// detailQuery2 and its variants.
			if (detailSet != null) {
				if (isFailureRateVisible) {
					stmt
						.prepare(DocProductClassSQLExtender
									.extend(
											DocProductClassSQLExtender
													.getFormula("RCR"),
											detailFailureRateQuery
													+ detailFailureRateQuery2,
											"C;B")
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
									+ "ORDER BY B.PROD_CODE, A.LINE_NUM");
				} else {
					stmt
						.prepare(DocProductClassSQLExtender
									.extend(
											DocProductClassSQLExtender
													.getFormula("RCR"),
											detailQuery + detailQuery2,
											"C;B")
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
									+ "ORDER BY B.PROD_CODE, A.LINE_NUM");
				}
				stmt.setBigDecimal("UNIT_ID", unitId);
				// Binds the vendor lookup of detailQuery2 to the report's own unit, so the vendor
				// shown is the one that unit assigns to the class.
				stmt.setBigDecimal("UNIT_ID_1", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						detailSet);
			}

			if (procDtlSet != null) {
				stmt
						.prepare(DocProductClassSQLExtender
								.extend(DocProductClassSQLExtender
										.getFormula("RCR"),
										processQuery,
										"C;B")
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
								+ "ORDER BY B.PROD_CODE, X.LINE_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("UNIT_ID_1", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						procDtlSet);
			}

			// Box item lines sort by class code and then line number, unlike detail lines, which
			// sort by product code.
			if (boxSet != null) {
				if (isFailureRateVisible) {
					stmt
						.prepare(DocProductClassSQLExtender
									.extend(
											DocProductClassSQLExtender
													.getFormula("RCR"),
											boxFailureRateQuery
													+ boxFailureRateQuery2,
											"B")
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
									+ "ORDER BY B.PROD_CLS_CODE, A.LINE_NUM");
				} else {
					stmt
						.prepare(DocProductClassSQLExtender
									.extend(
											DocProductClassSQLExtender
													.getFormula("RCR"),
											boxQuery,
											"B")
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
									+ "ORDER BY B.PROD_CLS_CODE, A.LINE_NUM");
				}
				// The box queries take the vendor from the line's own UNIT_ID, so only UNIT_ID and
				// RCR_NUM are bound.
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
			}

			if (procBxiSet != null) {
				stmt
						.prepare(DocProductClassSQLExtender
								.extend(DocProductClassSQLExtender
										.getFormula("RCR"),
										boxProcessQuery,
										"B")
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
								+ "ORDER BY B.PROD_CLS_CODE, X.LINE_NUM");

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						procBxiSet);
			}
			// Damage rows carry no product data, so they skip the class extender and sort by line
			// and item only.
			if (bxiDmgSet != null) {
				stmt
						.prepare(boxDamageQuery
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
								+ "ORDER BY A.LINE_NUM, A.ITEM_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						bxiDmgSet);
			}

			if (boxPackageSet != null) {
				stmt
						.prepare(boxPackageQuery
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
								+ "ORDER BY A.BOX_CODE");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						boxPackageSet);
			}

			if (boxPackageDmgSet != null) {
				stmt
						.prepare(boxPackageDamageQuery
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
								+ "ORDER BY A.BOX_CODE");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						boxPackageDmgSet);
			}

			if (uidSet != null) {
				stmt.prepare(uidQuery + " WHERE A.UNIT_ID = :UNIT_ID "
						+ "AND A.RCR_NUM = :RCR_NUM " + "ORDER BY A.PROD_UID");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidSet);
			}

			// The message is set after the child queries so that a missing report still leaves
			// every passed set emptied and structured.
			if (!exist) {
				m.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("RCR"), rcrNum);
			}
			stmt.close();
			return exist;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Fills the RecordSet in o.value with report headers of the session's owner unit that match
	 * the filter k. The criterion always restricts A.UNIT_ID, then adds a warehouse restriction
	 * unless the RECEIVING_REPORT_VIEW permission allows every warehouse, and a DOC_DATE lower
	 * bound when the user has a starting date. A failed permission call ends in the catch with its
	 * message and false.
	 */
	@Override
    public boolean list(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) o.value;
			// Maps the column names a caller may filter on in k to the qualified columns of
			// headerQuery. DR_TYPE, ACPT_REQD, CANCELLED and GRN_PROGRESS are not selected but can
			// still be filtered on through the G and K joins, which is why K is joined in
			// headerQuery.
			HashMap<String, String> aliasMap = new HashMap<String, String>();

			aliasMap.put("UNIT_ID", "A.UNIT_ID");
			aliasMap.put("UNIT_CODE", "B.UNIT_CODE");
			aliasMap.put("UNIT_NAME", "B.UNIT_NAME");
			aliasMap.put("RCR_NUM", "A.RCR_NUM");
			aliasMap.put("DOC_DATE", "A.DOC_DATE");
			aliasMap.put("GRN_NUM", "A.GRN_NUM");
			aliasMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
			aliasMap.put("TTL_RCV_BOX", "A.TTL_RCV_BOX");
			aliasMap.put("TTL_ACPT_QTY", "A.TTL_ACPT_QTY");
			aliasMap.put("TTL_ACPT_BOX", "A.TTL_ACPT_BOX");
			aliasMap.put("ACPTR_ID", "A.ACPTR_ID");
			aliasMap.put("ACPTR_NUM", "C.PRSNL_NUM");
			aliasMap.put("ACPTR_NAME", "D.FULL_NAME");
			aliasMap.put("OPR_ID", "A.OPR_ID");
			aliasMap.put("OPR_NUM", "E.PRSNL_NUM");
			aliasMap.put("OPR_NAME", "F.FULL_NAME");
			aliasMap.put("OP_TIME", "A.OP_TIME");
			aliasMap.put("PROGRESS", "A.PROGRESS");
			aliasMap.put("SUSPENDED", "A.SUSPENDED");
			aliasMap.put("REMARKS", "A.REMARKS");

			aliasMap.put("BXI_ENABLED", "G.BXI_ENABLED");
			aliasMap.put("BOX_REQD", "G.BOX_REQD");
			aliasMap.put("BOX_SCHD", "G.BOX_SCHD");
			aliasMap.put("WAREH_ID", "G.WAREH_ID");
			aliasMap.put("WAREH_NUM", "I.UNIT_NUM");
			aliasMap.put("WAREH_NAME", "J.UNIT_NAME");
			aliasMap.put("UID_ADOPTED", "W.UID_ADOPTED");
			aliasMap.put("ACPT_UID_REQD", "W.ACPT_UID_REQD");

			aliasMap.put("DR_TYPE", "G.DR_TYPE");

			aliasMap.put("ACPT_REQD", "K.ACPT_REQD");
			aliasMap.put("CANCELLED", "G.CANCELLED");
			aliasMap.put("GRN_PROGRESS", "K.PROGRESS");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			StringBuffer criterion = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			VariantHolder<Boolean> doNotFilterByWarehouse = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> accessibleWarehIds = new VariantHolder<BigDecimal[]>();
			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!upaHome.examine(null, "RECEIVING_REPORT_VIEW",
					doNotFilterByWarehouse, accessibleWarehIds, m)) {
				throw new Exception(m.value);
			}
			if (!doNotFilterByWarehouse.value) {
				BigDecimal[] warehIds = accessibleWarehIds.value;
				// The criterion already holds the unit test, so this branch always adds " AND ".
				if (criterion.length() > 0) {
					criterion.append(" AND ");
				}
				// The accessible warehouse ids are written into the SQL text as numbers rather
				// than bound, joined by commas into one IN list.
				criterion.append("(G.WAREH_ID IN (");
				for (int i = 0; i < warehIds.length; i++) {
					if (i > 0) {
						criterion.append(",");
					}
					criterion.append(warehIds[i]);
				}
				criterion.append("))");
			}

			VariantHolder<Date> startingDate = new VariantHolder<Date>();
			if (!upaHome.getStartingDate(null, startingDate, m)) {
				throw new Exception(m.value);
			}
			// A null starting date means the user has no lower bound and no date criterion is
			// added.
			if (startingDate.value != null) {
				if (criterion.length() > 0) {
					criterion.append(" AND ");
				}
				// The date is formatted as yyyyMMdd text and converted back by the $STRTODATE$
				// function, so the bound is the start of that day.
				criterion.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd")
								.format(startingDate.value) + "'))");
			}

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			ProvideHelper.composeSql(stmt, headerQuery, criterion.toString(),
					"", "", "RCR_NUM", k, aliasMap);
			// UNIT_ID comes from the session OWNER_ID, so a user sees only reports of the unit
			// they are signed in for.
			stmt.setBigDecimal("UNIT_ID", ownerId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			return false;
		}
	}

	/**
	 * Inserts a new report from delta sets in the shared order. The header set must hold exactly
	 * one record in state 1 (modify requires 2), otherwise IllegalArgumentException. The number
	 * comes from k[1] or, when k or k[1] is null, from SysRefNumberHome for the owner; k1 receives
	 * the resulting key. Header defaults are written before saving, children are saved in a fixed
	 * order, and the totals are recomputed from the saved lines. With d non-null the saved sets
	 * are returned as nine delta sets.
	 */
	@Override
    public boolean add(Object k, Object o, VariantHolder<Object> k1,
			VariantHolder<Object> d, VariantHolder<String> m)
			throws RemoteException {
		try {
			DeltaRecordSet headerSet, detailSet, procDtlSet, boxSet, procBxiSet, bxiDmgSet, boxPackageSet, boxPackageDmgSet, uidSet;

			headerSet = ((DeltaRecordSet[]) o)[0];
			detailSet = ((DeltaRecordSet[]) o)[1];
			procDtlSet = ((DeltaRecordSet[]) o)[2];
			boxSet = ((DeltaRecordSet[]) o)[3];
			procBxiSet = ((DeltaRecordSet[]) o)[4];
			bxiDmgSet = ((DeltaRecordSet[]) o)[5];
			boxPackageSet = ((DeltaRecordSet[]) o)[6];
			boxPackageDmgSet = ((DeltaRecordSet[]) o)[7];
			uidSet = null;
			if (((DeltaRecordSet[]) o).length >= 9) {
				uidSet = ((DeltaRecordSet[]) o)[8];
			}

			if (headerSet.recordCount() != 1
					|| headerSet.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// Permission is checked against the WAREH_ID the client put on the header record,
			// before any number is fetched.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "RECEIVING_REPORT_ADD", headerSet
							.getNewRecord(0).getField("WAREH_ID").getNumber(),
							m)) {
				throw new Exception(m.value);
			}

			String rcrNum = null;
			if (k == null || ((Object[]) k)[1] == null) {
				SysRefNumberHome refNumWaiter = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				rcrNum = (String) refNumWaiter.fetch("RCR_NUM", ownerId, 1);
			} else {
				rcrNum = (String) ((Object[]) k)[1];
			}

			k1.value = new Object[] { ownerId, rcrNum };

			Date ts = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// Only a missing document date is filled with the server time; a date the client sent
			// is kept.
			if (headerSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerSet.getNewRecord(0).getField("DOC_DATE").setDate(ts);
			}
			// All four totals start at zero so a report without detail or box lines is stored with
			// zero totals rather than client values.
			headerSet.getNewRecord(0).getField("TTL_RCV_QTY").setNumber(
					BigDecimal.ZERO);
			headerSet.getNewRecord(0).getField("TTL_RCV_BOX").setNumber(
					BigDecimal.ZERO);
			headerSet.getNewRecord(0).getField("TTL_ACPT_QTY").setNumber(
					BigDecimal.ZERO);
			headerSet.getNewRecord(0).getField("TTL_ACPT_BOX").setNumber(
					BigDecimal.ZERO);
			// Operator fields and time always come from the session and server clock, overriding
			// anything the client sent.
			headerSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			headerSet.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			headerSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			headerSet.getNewRecord(0).getField("OP_TIME").setTimestamp(ts);
			headerSet.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerSet.getNewRecord(0).getField("SUSPENDED").setString("F");

			// One helper serves all saves: option and foreignKeyValues are set once and kept, and
			// only table (and briefly listener) changes between saves, so every child save runs
			// with the new report's UNIT_ID and RCR_NUM map.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			helper.table = "RCR";
			helper.option = 1;
			HashMap<String, Object> k2 = new HashMap<String, Object>();
			k2.put("UNIT_ID", ownerId);
			k2.put("RCR_NUM", rcrNum);
			helper.foreignKeyValues = k2;
			helper.save(headerSet);

			// The header is saved first, then each child set; empty sets are skipped.
			if (detailSet.recordCount() > 0) {
				helper.table = "RCR_DTL";
				helper.save(detailSet);

				// Sums RCV_QTY and ACPT_QTY of the saved lines into TTL_RCV_QTY and TTL_ACPT_QTY;
				// the returned values are copied into the in-memory header so the delta returned
				// through d carries the same totals.
				ResolveHelper.Aggregate[] aggrs = {
						new ResolveHelper.Aggregate(0,
								"RCV_QTY", "TTL_RCV_QTY"),
						new ResolveHelper.Aggregate(0,
								"ACPT_QTY", "TTL_ACPT_QTY") };
				Object[] aggrValues = helper.aggregate(aggrs, "RCR");
				if (headerSet.recordCount() == 1) {
					headerSet.getNewRecord(0).getField("TTL_RCV_QTY")
							.setNumber((BigDecimal) aggrValues[0]);
					headerSet.getNewRecord(0).getField("TTL_ACPT_QTY")
							.setNumber((BigDecimal) aggrValues[1]);
				}
			}

			if (procDtlSet.recordCount() > 0) {
				helper.table = "RCR_DTL_PROC";
				helper.save(procDtlSet);
			}

			if (boxSet.recordCount() > 0) {
				helper.table = "RCR_BXI";
                                // The EigenStringHome listener is attached only while RCR_BXI rows
                                // are saved and cleared right after, so no other table's save sees
                                // it.
                                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(boxSet);
                                helper.listener = null;

				// Same aggregation as for detail lines, applied to RCV_BOX and ACPT_BOX into the
				// box totals.
				ResolveHelper.Aggregate[] aggrs = {
						new ResolveHelper.Aggregate(0,
								"RCV_BOX", "TTL_RCV_BOX"),
						new ResolveHelper.Aggregate(0,
								"ACPT_BOX", "TTL_ACPT_BOX") };
				Object[] aggrValues = helper.aggregate(aggrs, "RCR");
				if (headerSet.recordCount() == 1) {
					headerSet.getNewRecord(0).getField("TTL_RCV_BOX")
							.setNumber((BigDecimal) aggrValues[0]);
					headerSet.getNewRecord(0).getField("TTL_ACPT_BOX")
							.setNumber((BigDecimal) aggrValues[1]);
				}
			}

			if (procBxiSet.recordCount() > 0) {
				helper.table = "RCR_BXI_PROC";
				helper.save(procBxiSet);
			}

			if (bxiDmgSet.recordCount() > 0) {
				helper.table = "RCR_BXI_DMG";
				helper.save(bxiDmgSet);
			}

			if (boxPackageSet.recordCount() > 0) {
				helper.table = "RCR_BOX";
				helper.save(boxPackageSet);
			}

			if (boxPackageDmgSet.recordCount() > 0) {
				helper.table = "RCR_BOX_DMG";
				helper.save(boxPackageDmgSet);
			}

			// The UID set is optional; a caller array of eight leaves uidSet null.
			if (uidSet != null && uidSet.recordCount() > 0) {
				helper.table = "RCR_UID";
				helper.save(uidSet);
			}

			// generateByGrn passes null for d, and then no delta is built.
			if (d != null) {
				DeltaRecordSet[] dataSets = new DeltaRecordSet[9];
				dataSets[0] = new DeltaRecordSet();
				dataSets[1] = new DeltaRecordSet();
				dataSets[2] = new DeltaRecordSet();
				dataSets[3] = new DeltaRecordSet();
				dataSets[4] = new DeltaRecordSet();
				dataSets[5] = new DeltaRecordSet();
				dataSets[6] = new DeltaRecordSet();
				dataSets[7] = new DeltaRecordSet();
				dataSets[8] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(headerSet, dataSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailSet, dataSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(procDtlSet, dataSets[2]);
				RecordSetHelper.saveToDeltaRecordSet(boxSet, dataSets[3]);
				RecordSetHelper.saveToDeltaRecordSet(procBxiSet, dataSets[4]);
				RecordSetHelper.saveToDeltaRecordSet(bxiDmgSet, dataSets[5]);
				RecordSetHelper
						.saveToDeltaRecordSet(boxPackageSet, dataSets[6]);
				RecordSetHelper.saveToDeltaRecordSet(boxPackageDmgSet,
						dataSets[7]);
				if (uidSet != null) {
					RecordSetHelper.saveToDeltaRecordSet(uidSet, dataSets[8]);
				}

				d.value = dataSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			// Rolls back the header and any child rows already saved, since all saves share the
			// TxUnit connection.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an existing report from delta sets in the shared order. The header must hold one
	 * record in state 2. Permission is checked against the header's WAREH_ID, the key may be
	 * changed on the report and all child tables, the report must belong to the session's owner
	 * unit, and it must still be editable before any row is saved. Header operator fields are
	 * refreshed, children saved, totals recomputed, and d always receives the nine resulting
	 * deltas, so d must not be null.
	 */
	@Override
    public boolean modify(Object k, Object o, VariantHolder<Object> k1,
			VariantHolder<Object> d, VariantHolder<String> m)
			throws RemoteException {
		try {
			DeltaRecordSet headerSet, detailSet, procDtlSet, bxiSet, procBxiSet, bxiDmgSet, boxPackageSet, boxPackageDmgSet, uidSet;

			headerSet = ((DeltaRecordSet[]) o)[0];
			detailSet = ((DeltaRecordSet[]) o)[1];
			procDtlSet = ((DeltaRecordSet[]) o)[2];
			bxiSet = ((DeltaRecordSet[]) o)[3];
			procBxiSet = ((DeltaRecordSet[]) o)[4];
			bxiDmgSet = ((DeltaRecordSet[]) o)[5];
			boxPackageSet = ((DeltaRecordSet[]) o)[6];
			boxPackageDmgSet = ((DeltaRecordSet[]) o)[7];

			uidSet = null;
			if (((DeltaRecordSet[]) o).length >= 9) {
				uidSet = ((DeltaRecordSet[]) o)[8];
			}

			if (headerSet.recordCount() != 1
					|| headerSet.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "RECEIVING_REPORT_MODIFY", headerSet
							.getNewRecord(0).getField("WAREH_ID").getNumber(),
							m)) {
				throw new Exception(m.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// Without a key in k1 the key k is kept; a differing k1.value re-keys the document and its children.
			if (k1.value == null) {
				k1.value = k;
			} else {
				BigDecimal oldUnitId = (BigDecimal) ((Object[]) k1.value)[0];
				String oldRcrNum = (String) ((Object[]) k1.value)[1];
				BigDecimal newUnitId = (BigDecimal) ((Object[]) k)[0];
				String newRcrNum = (String) ((Object[]) k)[1];

				if (newUnitId.compareTo(oldUnitId) != 0
						|| !newRcrNum.equals(oldRcrNum)) {
					// Update foreign keys.
					helper.table = "RCR";
					// Lists every child table so a key change moves all rows of the report
					// together.
					helper.childTables = new String[] { "RCR_DTL", "RCR_BXI",
							"RCR_DTL_PROC", "RCR_BXI_PROC", "RCR_BXI_DMG",
							"RCR_BOX", "RCR_BOX_DMG", "RCR_UID" };
					helper.changeKey(k, k1.value);
					helper.childTables = null;
				}
			}

			// From here on k1.value is the key used, whether it was passed in or copied from k.
			BigDecimal unitId = (BigDecimal) ((Object[]) k1.value)[0];
			String rcrNum = (String) ((Object[]) k1.value)[1];
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Uses equals on BigDecimal, which also compares scale, so an owner id and unit id
			// with equal value but different scale are treated as different.
			if (!ownerId.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Writes PROGRESS onto itself only where the report is PG and not suspended, so the
			// row count alone tells whether the report may be modified; 0 rows (missing, suspended
			// or past PG) raises MSG_DOC_CAN_NOT_BE_MODIFIED before anything is saved.
			stmt
					.prepare("UPDATE RCR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID"
							+ " AND RCR_NUM = :RCR_NUM AND PROGRESS = :PROGRESS"
							+ " AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			Date ts = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			if (headerSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerSet.getNewRecord(0).getField("DOC_DATE").setDate(ts);
			}
			headerSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			headerSet.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			headerSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			headerSet.getNewRecord(0).getField("OP_TIME").setTimestamp(ts);
			// PROGRESS and SUSPENDED are forced back to PG and F so the saved header cannot move
			// the report's state.
			headerSet.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerSet.getNewRecord(0).getField("SUSPENDED").setString("F");

			helper.table = "RCR";
			helper.option = 1;
			HashMap<String, Object> k2 = new HashMap<String, Object>();
			k2.put("UNIT_ID", unitId);
			k2.put("RCR_NUM", rcrNum);
			helper.foreignKeyValues = k2;
			helper.save(headerSet);

			// Totals are recomputed only for sets that carry changes; with no detail delta the
			// stored TTL_RCV_QTY and TTL_ACPT_QTY are left as they were.
			if (detailSet.recordCount() > 0) {
				helper.table = "RCR_DTL";
				helper.save(detailSet);

				ResolveHelper.Aggregate[] aggrs = {
						new ResolveHelper.Aggregate(0,
								"RCV_QTY", "TTL_RCV_QTY"),
						new ResolveHelper.Aggregate(0,
								"ACPT_QTY", "TTL_ACPT_QTY") };
				Object[] aggrValues = helper.aggregate(aggrs, "RCR");
				if (headerSet.recordCount() == 1) {
					headerSet.getNewRecord(0).getField("TTL_RCV_QTY")
							.setNumber((BigDecimal) aggrValues[0]);
					headerSet.getNewRecord(0).getField("TTL_ACPT_QTY")
							.setNumber((BigDecimal) aggrValues[1]);
				}
			}

			if (procDtlSet.recordCount() > 0) {
				helper.table = "RCR_DTL_PROC";
				helper.save(procDtlSet);
			}

			if (bxiSet.recordCount() > 0) {
				helper.table = "RCR_BXI";
                                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(bxiSet);
                                helper.listener = null;

				ResolveHelper.Aggregate[] aggrs = {
						new ResolveHelper.Aggregate(0,
								"RCV_BOX", "TTL_RCV_BOX"),
						new ResolveHelper.Aggregate(0,
								"ACPT_BOX", "TTL_ACPT_BOX") };
				Object[] aggrValues = helper.aggregate(aggrs, "RCR");
				if (headerSet.recordCount() == 1) {
					headerSet.getNewRecord(0).getField("TTL_RCV_BOX")
							.setNumber((BigDecimal) aggrValues[0]);
					headerSet.getNewRecord(0).getField("TTL_ACPT_BOX")
							.setNumber((BigDecimal) aggrValues[1]);
				}
			}

			if (procBxiSet.recordCount() > 0) {
				helper.table = "RCR_BXI_PROC";
				helper.save(procBxiSet);
			}

			if (bxiDmgSet.recordCount() > 0) {
				helper.table = "RCR_BXI_DMG";
				helper.save(bxiDmgSet);
			}

			if (boxPackageSet.recordCount() > 0) {
				helper.table = "RCR_BOX";
				helper.save(boxPackageSet);
			}

			if (boxPackageDmgSet.recordCount() > 0) {
				helper.table = "RCR_BOX_DMG";
				helper.save(boxPackageDmgSet);
			}

			if (uidSet != null && uidSet.recordCount() > 0) {
				helper.table = "RCR_UID";
				helper.save(uidSet);
			}

			DeltaRecordSet[] dataSets = new DeltaRecordSet[9];
			dataSets[0] = new DeltaRecordSet();
			dataSets[1] = new DeltaRecordSet();
			dataSets[2] = new DeltaRecordSet();
			dataSets[3] = new DeltaRecordSet();
			dataSets[4] = new DeltaRecordSet();
			dataSets[5] = new DeltaRecordSet();
			dataSets[6] = new DeltaRecordSet();
			dataSets[7] = new DeltaRecordSet();
			dataSets[8] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(headerSet, dataSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailSet, dataSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(procDtlSet, dataSets[2]);
			RecordSetHelper.saveToDeltaRecordSet(bxiSet, dataSets[3]);
			RecordSetHelper.saveToDeltaRecordSet(procBxiSet, dataSets[4]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDmgSet, dataSets[5]);
			RecordSetHelper.saveToDeltaRecordSet(boxPackageSet, dataSets[6]);
			RecordSetHelper.saveToDeltaRecordSet(boxPackageDmgSet, dataSets[7]);
			if (uidSet != null) {
				RecordSetHelper.saveToDeltaRecordSet(uidSet, dataSets[8]);
			}
			d.value = dataSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a report and all its child rows, then writes an audit entry. The report must belong
	 * to the session's owner unit and be in PG or CN and not suspended. The permission
	 * RECEIVING_REPORT_DELETE is checked against the warehouse of the linked STB, or GLOBAL_ID
	 * when the GRN number is "*"; because this check runs after the guard UPDATE, a refusal is
	 * undone by the rollback in the catch.
	 */
	@Override
    public boolean remove(Object k, VariantHolder<String> m)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			if (!ownerId.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Touches the row only when its state allows deletion; anything but exactly one row
			// raises MSG_DOC_CAN_NOT_BE_DELETED.
			stmt
					.prepare("UPDATE RCR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			BigDecimal warehId = Global.GLOBAL_ID;
			String grnNum = null;
			stmt
					.prepare("SELECT GRN_NUM FROM RCR WHERE UNIT_ID= :UNIT_ID AND RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			// The guard UPDATE just matched one row, so a row is expected here and the return
			// value of next is not checked.
			rs.next();
			grnNum = rs.getString("GRN_NUM");
			rs.close();
			// A GRN_NUM of "*" keeps GLOBAL_ID as the warehouse; any other value is resolved
			// through the STB row with the same number.
			if (!grnNum.equals("*")) {
				stmt
						.prepare("SELECT B.WAREH_ID FROM (RCR A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				ResultSet rs1 = stmt.executeQuery();
				rs1.next();
				warehId = rs1.getBigDecimal("WAREH_ID");
				rs1.close();
			}
			if (!upaHome.validate(null, "RECEIVING_REPORT_DELETE",
					warehId, m)) {
				throw new Exception(m.value);
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			helper.table = "RCR";

			// Removes the rows of these tables that carry the report key along with the RCR row
			// itself.
			helper.childTables = new String[] { "RCR_DTL", "RCR_DTL_PROC",
					"RCR_BXI", "RCR_BXI_PROC", "RCR_BXI_DMG", "RCR_BOX",
					"RCR_BOX_DMG", "RCR_UID" };
			helper.removeByKey(k);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), rcrNum };
			// The audit arguments are the session's OWNER_CODE and the report number.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId, "RECEIVING_REPORT_DELETE", args);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a report from PG to CN after a series of checks; any failure throws and the catch
	 * rolls the state change back. Order: guard UPDATE, GRN and STB lookup, permission on the STB
	 * warehouse, global edition check, optional removal of zero lines, optional empty check, box
	 * item against detail check, GRN acceptance, optional process control checks, then the
	 * over-limit check. With o non-null the confirmed report is reloaded through get.
	 */
	@Override
    public boolean confirm(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Sets CN only where the report is PG and not suspended; 0 rows raises
			// MSG_DOC_CAN_NOT_BE_CONFIRMED.
			stmt
					.prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			// The STB join is outer, so with a GRN number of "*" or no matching STB the warehouse
			// is null and both flags read through BoolStr.getBoolean of null.
			stmt
					.prepare("SELECT A.GRN_NUM, B.WAREH_ID, B.BXI_ENABLED, B.BOX_REQD "
							+ "FROM (RCR A LEFT OUTER JOIN STB B ON "
							+ "(A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String grnNum = rs.getString("GRN_NUM");
			boolean isBxiEnabled = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));
			boolean isBoxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();
			if (!upaHome.validate(null, "RECEIVING_REPORT_CONFIRM",
					warehId, m)) {
				throw new Exception(m.value);
			}

			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String edition = paraHome.getValue("PRODUCT_GLOBAL_EDITION");
			// When PRODUCT_GLOBAL_EDITION is set, any detail line whose product has exactly that
			// EDITION blocks confirmation.
			if (edition.length() > 0) {
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RCR_DTL A INNER JOIN "
						+ "PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM AND B.EDITION = :EDITION");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				stmt.setString("EDITION", edition);
				rs = stmt.executeQuery();
				if (rs.next()) {
					if (rs.getInt("CNT") > 0) {
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
								DataModel.getDefault().getCaption("RCR"),
								rcrNum));
					}
				}
			}

			// Both parameters are pattern tables looked up with the document type "RCR"; no entry
			// gives null, which BoolStr turns into the switch being off.
			boolean clearZeroDtl = BoolStr.getBoolean((new PatternedCodeTable(
					paraHome
							.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")))
					.get(
							new String[] { "RCR" },
							null));
			boolean isEmptyChecked = BoolStr.getBoolean((new PatternedCodeTable(
					paraHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")))
					.get(
							new String[] { "RCR" },
							null));
			// Deletes detail and box item lines where both received and accepted are 0. It runs
			// before the empty check, so a report holding only zero lines fails that check when
			// both switches are on.
			if (clearZeroDtl) {
				stmt
						.prepare("DELETE FROM RCR_DTL WHERE UNIT_ID = :UNIT_ID "
								+ "AND RCR_NUM = :RCR_NUM AND ACPT_QTY = 0 AND RCV_QTY = 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				stmt.executeUpdate();
				stmt
					.prepare("DELETE FROM RCR_BXI WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM "
									+ "AND ACPT_BOX = 0 AND RCV_BOX = 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				stmt.executeUpdate();
			}
			if (isEmptyChecked) {
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RCR_DTL "
						+ "WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				rs = stmt.executeQuery();
				// Only RCR_DTL lines are counted, so a report with box item lines but no detail
				// lines still counts as empty.
				if (!rs.next() || rs.getInt("CNT") == 0) {
					m.value = MessageFormat.format(DataModel.getDefault()
							.getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("RCR"),
							rcrNum);
					throw new Exception(m.value);
				}
				rs.close();
			}

			// The box item lines are compared with the detail lines (ACPT_BOX against ACPT_QTY)
			// only when the STB is box item enabled and boxes are not required.
			if (isBxiEnabled && !isBoxReqd) {
				DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
						"RCR_BXI", "RCR_DTL",
						new String[] { "UNIT_ID", "RCR_NUM" }, new Object[] {
								unitId, rcrNum },
						new String[] { "ACPT_BOX" }, new String[] { "ACPT_QTY" });
			}

			// A GRN number of "*" skips GoodsReceiptNoteHome.accept; otherwise the GRN must accept
			// this report or confirmation fails with its message.
			if (!grnNum.equals("*")) {
				if (!WaiterFactory
						.getWaiter(GoodsReceiptNoteHome.class).accept(
						new Object[] { unitId, grnNum }, rcrNum, m)) {
					throw new Exception(m.value);
				}
			}

			boolean isProcessControlEnabled = BoolStr.getBoolean(paraHome
					.getValue("RCR_PROCESS_CONTROL_ENABLED"));
			if (isProcessControlEnabled) {
				// Returns each detail line whose RCV_QTY differs from the sum of its process QTY,
				// or whose ACPT_QTY differs from the sum of QTY on process rows with ACCEPTED 'T';
				// a line without process rows counts as sums of 0. Example: RCV_QTY 10, ACPT_QTY 8
				// and process rows of 6 accepted and 4 rejected give sums 10 and 6, so the line is
				// returned. COUNT(*) is at least 1 for any returned line, so the first such line
				// raises the error.
				stmt.prepare("SELECT A.LINE_NUM, COUNT(*) AS CNT "
						+ "FROM RCR_DTL A LEFT OUTER JOIN RCR_DTL_PROC B "
						+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM AND A.LINE_NUM = B.LINE_NUM) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
						+ "GROUP BY A.LINE_NUM, A.RCV_QTY, A.ACPT_QTY "
						+ "HAVING (A.RCV_QTY <> $IIF$(SUM(B.QTY) IS NULL, 0, SUM(B.QTY))) "
						+ "OR (A.ACPT_QTY <> $IIF$(SUM($IIF$(B.ACCEPTED = 'T', B.QTY, 0)) IS NULL, 0, "
						+ "SUM($IIF$(B.ACCEPTED = 'T', B.QTY, 0))))");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				rs = stmt.executeQuery();
				if (rs.next() && rs.getInt("CNT") > 0) {
					throw new Exception(messageBundle
							.getString("MSG_UNMATCHED_DTL_AND_PROC_DTL"));
				}
				// Box item lines get the same check on RCV_BOX, ACPT_BOX and the process BOX
				// column, only when the STB is box item enabled.
				if (isBxiEnabled) {
					stmt
							.prepare("SELECT A.LINE_NUM, COUNT(*) AS CNT "
									+ "FROM RCR_BXI A LEFT OUTER JOIN RCR_BXI_PROC B "
									+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM AND A.LINE_NUM = B.LINE_NUM) "
									+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM "
									+ "GROUP BY A.LINE_NUM, A.RCV_BOX, A.ACPT_BOX "
									+ "HAVING (A.RCV_BOX <> $IIF$(SUM(B.BOX) IS NULL, 0, SUM(B.BOX))) "
									+ "OR (A.ACPT_BOX <> $IIF$(SUM($IIF$(B.ACCEPTED = 'T', B.BOX, 0)) IS NULL, 0, "
									+ "SUM($IIF$(B.ACCEPTED = 'T', B.BOX, 0))))");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("RCR_NUM", rcrNum);
					rs = stmt.executeQuery();
					if (rs.next() && rs.getInt("CNT") > 0) {
						throw new Exception(messageBundle
								.getString("MSG_UNMATCHED_DTL_AND_PROC_DTL"));
					}
				}
			}

			// Runs last, after the report is already CN, so its own accepted amounts count toward
			// the limit.
			checkOverLimit(unitId, grnNum, "CN");

			stmt.close();

			// Reloads through the home lookup so o shows the report after confirmation; the
			// caller's result is then the result of get.
			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a report from CN back to PG when it is not suspended; 0 rows raises
	 * MSG_DOC_CAN_NOT_BE_REDONE. The permission RECEIVING_REPORT_REDO is checked against the
	 * linked STB warehouse, or GLOBAL_ID for a GRN number of "*", after the update, so a refusal
	 * is undone by the rollback. No GRN or over-limit step runs on the way back.
	 */
	@Override
    public boolean redo(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			stmt
					.prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("RCR"), rcrNum));
			}

			BigDecimal warehId = Global.GLOBAL_ID;
			String grnNum = null;
			stmt
					.prepare("SELECT GRN_NUM FROM RCR WHERE UNIT_ID= :UNIT_ID AND RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			grnNum = rs.getString("GRN_NUM");
			rs.close();
			if (!grnNum.equals("*")) {
				stmt
						.prepare("SELECT B.WAREH_ID FROM (RCR A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				ResultSet rs1 = stmt.executeQuery();
				rs1.next();
				warehId = rs1.getBigDecimal("WAREH_ID");
				rs1.close();
			}
			if (!upaHome.validate(null, "RECEIVING_REPORT_REDO",
					warehId, m)) {
				throw new Exception(m.value);
			}

			stmt.close();
			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);

		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED from F to T and writes an audit entry. The UPDATE matches only when the
	 * report is not EX and no GRN row for this report's GRN number has a PROGRESS other than "TI";
	 * a report whose GRN number matches no GRN row passes that condition. Permission
	 * RECEIVING_REPORT_SUSPEND is checked against the STB warehouse afterwards, as in remove.
	 */
	@Override
    public boolean suspend(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];
			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS AND NOT EXISTS (SELECT 1 FROM GRN WHERE RCR.UNIT_ID = GRN.UNIT_ID AND RCR.GRN_NUM = GRN.GRN_NUM AND GRN.PROGRESS <> :GRN_PROGRESS)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			stmt.setString("PROGRESS", "EX");
			stmt.setString("GRN_PROGRESS", "TI");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			BigDecimal warehId = Global.GLOBAL_ID;
			String grnNum = null;
			stmt
					.prepare("SELECT GRN_NUM FROM RCR WHERE UNIT_ID= :UNIT_ID AND RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			grnNum = rs.getString("GRN_NUM");
			rs.close();
			if (!grnNum.equals("*")) {
				stmt
						.prepare("SELECT B.WAREH_ID FROM (RCR A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				ResultSet rs1 = stmt.executeQuery();
				rs1.next();
				warehId = rs1.getBigDecimal("WAREH_ID");
				rs1.close();
			}
			if (!upaHome.validate(null, "RECEIVING_REPORT_SUSPEND",
					warehId, m)) {
				throw new Exception(m.value);
			}

			stmt.close();

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), rcrNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId, "RECEIVING_REPORT_SUSPEND", args);

			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED from T back to F regardless of PROGRESS or GRN state, then checks
	 * RECEIVING_REPORT_RESUME against the STB warehouse and writes an audit entry. A report that
	 * is not suspended matches no row and raises MSG_DOC_CAN_NOT_BE_RESUMED.
	 */
	@Override
    public boolean resume(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];
			SysUserPaHome upaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			BigDecimal warehId = Global.GLOBAL_ID;
			String grnNum = null;
			stmt
					.prepare("SELECT GRN_NUM FROM RCR WHERE UNIT_ID= :UNIT_ID AND RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			grnNum = rs.getString("GRN_NUM");
			rs.close();
			if (!grnNum.equals("*")) {
				stmt
						.prepare("SELECT B.WAREH_ID FROM (RCR A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("RCR_NUM", rcrNum);
				ResultSet rs1 = stmt.executeQuery();
				rs1.next();
				warehId = rs1.getBigDecimal("WAREH_ID");
				rs1.close();
			}
			if (!upaHome.validate(null, "RECEIVING_REPORT_RESUME",
					warehId, m)) {
				throw new Exception(m.value);
			}

			stmt.close();

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), rcrNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId, "RECEIVING_REPORT_RESUME", args);

			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a report from CN to EX when not suspended, then runs the over-limit check with "EX",
	 * which now counts this report among the executed ones. A report already at EX, or still at
	 * PG, matches no row and raises MSG_DOC_CAN_NOT_BE_EXECUTED. With o non-null the report is
	 * reloaded through get.
	 */
	@Override
    public boolean execute(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_PROGRESS", "EX");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			stmt
					.prepare("SELECT A.GRN_NUM FROM RCR A WHERE A.UNIT_ID = :UNIT_ID AND A.RCR_NUM = :RCR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String grnNum = rs.getString("GRN_NUM");
			rs.close();
			checkOverLimit(unitId, grnNum, "EX");

			stmt.close();
			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a report from EX back to CN when not suspended; 0 rows raises
	 * MSG_DOC_CAN_NOT_BE_UNEXECUTED. No over-limit or GRN step runs in this direction.
	 */
	@Override
    public boolean reverseExecute(Object k, VariantHolder<Object> o,
			VariantHolder<String> m) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) k)[0];
			String rcrNum = (String) ((Object[]) k)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RCR_NUM = :RCR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("RCR_NUM", rcrNum);
			stmt.setString("PROGRESS", "EX");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNEXECUTED"), DataModel
						.getDefault().getCaption("RCR"), rcrNum));
			}

			stmt.close();
			return o == null ? true : WaiterFactory
					.getWaiter(ReceivingReportHome.class).get(k, o, m);
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes every report of the unit that carries the given GRN number by calling remove for
	 * each, so every deletion passes remove's owner, state and permission checks and is audited.
	 * The first refusal throws with its message, and the rollback undoes the deletions already
	 * made.
	 */
	@Override
    public boolean clearByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> m) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Touches every report of the GRN before they are read; the row count is not checked,
			// so a GRN without reports simply leaves the loop with nothing to do.
			stmt
					.prepare("UPDATE RCR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			stmt.executeUpdate();

			stmt
					.prepare("SELECT RCR_NUM, PROGRESS FROM RCR WHERE UNIT_ID = :UNIT_ID "
							+ "AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			ResultSet rs = stmt.executeQuery();
			ReceivingReportHome home = WaiterFactory
					.getWaiter(ReceivingReportHome.class);
			Object[] args;
			boolean suc;
			while (rs.next()) {
				args = new Object[2];
				args[0] = unitId;
				args[1] = rs.getString("RCR_NUM");
				suc = home.remove(args, m);
				if (!suc) {
					throw new Exception(m.value);
				}
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Calls execute on every report of the unit that carries the GRN number, with o null so no
	 * report is reloaded. A report not in CN or suspended fails execute, which aborts the whole
	 * batch and rolls back the reports already executed.
	 */
	@Override
    public boolean executeByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> m) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			stmt.executeUpdate();

			stmt
					.prepare("SELECT RCR_NUM, PROGRESS FROM RCR WHERE UNIT_ID = :UNIT_ID "
							+ "AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			ResultSet rs = stmt.executeQuery();
			ReceivingReportHome home = WaiterFactory
					.getWaiter(ReceivingReportHome.class);
			Object[] args;
			boolean suc;
			while (rs.next()) {
				args = new Object[2];
				args[0] = unitId;
				args[1] = rs.getString("RCR_NUM");
				suc = home.execute(args, null, m);
				if (!suc) {
					throw new Exception(m.value);
				}
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Calls reverseExecute on every report of the GRN with o null; any report not in EX or
	 * suspended stops the batch and rolls it back.
	 */
	@Override
    public boolean reverseExecuteByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<String> m) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE RCR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			stmt.executeUpdate();

			stmt
					.prepare("SELECT RCR_NUM, PROGRESS FROM RCR WHERE UNIT_ID = :UNIT_ID "
							+ "AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			ResultSet rs = stmt.executeQuery();
			ReceivingReportHome home = WaiterFactory
					.getWaiter(ReceivingReportHome.class);
			Object[] args;
			boolean suc;
			while (rs.next()) {
				args = new Object[2];
				args[0] = unitId;
				args[1] = rs.getString("RCR_NUM");
				suc = home.reverseExecute(args, null, m);
				if (!suc) {
					throw new Exception(m.value);
				}
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Builds and inserts one report from the GRN with the same unit and number. It takes an empty
	 * eight-set structure from getStructure, reads the GRN's header, detail, box item and box
	 * sets, copies them into new records with renumbered lines, sets accepted amounts to the
	 * received ones or to zero, optionally adds one process row per line, and passes the result to
	 * add with k null so a new number is fetched. Box item damage, package damage and UID rows are
	 * never produced.
	 */
	@Override
    public boolean generateByGrn(BigDecimal unitId, String grnNum,
			HashMap<String, Object> params, VariantHolder<String> m) {
		try {
			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean isProcessControlEnabled = BoolStr
					.getBoolean(paraHome.getValue("RCR_PROCESS_CONTROL_ENABLED"));
			// The caller must put RCR_DEFAULT_ACCEPT_ALL into params; its toString value is read
			// as a boolean.
			boolean isDefaultAccepted = BoolStr.getBoolean(params
					.get("RCR_DEFAULT_ACCEPT_ALL").toString());
			ReceivingReportHome rcrHome = WaiterFactory
					.getWaiter(ReceivingReportHome.class);
			boolean suc;
			VariantHolder<Object> rcrOHolder = new VariantHolder<Object>();
			// Eight sets rather than nine, so getStructure skips the UID set and add later finds
			// no ninth delta.
			rcrOHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet(),
					new RecordSet() };
			suc = rcrHome.getStructure(rcrOHolder, m);
			if (!suc) {
				throw new Exception(m.value);
			}
			RecordSet rcrHeaderSet = ((RecordSet[]) rcrOHolder.value)[0];
			RecordSet rcrDtlSet = ((RecordSet[]) rcrOHolder.value)[1];
			RecordSet rcrProcSet = ((RecordSet[]) rcrOHolder.value)[2];
			RecordSet rcrBxiSet = ((RecordSet[]) rcrOHolder.value)[3];
			RecordSet rcrBxiProcSet = ((RecordSet[]) rcrOHolder.value)[4];
			RecordSet rcrBoxSet = ((RecordSet[]) rcrOHolder.value)[6];

			HashMap<String, String> fieldMaps = new HashMap<String, String>();
			GoodsReceiptNoteHome grnHome = WaiterFactory
					.getWaiter(GoodsReceiptNoteHome.class);
			Object[] keyValues = new Object[2];
			keyValues[0] = unitId;
			keyValues[1] = grnNum;

			VariantHolder<Object> grnOHolder = new VariantHolder<Object>();
			grnOHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			suc = grnHome.get(keyValues, grnOHolder, m);
			if (!suc) {
				throw new Exception(m.value);
			}

			RecordSet grnHeaderSet = ((RecordSet[]) grnOHolder.value)[0];
			RecordSet grnDtlSet = ((RecordSet[]) grnOHolder.value)[1];
			RecordSet grnBxiSet = ((RecordSet[]) grnOHolder.value)[2];
			RecordSet grnBoxSet = ((RecordSet[]) grnOHolder.value)[3];

			// Starts from the GRN header and then overrides UNIT_ID with the session owner and
			// GRN_NUM with the given number; the header is posted before any detail line is added.
			Record rcrHeaderNew = rcrHeaderSet.append();
			rcrHeaderNew.copyFrom(grnHeaderSet.getRecord(0), null);
			rcrHeaderNew.getField("UNIT_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));
			rcrHeaderNew.getField("GRN_NUM").setString(grnNum);
			rcrHeaderNew.post();

			// Even without the default from params, full acceptance is turned on when box item
			// damage detail is enabled and the GRN header is BXI_ENABLED, or when box damage
			// detail is enabled and the GRN header is BOX_SCHD.
			if (!isDefaultAccepted) {
				Record grnHeaderRecord = ((RecordSet[]) grnOHolder.value)[0]
						.getRecord(0);
				boolean bxiDmgAdopted = BoolStr
						.getBoolean(paraHome
								.getValue("RCR_BXI_DAMAGE_DETAIL_ENABLED"));
				boolean boxDmgAdopted = BoolStr
						.getBoolean(paraHome
								.getValue("RCR_BOX_DAMAGE_DETAIL_ENABLED"));

				isDefaultAccepted = (bxiDmgAdopted && BoolStr
						.getBoolean(grnHeaderRecord.getField("BXI_ENABLED")
								.getString()))
						|| (boxDmgAdopted && BoolStr.getBoolean(grnHeaderRecord
								.getField("BOX_SCHD").getString()));
			}
			// Pairs RCV_QTY with the GRN's EXPD_QTY during copyFrom, so the received amount starts
			// at the expected one; other fields copy by matching name.
			fieldMaps.put("RCV_QTY", "EXPD_QTY");
			for (int i = 0; i < grnDtlSet.recordCount(); i++) {
				Record rcrDtlNew = rcrDtlSet.append();
				rcrDtlNew.copyFrom(grnDtlSet.getRecord(i), fieldMaps);
				// Lines are renumbered from 1 in GRN order: the third GRN line becomes LINE_NUM 3.
				// The process row below uses the same number so it belongs to this line.
				rcrDtlNew.getField("LINE_NUM").setNumber(
						BigDecimal.valueOf(i).add(BigDecimal.ONE));
				if (isDefaultAccepted) {
					rcrDtlNew.getField("ACPT_QTY").setNumber(
							rcrDtlNew.getField("RCV_QTY").getNumber());
				} else {
					rcrDtlNew.getField("ACPT_QTY").setNumber(BigDecimal.ZERO);
				}
				rcrDtlNew.post();

				// One process row per line with ITEM_NUM 1, "#" for both damage fields, ACCEPTED
				// matching the acceptance default, and the GRN line's QTY, so each line passes
				// confirm's process control check when that QTY equals the received amount.
				if (isProcessControlEnabled) {
					Record rcrProcNew = rcrProcSet.append();
					rcrProcNew.getField("LINE_NUM").setNumber(
							BigDecimal.valueOf(i).add(BigDecimal.ONE));
					rcrProcNew.getField("ITEM_NUM").setNumber(BigDecimal.ONE);
					rcrProcNew.getField("DMG_TYPE").setString("#");
					rcrProcNew.getField("DMG_RSN").setString("#");
					rcrProcNew.getField("ACCEPTED").setString(
							BoolStr.getString(isDefaultAccepted));
					rcrProcNew.getField("QTY").setNumber(
							grnDtlSet.getRecord(i).getField("QTY").getNumber());
					rcrProcNew.post();
				}
			}

			fieldMaps.clear();
			fieldMaps.put("RCV_BOX", "EXPD_BOX");
			// Box item lines follow the detail pattern with RCV_BOX paired with EXPD_BOX and box
			// counts in the process rows.
			for (int i = 0; i < grnBxiSet.recordCount(); i++) {
				Record rcrBxiNew = rcrBxiSet.append();
				rcrBxiNew.copyFrom(grnBxiSet.getRecord(i), fieldMaps);
				rcrBxiNew.getField("LINE_NUM").setNumber(
						BigDecimal.valueOf(i).add(BigDecimal.ONE));
				if (isDefaultAccepted) {
					rcrBxiNew.getField("ACPT_BOX").setNumber(
							rcrBxiNew.getField("RCV_BOX").getNumber());
				} else {
					rcrBxiNew.getField("ACPT_BOX").setNumber(BigDecimal.ZERO);
				}
				rcrBxiNew.post();

				if (isProcessControlEnabled) {
					Record rcrBxiProcNew = rcrBxiProcSet.append();
					rcrBxiProcNew.getField("LINE_NUM").setNumber(
							BigDecimal.valueOf(i).add(BigDecimal.ONE));
					rcrBxiProcNew.getField("ITEM_NUM").setNumber(BigDecimal.ONE);
					rcrBxiProcNew.getField("DMG_TYPE").setString("#");
					rcrBxiProcNew.getField("DMG_RSN").setString("#");
					rcrBxiProcNew.getField("ACCEPTED").setString(
							BoolStr.getString(isDefaultAccepted));
					rcrBxiProcNew.getField("BOX").setNumber(
							grnBxiSet.getRecord(i).getField("BOX").getNumber());
					rcrBxiProcNew.post();
				}
			}

			fieldMaps.clear();
			fieldMaps.put("RCV_BOX", "EXPD_BOX");
			// Package rows keep their GRN values apart from RCV_BOX and ACPT_BOX; they get no
			// LINE_NUM renumbering and no process rows.
			for (int i = 0; i < grnBoxSet.recordCount(); i++) {
				Record rcrBoxNew = rcrBoxSet.append();
				rcrBoxNew.copyFrom(grnBoxSet.getRecord(i), fieldMaps);
				if (isDefaultAccepted) {
					rcrBoxNew.getField("ACPT_BOX").setNumber(
							rcrBoxNew.getField("RCV_BOX").getNumber());
				} else {
					rcrBoxNew.getField("ACPT_BOX").setNumber(BigDecimal.ZERO);
				}
				rcrBoxNew.post();
			}

			// Slots 5 and 7 stay empty deltas, matching the empty damage sets, and no ninth delta
			// is built.
			DeltaRecordSet[] deltas = new DeltaRecordSet[8];
			deltas[0] = new DeltaRecordSet();
			deltas[1] = new DeltaRecordSet();
			deltas[2] = new DeltaRecordSet();
			deltas[3] = new DeltaRecordSet();
			deltas[4] = new DeltaRecordSet();
			deltas[5] = new DeltaRecordSet();
			deltas[6] = new DeltaRecordSet();
			deltas[7] = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(rcrHeaderSet, deltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(rcrDtlSet, deltas[1]);
			RecordSetHelper.saveToDeltaRecordSet(rcrProcSet, deltas[2]);
			RecordSetHelper.saveToDeltaRecordSet(rcrBxiSet, deltas[3]);
			RecordSetHelper.saveToDeltaRecordSet(rcrBxiProcSet, deltas[4]);
			RecordSetHelper.saveToDeltaRecordSet(rcrBoxSet, deltas[6]);

			// k null makes add fetch a new RCR number; d null means no deltas are returned.
			suc = rcrHome.add(null, deltas, new VariantHolder<Object>(), null,
					m);

			if (!suc) {
				throw new Exception(m.value);
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads only UNIT_ID, RCR_NUM and PROGRESS of every report of the unit carrying the GRN number
	 * into the RecordSet in o.value, with no state filter and no permission check.
	 */
	@Override
    public boolean listByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<Object> o, VariantHolder<String> m)
			throws RemoteException {
		try {
			RecordSet headerSet = (RecordSet) o.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("SELECT UNIT_ID, RCR_NUM, PROGRESS FROM RCR WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("GRN_NUM", grnNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Fills up to three sets in o.value with accepted amounts summed over every report of the GRN,
	 * regardless of PROGRESS: accepted quantity per product, accepted boxes per class, color,
	 * edition, EGN_STR and SAT, and the list of package codes. A null slot skips that query.
	 */
	@Override
    public boolean sumUpByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<Object> o, VariantHolder<String> m)
			throws RemoteException {
		try {
			RecordSet dtlSet, bxiSet, boxSet;
			dtlSet = ((RecordSet[]) o.value)[0];
			bxiSet = ((RecordSet[]) o.value)[1];
			boxSet = ((RecordSet[]) o.value)[2];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (dtlSet != null) {
				stmt.prepare("SELECT B.PROD_ID, C.PROD_CLS_ID, "
						+ "C.PROD_CODE, D.PROD_NAME, C.COLOR_ID, C.EDITION, "
						+ "C.SPEC_ID, SUM(B.ACPT_QTY) AS QTY FROM (((RCR A "
						+ "INNER JOIN RCR_DTL B ON (A.UNIT_ID = B.UNIT_ID "
						+ "AND A.RCR_NUM = B.RCR_NUM)) LEFT OUTER JOIN "
						+ "PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS D "
						+ "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID "
						+ "AND A.GRN_NUM = :GRN_NUM"
						+ " GROUP BY B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, "
						+ "C.COLOR_ID, C.EDITION, C.SPEC_ID "
						+ "ORDER BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.PROD_CODE");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlSet);
			}

			if (bxiSet != null) {
				stmt
						.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, "
								+ "C.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
								+ "MAX(B.UNIT_QTY) AS UNIT_QTY, SUM(B.ACPT_BOX) AS BOX "
								+ "FROM ((RCR A "
								+ "INNER JOIN RCR_BXI B ON (A.UNIT_ID = B.UNIT_ID "
								+ "AND A.RCR_NUM = B.RCR_NUM)) LEFT OUTER JOIN "
								+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID "
								+ "AND A.GRN_NUM = :GRN_NUM"
								+ " GROUP BY B.PROD_CLS_ID, C.PROD_CLS_CODE, "
								+ "C.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID "
								+ "ORDER BY C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, B.EGN_STR");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiSet);
			}

			// Packages are listed once per report row, not summed; the inner join to BOX drops
			// codes with no BOX row.
			if (boxSet != null) {
				stmt.prepare("SELECT B.BOX_CODE, C.UNIT_ID, C.BOX_NUM "
						+ "FROM (RCR A INNER JOIN RCR_BOX B "
						+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) "
						+ "INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID "
						+ "AND A.GRN_NUM = :GRN_NUM ORDER BY B.BOX_CODE");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Fills up to three sets with what remains to receive: expected STB amounts minus amounts
	 * accepted in reports of the GRN that are in CN only. Example: an STB line of QTY 100 and CN
	 * reports accepting 30 give QTY 70. An STB row with no matching CN lines gets nulls from the
	 * outer joined subquery, including in the subtracted result, since arithmetic with NULL yields
	 * NULL.
	 */
	@Override
    public boolean listTaskByGrn(BigDecimal unitId, String grnNum,
			VariantHolder<Object> o, VariantHolder<String> m)
			throws RemoteException {
		try {
			RecordSet dtlSet, bxiSet, boxSet;
			dtlSet = ((RecordSet[]) o.value)[0];
			bxiSet = ((RecordSet[]) o.value)[1];
			boxSet = ((RecordSet[]) o.value)[2];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (dtlSet != null) {
				stmt
						.prepare("SELECT B.PROD_ID, B.PROD_CLS_ID, B.PROD_CODE, B.PROD_NAME, B.COLOR_ID, B.EDITION, B.SPEC_ID, "
								+ "(A.QTY - B.ACPT_QTY_SUM) AS QTY FROM (STB_DTL A LEFT OUTER JOIN "
								+ "(SELECT B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
								+ "SUM(B.ACPT_QTY) AS ACPT_QTY_SUM FROM (((RCR A INNER JOIN RCR_DTL B "
								+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) LEFT OUTER JOIN PRODUCT C "
								+ "ON (B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM "
								+ "AND A.PROGRESS = :PROGRESS GROUP BY B.PROD_ID, C.PROD_CLS_ID, C.PROD_CODE, D.PROD_NAME, "
								+ "C.COLOR_ID, C.EDITION, C.SPEC_ID ) B ON (A.PROD_ID = B.PROD_ID)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID2 AND A.STB_NUM = :STB_NUM "
								+ "ORDER BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_CODE");
				// The subquery and the outer STB query each need the unit, so it is bound as both
				// UNIT_ID and UNIT_ID2; STB_NUM takes the GRN number because STB rows are matched
				// on that same number.
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				stmt.setString("PROGRESS", "CN");
				stmt.setBigDecimal("UNIT_ID2", unitId);
				stmt.setString("STB_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlSet);
			}

			if (bxiSet != null) {
				// Box items match the STB on class, color, edition and EGN_STR only, while the
				// accepted sums are grouped with SAT as well, so a key split across several SATs
				// yields one row per SAT.
				stmt
						.prepare("SELECT B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
								+ "B.UNIT_QTY, (A.BOX - B.ACPT_BOX_SUM) AS BOX FROM (STB_BXI A LEFT OUTER JOIN "
								+ "(SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, "
								+ "MAX(B.UNIT_QTY) AS UNIT_QTY, SUM(B.ACPT_BOX) AS ACPT_BOX_SUM "
								+ "FROM ((RCR A INNER JOIN RCR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) "
								+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID "
								+ "AND A.GRN_NUM = :GRN_NUM AND A.PROGRESS = :PROGRESS "
								+ "GROUP BY B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID ) B "
								+ "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID "
								+ "AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID2 AND A.STB_NUM = :STB_NUM "
								+ "ORDER BY B.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, B.EGN_STR");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				stmt.setString("PROGRESS", "CN");
				stmt.setBigDecimal("UNIT_ID2", unitId);
				stmt.setString("STB_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiSet);
			}

			if (boxSet != null) {
				// Packages subtract the CN reports' ACPT_BOX from the STB_BOX count per BOX_CODE;
				// the selected BOX_CODE comes from the subquery, so a package with nothing
				// accepted shows a null code.
				stmt
						.prepare("SELECT B.BOX_CODE, (A.BOX - B.ACPT_BOX_SUM) AS BOX FROM (STB_BOX A "
								+ "LEFT OUTER JOIN (SELECT B.BOX_CODE, SUM(B.ACPT_BOX) AS ACPT_BOX_SUM "
								+ "FROM (RCR A INNER JOIN RCR_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.RCR_NUM = B.RCR_NUM)) "
								+ "INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID "
								+ "AND A.GRN_NUM = :GRN_NUM AND A.PROGRESS = :PROGRESS GROUP BY B.BOX_CODE ) B "
								+ "ON (A.BOX_CODE = B.BOX_CODE)) WHERE A.UNIT_ID = :UNIT_ID2 AND A.STB_NUM = :STB_NUM "
								+ "ORDER BY B.BOX_CODE");

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("GRN_NUM", grnNum);
				stmt.setString("PROGRESS", "CN");
				stmt.setBigDecimal("UNIT_ID2", unitId);
				stmt.setString("STB_NUM", grnNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, m);
			TxUnit.setRollback();
			return false;
		}
	}

}
