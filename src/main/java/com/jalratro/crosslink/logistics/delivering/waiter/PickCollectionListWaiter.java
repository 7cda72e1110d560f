/*
 * Shows and edits a pick collection view for a document keyed by a unit id and document number.
 * get reads the linked picking note through PickingNoteHome, loads per-product bin rows from
 * STB_DOC, STB_DOC_DTL and CLN_BIN, and splits each picking line's quantities across those bins.
 * save, confirm and redo each look up the document's PKN_NUM and then call PickingNoteHome; save
 * also applies CLT_QTY deltas directly to STB_DOC_DTL. Each method checks a SysUserPaHome
 * permission before reading data. The three write methods wrap their delegate calls in a temporary
 * passkey grant, and on failure they report through message, call TxUnit.setRollback and return
 * false.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickCollectionListHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Holds no fields; each call gets its waiters from WaiterFactory and its connection from TxUnit,
 * so nothing carries over between calls.
 */
public class PickCollectionListWaiter implements PickCollectionListHome {

	/**
	 * Expects key as Object[] {unit id BigDecimal, document number String}. On success it sets
	 * data.value to RecordSet[] {picking note header, picking detail lines, bin allocation rows}.
	 * Any exception, including a rejected feature or permission check, is rethrown as
	 * RemoteException with the formatted text. Only a missing picking note returns false with
	 * message set.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message)
	throws RemoteException {
		RecordSet[] pCltLst = null;
		PickingNoteHome pickingNote = null;
		NamedStatement ns = null;
		ResultSet rs = null;
		String docNum = null;
		BigDecimal unitId = null;
		Object pknNum = null;

        try {
			AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

			unitId = (BigDecimal) ((Object[]) key)[0];
			docNum = (String)((Object[]) key)[1];

			// 验证查看权限
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PICK_COLLECTION_LIST_VIEW", unitId, message)) {
				// Throwing here lets the catch below turn the permission message into a
				// RemoteException.
				throw new Exception(message.value);
			}

            // 先获取拣货单
			pickingNote = WaiterFactory.getWaiter(PickingNoteHome.class);

			// 取拣货单号码
			ns = new NamedStatement(TxUnit.getConnection());
			// Links the document to its picking note through PKN.GDN_NUM, and only the first
			// matching row is used.
			ns.prepare("SELECT A.PKN_NUM " +
						"FROM (PKN A INNER JOIN GDN B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.GDN_NUM))" +
						"WHERE B.UNIT_ID = :UNIT_ID AND B.GDN_NUM = :GDN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GDN_NUM", docNum);
			rs = ns.executeQuery();

			if (rs.next()) {
				pknNum = rs.getString("PKN_NUM");
				rs.close();
			} else {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("COLLECTION_LIST"), pknNum);
				// This return is inside the try, so a missing picking note yields false rather
				// than an exception.
				return false;
			}
            VariantHolder<Object> pKnGetHolder = new VariantHolder<Object>();
            // The picking note waiter fills the two empty sets, header and detail lines, and gets
            // null for the last two slots; only slots 0 and 1 are read below.
            RecordSet[] pKnGetDs = new RecordSet[] { new RecordSet(),
                    new RecordSet(), null, null };
            pKnGetHolder.value = pKnGetDs;
            if (!pickingNote.get(new Object[] { unitId, pknNum }, pKnGetHolder,
                    message)) {
                throw new RemoteException(message.value);
            }

			// Slot 0, the picking note header, is passed through unchanged as the first result
			// set.
			RecordSet pKnRs = ((RecordSet[]) pKnGetHolder.value)[0];
			
			// 取拣货任务明细
			RecordSet pTelDtlRsAft = ((RecordSet[]) pKnGetHolder.value)[1];
			
			// pTel becomes a pool of remaining bin quantities. The three passes below draw from it
			// and delete rows that are used up, so each later pass sees only what earlier passes
			// left.
			RecordSet pTel = new RecordSet();
            
            // ORDER BY B.PROD_ID keeps all rows of a product contiguous. The scans below rely on
            // this: they locate the first row for a product and stop at the first row with a
            // different PROD_ID.
            ns.prepare("SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, " +
            					  	 "B.EXPD_QTY, B.QTY, B.VAL, B.TAX, B.PG_QTY, B.CLT_QTY, B.RCK_QTY, " +
            					  	 "C.CLN_BIN_ID, C.CLN_BIN_NUM, C.CLN_BIN_NAME " +
            				"FROM ((STB_DOC A INNER JOIN STB_DOC_DTL B " +
            								"ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND " +
            									"A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND " +
            									"A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND " +
            									"A.SRC_DOC_NUM = B.SRC_DOC_NUM)) " +
            								"INNER JOIN CLN_BIN C " +
            								"ON (A.SRC_DOC_TYPE = C.TASK_DOC_TYPE AND " +
            									"A.SRC_DOC_UNIT_ID = C.TASK_DOC_UNIT_ID AND " +
            									"A.SRC_DOC_NUM = C.TASK_DOC_NUM)) " +
            		"WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            		"ORDER BY B.PROD_ID");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", docNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), pTel);

    		ns.close();

			// Layout of the allocation result: one row per picking line and bin share, identified
			// by LINE_NUM and CLN_BIN_ID. EXPD_QTY holds the quantity assigned, and CLT_QTY holds
			// the part counted as collected.
			RecordFormat rf = new RecordFormat("@"); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DTL.LINE_NUM")); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("CLN_BIN.CLN_BIN_ID")); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("CLN_BIN.CLN_BIN_NUM")); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.SRC_DOC_TYPE")); //$NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.SRC_DOC_UNIT_ID")); //$NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.SRC_DOC_NUM")); //$NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.PROD_ID")); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.EXPD_QTY")); // $NON-NLS-1$
			rf.appendField(new RecordFieldFormat("STB_DOC_DTL.CLT_QTY")); // $NON-NLS-1$
			RecordSet r = new RecordSet(rf);

			// Scratch values reused by all three passes; RealQty means nothing between one line
			// and the next.
			int iRowTel = -1;
			BigDecimal prodIdTel = null;
			BigDecimal RealQty = BigDecimal.ZERO;
			// 先按实拣数量分配
			for (int i = 0; i < pTelDtlRsAft.recordCount(); i++) {
				// Pass 1 handles only lines with a positive ACT_QTY and spreads that picked
				// quantity over the bins by their CLT_QTY.
				BigDecimal qtyDoneTel = pTelDtlRsAft.getRecord(i).getField("ACT_QTY").getNumber();
				BigDecimal numBuffTel = qtyDoneTel;
				if (numBuffTel.compareTo(BigDecimal.ZERO)>0){
					// Locating from row 0 returns the first row of this product, which starts its
					// contiguous block.
					iRowTel = pTel.locate(0, "PROD_ID", pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber(), 0); //$NON-NLS-1$
					if (iRowTel >= 0) {
						// iRecNum is cached so that deleting a row can shrink the loop bound by
						// one.
						int iRecNum = pTel.recordCount();
						for (int m = iRowTel; m < iRecNum; m++) {
							Record recTel = pTel.getRecord(m);
							prodIdTel = recTel.getField("PROD_ID").getNumber();
							if (prodIdTel.compareTo(pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber())!=0){
								break;
							}
							// 如果有可用库存的记录
							if (recTel.getField("CLT_QTY").getNumber().compareTo(BigDecimal.ZERO)>0 ) {
								// Each bin gives min(remaining, CLT_QTY), taken from both EXPD_QTY
								// and CLT_QTY. Example: ACT_QTY 5 with bins at CLT_QTY 3/EXPD_QTY
								// 3 and CLT_QTY 4/EXPD_QTY 6. The first bin gives 3 and drops to
								// 0/0; the second gives 2 and keeps CLT_QTY 2/EXPD_QTY 4. That
								// leaves two output rows, 3/3 and 2/2.
								RealQty = numBuffTel.min(recTel.getField("CLT_QTY").getNumber());
								// 有可分配数
								if (RealQty.compareTo(BigDecimal.ZERO) != 0) {
									// 扣本次分配数
									numBuffTel = numBuffTel.subtract(RealQty);
									// 扣库存可用数量
									recTel.getField("EXPD_QTY").setNumber(recTel.getField("EXPD_QTY").getNumber().subtract(RealQty));
									recTel.getField("CLT_QTY").setNumber(recTel.getField("CLT_QTY").getNumber().subtract(RealQty));
									if (recTel.getField("EXPD_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0
											&& recTel.getField("CLT_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0) {
										// A bin with both counts at zero leaves the pool. m-- and
										// iRecNum-- make the next iteration read the row that
										// moved into slot m.
										pTel.delete(m);
										m--;
										iRecNum--;
									}
									
									// 保存分配到的库存
									Record r2 = r.append();
									// A picked allocation records the same amount as both expected
									// and collected.
									r2.getField("LINE_NUM").setNumber( pTelDtlRsAft.getRecord(i).getField("LINE_NUM").getNumber());
									r2.getField("CLN_BIN_ID").setNumber(recTel.getField("CLN_BIN_ID").getNumber());
									r2.getField("CLN_BIN_NUM").setString(recTel.getField("CLN_BIN_NUM").getString());
									r2.getField("SRC_DOC_TYPE").setString(recTel.getField("SRC_DOC_TYPE").getString());
									r2.getField("SRC_DOC_UNIT_ID").setNumber(recTel.getField("SRC_DOC_UNIT_ID").getNumber());
									r2.getField("SRC_DOC_NUM").setString(recTel.getField("SRC_DOC_NUM").getString());
									r2.getField("PROD_ID").setNumber( recTel.getField("PROD_ID").getNumber());
									r2.getField("EXPD_QTY").setNumber(RealQty);
									r2.getField("CLT_QTY").setNumber(RealQty);
									r2.post();
									
									// Stops once the picked quantity is used up. If the product's
									// bins run out first, the loop ends with the remainder
									// unallocated.
									if (numBuffTel.compareTo(BigDecimal.ZERO) == 0) {
										break;
									}
								}
							}
						}
					}
				}
			}
			
			// Pass 2 handles lines whose ACT_QTY is zero and spreads their whole ALLOC_QTY over
			// the EXPD_QTY still left after pass 1.
			for (int i = 0; i < pTelDtlRsAft.recordCount(); i++) {
				BigDecimal qtyDoneTel = pTelDtlRsAft.getRecord(i).getField("ACT_QTY").getNumber();
				BigDecimal numBuffTel = qtyDoneTel;
				if (qtyDoneTel.compareTo(BigDecimal.ZERO)==0){
					numBuffTel = pTelDtlRsAft.getRecord(i).getField("ALLOC_QTY").getNumber();
					iRowTel = pTel.locate(0, "PROD_ID", pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber(), 0); //$NON-NLS-1$
					if (iRowTel >= 0) {
						int iRecNum = pTel.recordCount();
						for (int m = iRowTel; m < iRecNum; m++) {
							Record recTel = pTel.getRecord(m);
							prodIdTel = recTel.getField("PROD_ID").getNumber();
							if (prodIdTel.compareTo(pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber())!=0){
								break;
							}
							// Draws against EXPD_QTY, not CLT_QTY, so a bin can supply quantity
							// even when none of it is counted as collected. CLT_QTY of the pool
							// row is left unchanged.
							RealQty = numBuffTel.min(recTel.getField("EXPD_QTY").getNumber());
							// 有可分配数
							if (RealQty.compareTo(BigDecimal.ZERO) != 0) {
								// 扣本次分配数
								numBuffTel = numBuffTel.subtract(RealQty);
								// 扣库存可用数量
								recTel.getField("EXPD_QTY").setNumber(recTel.getField("EXPD_QTY").getNumber().subtract(RealQty));
								// Only EXPD_QTY decides removal here, so a row whose expected
								// quantity reaches zero leaves the pool even if it still shows
								// CLT_QTY.
								if (recTel.getField("EXPD_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0) {
									pTel.delete(m);
									m--;
									iRecNum--;
								}
								// 保存分配到的库存
								Record r2 = r.append();
								r2.getField("LINE_NUM").setNumber( pTelDtlRsAft.getRecord(i).getField("LINE_NUM").getNumber());
								r2.getField("CLN_BIN_ID").setNumber(recTel.getField("CLN_BIN_ID").getNumber());
								r2.getField("CLN_BIN_NUM").setString(recTel.getField("CLN_BIN_NUM").getString());
								r2.getField("SRC_DOC_TYPE").setString(recTel.getField("SRC_DOC_TYPE").getString());
								r2.getField("SRC_DOC_UNIT_ID").setNumber(recTel.getField("SRC_DOC_UNIT_ID").getNumber());
								r2.getField("SRC_DOC_NUM").setString(recTel.getField("SRC_DOC_NUM").getString());
								r2.getField("PROD_ID").setNumber( recTel.getField("PROD_ID").getNumber());
								r2.getField("EXPD_QTY").setNumber(RealQty);
								// Unpicked lines show zero collected in every row they receive.
								r2.getField("CLT_QTY").setNumber(BigDecimal.ZERO);
								r2.post();
								
								if (numBuffTel.compareTo(BigDecimal.ZERO) == 0) {
									break;
								}
							}
						}
					}
				}
			}

			// 最后如果还有剩余的任务明细，按未拣数量继续分配
			if (pTel.recordCount()>0){
				// Runs only while the pool still has rows after passes 1 and 2.
				for (int i = 0; i < pTelDtlRsAft.recordCount(); i++) {
					// Lines with ACT_QTY 0 were already given their whole ALLOC_QTY in pass 2, so
					// only picked lines take their unpicked remainder here.
					RealQty = pTelDtlRsAft.getRecord(i).getField("ALLOC_QTY").getNumber().subtract(pTelDtlRsAft.getRecord(i).getField("ACT_QTY").getNumber());
					if (RealQty.compareTo(BigDecimal.ZERO) > 0
							&& pTelDtlRsAft.getRecord(i).getField("ACT_QTY").getNumber().compareTo(BigDecimal.ZERO) > 0) {
						iRowTel = pTel.locate(0, "PROD_ID", pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber(), 0); //$NON-NLS-1$
						if (iRowTel >= 0) {
							int iRecNum = pTel.recordCount();
							for (int m = iRowTel; m < iRecNum; m++) {
								Record recTel = pTel.getRecord(m);
								prodIdTel = recTel.getField("PROD_ID").getNumber();
								if (prodIdTel.compareTo(pTelDtlRsAft.getRecord(i).getField("PROD_ID").getNumber())!=0){
									break;
								}
								// Example: ALLOC_QTY 8 and ACT_QTY 5 give 3 to place. The bin left
								// at EXPD_QTY 4 by the pass 1 example supplies 3 and keeps 1.
								// Because pass 1 already wrote a 2/2 row for this line and bin,
								// the 3 is added to that row, which becomes 5/2.
								BigDecimal numBuffRck = RealQty.min(recTel.getField("EXPD_QTY").getNumber());
								// 有可分配数
								if (numBuffRck.compareTo(BigDecimal.ZERO) != 0) {
									// 本次扣数
									RealQty = RealQty.subtract(numBuffRck);
									// 扣掉存可用
									recTel.getField("EXPD_QTY").setNumber(recTel.getField("EXPD_QTY").getNumber().subtract(numBuffRck));
									if (recTel.getField("EXPD_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0) {
										pTel.delete(m);
										m--;
										iRecNum--;
									}
									// 找有没有同库位同ID
									int iRow = r.locate(0, new String[] { "LINE_NUM", "CLN_BIN_ID" }, //$NON-NLS-1$ //$NON-NLS-2$
											new Object[] {pTelDtlRsAft.getRecord(i).getField("LINE_NUM").getNumber(), recTel.getField("CLN_BIN_ID").getNumber() }, 0); //$NON-NLS-1$
									Record r2;
									if (iRow >= 0) {
										r2 = r.getRecord(iRow);
										r2.getField("EXPD_QTY").setNumber(r2.getField("EXPD_QTY").getNumber().add(numBuffRck));
									} else {
										r2 = r.append();
										r2.getField("LINE_NUM").setNumber( pTelDtlRsAft.getRecord(i).getField("LINE_NUM").getNumber());
										r2.getField("CLN_BIN_ID").setNumber( recTel.getField("CLN_BIN_ID").getNumber());
										r2.getField("CLN_BIN_NUM").setString( recTel.getField("CLN_BIN_NUM").getString());
										r2.getField("SRC_DOC_TYPE").setString(recTel.getField("SRC_DOC_TYPE").getString());
										r2.getField("SRC_DOC_UNIT_ID").setNumber(recTel.getField("SRC_DOC_UNIT_ID").getNumber());
										r2.getField("SRC_DOC_NUM").setString(recTel.getField("SRC_DOC_NUM").getString());
										r2.getField("PROD_ID").setNumber( recTel.getField("PROD_ID").getNumber());
										r2.getField("EXPD_QTY").setNumber( numBuffRck);
										r2.getField("CLT_QTY").setNumber( BigDecimal.ZERO);
									}
									// post is called on both branches, for the edited row and for
									// the new row.
									r2.post();
									if (RealQty.compareTo(BigDecimal.ZERO) == 0) {
										break;
									}
								}
							}
						}
					}
				}
			}

			// Result order is the header, the picking detail lines, then the allocations built
			// above.
			pCltLst = new RecordSet[] { pKnRs, pTelDtlRsAft, r };

			data.value = pCltLst;
		} catch (Exception e) {
			// get itself never calls TxUnit.setRollback; its failures reach the caller only as
			// this exception.
			throw new RemoteException(ExceptionFormat.format(e));
		}
		return true;
	}
	/**
	 * (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.delivering.homeintf.PickCollectionListHome#save(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean save(Object key, Object data, VariantHolder<Object> returnData,
			VariantHolder<String> message) {

		// Expects data as DeltaRecordSet[]: slot 0 holds the picking note header delta, and slot 1
		// holds collection-row deltas carrying CLT_QTY. Returns true, or the result of reloading
		// through get when returnData is non-null.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String gdnNum = (String) ((Object[]) key)[1];

			// 验证修改权限
			SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if(!sysUserHome.validate(null, "PICK_COLLECTION_LIST_EDIT", unitId, message)) {
				throw new Exception(message.value);
			}

			// 所有拣货
			DeltaRecordSet[] dataset = (DeltaRecordSet[]) data;

            // 先获取拣货单
			PickingNoteHome pknHome = WaiterFactory.getWaiter(PickingNoteHome.class);

			// 取拣货单号码
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Here the picking note is found through STB rather than GDN. The result of rs.next()
			// is not checked, so the code assumes the document has a picking note.
			ns.prepare("SELECT A.PKN_NUM " +
						"FROM (PKN A INNER JOIN STB B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
						"WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :GDN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GDN_NUM", gdnNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			Object pknNum = rs.getString("PKN_NUM");
			rs.close();

            // 模块授权
            boolean originalPasskey = sysUserHome.hasPasskey();
            // The passkey state is read before granting, so the finally block revokes the grant
            // only when this call added it and leaves a caller's existing grant in place.
            try {
                sysUserHome.grantPasskey();

                // 取拣货单
                VariantHolder<Object> pknGetHolder = new VariantHolder<Object>();
                // Only the header slot is requested; the other three slots are null.
                RecordSet[] PkNGetDs = new RecordSet[] { new RecordSet(), null, null, null };
                pknGetHolder.value = PkNGetDs;
                if (!pknHome.get(new Object[] { unitId, pknNum }, pknGetHolder, message)) {
                    throw new RemoteException(message.value);
                }

                RecordSet originalPkn = ((RecordSet[]) pknGetHolder.value)[0];

                // 更新拣货单
                VariantHolder<Object> pknModHolder = new VariantHolder<Object>();
                // Slot 0 carries the stored header as a delta, slot 1 passes the client's delta
                // unchanged, and the last two are empty.
                DeltaRecordSet[] pknModDs = new DeltaRecordSet[] {
                        new DeltaRecordSet(originalPkn.getFormat()),
                        dataset[0],                         // delta update
                        new DeltaRecordSet(),
                        new DeltaRecordSet()};

                // Fills slot 0 from the header that was just read.
                RecordSetHelper.saveToDeltaRecordSet(originalPkn, pknModDs[0]);

                // 如果没有差异数据，强制加一条
                if (pknModDs[0].recordCount() == 0) {
                    // With tracing off, the first header row is appended as an identical old and
                    // new pair with state 2, so modify always receives a header row. This assumes
                    // the header set is not empty. Tracing is switched back on afterwards.
                    pknModDs[0].setTrace(false);
                    Record record = new Record(originalPkn.getFormat());
                    record.copyFrom(originalPkn.getRecord(0), null);
                    record.post();
                    pknModDs[0].append(0, 2, record, (Record) record.clone());
                    pknModDs[0].setTrace(true);
                }
                if (!pknHome.modify(new Object[] {unitId, pknNum}, pknModDs, pknModHolder, null, message)) {
                    throw new RemoteException(message.value);
                }

                // 更新发货任务明细
                DeltaRecordSet dtlDiff = dataset[1];
                // Applies each client change as an increment to CLT_QTY rather than overwriting
                // it. The target row is matched on the document, the source document and the
                // product.
                ns.prepare("UPDATE STB_DOC_DTL " +
                           "SET CLT_QTY = CLT_QTY + :CLT_QTY_DIFF " +
                           "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND " +
                           "SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM AND PROD_ID = :PROD_ID");
                for (int i=0;i<dtlDiff.recordCount();i++){
                    BigDecimal diffQty = BigDecimal.ZERO;
                    // The state code decides the increment: 1 adds the new CLT_QTY, 2 adds new
                    // minus old, and 3 subtracts the new value. Example: state 2 with old 3 and
                    // new 5 adds 2, and state 3 with 4 adds -4. Any other state leaves 0, and no
                    // update runs.
                    if (dtlDiff.getState(i) == 1){
                        diffQty = dtlDiff.getNewRecord(i).getField("CLT_QTY").getNumber();
                    } else if (dtlDiff.getState(i) == 2){
                        diffQty = dtlDiff.getNewRecord(i).getField("CLT_QTY").getNumber().subtract(dtlDiff.getOldRecord(i).getField("CLT_QTY").getNumber());
                    } else if (dtlDiff.getState(i) == 3){
                        diffQty = dtlDiff.getNewRecord(i).getField("CLT_QTY").getNumber().negate();
                    }

                    if (diffQty.compareTo(BigDecimal.ZERO)!=0){
                        ns.setBigDecimal("CLT_QTY_DIFF", diffQty);
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("STB_NUM", gdnNum);
                        // State 1 rows take their key from the new record and all others from the
                        // old record, so the update targets the row the change started from.
                        if (dtlDiff.getState(i) == 1){
                            ns.setBigDecimal("PROD_ID", dtlDiff.getNewRecord(i).getField("PROD_ID").getNumber());
                            ns.setBigDecimal("SRC_DOC_UNIT_ID", dtlDiff.getNewRecord(i).getField("SRC_DOC_UNIT_ID").getNumber());
                            ns.setString("SRC_DOC_NUM", dtlDiff.getNewRecord(i).getField("SRC_DOC_NUM").getString());
                            ns.setString("SRC_DOC_TYPE", dtlDiff.getNewRecord(i).getField("SRC_DOC_TYPE").getString());
                        } else {
                            ns.setBigDecimal("PROD_ID", dtlDiff.getOldRecord(i).getField("PROD_ID").getNumber());
                            ns.setBigDecimal("SRC_DOC_UNIT_ID", dtlDiff.getOldRecord(i).getField("SRC_DOC_UNIT_ID").getNumber());
                            ns.setString("SRC_DOC_NUM", dtlDiff.getOldRecord(i).getField("SRC_DOC_NUM").getString());
                            ns.setString("SRC_DOC_TYPE", dtlDiff.getOldRecord(i).getField("SRC_DOC_TYPE").getString());
                        }
                        ns.executeUpdate();
                    }
                }

            } finally {
                if (!originalPasskey) {
                    sysUserHome.revokePasskey();
                }
            }

            // The statement stays open through the passkey block because the detail update reuses
            // it.
            ns.close();

            // 返回数据
            return (returnData == null)? true : WaiterFactory.getWaiter(PickCollectionListHome.class).get(key, returnData, message);
            
		} catch (Exception e) {
			// Errors go into message instead of being thrown, and control falls through to the
			// rollback. The success path never reaches the rollback because it returns inside the
			// try.
			ExceptionFormat.format(e, message);
		}

		TxUnit.setRollback();
		return false;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.jalratro.crosslink.logistics.delivering.homeintf.PickCollectionListHome#confirm(java.lang.Object,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean confirm(Object key, VariantHolder<String> message) throws RemoteException {

		// Confirms the document's picking note only while its PROGRESS is PG. If there is no such
		// note, the call returns true without doing anything.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String gdnNum = (String) ((Object[]) key)[1];

			// 验证修改权限
			SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if(!sysUserHome.validate(null, "PICK_COLLECTION_LIST_EDIT", unitId, message)) {
				throw new Exception(message.value);
			}

            // 先获取拣货单
			PickingNoteHome pknHome = WaiterFactory.getWaiter(PickingNoteHome.class);

			// 取拣货单号码
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT A.PKN_NUM " +
						"FROM (PKN A INNER JOIN STB B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
						"WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :GDN_NUM AND " +
								"A.PROGRESS = :PROGRESS");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GDN_NUM", gdnNum);
			ns.setString("PROGRESS", "PG");
			ResultSet rs = ns.executeQuery();

            // 模块授权
            boolean originalPasskey = sysUserHome.hasPasskey();
            try {
                sysUserHome.grantPasskey();

                // Only the first matching picking note is confirmed. The row is read inside the
                // passkey block so that PickingNoteHome.confirm runs with the grant.
                if(rs.next()) {
                    if (!pknHome.confirm(new Object[] {unitId, rs.getString("PKN_NUM")}, null, message)) {
                        throw new RemoteException(message.value);
                    }
                }

            } finally {
                if (!originalPasskey) {
                    sysUserHome.revokePasskey();
                }
            }

			rs.close();
            ns.close();

            return true;

		} catch (Exception e) {
			// As in save, the failure is reported through message, and the transaction is marked
			// for rollback below.
			ExceptionFormat.format(e, message);
		}

		TxUnit.setRollback();
		return false;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.jalratro.crosslink.logistics.delivering.homeintf.PickCollectionListHome#redo(java.lang.Object,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean redo(Object key, VariantHolder<String> message) throws RemoteException {
		// Mirrors confirm, but it selects a picking note whose PROGRESS is CN and calls
		// PickingNoteHome.redo. If no such note exists, it also returns true.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String gdnNum = (String) ((Object[]) key)[1];

			// 验证修改权限
			SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if(!sysUserHome.validate(null, "PICK_COLLECTION_LIST_EDIT", unitId, message)) {
				throw new Exception(message.value);
			}

            // 先获取拣货单
			PickingNoteHome pknHome = WaiterFactory.getWaiter(PickingNoteHome.class);

			// 取拣货单号码
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("SELECT A.PKN_NUM " +
						"FROM (PKN A INNER JOIN STB B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
						"WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :GDN_NUM AND " +
								"A.PROGRESS = :PROGRESS");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("GDN_NUM", gdnNum);
			ns.setString("PROGRESS", "CN");
			ResultSet rs = ns.executeQuery();

            // 模块授权
            boolean originalPasskey = sysUserHome.hasPasskey();
            try {
                sysUserHome.grantPasskey();

                if(rs.next()) {
                    if (!pknHome.redo(new Object[] {unitId, rs.getString("PKN_NUM")}, null, message)) {
                        throw new RemoteException(message.value);
                    }
                }

            } finally {
                if (!originalPasskey) {
                    sysUserHome.revokePasskey();
                }
            }

			rs.close();
            ns.close();

            return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, message);
		}

		// Reached only after an exception; it marks the transaction of the TxUnit connection for
		// rollback.
		TxUnit.setRollback();
		return false;
	}

}
