/*
 * Clones a source shop's current prices into pricing notes for a set of target shops. After a
 * permission check it finds which price types to copy and gets empty master, detail and shop
 * record sets from the pricing note waiter. It fills the shop set once, then for each type builds
 * one master row plus the source's live price rows, adds them as a note and moves that note to the
 * requested progress. Any failure puts the error into errToken, marks the transaction for rollback
 * and returns false.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceExpertHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.pricing.retail.types.TpnProgress;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RetailPriceExpertWaiter implements RetailPriceExpertHome {

	@Override
	public boolean clonePriceList(BigDecimal retailerId, BigDecimal sourceShopId, BigDecimal[] shopId,
			HashMap<String, Object> priceMap, VariantHolder<String[]> tpnNum, VariantHolder<String> errToken)
					throws RemoteException {
		try {
			// The owner whose clone permission is checked comes from the session context, not from
			// the arguments.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			String tpType = (String) priceMap.get("TP_TYPE");
			String rsvUnit = (String) priceMap.get("RSV_UNIT");
			String unitHierId = (String) priceMap.get("UNIT_HIER_ID");
			String handOn = (String) priceMap.get("HAND_ON");

			String prcRsn = (String) priceMap.get("PRC_RSN");
			Date effDate = (Date) priceMap.get("EFF_DATE");
			Date expdDate = (Date) priceMap.get("EXPD_DATE");
			String progress = (String) priceMap.get("PROGRESS");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The permission is validated before any price data is read, so a denied user triggers
			// no queries and creates no notes.
			if (!sysUserPaHome.validate(null, "SALES_PRICE_CLONE", ownerId, errToken)) {
				throw new Exception(errToken.value);
			}

			SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);
			// The server's current time drives the expiry filter in both queries: a row counts
			// only if it has no expiry date or expires after today, with today formatted as
			// yyyyMMdd.
			Date now  = sysInfoHome.now();

			Set<String> tpTypeSet = new HashSet<String>();
			// A null or empty TP_TYPE means every type the source shop still has a live price
			// under; for example, if the source has live PB and MB rows, two notes are created.
			if (tpType == null || tpType.length() == 0) {
				stmt.prepare(
						new StringBuilder("SELECT DISTINCT A.TP_TYPE FROM TPL A WHERE A.SHOP_ID = :SHOP_ID AND ")
						.append("(A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format(now))
						.append("'))").toString());
				stmt.setBigDecimal("SHOP_ID",sourceShopId);

				ResultSet rs = stmt.executeQuery();

				while(rs.next()) {
					tpTypeSet.add(rs.getString("TP_TYPE"));
				}
			}else {
				tpTypeSet.add(tpType);
			}

			RetailPricingNoteHome tplNoteHome = WaiterFactory
					.getWaiter(RetailPricingNoteHome.class);

			VariantHolder vh1 = new VariantHolder();
			// getStructure fills the three pre-created sets in the order master, detail, shop, and
			// the indices below rely on that order.
			vh1.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
			if (!tplNoteHome.getStructure(vh1, errToken)) {
				throw new Exception(errToken.value);
			}

			RecordSet srsMaster = ((RecordSet[]) vh1.value)[0];
			RecordSet srsDetail = ((RecordSet[]) vh1.value)[1];
			RecordSet srsShop = ((RecordSet[]) vh1.value)[2];

			// Shop rows are written once and are not cleared inside the type loop, so every note
			// built below targets all the given shops under the same retailer.
			for (int i = 0; i < shopId.length; i++) {
				Record shopRecord = srsShop.append();
				shopRecord.getField("SHOP_ID").setNumber(shopId[i]);
				shopRecord.getField("RETAILER_ID").setNumber(retailerId);
				shopRecord.post();
			}

			for (String tpTypeL : tpTypeSet) {
				Record maRecord = srsMaster.append();
				maRecord.getField("TP_TYPE").setString(tpTypeL);
				maRecord.getField("PRC_SCP").setString("U");

				maRecord.getField("RSV_UNIT").setString(rsvUnit);
				maRecord.getField("UNIT_HIER_ID").setString(unitHierId);
				maRecord.getField("HAND_ON").setString(handOn);
				maRecord.getField("PRC_RSN").setString(prcRsn);

				maRecord.getField("EFF_DATE").setDate(effDate);
				maRecord.getField("EXPD_DATE").setDate(expdDate);
				maRecord.post();

				RecordSet srstpl = new RecordSet();
				// The same statement is re-prepared for each type and keeps only the source shop's
				// unexpired rows of that type.
				stmt.prepare(
						new StringBuilder("SELECT A.PROD_CLS_ID, ")
						.append(" A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, ")
						.append(" A.SPEC_OFR FROM TPL A WHERE A.SHOP_ID = :SHOP_ID AND A.TP_TYPE = :TP_TYPE ")
						.append("AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format(now))
						.append("'))").toString());
				stmt.setBigDecimal("SHOP_ID",sourceShopId);
				stmt.setString("TP_TYPE",tpTypeL);

				ResultSet rs = stmt.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, srstpl);
				
				for (int i = 0; i < srstpl.recordCount(); i++) {
					Record dtlRecord = srsDetail.append();
					// Each source row is copied onto a new detail row; the copied columns are
					// product class, unit price, discount rate, final price and special offer.
					dtlRecord.copyFrom(srstpl.getRecord(i), null);
					dtlRecord.post();
				}

				// The delta sets are rebuilt from the current record sets on each pass and handed
				// to add in the same master, detail, shop order.
				DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(srsMaster, deltaRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(srsDetail, deltaRecordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(srsShop, deltaRecordSets[2]);

				VariantHolder vh2 = new VariantHolder();
				VariantHolder vh3 = new VariantHolder();

				boolean passkeyGranted = false;
				try {
					// The passkey is granted only around the note calls, and the finally block
					// revokes it even when add or a progress step throws.
					sysUserPaHome.grantPasskey();

					// add leaves the new note's key in vh3, and confirm, check and execute all
					// take that key.
					if (!tplNoteHome.add(null, deltaRecordSets, vh3, vh2, errToken)) {
						throw new Exception(errToken.value);
					}

					// Progress steps are cumulative: CONFIRMED confirms, CHECKED confirms then
					// checks, and EXECUTED confirms, checks, then executes. Any other value, such
					// as PENDING, leaves the note as it was added.
					if (progress.equals(TpnProgress.CONFIRMED)) {
						if (!tplNoteHome.confirm(vh3.value, null, errToken)) {
							throw new Exception(errToken.value);
						}	
					} else if (progress.equals(TpnProgress.CHECKED)) {
						// The && chain stops at the first step that returns false, so errToken
						// holds that step's message.
						if (!(tplNoteHome.confirm(vh3.value, null, errToken)
								&& tplNoteHome.check(vh3.value, null, errToken)
								)) {
							throw new Exception(errToken.value);
						}
					} else if (progress.equals(TpnProgress.EXECUTED)) {
						if (!(tplNoteHome.confirm(vh3.value, null, errToken)
								&& tplNoteHome.check(vh3.value, null, errToken)
									&& tplNoteHome.execute(vh3.value, null, errToken)
								)) {
							throw new Exception(errToken.value);
						}
					}

				} finally {
					if (!passkeyGranted) {
						sysUserPaHome.revokePasskey();
					}
				}

				// The master and detail sets are cleared per type, so each note carries only its
				// own type's detail rows.
				srsMaster.clear();
				srsDetail.clear();
			}

			srsDetail.clear();
			srsShop.clear();
			stmt.close();
			return true;

		}catch (Exception e) {
			// The rollback mark covers the whole call, including notes already added for earlier
			// types, not just the one that failed.
			ExceptionFormat.format(e, errToken);
			TxUnit.setRollback();
			return false;
		}
	}

}
