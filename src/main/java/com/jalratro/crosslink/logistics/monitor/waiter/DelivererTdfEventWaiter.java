/*
 * Runs the deliverer-side lifecycle of transit difference events stored in TRAN_DIFF_EVT. Judging,
 * checking, processing, closing and their reversals each move the PROGRESS code with an UPDATE
 * whose WHERE clause repeats the expected current state, so a zero row count means the event was
 * not in that state. Processing reads the source document through its home and posts a goods
 * delivery note for the received-minus-delivered differences. When that document points to an
 * earlier document of another party, it also posts a receipt and a second delivery note, and for
 * settlement method "AD" a stock adjustment note. Reverse processing rebuilds the same notes with
 * the signs turned round. The state-changing methods reload the event into a given result holder
 * through WaiterFactory; on failure they write the message into the holder, mark the transaction
 * for rollback and return false.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

/**
 * Implementation of DelivererTdfEventHome whose only fields are the two static constants, so each
 * call works from its arguments, the session topics USER_ID and OWNER_ID, and the connection of
 * the current TxUnit. Calls that close the event after processing, or reload it for the caller, go
 * through the home obtained from WaiterFactory rather than through this object.
 */
public class DelivererTdfEventWaiter implements DelivererTdfEventHome {
	static private final String SELECT_SQL = "SELECT A.DELIV_UNIT_ID, A.DELIV_DOC_TYPE, A.DELIV_DOC_NUM, "
			+ "A.RCV_UNIT_ID, A.RCV_DOC_TYPE, A.RCV_DOC_NUM, "
			+ "A.DELIV_WAREH_ID, A.RCV_WAREH_ID, "
			+ "A.TTL_DELIV_QTY, A.TTL_RCV_QTY, A.DR_DIFF_JGD, A.RSP_UNIT, "
			+ "A.TDF_STL_MTHD, A.PROGRESS, "
			+ "A.JOIN_TIME, A.DELIV_CHKR_ID, A.DELIV_CHK_TIME, "
			+ "A.RCV_CHKR_ID, A.RCV_CHK_TIME, "
			+ "A.HDLR_ID, A.HDL_TIME, "
			+ "A.CLSR_ID, A.CLS_TIME, "
			+ "A.REMARKS, "
			+ "B.UNIT_NAME AS DELIV_UNIT_NAME, C.UNIT_NUM AS DELIV_UNIT_NUM, "
			+ "D.UNIT_NAME AS RCV_UNIT_NAME, E.UNIT_NUM AS RCV_UNIT_NUM, "
			+ "F.UNIT_NAME AS DELIV_WAREH_NAME, G.UNIT_NUM AS DELIV_WAREH_NUM, "
			+ "H.UNIT_NAME AS RCV_WAREH_NAME, I.UNIT_NUM AS RCV_WAREH_NUM, "
			+ "J.FULL_NAME AS DELIV_CHKR_NAME, K.PRSNL_NUM AS DELIV_CHKR_NUM, "
			+ "L.FULL_NAME AS RCV_CHKR_NAME, M.PRSNL_NUM AS RCV_CHKR_NUM, "
			+ "N.FULL_NAME AS HDLR_NAME, O.PRSNL_NUM AS HDLR_NUM, "
			+ "P.FULL_NAME AS CLSR_NAME, Q.PRSNL_NUM AS CLSR_NUM, "
			+ "Z.OWNER_ID "
			+ "FROM $@ACCESS@((((((((((((((((($("
			+ "SELECT DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, "
			+ "RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, "
			+ "DELIV_WAREH_ID, RCV_WAREH_ID, "
			+ "TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, RSP_UNIT, "
			+ "$IIF$(RSP_UNIT ='D', DELIV_UNIT_ID, RCV_UNIT_ID) AS UNIT_ID, "
			+ "TDF_STL_MTHD, PROGRESS, "
			+ "JOIN_TIME, DELIV_CHKR_ID, DELIV_CHK_TIME, "
			+ "RCV_CHKR_ID, RCV_CHK_TIME, "
			+ "HDLR_ID, HDL_TIME, "
			+ "CLSR_ID, CLS_TIME, "
			+ "REMARKS "
			+ "FROM TRAN_DIFF_EVT"
			+ ") A "
			+ "LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = A.DELIV_UNIT_ID AND C.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (D.UNIT_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (E.UNIT_ID = A.RCV_UNIT_ID AND E.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (G.UNIT_ID = A.DELIV_WAREH_ID AND G.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN WAREH Z ON (Z.WAREH_ID = A.DELIV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (I.UNIT_ID = A.RCV_WAREH_ID AND I.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (J.PRSNL_ID = A.DELIV_CHKR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (K.PRSNL_ID = A.DELIV_CHKR_ID AND K.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (L.PRSNL_ID = A.RCV_CHKR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (M.PRSNL_ID = A.RCV_CHKR_ID AND M.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL N ON (N.PRSNL_ID = A.HDLR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (O.PRSNL_ID = A.HDLR_ID AND O.OWNER_ID = A.UNIT_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL P ON (P.PRSNL_ID = A.CLSR_ID)$@ACCESS@)$ "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER Q ON (Q.PRSNL_ID = A.CLSR_ID AND Q.OWNER_ID = A.UNIT_ID)$@ACCESS@)$ "
			;

	/**
	 * Loaded once for the class from the Res bundle in this package; both process and
	 * reverseProcess take MSG_TRANSIT_DIFFERENCE_PROCESSING from it for the remarks on generated
	 * notes. If the bundle is missing, getBundle throws during class initialisation, so the class
	 * cannot be used at all.
	 */
	static private final ResourceBundle bundle = ResourceBundle
			.getBundle(DelivererTdfEventWaiter.class.getPackage()
					.getName()
					+ ".Res");

	// Settles a transit difference event: builds and posts the delivery,
	// receipt and adjustment notes for the difference and marks the event
	// as processed.
	public boolean process(Object key, Object options,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			// The passkey home is fetched first because the inner block saves whether a passkey is
			// already held, grants one for the note operations and, in its finally clause, revokes
			// only a passkey it granted itself.
			SysUserPaHome modPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The key is an Object[] of delivering unit id, document type and document number, the
			// three columns that locate the TRAN_DIFF_EVT row. An element of the wrong type raises
			// a ClassCastException, which reaches the catch at the end and returns false.
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String docType = (String)((Object[])key)[1];
			String docNum = (String)((Object[])key)[2];
			// Builds the remarks text that goes onto every note created below. The pattern
			// receives the description of docType from the DOC_TYPE code list as argument 0, the
			// unit id as argument 1 and the document number as argument 2.
			String remarks = MessageFormat
					.format(
							bundle.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"),
							WaiterFactory
									.getWaiter(SysCodeHome.class).getCodeDescription(
									"DOC_TYPE", docType), unitId.toString(), docNum);
			// Only the TDF_STL_MTHD entry of options is read. It is stored on the event and later
			// decides two things: "AD" adds a stock adjustment note, and any value other than "MA"
			// closes the event at the end of the method.
			String tdfStlMthd = (String)((HashMap<?, ?>)options)
					.get("TDF_STL_MTHD");
			// The handler is the session's USER_ID topic. The handling time comes from
			// SysInformationHome.now rather than the local clock and is converted to a Timestamp
			// for HDL_TIME.
			BigDecimal handlerId = (BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			Date handleTime = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// One statement object on the transaction's connection is re-prepared for every query
			// and update in this method. Each prepare is therefore followed by its own parameter
			// settings before it is executed.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The event moves from "CK" to "PR" only while it is still at "CK" and RSP_UNIT is
			// 'D'. Running this guarded UPDATE before anything else means a second attempt on the
			// same event matches no row and stops before any note is created.
			statement
					.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, TDF_STL_MTHD = :NEW_TDF_STL_MTHD, HDLR_ID = :NEW_HDLR_ID, HDL_TIME = :NEW_HDL_TIME "
							+ "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND RSP_UNIT = :RSP_UNIT");
			statement.setString("NEW_PROGRESS", "PR");
			statement.setString("NEW_TDF_STL_MTHD", tdfStlMthd);
			statement.setBigDecimal("NEW_HDLR_ID", handlerId);
			statement.setTimestamp("NEW_HDL_TIME", new Timestamp(handleTime
					.getTime()));
			statement.setBigDecimal("DELIV_UNIT_ID", unitId);
			statement.setString("DELIV_DOC_TYPE", docType);
			statement.setString("DELIV_DOC_NUM", docNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("RSP_UNIT", "D");
			// Zero rows means the event is missing, not at "CK", or not the deliverer's
			// responsibility. The IllogicException message names the event caption and the
			// document number, and the catch turns it into a false result with rollback.
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_PROCESSED"),
						DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), docNum));
			}

			BigDecimal ownWarehId = null;

			// The event's delivery warehouse becomes the issuing warehouse of the main delivery
			// note. On the earlier-document path it is also the receiving warehouse of the receipt
			// and of the second delivery note.
			statement
					.prepare("SELECT DELIV_WAREH_ID FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM");
			statement.setBigDecimal("DELIV_UNIT_ID", unitId);
			statement.setString("DELIV_DOC_TYPE", docType);
			statement.setString("DELIV_DOC_NUM", docNum);

			ResultSet resultSet = statement.executeQuery();

			// The result of next is not checked because the UPDATE above has just matched this
			// same row inside the same transaction.
			resultSet.next();
			ownWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
			resultSet.close();
			statement.close();

			// The passkey state on entry is saved so the finally block revokes only a passkey
			// granted here. A caller that already held one keeps it after this method returns.
			boolean hasPasskey = modPaHome.hasPasskey();

			try {
				modPaHome.grantPasskey();

				// The session's OWNER_ID is the unit that issues the main delivery note and
				// receives on the earlier-document path. It is also the value put back into the
				// session after the temporary owner switches further down.
				BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");
				VariantHolder structureHolder = new VariantHolder();

				// Four empty record sets receive the delivery-note layout: header, lines, boxes
				// and an extra set, in that index order. Every later four-element array in this
				// method follows the same order.
				structureHolder.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet(), new RecordSet() };

				GoodsDeliveryNoteHome gdnHome = WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);

				// Each home call here reports failure by returning false with the text in error.
				// Turning that into an Exception sends control to the catch, which marks the
				// transaction for rollback.
				if (!gdnHome.getStructure(structureHolder, error)) {
					throw new Exception(error.value);
				}

				RecordSet gdnHeaderRS = ((RecordSet[])structureHolder.value)[0];
				RecordSet gdnItemRS = ((RecordSet[])structureHolder.value)[1];
				RecordSet gdnBoxRS = ((RecordSet[])structureHolder.value)[2];
				RecordSet gdnExtraRS = ((RecordSet[])structureHolder.value)[3];
				// Clones of the still empty layout, taken before any row is appended, form a
				// second set of delivery-note record sets for the note issued by the party of the
				// earlier document. Its line and box sets are filled alongside the main note; its
				// header is filled in the earlier-document block.
				RecordSet[] rsa = new RecordSet[] {
						(RecordSet)gdnHeaderRS.clone(),
						(RecordSet)gdnItemRS.clone(), (RecordSet)gdnBoxRS.clone(),
						(RecordSet)gdnExtraRS.clone() };
				// Base copy map for the header copy. The null-valued entries list dates, fiscal
				// units, status flags, source-document and transit-unit fields. Each branch then
				// adds pairs that link a note field to a differently named source field, such as
				// RCV_UNIT_ID to VENDEE_ID.
				HashMap copyMap = new HashMap();

				copyMap.put("DOC_DATE", null);
				copyMap.put("FSCL_UNIT_ID", null);
				copyMap.put("RCV_FSCL_UNIT_ID", null);
				copyMap.put("PROGRESS", null);
				copyMap.put("EFFECTIVE", null);
				copyMap.put("SUSPENDED", null);
				copyMap.put("CANCELLED", null);
				copyMap.put("SRC_DOC_UNIT_ID", null);
				copyMap.put("SRC_DOC_NUM", null);
				copyMap.put("TRAN_UNIT_ID", null);

				// Source documents are read with a two-part key of unit id and number. The
				// document type only selects the home: DocIntf.getHome returns its class name,
				// which Class.forName loads for WaiterFactory.
				Object[] srcDocKey = { unitId, docNum };
				EntityMonoReadable monoReadable = (EntityMonoReadable)WaiterFactory
						.getWaiter(Class.forName(DocIntf.getHome(docType)));

				// The holder is reset to four fresh sets because it still holds the delivery-note
				// layout. The source get then fills the header, lines and boxes of the source
				// document; only indexes 0 to 2 are read.
				structureHolder.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet(), new RecordSet() };
				if (!monoReadable.get(srcDocKey, structureHolder, error)) {
					throw new Exception(error.value);
				}

				RecordSet headerRS = ((RecordSet[])structureHolder.value)[0];
				RecordSet itemRS = ((RecordSet[])structureHolder.value)[1];
				RecordSet boxRS = ((RecordSet[])structureHolder.value)[2];
				boolean hasPreDoc = false;
				BigDecimal refVenderId = null;
				BigDecimal refWarehId = null;
				BigDecimal tranUnitId = null;
				Object[] preDocKey = null;
				// The header row is appended once. Each branch copies and posts it, and the common
				// fields after the branches are set on the same record and posted again. A
				// document type outside the listed branches reaches that code with nothing copied
				// and no lines.
				Record destHeaderRecord = gdnHeaderRS.append();

				// SLC case. With a transit unit on the source header, the receiver is that unit
				// and the receiving warehouse is left out. Without one, the receiver and its
				// warehouse come from VENDEE_ID and VDE_WAREH_ID.
				if (docType.equals("SLC")) {
					if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						copyMap.put("RCV_WAREH_ID", null);
					} else {
						copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
						copyMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
					}

					copyMap.put("BRDG_MODE", "SL_BRDG_MODE");

					// IS_CMS picks the mode pair. A CMS document gets DELIV_MODE "CMSL" with
					// FSCL_DELIV_MODE "TRAN"; any other document gets "SELL" for both.
					boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
							.getField("IS_CMS").getString());

					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString(
							(isCms) ? "CMSL" : "SELL");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
							(isCms) ? "TRAN" : "SELL");
					destHeaderRecord.post();

					// A non-blank ST_PSC_NUM marks a document tied to an earlier document of
					// another party, and only then are the receipt and the second delivery note
					// built. A null or all-blank number leaves hasPreDoc false.
					String pscNum = headerRS.getRecord(0).getField("ST_PSC_NUM")
							.getString();

					if ((pscNum != null) && (pscNum.trim().length() > 0)) {
						hasPreDoc = true;

						// Joins the earlier document to this one to learn four things: the other
						// party, its warehouse, its transit unit, and the key of the matching
						// document whose prices are read later.
						statement
								.prepare("SELECT P.VENDER_ID, P.VDR_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLC_NUM "
										+ "FROM (PSC P INNER JOIN SLC S ON (P.PSC_NUM = S.PSC_NUM)) "
										+ "WHERE P.PSC_NUM = :DOC_NUM");
						statement.setString("DOC_NUM", pscNum);

						ResultSet rs = statement.executeQuery();
						BigDecimal refUnitId = null;
						String refDocNum = null;

						// Only the first matching row is used. When no row matches, all the
						// reference values and preDocKey stay null.
						if (rs.next()) {
							refVenderId = rs.getBigDecimal("VENDER_ID");
							refWarehId = rs.getBigDecimal("VDR_WAREH_ID");
							tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
							refUnitId = rs.getBigDecimal("UNIT_ID");
							refDocNum = rs.getString("SLC_NUM");
							preDocKey = new Object[] { refUnitId, refDocNum };
						}
						rs.close();
						// When the earlier document names no warehouse, it is taken from the STB
						// rows of the matching document with DR_TYPE 'D' and EFFECTIVE 'T'. The
						// rows are ordered newest OP_TIME first, and only the first one is read.
						if (refWarehId == null) {
							statement
									.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
							statement.setString("SRC_DOC_TYPE", "SLC");
							statement.setString("SRC_DOC_NUM", refDocNum);
							statement.setString("DR_TYPE", "D");
							statement.setString("EFFECTIVE", "T");
							rs = statement.executeQuery();
							if (rs.next()) {
								refWarehId = rs.getBigDecimal("WAREH_ID");
							}
							rs.close();
						}
					}

					// The map is emptied so each line is copied with no exclusions or renamed
					// fields.
					copyMap.clear();

					// The note carries received minus delivered: RCV_QTY 8 and DELIV_QTY 10 give
					// QTY and EXPD_QTY of -2. A line whose difference is exactly zero is skipped,
					// so only differing lines reach the note.
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							// VAL is FNL_PRICE times the difference, rounded to two places with
							// rounding mode 4 (ROUND_HALF_UP). FNL_PRICE 56.5 and a difference of
							// -2 give -113.00.
							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							// TAX treats VAL as tax-inclusive and computes VAL / (1 + TAX_RATE) *
							// TAX_RATE, so -113.00 at rate 0.13 gives -13.00. A zero VAL gives a
							// zero TAX without the division.
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							// MKV uses the source line's MK_UNIT_PRICE times the difference,
							// rounded in the same way.
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();

							// With an earlier document, the posted line is also copied into the
							// second set. There its prices are later replaced by those of the
							// matching document.
							if (hasPreDoc) {
								Record itemRecord_ = rsa[1].append();

								itemRecord_.copyFrom(destItemRecord, copyMap);
								itemRecord_.post();
							}
						}
					}
					copyMap.clear();
					// Boxes follow the lines. BOX and EXPD_BOX get RCV_BOX minus DELIV_BOX, and a
					// box whose difference is zero is skipped.
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
							if (hasPreDoc) {
								Record boxRecord_ = rsa[2].append();

								boxRecord_.copyFrom(destBoxRecord, copyMap);
								boxRecord_.post();
							}
						}
					}
				} else if (docType.equals("SLO")) {
					if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						copyMap.put("RCV_WAREH_ID", null);
					} else {
						copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
					}
					copyMap.put("BRDG_MODE", "SL_BRDG_MODE");

					boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
							.getField("IS_CMS").getString());

					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString(
							(isCms) ? "CMSL" : "SELL");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
							(isCms) ? "TRAN" : "SELL");
					destHeaderRecord.post();

					String psoNum = headerRS.getRecord(0).getField("ST_PSO_NUM")
							.getString();

					if ((psoNum != null) && (psoNum.trim().length() > 0)) {
						hasPreDoc = true;

						// The other party comes from the PSC that the PSO belongs to, but its
						// warehouse is the PSO's DELIV_WAREH_ID. SLO_NUM gives the matching
						// document's key.
						statement
								.prepare("SELECT P.VENDER_ID, O.DELIV_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLO_NUM "
										+ "FROM ((PSO O INNER JOIN PSC P ON (P.PSC_NUM = O.PSC_NUM)) "
										+ " INNER JOIN SLO S ON (O.PSO_NUM = S.PSO_NUM)) "
										+ "WHERE O.PSO_NUM = :DOC_NUM");
						statement.setString("DOC_NUM", psoNum);

						ResultSet rs = statement.executeQuery();
						BigDecimal refUnitId = null;
						String refDocNum = null;

						if (rs.next()) {
							refVenderId = rs.getBigDecimal("VENDER_ID");
							refWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
							tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
							refUnitId = rs.getBigDecimal("UNIT_ID");
							refDocNum = rs.getString("SLO_NUM");
							preDocKey = new Object[] { refUnitId, refDocNum };
						}
						rs.close();
						if (refWarehId == null) {
							statement
									.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
							statement.setString("SRC_DOC_TYPE", "SLO");
							statement.setString("SRC_DOC_NUM", refDocNum);
							statement.setString("DR_TYPE", "D");
							statement.setString("EFFECTIVE", "T");
							rs = statement.executeQuery();
							if (rs.next()) {
								refWarehId = rs.getBigDecimal("WAREH_ID");
							}
							rs.close();
						}
					}

					copyMap.clear();

					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();

							if (hasPreDoc) {
								Record itemRecord_ = rsa[1].append();

								itemRecord_.copyFrom(destItemRecord, copyMap);
								itemRecord_.post();
							}
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
							if (hasPreDoc) {
								Record boxRecord_ = rsa[2].append();

								boxRecord_.copyFrom(destBoxRecord, copyMap);
								boxRecord_.post();
							}
						}
					}
				} else if (docType.equals("PRC")) {
					if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						copyMap.put("RCV_WAREH_ID", null);
					} else {
						copyMap.put("RCV_UNIT_ID", "VENDER_ID");
						copyMap.put("RCV_WAREH_ID", "VDR_WAREH_ID");
					}
					copyMap.put("BRDG_MODE", "PR_BRDG_MODE");

					boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
							.getField("IS_CMS").getString());

					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString(
							(isCms) ? "CDPR" : "PURT");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
							(isCms) ? "TRAN" : "PURT");
					destHeaderRecord.post();

					String rtcNum = headerRS.getRecord(0).getField("ST_RTC_NUM")
							.getString();

					if ((rtcNum != null) && (rtcNum.trim().length() > 0)) {
						hasPreDoc = true;

						// The earlier document is an RTC. Its VENDEE_ID and VDE_WAREH_ID play the
						// part that VENDER_ID and VDR_WAREH_ID play for SLC, and PRC_NUM gives the
						// matching document's key.
						statement
								.prepare("SELECT P.VENDEE_ID, P.VDE_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.PRC_NUM "
										+ "FROM (RTC P INNER JOIN PRC S ON (P.RTC_NUM = S.RTC_NUM)) "
										+ "WHERE P.RTC_NUM = :DOC_NUM");
						statement.setString("DOC_NUM", rtcNum);

						ResultSet rs = statement.executeQuery();
						BigDecimal refUnitId = null;
						String refDocNum = null;

						if (rs.next()) {
							refVenderId = rs.getBigDecimal("VENDEE_ID");
							refWarehId = rs.getBigDecimal("VDE_WAREH_ID");
							tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
							refUnitId = rs.getBigDecimal("UNIT_ID");
							refDocNum = rs.getString("PRC_NUM");
							preDocKey = new Object[] { refUnitId, refDocNum };
						}
						rs.close();
						if (refWarehId == null) {
							statement
									.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
							statement.setString("SRC_DOC_TYPE", "PRC");
							statement.setString("SRC_DOC_NUM", refDocNum);
							statement.setString("DR_TYPE", "D");
							statement.setString("EFFECTIVE", "T");
							rs = statement.executeQuery();
							if (rs.next()) {
								refWarehId = rs.getBigDecimal("WAREH_ID");
							}
							rs.close();
						}
					}

					copyMap.clear();

					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();

							if (hasPreDoc) {
								Record itemRecord_ = rsa[1].append();

								itemRecord_.copyFrom(destItemRecord, copyMap);
								itemRecord_.post();
							}
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
							if (hasPreDoc) {
								Record boxRecord_ = rsa[2].append();

								boxRecord_.copyFrom(destBoxRecord, copyMap);
								boxRecord_.post();
							}
						}
					}
				} else if (docType.equals("CPR")) {
					copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("PRES");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("PRES");
					destHeaderRecord.post();
					copyMap.clear();
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));
							// VAL is computed from the source line's FNL_PRICE. TAX_RATE and TAX
							// are forced to zero, and MKV is not set for this type.
							destItemRecord.getField("VAL").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"FNL_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord
									.getField("TAX_RATE")
									.setNumber(BigDecimal.ZERO);
							destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
							destItemRecord.post();
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
						}
					}
				} else if (docType.equals("IBC")) {
					copyMap.put("RCV_UNIT_ID", "UNIT_ID");
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("ITOD");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
					destHeaderRecord.post();
					copyMap.clear();
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
						}
					}
				} else if (docType.equals("IBO")) {
					copyMap.put("RCV_UNIT_ID", "UNIT_ID");
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("ITOD");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
					destHeaderRecord.post();
					copyMap.clear();
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
						}
					}
				} else if (docType.equals("IRC")) {
					copyMap.put("RCV_UNIT_ID", "UNIT_ID");
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("ITRT");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
					destHeaderRecord.post();
					copyMap.clear();
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
						}
					}
				} else if (docType.equals("TFN")) {
					copyMap.put("RCV_UNIT_ID", "UNIT_ID");
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("TRAN");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
					destHeaderRecord.post();
					copyMap.clear();
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));

							BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
									.getDouble()
									* qty).setScale(2, 4);

							destItemRecord.getField("VAL").setNumber(val);
							destItemRecord
									.getField("TAX")
									.setNumber(
											(val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
													: new BigDecimal(val.doubleValue()
															/ (1 + destItemRecord.getField("TAX_RATE")
																	.getDouble())
															* destItemRecord.getField("TAX_RATE")
																	.getDouble()).setScale(2, 4));
							destItemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"MK_UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.post();
						}
					}
					copyMap.clear();
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = gdnBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("EXPD_BOX").setNumber(
									BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							destBoxRecord.post();
						}
					}
				} else if (docType.equals("MRQ")) {
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("MTAP");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("MTAP");
					destHeaderRecord.getField("BXI_ENABLED").setString("F");
					destHeaderRecord.post();
					copyMap.clear();
					// For MRQ lines, the copy map pairs the note's FNL_PRICE with the source
					// UNIT_PRICE, and VAL below is UNIT_PRICE times the difference.
					copyMap.put("FNL_PRICE", "UNIT_PRICE");
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("VAL").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							// Discount rate 1 and zero tax keep VAL equal to the undiscounted
							// amount: UNIT_PRICE 4.25 and a difference of -4 give VAL -17.00.
							destItemRecord.getField("DISC_RATE").setNumber(
									BigDecimal.ONE);
							destItemRecord.getField("TAX_RATE").setNumber(
									BigDecimal.ZERO);
							destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
							destItemRecord.post();
						}
					}
				} else if (docType.equals("MGB")) {
					destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					destHeaderRecord.getField("DELIV_MODE").setString("MTGB");
					destHeaderRecord.getField("FSCL_DELIV_MODE").setString("MTGB");
					destHeaderRecord.getField("BXI_ENABLED").setString("F");
					destHeaderRecord.post();
					copyMap.clear();
					copyMap.put("FNL_PRICE", "UNIT_PRICE");
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = gdnItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("EXPD_QTY").setNumber(
									BigDecimal.valueOf(qty));
							destItemRecord.getField("VAL").setNumber(
									new BigDecimal(itemRS.getRecord(i).getField(
											"UNIT_PRICE").getDouble()
											* qty).setScale(2, 4));
							destItemRecord.getField("DISC_RATE").setNumber(
									BigDecimal.ONE);
							destItemRecord.getField("TAX_RATE").setNumber(
									BigDecimal.ZERO);
							destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
							destItemRecord.post();
						}
					}
				}

				// These fields apply to every document type. The note is issued by the session
				// owner from the event's delivery warehouse, and each listed requirement flag is
				// "F".
				destHeaderRecord.getField("UNIT_ID").setNumber(ownerId);
				destHeaderRecord.getField("WAREH_ID").setNumber(ownWarehId);
				destHeaderRecord.getField("BOX_SCHD").setString("F");
				destHeaderRecord.getField("BOX_REQD").setString("F");
				destHeaderRecord.getField("PICK_REQD").setString("F");
				destHeaderRecord.getField("RCK_REQD").setString("F");
				destHeaderRecord.getField("INST_STL").setString("F");
				destHeaderRecord.getField("FSCL_DATE_APTD").setString("F");
				destHeaderRecord.getField("VEH_REQD").setString("F");
				destHeaderRecord.getField("CNSN_REQD").setString("F");
				destHeaderRecord.getField("SRC_DOC_TYPE").setString("*");
				// When the warehouse id equals the owner id, LOC_ADOPTED is set to "F". Otherwise
				// LOC_ADOPTED and the delivery location come from the WAREH row; if there is no
				// row, both keep what the header copy gave them.
				if (ownWarehId.compareTo(ownerId) == 0) {
					destHeaderRecord.getField("LOC_ADOPTED").setString("F");
				} else {
					statement
							.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID, BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
					statement.setBigDecimal("WAREH_ID", ownWarehId);

					ResultSet rs = statement.executeQuery();

					if (rs.next()) {
						destHeaderRecord.getField("LOC_ADOPTED").setString(
								rs.getString("LOC_ADOPTED"));
						destHeaderRecord.getField("LOC_ID").setNumber(
								rs.getBigDecimal("DELIV_LOC_ID"));
					}
				}
				destHeaderRecord.getField("IS_REV").setString("F");
				destHeaderRecord.getField("REMARKS").setString(remarks);
				// Posted again because the record was already posted inside the branch and has
				// been edited since.
				destHeaderRecord.post();

				// The four record sets are turned into delta form, the shape that add takes, in
				// header, lines, boxes, extra order.
				DeltaRecordSet[] gdn_ = { new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(gdnHeaderRS,
						gdn_[0]);
				RecordSetHelper.saveToDeltaRecordSet(gdnItemRS,
						gdn_[1]);
				RecordSetHelper.saveToDeltaRecordSet(gdnBoxRS,
						gdn_[2]);
				RecordSetHelper.saveToDeltaRecordSet(gdnExtraRS,
						gdn_[3]);

				VariantHolder option = new VariantHolder();
				VariantHolder key_ = new VariantHolder();

				// The note is added, then confirmed, then delivered. Confirm and deliver act on
				// the key that add returns in key_, and the first false stops the chain.
				if (!gdnHome.add(null, gdn_, key_, option, error)) {
					throw new Exception(error.value);
				}
				if (!gdnHome.confirm(key_.value, null, error)) {
					throw new Exception(error.value);
				}
				if (!gdnHome.deliver(key_.value, null, error)) {
					throw new Exception(error.value);
				}

				// The earlier-document path issues two more notes. One is a receipt into the
				// owner's warehouse from the other party; the other is a delivery note issued by
				// that party. Both carry the matching document's prices.
				if (hasPreDoc) {
					// Only the header and line slots get record sets, so reading the matching
					// document fills just those two; the box and extra slots stay null.
					RecordSet[] preDocs = new RecordSet[4];

					preDocs[0] = new TransientRecordSet();
					preDocs[1] = new TransientRecordSet();
					structureHolder.value = preDocs;
					if (!monoReadable.get(preDocKey, structureHolder, error)) {
						throw new Exception(error.value);
					}

					boolean isCms = BoolStr.getBoolean(((RecordSet[])structureHolder.value)[0]
							.getRecord(0).getField("IS_CMS").getString());
					RecordSet refItemRS = ((RecordSet[])structureHolder.value)[1];

					// Each second-set line looks up its PROD_ID in the matching document's lines
					// via locate. On a hit, the five price fields are replaced and VAL, TAX and
					// MKV are recomputed from them and the stored QTY. A line with no match keeps
					// the own document's figures.
					for (int i = 0; i < rsa[1].recordCount(); i++) {
						Record itemRecord = rsa[1].getRecord(i);
						int index = refItemRS.locate(0, "PROD_ID", itemRecord
								.getField("PROD_ID").getNumber(), 0);

						if (index >= 0) {
							itemRecord.getField("UNIT_PRICE").setNumber(
									refItemRS.getRecord(index).getField("UNIT_PRICE")
											.getNumber());
							itemRecord.getField("DISC_RATE").setNumber(
									refItemRS.getRecord(index).getField("DISC_RATE")
											.getNumber());
							itemRecord.getField("FNL_PRICE").setNumber(
									refItemRS.getRecord(index).getField("FNL_PRICE")
											.getNumber());
							itemRecord.getField("TAX_RATE").setNumber(
									refItemRS.getRecord(index).getField("TAX_RATE")
											.getNumber());
							itemRecord.getField("MK_UNIT_PRICE").setNumber(
									refItemRS.getRecord(index).getField("MK_UNIT_PRICE")
											.getNumber());
							itemRecord.getField("VAL").setNumber(
									new BigDecimal(itemRecord.getField("FNL_PRICE")
											.getDouble()
											* itemRecord.getField("QTY").getDouble())
											.setScale(2, 4));
							// TAX is recomputed from the new VAL and TAX_RATE: VAL -56.50 at rate
							// 0.13 gives -56.50 / 1.13 * 0.13 = -6.50.
							itemRecord.getField("TAX").setNumber(
									new BigDecimal(itemRecord.getField("VAL").getDouble()
											/ (1 + itemRecord.getField("TAX_RATE").getDouble())
											* itemRecord.getField("TAX_RATE").getDouble())
											.setScale(2, 4));
							itemRecord.getField("MKV").setNumber(
									new BigDecimal(itemRecord.getField("MK_UNIT_PRICE")
											.getDouble()
											* itemRecord.getField("QTY").getDouble())
											.setScale(2, 4));
							itemRecord.post();
						}
					}

					// The second delivery note's header starts as a full copy of the main header
					// and is then redirected. It is issued by the other party from its warehouse
					// and received by the session owner into the event's delivery warehouse, with
					// the earlier document's transit unit.
					Record receiptHeaderRecord = rsa[0].append();

					receiptHeaderRecord.copyFrom(destHeaderRecord, null);
					// The location check mirrors the main header but compares the other party's
					// warehouse id with its unit id, and reads that warehouse's delivery location.
					if (refWarehId.compareTo(refVenderId) == 0) {
						receiptHeaderRecord.getField("LOC_ADOPTED").setString("F");
					} else {
						statement
								.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
						statement.setBigDecimal("WAREH_ID", refWarehId);

						ResultSet rs = statement.executeQuery();

						if (rs.next()) {
							receiptHeaderRecord.getField("LOC_ADOPTED").setString(
									rs.getString("LOC_ADOPTED"));
							receiptHeaderRecord.getField("LOC_ID").setNumber(
									rs.getBigDecimal("DELIV_LOC_ID"));
						}
					}
					receiptHeaderRecord.getField("UNIT_ID").setNumber(refVenderId);
					receiptHeaderRecord.getField("WAREH_ID").setNumber(refWarehId);
					receiptHeaderRecord.getField("RCV_UNIT_ID")
							.setNumber(ownerId);
					receiptHeaderRecord.getField("RCV_WAREH_ID").setNumber(
							ownWarehId);
					receiptHeaderRecord.getField("TRAN_UNIT_ID").setNumber(
							tranUnitId);
					// Only SLC, SLO and PRC set hasPreDoc, so only they reach this block. The
					// modes follow the matching document's own IS_CMS, not the source document's.
					if ((docType.equals("SLC")) || (docType.equals("SLO"))) {
						receiptHeaderRecord.getField("DELIV_MODE")
								.setString((isCms) ? "CMSL" : "SELL");
						receiptHeaderRecord.getField("FSCL_DELIV_MODE").setString(
								(isCms) ? "TRAN" : "SELL");
					} else if (docType.equals("PRC")) {
						receiptHeaderRecord.getField("DELIV_MODE").setString(
								(isCms) ? "CDPR" : "PURT");
						receiptHeaderRecord.getField("FSCL_DELIV_MODE").setString(
								(isCms) ? "TRAN" : "PURT");
					}
					receiptHeaderRecord.post();

					VariantHolder structureHolder_ = new VariantHolder();

					structureHolder.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet() };

					// The receipt header also starts from the main delivery header. It is then set
					// to the owner and event warehouse as receiver, with the other party and its
					// warehouse as deliverer.
					GoodsReceiptNoteHome grnHome = WaiterFactory
							.getWaiter(GoodsReceiptNoteHome.class);

					// The receipt layout is requested into its own holder, and rsa_ is the array
					// that holder returns.
					if (!grnHome.getStructure(structureHolder_, error)) {
						throw new Exception(error.value);
					}

					RecordSet[] rsa_ = (RecordSet[])structureHolder_.value;
					// The receipt location comes from the owner warehouse's RCV_LOC_ID, unless the
					// warehouse id equals the owner id, in which case LOC_ADOPTED is "F".
					Record headerRecord_ = rsa_[0].append();

					headerRecord_.copyFrom(destHeaderRecord, null);
					if (ownWarehId.compareTo(ownerId) == 0) {
						headerRecord_.getField("LOC_ADOPTED").setString("F");
					} else {
						statement
								.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
						statement.setBigDecimal("WAREH_ID", ownWarehId);

						ResultSet rs = statement.executeQuery();

						if (rs.next()) {
							headerRecord_.getField("LOC_ADOPTED").setString(
									rs.getString("LOC_ADOPTED"));
							headerRecord_.getField("LOC_ID").setNumber(
									rs.getBigDecimal("RCV_LOC_ID"));
						}
					}
					headerRecord_.getField("UNIT_ID").setNumber(ownerId);
					headerRecord_.getField("WAREH_ID").setNumber(ownWarehId);
					headerRecord_.getField("DELIV_UNIT_ID").setNumber(refVenderId);
					headerRecord_.getField("DELIV_WAREH_ID").setNumber(refWarehId);
					headerRecord_.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
					headerRecord_.getField("ACPT_REQD").setString("F");
					headerRecord_.getField("PA_REQD").setString("F");
					// Receive modes pair with the delivery modes. SLC and SLO get "CDPU" or
					// "PURC", and PRC gets "CMSR" or "SLRT"; FSCL_RCV_MODE is "TRAN" for CMS
					// documents.
					if ((docType.equals("SLC")) || (docType.equals("SLO"))) {
						headerRecord_.getField("RCV_MODE").setString(
								(isCms) ? "CDPU" : "PURC");
						headerRecord_.getField("FSCL_RCV_MODE").setString(
								(isCms) ? "TRAN" : "PURC");
					} else if (docType.equals("PRC")) {
						headerRecord_.getField("RCV_MODE").setString(
								(isCms) ? "CMSR" : "SLRT");
						headerRecord_.getField("FSCL_RCV_MODE").setString(
								(isCms) ? "TRAN" : "SLRT");
					}
					headerRecord_.post();
					// Index 0 is skipped because the receipt header was built above. Slots 1 to 3
					// copy every line, box and extra row of the second set into the receipt, so
					// both notes carry the same repriced quantities.
					for (int i = 1; i < rsa.length; i++) {
						for (int j = 0; j < rsa[i].recordCount(); j++) {
							Record record = rsa_[i].append();

							record.copyFrom(rsa[i].getRecord(j), null);
							record.post();
						}
					}

					// For PRC, the matching document's key is appended to the remarks of both the
					// second delivery note and the receipt. Remarks R with unit 1001 and number
					// P0005 become R{1001;PRC;P0005}. This happens before both conversions to
					// delta form below, so the text is included.
					if (docType.equals("PRC")) {
						BigDecimal refUnitId = (BigDecimal)preDocKey[0];
						String refDocNum = (String)preDocKey[1];

						remarks = (new StringBuilder(String.valueOf(remarks)))
								.append("{").append(refUnitId.toString()).append(";")
								.append("PRC").append(";").append(refDocNum)
								.append("}").toString();
						rsa[0].getRecord(0).getField("REMARKS")
								.setString(remarks);
						rsa_[0].getRecord(0).getField("REMARKS")
								.setString(remarks);
					}

					DeltaRecordSet[] grn_ = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(rsa_[0],
							grn_[0]);
					RecordSetHelper.saveToDeltaRecordSet(rsa_[1],
							grn_[1]);
					RecordSetHelper.saveToDeltaRecordSet(rsa_[2],
							grn_[2]);
					RecordSetHelper.saveToDeltaRecordSet(rsa_[3],
							grn_[3]);
					key_ = new VariantHolder();
					// The receipt is added, confirmed and received before the second delivery note
					// is added. key_ is replaced each time so a later call never acts on an
					// earlier note's key.
					if (!grnHome.add(null, grn_, key_, null, error)) {
						throw new Exception(error.value);
					}
					if (!grnHome.confirm(key_.value, null, error)) {
						throw new Exception(error.value);
					}
					if (!grnHome.receive(key_.value, null, error)) {
						throw new Exception(error.value);
					}

					// The second set, with its header built and its lines repriced, is converted
					// to delta form for the other party's delivery note.
					DeltaRecordSet[] gdn_1 = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(rsa[0],
							gdn_1[0]);
					RecordSetHelper.saveToDeltaRecordSet(rsa[1],
							gdn_1[1]);
					RecordSetHelper.saveToDeltaRecordSet(rsa[2],
							gdn_1[2]);
					RecordSetHelper.saveToDeltaRecordSet(rsa[3],
							gdn_1[3]);
					key_ = new VariantHolder();
					// The second delivery note is issued by the other party, so OWNER_ID is
					// switched to that party for add, confirm and deliver. The finally block puts
					// the owner back even when one of those calls fails.
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", refVenderId);
					try {
						if (!gdnHome.add(null, gdn_1, key_, null, error)) {
							throw new Exception(error.value);
						}
						if (!gdnHome.confirm(key_.value, null, error)) {
							throw new Exception(error.value);
						}
						if (!gdnHome.deliver(key_.value, null, error)) {
							throw new Exception(error.value);
						}
					} finally {
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", ownerId);
					}
				}
				// Settlement "AD" posts a stock adjustment for the same differences. With an
				// earlier document it is made against the other party's warehouse, with OWNER_ID
				// switched to that party; otherwise it is made against the event's delivery
				// warehouse.
				if (tdfStlMthd.equals("AD")) {
					BigDecimal warehId;

					if (hasPreDoc) {
						warehId = refWarehId;
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", refVenderId);
					} else {
						warehId = ownWarehId;
					}

					VariantHolder structureHolder_ = new VariantHolder();

					structureHolder_.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet() };

					StockAdjustmentNoteHome sadHome = WaiterFactory
							.getWaiter(StockAdjustmentNoteHome.class);

					if (!sadHome.getStructure(structureHolder_, error)) {
						throw new Exception(error.value);
					}

					RecordSet sadHeaderRS = ((RecordSet[])structureHolder_.value)[0];
					RecordSet sadItemRS = ((RecordSet[])structureHolder_.value)[1];
					RecordSet sadBoxRS = ((RecordSet[])structureHolder_.value)[2];
					RecordSet sadExtraRS = ((RecordSet[])structureHolder_.value)[3];
					Record sadHeaderRecord = sadHeaderRS.append();

					// The copy map lists unit, fiscal unit, dates, progress and status flags as
					// null entries for the header copy. The warehouse, its fiscal unit and its
					// LOC_ADOPTED are then set from the chosen warehouse.
					copyMap.clear();
					copyMap.put("UNIT_ID", null);
					copyMap.put("FSCL_UNIT_ID", null);
					copyMap.put("DOC_DATE", null);
					copyMap.put("FSCL_DATE", null);
					copyMap.put("PROGRESS", null);
					copyMap.put("EFFECTIVE", null);
					copyMap.put("SUSPENDED", null);
					copyMap.put("CANCELLED", null);

					sadHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
					sadHeaderRecord.getField("WAREH_ID").setNumber(warehId);

					WarehouseHome warehouseHome = WaiterFactory
							.getWaiter(WarehouseHome.class);
					VariantHolder warehouseRS = new VariantHolder();

					warehouseRS.value = new RecordSet();
					// Reading the warehouse must succeed and return a row; its FSCL_UNIT_ID and
					// LOC_ADOPTED become the adjustment's values.
					if (!warehouseHome.get(warehId, warehouseRS, error)) {
						throw new Exception(error.value);
					}

					Record warehouseRecord = ((RecordSet)warehouseRS.value)
							.getRecord(0);

					sadHeaderRecord.getField("FSCL_UNIT_ID").setNumber(
							warehouseRecord.getField("FSCL_UNIT_ID").getNumber());
					sadHeaderRecord.getField("LOC_ADOPTED").setString(
							warehouseRecord.getField("LOC_ADOPTED").getString());
					// SAD_TYPE is "OTH", and the remarks are the same text as on the delivery
					// note.
					sadHeaderRecord.getField("SAD_TYPE").setString("OTH");
					sadHeaderRecord.getField("REMARKS").setString(remarks);
					copyMap.clear();
					copyMap.put("UNIT_ID", null);
					// Adjustment lines use the same received-minus-delivered difference as the
					// delivery note, so RCV 8 and DELIV 10 adjust by -2. Zero differences are
					// skipped, and only UNIT_ID is listed in the copy map.
					for (int i = 0; i < itemRS.recordCount(); i++) {
						double qty = itemRS.getRecord(i).getField("RCV_QTY")
								.getDouble()
								- itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destItemRecord = sadItemRS.append();

							destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
							destItemRecord.getField("QTY").setNumber(
									BigDecimal.valueOf(qty));
							// When locations are adopted, each line gets the LOC_ID of the first
							// record LocationHome.list returns for the warehouse, listed again for
							// every line. Otherwise LOC_ID is Global.UNKNOWN_ID.
							if (sadHeaderRecord.getField("LOC_ADOPTED").getString()
									.equals("T")) {
								LocationHome locationHome = WaiterFactory
										.getWaiter(LocationHome.class);
								VariantHolder locationRS = new VariantHolder();

								locationRS.value = new RecordSet();
								if (!locationHome.list(warehId, null, locationRS,
										error)) {
									throw new Exception(error.value);
								}

								Record locationRecord = ((RecordSet)locationRS.value)
										.getRecord(0);

								destItemRecord.getField("LOC_ID").setNumber(
										locationRecord.getField("LOC_ID").getNumber());
							} else {
								destItemRecord.getField("LOC_ID").setNumber(
										Global.UNKNOWN_ID);
							}
							destItemRecord.post();
						}
					}
					copyMap.clear();
					copyMap.put("UNIT_ID", null);
					// Boxes get the same received-minus-delivered difference and the same location
					// rule, with LINE_NUM set to the source index plus one.
					for (int i = 0; i < boxRS.recordCount(); i++) {
						double qty = boxRS.getRecord(i).getField("RCV_BOX")
								.getDouble()
								- boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

						if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
							Record destBoxRecord = sadBoxRS.append();

							destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
							destBoxRecord.getField("BOX")
									.setNumber(BigDecimal.valueOf(qty));
							destBoxRecord.getField("LINE_NUM").setNumber(
									new BigDecimal(i + 1));
							if (sadHeaderRecord.getField("LOC_ADOPTED").getString()
									.equals("T")) {
								LocationHome locationHome = WaiterFactory
										.getWaiter(LocationHome.class);
								VariantHolder locationRS = new VariantHolder();

								locationRS.value = new RecordSet();
								if (!locationHome.list(warehId, null, locationRS,
										error)) {
									throw new Exception(error.value);
								}

								Record locationRecord = ((RecordSet)locationRS.value)
										.getRecord(0);

								destBoxRecord.getField("LOC_ID").setNumber(
										locationRecord.getField("LOC_ID").getNumber());
							} else {
								destBoxRecord.getField("LOC_ID").setNumber(
										Global.UNKNOWN_ID);
							}
							destBoxRecord.post();
						}
					}
					// STK_FORM is ASSORTED when any box row was written and BULK otherwise, which
					// is why it is set after both loops.
					sadHeaderRecord
							.getField("STK_FORM")
							.setString(
									(sadBoxRS.recordCount() > 0) ? StockForm.ASSORTED
											: StockForm.BULK);
					sadHeaderRecord.post();

					DeltaRecordSet[] sad_ = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(sadHeaderRS,
							sad_[0]);
					RecordSetHelper.saveToDeltaRecordSet(sadItemRS,
							sad_[1]);
					RecordSetHelper.saveToDeltaRecordSet(sadBoxRS,
							sad_[2]);
					RecordSetHelper.saveToDeltaRecordSet(sadExtraRS,
							sad_[3]);

					VariantHolder option_ = new VariantHolder();
					VariantHolder sadKey = new VariantHolder();

					// The adjustment goes through add, confirm, check and post in that order on
					// the returned key; the first false throws.
					if (!sadHome.add(null, sad_, sadKey, option_, error)) {
						throw new Exception(error.value);
					}
					if (!sadHome.confirm(sadKey.value, null, error)) {
						throw new Exception(error.value);
					}
					if (!sadHome.check(sadKey.value, null, error)) {
						throw new Exception(error.value);
					}
					if (!sadHome.post(sadKey.value, null, error)) {
						throw new Exception(error.value);
					}
					// OWNER_ID is put back only on the path that switched it.
					if (hasPreDoc) {
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", ownerId);
					}
				}
				// Unless the method is "MA", the event is closed through the home from
				// WaiterFactory. Close needs the event at "PR" with RSP_UNIT 'D', which the first
				// UPDATE of this method set on the same transaction. result receives the closed
				// event when it is non-null.
				if ((!tdfStlMthd.equals("MA"))
						&& (!WaiterFactory
								.getWaiter(DelivererTdfEventHome.class).close(key,
								result, error))) {
					throw new Exception(error.value);
				}
			}
			finally {
				if (!hasPasskey)
					modPaHome.revokePasskey();
			}
			statement.close();
			return true;
		} catch (Exception e) {
			// Any failure ends here, including a false from a home call that was turned into an
			// Exception. The message goes into error, the transaction is marked for rollback and
			// false is returned. The status change and all notes were made on that transaction.
			ExceptionFormat.format(e, error);

			TxUnit.setRollback();

			return false;
		}
	}

	// Checks whether a deliverer difference event exists for the given unit
	// and document, and loads its details into the record set when one is
	// requested.
	public boolean get(Object keyFields, VariantHolder<Object> dataFields,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The key is the same three-part Object[] as in process.
			Object[] keyFieldsArray = (Object[]) keyFields;
			BigDecimal delivUnitId = (BigDecimal) keyFieldsArray[0];
			String delivDocType = (String) keyFieldsArray[1];
			String delivDocNum = (String) keyFieldsArray[2];

			// A holder with no value gets a new TransientRecordSet, so a caller can pass an empty
			// holder and read the loaded rows from it. A null holder turns the call into an
			// existence check.
			if (dataFields != null && dataFields.value == null) {
				dataFields.value = new TransientRecordSet();
			}

			RecordSet dataSet = dataFields != null ? (RecordSet) dataFields.value
					: null;

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			// SELECT_SQL ends with a space, so the WHERE clause is appended directly. The filter
			// uses only the key columns, with no progress or responsibility condition.
			namedStatement.prepare(SELECT_SQL
					+ "WHERE A.DELIV_UNIT_ID = :DELIV_UNIT_ID AND "
					+ "A.DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND "
					+ "A.DELIV_DOC_NUM = :DELIV_DOC_NUM ");
			namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
			namedStatement.setString("DELIV_DOC_NUM", delivDocNum);

			ResultSet resultSet = namedStatement.executeQuery();

			boolean found;

			// With a record set, found means at least one row was loaded. Without one, only a
			// single next is tried.
			if (dataSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, dataSet);

				found = dataSet.recordCount() > 0;
			} else {
				found = resultSet.next();
				resultSet.close();
			}

			namedStatement.close();

			if (!found) {
				// On a miss the message names the event caption and the document number; the
				// caller also gets false. message must be non-null here.
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("TRAN_DIFF_EVT"),
						delivDocNum);
			}

			return found;
		} catch (Exception e) {
			// Unlike the other methods, failures here are thrown as RemoteException rather than
			// written into message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists events for the session owner. It needs the DELIVERER_TDF_EVENT_VIEW privilege, keeps
	 * only events whose delivery warehouse belongs to that owner, and lets ProvideHelper add the
	 * caller's condition. result.value must already hold a RecordSet, because none is created
	 * here.
	 */
	public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			// validate is called with a null first argument, the privilege name and
			// Global.UNKNOWN_ID. A false return leaves the reason in message, which the thrown
			// Exception carries to the catch.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
			BigDecimal currentUnitId = (BigDecimal)
			 WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			RecordSet result1 = (RecordSet)result.value;
			// Maps the field names a caller may use in condition to the qualified columns of the
			// query, so a filter on DELIV_DOC_NUM becomes A.DELIV_DOC_NUM.
			HashMap fMap = new HashMap();
			fMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
			fMap.put("DELIV_DOC_TYPE", "A.DELIV_DOC_TYPE");
			fMap.put("DELIV_DOC_NUM", "A.DELIV_DOC_NUM");
			fMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			fMap.put("RCV_DOC_TYPE", "A.RCV_DOC_TYPE");
			fMap.put("RCV_DOC_NUM", "A.RCV_DOC_NUM");
			fMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			fMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
			fMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
			fMap.put("DR_DIFF_JGD", "A.DR_DIFF_JGD");
			fMap.put("RSP_UNIT", "A.RSP_UNIT");
			fMap.put("PROGRESS", "A.PROGRESS");
			fMap.put("JOIN_TIME", "A.JOIN_TIME");
			fMap.put("DELIV_CHKR_ID", "A.DELIV_CHKR_ID");
			fMap.put("DELIV_CHK_TIME", "A.DELIV_CHK_TIME");
			fMap.put("RCV_CHKR_ID", "A.RCV_CHKR_ID");
			fMap.put("RCV_CHK_TIME", "A.RCV_CHK_TIME");
			fMap.put("HDLR_ID", "A.HDLR_ID");
			fMap.put("HDL_TIME", "A.HDL_TIME");
			fMap.put("CLSR_ID", "A.CLSR_ID");
			fMap.put("CLS_TIME", "A.CLS_TIME");
			fMap.put("REMARKS", "A.REMARKS");
			fMap.put("DELIV_UNIT_NAME", "B.UNIT_NAME");
			fMap.put("DELIV_UNIT_NUM", "C.UNIT_NUM");
			fMap.put("RCV_UNIT_NAME", " D.UNIT_NAME");
			fMap.put("RCV_UNIT_NUM", "E.UNIT_NUM");
			fMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			fMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
			fMap.put("RCV_WAREH_NAME", "H.UNIT_NAME");
			fMap.put("RCV_WAREH_NUM", "I.UNIT_NUM");
			fMap.put("DELIV_CHKR_NAME", "J.FULL_NAME");
			fMap.put("DELIV_CHKR_NUM", "K.PRSNL_NUM");
			fMap.put("RCV_CHKR_NAME", "L.FULL_NAME");
			fMap.put("RCV_CHKR_NUM", "M.PRSNL_NUM");
			fMap.put("HDLR_NAME", "N.FULL_NAME");
			fMap.put("HDLR_NUM", "O.PRSNL_NUM");
			fMap.put("CLSR_NAME", "P.FULL_NAME");
			fMap.put("CLSR_NUM", "Q.PRSNL_NUM");
			fMap.put("DOC_DATE", "R.DOC_DATE");
            
			// Same select and joins as SELECT_SQL, built piece by piece. The two have to be
			// changed together when a column or join changes.
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT A.DELIV_UNIT_ID, A.DELIV_DOC_TYPE, A.DELIV_DOC_NUM, A.RCV_UNIT_ID, A.RCV_DOC_TYPE, A.RCV_DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, A.DR_DIFF_JGD, A.RSP_UNIT, A.TDF_STL_MTHD, A.PROGRESS, A.JOIN_TIME, A.DELIV_CHKR_ID, A.DELIV_CHK_TIME, A.RCV_CHKR_ID, A.RCV_CHK_TIME, A.HDLR_ID, A.HDL_TIME, A.CLSR_ID, A.CLS_TIME, A.REMARKS, B.UNIT_NAME AS DELIV_UNIT_NAME, C.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, E.UNIT_NUM AS RCV_UNIT_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS RCV_WAREH_NAME, I.UNIT_NUM AS RCV_WAREH_NUM, J.FULL_NAME AS DELIV_CHKR_NAME, K.PRSNL_NUM AS DELIV_CHKR_NUM, L.FULL_NAME AS RCV_CHKR_NAME, M.PRSNL_NUM AS RCV_CHKR_NUM, N.FULL_NAME AS HDLR_NAME, O.PRSNL_NUM AS HDLR_NUM, P.FULL_NAME AS CLSR_NAME, Q.PRSNL_NUM AS CLSR_NUM, Z.OWNER_ID FROM $@ACCESS@((((((((((((((((($");
			sql.append("(SELECT DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, RSP_UNIT, $IIF$(RSP_UNIT ='D', DELIV_UNIT_ID, RCV_UNIT_ID) AS UNIT_ID, TDF_STL_MTHD, PROGRESS, JOIN_TIME, DELIV_CHKR_ID, DELIV_CHK_TIME, RCV_CHKR_ID, RCV_CHK_TIME, HDLR_ID, HDL_TIME, CLSR_ID, CLS_TIME, REMARKS FROM TRAN_DIFF_EVT");
			sql.append(") A");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT B ON (B.UNIT_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT_OWNER C ON (C.UNIT_ID = A.DELIV_UNIT_ID AND C.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT D ON (D.UNIT_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT_OWNER E ON (E.UNIT_ID = A.RCV_UNIT_ID AND E.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT_OWNER G ON (G.UNIT_ID = A.DELIV_WAREH_ID AND G.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("WAREH Z ON (Z.WAREH_ID = A.DELIV_WAREH_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_UNIT_OWNER I ON (I.UNIT_ID = A.RCV_WAREH_ID AND I.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL J ON (J.PRSNL_ID = A.DELIV_CHKR_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL_OWNER K ON (K.PRSNL_ID = A.DELIV_CHKR_ID AND K.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL L ON (L.PRSNL_ID = A.RCV_CHKR_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL_OWNER M ON (M.PRSNL_ID = A.RCV_CHKR_ID AND M.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL N ON (N.PRSNL_ID = A.HDLR_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL_OWNER O ON (O.PRSNL_ID = A.HDLR_ID AND O.OWNER_ID = A.UNIT_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL P ON (P.PRSNL_ID = A.CLSR_ID)$@ACCESS@)$");
			sql.append(" LEFT OUTER JOIN ");
			sql.append("SYS_PRSNL_OWNER Q ON (Q.PRSNL_ID = A.CLSR_ID AND Q.OWNER_ID = A.UNIT_ID)$@ACCESS@)$");
			sql.append(" ");
            
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String select = sql.toString();
			// The owner id is written into the text rather than bound, so OWNER_ID 1001 yields the
			// condition Z.OWNER_ID = 1001. Z is the WAREH row of the delivery warehouse.
			StringBuffer where = new StringBuffer();
			where.append("Z.OWNER_ID = ");
			where.append(currentUnitId);
			where.append(" ");
			String groupBy = "";
			String order = "";
			String keyOrder = "A.DELIV_DOC_NUM";
			// composeSql combines the select text, the owner condition, the caller's condition
			// translated through fMap, and ordering with A.DELIV_DOC_NUM as key order, and
			// prepares the result on the statement.
			ProvideHelper.composeSql(namedStatement, select, where.toString(), groupBy, order, keyOrder, condition, fMap);
			java.sql.ResultSet rs = namedStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, result1);
			namedStatement.close();
			return true;
		} catch (Exception e) {
			// Errors go into message and false is returned. No rollback is requested because the
			// method only reads.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Records the judgement on a pending event. It needs DELIVERER_TDF_EVENT_JUDGE, moves PROGRESS
	 * from "PG" to "JD", and stores RSP_UNIT and REMARKS from the HashMap passed as param.
	 */
	public boolean judge(Object key, Object param, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_JUDGE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
			BigDecimal delivUnitId = (BigDecimal)((Object[])key)[0];
			String delivDocType = (String)((Object[])key)[1];
			String delivDocNum = (String)((Object[])key)[2];
			HashMap fields = (HashMap)param;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Only rows still at "PG" whose DR_DIFF_JGD is null or 'D' are updated. Any other
			// event gives zero rows and the exception below.
			ns.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, RSP_UNIT = :RSP_UNIT, REMARKS = :REMARKS WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
			ns.setString("NEW_PROGRESS", "JD");
			ns.setString("RSP_UNIT", (String)fields.get("RSP_UNIT"));
			ns.setString("REMARKS", (String)fields.get("REMARKS"));
			ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			ns.setString("DELIV_DOC_TYPE", delivDocType);
			ns.setString("DELIV_DOC_NUM", delivDocNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("DR_DIFF_JGD", "D");
			if (ns.executeUpdate() == 0) {
				throw new Exception("judge fail！");
			} else {
				ns.close();
				// With a result holder, the event is reloaded through the home so the caller sees
				// the stored values. That get returns false if the row cannot be read.
				return result == null ? true : WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(key, result, message);
			}
		} catch (Exception exp) {
			ExceptionFormat.format(exp, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes judge. It needs DELIVERER_TDF_EVENT_UNJUDGE and moves "JD" back to "PG" under the
	 * same DR_DIFF_JGD condition.
	 */
	public boolean unjudge(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_UNJUDGE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
			BigDecimal delivUnitId = (BigDecimal)((Object[])key)[0];
			String delivDocType = (String)((Object[])key)[1];
			String delivDocNum = (String)((Object[])key)[2];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, RSP_UNIT = :RSP_UNIT, REMARKS = :REMARKS WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
			// RSP_UNIT and REMARKS are set to null, clearing what judge stored.
			ns.setString("NEW_PROGRESS", "PG");
			ns.setString("RSP_UNIT", null);
			ns.setString("REMARKS", null);
			ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			ns.setString("DELIV_DOC_TYPE", delivDocType);
			ns.setString("DELIV_DOC_NUM", delivDocNum);
			ns.setString("PROGRESS", "JD");
			ns.setString("DR_DIFF_JGD", "D");
			if (ns.executeUpdate() == 0) {
				throw new Exception("unjudge fail！");
			} else {
				ns.close();
				return result == null ? true : WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(key, result, message);
			}
		} catch (Exception exp) {
			ExceptionFormat.format(exp, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deliverer's check. It needs DELIVERER_TDF_EVENT_CHECK, records USER_ID and the current time
	 * as DELIV_CHKR_ID and DELIV_CHK_TIME, and picks the next progress from the state read first.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_CHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
			BigDecimal delivUnitId = (BigDecimal)((Object[])key)[0];
			String delivDocType = (String)((Object[])key)[1];
			String delivDocNum = (String)((Object[])key)[2];
			BigDecimal delivChkrId = (BigDecimal)
			 WaiterFactory.getSession().getContext().getTopic("USER_ID");
			Date delivChkTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			String progress;
			String mapFld = progress = "";
			Object item = null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The state is read first only to choose the new progress. The UPDATE still repeats
			// the allowed states, so a change between the two statements leaves the row alone and
			// raises the error.
			ns.prepare("SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM ");
			ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			ns.setString("DELIV_DOC_TYPE", delivDocType);
			ns.setString("DELIV_DOC_NUM", delivDocNum);
			java.sql.ResultSet rs = ns.executeQuery();
			if (!rs.next()) {
				throw new IllogicException("The result is not found！");
			} else {
				progress = rs.getString("PROGRESS");
				String drDiffJgd = rs.getString("DR_DIFF_JGD");
				rs.close();
				ns.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS," + "DELIV_CHKR_ID = :DELIV_CHKR_ID, "+ 
								"DELIV_CHK_TIME = :DELIV_CHK_TIME " +
								"WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM "
								+ "AND ((PROGRESS = :PROGRESS_JUDGED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR PROGRESS = :PROGRESS_RECEIVER_CHECKED)");
				// From "JD" the event goes to "DK" when DR_DIFF_JGD is null and to "CK" when it is
				// 'D'; from "RK" it goes to "CK". Any other state also yields "CK" here, but then
				// the WHERE clause matches no row and nothing is updated.
				ns.setString("NEW_PROGRESS", progress.equals("JD") ? (drDiffJgd == null ? "DK" : "CK") : "CK");
				ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
				ns.setString("DELIV_DOC_TYPE", delivDocType);
				ns.setString("DELIV_DOC_NUM", delivDocNum);
				ns.setString("PROGRESS_JUDGED", "JD");
				ns.setString("DR_DIFF_JGD", "D");
				ns.setString("PROGRESS_RECEIVER_CHECKED", "RK");
				ns.setBigDecimal("DELIV_CHKR_ID", delivChkrId);
				ns.setTimestamp("DELIV_CHK_TIME", new Timestamp(delivChkTime.getTime()));
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), new Object[] {DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), delivDocNum}));
				} else {
					ns.close();
					return result == null ? true : WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(key, result, message);
				}
			}
		} catch (Exception exp) {
			ExceptionFormat.format(exp, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes check. It needs DELIVERER_TDF_EVENT_UNCHECK, clears the deliverer checker and check
	 * time, and restores the earlier progress.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_UNCHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
            
			BigDecimal delivUnitId = (BigDecimal)((Object[])key)[0];
			String delivDocType = (String)((Object[])key)[1];
			String delivDocNum = (String)((Object[])key)[2];
			String calleeOrderClause;
			String progress = calleeOrderClause = "";
			Object condition = null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM ");
			ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
			ns.setString("DELIV_DOC_TYPE", delivDocType);
			ns.setString("DELIV_DOC_NUM", delivDocNum);
			java.sql.ResultSet rs = ns.executeQuery();
			if (!rs.next()) {
				throw new IllogicException("The result is not found！");
			} else {
				progress = rs.getString("PROGRESS");
				String drDiffJgd = rs.getString("DR_DIFF_JGD");
				rs.close();
				ns.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, " + 
								 "DELIV_CHKR_ID = :DELIV_CHKR_ID, " +
								 "DELIV_CHK_TIME = :DELIV_CHK_TIME " +                                 
								 "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM " + 
								 "AND ((PROGRESS = :PROGRESS_CHECKED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR PROGRESS = :PROGRESS_DELIVERER_CHECKED)");
				// Reverses check: if the row is at CK, it goes back to RK when DR_DIFF_JGD is null
				// and to JD otherwise; a row at DK (checked by the deliverer only) goes back to
				// JD. The UPDATE repeats the state test, so a row that moved since the SELECT is
				// left unchanged and the zero-row branch raises the error.
				ns.setString("NEW_PROGRESS", progress.equals("CK") ? (drDiffJgd == null ? "RK" : "JD") : "JD");
				ns.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
				ns.setString("DELIV_DOC_TYPE", delivDocType);
				ns.setString("DELIV_DOC_NUM", delivDocNum);
				ns.setString("PROGRESS_CHECKED", "CK");
				ns.setString("DR_DIFF_JGD", "D");
				ns.setString("PROGRESS_DELIVERER_CHECKED", "DK");
				// Checker and time are cleared in the same statement as the state change, so a row
				// back at "JD" or "RK" shows no deliverer check.
				ns.setBigDecimal("DELIV_CHKR_ID", null);
				ns.setTimestamp("DELIV_CHK_TIME", null);
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[] {DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), delivDocNum}));
				} else {
					ns.close();
					return result == null ? true : WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(key, result, message);
				}
			}
		} catch (Exception exp) {
			ExceptionFormat.format(exp, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 反处理交易差异事件。
	 * 
	 * @param key 键值：交易差异事件所属单位、单据类型、单据编号
	 * @param result 返回反处理后的交易差异事件，为null时不返回
	 * @param errors 错误信息
	 * @return true：处理成功； false：处理失败
	 * @exception 本方法不抛出异常，而是将异常信息存放于errors中。为方便描述，使用“抛出异常”指代上述操作。
	 *            当交易差异事件不是已处理状态时，抛出IllogicException。
	 */
	public boolean reverseProcess(Object key, VariantHolder<Object> result,
			VariantHolder<String> errors) {
		try {
			// Works only on an event at "PR" with RSP_UNIT 'D'. It returns the event to "CK" and
			// then posts notes for the opposite differences, in the REVERSING environment and
			// under a passkey.
			Object[] keys = (Object[]) key;
			BigDecimal unitID = (BigDecimal) keys[0];
			String docType = (String) keys[1];
			String docNum = (String) keys[2];

			// Uses the same bundle pattern as process but passes only the code description and the
			// document number.
			String remarks = MessageFormat.format(bundle.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"), WaiterFactory
					.getWaiter(SysCodeHome.class).getCodeDescription("DOC_TYPE", docType), docNum);
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			String STLMthd = "";
			BigDecimal waReID = null;
            
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// Reads the settlement method and delivery warehouse before the update clears the
			// method; both drive the rebuild below.
			namedStatement.prepare("SELECT TDF_STL_MTHD, DELIV_WAREH_ID FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE "
					+ "AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
			namedStatement.setBigDecimal("DELIV_UNIT_ID", unitID);
			namedStatement.setString("DELIV_DOC_TYPE", docType);
			namedStatement.setString("DELIV_DOC_NUM", docNum);
			namedStatement.setString("PROGRESS_PROCESSED", "PR");
			namedStatement.setString("RSP_UNIT", "D");
			ResultSet resultSet = namedStatement.executeQuery();
			if (resultSet.next()) {
				STLMthd = resultSet.getString("TDF_STL_MTHD");
				waReID = resultSet.getBigDecimal("DELIV_WAREH_ID");
			} else {
				throw new IllogicException("The result is not found！");
			}
			resultSet.close();
            
			// The event returns to "CK" with settlement method, handler and handling time cleared.
			// Repeating "PR" and 'D' in the WHERE clause makes a concurrent reversal find no row.
			namedStatement.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, TDF_STL_MTHD = :TDF_STL_MTHD, HDLR_ID = :HDLR_ID, "
					+ "HDL_TIME = :HDL_TIME  WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE "
					+ "AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS_PROCESSED AND RSP_UNIT = :RSP_UNIT");
			namedStatement.setString("NEW_PROGRESS", "CK");
			namedStatement.setString("TDF_STL_MTHD", null);
			namedStatement.setBigDecimal("HDLR_ID", null);
			namedStatement.setTimestamp("HDL_TIME", null);
			namedStatement.setBigDecimal("DELIV_UNIT_ID", unitID);
			namedStatement.setString("DELIV_DOC_TYPE", docType);
			namedStatement.setString("DELIV_DOC_NUM", docNum);
			namedStatement.setString("PROGRESS_PROCESSED", "PR");
			namedStatement.setString("RSP_UNIT", "D");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNPROCESSED"), DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), docNum));
			}
            
			/**
			 * 重新生成交易差异事件所指向的单据。
			 */
			String envName = "REVERSING";
			// The previous REVERSING value is kept so the finally block can restore it, or remove
			// the entry if there was none. During the rebuild the value is "T".
			String env = (String) WaiterFactory.getEnv(envName);
			boolean hashPasskey = sysUserPa.hasPasskey();
			try {
				//设置反处理环境
				BigDecimal _ownerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				WaiterFactory.registerEnv(envName, "T");
				sysUserPa.grantPasskey();
                
				HashMap<String, String> fieldMap = new HashMap<String, String>();
				Object[] keys1 = new Object[] {unitID, docNum};
				// The source document is read again with the two-part key, as in process.
				EntityMonoReadable entityWaiter = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(docType)));
				VariantHolder orig = new VariantHolder();
				orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
				if (!entityWaiter.get(keys1, orig, errors))
					throw new Exception(errors.value);
				RecordSet rsHead = ((RecordSet[]) orig.value)[0];
				RecordSet rsLine = ((RecordSet[]) orig.value)[1];
				RecordSet rsBatc = ((RecordSet[]) orig.value)[2];
				boolean hasTransit = false;	// 是否涉及在途库
				BigDecimal TRANUnitID = null;	// 在途单位编号
				BigDecimal TRANWarehID = null;	// 在途库编号
				BigDecimal TRANUnitID2 = null;	// 来源方发货单在途单位编号
				Object[] keys2 = null;
	            
				//获取来源方发货单在途单位
				if (docType.equals("SLC")) {
					// SLC, SLO and PRC look up the earlier document with the same queries as
					// process. hasTransit plays the part of hasPreDoc, TRANUnitID and TRANWarehID
					// are the other party and its warehouse, TRANUnitID2 is its transit unit, and
					// keys2 is the matching document's key.
					String saleNum = rsHead.getRecord(0).getField("ST_PSC_NUM").getString();
					if (saleNum != null && saleNum.trim().length() > 0) {
						hasTransit = true;
						namedStatement.prepare("SELECT P.VENDER_ID, P.VDR_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLC_NUM FROM (PSC P INNER JOIN SLC S ON (P.PSC_NUM = S.PSC_NUM)) "
								+ "WHERE P.PSC_NUM = :DOC_NUM");
						namedStatement.setString("DOC_NUM", saleNum);
						resultSet = namedStatement.executeQuery();
						BigDecimal _TRANUnitID = null;
						String _docNum = null;
						if(resultSet.next()) {
							TRANUnitID = resultSet.getBigDecimal("VENDER_ID");
							TRANWarehID = resultSet.getBigDecimal("VDR_WAREH_ID");
							TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
							_TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
							_docNum = resultSet.getString("SLC_NUM");
							keys2 = new Object[] {_TRANUnitID, _docNum};                            
						}
						resultSet.close();

						// Same STB fallback as in process: the newest effective row with DR_TYPE
						// 'D' for the matching document.
						if (TRANWarehID == null) {                  
							namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
									+ "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
							namedStatement.setString("SRC_DOC_TYPE", "SLC");
							namedStatement.setString("SRC_DOC_NUM", _docNum);
							namedStatement.setString("DR_TYPE", "D");
							namedStatement.setString("EFFECTIVE", "T");
							resultSet = namedStatement.executeQuery();
							if (resultSet.next()) {
								TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
							}
							resultSet.close();
						}
					}
				}

				else if (docType.equals("SLO")) {
					String psoNum = rsHead.getRecord(0).getField("ST_PSO_NUM").getString();
					if (psoNum != null && psoNum.trim().length() > 0) {
						hasTransit = true;
						namedStatement
								.prepare("SELECT P.VENDER_ID, O.DELIV_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLO_NUM FROM ((PSO O INNER JOIN PSC P ON (P.PSC_NUM = O.PSC_NUM)) "
										+ " INNER JOIN SLO S ON (O.PSO_NUM = S.PSO_NUM)) WHERE O.PSO_NUM = :DOC_NUM");
						namedStatement.setString("DOC_NUM", psoNum);

						resultSet = namedStatement.executeQuery();
						BigDecimal _TRANUnitID = null;
						String _docNum = null;
						if (resultSet.next()) {
							TRANUnitID = resultSet.getBigDecimal("VENDER_ID");
							TRANWarehID = resultSet.getBigDecimal("DELIV_WAREH_ID");
							TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
							_TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
							_docNum = resultSet.getString("SLO_NUM");
							keys2 = new Object[] {_TRANUnitID, _docNum};
						}
						resultSet.close();

						if (TRANWarehID == null) {                     
							namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
									+ "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
							namedStatement.setString("SRC_DOC_TYPE", "SLO");
							namedStatement.setString("SRC_DOC_NUM", _docNum);
							namedStatement.setString("DR_TYPE", "D");
							namedStatement.setString("EFFECTIVE", "T");
							resultSet = namedStatement.executeQuery();
							if (resultSet.next()) {
								TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
							}
							resultSet.close();
						}
					}
				}
                
				else if (docType.equals("PRC")) {
					String rtcNum = rsHead.getRecord(0).getField("ST_RTC_NUM").getString();
					if (rtcNum != null && rtcNum.trim().length() > 0) {
						hasTransit = true;
						namedStatement.prepare("SELECT P.VENDEE_ID, P.VDE_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.PRC_NUM FROM (RTC P INNER JOIN PRC S ON (P.RTC_NUM = S.RTC_NUM)) "
								+ "WHERE P.RTC_NUM = :DOC_NUM");
						namedStatement.setString("DOC_NUM", rtcNum);
						resultSet = namedStatement.executeQuery();
						BigDecimal _TRANUnitID = null;
						String _docNum = null;
						if (resultSet.next()) {
							TRANUnitID = resultSet.getBigDecimal("VENDEE_ID");
							TRANWarehID = resultSet.getBigDecimal("VDE_WAREH_ID");
							TRANUnitID2 = resultSet.getBigDecimal("TRAN_UNIT_ID");
							_TRANUnitID = resultSet.getBigDecimal("UNIT_ID");
							_docNum = resultSet.getString("PRC_NUM");
							keys2 = new Object[] {_TRANUnitID, _docNum};
						}
						resultSet.close();

						if (TRANWarehID == null) {
							namedStatement.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE "
									+ "AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
							namedStatement.setBigDecimal("SRC_DOC_UNIT_ID", _TRANUnitID);
							namedStatement.setString("SRC_DOC_TYPE", "PRC");
							namedStatement.setString("SRC_DOC_NUM", _docNum);
							namedStatement.setString("DR_TYPE", "D");
							namedStatement.setString("EFFECTIVE", "T");
							resultSet = namedStatement.executeQuery();
							if (resultSet.next()) {
								TRANWarehID = resultSet.getBigDecimal("WAREH_ID");
							}
							resultSet.close();
						}
					}
				}
                
				//生成库调单
				if (STLMthd.equals("AD")) {//在途库存调整
					// For "AD" the reversing adjustment is posted first. With an earlier document
					// it uses the other party's warehouse, with OWNER_ID switched to that party;
					// otherwise it uses the delivery warehouse read above.
					BigDecimal warehID = null;
					if (hasTransit) {//是否涉及在途库
						warehID = TRANWarehID;
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", TRANUnitID);
					} else {
						warehID = waReID;
					}
	                
					orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
					StockAdjustmentNoteHome stockAdjustmentNoteHome = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);
					if (!stockAdjustmentNoteHome.getStructure(orig, errors))
						throw new Exception(errors.value);
					RecordSet rsHead1 = ((RecordSet[]) orig.value)[0];
					RecordSet rsLine1 = ((RecordSet[]) orig.value)[1];
					RecordSet rsBatc1 = ((RecordSet[]) orig.value)[2];
					RecordSet rsExta1 = ((RecordSet[]) orig.value)[3];
					Record record = rsHead1.append();
					fieldMap.clear();
					fieldMap.put("UNIT_ID", null);
					fieldMap.put("FSCL_UNIT_ID", null);
					fieldMap.put("DOC_DATE", null);
					fieldMap.put("FSCL_DATE", null);
					fieldMap.put("PROGRESS", null);
					fieldMap.put("EFFECTIVE", null);
					fieldMap.put("SUSPENDED", null);
					fieldMap.put("CANCELLED", null);
					record.getField("WAREH_ID").setNumber(warehID);
					record.copyFrom(rsHead.getRecord(0), fieldMap);
					WarehouseHome warehouseHome = WaiterFactory.getWaiter(WarehouseHome.class);
					VariantHolder orig2 = new VariantHolder();
					orig2.value = new RecordSet();
					if(!warehouseHome.get(warehID, orig2, errors))
						throw new Exception(errors.value);
					RecordSet rsWareh = (RecordSet) orig2.value;
					Record record2 = rsWareh.getRecord(0);
					record.getField("FSCL_UNIT_ID").setNumber(record2.getField("FSCL_UNIT_ID").getNumber());
					record.getField("LOC_ADOPTED").setString(record2.getField("LOC_ADOPTED").getString());
					record.getField("SAD_TYPE").setString("OTH");
					record.getField("REMARKS").setString(remarks);
					fieldMap.clear();
					fieldMap.put("UNIT_ID", null);
					// Differences are taken the other way round, delivered minus received. A line
					// that process adjusted by -2 (RCV 8, DELIV 10) is adjusted by +2 here.
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record2_1 = rsLine1.append();
							record2_1.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record2_1.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							if(record.getField("LOC_ADOPTED").getString().equals("T")){
								LocationHome locationHome = WaiterFactory.getWaiter(LocationHome.class);
								VariantHolder vh = new VariantHolder();
								vh.value = new RecordSet();
								if(!locationHome.list(warehID, null, vh, errors))
									throw new Exception(errors.value);
								RecordSet rsLocation = (RecordSet) vh.value;
								Record record3_2 = rsLocation.getRecord(0);
								record2_1.getField("LOC_ID").setNumber(record3_2.getField("LOC_ID").getNumber());
							}else {
								record2_1.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
							}
							record2_1.post();
						}
					}
					fieldMap.clear();
					fieldMap.put("UNIT_ID", null);
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record2_1 = rsBatc1.append();
							record2_1.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record2_1.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record2_1.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							if(record.getField("LOC_ADOPTED").getString().equals("T")){
								LocationHome locationHome = WaiterFactory.getWaiter(LocationHome.class);
								VariantHolder vh = new VariantHolder();
								vh.value = new RecordSet();
								if(!locationHome.list(warehID, null, vh, errors))
									throw new Exception(errors.value);
								RecordSet rsLocation = (RecordSet) vh.value;
								Record record3_2 = rsLocation.getRecord(0);
								record2_1.getField("LOC_ID").setNumber(record3_2.getField("LOC_ID").getNumber());
							}else {
								record2_1.getField("LOC_ID").setNumber(Global.UNKNOWN_ID);
							}
							record2_1.post();
						}
					}
	                
					// STK_FORM again depends on whether any box row was written.
					record.getField("STK_FORM").setString((rsBatc1.recordCount() > 0) ? StockForm.ASSORTED : StockForm.BULK);
					record.post();
	                
					DeltaRecordSet[] drs = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
					RecordSetHelper.saveToDeltaRecordSet(rsHead1, drs[0]);
					RecordSetHelper.saveToDeltaRecordSet(rsLine1, drs[1]);
					RecordSetHelper.saveToDeltaRecordSet(rsBatc1, drs[2]);
					RecordSetHelper.saveToDeltaRecordSet(rsExta1, drs[3]);
					VariantHolder orig3 = new VariantHolder();
					VariantHolder vh1 = new VariantHolder();
					// add, confirm, check and post run in order through short-circuit &&, so the
					// first false skips the rest. The empty if branch leaves only the else branch
					// to throw.
					if (stockAdjustmentNoteHome.add(null, drs, vh1, orig3, errors)
							&& stockAdjustmentNoteHome.confirm(vh1.value, null, errors) 
							&& stockAdjustmentNoteHome.check(vh1.value, null, errors) 
							&& stockAdjustmentNoteHome.post(vh1.value, null, errors)) {
					} else {
						throw new Exception(errors.value);
					}
				}

				//生成发货单
				orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
				GoodsDeliveryNoteHome goodsDeliveryNoteHome1 = WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				if (!goodsDeliveryNoteHome1.getStructure(orig, errors))
					throw new Exception(errors.value);
				RecordSet rsHead2 = ((RecordSet[]) orig.value)[0];
				RecordSet rsLine2 = ((RecordSet[]) orig.value)[1];
				RecordSet rsBatc2 = ((RecordSet[]) orig.value)[2];
				RecordSet rsExta2 = ((RecordSet[]) orig.value)[3];
				// Clones of the empty delivery layout hold the other party's delivery note, as rsa
				// does in process.
				RecordSet[] rs2 = new RecordSet[]{(RecordSet) rsHead2.clone(), (RecordSet) rsLine2.clone(), (RecordSet) rsBatc2.clone(),	(RecordSet) rsExta2.clone()};
				Record record3 = rsHead2.append();
				// Same base copy map as process; each branch then adds its receiver pairs.
				fieldMap.clear();
				fieldMap.put("DOC_DATE", null);
				fieldMap.put("FSCL_UNIT_ID", null);
				fieldMap.put("RCV_FSCL_UNIT_ID", null);
				fieldMap.put("PROGRESS", null);
				fieldMap.put("EFFECTIVE", null);
				fieldMap.put("SUSPENDED", null);
				fieldMap.put("CANCELLED", null);
				fieldMap.put("SRC_DOC_UNIT_ID", null);
				fieldMap.put("SRC_DOC_NUM", null);
				fieldMap.put("TRAN_UNIT_ID", null);
				if (docType.equals("SLC")) {
					if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						fieldMap.put("RCV_WAREH_ID", null);
					} else {
						fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
						fieldMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
					}
					fieldMap.put("BRDG_MODE", "SL_BRDG_MODE");
					boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
					record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
					record3.post();
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							// Uses the same formulas as process, here with the named ROUND_HALF_UP
							// constant. FNL_PRICE 56.5 and a difference of +2 give VAL 113.00 and
							// TAX 113.00 / 1.13 * 0.13 = 13.00.
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
							// With an earlier document, the line is also copied into the second
							// set for repricing.
							if(hasTransit) {
								Record record1 = rs2[1].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
							if(hasTransit) {
								Record record1 = rs2[2].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
				} 
				else if (docType.equals("SLO")) {
					if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						fieldMap.put("RCV_WAREH_ID", null);
					} else {
						fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
					}
					fieldMap.put("BRDG_MODE", "SL_BRDG_MODE");
					boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
					record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
							if(hasTransit) {
								Record record1 = rs2[1].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
							if(hasTransit) {
								Record record1 = rs2[2].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
				} 
				else if (docType.equals("PRC")) {
					if (!rsHead.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
						fieldMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
						fieldMap.put("RCV_WAREH_ID", null);
					} else {
						fieldMap.put("RCV_UNIT_ID", "VENDER_ID");
						fieldMap.put("RCV_WAREH_ID", "VDR_WAREH_ID");
					}
					fieldMap.put("BRDG_MODE", "PR_BRDG_MODE");
					boolean isCMS = BoolStr.getBoolean(rsHead.getRecord(0).getField("IS_CMS").getString());
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString(isCMS ? "CDPR" : "PURT");
					record3.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "PURT");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
							if(hasTransit) {
								Record record1 = rs2[1].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
							if(hasTransit) {
								Record record1 = rs2[2].append();
								record1.copyFrom(record3_2, fieldMap);
								record1.post();
							}
						}
					}
				}
				else if (docType.equals("CPR")) {
					fieldMap.put("RCV_UNIT_ID", "VENDEE_ID");
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("PRES");
					record3.getField("FSCL_DELIV_MODE").setString("PRES");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("FNL_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
							record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
							record3_2.post();
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
						}
					}
				}
				else if (docType.equals("IBC")) {
					// IBC, IBO, IRC and TFN copy the header with the base map only, with no
					// RCV_UNIT_ID pair. They use the same mode codes as process.
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("ITOD");
					record3.getField("FSCL_DELIV_MODE").setString("TRAN");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
						}
					}
				}
				else if (docType.equals("IBO")) {
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("ITOD");
					record3.getField("FSCL_DELIV_MODE").setString("TRAN");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
						}
					}
				}
				else if (docType.equals("IRC")) {
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("ITRT");
					record3.getField("FSCL_DELIV_MODE").setString("TRAN");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
						}
					}
				}
				else if (docType.equals("TFN")) {
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("TRAN");
					record3.getField("FSCL_DELIV_MODE").setString("TRAN");
					record3.post();

					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							BigDecimal val = new BigDecimal(record3_2.getField("FNL_PRICE").getDouble() * differ) .setScale(2, BigDecimal.ROUND_HALF_UP);
							record3_2.getField("VAL").setNumber(val);
							record3_2.getField("TAX").setNumber(val.compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : new BigDecimal(val.doubleValue()/ (1 + record3_2.getField("TAX_RATE").getDouble())* record3_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("MKV").setNumber(new BigDecimal(rsLine.getRecord(rowIndex).getField("MK_UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.post();
						}
					}
	                
					fieldMap.clear();
					for (int rowIndex = 0; rowIndex < rsBatc.recordCount(); rowIndex++) {
						double differ = rsBatc.getRecord(rowIndex).getField("DELIV_BOX").getDouble()
								- rsBatc.getRecord(rowIndex).getField("RCV_BOX").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsBatc2.append();
							record3_2.copyFrom(rsBatc.getRecord(rowIndex), fieldMap);
							record3_2.getField("BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_BOX").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("LINE_NUM").setNumber(new BigDecimal(rowIndex+1));
							record3_2.post();
						}
					}
				}
				else if (docType.equals("MRQ")) {
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("MTAP");
					record3.getField("FSCL_DELIV_MODE").setString("MTAP");
					record3.getField("BXI_ENABLED").setString("F");
					record3.post();

					fieldMap.clear();
					// As in process, FNL_PRICE is paired with the source UNIT_PRICE, the discount
					// is 1, tax is zero and no box rows are written.
					fieldMap.put("FNL_PRICE", "UNIT_PRICE");
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
							record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
							record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
							record3_2.post();
						}
					}
				}
				else if (docType.equals("MGB")) {
					record3.copyFrom(rsHead.getRecord(0), fieldMap);
					record3.getField("DELIV_MODE").setString("MTGB");
					record3.getField("FSCL_DELIV_MODE").setString("MTGB");
					record3.getField("BXI_ENABLED").setString("F");
					record3.post();
	                
					fieldMap.clear();
					fieldMap.put("FNL_PRICE", "UNIT_PRICE");
					for (int rowIndex = 0; rowIndex < rsLine.recordCount(); rowIndex++) {
						double differ = rsLine.getRecord(rowIndex).getField("DELIV_QTY").getDouble()
								- rsLine.getRecord(rowIndex).getField("RCV_QTY").getDouble();
						if (BigDecimal.valueOf(differ).compareTo(BigDecimal.ZERO) != 0) {
							Record record3_2 = rsLine2.append();
							record3_2.copyFrom(rsLine.getRecord(rowIndex), fieldMap);
							record3_2.getField("QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("EXPD_QTY").setNumber(BigDecimal.valueOf(differ));
							record3_2.getField("VAL").setNumber( new BigDecimal(rsLine.getRecord(rowIndex).getField("UNIT_PRICE").getDouble() * differ).setScale(2, BigDecimal.ROUND_HALF_UP));
							record3_2.getField("DISC_RATE").setNumber(BigDecimal.ONE);
							record3_2.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
							record3_2.getField("TAX").setNumber(BigDecimal.ZERO);
							record3_2.post();
						}
					}
				}
				// Common header fields as in process. The note is issued by the saved owner from
				// the event's delivery warehouse; SRC_DOC_TYPE is not set on this path.
				record3.getField("UNIT_ID").setNumber(_ownerID);
				record3.getField("WAREH_ID").setNumber(waReID);
				record3.getField("BOX_SCHD").setString("F");
				record3.getField("BOX_REQD").setString("F");
				record3.getField("PICK_REQD").setString("F");
				record3.getField("RCK_REQD").setString("F");
				record3.getField("INST_STL").setString("F");
				record3.getField("FSCL_DATE_APTD").setString("F");
				record3.getField("VEH_REQD").setString("F");
				record3.getField("CNSN_REQD").setString("F");
				if(waReID.compareTo(_ownerID) == 0){
					record3.getField("LOC_ADOPTED").setString("F");
				}else {
					namedStatement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID, BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
					namedStatement.setBigDecimal("WAREH_ID", waReID);
					resultSet = namedStatement.executeQuery();
					if (resultSet.next()) {
						record3.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
						record3.getField("LOC_ID").setNumber(resultSet.getBigDecimal("DELIV_LOC_ID"));
					}
				}
				record3.getField("IS_REV").setString("F");
				record3.getField("REMARKS").setString(remarks);
				record3.post();
				// With an earlier document, the other party's delivery note and the owner's
				// receipt are built and posted before the main delivery note. This is the reverse
				// of the order used in process.
				if(hasTransit) {
					// As in process, only the header and line slots are allocated, so reading the
					// matching document fills just those two.
					RecordSet[] rs1 = new RecordSet[4];
					rs1[0] = new TransientRecordSet();
					rs1[1] = new TransientRecordSet();
					orig.value = rs1;
					if(!entityWaiter.get(keys2, orig, errors))
						throw new Exception(errors.value);
					boolean isCMS = BoolStr.getBoolean(((RecordSet[]) orig.value)[0].getRecord(0).getField("IS_CMS").getString());
					RecordSet rsLine2_1 = ((RecordSet[]) orig.value)[1];
					// Lines are repriced from the matching document by PROD_ID, and VAL, TAX and
					// MKV are recomputed from the new prices and the stored QTY.
					for(int index=0; index < rs2[1].recordCount(); index++){
						Record record_2 = rs2[1].getRecord(index);
						int rowIndex = rsLine2_1.locate(0, "PROD_ID", record_2.getField("PROD_ID").getNumber(), 0);
						if(rowIndex >= 0){
							record_2.getField("UNIT_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("UNIT_PRICE").getNumber());
							record_2.getField("DISC_RATE").setNumber(rsLine2_1.getRecord(rowIndex).getField("DISC_RATE").getNumber());
							record_2.getField("FNL_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("FNL_PRICE").getNumber());
							record_2.getField("TAX_RATE").setNumber(rsLine2_1.getRecord(rowIndex).getField("TAX_RATE").getNumber());
							record_2.getField("MK_UNIT_PRICE").setNumber(rsLine2_1.getRecord(rowIndex).getField("MK_UNIT_PRICE").getNumber());

							record_2.getField("VAL").setNumber(new BigDecimal(record_2.getField("FNL_PRICE").getDouble() * record_2.getField("QTY").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record_2.getField("TAX").setNumber(new BigDecimal(record_2.getField("VAL").getDouble()/ (1 + record_2.getField("TAX_RATE").getDouble())* record_2.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record_2.getField("MKV").setNumber(new BigDecimal(record_2.getField("MK_UNIT_PRICE").getDouble() * record_2.getField("QTY").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
							record_2.post();
						}
					}
	                
					// Header of the other party's delivery note. It is copied from the main header
					// and redirected to that party and its warehouse, with the owner as receiver.
					Record record1 = rs2[0].append();
					record1.copyFrom(record3, null);
					if(TRANWarehID.compareTo(TRANUnitID) == 0){
						record1.getField("LOC_ADOPTED").setString("F");
					}else {
						namedStatement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
						namedStatement.setBigDecimal("WAREH_ID", TRANWarehID);
						resultSet = namedStatement.executeQuery();
						if (resultSet.next()) {
							record1.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
							record1.getField("LOC_ID").setNumber(resultSet.getBigDecimal("DELIV_LOC_ID"));
						}
					}
					
					record1.getField("UNIT_ID").setNumber(TRANUnitID);
					record1.getField("WAREH_ID").setNumber(TRANWarehID);
					record1.getField("RCV_UNIT_ID").setNumber(_ownerID);
					record1.getField("RCV_WAREH_ID").setNumber(waReID);
					record1.getField("TRAN_UNIT_ID").setNumber(TRANUnitID2);
					if (docType.equals("SLC") || docType.equals("SLO")){
						record1.getField("DELIV_MODE").setString(isCMS ? "CMSL" : "SELL");
						record1.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "SELL");
					}else if (docType.equals("PRC")){
						record1.getField("DELIV_MODE").setString(isCMS ? "CDPR" : "PURT");
						record1.getField("FSCL_DELIV_MODE").setString(isCMS ? "TRAN" : "PURT");
					}
					record1.post();
					
					DeltaRecordSet[] dRecordSets2 = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
					RecordSetHelper.saveToDeltaRecordSet(rs2[0], dRecordSets2[0]);
					RecordSetHelper.saveToDeltaRecordSet(rs2[1], dRecordSets2[1]);
					RecordSetHelper.saveToDeltaRecordSet(rs2[2], dRecordSets2[2]);
					RecordSetHelper.saveToDeltaRecordSet(rs2[3], dRecordSets2[3]);
					VariantHolder keyHolder = new VariantHolder();
					// OWNER_ID is the other party while its delivery note is added, confirmed and
					// delivered. It is put back only after the receipt rows are prepared below.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", TRANUnitID);
					if (goodsDeliveryNoteHome1.add(null, dRecordSets2, keyHolder, null, errors)
							&& goodsDeliveryNoteHome1.confirm(keyHolder.value, null, errors)
							&& goodsDeliveryNoteHome1.deliver(keyHolder.value, null, errors)) {
					} else {
						throw new Exception(errors.value);
					}
	                
					VariantHolder keyHolder1 = new VariantHolder();
					orig.value = (new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()});
					GoodsReceiptNoteHome goodsReceiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
					if (!goodsReceiptNoteHome.getStructure(keyHolder1, errors))
						throw new Exception(errors.value);
					// The receipt layout comes back in keyHolder1 and is used as rs3.
					RecordSet[] rs3 = (RecordSet[]) keyHolder1.value;
					Record record4 = rs3[0].append();
					record4.copyFrom(record3, null);
					// Receipt header: the owner and the event warehouse are the receiving side and
					// the other party is the deliverer. The location comes from the warehouse's
					// RCV_LOC_ID unless the two ids match.
					if(waReID.compareTo(_ownerID) == 0){
						record4.getField("LOC_ADOPTED").setString("F");
					}else {
						namedStatement.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
						namedStatement.setBigDecimal("WAREH_ID", waReID);
						resultSet = namedStatement.executeQuery();
						if (resultSet.next()) {
							record4.getField("LOC_ADOPTED").setString(resultSet.getString("LOC_ADOPTED"));
							record4.getField("LOC_ID").setNumber(resultSet.getBigDecimal("RCV_LOC_ID"));
						}
					}
					
					record4.getField("UNIT_ID").setNumber(_ownerID);
					record4.getField("WAREH_ID").setNumber(waReID);
					record4.getField("DELIV_UNIT_ID").setNumber(TRANUnitID);
					record4.getField("DELIV_WAREH_ID").setNumber(TRANWarehID);
					record4.getField("TRAN_UNIT_ID").setNumber(TRANUnitID2);
					record4.getField("ACPT_REQD").setString("F");
					record4.getField("PA_REQD").setString("F");
					if (docType.equals("SLC") || docType.equals("SLO")){
						record4.getField("RCV_MODE").setString(isCMS ? "CDPU" : "PURC");
						record4.getField("FSCL_RCV_MODE").setString(isCMS ? "TRAN" : "PURC");
					}else if (docType.equals("PRC")){
						record4.getField("RCV_MODE").setString(isCMS ? "CMSR" : "SLRT");
						record4.getField("FSCL_RCV_MODE").setString(isCMS ? "TRAN" : "SLRT");
					}
					record4.post();
		            
					// Lines, boxes and extras of the other party's note are copied into the
					// receipt. Index 0 is skipped because the receipt header was built above.
					for(int i=1; i<rs2.length; i++){
						for(int index=0; index < rs2[i].recordCount(); index++){
							Record record_2 = rs2[i].getRecord(index);
							Record record_3 = rs3[i].append();
							record_3.copyFrom(record_2, null);
							record_3.post();
						}
					}
					// OWNER_ID returns to the saved owner before the receipt is added, so the
					// receipt is added with the owner as session owner.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", _ownerID);
					DeltaRecordSet[] dRecordSets3 = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
					RecordSetHelper.saveToDeltaRecordSet(rs3[0], dRecordSets3[0]);
					RecordSetHelper.saveToDeltaRecordSet(rs3[1], dRecordSets3[1]);
					RecordSetHelper.saveToDeltaRecordSet(rs3[2], dRecordSets3[2]);
					RecordSetHelper.saveToDeltaRecordSet(rs3[3], dRecordSets3[3]);
					VariantHolder keyHolder2 = new VariantHolder();
					if (goodsReceiptNoteHome.add(null, dRecordSets3, keyHolder2, null, errors)
							&& goodsReceiptNoteHome.confirm(keyHolder2.value, null, errors)
							&& goodsReceiptNoteHome.receive(keyHolder2.value, null, errors)) {
					} else {
						throw new Exception(errors.value);
					}
				}
	                
				// The main reversing delivery note is posted last, after any adjustment, transit
				// delivery note and receipt.
				DeltaRecordSet[] dRecordSets = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(rsHead2, dRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(rsLine2, dRecordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(rsBatc2, dRecordSets[2]);
				RecordSetHelper.saveToDeltaRecordSet(rsExta2, dRecordSets[3]);
				VariantHolder vh = new VariantHolder();
				VariantHolder keyHolder2 = new VariantHolder();
				if (goodsDeliveryNoteHome1.add(null, dRecordSets, keyHolder2, vh, errors)
						&& goodsDeliveryNoteHome1.confirm(keyHolder2.value, null, errors)
						&& goodsDeliveryNoteHome1.deliver(keyHolder2.value, null, errors)) {
				} else {
					throw new Exception(errors.value);
				}
			} finally {
				// The finally block undoes only what this method set: a passkey it granted, and
				// the REVERSING entry, which is removed if it was absent before and restored
				// otherwise.
				if (!hashPasskey)
					sysUserPa.revokePasskey();
				if (env == null)
					WaiterFactory.deregisterEnv(envName);
				else {
					WaiterFactory.registerEnv(envName, env);
				}
			}
            
			namedStatement.close();
			// When result is given, the event is reloaded through the home so the caller sees it
			// back at "CK".
			return (result == null ? true : WaiterFactory.getWaiter(DelivererTdfEventHome.class)
					.get(key, result, errors));
		} catch (Exception e) {
			ExceptionFormat.format(e, errors);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Closes a processed event. It needs DELIVERER_TDF_EVENT_CLOSE, moves "PR" to "CL" only when
	 * RSP_UNIT is 'D', and records the session USER_ID and the current time as closer.
	 */
	public boolean close(Object keys, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
        try {
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DELIVERER_TDF_EVENT_CLOSE", Global.UNKNOWN_ID, messageHolder))
                throw new Exception(messageHolder.value);
            
            BigDecimal delivUnitId = (BigDecimal) ((Object[]) keys)[0];
            String delivDocType = (String) ((Object[]) keys)[1];
            String delivDocNum = (String) ((Object[]) keys)[2];
            BigDecimal clsrId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            Date clsTime = WaiterFactory.getWaiter(SysInformationHome.class).now();

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare("UPDATE TRAN_DIFF_EVT " +
                                   "SET PROGRESS = :NEW_PROGRESS, CLSR_ID = :CLSR_ID, CLS_TIME = :CLS_TIME " +
                                   "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
                                   "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
                                   "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
                                   "AND PROGRESS = :PROGRESS " +                                           
                                   "AND RSP_UNIT = :RSP_UNIT " );
            namedStatement.setString("NEW_PROGRESS", "CL");
            namedStatement.setBigDecimal("CLSR_ID", clsrId);
            namedStatement.setTimestamp("CLS_TIME", new Timestamp(clsTime.getTime()));
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS", "PR");
            namedStatement.setString("RSP_UNIT", "D");
            
            // Zero rows means the event was not processed or is not the deliverer's. The message
            // names the caption and the document number.
            if (namedStatement.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), delivDocNum));
            namedStatement.close();

            return resultHolder == null ?
              true :
              WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(keys, resultHolder, messageHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reopens a closed event. It needs DELIVERER_TDF_EVENT_UNCLOSE and moves "CL" back to "PR",
     * clearing closer and time. For methods other than "MA" it then runs reverseProcess, which
     * takes the event further back to "CK".
     */
    public boolean unclose(Object keys, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) {
        try {
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "DELIVERER_TDF_EVENT_UNCLOSE", Global.UNKNOWN_ID, messageHolder))
                throw new Exception(messageHolder.value);

            BigDecimal delivUnitId = (BigDecimal) ((Object[]) keys)[0];
            String delivDocType = (String) ((Object[]) keys)[1];
            String delivDocNum = (String) ((Object[]) keys)[2];
            String stlMthd = "";

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // The settlement method is read while the row is still closed, because it decides
            // whether the reversal runs.
            namedStatement.prepare("SELECT TDF_STL_MTHD " +
            		               "FROM TRAN_DIFF_EVT " +
                                   "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
                                   "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
                                   "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
                                   "AND PROGRESS = :PROGRESS_CLOSED " +                                           
                                   "AND RSP_UNIT = :RSP_UNIT");
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS_CLOSED", "CL");
            namedStatement.setString("RSP_UNIT", "D");
            ResultSet resultSet = namedStatement.executeQuery();
            if (!resultSet.next())
                throw new IllogicException("The result is not found！");
            // trim removes surrounding blanks, so the comparison with "MA" below is on the bare
            // code.
            stlMthd = resultSet.getString("TDF_STL_MTHD").trim();
            resultSet.close();

            namedStatement.prepare("UPDATE TRAN_DIFF_EVT " +
            		               "SET PROGRESS = :NEW_PROGRESS, CLSR_ID = :CLSR_ID, CLS_TIME = :CLS_TIME " +
					               "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID " +
					               "AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE " +
					               "AND DELIV_DOC_NUM = :DELIV_DOC_NUM " +
					               "AND PROGRESS = :PROGRESS " +
					               "AND RSP_UNIT = :RSP_UNIT ");
            
            namedStatement.setString("NEW_PROGRESS", "PR");
            namedStatement.setBigDecimal("CLSR_ID", null);
            namedStatement.setTimestamp("CLS_TIME", null);
            namedStatement.setBigDecimal("DELIV_UNIT_ID", delivUnitId);
            namedStatement.setString("DELIV_DOC_TYPE", delivDocType);
            namedStatement.setString("DELIV_DOC_NUM", delivDocNum);
            namedStatement.setString("PROGRESS", "CL");
            namedStatement.setString("RSP_UNIT", "D");

            if (namedStatement.executeUpdate() == 0)
                throw new Exception("unclose fail!");
            namedStatement.close();
            // Settlement methods other than manual ("MA") are reversed automatically
            if (!stlMthd.equals("MA")) {
                // The passkey is held across reverseProcess, which also saves and grants one
                // itself. It is revoked only if it was not held on entry.
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    // reverseProcess is called on this object directly and writes into the same
                    // holders. A false result has its message turned into an Exception, so the
                    // catch marks the rollback, which also covers the status change above.
                    if (!reverseProcess(keys, resultHolder, messageHolder))
                        throw new Exception(messageHolder.value);
                } finally {
                    if (!hasPasskey)
                    	sysUserPaHome.revokePasskey();
                }                    
            }
            namedStatement.close();

            // The event is reloaded once more. After a reversal it already sits at "CK"; for "MA"
            // it stays at "PR".
            return resultHolder == null ?
              true :
              WaiterFactory.getWaiter(DelivererTdfEventHome.class).get(keys, resultHolder, messageHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }
}
