/*
 * Validates boxes for delivery from a warehouse and turns validated boxes into goods delivery
 * notes, creating a replacement order first for some documents. validate reads one box with its
 * document link, reduces it to a single document row, and rejects it on several conditions: wrong
 * warehouse, closed link, no size detail when that is required, no delivery task, or a pending
 * stock-out already holding the box. generate groups the supplied document boxes by document and
 * validates every box through the BoxDeliverHome waiter. It then totals box quantities in scratch
 * record sets. When an SLC or IBC is implemented by instruction and auto-admission is on, it
 * replaces the document with a new confirmed and checked SLO or IBO and re-attaches the boxes. It
 * then generates one delivery note per document, or a single merged note, and optionally confirms
 * or delivers them. Both methods share one NamedStatement on the TxUnit connection, re-preparing
 * it for each query.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.BoxDeliverHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class BoxDeliverWaiter implements BoxDeliverHome {

	/**
	 * Message texts come from the Res bundle in this class's package; each one used here takes the
	 * box code as argument {0}.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(BoxDeliverWaiter.class.getPackage().getName() + ".Res");

	/**
	 * On success returns true and leaves container.value, which must already hold a RecordSet,
	 * with exactly one row describing the box and the document it belongs to. param must be a
	 * HashMap holding WAREH_ID, BXI_ENABLED as a Boolean and AUTO_ADM as a BoolStr string. A
	 * missing BXI_ENABLED fails the unboxing, which is caught like any other error. Every failure
	 * is formatted into message and turned into false rather than thrown.
	 */
	@Override
	public boolean validate(String boxCode, Object param, VariantHolder<Object> container, VariantHolder<String> message) {
			try {
				RecordSet	mps         = (RecordSet) container.value;
				HashMap		pms         = (HashMap) param;
				BigDecimal	warehId     = (BigDecimal) pms.get("WAREH_ID");		//倉庫
				boolean	bxi_enabled = (Boolean) pms.get("BXI_ENABLED");		
				boolean	auto_adm    = BoolStr.getBoolean((String) pms.get("AUTO_ADM"));
				NamedStatement sta = new NamedStatement(TxUnit.getConnection());
				// The $IIF$ expression compares the physical warehouse from WAREH_CLU_DTL when the
				// link's warehouse has a cluster row, and the link's own warehouse when it has
				// none. Only effective boxes whose DOC_BOX link is not closed qualify, and a box
				// can match one row per document it is linked to.
				String sqlb = "SELECT A.BOX_CODE, A.BOX_STD_ID, A.BXI_ENABLED, A.UID_ENABLED, A.PROD_CLS_ID, "
						+ "       D.PROD_CLS_CODE, C.PROD_ID, C.PROD_CODE, D.PROD_NAME, A.COLOR_ID, A.EDITION, D.SPEC_GRP_ID, D.QTY_DIGIT, "
						+ "       A.EGN_STR, A.SAT_ID, E.SAT_NUM, A.TTL_QTY, A.EFFECTIVE, A.PROGRESS, A.REMARKS, "
						+ "       B.DOC_TYPE, B.DOC_UNIT_ID, B.DOC_NUM "
			             + "  FROM ((((BOX A INNER JOIN DOC_BOX B "
			             + "             ON (A.BOX_CODE = B.BOX_CODE)) "
			             + "             LEFT OUTER JOIN PRODUCT C "
			             + "             ON (A.PROD_ID = C.PROD_ID)) "
			             + "             LEFT OUTER JOIN PROD_CLS D "
			             + "             ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) "
			             + "             LEFT OUTER JOIN SAT E "
			             + "             ON (A.SAT_ID = E.SAT_ID)) "
			             + "             LEFT OUTER JOIN WAREH_CLU_DTL F "
			             + "             ON (B.WAREH_ID = F.LGC_WAREH_ID) "
			             + " WHERE A.BOX_CODE = :BOX_CODE "
			             + "   AND A.EFFECTIVE	 = :EFFECTIVE   "
			             + "   AND B.CLOSED = :CLOSED "
			             + "   AND $IIF$(F.PHY_WAREH_ID IS NULL, B.WAREH_ID, F.PHY_WAREH_ID) IN (:WAREH_ID, :WAREH_ID_1)";
				sta.prepare(sqlb);
				sta.setString("BOX_CODE", boxCode);	//箱號
				sta.setString("EFFECTIVE",	"T");
				sta.setBigDecimal("WAREH_ID", warehId);
				// The second warehouse bind lets a link whose resolved warehouse is
				// Global.UNKNOWN_ID pass as well as the requested warehouse.
				sta.setBigDecimal("WAREH_ID_1", Global.UNKNOWN_ID);
				sta.setString("CLOSED", "F");
				ResultSet rs = sta.executeQuery();
				//讀取數據記錄集
				RecordSetHelper.loadFromResultSet(rs, mps);	
			
				// No row means the box is missing, ineffective, closed on every link, or held in
				// another warehouse; all of these give the same not-deliverable message.
				if (mps.recordCount() == 0) {
					throw new Exception(MessageFormat.format(messages.getString("MSG_BOX_IS_NOT_DELIVEABLE"), boxCode));
				}
	
				// The size-detail check reads row 0 only. That is sound because BXI_ENABLED comes
				// from the BOX table and is the same on every joined row.
				if (bxi_enabled
					&& !BoolStr.getBoolean(mps.getRecord(0).getField("BXI_ENABLED").getString())) {
					throw new Exception(MessageFormat.format(messages
						   .getString("MSG_BOX_MUST_BE_BXI_ENABLED"), boxCode));
				}
				
				// When a box is linked to several documents, one row is kept: the first SLO row,
				// else the first IBO row, else row 0. For example, rows (SLC, SLO) keep index 1.
				// Rows (SLC, PSC) find neither type and keep index 0.
				if (mps.recordCount() > 1) {
					int index = mps.locate(0, "DOC_TYPE", "SLO", 0);
					
					if (index < 0) {
						index = mps.locate(0, "DOC_TYPE", "IBO", 0);
						if (index < 0) {
							index = 0;
						}
					}
	
					// Deleting from the highest index down keeps the indexes of rows not yet
					// visited unchanged, including the kept index.
					for (int i = mps.recordCount() - 1; i >= 0; i--) {
						if (index != i) {
							mps.delete(i);
						}
					}
				}
	
	
				// The owning unit comes from the session context and scopes both the task lookup
				// and the stock-out lookup below.
				BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
				// Without auto-admission the chosen document must have a warehouse delivery task
				// for this owner. The task may name this warehouse or no warehouse at all.
				if (!auto_adm) {
					String sql = " SELECT TASK_DOC_NUM FROM WAREH_DELIV_TASK "
							+ " WHERE UNIT_ID = :UNIT_ID "
							+ "   AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID "
							+ "   AND TASK_DOC_TYPE = :TASK_DOC_TYPE "
							+ "   AND TASK_DOC_NUM = :TASK_DOC_NUM "
							+ "   AND (WAREH_ID = :WAREH_ID OR WAREH_ID IS NULL)";
			
					sta.prepare(sql);
				
					sta.setBigDecimal("UNIT_ID", ownerId);
					sta.setString("TASK_DOC_TYPE", mps.getRecord(0).getField(
						"DOC_TYPE").getString());
					sta.setBigDecimal("TASK_DOC_UNIT_ID", mps.getRecord(0)
						.getField("DOC_UNIT_ID").getNumber());
					sta.setString("TASK_DOC_NUM", mps.getRecord(0).getField(
						"DOC_NUM").getString());
					sta.setBigDecimal("WAREH_ID", warehId);
					rs = sta.executeQuery();
					
					// Only the existence of a task row matters, so its content is never read.
					if (!rs.next()) {
						throw new Exception(MessageFormat.format(messages
							   .getString("MSG_BOX_IS_NOT_DELIVEABLE"), boxCode));
					} else {
						rs.close();
					}
				
				}
				
				
				// This looks for a stock-out of the same source document, in this warehouse and
				// for this owner, whose box row holds a positive BOX count. Its delivery note must
				// be in progress PG, CN, FI or FD. A match means the box is already committed to a
				// delivery.
				String sql = " SELECT B.GDN_NUM "
									+ " FROM ((STB A "
									+ "           INNER JOIN GDN B "
									+ "                      ON (A.UNIT_ID = B.UNIT_ID "
									+ "                          AND A.STB_NUM = B.GDN_NUM)) "
									+ "           INNER JOIN STB_BOX C "
									+ "                      ON(A.UNIT_ID = C.UNIT_ID "
									+ "                         AND A.STB_NUM = C.STB_NUM)) "
									+ " WHERE A.UNIT_ID = :UNIT_ID "
									+ "   AND A.WAREH_ID = :WAREH_ID"
									+ "   AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE "
									+ "   AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID "
									+ "   AND A.SRC_DOC_NUM = :SRC_DOC_NUM "
									+ "   AND C.BOX_CODE = :BOX_CODE"
									+ "   AND A.EFFECTIVE	 = :EFFECTIVE   " //未完成
									+ "   AND A.SUSPENDED	 = :SUSPENDED   " //未中止
									+ "   AND A.CANCELLED	 = :CANCELLED   " //未作廢
									+ "   AND B.PROGRESS IN (:PROGRESS_1, :PROGRESS_2, :PROGRESS_3, :PROGRESS_4)  "
									+ "   AND C.BOX > 0 ";

			sta.prepare(sql);
		
			sta.setBigDecimal("UNIT_ID", ownerId);
			sta.setBigDecimal("WAREH_ID", warehId);
			sta.setString("SRC_DOC_TYPE", mps.getRecord(0).getField("DOC_TYPE")
				   .getString());
			sta.setBigDecimal("SRC_DOC_UNIT_ID", mps.getRecord(0).getField(
				   "DOC_UNIT_ID").getNumber());
			sta.setString("SRC_DOC_NUM", mps.getRecord(0).getField("DOC_NUM")
				   .getString());
			// EFFECTIVE is bound to F here, unlike the box query above, so only stock-outs not yet
			// completed and neither suspended nor cancelled count as holding the box.
			sta.setString("EFFECTIVE", "F");
			sta.setString("SUSPENDED", "F");
			sta.setString("CANCELLED", "F");
			sta.setString("BOX_CODE", boxCode);
			sta.setString("PROGRESS_1", "PG");
			sta.setString("PROGRESS_2", "CN");
			sta.setString("PROGRESS_3", "FI");
			sta.setString("PROGRESS_4", "FD");
		
			rs = sta.executeQuery();
				
			// One matching row is enough to reject the box, so the result is not iterated further.
			if (rs.next()) {
				throw new Exception(MessageFormat.format(messages
						   .getString("MSG_BOX_HAS_BEEN_DELIVERED"), boxCode));
			} else {
				rs.close();
			}
		
			sta.close();//回收statement
			
			return true;
		}catch(Exception e) {
			ExceptionFormat.format(e, message); 
			return false;
		}
	}

	/**
	 * docBoxes must be a RecordSet of document-box rows with at least DOC_TYPE, DOC_UNIT_ID,
	 * DOC_NUM, RCV_UNIT_ID and BOX_CODE. param must carry WAREH_ID, PROGRESS, BXI_ENABLED,
	 * AUTO_ADM and an optional MERGING. Any failure formats message, flags the transaction for
	 * rollback and returns false.
	 */
	@Override
	public boolean generate(Object param, Object docBoxes, VariantHolder<String> message) {

		try {
			Index idx = new Index(new String[] { "DOC_TYPE", "DOC_UNIT_ID",
				   "RCV_UNIT_ID" });

			// The first index only serves to list the document rows; an empty listing (null) means
			// nothing to deliver, and the method succeeds without any database work.
			idx.build((RecordSet)docBoxes);
			Record[] docs = idx.list();
			if (docs == null) {
				return true;
			}
			// BXI_ENABLED is read as a Boolean object and later unboxed, so it must be present;
			// PROGRESS must also be present because it is compared after the loop.
			HashMap pms             = (HashMap) param;
			BigDecimal      warehId = (BigDecimal) pms.get("WAREH_ID");
			String          pro     = (String) pms.get("PROGRESS");
			Boolean         bxi     = (Boolean) pms.get("BXI_ENABLED");
			// MERGING defaults to false when absent; when true, all documents end up in one
			// delivery note generated after the last document.
			Boolean         mer     = false;
			if (pms.get("MERGING") != null) {
				mer = (Boolean) pms.get("MERGING");
			}
			// AUTO_ADM together with a document's IMPL_BY_INS flag decides whether an SLC or IBC
			// is replaced by a newly created order.
			boolean         adm     = BoolStr.getBoolean((String) pms.get("AUTO_ADM"));
			BigDecimal      own     = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// Boxes are validated through the waiter obtained from the factory rather than by
			// calling validate directly, so whatever implementation the factory returns is used.
			BoxDeliverHome  bxw     = WaiterFactory.getWaiter(BoxDeliverHome.class);
			BoxHome         box     = WaiterFactory.getWaiter(BoxHome.class);
			SalesOrderHome  slo     = WaiterFactory.getWaiter(SalesOrderHome.class);
			InternalOrderHome ibo   = WaiterFactory.getWaiter(InternalOrderHome.class);
			GoodsDeliveryTaskHome gdt    = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
			
			VariantHolder var    = new VariantHolder();
			NamedStatement sta = new NamedStatement(TxUnit.getConnection());

			//構造明細合計記錄集(用於生產單)
			RecordSet dtl = new RecordSet();
			// The WHERE 1 = 2 queries return no rows; they only give dtl, bxis and tmbx the column
			// formats of the matching tables to fill in memory.
			String sqldt = "SELECT B.PROD_CLS_ID, A.PROD_ID, C.STK_ADOPTED, A.QTY, A.VAL, A.TAX, A.MKV "
										+ " FROM ((STB_DTL A " 
										+ "     INNER JOIN PRODUCT B "
										+ "                ON (A.PROD_ID = B.PROD_ID)) "
									     + "     INNER JOIN PROD_CLS C "
									     + "             	ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
										+ " WHERE 1 = 2 "
										+ " ORDER BY B.PROD_CLS_ID, A.PROD_ID";
			sta.prepare(sqldt);
			RecordSetHelper.loadFromResultSet(sta.executeQuery(), dtl);

			//構造匹碼明細合計記錄集(用於生產單)
			RecordSet bxis = new RecordSet();
			String sqlbxi = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
						+ " FROM (STB_BXI A INNER JOIN PROD_CLS B "
						+ "                 ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
						+ " WHERE 1 = 2 "
						+ " ORDER BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR";
			sta.prepare(sqlbxi);
			RecordSetHelper.loadFromResultSet(sta.executeQuery(), bxis);
			
			//構造箱號合計記錄集(用於生產單)
			RecordSet tmbx = new RecordSet();  
			
			// BOX is a constant 0 column so the box summary has a BOX field alongside the document
			// key and box code.
			String sqltmbx = "SELECT DOC_TYPE, DOC_UNIT_ID, DOC_NUM, BOX_CODE, 0 AS BOX " 	//BOX 是箱唛均碼
									+ " FROM DOC_BOX "
									+ " WHERE 1 = 2 "
									+ " ORDER BY BOX_CODE";
			sta.prepare(sqltmbx);
			RecordSetHelper.loadFromResultSet(sta.executeQuery(), tmbx);
			
			//合併實物倉明細合計記錄集
			RecordSet m_dtl = new RecordSet(dtl.getFormat());
			RecordSet m_bxi = new RecordSet(bxis.getFormat());
			
			//合併箱號合計記錄集
			RecordSet m_tmbx = new RecordSet(tmbx.getFormat());
			//單據類型+","+單據單位+","+單據編號
			ArrayList ppts = new ArrayList();	
			//聲明固定變量
			String doc_uid = "";
			BigDecimal sum = new BigDecimal(0);
			String task    = "";
			// Each key is stored as "type,unit,num" once, in first-seen order. The split in the
			// loop below relies on that format, so a comma inside a document type or number would
			// break it.
			for (int j = 0; j < docs.length; j++) {
				String doc_type    = docs[j].getField("DOC_TYPE").getString();
				String doc_num     = docs[j].getField("DOC_NUM").getString();
				BigDecimal doc_unit_id = docs[j].getField("DOC_UNIT_ID").getNumber();
				if (!ppts.contains(doc_type + "," + doc_unit_id + "," + doc_num)) {
					ppts.add(doc_type + "," + doc_unit_id  + "," + doc_num);
				}
			}
			/**校驗箱號**/
			VariantHolder vass = new VariantHolder();
			VariantHolder tmdt = new VariantHolder();

			Index indox = new Index(new String[] { "DOC_TYPE", "DOC_UNIT_ID",
					   "DOC_NUM" });
			// The second index keys document boxes by full document identity, so indox.list
			// returns all boxes of one document.
			indox.build((RecordSet) docBoxes);

			//生成配送單參數
			ArrayList doctype = new ArrayList();
			ArrayList unitid = new ArrayList();
			ArrayList docnum = new ArrayList();
			ArrayList list = new ArrayList();
			VariantHolder obj = new VariantHolder();
			// m_param is shared by every generate call below. Its BOX, DTL and BXI entries are
			// replaced before each call.
			HashMap m_param = new HashMap();
			m_param.put("WAREH_ID", warehId);
			m_param.put("AUTO_EXEC", "F");
			m_param.put("GEN_DTL", "T");
			m_param.put("MERGE", BoolStr.getString(mer));
		
			/**箱號校驗， 箱碼明細組織**/
			Object vas = null;
			int max = ppts.size();
			for (int x = 0; x < max; x++) {
				String[] nms  = ((String) ppts.get(x)).split(",");
				String pps    = nms[0];
				BigDecimal id = new BigDecimal(nms[1]);
				String num    = nms[2];
				
				// orig_count marks where this document's rows start in tmbx, and trig_count ends
				// just past its last appended row. These bounds are the range that gets re-keyed
				// when a replacement order is created.
				int orig_count = tmbx.recordCount();
				int trig_count = orig_count;
				boolean gen = true;

				Record[] dbs = indox.list(new Object[] { pps, id, num });
				for (int i = 0, n =dbs.length; i < n; i++) {
					String box_code = dbs[i].getField("BOX_CODE")
						  .getString();

					// Each validation gets a fresh TransientRecordSet, because validate loads its
					// result rows into the set it is given.
					vass.value = new TransientRecordSet();
					if (!bxw.validate(box_code, param, vass, message)) {
						throw new Exception(message.value);
					}
					//輸出校驗箱號明細記錄集
					RecordSet box_list = (RecordSet) vass.value;

					// validate may keep a different document row than the one being processed. For
					// example, a box linked to both this SLC and an SLO validates as the SLO, and
					// is then rejected here as not deliverable for the SLC.
					if (!(box_list.getRecord(0).getField("DOC_TYPE").getString()
						  .equals(pps))
						|| box_list.getRecord(0).getField("DOC_UNIT_ID").
						  getNumber().compareTo(id) != 0
						|| !box_list.getRecord(0).getField("DOC_NUM")
						  .getString().equals(num)) {
						throw new Exception(MessageFormat.format(messages.getString("MSG_BOX_IS_NOT_DELIVEABLE"), 
							  box_code));
					}
					/**獲取箱號明細數據**/
					var.value = new RecordSet[] { new RecordSet(), new RecordSet(),
						  new RecordSet(), new RecordSet() };
					
					//獲取箱號明细数据
					boolean vw = box.get(box_code, var, message); 
					if (!vw) {
						throw new Exception(message.value);
					}
					RecordSet box_dtl = ((RecordSet[])var.value)[1];	//箱碼明細
					//匯總明細數據
					for (int k = 0, m = box_dtl.recordCount(); k < m; k++) {
						BigDecimal qty = box_dtl.getRecord(k).getField("QTY")
							  .getNumber();
						// Zero-quantity lines are skipped. Otherwise quantities add up per
						// PROD_ID: for example, two boxes holding 3 and 5 of one product leave a
						// single dtl row with QTY 8.
						if (qty.compareTo(BigDecimal.ZERO) != 0) {
							int index = dtl.locate(0, "PROD_ID", box_dtl.getRecord(k)
									.getField("PROD_ID").getNumber(), 0);
							
							if (index >= 0) {
								dtl.getRecord(index).getField("QTY").setNumber(dtl
									  .getRecord(index).getField("QTY").getNumber().add(qty));
							} else {
								Record rec = dtl.append();
								rec.copyFrom(box_dtl.getRecord(k), null);
								rec.post();
							}
							dtl.post();
						}
					}
					// Size rows are counted rather than summed. Each one adds 1 to the QTY of its
					// PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR group, so two boxes with one
					// matching size row each give QTY 2.
					if (bxi) {
						/**匯總匹碼明細合計數據**/
						RecordSet sbxi = ((RecordSet[])var.value)[2];
						for (int k = 0, m = sbxi.recordCount(); k < m; k++) {
							int index = bxis
								  .locate(
								  0, new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",	"EGN_STR"}, 
								new Object[] { sbxi.getRecord(k).getField("PROD_CLS_ID").getNumber(),
												sbxi.getRecord(k).getField("COLOR_ID").getNumber(),											
												sbxi.getRecord(k).getField("EDITION").getString(), 
												sbxi.getRecord(k).getField("EGN_STR").getString() }, 
									0);
							if (index >= 0) {
								bxis.getRecord(index).getField("QTY")
									  .setNumber(bxis.getRecord(index).getField("QTY")
										  .getNumber().add(BigDecimal.ONE));
							} else {
								Record rec = bxis.append();
								rec.copyFrom(sbxi.getRecord(k), null);
								rec.getField("QTY").setNumber(BigDecimal.ONE);
								rec.post();
							}
							bxis.post();
						}
					}

					/**匯總箱號明細**/
					RecordSet sbox = ((RecordSet[])var.value)[0];
					for (int k = 0, m = sbox.recordCount(); k < m; k++) {
						Record rec = tmbx.append();
						rec.copyFrom(sbox.getRecord(k), null);
						rec.getField("DOC_TYPE").setString(pps);
						rec.getField("DOC_UNIT_ID").setNumber(id);
						rec.getField("DOC_NUM").setString(num);
						rec.post();
						trig_count++;
					}
				}

				/**獲取生產單明細數據**/				
				EntityMonoReadable orig_doc = (EntityMonoReadable) WaiterFactory
					.getWaiter(Class.forName(DocIntf.getHome(pps)));
				vas = new Object[] { id, num };

				tmdt.value = new RecordSet[] { new RecordSet(), 
					     new RecordSet(), new RecordSet(), new RecordSet() };

				// The document is read by its {unit id, number} key into four record sets; index 1
				// is its detail and index 2 its size detail, used as templates for the new order
				// lines.
				boolean vw = orig_doc.get(vas, tmdt, message);
				if (!vw) {
					throw new Exception(message.value);
				}

				RecordSet orig_dtl  = ((RecordSet[])tmdt.value)[1];
				RecordSet orig_bxis = ((RecordSet[])tmdt.value)[2];

				//創建生產單
				VariantHolder trig_doc = new VariantHolder();
				// Only SLC and IBC documents can be replaced. Any other type, or an SLC or IBC
				// that does not qualify, goes on to delivery under its own key.
				if (pps.equals("SLC")) {
					sta.prepare("SELECT B.IMPL_BY_INS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
					sta.setBigDecimal("UNIT_ID", id);
					sta.setString("SLC_NUM", num);
					ResultSet rs = sta.executeQuery();
					rs.next();
					boolean ins = BoolStr.getBoolean(rs.getString("IMPL_BY_INS"));
					rs.close();
					// A replacement order is created only when the linked PSC is implemented by
					// instruction and auto-admission is on.
					if (ins && adm) {
						// getStructure fills var with the SLO header, detail and size-detail sets;
						// var still holds this document's last box read until then.
						vw = slo.getStructure(var, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						/**構造新生產單**/
						RecordSet trig_doc_h   = ((RecordSet[])var.value)[0];	//單据主表
						RecordSet trig_doc_d   = ((RecordSet[])var.value)[1];	//单据明细表
						RecordSet trig_doc_bxi = ((RecordSet[])var.value)[2];	//单据匹码明细表
						
						sta.prepare("SELECT A.PSC_NUM, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.REMARKS "
								+ "FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
						// This lookup is keyed on the document unit id, like the IMPL_BY_INS lookup
						// above.
						sta.setBigDecimal("UNIT_ID", id);
						sta.setString("SLC_NUM", num);
						rs = sta.executeQuery();
						rs.next();
						// The linked PSC supplies the receiving warehouse, taken from its
						// VDE_WAREH_ID, and the remarks copied into the new order.
						BigDecimal rid = rs.getBigDecimal("RCV_WAREH_ID");
						String rcc = rs.getString("PSC_NUM");
						String rm_err = rs.getString("REMARKS");
						rs.close();
						/*構建單据主表記錄**/
						Record trig_hv = trig_doc_h.append();
						trig_hv.getField("PSC_NUM").setString(rcc);		//生產單
						trig_hv.getField("DELIV_WAREH_ID").setNumber(warehId);	//配送倉庫
						trig_hv.getField("RCV_WAREH_ID").setNumber(rid);	//接收倉庫
						trig_hv.getField("PSO_KIND").setString("T");
						trig_hv.getField("BXI_ENABLED").setString(
							  BoolStr.getString(bxi));
						trig_hv.getField("REMARKS").setString(rm_err);	//備注
						trig_hv.post();
						//構造單據明細			
						for (int k = 0; k < dtl.recordCount(); k++) {
							BigDecimal qty = dtl.getRecord(k).getField("QTY")	
								  .getNumber();	//明細QTY
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								
								int index = orig_dtl.locate(0, new String[] { "PROD_ID" },
									  new Object[] { dtl.getRecord(k).getField("PROD_ID").getNumber() }, 0);
								if (index >= 0) {
									Record rec = trig_doc_d.append();
									rec.copyFrom(orig_dtl.getRecord(index), null);
									rec.getField("QTY").setNumber(qty);
									// Prices are recomputed in double and rounded to 2 places with
									// mode 4, half-up. For example, FNL_PRICE 12.5 times QTY 3
									// gives VAL 37.50.
									rec.getField("VAL")
										  .setNumber(new BigDecimal(rec.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, 4));
									// TAX treats VAL as tax-inclusive: VAL 113.00 at TAX_RATE 0.13
									// gives 113 / 1.13 * 0.13 = 13.00.
									rec.getField("TAX")
										  .setNumber(new BigDecimal(rec.getField("VAL").getDouble() / (1 + rec.getField("TAX_RATE").getDouble()) 
										  * rec.getField("TAX_RATE").getDouble()).setScale(2, 4));
									rec.getField("MKV")
										  .setNumber(new BigDecimal(rec.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, 4));
									rec.post();
								}
							}
						}
						// bxis can be null here from a previous document when size detail is off
						// and documents are not merged.
						if (bxis != null) {

							for (int k = 0; k < bxis.recordCount(); k++) {
								BigDecimal prod_cls_id = bxis.getRecord(k).getField("PROD_CLS_ID").getNumber();	//產品類別編號
								BigDecimal color_id = bxis.getRecord(k).getField("COLOR_ID").getNumber();	//花色編號
								String edition      = bxis.getRecord(k).getField("EDITION").getString();		//版號
								String egn_str      = bxis.getRecord(k).getField("EGN_STR").getString();	//尺碼片串
								BigDecimal qty      = bxis.getRecord(k).getField("QTY").getNumber();	//明細QTY
								if (qty.compareTo(BigDecimal.ZERO) != 0) {
									int index = orig_bxis
										  .locate(
										  0, new String[] { "PROD_CLS_ID", 
										                    "COLOR_ID", "EDITION", "EGN_STR"}, 
										  new Object[] { prod_cls_id, color_id, edition, egn_str }, 0);
									if (index >= 0) {
										Record rec = trig_doc_bxi.append();
										rec.copyFrom(orig_bxis.getRecord(index), null);
										rec.getField("BOX").setNumber(qty);
										// LINE_NUM is k + 1, the position in bxis, so it keeps
										// gaps where a group had zero quantity or no matching
										// original row.
										rec.getField("LINE_NUM").setNumber(new BigDecimal(k + 1));
										rec.post();
									}
								}
							}
						}
						//挂单
						DeltaRecordSet[] rs_obj = new DeltaRecordSet[] {
							     new DeltaRecordSet(), new DeltaRecordSet(),
							     new DeltaRecordSet() };
						// The new order is passed to add as delta sets for header, detail and size
						// detail; on success trig_doc.value holds the new key as {unit id,
						// number}.
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_h, rs_obj[0]);
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_d, rs_obj[1]);
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_bxi, rs_obj[2]);
						boolean slc_add = slo.add(null, rs_obj, trig_doc, null, message);
						if (!slc_add) {
							throw new Exception(message.value);
						}
						/**返回生產單明細**/	
						BigDecimal trig_doc_unit_id = (BigDecimal) ((Object[])trig_doc.value)[0];
						String trig_doc_num = (String) ((Object[])trig_doc.value)[1];
						//(@@)更新單據號碼
						for (int x1 = orig_count; x1 < trig_count; x1++) {
							tmbx.getRecord(x1).getField("DOC_TYPE").setString("SLO");
							tmbx.getRecord(x1).getField("DOC_UNIT_ID").setNumber(trig_doc_unit_id);
							tmbx.getRecord(x1).getField("DOC_NUM").setString(trig_doc_num);
							tmbx.getRecord(x1).post();
						}	
						
						/**更改生產單號碼，DOC_BOX. DOC_TYPE = :DOC_TYPE,DOC_UNIT_ID = :DOC_UNIT_ID,DOC_NUM = :DOC_NUM 字段**/
						for (int x1 = 0, n1 = tmbx.recordCount(); x1 < n1; x1++) {
							boolean al = box.attach(tmbx.getRecord(x1)
								  .getField("BOX_CODE").getString(),
								  "SLO", trig_doc_unit_id, trig_doc_num, warehId, "CM", false, message);
							if (!al) {
								throw new Exception(message.value);
							}
						}
						
						//確認生產單
						vw = slo.confirm(trig_doc.value, null, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						vw = slo.check(trig_doc.value, null, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						//構建子任務明細
						pps = "SLO";
						id = trig_doc_unit_id;
						num = trig_doc_num;
						/**獲取配送單任務明细*/
						var.value = new RecordSet();
						// The delivery task is looked up by {owner, type, unit id, number}; only
						// its success is used.
						boolean get = gdt.get(new Object[] { own, pps, id, num }, var, message);
						if (!get) {
							// If no delivery task exists for the new order, no delivery task is
							// generated for this document. Its accumulators are still cleared.
							gen = false;
						}
					}
				} else if (pps.equals("IBC")) {
					// The IBC branch follows the SLC branch, but reads IMPL_BY_INS and the
					// receiving warehouse from the IBC row itself, and creates an IBO.
					sta.prepare("SELECT IMPL_BY_INS FROM IBC WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
					sta.setBigDecimal("UNIT_ID", id);
					sta.setString("IBC_NUM", num);
					ResultSet rs = sta.executeQuery();
					rs.next();
					boolean ins = BoolStr.getBoolean(rs.getString("IMPL_BY_INS"));
					rs.close();
					if (ins && adm) {
						
						// Unlike the SLC branch, var is reset to three empty sets before
						// getStructure fills the IBO header, detail and size detail.
						var.value = new RecordSet[] { new RecordSet(), 
							     new RecordSet(), new RecordSet() };
						vw = ibo.getStructure(var, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						/**構造新生產單**/
						RecordSet trig_doc_h = ((RecordSet[])var.value)[0];	//單据主表
						RecordSet trig_doc_d = ((RecordSet[])var.value)[1];	//单据明细表
						RecordSet trig_doc_bxi = ((RecordSet[])var.value)[2];	//单据匹码明细表
						
						// The IBC supplies its own number, receiving warehouse and remarks for the
						// new IBO header.
						sta.prepare("SELECT IBC_NUM, RCV_WAREH_ID, REMARKS "
								+ "FROM IBC "
								+ "WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
						sta.setBigDecimal("UNIT_ID", id);
						sta.setString("IBC_NUM", num);
						rs = sta.executeQuery();
						rs.next();
						BigDecimal rid = rs.getBigDecimal("RCV_WAREH_ID");	//接收倉庫
						String rcc = rs.getString("IBC_NUM");	//生產單號碼
						String rm_err = rs.getString("REMARKS");	//備注
						rs.close();
						/*構建單据主表記錄**/
						Record trig_hv = trig_doc_h.append();
						trig_hv.getField("IBC_NUM").setString(rcc);	//訂單號碼
						trig_hv.getField("DELIV_WAREH_ID").setNumber(warehId); //配送倉庫
						trig_hv.getField("RCV_WAREH_ID").setNumber(rid);	//接收倉庫
						trig_hv.getField("IBO_KIND").setString("T");
						trig_hv.getField("BXI_ENABLED").setString(BoolStr.getString(bxi));
						trig_hv.getField("REMARKS").setString(rm_err);
						trig_hv.post();
						
						//構造單據明細			
						for (int k = 0; k < dtl.recordCount(); k++) {
							BigDecimal qty  = dtl.getRecord(k).getField("QTY").getNumber();	//明細QTY
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								
								int index = orig_dtl.locate(0, new String[] { "PROD_ID" },
									  new Object[] { dtl.getRecord(k).getField("PROD_ID").getNumber() }, 0);
								if (index >= 0) {
									Record rec = trig_doc_d.append();
									rec.copyFrom(orig_dtl.getRecord(index), null);
									rec.getField("QTY").setNumber(qty);
									rec.getField("VAL")
										.setNumber(new BigDecimal(rec.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, 4));
									rec.getField("TAX")
										.setNumber(new BigDecimal(rec.getField("VAL").getDouble() / (1 + rec.getField("TAX_RATE").getDouble()) 
										* rec.getField("TAX_RATE").getDouble()).setScale(2, 4));
									rec.getField("MKV")
										  .setNumber(new BigDecimal(rec.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, 4));
									rec.post();
								}
							}
						}
						
						// Size lines are copied from matching original rows exactly as in the SLC
						// branch, with BOX set to the counted quantity.
						if (bxis != null) {
							for (int k = 0; k < bxis.recordCount(); k++) {
								BigDecimal prod_cls_id = bxis.getRecord(k).getField("PROD_CLS_ID").getNumber();//產品類別編號
								BigDecimal color_id    = bxis.getRecord(k).getField("COLOR_ID").getNumber();//花色編號
								String edition         = bxis.getRecord(k).getField("EDITION").getString();		//版號
								String egn_str         = bxis.getRecord(k).getField("EGN_STR").getString();//尺碼片串
								BigDecimal qty         = bxis.getRecord(k).getField("QTY").getNumber();//明細QTY
								if (qty.compareTo(BigDecimal.ZERO) != 0) {
									int index = orig_bxis.locate(0,
										  new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
										  new Object[] { prod_cls_id, color_id, edition,  egn_str }, 0);
									if (index >= 0) {
										Record rec = trig_doc_bxi.append();
										rec.copyFrom(orig_bxis.getRecord(index), null);
										rec.getField("BOX").setNumber(qty);
										rec.getField("LINE_NUM").setNumber(new BigDecimal(k + 1));
										rec.post();
									}
								}
							}
						}
						//挂单
						DeltaRecordSet[] rs_obj = new DeltaRecordSet[] { new DeltaRecordSet(), 
									new DeltaRecordSet(),	new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_h, rs_obj[0]);
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_d, rs_obj[1]);
						RecordSetHelper.saveToDeltaRecordSet(trig_doc_bxi, rs_obj[2]);
						// add returns the new IBO key in trig_doc.value in the same {unit id,
						// number} form that the SLC branch reads.
						boolean ibc_add = ibo.add(null, rs_obj, trig_doc, null, message);
						
						if (!ibc_add) {
							throw new Exception(message.value);
						}
						/**返回生產單明細**/	
						BigDecimal trig_doc_unit_id = (BigDecimal) ((Object[])trig_doc.value)[0];
						String    trig_doc_num = (String) ((Object[]) trig_doc.value)[1];
						//(@@)更新單據號碼
						for (int x1 = orig_count; x1 < trig_count; x1++) {
							tmbx.getRecord(x1).getField("DOC_TYPE").setString("IBO");
							tmbx.getRecord(x1).getField("DOC_UNIT_ID").setNumber(trig_doc_unit_id);
							tmbx.getRecord(x1).getField("DOC_NUM").setString(trig_doc_num);
							tmbx.getRecord(x1).post();
						}
						
						/**更改生產單號碼，DOC_BOX. DOC_TYPE = :DOC_TYPE,DOC_UNIT_ID = :DOC_UNIT_ID,DOC_NUM = :DOC_NUM 字段**/
						for (int x1 = 0, n1 = tmbx.recordCount(); x1 < n1; x1++) {
							boolean al = box.attach(tmbx.getRecord(x1).getField("BOX_CODE").getString(),
								  "IBO", trig_doc_unit_id, trig_doc_num, warehId, "CM", false, message);
							if (!al) {
								throw new Exception(message.value);
							}
						}
						
						//確認生產單
						vw = ibo.confirm(trig_doc.value, null, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						vw = ibo.check(trig_doc.value, null, message);
						if (!vw) {
							throw new Exception(message.value);
						}
						//構建子任務明細
						pps = "IBO";
						id = trig_doc_unit_id;
						num = trig_doc_num;
						/**獲取配送單任務明细*/
						var.value = new RecordSet();
						boolean get = gdt.get(new Object[]  {own, pps, id, num }, var, message);
						if (!get) {
							gen = false;
						}
					}
				}
				
				//生成配送单
				if (mer) {
					if (gen) {
						doctype.add(pps);
						unitid.add(id);
						docnum.add(num);
					}
					//合併箱碼明細
					for (int i = 0; gen && i < dtl.recordCount(); i++) {
						int index = m_dtl.locate(0, "PROD_ID", dtl.getRecord(i)
							  .getField("PROD_ID").getNumber(), 0);
						if (index >= 0) {
							m_dtl.getRecord(index).getField("QTY").setNumber(m_dtl
								  .getRecord(index).getField("QTY").getNumber().add(dtl
										     .getRecord(i).getField("QTY").getNumber()));
						} else {
							Record rec = m_dtl.append();
							rec.copyFrom(dtl.getRecord(i), null);
							rec.post();
						}
						dtl.post();
					}

					// Merged size groups add their counted quantities rather than 1, because bxis
					// already holds per-document counts.
					if (bxi && gen) {
						for (int i = 0; i < bxis.recordCount(); i++) {
							int index = m_bxi.locate(0, new String[] { "PROD_CLS_ID",
										 "COLOR_ID", "EDITION",  "EGN_STR" },
										 new Object[] { bxis.getRecord(i).getField("PROD_CLS_ID").getNumber(), 
										         bxis.getRecord(i).getField("COLOR_ID").getNumber(),
										         bxis.getRecord(i).getField("EDITION").getString(),
										         bxis.getRecord(i).getField("EGN_STR").getString() }, 0);

							if (index >= 0) {
								m_bxi.getRecord(index).getField("QTY")
									  .setNumber(m_bxi.getRecord(index).getField("QTY")
										  .getNumber().add(bxis.getRecord(i).getField("QTY").getNumber()));

							} else {
								Record rec = m_bxi.append();
								rec.copyFrom(bxis.getRecord(i), null);
								rec.getField("QTY").setNumber(bxis.getRecord(i).getField("QTY").getNumber());
								rec.post();
							}
							m_bxi.post();
						}
					}
					//合併箱號明細記錄
					for (int i = 0; gen && i < tmbx.recordCount(); i++) {
						Record rec = m_tmbx.append();
						rec.copyFrom(tmbx.getRecord(i), null);
						rec.post();
					}
					// The merged note is generated once, at the last document, provided at least
					// one document qualified, even if that last document itself did not.
					if (x == max - 1 && !doctype.isEmpty()) {
						m_param.put("BOX", m_tmbx);
						m_param.put("DTL", m_dtl);
						if (!bxi) {
							m_bxi = null;
						}
						m_param.put("BXI", m_bxi);

						boolean gr = gdt.generate(
							  (String[]) doctype.toArray(new String[0]), 
							  (BigDecimal[]) unitid.toArray(new BigDecimal[0]),
							  (String[]) docnum.toArray(new String[0]), 
							   m_param, obj, message);
						
						if (!gr) {
							throw new Exception(message.value);
						}
						// list collects {owner, note key} pairs, later passed to the delivery-note
						// waiter for confirmation and delivery.
						list.add(new Object[] { own, obj.value });
					}
				} else if (x != max && gen) {
					m_param.put("BOX", tmbx);
					m_param.put("DTL", dtl);
					if (!bxi) {
						// Setting bxis to null makes later documents skip all size-detail work
						// through their null checks; bxi is false anyway, so the size count is
						// never touched.
						bxis = null;
					}
					m_param.put("BXI", bxis);

					boolean gr = gdt.generate(pps, id, num,
						  m_param, obj, message);
					if (!gr) {
						throw new Exception(message.value);
					}
					list.add(new Object[] { own, obj.value });
				}
				//清除合併箱號記錄集記錄
				for (int i = tmbx.recordCount() - 1; i >= 0; i--) {
					tmbx.delete(i);
				}
				//清除合併明細合計記錄
				for (int i = dtl.recordCount() - 1; i >= 0; i--) {
					dtl.delete(i);
				}
				if (bxis != null) {
					for (int i = bxis.recordCount() - 1; i >= 0; i--) {
						bxis.delete(i);
					}
				}
			}
			// PROGRESS PG leaves the notes as generated, CN confirms each, and DD confirms then
			// delivers each; any other value does nothing.
			if (!pro.equals("PG")) {
				GoodsDeliveryNoteHome gnd = WaiterFactory
					  .getWaiter(GoodsDeliveryNoteHome.class);
				for (int i = 0; i < list.size(); i++) {
					Object v = list.get(i);
					if (pro.equals("CN")) {
						boolean confirm = gnd.confirm(v, null, message);
						if (!confirm) {
							throw new Exception(message.value);
						}
					} else if (pro.equals("DD")) {
						boolean confirm = gnd.confirm(v, null, message);
						if (!confirm) {
							throw new Exception(message.value);
						}
						boolean dl = gnd.deliver(v, null, message);
						if (!dl) {
							throw new Exception(message.value);
						}
					}
				}
			}
			sta.close(); //recycle statement

		} catch (Exception e) {
			// Any failure, including one from a called waiter, is formatted into message and the
			// transaction is flagged through TxUnit.setRollback, so creations and attachments made
			// earlier in this call are not meant to be kept.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

}
