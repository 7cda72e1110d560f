/*
 * Resolves a scanned box code to the document it is to be received against, and turns batches of
 * validated boxes into receiving tasks. validate reads the session owner and the WAREH_ID and
 * BXI_ENABLED parameters, then follows the box through GDN, STB, BXN or BOX rows to a document
 * key, applying peer swaps through DocBidirectional. It rejects the box if a receipt for it
 * already exists, then loads a summary row. generate groups the boxes by document and checks each
 * box again through the BoxReceiveHome waiter. It sums box lines and breakdowns, may create and
 * confirm a PUO or IBO order for instruction-driven PUC or IBC documents, and calls the task home
 * once per group. Both methods report failure by returning false with errmsg filled, and generate
 * also marks the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.BoxReceiveHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseOrderHome;
import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Both methods get their database connection from TxUnit and the owner id from the session
 * context, so they must run inside a session and transaction set up by the plant framework.
 */
public class BoxReceiveWaiter implements BoxReceiveHome {

	/**
	 * Messages are read from the Res bundle next to this class. Each key used here is formatted
	 * with MessageFormat, with the box code as argument {0}.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(BoxReceiveWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Checks whether a box can be received into the caller's warehouse and loads one summary row
	 * into result.value. On failure it returns false and fills errmsg.
	 */
	@Override
	public boolean validate(String boxCode, Object params,
			VariantHolder<Object> result, VariantHolder<String> errmsg)
			throws RemoteException {
		// Every failure, including SQL errors and the exceptions thrown on purpose to reject a
		// box, ends in the catch below, which fills errmsg and returns false.
		try {
			// result.value must already hold a RecordSet. It is filled in place rather than
			// replaced, which is why generate puts a fresh RecordSet into its holder before each
			// call.
			RecordSet box = (RecordSet) result.value;

			// The owner id is used twice: as the receiving unit in the GDN match, and as the unit
			// of the STB and GRN rows in the checks for an earlier receipt.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// params must be a HashMap. A missing BXI_ENABLED entry unboxes null and throws, which
			// is reported through errmsg like any other failure.
			HashMap param = (HashMap) params;
			BigDecimal warehId = (BigDecimal) param.get("WAREH_ID");
			boolean bxiEnabled = (Boolean) param.get("BXI_ENABLED");

			// These three parts of the document key stay null until one of the lookups below sets
			// them. Any part still null rejects the box.
			String docType = null;
			BigDecimal docUnitId = null;
			String docNum = null;

			// 根据箱条码获取箱的当前装箱单据的单据信息
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The box qualifies through the GDN it was packed on, if that GDN targets this owner's
			// warehouse directly or through a warehouse cluster whose physical warehouse is
			// warehId. The earliest delivery wins.
			stmt.prepare("SELECT B.UNIT_ID, B.GDN_NUM"
					+ " FROM ((STB_BOX A"
					+ " INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
					+ " LEFT OUTER JOIN WAREH_CLU_DTL C ON (B.RCV_WAREH_ID = C.LGC_WAREH_ID))"
					+ " WHERE A.BOX_CODE = :BOX_CODE"
					+ " AND (("
					+ "C.PHY_WAREH_ID IS NULL AND B.RCV_UNIT_ID = :RCV_UNIT_ID AND (B.RCV_WAREH_ID IS NULL OR B.RCV_WAREH_ID = :RCV_WAREH_ID_1)"
					+ ") OR C.PHY_WAREH_ID = :RCV_WAREH_ID_2)"
					+ " ORDER BY B.DELIV_TIME, B.UNIT_ID, B.GDN_NUM");
			// Each named parameter is bound separately, so warehId is bound once under each of the
			// two names used in the query.
			stmt.setString("BOX_CODE", boxCode);
			stmt.setBigDecimal("RCV_UNIT_ID", ownerId);
			stmt.setBigDecimal("RCV_WAREH_ID_1", warehId);
			stmt.setBigDecimal("RCV_WAREH_ID_2", warehId);

			// Only the first row is used, so with several matching GDNs the ORDER BY picks the one
			// with the earliest DELIV_TIME, and then the lowest unit and number.
			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				BigDecimal gdnUnitId = rs.getBigDecimal("UNIT_ID");
				String gdnNum = rs.getString("GDN_NUM");

				// The result set is closed before the same statement is prepared again for the
				// next query.
				rs.close();

				// 查找出货通知单的源单据
				stmt
						.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
				// The GDN key is used directly as an STB key: GDN_NUM is matched against STB_NUM
				// in the same unit.
				stmt.setBigDecimal("UNIT_ID", gdnUnitId);
				stmt.setString("STB_NUM", gdnNum);

				ResultSet docRs = stmt.executeQuery();

				// If no STB row exists, docType stays null and the box is rejected by the check
				// further down.
				if (docRs.next()) {
					docType = docRs.getString("SRC_DOC_TYPE");
					docUnitId = docRs.getBigDecimal("SRC_DOC_UNIT_ID");
					docNum = docRs.getString("SRC_DOC_NUM");
				}

				docRs.close();

				// 确定出货通知单的源单据后，查找该源单据的对手方单据
				if (docType != null) {
					// 源单据号为*时，改用箱号单的关联单据
					if (docType.equals("GDN") && docNum.equals("*")) {
						// If BXN has no row for this box, the key stays as GDN with number * and
						// validation goes on with that key.
						stmt
								.prepare("SELECT REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM FROM BXN WHERE BOX_CODE = :BOX_CODE");
						stmt.setString("BOX_CODE", boxCode);

						docRs = stmt.executeQuery();

						if (docRs.next()) {
							docType = docRs.getString("REL_DOC_TYPE");
							docUnitId = docRs.getBigDecimal("REL_DOC_UNIT_ID");
							docNum = docRs.getString("REL_DOC_NUM");
						}

						docRs.close();
					}

					// A document type with a bidirectional peer is replaced by its peer, so the
					// box is received against the counterpart document.
					Object waiter = WaiterFactory
							.getWaiter(Class.forName(DocIntf.getHome(docType)));
					if (waiter instanceof DocBidirectional) {
						DocBidirectional bidirectional = (DocBidirectional) waiter;
						// getPeerKey takes the key as {unit id, number} and returns the peer key
						// in the same order. Both parts are cast on that basis.
						Object[] ks = (Object[]) bidirectional.getPeerKey(new Object[] {
								docUnitId, docNum });

						docType = bidirectional.getPeerType();
						docUnitId = (BigDecimal) ks[0];
						docNum = (String) ks[1];
					}
				}
			} else {
				// 箱条码当前没有装箱单据，直接确定箱的源单据
				stmt
						.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM BOX WHERE BOX_CODE = :BOX_CODE");
				stmt.setString("BOX_CODE", boxCode);

				ResultSet docRs = stmt.executeQuery();

				if (docRs.next()) {
					docType = docRs.getString("SRC_DOC_TYPE");
					docUnitId = docRs.getBigDecimal("SRC_DOC_UNIT_ID");
					docNum = docRs.getString("SRC_DOC_NUM");
				}

				docRs.close();
			}

			// A box with no resolvable document, or one that resolves to a GRN or BXN, cannot be
			// received.
			if (docType == null || docUnitId == null || docNum == null
					|| docType.equals("GRN") || docType.equals("BXN")) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_BOX_IS_NOT_RECEIVABLE"), boxCode));
			}

