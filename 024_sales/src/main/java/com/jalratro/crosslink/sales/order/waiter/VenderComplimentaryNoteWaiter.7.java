package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {

	public boolean reverseDeliver(
		Object args, Object records, VariantHolder<String> error) {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])args)[0];
			String cprNum = (String)((Object[])args)[1];

			NamedStatement stmt =
				new NamedStatement(TxUnit.getConnection());

			stmt.prepare(
				"UPDATE CPR " +
				"SET SUSPENDED = SUSPENDED " +
				"WHERE " +
				"UNIT_ID = :UNIT_ID AND " +
				"CPR_NUM = :CPR_NUM AND " +
				"SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
    			throw new IllogicException(
    				MessageFormat.format(
    					DataModel.getDefault().getSentence(
    						"MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
    					new Object[] {
    						DataModel.getDefault().getCaption("CPR"),
    						cprNum}));
			}

			stmt.prepare(
				"SELECT A.CPN_NUM, B.VENDER_ID, B.VENDEE_ID, " +
				"B.CPE_GEN, B.PROGRESS, B.BXI_ENABLED, " +
				"B.DELIV_WAREH_ID " +
				"FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))" +
				"WHERE " +
				"A.UNIT_ID = :UNIT_ID AND " +
				"A.CPR_NUM = :CPR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			ResultSet cpnHead = stmt.executeQuery();

			cpnHead.next();

			String cpnNum = cpnHead.getString("CPN_NUM");
			BigDecimal venderId = cpnHead.getBigDecimal("VENDER_ID");
			BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
			boolean cpeGen = BoolStr.getBoolean(cpnHead.getString("CPE_GEN"));
			boolean bxiEnabled =
				BoolStr.getBoolean(cpnHead.getString("BXI_ENABLED"));
			BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
			if (delivWarehId == null) {
				delivWarehId = venderId;
			}
			cpnHead.close();

			stmt.prepare(
				new StringBuilder()
					.append("UPDATE CPN ")
					.append("SET PROGRESS = :NEW_PROGRESS ")
					.append("WHERE ")
					.append("CPN_NUM = :CPN_NUM AND ")
					.append("PROGRESS = :PROGRESS AND ")
					.append("CANCELLED = :CANCELLED ")
					.append(
						cpeGen ?
							"AND NOT EXISTS(SELECT 1 FROM CPN_DTL A " +
							"WHERE A.CPN_NUM = CPN.CPN_NUM AND " +
							"A.RCV_QTY <> 0)" :
							"")
					.toString());
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("NEW_PROGRESS", "DG");
			stmt.setString("PROGRESS", "DD");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
						new Object[] {
    						DataModel.getDefault().getCaption("CPR"),
							cprNum}));
			}

			RecordSet cpnDtlRecords = ((RecordSet[])records)[0];
			RecordSet cpnBxiRecords = ((RecordSet[])records)[1];

			ResolveHelper h = new ResolveHelper();
			HashMap map = new HashMap();

			h.db = TxUnit.getConnection();
			h.table = "CPN_DTL";
			HashMap fk = new HashMap();
			fk.put("CPN_NUM", cpnNum);
			h.foreignKeyValues = fk;
			h.map = map;

			map.put("DELIV_QTY", "QTY");
			map.put("DELIV_VAL", "VAL");
			h.fillIn(
				cpnDtlRecords,
				new String[] {"QTY", "VAL"},
				null);
			map.clear();
			h.aggregate(
				new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(
						0, "DELIV_QTY", "TTL_DELIV_QTY"),
					new ResolveHelper.Aggregate(
						0, "DELIV_VAL", "TTL_DELIV_VAL")},
				"CPN");

			if (bxiEnabled) {
				h.table = "CPN_BXI";
	
				map.put("DELIV_BOX", "QTY");
				h.fillIn(
					cpnBxiRecords,
					new String[] {"QTY"},
					null);
				map.clear();
				h.aggregate(
					new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(
							0, "DELIV_BOX", "TTL_DELIV_BOX")},
					"CPN");
			}

			SysParameterHome sysParaHome =
				(SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class);

			String stkType = null;
			String docStkTypeHolding =
				sysParaHome.getValue("DOC_STOCK_TYPE_HOLDING");
			if (docStkTypeHolding.length() > 0) {
				stkType =
					new PatternedCodeTable(docStkTypeHolding).get(
						new String[] {"CPR"}, null);
			}
			if (stkType == null || !stkType.equals("CM")) {
				stkType = "BK";
			}

            RecordSet cprPtd = new RecordSet();

			if (bxiEnabled) {
				stmt.prepare(
					"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
					"A.COLOR_ID, A.EDITION, A.EGN_STR, " +
					"A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
					"FROM CPN_BXI A INNER JOIN PROD_CLS B " +
					"ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
					"WHERE A.CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				RecordSetHelper.loadFromResultSet(
					stmt.executeQuery(), cprPtd);

				AssortedStockHome assortedStockHome =
					(AssortedStockHome)WaiterFactory.getWaiter(
						AssortedStockHome.class);
                if (!assortedStockHome.registerPending(
                    delivWarehId, stkType, "CPR", unitId, cprNum, cprPtd,
                    false, error)) {
	                throw new Exception((String)error.value);
                }
			}
			else {
                stmt.prepare(
					"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
					"FROM ((CPN_DTL A INNER JOIN PRODUCT B " +
					"ON (A.PROD_ID = B.PROD_ID)) " +
					"INNER JOIN PROD_CLS C " +
					"ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
					"WHERE A.CPN_NUM = :CPN_NUM  ");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(
                    stmt.executeQuery(), cprPtd);

                StockHome stockHome =
					(StockHome)WaiterFactory.getWaiter(
						StockHome.class);
                if (!stockHome.registerPending(
                    delivWarehId, stkType, "CPR", unitId, cprNum, cprPtd,
                    false, error)) {
	                throw new Exception((String)error.value);
                }
			}

			if (bxiEnabled) {
				stmt.prepare(
					"SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
					"SAT_ID, UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) " +
						"AS QTY " +
					"FROM CPN_BXI " +
					"WHERE " +
					"CPN_NUM = :CPN_NUM AND " +
					"(BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)) <> 0");
				stmt.setString("CPN_NUM", cpnNum);
				RecordSetHelper.loadFromResultSet(
					stmt.executeQuery(), cprPtd);

				DemandBxiHome demandBxiHome =
					(DemandBxiHome)WaiterFactory.getWaiter(
						DemandBxiHome.class);
				if (!demandBxiHome.register(
						unitId, "CPR", cprNum, cprPtd, error)) {
					throw new Exception((String)error.value);
				}
			}
			else {
				stmt.prepare(
					"SELECT A.PROD_ID, A.QTY " +
						"- $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) " +
						"AS QTY "+
					"FROM CPN_DTL A " +
					"WHERE " +
					"A.CPN_NUM = :CPN_NUM AND " +
					"(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
				stmt.setString("CPN_NUM", cpnNum);
				RecordSetHelper.loadFromResultSet(
					stmt.executeQuery(), cprPtd);

				DemandHome demandHome =
					(DemandHome)WaiterFactory.getWaiter(
						DemandHome.class);
				if (!demandHome.register(
						unitId, "CPR", cprNum, cprPtd, error)) {
					throw new Exception((String)error.value);
				}
			}

			BoxHome boxHome = (BoxHome)WaiterFactory.getWaiter(BoxHome.class);
			if (!boxHome.reattachByDoc(
					"CPR", unitId, cprNum, null, "CM", error)) {
				throw new Exception((String)error.value);
			}

			if (cpeGen) {
				// Reverse the vendee side note, acting as the vendee owner
				SysUserPaHome sysUserPaHome =
					(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
				boolean hadPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().
						getContext().registerTopic("OWNER_ID", vendeeId);
					VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome =
						(VendeeComplimentaryNoteHome)WaiterFactory.getWaiter(
							VendeeComplimentaryNoteHome.class);
					if (!vendeeComplimentaryNoteHome.venderReverseDelivered(
							cpnNum, records, error)) {
						throw new Exception((String)error.value);
					}
				}
				finally {
					if (!hadPasskey) {
						sysUserPaHome.revokePasskey();
					}
					WaiterFactory.getSession().
						getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			else {
				stmt.prepare(
					"UPDATE CPN_DTL " +
					"SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL " +
					"WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();

				stmt.prepare(
					"UPDATE CPN_BXI " +
					"SET RCV_BOX = DELIV_BOX " +
					"WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
	
				stmt.prepare(
					"UPDATE CPN " +
					"SET " +
						"TTL_RCV_QTY = TTL_DELIV_QTY," +
						"TTL_RCV_VAL = TTL_DELIV_VAL," +
						"TTL_RCV_BOX = TTL_DELIV_BOX " +
					"WHERE CPN_NUM = :CPN_NUM");
				stmt.setString("CPN_NUM", cpnNum);
				stmt.executeUpdate();
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;
		}
    }

	public boolean suspend(
		Object args, VariantHolder<Object> result, VariantHolder<String> error)
		throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])args)[0];
			String cprNum = (String)((Object[])args)[1];

			NamedStatement stmt =
				new NamedStatement(TxUnit.getConnection());

			stmt.prepare(
				"UPDATE CPR " +
				"SET SUSPENDED = :NEW_SUSPENDED " +
				"WHERE " +
				"UNIT_ID = :UNIT_ID AND " +
				"CPR_NUM = :CPR_NUM AND " +
				"SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
							DataModel.getDefault().getCaption("CPR"),
							cprNum}));
			}

			stmt.prepare(
				"SELECT A.CPN_NUM, B.VENDEE_ID, " +
					"B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID " +
				"FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
					"LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) " +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			ResultSet cpnHead = stmt.executeQuery();

			cpnHead.next();

			String cpnNum = cpnHead.getString("CPN_NUM");
			BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivUnitId = cpnHead.getBigDecimal("DELIV_UNIT_ID");
			if (delivUnitId == null) {
				delivUnitId = unitId;
			}

			cpnHead.close();

			SysParameterHome sysParameterHome =
				(SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class);
			String salesDataPrivilegeField =
				sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

			SysUserPaHome sysUserPaHome =
				(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			if (salesDataPrivilegeField.equals("VENDEE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						vendeeId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						vendeeId,  error) ||
					!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						vendeeId,  error) &&
					!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}

			stmt.prepare(
				"UPDATE CPN " +
				"SET PROGRESS = PROGRESS " +
				"WHERE " +
				"CPN_NUM = :CPN_NUM AND " +
				"CANCELLED = :CANCELLED AND " +
				"((VDE_INVD = :VDE_INVD1 AND PROGRESS <> :PROG1) OR " +
				"(VDE_INVD = :VDE_INVD2 AND PROGRESS <> :PROG2))");
			stmt.setString("CPN_NUM", cpnNum);
			stmt.setString("CANCELLED", "F");
			stmt.setString("VDE_INVD1", "T");
			stmt.setString("PROG1", "RD");
			stmt.setString("VDE_INVD2", "F");
			stmt.setString("PROG2", "DD");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
							DataModel.getDefault().getCaption("CPR"),
							cprNum}));
			}

			stmt.close();

			GoodsDeliveryTaskHome goodsDeliveryTaskHome =
				(GoodsDeliveryTaskHome)WaiterFactory.getWaiter(
					GoodsDeliveryTaskHome.class);
			if (!goodsDeliveryTaskHome.suspend(
					delivUnitId, "CPR", unitId, cprNum, null, error)) {
				throw new Exception((String)error.value);
			}

		    Object[] logInfo = new Object[] {
		        WaiterFactory.getSession().getContext().getTopic(
		            "OWNER_CODE"),
		        cprNum
		    };
		    SysAuditHome sysAuditHome =
		    	(SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
	        sysAuditHome.audit(
                null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND", logInfo);

				return result == null? true:
					((VenderComplimentaryNoteHome)WaiterFactory.getWaiter(
						VenderComplimentaryNoteHome.class)).get(
						args, result, error);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean resume(
		Object args, VariantHolder<Object> result, VariantHolder<String> error)
		throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])args)[0];
			String cprNum = (String)((Object[])args)[1];

			NamedStatement stmt =
				new NamedStatement(TxUnit.getConnection());

			stmt.prepare(
				"UPDATE CPR " +
				"SET SUSPENDED = :NEW_SUSPENDED " +
				"WHERE " +
				"UNIT_ID = :UNIT_ID AND " +
				"CPR_NUM = :CPR_NUM AND " +
				"SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(
						DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_BE_RESUMED"),
						new Object[] {
							DataModel.getDefault().getCaption("CPR"),
							cprNum}));
			}

			stmt.prepare(
				"SELECT B.VENDEE_ID, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID " +
				"FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
					"LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) " +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CPR_NUM", cprNum);
			ResultSet cpnHead = stmt.executeQuery();

			cpnHead.next();

			BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
			BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivUnitId = cpnHead.getBigDecimal("DELIV_UNIT_ID");
			if (delivUnitId == null) {
				delivUnitId = unitId;
			}

			cpnHead.close();
			stmt.close();

			SysParameterHome sysParameterHome =
				(SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class);
			String salesDataPrivilegeField =
				sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			SysUserPaHome sysUserPaHome =
				(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			if (salesDataPrivilegeField.equals("VENDEE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						vendeeId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						vendeeId,  error) ||
					!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}
			else {
				if (!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						vendeeId,  error) &&
					!sysUserPaHome.validate(
						null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
						delivWarehId,  error)) {
					throw new Exception((String)error.value);
				}
			}

			GoodsDeliveryTaskHome goodsDeliveryTaskHome =
				(GoodsDeliveryTaskHome)WaiterFactory.getWaiter(
					GoodsDeliveryTaskHome.class);
			if (!goodsDeliveryTaskHome.resume(
					delivUnitId, "CPR", unitId, cprNum, error)) {
				throw new Exception((String)error.value);
			}

		    Object[] logInfo = new Object[] {
		        WaiterFactory.getSession().getContext().getTopic(
		            "OWNER_CODE"),
		        cprNum
		    };
		    SysAuditHome sysAuditHome =
		    	(SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
	        sysAuditHome.audit(
                null, "VENDER_COMPLIMENTARY_NOTE_RESUME", logInfo);

				return result == null? true:
					((VenderComplimentaryNoteHome)WaiterFactory.getWaiter(
						VenderComplimentaryNoteHome.class)).get(
						args, result, error);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;
		}
	}
}
