package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
	private final static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(MaterialRequisitionWaiter.class.getPackage().getName()
					+ ".Res");

	public boolean reverseReceive(Object key, Object d, VariantHolder<String> errMsg) {
		try {
			final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			final String mav_num = (String) ((Object[]) key)[1];
			final RecordSet mav_dtl = ((RecordSet[]) d)[0];
			final NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s
					.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			s.setBigDecimal("UNIT_ID", unit_id);
			s.setString("MAV_NUM", mav_num);
			s.setString("SUSPENDED", "F");
			if (s.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
						DataModel.getDefault().getCaption("MAV"), mav_num));
			s
					.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD, B.DELIV_UNIT_ID, B.RCV_WAREH_ID, B.MRQ_GEN, B.PROGRESS FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			s.setBigDecimal("UNIT_ID", unit_id);
			s.setString("MAV_NUM", mav_num);
			ResultSet r = s.executeQuery();
			// The result of next() is ignored; the INNER JOIN must yield a row, otherwise the
			// getString calls below throw and the catch rolls back.
			r.next();
			final String mtu_num = r.getString("MTU_NUM");
			final boolean lot = BoolStr.getBoolean(r
					.getString("DELIV_UNIT_INVD"));
			final String progress = r.getString("PROGRESS");
			final boolean mrq_gen = BoolStr.getBoolean(r.getString("MRQ_GEN"));
			BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
			// A transfer without a receiving warehouse keeps its stock in the unit's own
			// warehouse, so the unit id doubles as the warehouse id.
			if (wareh_id == null)
				wareh_id = unit_id;
			r.close();
			s
					.prepare("UPDATE MTU SET CANCELLED = CANCELLED WHERE MTU_NUM = :MTU_NUM AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			s.setString("MTU_NUM", mtu_num);
			s.setString("CANCELLED", "F");
			s.setString("EFFECTIVE", "T");
			if (s.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
						DataModel.getDefault().getCaption("MAV"), mav_num));
			SysParameterHome sp = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean m = BoolStr.getBoolean(sp
					.getValue("MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED"));
			// Reversal is allowed from RD always; from DD, or from CK when the delivering unit is
			// not lot-tracked, only if MATERIAL_ARRIVAL_NOTE_SDMR_ENABLED is on. Any other
			// progress aborts the whole transaction.
			if (!progress.equals("RD")
					&& (!m || !(progress.equals("DD") || (progress.equals("CK") && !lot)))) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
						DataModel.getDefault().getCaption("MAV"), mav_num));
			}
			s
					.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM ");
			s.setString("MTU_NUM", mtu_num);
			// Progress returns to RG before quantities and stock are rebuilt; any later failure
			// rolls this back through the shared transaction.
			s.setString("NEW_PROGRESS", "RG");
			s.executeUpdate();
			ResolveHelper rh = new ResolveHelper();
			HashMap<String, String> mapping = new HashMap<String, String>();
			rh.db = TxUnit.getConnection();
			rh.table = "MTU_DTL";
			HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
			foreignKeyValues.put("MTU_NUM", mtu_num);
			rh.foreignKeyValues = foreignKeyValues;
			rh.map = mapping;
			// The note's QTY and VAL are written into MTU_DTL as RCV_QTY and RCV_VAL. The mapping
			// is cleared right after so the aggregate step sees no renames.
			mapping.put("RCV_QTY", "QTY");
			mapping.put("RCV_VAL", "VAL");
			rh.fillIn(mav_dtl, new String[]{"QTY", "VAL",
			}, null);
			mapping.clear();
			// Re-totals the freshly filled detail lines onto MTU, e.g. lines with RCV_QTY 3 and 5
			// give TTL_RCV_QTY 8.
			ResolveHelper.Aggregate aggregate1 = new ResolveHelper.Aggregate(
					0, "RCV_QTY", "TTL_RCV_QTY");
			ResolveHelper.Aggregate aggregate2 = new ResolveHelper.Aggregate(
					0, "RCV_VAL", "TTL_RCV_VAL");
			rh.aggregate(new ResolveHelper.Aggregate[]{aggregate1, aggregate2,
					}, "MTU");
			StockHome stk = (StockHome) WaiterFactory
					.getWaiter(StockHome.class);
			RecordSet mtu_dtl = new RecordSet();
			// Lot-tracked deliveries register the delivered quantity as pending in-transit (IT)
			// stock; otherwise the ordered QTY is registered as expected (EP) stock.
			if (lot) {
				s
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.DELIV_QTY AS QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
				s.setString("MTU_NUM", mtu_num);
				RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
				if (!stk.registerPending((BigDecimal) wareh_id, "IT", "MAV",
						(BigDecimal) unit_id, mav_num, mtu_dtl, false, errMsg))
					throw new Exception(errMsg.value);
			} else {
				s
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
				s.setString("MTU_NUM", mtu_num);
				RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
				if (!stk.registerPending((BigDecimal) wareh_id, "EP", "MAV",
						(BigDecimal) unit_id, mav_num, mtu_dtl, false, errMsg))
					throw new Exception(errMsg.value);
			}
			// Only a fully received note (RD) re-registers supply, for each line's shortfall QTY
			// minus RCV_QTY, a null RCV_QTY counting as 0 and zero rows left out; e.g. QTY 10 with
			// RCV_QTY 7 gives 3. The same mtu_dtl record set is reused for this load.
			if (progress.equals("RD")) {
				s
						.prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM MTU_DTL A WHERE A.MTU_NUM = :MTU_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
				s.setString("MTU_NUM", mtu_num);
				RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
				if (!((SupplyHome) WaiterFactory.getWaiter(SupplyHome.class))
						.register((BigDecimal) unit_id, "MAV", mav_num, mtu_dtl,
								errMsg))
					throw new Exception(errMsg.value);
			}
			if (mrq_gen) {
				if (!((MaterialRequisitionHome) WaiterFactory
						.getWaiter(MaterialRequisitionHome.class))
						.receivingUnitReverseReceived(mtu_num, d, errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else {
				// Without generated requisitions the delivered figures are overwritten by the
				// received ones, lines first and then header totals, so both stay consistent.
				s
						.prepare("UPDATE MTU_DTL SET DELIV_QTY = RCV_QTY,DELIV_VAL = RCV_VAL WHERE MTU_NUM = :MTU_NUM");
				s.setString("MTU_NUM", mtu_num);
				s.executeUpdate();
				s
						.prepare("UPDATE MTU SET TTL_DELIV_QTY = TTL_RCV_QTY,TTL_DELIV_VAL = TTL_RCV_VAL WHERE MTU_NUM = :MTU_NUM");
				s.setString("MTU_NUM", mtu_num);
				s.executeUpdate();
			}
			if (mrq_gen) {
				TdfEventHome te = (TdfEventHome) WaiterFactory
						.getWaiter(TdfEventHome.class);
				// The event key pairs the peer document, taken from the peer key, with this note,
				// and has to match the one registered when the requisition was generated.
				BigDecimal suspen_doc_id = (BigDecimal) ((Object[]) getPeerKey(key))[0];
				String suspen_doc_type = getPeerType();
				String suspen_doc_num = (String) ((Object[]) getPeerKey(key))[1];
				if (!te
						.deregister(new Object[]{suspen_doc_id, suspen_doc_type,
								suspen_doc_num, unit_id, "MAV", mav_num,
						}, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}
			// A note in RD keeps its task; in every other allowed progress the task is removed.
			if (!progress.equals("RD"))
				deregisterTask(key);
			s.close();
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean deliveryUnitChecked(Object key, VariantHolder<String> errMsg) {
		try {
			final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
			final String mav_num = (String) ((Object[]) key)[1];
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s
					.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			s.setBigDecimal("UNIT_ID", deliv_unit_id);
			s.setString("MAV_NUM", mav_num);
			s.setString("SUSPENDED", "F");
			if (s.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
						.getDefault().getCaption("MAV"), mav_num));
			s
					.prepare("SELECT B.MAV_AUTO_CHK,B.PROGRESS FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			s.setBigDecimal("UNIT_ID", deliv_unit_id);
			s.setString("MAV_NUM", mav_num);
			ResultSet r = s.executeQuery();
			r.next();
			boolean mav_auto_chk = BoolStr.getBoolean(r
					.getString("MAV_AUTO_CHK"));
			String progress = r.getString("PROGRESS");
			// Only progress DK reacts: auto-check notes are checked at once, the rest send a
			// broadcast message to the delivering unit, keyed by unit and note number, so it can
			// check them by hand.
			if (progress.equals("DK"))
				if (mav_auto_chk) {
					MaterialArrivalNoteHome wf = (MaterialArrivalNoteHome) WaiterFactory
							.getWaiter(MaterialArrivalNoteHome.class);
					if (!wf.check(key, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
				} else {
					SysMessageHome sysMessage = (SysMessageHome) WaiterFactory
							.getWaiter(SysMessageHome.class);
					sysMessage.broadcast(
							"MATERIAL_ARRIVAL_NOTE_DELIVERER_CHECKED",
							deliv_unit_id, Global.UNKNOWN_ID, new Object[]{
									mav_num,
							}, "UNIT_ID=" + deliv_unit_id + ";MAV_NUM="
									+ mav_num);
				}
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean deliveryUnitUnchecked(Object key, Object d, VariantHolder<String> errMsg) {
		try {
			final BigDecimal deliv_unit_id = (BigDecimal) ((Object[]) key)[0];
			final String mav_num = (String) ((Object[]) key)[1];
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s
					.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			s.setBigDecimal("UNIT_ID", deliv_unit_id);
			s.setString("MAV_NUM", mav_num);
			s.setString("SUSPENDED", "F");
			if (s.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("MAV"), mav_num));
			s
					.prepare("SELECT B.MAV_AUTO_CHK,B.PROGRESS FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			s.setBigDecimal("UNIT_ID", deliv_unit_id);
			s.setString("MAV_NUM", mav_num);
			ResultSet r = s.executeQuery();
			r.next();
			boolean mav_auto_chk = BoolStr.getBoolean(r
					.getString("MAV_AUTO_CHK"));
			String progress = r.getString("PROGRESS");
			// Auto-check notes are unchecked only when progress is RK; other states are left
			// alone.
			if (mav_auto_chk && progress.equals("RK")) {
				if (!uncheck(key, null, errMsg))
					throw new Exception(errMsg.value);
			}
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean deliveryUnitDelivered(Object key, Object d, VariantHolder<String> errMsg) {
		try {
			final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			final String mav_num = (String) ((Object[]) key)[1];
			RecordSet mav_dtl = ((RecordSet[]) d)[0];
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s
					.prepare("SELECT A.MTU_NUM, B.RCV_WAREH_ID FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			s.setBigDecimal("UNIT_ID", unit_id);
			s.setString("MAV_NUM", mav_num);
			ResultSet r = s.executeQuery();
			r.next();
			BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
			if (wareh_id == null)
				wareh_id = unit_id;
			r.close();
			StockHome stk = (StockHome) WaiterFactory
					.getWaiter(StockHome.class);
			// Delivery turns the expected (EP) pending stock into in-transit (IT) stock from the
			// delivered detail. Deregistering has to come first so the same note is never pending
			// under both types.
			if (!stk.deregisterPending(wareh_id, "EP", "MAV", unit_id, mav_num,
					errMsg))
				throw new Exception(errMsg.value);
			if (!stk.registerPending(wareh_id, "IT", "MAV", unit_id, mav_num,
					mav_dtl, false, errMsg))
				throw new Exception(errMsg.value);
			// A null flag is passed through unchanged to registerTask.
			registerTask(key, (Boolean) null);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean deliveryUnitReverseDelivered(Object key, Object d,
			VariantHolder<String> errMsg) {
		try {
			final BigDecimal unit_id = (BigDecimal) ((Object[]) key)[0];
			final String mav_num = (String) ((Object[]) key)[1];
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			s
					.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
			s.setBigDecimal("UNIT_ID", unit_id);
			s.setString("MAV_NUM", mav_num);
			s.setString("SUSPENDED", "F");
			if (s.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						DataModel.getDefault().getCaption("MAV"), mav_num));
			s
					.prepare("SELECT B.MTU_NUM, B.RCV_WAREH_ID FROM (MAV A  INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
			s.setBigDecimal("UNIT_ID", unit_id);
			s.setString("MAV_NUM", mav_num);
			ResultSet r = s.executeQuery();
			r.next();
			String mtu_num = r.getString("MTU_NUM");
			BigDecimal wareh_id = r.getBigDecimal("RCV_WAREH_ID");
			if (wareh_id == null)
				wareh_id = unit_id;
			r.close();
			StockHome stk = (StockHome) WaiterFactory
					.getWaiter(StockHome.class);
			// Mirror of deliveryUnitDelivered: the IT entry is removed and EP is rebuilt from the
			// ordered MTU_DTL quantities, not from the delivered ones.
			if (!stk.deregisterPending(wareh_id, "IT", "MAV", unit_id, mav_num,
					errMsg))
				throw new Exception(errMsg.value);
			// The service is fetched a second time; this call matches the first one.
			stk = (StockHome) WaiterFactory.getWaiter(StockHome.class);
			RecordSet mtu_dtl = new RecordSet();
			s
					.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((MTU_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.MTU_NUM = :MTU_NUM");
			s.setString("MTU_NUM", mtu_num);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), mtu_dtl);
			if (!stk.registerPending(wareh_id, "EP", "MAV", unit_id, mav_num,
					mtu_dtl, false, errMsg))
				throw new Exception(errMsg.value);
			deregisterTask(key);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean deliveryUnitAbolished(Object key, VariantHolder<String> errMsg) {
		try {
			// All work is delegated to abolish2; a false result is rethrown so that rollback and
			// message formatting happen here.
			if (!abolish2(key, errMsg))
				throw new Exception(errMsg.value);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

}