			// 判断箱是否已经被接收
			if (docType.equals("GDN")) {
				// For a GDN key the check ignores the document key. Any non-suspended,
				// non-cancelled STB of this owner and warehouse that holds the box with BOX > 0
				// and has a GRN under the same number counts as a receipt.
				stmt
						.prepare("SELECT C.GRN_NUM FROM ((STB A"
								+ " INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM))"
								+ " INNER JOIN GRN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GRN_NUM))"
								+ " WHERE A.UNIT_ID = :UNIT_ID"
								+ " AND A.WAREH_ID = :WAREH_ID"
								+ " AND A.SUSPENDED = :SUSPENDED"
								+ " AND A.CANCELLED = :CANCELLED"
								+ " AND B.BOX_CODE = :BOX_CODE"
								+ " AND B.BOX > 0"
								+ " ORDER BY C.GRN_NUM");
				stmt.setBigDecimal("UNIT_ID", ownerId);
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("SUSPENDED", "F");
				stmt.setString("CANCELLED", "F");
				stmt.setString("BOX_CODE", boxCode);

				ResultSet docRs = stmt.executeQuery();

				// One row is enough to reject the box. The ORDER BY has no effect on the outcome.
				if (docRs.next()) {
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_BOX_HAS_BEEN_RECEIVED"), boxCode));
				}

				docRs.close();
			} else {
				// For other document types, only STBs whose source is the resolved document are
				// considered. The query after this one covers STBs reached through LDG_STB_NUM.
				stmt
						.prepare("SELECT B.GRN_NUM FROM ((STB A"
								+ " INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM))"
								+ " INNER JOIN STB_BOX C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
								+ " WHERE A.UNIT_ID = :UNIT_ID"
								+ " AND A.WAREH_ID = :WAREH_ID"
								+ " AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE"
								+ " AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
								+ " AND A.SRC_DOC_NUM = :SRC_DOC_NUM"
								+ " AND A.SUSPENDED = :SUSPENDED"
								+ " AND A.CANCELLED = :CANCELLED"
								+ " AND C.BOX_CODE = :BOX_CODE"
								+ " AND C.BOX > 0");
				stmt.setBigDecimal("UNIT_ID", ownerId);
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("SRC_DOC_TYPE", docType);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
				stmt.setString("SRC_DOC_NUM", docNum);
				stmt.setString("SUSPENDED", "F");
				stmt.setString("CANCELLED", "F");
				stmt.setString("BOX_CODE", boxCode);

				ResultSet docRs = stmt.executeQuery();

				if (docRs.next()) {
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_BOX_HAS_BEEN_RECEIVED"), boxCode));
				}

				docRs.close();

				// This also catches receipts recorded on an STB that is loaded onto another STB
				// from the same source document.
				stmt
						.prepare("SELECT B.GRN_NUM FROM (((STB A"
								+ " INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM))"
								+ " INNER JOIN STB_BOX C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))"
								+ " INNER JOIN STB D ON (A.UNIT_ID = D.UNIT_ID AND A.STB_NUM = D.LDG_STB_NUM))"
								+ " WHERE A.UNIT_ID = :UNIT_ID"
								+ " AND A.WAREH_ID = :WAREH_ID"
								+ " AND D.SRC_DOC_TYPE = :SRC_DOC_TYPE"
								+ " AND D.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID"
								+ " AND D.SRC_DOC_NUM = :SRC_DOC_NUM"
								+ " AND A.SUSPENDED = :SUSPENDED"
								+ " AND A.CANCELLED = :CANCELLED"
								+ " AND C.BOX_CODE = :BOX_CODE"
								+ " AND C.BOX > 0");
				stmt.setBigDecimal("UNIT_ID", ownerId);
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("SRC_DOC_TYPE", docType);
				stmt.setBigDecimal("SRC_DOC_UNIT_ID", docUnitId);
				stmt.setString("SRC_DOC_NUM", docNum);
				stmt.setString("SUSPENDED", "F");
				stmt.setString("CANCELLED", "F");
				stmt.setString("BOX_CODE", boxCode);

				docRs = stmt.executeQuery();

				if (docRs.next()) {
					throw new Exception(MessageFormat.format(messageBundle
							.getString("MSG_BOX_HAS_BEEN_RECEIVED"), boxCode));
				}

				docRs.close();
			}

			// The resolved document key is echoed as the first columns, so callers can check which
			// document the box belongs to. BXI_UNIT_CODE/NAME come from the unit id after the '@'
			// in EGN_STR, when there is one.
			stmt
					.prepare("SELECT :DOC_TYPE AS DOC_TYPE,"
							+ " :DOC_UNIT_ID AS DOC_UNIT_ID,"
							+ " :DOC_NUM AS DOC_NUM,"
							+ "A.BOX_CODE, A.BOX_STD_ID, A.BXI_ENABLED, A.UID_ENABLED, "
							+ "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT, "
							+ "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, D.SAT_NUM, A.PROD_ID, C.PROD_CODE, A.TTL_QTY, "
							+ "A.EFFECTIVE, A.PROGRESS, A.REMARKS, "
							+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME "
							+ "FROM ((((BOX A "
							+ "LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
							+ "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
							+ "WHERE A.BOX_CODE = :BOX_CODE AND A.EFFECTIVE = :EFFECTIVE");
			// The three document parameters are bound as selected constants, so every returned row
			// repeats the resolved key. The EFFECTIVE filter makes a box that is not effective
			// return no rows.
			stmt.setString("DOC_TYPE", docType);
			stmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
			stmt.setString("DOC_NUM", docNum);
			stmt.setString("BOX_CODE", boxCode);
			stmt.setString("EFFECTIVE", "T");

			// The rows go into the caller's RecordSet. generate later reads record 0 for DOC_TYPE,
			// DOC_UNIT_ID, DOC_NUM and BXI_ENABLED.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), box);

