package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {

	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(MaterialRequisitionWaiter.class.getPackage().getName()
					+ ".Res");


	public boolean enquireTodo(Object unitId, String home,
			BigDecimal[] types, VariantHolder<Integer> num, VariantHolder<String> filterTree,
			VariantHolder<String> user) {
		try {
			// unitId must be an Object[] whose element at index 1 is the current unit id as a
			// BigDecimal.
			BigDecimal curUnitId = (BigDecimal) ((Object[]) unitId)[1];
			NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

			ConditionTree tree = new ConditionTree();
			ConditionJointNode rootNode, tmpNode;
			ConditionLeafNode leafNode;

			rootNode = new ConditionJointNode("AND");
			tree.setRoot(rootNode);

			// The suffix of home picks the progress filter. TO_CONFIRM matches PG, TO_CHECK
			// matches CN or DK, and any other suffix uses the ISN operator on PROGRESS.
			if (home.endsWith("TO_CONFIRM")) {
				leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
				leafNode.setString("PG");
				tree.addChildLast(tree.getRoot(), leafNode);
			} else if (home.endsWith("TO_CHECK")) {
				tmpNode = new ConditionJointNode("OR");
				tree.addChildLast(tree.getRoot(), tmpNode);
				leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
				leafNode.setString("CN");
				tree.addChildLast(tmpNode, leafNode);
				leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
				leafNode.setString("DK");
				tree.addChildLast(tmpNode, leafNode);
			} else {
				leafNode = new ConditionLeafNode("PROGRESS", 22, "ISN");
				tree.addChildLast(tree.getRoot(), leafNode);
			}

			leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
			leafNode.setString("F");
			tree.addChildLast(tree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
			leafNode.setString("F");
			tree.addChildLast(tree.getRoot(), leafNode);

			Map params = new HashMap();
			params.put("filter", tree);
			ProvideHelper
					.composeSql(
							ntmt,
							"SELECT COUNT(*) AS CNT FROM MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)",
							"A.UNIT_ID = :UNIT_ID", "", "", "", params, null);

			ntmt.setBigDecimal("UNIT_ID", curUnitId);
			ResultSet rs = ntmt.executeQuery();

			// A COUNT query always returns one row; the else branch is only a fallback.
			if (rs.next()) {
				num.value = rs.getInt("CNT");
			} else {
				num.value = 0;
			}
			ntmt.close();

			// The marshalled tree is returned so the caller can reuse the same filter when listing
			// the counted rows.
			filterTree.value = new String(tree.marshal());
			return true;
		} catch (Exception ee) {
			return false;
		}
	}

	public boolean completeReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
	        // taskKey must be an Object[] with the unit id at index 0 and the MAV number at index
	        // 1; any other shape throws, and the catch turns that into false with a rollback.
	        BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
	        String mavNum = (String) ((Object[]) taskKey)[1];
	        String mtuNum;
	        boolean delivUnitInvd;
	        BigDecimal rcvWarehId;
	        String pendingType;

	        NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

	        // This no-op update exists to lock the MAV row and to confirm it is not suspended;
	        // zero rows means the note is missing or suspended, and receiving is refused.
	        ntmt.prepare("UPDATE MAV SET " +
	        		"SUSPENDED = SUSPENDED " +
	        		"WHERE UNIT_ID = :UNIT_ID " +
	        		"AND MAV_NUM = :MAV_NUM " +
	        		"AND SUSPENDED = :SUSPENDED");

	        ntmt.setBigDecimal("UNIT_ID", unitId);
	        ntmt.setString("MAV_NUM", mavNum);
	        ntmt.setString("SUSPENDED", "F");

	        if (ntmt.executeUpdate() == 0) {
	            throw new IllogicException(
	            		MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
	            			    DataModel.getDefault().getCaption("MAV"),
	            			    mavNum));
	        }

	        ntmt.prepare("SELECT A.MTU_NUM, " +
	        		"B.DELIV_UNIT_INVD, " +
	        		"B.DELIV_UNIT_ID, " +
	        		"B.RCV_WAREH_ID, " +
	        		"B.MRQ_GEN " +
	        		"FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
	        		"WHERE A.UNIT_ID = :UNIT_ID " +
	        		"AND A.MAV_NUM = :MAV_NUM");
	        ntmt.setBigDecimal("UNIT_ID", unitId);
	        ntmt.setString("MAV_NUM", mavNum);

	        ResultSet rs = ntmt.executeQuery();
	        // The result of next() is ignored, so a note with no matching MTU row fails on the
	        // first getString and ends in the rollback path.
	        rs.next();

	        mtuNum = rs.getString("MTU_NUM");
	        delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

            rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            // With no receiving warehouse recorded, the pending stock is booked against the note's
            // own unit.
            if (rcvWarehId == null) {
            	rcvWarehId = unitId;
            }

	        rs.close();

	        // This is a guarded state change: it moves MTU to RD only from DD (when
	        // DELIV_UNIT_INVD is true) or CK (otherwise), and only if the MTU is uncancelled and
	        // effective. Zero rows means another caller already changed it, so the receive aborts.
	        ntmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS "
	        		+ "WHERE MTU_NUM = :MTU_NUM "
	        		+ "AND PROGRESS = :PROGRESS "
	        		+ "AND CANCELLED = :CANCELLED "
	        		+ "AND EFFECTIVE = :EFFECTIVE");

	        ntmt.setString("MTU_NUM", mtuNum);
	        ntmt.setString("NEW_PROGRESS", "RD");

	        if (delivUnitInvd) {
		    	ntmt.setString("PROGRESS", "DD");
	        } else {
		    	ntmt.setString("PROGRESS", "CK");
	        }

	        ntmt.setString("CANCELLED", "F");
	        ntmt.setString("EFFECTIVE", "T");

	        if (ntmt.executeUpdate() == 0) {
	            throw new IllogicException(
	            		MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
	            			    DataModel.getDefault().getCaption("MAV"),
	            			    mavNum));
	        }

	        deregisterTask(taskKey);

	        // The pending type must match the one used in restartReceive, IT for DELIV_UNIT_INVD
	        // and EP otherwise, or the deregistration will not find the entry that was registered.
	        if (delivUnitInvd) {
	        	pendingType = "IT";
	        } else {
	        	pendingType = "EP";
	        }
	        if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).deregisterPending(
        			rcvWarehId,
        			pendingType,
        			"MAV",
        			unitId,
        			mavNum,
        			message)) {
	            throw new Exception(message.value);
	        }

	        RecordSet rdl = new RecordSet();

	        // Quantities are negated so that registering them with SupplyHome offsets the supply
	        // recorded for the note. Zero-quantity lines are left out.
	        ntmt.prepare("SELECT A.PROD_ID, "
	        		+ "- A.QTY AS QTY "
			+ "FROM MTU_DTL A "
			+ "WHERE A.MTU_NUM = :MTU_NUM "
			+ "AND A.QTY <> 0");

	        ntmt.setString("MTU_NUM", mtuNum);
	        RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

	        if (!((SupplyHome) WaiterFactory.getWaiter(
	        		SupplyHome.class)).register(
        			unitId,
        			"MAV",
        			mavNum,
        			rdl,
        			message)) {
	            throw new Exception(message.value);
	        }

	        // With a null result holder the caller only wants success. Otherwise the refreshed
	        // note is read back through the waiter, and its return value becomes this call's
	        // result.
	        return (result == null ? true
	        		: ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(
	        				MaterialArrivalNoteHome.class)).get(
	        						taskKey, result, message));
	    } catch (Exception e) {
	    	// Every failure, including false from a called waiter, is reported through message and
	    	// marks the whole transaction for rollback, so none of the earlier updates persist.
	    	ExceptionFormat.format(e, message);
	        TxUnit.setRollback();
	        return false;
	    }
	}

	/**
	 * This is the reverse of completeReceive. MTU goes back from RD to DD or CK, pending stock is
	 * registered again, the remaining supply is registered, and the task is registered again.
	 */
	public boolean restartReceive(Object taskKey, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
	        BigDecimal unitId = (BigDecimal) ((Object[]) taskKey)[0];
	        String mavNum = (String) ((Object[]) taskKey)[1];
	        String mtuNum;
	        boolean delivUnitInvd;
	        BigDecimal rcvWarehId;
	        String pendingType;

	        NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

	        ntmt.prepare("UPDATE MAV SET " +
	        		"SUSPENDED = SUSPENDED " +
	        		"WHERE UNIT_ID = :UNIT_ID " +
	        		"AND MAV_NUM = :MAV_NUM " +
	        		"AND SUSPENDED = :SUSPENDED");

	        ntmt.setBigDecimal("UNIT_ID", unitId);
	        ntmt.setString("MAV_NUM", mavNum);
	        ntmt.setString("SUSPENDED", "F");

	        if (ntmt.executeUpdate() == 0) {
	            throw new IllogicException(
	            		MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
	            			    DataModel.getDefault().getCaption("MAV"),
	            			    mavNum));
	        }

	        ntmt.prepare("SELECT A.MTU_NUM, " +
	        		"B.DELIV_UNIT_INVD, " +
	        		"B.DELIV_UNIT_ID, " +
	        		"B.RCV_WAREH_ID, " +
	        		"B.MRQ_GEN " +
	        		"FROM (MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM))" +
	        		"WHERE A.UNIT_ID = :UNIT_ID " +
	        		"AND A.MAV_NUM = :MAV_NUM");
	        ntmt.setBigDecimal("UNIT_ID", unitId);
	        ntmt.setString("MAV_NUM", mavNum);

	        ResultSet rs = ntmt.executeQuery();
	        rs.next();

	        mtuNum = rs.getString("MTU_NUM");
	        delivUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

            rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            if (rcvWarehId == null) {
            	rcvWarehId = unitId;
            }

	        rs.close();

	        // Here the guard is reversed: the update applies only when PROGRESS is RD, and the new
	        // state is chosen by DELIV_UNIT_INVD.
	        ntmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS "
	        		+ "WHERE MTU_NUM = :MTU_NUM "
	        		+ "AND PROGRESS = :PROGRESS "
	        		+ "AND CANCELLED = :CANCELLED "
	        		+ "AND EFFECTIVE = :EFFECTIVE");

	        ntmt.setString("MTU_NUM", mtuNum);

	        if (delivUnitInvd) {
		    	ntmt.setString("NEW_PROGRESS", "DD");
	        } else {
		    	ntmt.setString("NEW_PROGRESS", "CK");
	        }

	        ntmt.setString("PROGRESS", "RD");
	        ntmt.setString("CANCELLED", "F");
	        ntmt.setString("EFFECTIVE", "T");

	        if (ntmt.executeUpdate() == 0) {
	            throw new IllogicException(
	            		MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
	            			    DataModel.getDefault().getCaption("MAV"),
	            			    mavNum));
	        }

	        StockHome storeWaiter = (StockHome) WaiterFactory.getWaiter(StockHome.class);
	        RecordSet rdl = new RecordSet();
	        String costPrioAdPol = "";
	        if (delivUnitInvd) {
	        	pendingType = "IT";
	        } else {
	        	pendingType = "EP";
	        }
	        // The pending quantity per product is the delivered quantity minus the received
	        // quantity, with nulls counted as 0; for example DELIV_QTY 10 and RCV_QTY null gives
	        // 10.
	        ntmt.prepare("SELECT A.PROD_ID, " +
	        		"C.STK_ADOPTED, " +
					"$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
						+ "-$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
					+ "FROM ((MTU_DTL A "
					+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
					+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
					+ "WHERE A.MTU_NUM = :MTU_NUM");
	        ntmt.setString("MTU_NUM", mtuNum);
	        RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);
	        if (!storeWaiter.registerPending(
        			rcvWarehId,
        			pendingType,
        			"MAV",
        			unitId,
        			mavNum,
        			rdl,
        			false,
        			message)) {
	            throw new Exception(message.value);
	        }

	        // The quantity still to be supplied is QTY minus RCV_QTY, with null as 0; for example
	        // QTY 8 and RCV_QTY 3 gives 5. Lines that work out to zero are skipped.
	        ntmt.prepare("SELECT A.PROD_ID, "
				+ "A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY "
			+ "FROM MTU_DTL A "
			+ "WHERE A.MTU_NUM = :MTU_NUM "
			+ "AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");

	        ntmt.setString("MTU_NUM", mtuNum);
	        // This reuses rdl, which already holds the pending rows loaded above, so whether those
	        // rows are kept or replaced depends on loadFromResultSet.
	        RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rdl);

	        if (!((SupplyHome) WaiterFactory.getWaiter(
	        		SupplyHome.class)).register(
        			unitId,
        			"MAV",
        			mavNum,
        			rdl,
        			message)) {
	            throw new Exception(message.value);
	        }

	        registerTask(taskKey, false);

	        return (result == null ? true
	        		: ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(
	        				MaterialArrivalNoteHome.class)).get(
	        						taskKey, result, message));
	    } catch (Exception e) {
	    	ExceptionFormat.format(e, message);
	        TxUnit.setRollback();
	        return false;
	    }
	}

}
