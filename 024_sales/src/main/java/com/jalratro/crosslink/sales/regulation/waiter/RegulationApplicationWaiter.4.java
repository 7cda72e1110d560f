package com.jalratro.crosslink.sales.regulation.waiter;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RegulationApplicationWaiter implements RegulationApplicationHome {

	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(RegulationApplicationWaiter.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Runs the follow-up to a destination-unit check of GBA `eParam`: it freezes ROQ quota for the
	 * RGA, auto-checks ROA and RGA when configured, then advances GBA progress. Any exception is
	 * formatted into `out`, the transaction is marked for rollback and false is returned, so no
	 * partial freeze survives.
	 */
	public boolean destinationUnitChecked(Object eParam, VariantHolder<String> out) {
		try {
			// 取得主键对应的值
			String gba_num = (String) eParam;
			String masterDocType = "ROQ";

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT B.ROQ_BND, B.SRC_UNIT_INVD, B.SRC_UNIT_ID, B.BXI_ENABLED, C.UNIT_ID, C.RGA_NUM FROM (GBA B INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM)) WHERE B.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gba_num);
			ResultSet rrs = ns.executeQuery();
			rrs.next();
			boolean roqBound = BoolStr.getBoolean(rrs.getString("ROQ_BND"));
			boolean srcUnitInvd = BoolStr.getBoolean(rrs.getString("SRC_UNIT_INVD"));
			BigDecimal srcUnitId = rrs.getBigDecimal("SRC_UNIT_ID");
			boolean bxiEnabled = BoolStr.getBoolean(rrs.getString("BXI_ENABLED"));
			BigDecimal rgaUnitId = rrs.getBigDecimal("UNIT_ID");
			String rgaNum = rrs.getString("RGA_NUM");
			rrs.close();

			RegulationApplicationHome waiter = (RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class);
			// 如果ROA已经绑定ROQ，判断RGA申报数量，并消耗ROQ可用数量
			if (srcUnitInvd && roqBound) {
				RecordSet roqDtl = new RecordSet(); // 临时ROQ细分，预绑定RGA时使用
				RecordSet roqBxi = new RecordSet(); // 临时ROQ补箱，同上
				RecordSet roqDtlAlloc = new RecordSet(); // ROQ商品申报数量分配表
				RecordSet bxiAlloc = new RecordSet(); // ROQ补箱表
				RecordSet gbaDtl = new RecordSet();
				RecordSet gbaBxi = new RecordSet();

				// RGA商品申报数量分配表
				ns.prepare("SELECT * FROM ROQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				ns.setString("DOC_NUM", rgaNum);
				ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
				ns.setString("DOC_TYPE", "RGA");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtlAlloc);
				if (bxiEnabled) {
					ns.prepare("SELECT * FROM ROQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					ns.setString("DOC_NUM", rgaNum);
					ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
					ns.setString("DOC_TYPE", "RGA");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiAlloc);
				}
				VariantHolder vh = new VariantHolder();
				vh.value = new TransientRecordSet[] { null, new TransientRecordSet(),
						new TransientRecordSet() };
				boolean res = waiter.get(new Object[] { rgaUnitId, rgaNum }, vh, out);
				if (!res) {
					throw new Exception((String) out.value);
				} else {
					gbaDtl = ((RecordSet[]) vh.value)[1];
					gbaBxi = ((RecordSet[]) vh.value)[2];
				}

				// 绑定ROQ并自动分配
				boolean quotaChanged = false;
				ArrayList<String> rgaDtlRoqNum = new ArrayList<String>(); // 所对应ROQ数组
				ArrayList<String> deficientProds = new ArrayList<String>(); // 不足商品
				if (bxiEnabled) {
					// 判断是否已经完整分配过，是则沿用已有分配
					ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE, SUM(BOX) AS ALLOC_BOX FROM GBA_BXI_ALLOC GROUP BY GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.BOX) <> SUM($IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX))");
					ns.setString("GBA_NUM", gba_num);
					ns.setString("DOC_TYPE", masterDocType);
					ResultSet etc = ns.executeQuery();
					if (!etc.next() || etc.getBigDecimal("CNT").intValue() <= 0) {
						ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_BXI_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_CLS_ID = K.PROD_CLS_ID AND A.COLOR_ID = K.COLOR_ID AND A.EDITION = K.EDITION AND A.EGN_STR = K.EGN_STR AND K.DOC_TYPE = :DOC_TYPE)");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
						ResultSet etc2 = ns.executeQuery();
						if (!etc2.next() || etc2.getBigDecimal("CNT").intValue() <= 0) {
							quotaChanged = true;
						}
					}
					// quotaChanged true means keep the existing allocation: its rows are loaded as
					// the quota source and no new ROQ numbers are collected. False means the old
					// allocation is discarded and all effective, unsuspended, uncancelled, in-date
					// ROQ boxes of the source unit are allocated afresh.
					if (quotaChanged) {
						ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.DOC_TYPE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS ROQ_NUM, A.BOX AS BOX_ACBL FROM GBA_BXI_ALLOC A LEFT OUTER JOIN PROD_CLS B1 ON (A.PROD_CLS_ID = B1.PROD_CLS_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE ");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
					} else {
						// 清除以前的绑定，并进行自动分配
						ns.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM AND DOC_TYPE = :DOC_TYPE");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
						ns.executeUpdate();
						// 加载ROQ_BXI可用数量
						ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (((ROQ A INNER JOIN ROQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))"
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) ");
						ns.setBigDecimal("UNIT_ID", srcUnitId);
						ns.setString("EFFECTIVE", "T");
						ns.setString("SUSPENDED", "F");
						ns.setString("CANCELLED", "F");
					}
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqBxi);

					Index binIndex = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
							"EDITION", "EGN_STR" });
					binIndex.build(roqBxi);
					// 开始生成
					for (int i = 0; i < gbaBxi.recordCount(); i++) {
						Record r = gbaBxi.getRecord(i);
						BigDecimal qty_acbl = BigDecimal.ZERO;
						BigDecimal qty_need = r.getField("BOX").getNumber();
						Record[] rs2 = binIndex.list(new Object[] {
								r.getField("PROD_CLS_ID").getNumber(),
								r.getField("COLOR_ID").getNumber(),
								r.getField("EDITION").getString(),
								r.getField("EGN_STR").getString() });
						if (rs2 != null) {
							for (Record r2 : rs2) {
								// This is a greedy fill over the candidate ROQ rows for one item.
								// Each row is accumulated until the need is met, the row that
								// overshoots is trimmed, and every later row is deleted. For
								// example, with a need of 10 and rows of 4, 8 and 5: the first
								// gives 4, the second reaches 12 and is trimmed to 10-(12-8)=6,
								// and the third is removed. Afterwards roqBxi holds exactly the
								// boxes to freeze.
								if (deficientProds.size() <= 0
										&& qty_need.compareTo(qty_acbl) <= 0) {
									roqBxi.delete(roqBxi.locate(0, new String[] {
											"UNIT_ID",
											"ROQ_NUM",
											"PROD_CLS_ID",
											"COLOR_ID",
											"EDITION",
											"EGN_STR" },
											new Object[] { r2.getField("UNIT_ID").getNumber(),
													r2.getField("ROQ_NUM").getString(),
													r2.getField("PROD_CLS_ID").getNumber(),
													r2.getField("COLOR_ID").getNumber(),
													r2.getField("EDITION").getString(),
													r2.getField("EGN_STR").getString() }, 0));
								} else {
									qty_acbl = qty_acbl.add(r2.getField("BOX_ACBL").getNumber());
									if (deficientProds.size() <= 0
											&& qty_need.compareTo(qty_acbl) < 0) {
										r2.getField("BOX_ACBL").setNumber(
												qty_need.subtract(qty_acbl.subtract(
														r2.getField("BOX_ACBL").getNumber())));
										r2.post();
									}
									if (!quotaChanged
											&& !rgaDtlRoqNum.contains(r2.getField("ROQ_NUM")
													.getString())) {
										rgaDtlRoqNum.add(r2.getField("ROQ_NUM")
												.getString());
									}
								}
							}
							// A shortfall here, or no candidate rows at all, lists the item's
							// PROD_CLS_CODE. The whole operation then fails instead of freezing
							// partial quota.
							if (qty_acbl.compareTo(r.getField("BOX").getNumber()) < 0) {
								deficientProds
										.add(r.getField("PROD_CLS_CODE").getString());
							}
						} else {
							deficientProds.add(r.getField("PROD_CLS_CODE").getString());
						}
					}
					if (deficientProds.size() > 0) {
						StringBuffer sb = new StringBuffer(resourceBundle
								.getString("MSG_DEFICIENT_ROA_QUOTA"));
						for (int i = 0; i < deficientProds.size(); i++) {
							// The message puts a line break before every tenth entry and separates
							// the others with commas. Entries 0..9 form the first line, 10..19 the
							// second, and so on.
							if ((i % 10) == 0) {
								sb.append(System.getProperty("line.separator"));
							} else {
								sb.append(", ");
							}
							sb.append(deficientProds.get(i));
						}
						throw new Exception(sb.toString());
					}
					// 消耗分配的ROA申报数量
					for (int i = 0; i < roqBxi.recordCount(); i++) {
						Record r = roqBxi.getRecord(i);
						// An RGA allocation row that already exists for the same ROQ and box key
						// has the new boxes added to its FRZ_BOX. Otherwise a new row is appended
						// with ALLOC_BOX 0, so repeated runs accumulate into one row per key.
						int k = bxiAlloc.locate(
								0,
								new String[] { "UNIT_ID", "ROQ_NUM", "PROD_CLS_ID",
										"COLOR_ID", "EDITION", "EGN_STR" },
								new Object[] { r.getField("UNIT_ID").getNumber(),
										r.getField("ROQ_NUM").getString(),
										r.getField("PROD_CLS_ID").getNumber(),
										r.getField("COLOR_ID").getNumber(),
										r.getField("EDITION").getString(),
										r.getField("EGN_STR").getString() }, 0);
						if (k >= 0) {
							bxiAlloc.getRecord(k).getField("FRZ_BOX")
									.setNumber(
											bxiAlloc.getRecord(k).getField("FRZ_BOX")
													.getNumber()
													.add(r.getField("BOX_ACBL")
															.getNumber()));
						} else {
							Record t = bxiAlloc.append();
							t.copyFrom(r, null);
							t.getField("DOC_TYPE").setString("RGA");
							t.getField("DOC_UNIT_ID").setNumber(rgaUnitId);
							t.getField("DOC_NUM").setString(rgaNum);
							t.getField("FRZ_BOX").setNumber(
									r.getField("BOX_ACBL").getNumber());
							t.getField("ALLOC_BOX")
									.setNumber(BigDecimal.ZERO);
							t.post();
						}
					}
				}
				// 如果按商品分配也需要进行分配，数量来自于rgaDtl
				// 如果启用了箱规，商品分配数只需直接从bxi分配到的数量计算出来，不需要再进行一次自动绑定
				if (bxiEnabled && !quotaChanged) {
					// 取得空的ROQ商品结构
					ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY AS QTY_ACBL FROM ((ROQ A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) \tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE 1 = 2");
					// WHERE 1 = 2 returns no rows and only gives roqDtl its column layout, which
					// the expansion below then fills.
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtl);
					// 按箱规展开为商品数量
					ns.prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY_ACBL FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
					RecordSet egnDtl = new RecordSet();
					for (int i = 0; i < roqBxi.recordCount(); i++) {
						Record r = roqBxi.getRecord(i);
						ns.setBigDecimal("PROD_CLS_ID", r.getField("PROD_CLS_ID").getNumber());
						ns.setBigDecimal("COLOR_ID", r.getField("COLOR_ID").getNumber());
						ns.setString("EDITION", r.getField("EDITION").getString());
						ns.setString("EGN_STR", r.getField("EGN_STR").getString());
						ns.setBigDecimal("BOX", r.getField("BOX_ACBL").getNumber());
						RecordSetHelper.loadFromResultSet(ns.executeQuery(), egnDtl);
						for (int j = 0; j < egnDtl.recordCount(); j++) {
							// The same product can come from several box rows of one ROQ, so
							// quantities are summed per ROQ_NUM and PROD_ID rather than
							// duplicated.
							int k = roqDtl.locate(0, new String[] { "ROQ_NUM", "PROD_ID" },
									new Object[] { r.getField("ROQ_NUM").getString(),
											egnDtl.getRecord(j).getField("PROD_ID").getNumber() }, 0);
							if (k >= 0) {
								Record t = roqDtl.getRecord(k);
								BigDecimal qty = t.getField("QTY_ACBL").getNumber()
										.add(egnDtl.getRecord(j).getField("QTY_ACBL").getNumber());
								t.getField("QTY_ACBL").setNumber(qty);
							} else {
								Record t = roqDtl.append();
								t.copyFrom(r, null);
								t.getField("PROD_ID").setNumber(
										egnDtl.getRecord(j).getField("PROD_ID").getNumber());
								t.getField("QTY_ACBL").setNumber(
										egnDtl.getRecord(j).getField("QTY_ACBL").getNumber());
							}
						}
					}
				} else {
					// The same reuse test as for boxes, this time at product level against
					// GBA_DTL_ALLOC.
					ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_ID, DOC_TYPE, SUM(QTY) AS ALLOC_QTY FROM GBA_DTL_ALLOC GROUP BY GBA_NUM, PROD_ID, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_ID = B.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.QTY) <> SUM($IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY))");
					ns.setString("GBA_NUM", gba_num);
					ns.setString("DOC_TYPE", masterDocType);
					ResultSet etc = ns.executeQuery();
					if (!etc.next() || etc.getBigDecimal("CNT").intValue() <= 0) {
						ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_DTL_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_ID = K.PROD_ID AND K.DOC_TYPE = :DOC_TYPE)");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
						ResultSet etc2 = ns.executeQuery();
						if (!etc2.next() || etc2.getBigDecimal("CNT").intValue() <= 0) {
							quotaChanged = true;
						}
					}
					if (quotaChanged) {
						ns.prepare("SELECT A.PROD_ID, B1.PROD_CODE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS ROQ_NUM, A.QTY AS QTY_ACBL FROM GBA_DTL_ALLOC A LEFT OUTER JOIN PRODUCT B1 ON (A.PROD_ID = B1.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE  ORDER BY A.PROD_ID");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
					} else {
						// 清除以前的绑定，并进行自动分配
						ns.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM AND DOC_TYPE = :DOC_TYPE");
						ns.setString("GBA_NUM", gba_num);
						ns.setString("DOC_TYPE", masterDocType);
						ns.executeUpdate();
						// 加载ROQ_DTL可用数量
						ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL FROM ((ROQ A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
								+ "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) ORDER BY B.PROD_ID");
						ns.setBigDecimal("UNIT_ID", srcUnitId);
						ns.setString("EFFECTIVE", "T");
						ns.setString("SUSPENDED", "F");
						ns.setString("CANCELLED", "F");
					}
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtl);
				}

				Index prodIndex2 = new Index(new String[] { "PROD_ID" });
				prodIndex2.build(roqDtl);

				// 开始分配商品数量
				deficientProds.clear();
				// The same greedy fill as for boxes, keyed by PROD_ID. What remains in roqDtl is
				// the product quantity to freeze per ROQ row.
				for (int i = 0; i < gbaDtl.recordCount(); i++) {
					Record r = gbaDtl.getRecord(i);
					BigDecimal qty_acbl = BigDecimal.ZERO;
					BigDecimal qty_need = r.getField("QTY").getNumber();
					if (prodIndex2.list(r.getField("PROD_ID").getNumber()) != null) {
						for (Record r2 : prodIndex2
								.list(r.getField("PROD_ID").getNumber())) {
							// 需求已满足时，删除多余的ROQ明细
							if (deficientProds.size() <= 0
									&& qty_need.compareTo(qty_acbl) <= 0) {
								roqDtl.delete(roqDtl.locate(0, new String[] { "UNIT_ID",
										"ROQ_NUM", "PROD_ID" },
										new Object[] { r2.getField("UNIT_ID").getNumber(),
												r2.getField("ROQ_NUM").getString(),
												r2.getField("PROD_ID").getNumber() }, 0));
							} else {
								qty_acbl = qty_acbl.add(r2.getField("QTY_ACBL")
										.getNumber());
								if (deficientProds.size() <= 0
										&& qty_need.compareTo(qty_acbl) < 0) {
									r2.getField("QTY_ACBL").setNumber(
											qty_need.subtract(qty_acbl.subtract(r2.getField(
													"QTY_ACBL").getNumber())));
									r2.post();
								}

							}
						}
						if (qty_acbl.compareTo(qty_need) < 0) {
							deficientProds
									.add(r.getField("PROD_CODE").getString());
						}
					} else {
						deficientProds.add(r.getField("PROD_CODE").getString());
					}

				}
				if (deficientProds.size() > 0) {
					StringBuffer sb = new StringBuffer(resourceBundle
							.getString("MSG_DEFICIENT_ROA_QUOTA"));
					for (int i = 0; i < deficientProds.size(); i++) {
						if ((i % 10) == 0) {
							sb.append(System.getProperty("line.separator"));
						} else {
							sb.append(", ");
						}
						sb.append(deficientProds.get(i));
					}
					throw new Exception(sb.toString());
				}
				// Product quantities are merged into the RGA's existing ROQ_DTL_ALLOC rows by ROQ
				// and product, or appended with ALLOC_QTY 0.
				for (int i = 0; i < roqDtl.recordCount(); i++) {
					// 消耗分配的ROA申报数量
					Record r = roqDtl.getRecord(i);
					int k = roqDtlAlloc.locate(0, new String[] { "UNIT_ID", "ROQ_NUM",
							"PROD_ID" },
							new Object[] { r.getField("UNIT_ID").getNumber(),
									r.getField("ROQ_NUM").getString(),
									r.getField("PROD_ID").getNumber() }, 0);
					if (k >= 0) {
						roqDtlAlloc.getRecord(k).getField("FRZ_QTY")
								.setNumber(
										roqDtlAlloc.getRecord(k).getField("FRZ_QTY")
												.getNumber()
												.add(r.getField("QTY_ACBL").getNumber()));
					} else {
						Record t = roqDtlAlloc.append();
						t.getField("DOC_TYPE").setString("RGA");
						t.getField("DOC_UNIT_ID").setNumber(rgaUnitId);
						t.getField("DOC_NUM").setString(rgaNum);
						t.getField("PROD_ID").setNumber(
								r.getField("PROD_ID").getNumber());
						t.getField("FRZ_QTY").setNumber(
								r.getField("QTY_ACBL").getNumber());
						t.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
						t.getField("UNIT_ID").setNumber(
								r.getField("UNIT_ID").getNumber());
						t.getField("ROQ_NUM").setString(
								r.getField("ROQ_NUM").getString());
						t.post();
					}
				}
				// Both allocation tables are saved through delta record sets, so only the rows
				// appended or changed above are written.
				DeltaRecordSet[] drs = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(roqDtlAlloc, drs[0]);
				ResolveHelper roqDs = new ResolveHelper();
				roqDs.option = 1;
				roqDs.db = TxUnit.getConnection();
				roqDs.table = "ROQ_DTL_ALLOC";
				roqDs.save(drs[0]);

				if (bxiEnabled) {
					RecordSetHelper.saveToDeltaRecordSet(bxiAlloc, drs[1]);
					roqDs.table = "ROQ_BXI_ALLOC";
					roqDs.save(drs[1]);
				}

				// 回写ROQ
				HashMap k = new HashMap();
				ResolveHelper.Aggregate[] agg = new ResolveHelper.Aggregate[] { null };
				String currRoqNum = "";
				Record roqNumKey = null;
				RecordSet rs2 = null;

				// Records are walked grouped by ROQ_NUM, and a group is closed when the number
				// changes. The loop runs one step past the end (i == recs.length) so the last
				// group is also closed; this only works if records with the same ROQ_NUM come out
				// adjacent.
				Index iTemp = new Index(new String[] { "ROQ_NUM" });
				iTemp.build(roqDtl);
				Record[] recs = iTemp.list();
				RecordSet roqAlloc = new RecordSet();
				if (recs.length > 0) {
					for (int i = 0; i <= recs.length; i++) {
						if (i < recs.length) {
							roqNumKey = recs[i];
							if (i == 0) {
								currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
							}
						}
						if ((i == recs.length)
								|| (!currRoqNum.equals(roqNumKey.getField("ROQ_NUM")
										.getString()))) {
							// Availability is checked again against the database before anything
							// is written to ROQ_DTL. A frozen quantity above the current QTY minus
							// ALLOC_QTY fails the whole operation, so a freeze that another
							// document has already consumed is caught here.
							ns.prepare("SELECT A.PROD_ID, A1.PROD_CODE, A.FRZ_QTY, B.QTY -$IIF$( B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL FROM ((ROQ_DTL_ALLOC A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM AND A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PRODUCT A1 ON (A.PROD_ID = A1.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
							ns.setBigDecimal("UNIT_ID", srcUnitId);
							ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
							ns.setString("DOC_NUM", rgaNum);
							ns.setString("ROQ_NUM", currRoqNum);
							ns.setString("DOC_TYPE", "RGA");
							RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqAlloc);
							deficientProds.clear();
							for (int j = 0; j < roqAlloc.recordCount(); j++) {
								Record tempRec = roqAlloc.getRecord(j);
								if (tempRec.getField("FRZ_QTY").getNumber()
										.compareTo(tempRec.getField("QTY_ACBL").getNumber()) > 0) {
									deficientProds.add(tempRec.getField("PROD_CODE").getString());
								}
							}
							if (deficientProds.size() > 0) {
								StringBuffer sb = new StringBuffer(resourceBundle
										.getString("MSG_DEFICIENT_ROA_QUOTA"));
								for (int j = 0; j < deficientProds.size(); j++) {
									if ((j % 10) == 0) {
										sb.append(System.getProperty("line.separator"));
									} else {
										sb.append(", ");
									}
									sb.append(deficientProds.get(j));
								}
								throw new Exception(sb.toString());
							}
							for (int j = 0; j < roqAlloc.recordCount(); j++) {
								Record tempRec = roqAlloc.getRecord(j);
								// FRZ_QTY is added to the stored value, with null treated as 0, so
								// this RGA's freeze stacks on top of freezes from other documents.
								ns.prepare("UPDATE ROQ_DTL SET FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");
								ns.setBigDecimal("UNIT_ID", srcUnitId);
								ns.setString("ROQ_NUM", currRoqNum);
								ns.setBigDecimal("PROD_ID", tempRec.getField("PROD_ID").getNumber());
								ns.setBigDecimal("FRZ_QTY", tempRec.getField("FRZ_QTY").getNumber());
								ns.executeUpdate();
							}
							roqDs.table = "ROQ_DTL";
							k.put("UNIT_ID", srcUnitId);
							k.put("ROQ_NUM", currRoqNum);
							roqDs.foreignKeyValues = k;
							// After the detail rows change, the sum of ROQ_DTL.FRZ_QTY for this
							// ROQ is rolled up into ROQ.TTL_FRZ_QTY, keyed by the foreign key
							// values just set.
							agg[0] = new ResolveHelper.Aggregate(
									0,
									"FRZ_QTY",
									"TTL_FRZ_QTY");
							roqDs.aggregate(agg, "ROQ");
						}
						if (i < recs.length) {
							currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
						}
					}
				}
				// 回写ROQ_BXI补箱表
				iTemp.build(roqBxi);
				recs = iTemp.list();
				if (bxiEnabled && recs.length > 0) {
					for (int i = 0; i <= recs.length; i++) {
						if (i < recs.length) {
							roqNumKey = recs[i];
							if (i == 0) {
								currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
							}
						}
						if ((i == recs.length)
								|| (!currRoqNum.equals(roqNumKey.getField("ROQ_NUM")
										.getString()))) {
							// The same recheck, increment and roll-up as for products, applied to
							// boxes through ROQ_BXI.FRZ_BOX and ROQ.TTL_FRZ_BOX.
							ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A1.PROD_CLS_CODE, A.FRZ_BOX, B.BOX-$IIF$( B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL FROM ((ROQ_BXI_ALLOC A INNER JOIN ROQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) LEFT OUTER JOIN PROD_CLS A1 ON (A.PROD_CLS_ID = A1.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
							ns.setBigDecimal("UNIT_ID", srcUnitId);
							ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
							ns.setString("DOC_NUM", rgaNum);
							ns.setString("ROQ_NUM", currRoqNum);
							ns.setString("DOC_TYPE", "RGA");
							RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqAlloc);
							deficientProds.clear();
							for (int j = 0; j < roqAlloc.recordCount(); j++) {
								Record tempRec = roqAlloc.getRecord(j);
								if (tempRec.getField("FRZ_BOX").getNumber()
										.compareTo(tempRec.getField("BOX_ACBL").getNumber()) > 0) {
									deficientProds.add(tempRec.getField("PROD_CLS_CODE")
											.getString());
								}
							}
							if (deficientProds.size() > 0) {
								StringBuffer sb = new StringBuffer(resourceBundle
										.getString("MSG_DEFICIENT_ROA_QUOTA"));
								for (int j = 0; j < deficientProds.size(); j++) {
									if ((j % 10) == 0) {
										sb.append(System.getProperty("line.separator"));
									} else {
										sb.append(", ");
									}
									sb.append(deficientProds.get(j));
								}
								throw new Exception(sb.toString());
							}
							for (int j = 0; j < roqAlloc.recordCount(); j++) {
								Record tempRec = roqAlloc.getRecord(j);
								ns.prepare("UPDATE ROQ_BXI SET FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :FRZ_BOX WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

								ns.setBigDecimal("UNIT_ID", srcUnitId);
								ns.setString("ROQ_NUM", currRoqNum);
								ns.setBigDecimal("PROD_CLS_ID", tempRec.getField("PROD_CLS_ID").getNumber());
								ns.setBigDecimal("COLOR_ID", tempRec.getField("COLOR_ID").getNumber());
								ns.setString("EDITION", tempRec.getField("EDITION").getString());
								ns.setString("EGN_STR", tempRec.getField("EGN_STR").getString());
								ns.setBigDecimal("FRZ_BOX", tempRec.getField("FRZ_BOX").getNumber());
								ns.executeUpdate();
							}
							roqDs.table = "ROQ_BXI";
							k.put("UNIT_ID", srcUnitId);
							k.put("ROQ_NUM", currRoqNum);
							roqDs.foreignKeyValues = k;
							agg[0] = new ResolveHelper.Aggregate(
									0,
									"FRZ_BOX",
									"TTL_FRZ_BOX");
							roqDs.aggregate(agg, "ROQ");
						}
						if (i < recs.length) {
							currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
						}
					}
				}

			}

			SysUserPaHome shome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// 如果启用ROA自动审核且ROA未审核，则自动审核ROA
			if (srcUnitInvd) {
				ns.prepare("SELECT A.ROA_AUTO_CHK, B.UNIT_ID, B.ROA_NUM, B.CHECKED FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
				ns.setString("GBA_NUM", gba_num);
				ResultSet roas = ns.executeQuery();
				if (roas.next()) {
					boolean roaAutoChk = BoolStr.getBoolean(roas.getString("ROA_AUTO_CHK"));
					BigDecimal roaUnitId = roas.getBigDecimal("UNIT_ID");
					String roaNum = roas.getString("ROA_NUM");
					boolean roaChecked = BoolStr.getBoolean(roas.getString("CHECKED"));
					roas.close();
					if (roaAutoChk && !roaChecked) {
						// 尝试进行check，需要进行权限判断
						boolean hasPasskey = shome.hasPasskey();
						try {
							shome.grantPasskey();
							// ROA belongs to roaUnitId, so OWNER_ID is switched to it for the ROA
							// check. The finally block switches it back to the RGA unit even when
							// the check fails.
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
									roaUnitId); // 针对ROA的特殊处理
							RegulationOutgoApplicationHome roaHome = (RegulationOutgoApplicationHome) WaiterFactory
									.getWaiter(RegulationOutgoApplicationHome.class);

							if (!roaHome.check(new Object[] { roaUnitId, roaNum }, null,
									out)) {
								throw new RemoteException((String) out.value);
							}
						} finally {
							if (!hasPasskey) {
								shome.revokePasskey();
							}
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rgaUnitId); // 针对ROA的特殊处理
						}
					}
				} else {
					roas.close();
				}
			}
			// 判断RGA是否自动check，如果自动check则进行审批
			ns.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gba_num);
			rrs = ns.executeQuery();
			rrs.next();
			boolean rgaAutoChk = BoolStr.getBoolean(rrs.getString("RGA_AUTO_CHK"));
			boolean rgaChecked = BoolStr.getBoolean(rrs.getString("CHECKED"));
			rrs.close();
			if (rgaAutoChk && !rgaChecked) {
				// 尝试进行check，需要进行权限判断
				boolean hasPasskey = shome.hasPasskey();
				try {
					shome.grantPasskey();
					if (!waiter.check(new Object[] { rgaUnitId, rgaNum }, null,
							out)) {
						throw new Exception(out.value);
					}
				} finally {
					if (!hasPasskey) {
						shome.revokePasskey();
					}
				}
			}

			// C is outer-joined because a GBA may have no ROA; ROA_CHECKED is then null, which
			// only matters when the source unit is involved.
			ns.prepare("SELECT A.PROGRESS, B.CHECKED, C.CHECKED AS ROA_CHECKED FROM ((GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN ROA C ON (A.GBA_NUM = C.GBA_NUM )) WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gba_num);
			rrs = ns.executeQuery();
			rrs.next();
			String l_progress = rrs.getString("PROGRESS");
			boolean l_rga_checked = BoolStr.getBoolean(rrs.getString("CHECKED"));
			boolean l_roa_checked = BoolStr.getBoolean(rrs.getString("ROA_CHECKED"));
			rrs.close();
			// Only GBAs in progress CN or CI are advanced. They become CK and effective once the
			// RGA is checked and, if a source unit is involved, the ROA is too; otherwise they
			// stay CI and not effective.
			if (l_progress.equals("CN") || l_progress.equals("CI")) {
				ns.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE= :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
				ns.setString("GBA_NUM", gba_num);
				if (l_rga_checked && (!srcUnitInvd || l_roa_checked)) {
					ns.setString("PROGRESS", "CK");
					ns.setString("EFFECTIVE", "T");
					ns.executeUpdate();
					// Allocations are released and an order is generated only after the GBA has
					// been marked CK. A failure here rolls back the progress update as well.
					if (!releaseAllocationsAndAutoGenerateOrder(gba_num, out)) {
						throw new Exception(out.value);
					}
				} else {
					ns.setString("PROGRESS", "CI");
					ns.setString("EFFECTIVE", "F");
					ns.executeUpdate();
				}
			}

			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, out);
			TxUnit.setRollback();
			return false;
		}
	}

}