			// The box must exist and be effective.
			if (box.recordCount() == 0) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_BOX_IS_NOT_RECEIVABLE"), boxCode));
			}

			// When breakdowns are required, a box without them is rejected.
			if (bxiEnabled
					&& !BoolStr.getBoolean(box.getRecord(0).getField(
							"BXI_ENABLED").getString())) {
				throw new Exception(MessageFormat.format(messageBundle
						.getString("MSG_BOX_MUST_BE_BXI_ENABLED"), boxCode));
			}

			stmt.close();

			// Reaching this line means every rejection check passed and result.value holds at
			// least one row.
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errmsg);
		}

		return false;
	}

	/**
	 * Builds receiving tasks (and, for instruction-driven contracts, orders) from the validated
	 * boxes. It may confirm or receive the results, and any failure rolls everything back.
	 */
	@Override
	public boolean generate(Object params, Object boxes,
			VariantHolder<String> errmsg) throws RemoteException {
		// All steps below share the transaction from TxUnit. The catch at the end marks it for
		// rollback, so a failure partway through also undoes orders created and tasks generated
		// before it.
		try {
			/**
			 * 根据箱的源单据信息进行多对多关系的装箱单和收货任务自动处理
			 */

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// 对所有箱按单据类型、单据单位和发货单位建立索引
			Index docIndex = new Index(new String[] { "DOC_TYPE", "DOC_UNIT_ID",
					"DELIV_UNIT_ID" });
			docIndex.build((RecordSet) boxes);

			Record[] docRecords = docIndex.list();

			// No indexed document groups means there is nothing to receive, which counts as
			// success.
			if (docRecords == null) {
				return true;
			}

			// PROGRESS must be present, because it is compared with equals at the end. MERGING is
			// optional and defaults to false when absent.
			HashMap param = (HashMap) params;

			BigDecimal warehId = (BigDecimal) param.get("WAREH_ID");
			String progress = (String) param.get("PROGRESS");
			boolean bxiEnabled = (Boolean) param.get("BXI_ENABLED");
			boolean merging = false;
			if (param.get("MERGING") != null) {
				merging = (Boolean) param.get("MERGING");
			}

			// This one statement is prepared again for each query in turn. Its first use is
			// prepared once before the loop, and only UNIT_ID and LDG_STB_NUM are rebound for each
			// GDN.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Created only when the first peer document is found, then reused with UNIT_ID bound
			// once to the owner.
			NamedStatement updStmt = null;

			String docType = "";
			String docNum = "";
			BigDecimal docUnitId = new BigDecimal(0);
			BigDecimal delivUnitId = new BigDecimal(0);

			// dl is the work list. A direct document gives a four-part key such as PUC,P1,12,7
			// (type, number, unit, delivery unit). A document found through a GDN gives a
			// five-part key with the GDN number last, such as PUC,P1,12,7,G9.
			ArrayList<String> dl = new ArrayList<String>();

			// 收集所有箱源单据中需要生成收货任务的单据
			stmt
					.prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");

			// Each listed record stands for one document and delivery unit group. A GDN is never
			// added to dl itself; only the documents loaded onto it are.
			for (int i = 0; i < docRecords.length; i++) {
				docType = docRecords[i].getField("DOC_TYPE").getString();
				docNum = docRecords[i].getField("DOC_NUM").getString();
				docUnitId = docRecords[i].getField("DOC_UNIT_ID").getNumber();
				delivUnitId = docRecords[i].getField("DELIV_UNIT_ID").getNumber();

				// dl entries are comma-joined keys, later split back apart by split(","). A
				// document number or type that contains a comma would therefore shift the parts.
				if (!dl.contains(docType + "," + docNum + "," + docUnitId + ","
						+ delivUnitId)) {
					// Non-GDN documents are queued as they are, with no task check. Their later
					// processing decides whether a task can be generated.
					if (!docType.equals("GDN")) {
						dl.add(docType + "," + docNum + "," + docUnitId + ","
								+ delivUnitId);
					} else {
						// 出货通知单根据源单据的分摊情况来进行收货任务处理

						if (!merging) {
							// Any GDN in the batch forces merging, so all derived documents feed
							// one combined task call.
							merging = true;
						}

						String gdnNum = docNum;

						// 查找装载在此出货通知单上的单据的源单据
						stmt.setBigDecimal("UNIT_ID", docUnitId);
						stmt.setString("LDG_STB_NUM", gdnNum);

						ResultSet rs = stmt.executeQuery();

						while (rs.next()) {
							String rlcDocType = rs.getString("SRC_DOC_TYPE");
							BigDecimal rlcDocUnitId = rs
									.getBigDecimal("SRC_DOC_UNIT_ID");
							String rlcDocNum = rs.getString("SRC_DOC_NUM");

							// Rows with no source type are skipped. A source whose home does not
							// implement DocBidirectional is skipped as well, so only peer
							// documents reach dl on this path.
							if (rlcDocType != null) {
								Object waiter = WaiterFactory
										.getWaiter(Class.forName(DocIntf
												.getHome(rlcDocType)));
								if (waiter instanceof DocBidirectional) {
									DocBidirectional bidirectional = (DocBidirectional) waiter;
									Object[] ks = (Object[]) bidirectional
											.getPeerKey(new Object[] {
													rlcDocUnitId, rlcDocNum });

									rlcDocType = bidirectional.getPeerType();
									rlcDocUnitId = (BigDecimal) ks[0];
									rlcDocNum = (String) ks[1];

									if (updStmt == null) {
										updStmt = new NamedStatement(TxUnit
												.getConnection());
										// The UPDATE sets IMPL_TIMES to itself. It changes no data
										// and is used only to test for, and lock, the matching
										// task row.
										updStmt
												.prepare("UPDATE WAREH_RCV_TASK SET IMPL_TIMES = IMPL_TIMES"
														+ " WHERE UNIT_ID = :UNIT_ID"
														+ " AND TASK_DOC_TYPE = :TASK_DOC_TYPE"
														+ " AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID"
														+ " AND TASK_DOC_NUM = :TASK_DOC_NUM");
										updStmt.setBigDecimal("UNIT_ID",
												ownerId);
									}

									updStmt
											.setString("TASK_DOC_TYPE",
													rlcDocType);
									updStmt.setBigDecimal("TASK_DOC_UNIT_ID",
											rlcDocUnitId);
									updStmt.setString("TASK_DOC_NUM",
											rlcDocNum);

									// 仅当对手方单据已有收货任务时才加入处理
									int updated = updStmt.executeUpdate();

									// Only peer documents whose receiving task row already exists
									// (the no-op update touched exactly one row) are queued. A
									// count of 0 or more than 1 skips the document.
									if (updated == 1) {
										// The duplicate check includes the GDN number, so the same
										// peer reached through two GDNs is queued once for each
										// GDN.
										if (!dl.contains(rlcDocType + ","
												+ rlcDocNum + "," + rlcDocUnitId
												+ "," + delivUnitId + ","
												+ gdnNum)) {
											dl
													.add(rlcDocType + ","
															+ rlcDocNum + ","
															+ rlcDocUnitId
															+ ","
															+ delivUnitId
															+ "," + gdnNum);
										}
									}
								}
							}
						}

						rs.close();
					}
				}
			}

			if (updStmt != null) {
				updStmt.close();
			}

			// 创建装箱单、收货任务生成接口及返回值
			PurchaseOrderHome pc = WaiterFactory
					.getWaiter(PurchaseOrderHome.class);

			InternalOrderHome io = WaiterFactory
					.getWaiter(InternalOrderHome.class);

			// dtlIn, bxiIn and docs collect the boxes of a single dl entry. They are cleared at
			// the end of every entry.
			RecordSet dtlIn = new RecordSet();
			RecordSet bxiIn = new RecordSet();
			RecordSet docs = new RecordSet();

			// 准备装箱单、收货任务生成接口的结构信息
			stmt
					.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, C.STK_ADOPTED, A.QTY, A.VAL, A.TAX, A.MKV FROM ((STB_DTL A "
							+ " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
							+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE 1 = 2 ORDER BY B.PROD_CLS_ID, A.PROD_ID");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlIn);
			stmt
					.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM (STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE 1 = 2 ORDER BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiIn);
			stmt
					.prepare("SELECT DOC_TYPE, DOC_UNIT_ID, DOC_NUM, BOX_CODE, 0 AS BOX "
							+ " FROM DOC_BOX WHERE 1 = 2 ");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docs);

			stmt.close();

			// The Out sets take the same layouts. When merging, they build up the lines of every
			// entry in the current group until the group is handed to the task home.
			RecordSet dtlOut = new RecordSet(dtlIn.getFormat());
			RecordSet bxiOut = new RecordSet(bxiIn.getFormat());
			RecordSet docsOut = new RecordSet(docs.getFormat());

			// 利用相关接口对箱信息进行处理
			BoxReceiveHome br = WaiterFactory
					.getWaiter(BoxReceiveHome.class);
			VariantHolder boxHolder = new VariantHolder();

			BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
			VariantHolder dataHolder = new VariantHolder();

			GoodsReceivingTaskHome taskHome = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);
			VariantHolder taskHolder = new VariantHolder();

			// taskParams is shared by every task generate call. BOX, DTL and BXI are replaced
			// before each call, and the other entries stay fixed.
			HashMap taskParams = new HashMap();
			taskParams.put("WAREH_ID", warehId);
			taskParams.put("AUTO_EXEC", "F");
			taskParams.put("GEN_DTL", "T");
			taskParams.put("MERGE", BoolStr.getString(merging));

			// dt, du and dn are parallel lists: index k of each holds type, unit and number of the
			// k-th document in the current merged group.
			ArrayList<String> dt = new ArrayList<String>();
			ArrayList<BigDecimal> du = new ArrayList<BigDecimal>();
			ArrayList<String> dn = new ArrayList<String>();

			// rl collects one key for each task generate call. The final step passes these keys to
			// the receipt note home.
			ArrayList<Object[]> rl = new ArrayList<Object[]>();

			boolean splittedByDelivUnit = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("BOX_RECEIVE_SPLITTED_BY_DELIV_UNIT"));

			// The key of the group now being built, compared with each entry when the
			// delivery-unit split is on.
			String prevDocType = "";
			BigDecimal prevDocUnitId = new BigDecimal(0);
			BigDecimal prevDelivUnitId = new BigDecimal(0);

			// Set when an entry must first flush the previous group. It makes the do-while below
			// run a second time for the same entry.
			boolean splitting = false;

			Index boxIndex;

			// Looked up per entry with a full document key to get that document's boxes. For GDN
			// entries the key is GDN, the delivery unit and the GDN number, so PUC,P1,12,7,G9
			// looks up boxes under GDN, 7, G9.
			boxIndex = new Index(new String[] { "DOC_TYPE", "DOC_UNIT_ID", "DOC_NUM" });
			boxIndex.build((RecordSet) boxes);

			// 已处理过箱的出货通知单号
			ArrayList<String> handledGdnNums = new ArrayList<String>();

			int n;
			Record[] boxRecords;
			int m;

			// j is fixed when the loop starts. This is sound because dl is not changed inside the
			// loop.
			for (int i = 0, j = dl.size(); i < j; i++) {
				String[] parts = (dl.get(i)).split(",");
				docType = parts[0];
				docNum = parts[1];
				docUnitId = new BigDecimal(parts[2]);
				delivUnitId = new BigDecimal(parts[3]);

				// si and ei bound the docs rows added for this entry. ei counts one for each
				// document-assignment row of each box.
				boolean gdn = (parts.length == 5);

				int si = 0;

				int ei = si;

				// A GDN entry carries a fifth part, the notice number. Its boxes are collected
				// only the first time that notice is met, so boxes shared by several derived
				// documents are not counted twice.
				if (!gdn || !handledGdnNums.contains(parts[4])) {
					// 对装箱单进行处理并生成记录集
					boxRecords = boxIndex.list(gdn ? new Object[] { "GDN", delivUnitId, parts[4] }
							: new Object[] { docType, docUnitId, docNum });

					for (n = 0, m = boxRecords.length; n < m; n++) {
						String boxCode = boxRecords[n].getField("BOX_CODE").getString();

						// A new RecordSet for each box, because validate fills whatever set it is
						// given.
						boxHolder.value = new RecordSet();
						// validate has already formatted its message into errmsg, so the exception
						// carries that text.
						if (!br.validate(boxCode, params, boxHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}

						RecordSet box = (RecordSet) boxHolder.value;

						// Each box is validated again and must resolve to exactly the document
						// being processed; a box that now resolves elsewhere aborts the whole
						// generation.
						if (!box.getRecord(0).getField("DOC_TYPE").getString()
								.equals(gdn ? "GDN" : docType)
								|| box.getRecord(0).getField("DOC_UNIT_ID")
										.getNumber().compareTo(
												gdn ? delivUnitId : docUnitId) != 0
								|| !box
										.getRecord(0).getField("DOC_NUM")
										.getString().equals(
												gdn ? parts[4] : docNum)) {
							throw new Exception(MessageFormat.format(
									messageBundle.getString(
											"MSG_BOX_IS_NOT_RECEIVABLE"), boxCode));
						}

						// boxHome.get fills four sets. This code uses index 0 (document assignment
						// rows), 1 (box lines) and 2 (breakdown records).
						dataHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), new RecordSet(),
								new RecordSet() };
						if (!boxHome.get(boxCode, dataHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}

						// 处理箱的子表记录集
						RecordSet boxDtl = ((RecordSet[]) dataHolder.value)[1];

						for (int k = 0, l = boxDtl.recordCount(); k < l; k++) {
							BigDecimal qty = boxDtl.getRecord(k).getField("QTY")
									.getNumber();

							// Zero-quantity box lines are skipped, and identical products are
							// summed into one dtlIn row.
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								// Looks for an existing dtlIn row with the same PROD_ID. For
								// example, two boxes each holding 5 of product 30 leave one row
								// with QTY 10.
								int loc = dtlIn.locate(0, "PROD_ID", boxDtl
										.getRecord(k).getField("PROD_ID")
										.getNumber(), 0);

								if (loc >= 0) {
									dtlIn
											.getRecord(loc)
											.getField("QTY")
											.setNumber(
													dtlIn
															.getRecord(loc)
															.getField("QTY")
															.getNumber()
															.add(qty));
								} else {
									Record rec = dtlIn.append();
									rec.copyFrom(boxDtl.getRecord(k), null);
								}
							}
						}

						dtlIn.post();

						// 处理箱的分解码记录集
						if (bxiEnabled) {
							RecordSet bxi = ((RecordSet[]) dataHolder.value)[2];

							for (int k = 0, l = bxi.recordCount(); k < l; k++) {
								int loc = bxiIn
										.locate(
												0,
												new String[] { "PROD_CLS_ID",
														"COLOR_ID", "EDITION",
														"EGN_STR" },
												new Object[] {
														bxi
																.getRecord(k)
																.getField(
																		"PROD_CLS_ID")
																.getNumber(),
														bxi
																.getRecord(k)
																.getField(
																		"COLOR_ID")
																.getNumber(),
														bxi
																.getRecord(k)
																.getField(
																		"EDITION")
																.getString(),
														bxi
																.getRecord(k)
																.getField(
																		"EGN_STR")
																.getString() },
												0);

								// Each breakdown record counts as one box for its product class,
								// color, edition and EGN_STR key.
								if (loc >= 0) {
									bxiIn
											.getRecord(loc)
											.getField("QTY")
											.setNumber(
													bxiIn
															.getRecord(loc)
															.getField("QTY")
															.getNumber()
															.add(BigDecimal.ONE));
								} else {
									Record rec = bxiIn.append();
									rec.copyFrom(bxi.getRecord(k), null);
									rec.getField("QTY").setNumber(BigDecimal.ONE);
									rec.post();
								}

								bxiIn.post();
							}
						}

						RecordSet boxDocs = ((RecordSet[]) dataHolder.value)[0];

						// 处理单据分配箱记录集

						for (int k = 0, l = boxDocs.recordCount(); k < l; k++) {
							Record rec = docs.append();
							rec.copyFrom(box.getRecord(0), null);

							if (!gdn) {
								rec.getField("DOC_TYPE").setString(docType);
								rec.getField("DOC_NUM").setString(docNum);
								rec.getField("DOC_UNIT_ID").setNumber(docUnitId);
							}

							ei++;
						}

						docs.post();
					}
				}

				// The home for the entry's type must implement EntityMonoReadable, or the cast
				// throws. The document it reads is used only when an order is built below.
				EntityMonoReadable docHome = (EntityMonoReadable) WaiterFactory
						.getWaiter(Class.forName(DocIntf.getHome(docType)));
				VariantHolder docData = new VariantHolder();
				docData.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet(), new RecordSet() };
				if (!docHome.get(new Object[] { docUnitId, docNum }, docData,
						errmsg)) {
					throw new Exception(errmsg.value);
				}

				RecordSet docDtl = ((RecordSet[]) docData.value)[1];
				RecordSet docBxi = ((RecordSet[]) docData.value)[2];

				VariantHolder orderKey = new VariantHolder();

				// 按指令执行的单据先根据箱内商品生成订单，再以该订单进行收货
				if (docType.equals("PUC")) {
					// IMPL_BY_INS comes from the PSC that the PUC refers to, not from the PUC row.
					stmt
							.prepare("SELECT B.IMPL_BY_INS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PUC_NUM = :PUC_NUM");
					stmt.setBigDecimal("UNIT_ID", docUnitId);
					stmt.setString("PUC_NUM", docNum);

					ResultSet rs = stmt.executeQuery();
					rs.next();
					boolean implByIns = BoolStr.getBoolean(rs
							.getString("IMPL_BY_INS"));
					rs.close();

					// When set, the boxes are not received against the PUC directly. A new
					// purchase order is built from the box contents, priced from the PUC detail
					// lines, and the entry is switched to that order.
					if (implByIns) {
						dataHolder.value = new RecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet() };
						// getStructure fills the three transient sets with empty header, detail
						// and breakdown layouts for a new order.
						if (!pc.getStructure(dataHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}

						RecordSet order = ((RecordSet[]) dataHolder.value)[0];
						RecordSet orderDtl = ((RecordSet[]) dataHolder.value)[1];
						RecordSet orderBxi = ((RecordSet[]) dataHolder.value)[2];

						stmt
								.prepare("SELECT A.PSC_NUM, B.VDR_WAREH_ID AS DELIV_WAREH_ID, B.REMARKS FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PUC_NUM = :PUC_NUM");
						stmt.setBigDecimal("UNIT_ID", docUnitId);
						stmt.setString("PUC_NUM", docNum);

						rs = stmt.executeQuery();
						rs.next();
						BigDecimal delivWarehId = rs
								.getBigDecimal("DELIV_WAREH_ID");
						String pscNum = rs.getString("PSC_NUM");
						String remarks = rs.getString("REMARKS");
						rs.close();

						// The header takes the PSC number, the vendor warehouse of the PSC as
						// delivering warehouse, this warehouse as receiving warehouse, and the PSC
						// remarks.
						Record rec = order.append();
						rec.getField("PSC_NUM").setString(pscNum);
						rec.getField("RCV_WAREH_ID").setNumber(warehId);
						rec.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
						rec.getField("PSO_KIND").setString("T");
						rec.getField("BXI_ENABLED").setString(
								BoolStr.getString(bxiEnabled));
						rec.getField("REMARKS").setString(remarks);
						rec.post();

						for (int k = 0; k < dtlIn.recordCount(); k++) {
							BigDecimal qty = dtlIn.getRecord(k).getField("QTY")
									.getNumber();

							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								// Box products that are not found on the source document's detail
								// are silently left out of the generated order.
								int loc = docDtl.locate(0,
										new String[] { "PROD_ID" },
										new Object[] { dtlIn.getRecord(k)
												.getField("PROD_ID").getNumber() },
										0);

								if (loc >= 0) {
									Record line = orderDtl.append();
									line.copyFrom(docDtl.getRecord(loc), null);
									line.getField("QTY").setNumber(qty);
									// VAL = FNL_PRICE x QTY and MKV = MK_UNIT_PRICE x QTY, rounded
									// half-up to 2 places. TAX is taken as tax-inclusive: VAL / (1
									// + rate) x rate. For example, VAL 113.00 at rate 0.13 gives
									// TAX 13.00. These are double arithmetic.
									line.getField("VAL").setNumber(
											new BigDecimal(line.getField(
													"FNL_PRICE").getDouble()
													* qty.doubleValue())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.getField("TAX").setNumber(
											new BigDecimal(line.getField("VAL")
													.getDouble()
													/ (1.0 + line.getField(
															"TAX_RATE")
															.getDouble())
													* line.getField("TAX_RATE")
															.getDouble())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.getField("MKV").setNumber(
											new BigDecimal(line.getField(
													"MK_UNIT_PRICE").getDouble()
													* qty.doubleValue())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.post();
								}
							}
						}

						// bxiIn is set to null in the non-merging branch when breakdowns are off,
						// so from the second entry on this check keeps the loop from reading a
						// null set.
						if (bxiIn != null) {
							for (int k = 0; k < bxiIn.recordCount(); k++) {
								BigDecimal prodClsId = bxiIn.getRecord(k)
										.getField("PROD_CLS_ID").getNumber();
								BigDecimal colorId = bxiIn.getRecord(k)
										.getField("COLOR_ID").getNumber();
								String edition = bxiIn.getRecord(k)
										.getField("EDITION").getString();
								String egnStr = bxiIn.getRecord(k)
										.getField("EGN_STR").getString();
								BigDecimal qty = bxiIn.getRecord(k)
										.getField("QTY").getNumber();

								if (qty.compareTo(BigDecimal.ZERO) != 0) {
									// Each summed breakdown key is matched on the PUC's breakdown
									// rows. Only matching keys become order breakdown lines, with
									// BOX set to the box count.
									int loc = docBxi.locate(0, new String[] {
											"PROD_CLS_ID", "COLOR_ID",
											"EDITION", "EGN_STR" },
											new Object[] { prodClsId, colorId,
													edition, egnStr }, 0);

									if (loc >= 0) {
										Record line = orderBxi.append();
										line.copyFrom(docBxi.getRecord(loc),
												null);
										line.getField("BOX").setNumber(qty);
										// LINE_NUM follows the position in bxiIn, so gaps appear
										// where rows were skipped.
										line.getField("LINE_NUM").setNumber(
												new BigDecimal(k + 1));
										line.post();
									}
								}
							}
						}

						// The three sets are turned into delta sets, the form add takes. add
						// returns the new order key {unit id, number} in orderKey.
						DeltaRecordSet[] deltas = { new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(order, deltas[0]);
						RecordSetHelper.saveToDeltaRecordSet(orderDtl, deltas[1]);
						RecordSetHelper.saveToDeltaRecordSet(orderBxi, deltas[2]);

						if (!pc.add(null, deltas, orderKey, null, errmsg)) {
							throw new Exception(errmsg.value);
						}

						BigDecimal orderUnitId = (BigDecimal) ((Object[]) orderKey.value)[0];
						String orderNum = (String) ((Object[]) orderKey.value)[1];

						// Rows si..ei-1 of docs belong to the current document. si is always 0 and
						// docs is cleared per entry, so this covers every row appended in this
						// pass.
						for (int k = si; k < ei; k++) {
							docs.getRecord(k).getField("DOC_TYPE").setString("PUO");
							docs.getRecord(k).getField("DOC_UNIT_ID").setNumber(
									orderUnitId);
							docs.getRecord(k).getField("DOC_NUM").setString(orderNum);
							docs.getRecord(k).post();
						}

						// All boxes collected for this document are attached to the new order
						// before it is confirmed and checked.
						for (int k = 0; k < docs.recordCount(); k++) {
							// Each box is attached to the new order with the receiving warehouse.
							// Any attach failure stops the whole generation.
							if (!boxHome.attach(docs.getRecord(k).getField(
									"BOX_CODE").getString(), "PUO",
									orderUnitId, orderNum, warehId, "CM",
									false, errmsg)) {
								throw new Exception(errmsg.value);
							}
						}

						// check runs only if confirm succeeded, because || stops evaluating at the
						// first false result.
						if (!pc.confirm(orderKey.value, null, errmsg)
								|| !pc.check(orderKey.value, null, errmsg)) {
							throw new Exception(errmsg.value);
						}

						// From here the entry is keyed by the new order, so the grouping and task
						// generation below use PUO instead of PUC.
						docType = "PUO";
						docUnitId = orderUnitId;
						docNum = orderNum;

						dataHolder.value = new RecordSet();
						// If no task can be read for the generated order, generation fails.
						if (!taskHome.get(new Object[] { ownerId, docType,
								docUnitId, docNum }, dataHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}
					}
				} else if (docType.equals("IBC")) {
					// Unlike the PUC path, IMPL_BY_INS is read from the IBC row itself.
					stmt
							.prepare("SELECT IMPL_BY_INS FROM IBC WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
					stmt.setBigDecimal("UNIT_ID", docUnitId);
					stmt.setString("IBC_NUM", docNum);

					ResultSet rs = stmt.executeQuery();
					rs.next();
					boolean implByIns = BoolStr.getBoolean(rs
							.getString("IMPL_BY_INS"));
					rs.close();

					// Same steps as the PUC branch, using the internal order home, IBC pricing and
					// an IBO key. The header sets IBO_KIND and no BXI_ENABLED field.
					if (implByIns) {
						dataHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), new RecordSet() };
						if (!io.getStructure(dataHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}

						RecordSet order = ((RecordSet[]) dataHolder.value)[0];
						RecordSet orderDtl = ((RecordSet[]) dataHolder.value)[1];
						RecordSet orderBxi = ((RecordSet[]) dataHolder.value)[2];

						stmt
								.prepare("SELECT IBC_NUM, DELIV_WAREH_ID, REMARKS FROM IBC WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
						stmt.setBigDecimal("UNIT_ID", docUnitId);
						stmt.setString("IBC_NUM", docNum);

						rs = stmt.executeQuery();
						rs.next();
						BigDecimal delivWarehId = rs
								.getBigDecimal("DELIV_WAREH_ID");
						String ibcNum = rs.getString("IBC_NUM");
						String remarks = rs.getString("REMARKS");
						rs.close();

						Record rec = order.append();
						rec.getField("IBC_NUM").setString(ibcNum);
						rec.getField("RCV_WAREH_ID").setNumber(warehId);
						rec.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
						rec.getField("IBO_KIND").setString("T");
						rec.getField("REMARKS").setString(remarks);
						rec.post();

						for (int k = 0; k < dtlIn.recordCount(); k++) {
							BigDecimal qty = dtlIn.getRecord(k).getField("QTY")
									.getNumber();

							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								int loc = docDtl.locate(0,
										new String[] { "PROD_ID" },
										new Object[] { dtlIn.getRecord(k)
												.getField("PROD_ID").getNumber() },
										0);

								if (loc >= 0) {
									Record line = orderDtl.append();
									line.copyFrom(docDtl.getRecord(loc), null);
									line.getField("QTY").setNumber(qty);
									line.getField("VAL").setNumber(
											new BigDecimal(line.getField(
													"FNL_PRICE").getDouble()
													* qty.doubleValue())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.getField("TAX").setNumber(
											new BigDecimal(line.getField("VAL")
													.getDouble()
													/ (1.0 + line.getField(
															"TAX_RATE")
															.getDouble())
													* line.getField("TAX_RATE")
															.getDouble())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.getField("MKV").setNumber(
											new BigDecimal(line.getField(
													"MK_UNIT_PRICE").getDouble()
													* qty.doubleValue())
													.setScale(2,
															BigDecimal.ROUND_HALF_UP));
									line.post();
								}
							}
						}

						if (bxiIn != null) {
							for (int k = 0; k < bxiIn.recordCount(); k++) {
								BigDecimal prodClsId = bxiIn.getRecord(k)
										.getField("PROD_CLS_ID").getNumber();
								BigDecimal colorId = bxiIn.getRecord(k)
										.getField("COLOR_ID").getNumber();
								String edition = bxiIn.getRecord(k)
										.getField("EDITION").getString();
								String egnStr = bxiIn.getRecord(k)
										.getField("EGN_STR").getString();
								BigDecimal qty = bxiIn.getRecord(k)
										.getField("QTY").getNumber();

								if (qty.compareTo(BigDecimal.ZERO) != 0) {
									int loc = docBxi.locate(0, new String[] {
											"PROD_CLS_ID", "COLOR_ID",
											"EDITION", "EGN_STR" },
											new Object[] { prodClsId, colorId,
													edition, egnStr }, 0);

									if (loc >= 0) {
										Record line = orderBxi.append();
										line.copyFrom(docBxi.getRecord(loc),
												null);
										line.getField("BOX").setNumber(qty);
										line.getField("LINE_NUM").setNumber(
												new BigDecimal(k + 1));
										line.post();
									}
								}
							}
						}

						DeltaRecordSet[] deltas = { new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(order, deltas[0]);
						RecordSetHelper.saveToDeltaRecordSet(orderDtl, deltas[1]);
						RecordSetHelper.saveToDeltaRecordSet(orderBxi, deltas[2]);

						if (!io.add(null, deltas, orderKey, null, errmsg)) {
							throw new Exception(errmsg.value);
						}

						BigDecimal orderUnitId = (BigDecimal) ((Object[]) orderKey.value)[0];
						String orderNum = (String) ((Object[]) orderKey.value)[1];

						// Same re-keying as for PUO: the docs rows of this entry are pointed at
						// the new IBO before the boxes are attached.
						for (int k = si; k < ei; k++) {
							docs.getRecord(k).getField("DOC_TYPE").setString("IBO");
							docs.getRecord(k).getField("DOC_UNIT_ID").setNumber(
									orderUnitId);
							docs.getRecord(k).getField("DOC_NUM").setString(orderNum);
							docs.getRecord(k).post();
						}

						for (int k = 0; k < docs.recordCount(); k++) {
							if (!boxHome.attach(docs.getRecord(k).getField(
									"BOX_CODE").getString(), "IBO",
									orderUnitId, orderNum, warehId, "CM",
									false, errmsg)) {
								throw new Exception(errmsg.value);
							}
						}

						if (!io.confirm(orderKey.value, null, errmsg)
								|| !io.check(orderKey.value, null, errmsg)) {
							throw new Exception(errmsg.value);
						}

						docType = "IBO";
						docUnitId = orderUnitId;
						docNum = orderNum;

						dataHolder.value = new RecordSet();
						if (!taskHome.get(new Object[] { ownerId, docType,
								docUnitId, docNum }, dataHolder, errmsg)) {
							throw new Exception(errmsg.value);
						}
					}
				}

				// When merging, each dl entry is added to one shared task; with the delivery-unit
				// split on, a change of document key or delivery unit first flushes the previous
				// group, then the loop repeats once so the current entry starts a new group.
				if (merging) {
					// 处理收货单据
					do {
						// Trace with split on and dl keys A, A, B. Entries 0 and 1 go into group
						// A. At entry 2, splitting becomes true and the key differs, so nothing is
						// added. The flush sends A, sets prev to B and clears the lists. The
						// second pass sets splitting false, adds B, and flushes it as the last
						// entry.
						if (splittedByDelivUnit) {
							// 遇到新的单据或发货单位时，先生成前一组的收货任务，再重新处理当前单据
							splitting = !splitting
									&& i > 0
									&& (!docType.equals(prevDocType)
											|| docUnitId
													.compareTo(prevDocUnitId) != 0 || delivUnitId
											.compareTo(prevDelivUnitId) != 0);
						}

						if ((!splittedByDelivUnit)
								|| (i == 0)
								|| (docType.equals(prevDocType)
										&& docUnitId.compareTo(prevDocUnitId) == 0 && delivUnitId
										.compareTo(prevDelivUnitId) == 0)) {
							// 累计到本次生成的收货任务

							dt.add(docType);
							du.add(docUnitId);
							dn.add(docNum);

							if ((!gdn) || !handledGdnNums.contains(parts[4])) {
								// Lines with the same PROD_ID are summed across every entry of the
								// group. For example, 10 from one document and 4 from another give
								// 14 in dtlOut.
								for (int k = 0, l = dtlIn.recordCount(); k < l; k++) {
									int loc = dtlOut.locate(0, "PROD_ID", dtlIn
											.getRecord(k).getField("PROD_ID")
											.getNumber(), 0);

									if (loc >= 0) {
										dtlOut
												.getRecord(loc)
												.getField("QTY")
												.setNumber(
														dtlOut
																.getRecord(loc)
																.getField("QTY")
																.getNumber()
																.add(
																		dtlIn
																				.getRecord(
																						k)
																				.getField(
																						"QTY")
																				.getNumber()));
									} else {
										Record rec = dtlOut.append();
										rec.copyFrom(dtlIn.getRecord(k), null);
										rec.post();
									}

									dtlIn.post();
								}

								if (bxiEnabled) {
									for (int k = 0, l = bxiIn.recordCount(); k < l; k++) {
										int loc = bxiOut
												.locate(
														0,
														new String[] {
																"PROD_CLS_ID",
																"COLOR_ID",
																"EDITION",
																"EGN_STR" },
														new Object[] {
																bxiIn
																		.getRecord(
																				k)
																		.getField(
																				"PROD_CLS_ID")
																		.getNumber(),
																bxiIn
																		.getRecord(
																				k)
																		.getField(
																				"COLOR_ID")
																		.getNumber(),
																bxiIn
																		.getRecord(
																				k)
																		.getField(
																				"EDITION")
																		.getString(),
																bxiIn
																		.getRecord(
																				k)
																		.getField(
																				"EGN_STR")
																		.getString() },
														0);
										if (loc >= 0) {
											bxiOut
													.getRecord(loc)
													.getField("QTY")
													.setNumber(
															bxiOut
																	.getRecord(
																			loc)
																	.getField(
																			"QTY")
																	.getNumber()
																	.add(
																			bxiIn
																					.getRecord(
																							k)
																					.getField(
																							"QTY")
																					.getNumber()));
										} else {
											Record rec = bxiOut.append();
											rec.copyFrom(bxiIn.getRecord(k),
													null);
											rec
													.getField("QTY")
													.setNumber(
															bxiIn
																	.getRecord(
																			k)
																	.getField(
																			"QTY")
																	.getNumber());
											rec.post();
										}

										bxiOut.post();
									}
								}

								// Every docs row is copied, so docsOut lists each box assignment
								// of the group, already re-keyed to PUO or IBO where an order was
								// built.
								for (int k = 0, l = docs.recordCount(); k < l; k++) {
									Record rec = docsOut.append();
									rec.copyFrom(docs.getRecord(k), null);
									rec.post();
								}
							}
						}

						// The group is flushed on the last dl entry, or on a key change under the
						// split rule. When the split flush happens, the do-while runs again and
						// the current entry is accumulated into the cleared lists.
						if (i == j - 1
								|| (splittedByDelivUnit && (i > 0 && (!docType
										.equals(prevDocType)
										|| docUnitId.compareTo(prevDocUnitId) != 0 || delivUnitId
										.compareTo(prevDelivUnitId) != 0)))) {
							taskParams.put("BOX", docsOut);
							taskParams.put("DTL", dtlOut);
							// When breakdowns are disabled, the BXI parameter is passed as null.
							// The variable itself is nulled, so later code must not assume it
							// still exists.
							if (!bxiEnabled) {
								bxiOut = null;
							}
							taskParams.put("BXI", bxiOut);
							// The merged call takes the group's documents as three parallel arrays
							// and one set of summed lines for the whole group.
							if (!taskHome.generate(
									dt.toArray(new String[] {}),
									du
											.toArray(new BigDecimal[] {}),
									dn
											.toArray(new String[] {}), taskParams, taskHolder,
									errmsg)) {
								throw new Exception(errmsg.value);
							}

							// A task home may return a full key array or just a number. A number
							// is paired with the owner id so that rl always holds key arrays.
							if (taskHolder.value.getClass().isArray()) {
								rl.add((Object[]) taskHolder.value);
							} else {
								rl.add(new Object[] { ownerId, taskHolder.value });
							}

							// Without the split, the lists are never cleared and the only flush
							// happens at the last entry, so every entry ends up in one task call.
							if (splittedByDelivUnit) {
								prevDocType = docType;
								prevDocUnitId = docUnitId;
								prevDelivUnitId = delivUnitId;

								dt.clear();
								du.clear();
								dn.clear();

								docsOut.clear();
								dtlOut.clear();
								if (bxiOut != null) {
									bxiOut.clear();
								}
							}
						}

						// The group key starts at the first entry. After that it changes only when
						// a split flush happens.
						if (splittedByDelivUnit) {
							if ((i == 0)) {
								prevDocType = docType;
								prevDocUnitId = docUnitId;
								prevDelivUnitId = delivUnitId;
							}
						}
					} while (splitting);

					// GDN entries only occur when merging is true, because the first loop turns
					// merging on for every GDN, so this is the only place the list is updated.
					if (gdn) {
						if (!handledGdnNums.contains(parts[4])) {
							handledGdnNums.add(parts[4]);
						}
					}
				} else {
					// Without merging, each entry produces its own task from its own sets, passed
					// directly. They are cleared right after the call.
					taskParams.put("BOX", docs);
					taskParams.put("DTL", dtlIn);
					if (!bxiEnabled) {
						bxiIn = null;
					}
					taskParams.put("BXI", bxiIn);
					if (!taskHome.generate(docType, docUnitId, docNum, taskParams, taskHolder, errmsg)) {
						throw new Exception(errmsg.value);
					}

					if (taskHolder.value.getClass().isArray()) {
						rl.add((Object[]) taskHolder.value);
					} else {
						rl.add(new Object[] { ownerId, taskHolder.value });
					}
				}

				// 清空所有单据明细和受控信息处理的记录集
				dtlIn.clear();
				if (bxiEnabled) {
					bxiIn.clear();
				}
				docs.clear();
			}

			// Progress "PG" stops after the tasks are generated; "CN" also confirms the resulting
			// receipt notes, and "RD" confirms them and then receives them.
			if (!progress.equals("PG")) {
				GoodsReceiptNoteHome grn = WaiterFactory
						.getWaiter(GoodsReceiptNoteHome.class);

				// Each key in rl comes from a task generate call and is passed here as the receipt
				// note key. Any progress value other than CN or RD does nothing in this loop.
				for (int i = 0, j = rl.size(); i < j; i++) {
					Object[] noteKey = rl.get(i);

					if (progress.equals("CN")) {
						if (!grn.confirm(noteKey, null, errmsg)) {
							throw new Exception(errmsg.value);
						}
					} else if (progress.equals("RD")) {
						if (!grn.confirm(noteKey, null, errmsg)) {
							throw new Exception(errmsg.value);
						}

						if (!grn.receive(noteKey, null, errmsg)) {
							throw new Exception(errmsg.value);
						}
					}
				}
			}

			// True means every dl entry produced a task call. An empty dl, for example when every
			// GDN-derived peer lacked a task row, also returns true.
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errmsg);
			// Any failure rolls back the whole transaction, including orders created and boxes
			// attached earlier in this call.
			TxUnit.setRollback();
		}

		return false;
	}
}
