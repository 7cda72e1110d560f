/*
 * Generates regulation outgo application documents from matched request lines, and lists the RIQ
 * and ROQ lines that still have unallocated quantity or boxes. generate groups the incoming detail
 * records by destination unit and receiving warehouse. For each group it builds a header with
 * piece and box lines, then adds, confirms, allocates and optionally checks it through other
 * waiters. expandEgnLines turns box lines into piece lines before each save. listRiq and listRoq
 * build SQL through ProvideHelper.composeSql, bind a transfer-unit id taken from the criteria
 * filter tree, and load piece rows into data[0] and box rows into data[1]. The three public
 * methods report failure by filling errorStr and returning false.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.partner.regulation.homeintf.GoodsBalancingApplicationHome;
import com.jalratro.crosslink.purchase.config.homeintf.RoaTypeHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationGenerateHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class RegulationOutgoApplicationGenerateWaiter implements
		RegulationOutgoApplicationGenerateHome {
	/**
	 * Creates one document per distinct (DEST_UNIT_ID, RCV_WAREH_ID) group in detail, using the
	 * settings of the roa type named in data. Returns true only if every group was added,
	 * confirmed and allocated, and also checked when PROGRESS is "CK".
	 */
	public boolean generate(Object data, Object detail, VariantHolder<String> errorStr)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("PURCHASE.REGULATION");
			// data is a map: PROGRESS, ROA_TYPE and TRAN_UNIT_ID are read as given, while
			// TRAN_WAREH_ID and DELIV_WAREH_ID may be absent and then reach the header as null.
			HashMap condition = (HashMap) data;
			String progress = (String) condition.get("PROGRESS");
			String roaType = (String) condition.get("ROA_TYPE");
			BigDecimal tranWarehId = condition.get("TRAN_WAREH_ID") == null ? null
					: (BigDecimal) condition.get("TRAN_WAREH_ID");
			BigDecimal delivWarehId = condition.get("DELIV_WAREH_ID") == null ? null
					: (BigDecimal) condition.get("DELIV_WAREH_ID");
			BigDecimal tranUnitId = (BigDecimal) condition.get("TRAN_UNIT_ID");
			NamedStatement statement1 = new NamedStatement(
					TxUnit.getConnection());
			RoaTypeHome roaTypeHome = WaiterFactory
					.getWaiter(RoaTypeHome.class);
			VariantHolder roaTypeDataH = new VariantHolder();
			roaTypeDataH.value = new TransientRecordSet();
			// The holder gets an empty record set that roaTypeHome.get fills; a false result
			// carries its message in errorStr, which is rethrown so the outer catch handles it.
			if (!roaTypeHome.get(roaType, roaTypeDataH, errorStr)) {
				throw new Exception(errorStr.value);
			}
			// Only the first record of the roa type is used; its BXI_ENABLED picks box or piece
			// mode, and its flags are copied onto every header below.
			Record roaTypeR = ((RecordSet) roaTypeDataH.value).getRecord(0);
			// 判断roaType是否启用箱装
			boolean hasBXI = BoolStr.getBoolean(roaTypeR.getField("BXI_ENABLED")
					.getString());
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// 获取当前Session的通行证（Passkey）占有状态
			boolean hasPasskey = sysUserPaHome.hasPasskey();

			// The session owner becomes SRC_UNIT_ID of every generated header.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			try {
				RecordSet detailRS = (RecordSet) detail;
				Index index = new Index(new String[] { "DEST_UNIT_ID",
						"RCV_WAREH_ID" });
				// The grouping below compares each record only with the one before it, so it
				// relies on records with equal keys being adjacent in the list this index returns.
				index.build(detailRS);
				Record[] sparatedDetailRs = index.list();
				Index detailIndex = new Index(new String[] { "DEST_UNIT_ID",
						"RCV_WAREH_ID" });
				// A second index on the same keys, used only when allocating, to fetch the source
				// records that belong to the group just saved.
				detailIndex.build(detailRS);
				// 初始化Passkey
				sysUserPaHome.grantPasskey();
				RegulationOutgoApplicationHome regulationOutgoApplicationHome = WaiterFactory
						.getWaiter(RegulationOutgoApplicationHome.class);
				GoodsBalancingApplicationHome gbaHome = WaiterFactory
						.getWaiter(GoodsBalancingApplicationHome.class);
				VariantHolder addResH = new VariantHolder();
				VariantHolder confirmResH = new VariantHolder();
				VariantHolder riqStructureH = new VariantHolder();
				// getStructure fills these three sets with the header, piece and box layouts, in
				// that order; they are reused for every document and cleared after each save.
				riqStructureH.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
				if (!regulationOutgoApplicationHome.getStructure(riqStructureH,
						errorStr)) {
					throw new Exception(errorStr.value);
				}
				RecordSet regulationOutgoApplicationRS = ((RecordSet[]) riqStructureH.value)[0];
				RecordSet regulationOutgoApplicationDtlRS = ((RecordSet[]) riqStructureH.value)[1];
				RecordSet regulationOutgoApplicationBxiRS = ((RecordSet[]) riqStructureH.value)[2];
				// 上一条记录的目标单位
				BigDecimal beforeDestUnitId = Global.UNKNOWN_ID;
				BigDecimal destUnitId = Global.UNKNOWN_ID;
				// 上一条记录的收货仓库
				BigDecimal beforeRcvWarehId = Global.UNKNOWN_ID;
				BigDecimal rcvWarehId = Global.UNKNOWN_ID;
				// validRecord keeps the last record read, so the key update at the bottom of the
				// loop still has a record on the final pass, when i equals the length.
				Record validRecord = null;
				Record record = null;
				int lineNum = 0;
				// The loop runs one step past the end so the last group is flushed. Keys
				// (A,W1),(A,W1),(B,W2): i=0 and i=1 accumulate; at i=2 the keys differ, so the
				// A/W1 document is saved and i steps back; the rerun of i=2 accumulates into B/W2,
				// which is flushed at i=3.
				for (int i = 0; i <= sparatedDetailRs.length; i++) {
					// 如果还有未处理的记录
					if (i < sparatedDetailRs.length) {
						validRecord = sparatedDetailRs[i];
						destUnitId = validRecord.getField("DEST_UNIT_ID")
								.getNumber();
						rcvWarehId = validRecord.getField("RCV_WAREH_ID")
								.getNumber();
						// 如果是第一条记录，或目标单位与上一条记录相同且收货仓库相同
						if (i == 0
								|| beforeDestUnitId.compareTo(destUnitId) == 0
								&& rcvWarehId.compareTo(beforeRcvWarehId) == 0) {
							// Because && binds tighter than ||, the test above reads "first
							// record, or same unit and same warehouse". A record with different
							// keys is not accumulated here; the flush below saves the previous
							// group and then replays it.
							if (i == 0) {
								beforeDestUnitId = validRecord.getField(
										"DEST_UNIT_ID").getNumber();
								beforeRcvWarehId = validRecord.getField(
										"RCV_WAREH_ID").getNumber();
							}
							lineNum++;// 行号
							// 如果启用箱装
							if (hasBXI) {
								// In box mode, lines are merged on product class, color, edition
								// and EGN_STR, so source records that share them add their
								// BOX_MATCH into one box line.
								int bxiIndex = regulationOutgoApplicationBxiRS
										.locate(
												0,
												new String[] { "PROD_CLS_ID",
														"COLOR_ID", "EDITION",
														"EGN_STR" },
												new Object[] {
														validRecord.getField(
																"PROD_CLS_ID")
																.getNumber(),
														validRecord.getField(
																"COLOR_ID")
																.getNumber(),
														validRecord.getField(
																"EDITION")
																.getString(),
														validRecord.getField(
																"EGN_STR")
																.getString() },
												0);
								// 如果存在
								if (bxiIndex >= 0) {
									// BOX_MATCH is added to the stored BOX, e.g. 2 boxes plus a
									// matching record of 3 gives 5.
									regulationOutgoApplicationBxiRS
											.getRecord(bxiIndex)
											.getField("BOX")
											.setNumber(
													regulationOutgoApplicationBxiRS
															.getRecord(bxiIndex)
															.getField("BOX")
															.getNumber()
															.add(validRecord
																	.getField(
																			"BOX_MATCH")
																	.getNumber()));
								} else {
									// 如果不存在则新增一条
									record = regulationOutgoApplicationBxiRS
											.append();
									// A new box line takes its class, color, SAT, UNIT_QTY and
									// edition from the first source record with these keys; later
									// matches only add boxes.
									record.getField("PROD_CLS_ID").setNumber(
											validRecord.getField("PROD_CLS_ID")
													.getNumber());
									record.getField("COLOR_ID").setNumber(
											validRecord.getField("COLOR_ID")
													.getNumber());
									record.getField("SAT_ID").setNumber(
											validRecord.getField("SAT_ID")
													.getNumber());
									record.getField("UNIT_QTY").setNumber(
											validRecord.getField("UNIT_QTY")
													.getNumber());
									record.getField("BOX").setNumber(
											validRecord.getField("BOX_MATCH")
													.getNumber());
									record.getField("EDITION").setString(
											validRecord.getField("EDITION")
													.getString());
									record.getField("EGN_STR").setString(
											validRecord.getField("EGN_STR")
													.getString());
									record.getField("LINE_NUM").setNumber(
											new BigDecimal(lineNum));
								}
							} else {
								// 如果是件装的单据类型
								int dtlIndex = regulationOutgoApplicationDtlRS
										.locate(0, "PROD_ID",
												validRecord.getField("PROD_ID")
														.getNumber(), 0);
								// 如果存在
								if (dtlIndex >= 0) {
									// In piece mode, lines are merged on PROD_ID alone, and
									// QTY_MATCH is summed into QTY.
									regulationOutgoApplicationDtlRS
											.getRecord(dtlIndex)
											.getField("QTY")
											.setNumber(
													regulationOutgoApplicationDtlRS
															.getRecord(dtlIndex)
															.getField("QTY")
															.getNumber()
															.add(validRecord
																	.getField(
																			"QTY_MATCH")
																	.getNumber()));
								} else {
									// 如果不存在则新增一条
									record = regulationOutgoApplicationDtlRS
											.append();
									// A new piece line gets the current lineNum, so its number
									// reflects the position of the first source record that
									// introduced this product.
									record.getField("PROD_ID").setNumber(
											validRecord.getField("PROD_ID")
													.getNumber());
									record.getField("QTY").setNumber(
											validRecord.getField("QTY_MATCH")
													.getNumber());
									record.getField("LINE_NUM").setNumber(
											new BigDecimal(lineNum));
								}
							}
							// record is the line most recently appended to either set.
							record.post();
						}
					}
					// 如果已处理完所有记录，或本条记录的目标单位或收货仓库与上一条记录不同
					if (i == sparatedDetailRs.length
							|| i != 0
							&& (beforeDestUnitId
									.compareTo(destUnitId) != 0 || rcvWarehId
									.compareTo(beforeRcvWarehId) != 0)) {
						// 生成新单据主记录
						Record riqRecord = regulationOutgoApplicationRS
								.append();
						// 目标单位设置为上一条记录的目标单位
						riqRecord.getField("DEST_UNIT_ID").setNumber(
								beforeDestUnitId);
						// 源单位设置为当前会话的所属单位
						riqRecord.getField("SRC_UNIT_ID").setNumber(ownerId);
						// 移库申请的配货市场设置当前配货市场
						riqRecord.getField("TRAN_UNIT_ID")
								.setNumber(tranUnitId);
						// Header fields below come from the request map and the previous record's
						// keys, because the current record may already belong to the next group.
						riqRecord.getField("TRAN_WAREH_ID").setNumber(
								tranWarehId);
						riqRecord.getField("DELIV_WAREH_ID").setNumber(
								delivWarehId);
						// 绑定收货仓库ID，全局ID时为空
						riqRecord.getField("RCV_WAREH_ID")
								.setNumber(
										beforeRcvWarehId
												.compareTo(Global.GLOBAL_ID) == 0 ? null
												: beforeRcvWarehId);
						// 以下设置从移库申请单据类型复制
						riqRecord.getField("GBA_TYPE").setString(
								roaTypeR.getField("GBA_TYPE").getString());
						// 绑定移库申请单据类型
						riqRecord.getField("ROA_TYPE").setString(roaType);
						// These flags are copied from the roa type at generation time, so each
						// document carries the type's settings as they were then.
						riqRecord.getField("RIQ_BND").setString(
								roaTypeR.getField("RIQ_BND").getString());
						riqRecord.getField("RIA_AUTO_GEN").setString(
								roaTypeR.getField("RIA_AUTO_GEN").getString());
						riqRecord.getField("RIA_AUTO_CHK").setString(
								roaTypeR.getField("RIA_AUTO_CHK").getString());
						riqRecord.getField("ROQ_BND").setString(
								roaTypeR.getField("ROQ_BND").getString());
						riqRecord.getField("RGA_AUTO_GEN").setString(
								roaTypeR.getField("RGA_AUTO_GEN").getString());
						riqRecord.getField("RGA_AUTO_CHK").setString(
								roaTypeR.getField("RGA_AUTO_CHK").getString());
						// 绑定是否启用箱装
						riqRecord.getField("BXI_ENABLED").setString(
								roaTypeR.getField("BXI_ENABLED").getString());
						// Only one header exists in the set at this point, since the sets are
						// cleared after every save.
						riqRecord.post();
						// 将箱装明细按配码展开为件装明细
						if (hasBXI) {
							// In box mode the piece set is still empty here, so it is filled
							// entirely from the box lines by expansion.
							this.expandEgnLines(
									regulationOutgoApplicationBxiRS,
									regulationOutgoApplicationDtlRS);
						}
						// The order header, piece, box must match the order of the sets returned
						// by getStructure.
						DeltaRecordSet[] infoDeltaRss = new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet(),
								new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(
								regulationOutgoApplicationRS, infoDeltaRss[0]);
						RecordSetHelper.saveToDeltaRecordSet(
								regulationOutgoApplicationDtlRS,
								infoDeltaRss[1]);
						RecordSetHelper.saveToDeltaRecordSet(
								regulationOutgoApplicationBxiRS,
								infoDeltaRss[2]);
						// 新增单据
						if (!regulationOutgoApplicationHome
								.add(null, infoDeltaRss, addResH, null,
										errorStr)) {
							throw new Exception(errorStr.value);
						}
						// 单据确认
						if (!regulationOutgoApplicationHome.confirm(
								addResH.value, confirmResH, errorStr)) {
							// confirm works on the result of add, and its first result set's first
							// record supplies the GBA_NUM used for allocation.
							throw new Exception(errorStr.value);
						}
						// The lookup key maps GLOBAL_ID to null in the same way as the header's
						// RCV_WAREH_ID, and the matching source records are handed to allocate
						// against the new GBA number.
						if (!gbaHome.allocate(
								((RecordSet[]) confirmResH.value)[0].getRecord(
										0).getField("GBA_NUM").getString(),
								detailIndex.list(new Object[] { beforeDestUnitId,
										beforeRcvWarehId
												.compareTo(Global.GLOBAL_ID) == 0 ? null
												: beforeRcvWarehId }), errorStr)) {
							throw new Exception(errorStr.value);
						}
						// 如果进度为CK，审核单据
						if (progress.equals("CK")) {
							// Checking is the last step and happens only when PROGRESS is exactly
							// "CK"; any other value leaves the document confirmed and allocated
							// but unchecked.
							if (!regulationOutgoApplicationHome.check(
									addResH.value, null, errorStr)) {
								throw new Exception(errorStr.value);
							}
						}
						// Emptying the three sets lets the next group start from a fresh document
						// while reusing the same structures.
						regulationOutgoApplicationRS.clear();
						regulationOutgoApplicationDtlRS.clear();
						regulationOutgoApplicationBxiRS.clear();
						lineNum = 0;
						if (i != sparatedDetailRs.length) {
							// Stepping back makes the loop reread the record that triggered this
							// flush, so it becomes the first line of the next document instead of
							// being lost.
							i--;
						}
					}
					// 记录数不为1时，把当前记录的目标单位和收货仓库备份为上一条记录，待下次使用
					if (1 != sparatedDetailRs.length) {
						// After a flush this stores the current record's keys, so its reread
						// compares equal and is accumulated.
						beforeDestUnitId = validRecord.getField("DEST_UNIT_ID")
								.getNumber();
						beforeRcvWarehId = validRecord.getField("RCV_WAREH_ID")
								.getNumber();
					}
				}
			} finally {
				// 如果当前Session原先未占有通行证（Passkey），则交还Passkey
				if (!hasPasskey) {
					// A passkey that was held before this call is left in place; one granted by
					// this call is revoked even when an exception is on its way out.
					sysUserPaHome.revokePasskey();
				}
			}
			statement1.close();
		} catch (Exception e) {
			// Any failure, including errors from the other waiters, becomes the errorStr text and
			// marks the transaction for rollback before returning false.
			ExceptionFormat.format(e, errorStr);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Loads RIQ lines owned by the transfer unit named in the filter, from units classified "VE",
	 * that are effective, not suspended or cancelled, within their date window, and still have
	 * remaining quantity (QTY minus ALLOC_QTY, null as 0).
	 */
	public boolean listRiq(Object criteria, VariantHolder<Object> data,
			VariantHolder<String> errorStr) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("PURCHASE.REGULATION");
			RecordSet[] rs = (RecordSet[]) data.value;
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			// Maps criteria field names to SQL columns for composeSql; here DEST_* names point at
			// the RIQ side, because RIQ units are the destinations.
			HashMap fieldMap = new HashMap();
			fieldMap.put("DEST_UNIT_NUM", "D.UNIT_NUM");
			fieldMap.put("DEST_UNIT_ID", "A.UNIT_ID");
			fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "V.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "W.UNIT_NAME");
			// TRAN_UNIT_ID has no column in this query; its value is read from the filter tree
			// below and bound to :OWNER_ID.
			fieldMap.put("TRAN_UNIT_ID", null);
			fieldMap.put("SRC_UNIT_NUM", null);
			fieldMap.put("PROD_CAT_ID", "Q.PROD_CAT_ID");
			fieldMap.put("PROD_CODE", "B1.PROD_CODE");
			fieldMap.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");
			fieldMap.put("SEASON", "Q.SEASON");
			fieldMap.put("YEAR_VAL", "Q.YEAR_VAL");
			fieldMap.put("BRAND_ID", "Q.BRAND_ID");
			String cond = " D.UNIT_TYPE = :UNIT_TYPE AND D.OWNER_ID = :OWNER_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= A.EFF_DATE)) AND (A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= A.EXPD_DATE)) ";
			// The remaining-quantity test is appended to the shared condition, so rows fully
			// allocated are skipped; "A.RIQ_NUM" is passed with the criteria for composeSql.
			ProvideHelper
					.composeSql(
							statement,
							"SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, A.RIQ_NUM, A.DOC_DATE, A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.PROD_ID, B1.PROD_CODE, B1.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, B1.SPEC_ID, Q.SEASON, Q.YEAR_VAL, Q.BRAND_ID, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL, B.LINE_NUM, B.ROW_NUM, B.REMARKS FROM (((((((RIQ A INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) INNER JOIN (SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE FROM ((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_CLSF E ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) ) D ON (A.UNIT_ID = D.UNIT_ID)) \tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) LEFT OUTER JOIN PROD_CLS Q ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) ",
							cond.concat(" AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) >0"), "", "",
							"A.RIQ_NUM", criteria, fieldMap);
			// 获取配货市场
			ConditionTree conditionTree = (ConditionTree) ((HashMap) criteria)
					.get("filter");
			// Without a TRAN_UNIT_ID leaf in the filter, zero is bound as the owner.
			BigDecimal tranUnitId = BigDecimal.ZERO;
			ArrayList folders = conditionTree.getNodes();
			// The search runs from the last node down to index 1, so the last TRAN_UNIT_ID leaf
			// wins and node 0 is not examined.
			for (int i = folders.size() - 1; i > 0; i--) {
				if (folders.get(i) instanceof ConditionLeafNode) {
					ConditionLeafNode node = (ConditionLeafNode) folders.get(i);
					if (node.name.equals("TRAN_UNIT_ID")) {
						tranUnitId = node.getNumber();
						break;
					}
				}
			}
			// Parameters are bound after composeSql, which sets up the statement text they belong
			// to.
			statement.setBigDecimal("OWNER_ID", tranUnitId);
			statement.setString("UNIT_TYPE", "VE");
			statement.setString("EFFECTIVE", "T");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs[0]);
			// 加载箱装明细数据
			if (rs[1] != null) {
				// The box query has no PRODUCT join, so PROD_CODE gets no column there.
				fieldMap.put("PROD_CODE", null);
				ProvideHelper
						.composeSql(
								statement,
								"SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, A.RIQ_NUM, A.DOC_DATE, A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, B.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B.COLOR_ID, B.EDITION, Q.BRAND_ID, Q.SPEC_GRP_ID, Q.YEAR_VAL, Q.SEASON, B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS FROM (((((((RIQ A INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) INNER JOIN RIQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) INNER JOIN (SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE FROM ((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_CLSF E ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) ) D ON (A.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN PROD_CLS Q ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) ",
								cond.concat(" AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) > 0"), "", "",
								"A.RIQ_NUM", criteria, fieldMap);
				// composeSql is called again on the same statement, so every parameter is bound
				// again for the box query.
				statement.setBigDecimal("OWNER_ID", tranUnitId);
				statement.setString("UNIT_TYPE", "VE");
				statement.setString("EFFECTIVE", "T");
				statement.setString("SUSPENDED", "F");
				statement.setString("CANCELLED", "F");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						rs[1]);
			}
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorStr);
			return false;
		}
		return true;
	}

	/**
	 * Loads ROQ lines of the session's own unit that are effective, not suspended or cancelled,
	 * within their date window, and still have remaining quantity or boxes, in the same two-set
	 * layout as listRiq.
	 */
	public boolean listRoq(Object criteria, VariantHolder<Object> data,
			VariantHolder<String> errorStr) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("PURCHASE.REGULATION");
			RecordSet[] rs = (RecordSet[]) data.value;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Unlike listRiq, documents are limited to A.UNIT_ID, the session owner, rather than
			// to a unit type.
			String cond = " A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= A.EFF_DATE)) AND (A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= A.EXPD_DATE))";
			// The inner join on SYS_UNIT_OWNER with :OWNER_ID supplies D.UNIT_NUM, and drops
			// documents whose unit is not registered under the transfer unit.
			String FIXEDSQL1 = "SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, A.ROQ_NUM, A.DOC_DATE, B.PROD_ID, B1.PROD_CODE, B1.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, B1.SPEC_ID, Q.YEAR_VAL, Q.PROD_CAT_ID, Q.SEASON, Q.BRAND_ID, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL, B.LINE_NUM, B.ROW_NUM, B.REMARKS FROM (((((ROQ A INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.UNIT_ID AND D.OWNER_ID = :OWNER_ID)) INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) \tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) LEFT OUTER JOIN PROD_CLS Q ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) ";
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			HashMap fieldMap = new HashMap();
			fieldMap.put("PROD_CAT_ID", "Q.PROD_CAT_ID");
			fieldMap.put("PROD_CODE", "B1.PROD_CODE");
			fieldMap.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");
			fieldMap.put("TRAN_UNIT_ID", null);
			fieldMap.put("DEST_UNIT_NUM", null);
			fieldMap.put("DEST_UNIT_ID", null);
			// Here SRC_UNIT_NUM maps to D.UNIT_NUM, while the DEST_* names have no column, because
			// ROQ units are the source side.
			fieldMap.put("SRC_UNIT_NUM", "D.UNIT_NUM");
			fieldMap.put("SEASON", "Q.SEASON");
			fieldMap.put("YEAR_VAL", "Q.YEAR_VAL");
			fieldMap.put("BRAND_ID", "Q.BRAND_ID");
			ProvideHelper.composeSql(statement, FIXEDSQL1, cond.concat(" AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) > 0"),
					"", "", "A.ROQ_NUM", criteria, fieldMap);
			// 获取配货市场
			ConditionTree conditionTree = (ConditionTree) ((HashMap) criteria)
					.get("filter");
			// When the filter has no TRAN_UNIT_ID leaf, the session owner is used as the transfer
			// unit.
			BigDecimal tranUnitId = ownerId;
			ArrayList folders = conditionTree.getNodes();
			for (int i = folders.size() - 1; i > 0; i--) {
				if (folders.get(i) instanceof ConditionLeafNode) {
					ConditionLeafNode node = (ConditionLeafNode) folders.get(i);
					if (node.name.equals("TRAN_UNIT_ID")) {
						tranUnitId = node.getNumber();
						break;
					}
				}
			}
			statement.setBigDecimal("OWNER_ID", tranUnitId);
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setString("EFFECTIVE", "T");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs[0]);
			// 加载箱装明细数据
			if (rs[1] != null) {
				// As in listRiq, PROD_CODE has no column in the box query, which does not join
				// PRODUCT.
				fieldMap.put("PROD_CODE", null);
				ProvideHelper
						.composeSql(
								statement,
								"SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, A.ROQ_NUM, A.DOC_DATE, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, B.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B.COLOR_ID, B.EDITION, Q.BRAND_ID, Q.SPEC_GRP_ID, Q.SEASON, Q.YEAR_VAL, B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS FROM (((((ROQ A INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.UNIT_ID AND D.OWNER_ID = :OWNER_ID)) INNER JOIN ROQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) LEFT OUTER JOIN PROD_CLS Q ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID)) ",
								cond.concat(" AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) > 0"), "", "",
								"A.ROQ_NUM", criteria, fieldMap);
				// The second composeSql resets the statement, so UNIT_ID and OWNER_ID are bound
				// again.
				statement.setBigDecimal("UNIT_ID", ownerId);
				statement.setBigDecimal("OWNER_ID", tranUnitId);
				statement.setString("EFFECTIVE", "T");
				statement.setString("SUSPENDED", "F");
				statement.setString("CANCELLED", "F");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						rs[1]);
			}
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorStr);
			return false;
		}
		return true;
	}

	/**
	 * Expands each box line into piece lines and merges them by PROD_ID into riqRecordset, adding
	 * to QTY when the product is already there and appending a line when it is not.
	 */
	private void expandEgnLines(RecordSet riqBxiRecordSet,
			RecordSet riqRecordset) throws Exception {
		RecordSet result = new RecordSet();
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// Picks the products of the box's class, color and edition whose spec has an EGN_TBL_DTL
		// row for the box's EGN_STR, scaling that row's quantity by the box count; e.g. QTY 2 per
		// box times BOX 3 gives 6. The WHERE test on B.EGN_STR drops specs with no matching row.
		String qwz = "SELECT A.PROD_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID";
		// The query is prepared once; only the parameters change for each box line.
		statement.prepare(qwz);
		for (int i = 0; i < riqBxiRecordSet.recordCount(); i++) {
			Record bxiRecord = riqBxiRecordSet.getRecord(i);
			statement.setBigDecimal("PROD_CLS_ID", bxiRecord.getField(
					"PROD_CLS_ID").getNumber());
			statement.setBigDecimal("COLOR_ID", bxiRecord.getField("COLOR_ID")
					.getNumber());
			statement.setString("EDITION", bxiRecord.getField("EDITION")
					.getString());
			statement.setString("EGN_STR", bxiRecord.getField("EGN_STR")
					.getString());
			statement.setBigDecimal("BOX", bxiRecord.getField("BOX").getNumber());
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);
			for (int y = 0; y < result.recordCount(); y++) {
				// Expanded pieces meet lines already in the set by PROD_ID, so two box lines
				// covering the same product add up to one piece line.
				int detailIndex = riqRecordset.locate(0, "PROD_ID", result
						.getRecord(y).getField("PROD_ID").getNumber(), 0);
				if (detailIndex >= 0) {
					Record detailRecord = riqRecordset.getRecord(detailIndex);
					BigDecimal qty = detailRecord.getField("QTY").getNumber()
							.add(result.getRecord(y).getField("QTY").getNumber());
					detailRecord.getField("QTY").setNumber(qty);
				} else {
					Record newDetailRecord = riqRecordset.append();
					// A new piece line starts as a copy of the box line through copyFrom; PROD_ID
					// and QTY are then set from the query row.
					newDetailRecord.copyFrom(bxiRecord, null);
					newDetailRecord.getField("PROD_ID").setNumber(
							result.getRecord(y).getField("PROD_ID")
									.getNumber());
					newDetailRecord.getField("QTY").setNumber(
							result.getRecord(y).getField("QTY").getNumber());
				}
			}

		}
		statement.close();
	}

}
