package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side waiter for customer delivery orders (CDO). Each public operation runs in the current
 * TxUnit transaction. It reports failure by returning false with a message in hErrMsg and marking
 * the transaction for rollback, so no exception escapes to the caller.
 */
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
    private static final ResourceBundle messages=ResourceBundle.getBundle(
        CustomerDeliveryOrderWaiter.class.getPackage().getName()+".Res");  //$NON-NLS-1$


    /**
     * Takes an order from state HO back to DG. This is only allowed while the order is not
     * suspended. The order's delivery way then decides the last argument passed to
     * reverseDelivery.
     */
    public boolean reverseTakeAway(Object key, Object info,
        VariantHolder<String> hErrMsg) {
        try {
            String cdo_num=(String)key;
            NamedStatement ns=new NamedStatement(TxUnit.getConnection());

            // The state check and the state change are one conditional UPDATE. A concurrent change
            // to the row between a read and a write therefore cannot slip through. Zero rows
            // updated means the order is missing, suspended or not in HO.
            ns.prepare("UPDATE CDO "    //$NON-NLS-1$
                +"SET PROGRESS = :NEW_PROGRESS "    //$NON-NLS-1$
                +"WHERE CDO_NUM = :CDO_NUM "    //$NON-NLS-1$
                +"AND PROGRESS = :PROGRESS "    //$NON-NLS-1$
                +"AND SUSPENDED = :SUSPENDED");    //$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
            ns.setString("NEW_PROGRESS","DG");    //$NON-NLS-1$ //$NON-NLS-2$
            ns.setString("PROGRESS","HO");    //$NON-NLS-1$ //$NON-NLS-2$
            ns.setString("SUSPENDED","F");    //$NON-NLS-1$ //$NON-NLS-2$
            if(ns.executeUpdate()==0) {
                throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_TAKE_AWAY"),DataModel.getDefault().getCaption("CDO"),cdo_num)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            ns.prepare("SELECT DELIV_WAY FROM CDO WHERE CDO_NUM = :CDO_NUM");    //$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
            ResultSet rs=ns.executeQuery();
            rs.next();
            // If DELIV_WAY is null, the equals call below throws. The catch block then rolls back
            // the progress change made above.
            String deliv_way=rs.getString("DELIV_WAY");
            rs.close();
            ns.close();

            reverseDelivery(cdo_num,false,deliv_way.equals("D"));    //$NON-NLS-1$

		    // This runs only after every step above has succeeded. An exception from it still
		    // lands in the catch and rolls the whole operation back.
		    WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".reverseTakeAway",key); //$NON-NLS-1$

            return true;
        }
        catch(Exception ex) {
            ExceptionFormat.format(ex,hErrMsg);
            TxUnit.setRollback();
            return false;
        }
    }

	public boolean dispatch(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// SET PROGRESS = PROGRESS changes nothing. It only tests that the order exists, is in
			// HO or DD and is not suspended, and it touches the row before the real update. The
			// same idiom guards the other operations below.
			ns.prepare("UPDATE CDO "
				+"SET PROGRESS = PROGRESS "
				+"WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROGRESS1, :PROGRESS2) "
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("PROGRESS1","HO");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("PROGRESS2","DD");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
			    throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_DISPATCH"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			// info must be a RecordSet whose first record carries the carrier number. A wrong type
			// or an empty set throws, which leads to rollback.
			String crr_num=((RecordSet)info).getRecord(0).getField("CRR_NUM").getString();	//$NON-NLS-1$

			ns.prepare("UPDATE CDO SET CRR_NUM = :CRR_NUM WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("CRR_NUM",crr_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseDispatch(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// Unlike dispatch, this guard does not check progress. Any existing, non-suspended
			// order may have its carrier cleared.
			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
			    throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_DISPATCH"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			ns.prepare("UPDATE CDO SET CRR_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 依据任务单开具销售单
	 * 
	 * @param hErrMsg 用于返回错误信息
	 */
	public boolean invoice(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			// An order can be invoiced only once. The guard rejects it when CIV_NUM is already
			// set, when it is not effective, or when it is suspended.
			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
					+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
					+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
					+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
					+"AND CIV_NUM IS NULL "	//$NON-NLS-1$
					+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
            ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
            ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						messages.getString("MSG_DOC_CAN_NOT_INVOICE"),	//$NON-NLS-1$
						DataModel.getDefault().getCaption("CDO"),	//$NON-NLS-1$
						cdo_num));
			}
			
			// info must be a RecordSet whose first record holds the new invoice number and its
			// total value.
			RecordSet rs = (RecordSet) info;
            String civNum = rs.getRecord(0).getField("CIV_NUM").getString(); //$NON-NLS-1$
            BigDecimal ttl_val = rs.getRecord(0).getField("TTL_VAL").getNumber(); //$NON-NLS-1$
            
			ns.prepare("SELECT TTL_VAL, TTL_DELIV_VAL, TTL_RTN_VAL, PROGRESS FROM CDO WHERE CDO_NUM = :CDO_NUM");	//$NON-NLS-1$
			ns.setString("CDO_NUM", cdo_num);	//$NON-NLS-1$
			ResultSet argSet = ns.executeQuery();
			argSet.next();
			BigDecimal ttl_val_old    = argSet.getBigDecimal("TTL_VAL");	//$NON-NLS-1$
			BigDecimal deliv_val      = argSet.getBigDecimal("TTL_DELIV_VAL");	//$NON-NLS-1$
			BigDecimal rtn_val        = argSet.getBigDecimal("TTL_RTN_VAL");	//$NON-NLS-1$
			String     progress       = argSet.getString("PROGRESS");	//$NON-NLS-1$
			argSet.close();
			BigDecimal ttl_val_param = new BigDecimal(0);
			// In CK or DG the full order value is the base. In any other state only the delivered
			// value counts. Returns are subtracted in both cases. For example, in CK with TTL_VAL
			// 100 and TTL_RTN_VAL 20 the invoice must be 80. In another state with TTL_DELIV_VAL
			// 70 it must be 50.
			if(progress.equals("CK") || progress.equals("DG")) {	//$NON-NLS-1$ //$NON-NLS-2$
				// A null total, delivered or returned value throws here and rolls back.
				ttl_val_param = ttl_val_old.subtract(rtn_val);
			} else {
				ttl_val_param = deliv_val.subtract(rtn_val);
			}
            
			// The invoice value must match the order value less returns
			if (ttl_val.compareTo(ttl_val_param) != 0) {
				throw new Exception(messages.getString("MSG_CIV_VAL_NOT_VALID")); //$NON-NLS-1$
			}
            
			// The invoice number is written only after the value check has passed.
			ns.prepare("UPDATE CDO SET CIV_NUM = :CIV_NUM WHERE CDO_NUM = :CDO_NUM "); //$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num); //$NON-NLS-1$
			ns.setString("CIV_NUM",civNum); //$NON-NLS-1$
			ns.executeUpdate();
			ns.close();
			
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean reverseInvoice(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
			ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_INVOICE"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}

			ns.prepare("UPDATE CDO SET CIV_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
			ns.executeUpdate();
			ns.close();

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Records a return against the order. info is a RecordSet array whose first element holds the
	 * returned QTY and VAL per detail line.
	 */
	public boolean giveBack(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
            ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
            ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat
						.format(
							messages.getString("MSG_DOC_CAN_NOT_GIVE_BACK"),	//$NON-NLS-1$
							DataModel.getDefault().getCaption("CDO"),	//$NON-NLS-1$
							cdo_num));
			}

			RecordSet[] rs =(RecordSet[])info; 
			
			// The detail rows are keyed by CDO_NUM. The map writes the incoming QTY and VAL into
			// the RTN_QTY and RTN_VAL columns of CDO_DTL.
			ResolveHelper rh=new ResolveHelper();
            HashMap<String, String> map=new HashMap<String, String>();
            rh.db=TxUnit.getConnection();
            rh.table="CDO_DTL";    //$NON-NLS-1$
            HashMap<String, String> fvs=new HashMap<String, String>();
            fvs.put("CDO_NUM",cdo_num);    //$NON-NLS-1$
            rh.foreignKeyValues=fvs;
            map.put("RTN_QTY","QTY");    //$NON-NLS-1$    //$NON-NLS-2$
            map.put("RTN_VAL","VAL");    //$NON-NLS-1$    //$NON-NLS-2$
            rh.map=map;
            rh.fillIn(rs[0],new String[]{"QTY","VAL"},null);    //$NON-NLS-1$    //$NON-NLS-2$
            map.clear();
            
            ResolveHelper.Aggregate[] array=new ResolveHelper.Aggregate[]{
                new ResolveHelper.Aggregate(0,"RTN_QTY","TTL_RTN_QTY"),    //$NON-NLS-1$    //$NON-NLS-2$
                new ResolveHelper.Aggregate(0,"RTN_VAL","TTL_RTN_VAL")    //$NON-NLS-1$    //$NON-NLS-2$
            };
            
            // The returned quantities and values of the detail rows are summed into the order
            // header as TTL_RTN_QTY and TTL_RTN_VAL.
            rh.aggregate(array,"CDO");    //$NON-NLS-1$
         
            //增加控制设定如果回单数量大于发货数量不允许退货
            ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL A WHERE A.CDO_NUM = :CDO_NUM AND A.RTN_QTY > A.DELIV_QTY");	//$NON-NLS-1$
            ns.setString("CDO_NUM", cdo_num);	//$NON-NLS-1$
            ResultSet error = ns.executeQuery();
            if(error.next() && error.getInt("CNT")>0) {
            	throw new Exception(messages.getString("MSG_RTN_QTY_CAN_NOT_GREATER_THAN_DELIV_QTY"));	//$NON-NLS-1$
            }

			ns.prepare("SELECT A.CUO_NUM, A.CRR_NUM, A.CIV_NUM FROM " +
	                		  "(CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
	                		  "WHERE A.CDO_NUM = :CDO_NUM");	//$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
            ResultSet set=ns.executeQuery();

            set.next();
            String civ_num = set.getString("CIV_NUM");	//$NON-NLS-1$
            set.close();

            // An existing invoice no longer matches the order once returns change its value. It is
            // abolished and unlinked, and abolish's message becomes the failure message.
            if(civ_num!=null && civ_num.length()>0) {
            	CustomerInvoiceHome waiter=(CustomerInvoiceHome)WaiterFactory.getWaiter(CustomerInvoiceHome.class);
            	if(!waiter.abolish(civ_num,null,hErrMsg)) {
            		throw new Exception(hErrMsg.value);
            	}
            	
    			ns.prepare("UPDATE CDO SET CIV_NUM = NULL WHERE CDO_NUM = :CDO_NUM ");	//$NON-NLS-1$
    			ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
    			ns.executeUpdate();
            }

			ns.close();
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".giveBack",key);	//$NON-NLS-1$

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Applies the given return figures again with the same fill-in and aggregation as giveBack. It
	 * does not run the returned-versus-delivered check or touch any invoice.
	 */
	public boolean reverseGiveBack(Object key, Object info,
		VariantHolder<String> hErrMsg) {
		try {
			String cdo_num=(String)key;
			NamedStatement ns=new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE CDO "	//$NON-NLS-1$
				+"SET PROGRESS = PROGRESS "	//$NON-NLS-1$
				+"WHERE CDO_NUM = :CDO_NUM "	//$NON-NLS-1$
				+"AND EFFECTIVE = :EFFECTIVE "	//$NON-NLS-1$
				+"AND SUSPENDED = :SUSPENDED");	//$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);	//$NON-NLS-1$
            ns.setString("EFFECTIVE","T");	//$NON-NLS-1$ //$NON-NLS-2$
            ns.setString("SUSPENDED","F");	//$NON-NLS-1$ //$NON-NLS-2$
			if(ns.executeUpdate()==0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_GIVE_BACK"),DataModel.getDefault().getCaption("CDO"),cdo_num));	//$NON-NLS-1$ //$NON-NLS-2$
			}
			
			RecordSet[] rs =(RecordSet[])info; 
			
			ResolveHelper rh=new ResolveHelper();
            HashMap<String, String> map=new HashMap<String, String>();
            rh.db=TxUnit.getConnection();
            rh.table="CDO_DTL";    //$NON-NLS-1$
            HashMap<String, String> fvs=new HashMap<String, String>();
            fvs.put("CDO_NUM",cdo_num);    //$NON-NLS-1$
            rh.foreignKeyValues=fvs;
            map.put("RTN_QTY","QTY");    //$NON-NLS-1$    //$NON-NLS-2$
            map.put("RTN_VAL","VAL");    //$NON-NLS-1$    //$NON-NLS-2$
            rh.map=map;
            rh.fillIn(rs[0],new String[]{"QTY","VAL"},null);    //$NON-NLS-1$    //$NON-NLS-2$
            map.clear();
            ResolveHelper.Aggregate[] array=new ResolveHelper.Aggregate[]{
                new ResolveHelper.Aggregate(0,"RTN_QTY","TTL_RTN_QTY"),    //$NON-NLS-1$    //$NON-NLS-2$
                new ResolveHelper.Aggregate(0,"RTN_VAL","TTL_RTN_VAL")    //$NON-NLS-1$    //$NON-NLS-2$
            };
            rh.aggregate(array,"CDO");    //$NON-NLS-1$

            ns.close();
			WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName()+".reverseGiveBack",key);	//$NON-NLS-1$

			return true;
		}
		catch(Exception ex) {
			ExceptionFormat.format(ex,hErrMsg);
			TxUnit.setRollback();

			return false;
		}
	}

    /**
     * Creates an invoice for the order and drives it through add, confirm, check and post in that
     * order. The first step that fails throws with its message.
     */
    private void createInvoiceFromOrder(String cdo_num) throws Exception {
        SysUserPaHome cntpa=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
        // Whether a passkey was already held is remembered. The finally block revokes only a
        // passkey granted here, so a caller's own passkey survives.
        boolean hasPassKey=cntpa.hasPasskey();
        VariantHolder<String> hErrMsg=new VariantHolder<String>();
        // The session OWNER_ID is saved before it is switched to the invoicing unit. It is
        // restored in finally even when a step fails.
        BigDecimal contextOwnerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");    //$NON-NLS-1$
        try {
            NamedStatement ns=new NamedStatement(TxUnit.getConnection());
            cntpa.grantPasskey();

            ns.prepare("SELECT A.CUO_NUM, B.UNIT_ID AS CUO_UNIT_ID, "    //$NON-NLS-1$
                +"A.DELIV_UNIT_ID, D.OWNER_ID AS MAIN_STORE_OWNER_ID, "    //$NON-NLS-1$
                +"A.FWDR_ID, B.CIV_TITLE, B.CIV_CNT, A.DELIV_WAY, A.TTL_QTY, "    //$NON-NLS-1$
                +"A.TTL_VAL, C.RT_SITE FROM "    //$NON-NLS-1$
                +"((("    //$NON-NLS-1$
                +"CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) "    //$NON-NLS-1$
                +"LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) "    //$NON-NLS-1$
                +"LEFT OUTER JOIN SHOP D ON (C.MAIN_STORE_ID = D.SHOP_ID)) "    //$NON-NLS-1$
                +"WHERE A.CDO_NUM = :CDO_NUM");    //$NON-NLS-1$
            ns.setString("CDO_NUM",cdo_num);    //$NON-NLS-1$
            ResultSet rs=ns.executeQuery();
            rs.next();
            BigDecimal cuo_unit_id=rs.getBigDecimal("CUO_UNIT_ID");    //$NON-NLS-1$
            BigDecimal main_store_owner_id=rs.getBigDecimal("MAIN_STORE_OWNER_ID");    //$NON-NLS-1$
            String cuo_num=rs.getString("CUO_NUM");    //$NON-NLS-1$
            String civ_title=rs.getString("CIV_TITLE");    //$NON-NLS-1$
            String civ_cnt=rs.getString("CIV_CNT");    //$NON-NLS-1$
            String deliv_way=rs.getString("DELIV_WAY");    //$NON-NLS-1$
            BigDecimal fwdr_id=rs.getBigDecimal("FWDR_ID");    //$NON-NLS-1$
            BigDecimal deliv_unit_id=rs.getBigDecimal("DELIV_UNIT_ID");    //$NON-NLS-1$
            BigDecimal ttl_qty=rs.getBigDecimal("TTL_QTY");    //$NON-NLS-1$
            BigDecimal ttl_val=rs.getBigDecimal("TTL_VAL");    //$NON-NLS-1$

            // RT_SITE comes from an outer join and may be null. In that case the equals call below
            // throws before OWNER_ID is changed.
            String rt_site=rs.getString("RT_SITE");    //$NON-NLS-1$
            rs.close();

            // The invoicing unit depends on the retail site of the contract
            BigDecimal invoiceOwnerId;
            // SH invoices under the contract's unit and MS under the main store's owner. Any other
            // site invoices under the delivering unit.
            if(rt_site.equals("SH")){    //$NON-NLS-1$
            	invoiceOwnerId=cuo_unit_id;
            }
            else if(rt_site.equals("MS")){    //$NON-NLS-1$
            	invoiceOwnerId=main_store_owner_id;
            }
            else{
            	invoiceOwnerId=deliv_unit_id;
            }

            // The invoice waiter calls below run under this owner.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",invoiceOwnerId);    //$NON-NLS-1$

            CustomerInvoiceHome wr=(CustomerInvoiceHome)WaiterFactory.getWaiter(CustomerInvoiceHome.class);
            VariantHolder<Object> hStru=new VariantHolder<Object>();
            hStru.value=new RecordSet();
            if(!wr.getStructure(hStru,hErrMsg)) {
                throw new Exception(hErrMsg.value);
            }
            RecordSet rsStru=(RecordSet)hStru.value;

            Record r=rsStru.append();
            r.getField("UNIT_ID").setNumber(invoiceOwnerId);    //$NON-NLS-1$
            r.getField("CUO_NUM").setString(cuo_num);    //$NON-NLS-1$
            r.getField("CDO_NUM").setString(cdo_num);    //$NON-NLS-1$
            r.getField("DELIV_WAY").setString(deliv_way);    //$NON-NLS-1$
            r.getField("TTL_QTY").setNumber(ttl_qty);    //$NON-NLS-1$
            r.getField("TTL_VAL").setNumber(ttl_val);    //$NON-NLS-1$
            // Title, contact and forwarder are set only when present, so the structure's defaults
            // are kept otherwise.
            if(civ_title!=null&&civ_title.length()>0) {
                r.getField("CIV_TITLE").setString(civ_title);    //$NON-NLS-1$
            }
            if(civ_cnt!=null&&civ_cnt.length()>0) {
                r.getField("CIV_CNT").setString(civ_cnt);    //$NON-NLS-1$
            }
            if(fwdr_id!=null) {
                r.getField("FWDR_ID").setNumber(fwdr_id);    //$NON-NLS-1$
            }
            r.post();

            // The new record is passed to add as a delta (an insertion). The key that add returns
            // identifies the invoice for the later steps.
            DeltaRecordSet rsCre=new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(rsStru,rsCre);
            VariantHolder<Object> hKey=new VariantHolder<Object>();
            if(!wr.add(null,rsCre,hKey,null,hErrMsg)) {
                throw new Exception(hErrMsg.value);
            }
            if(!wr.confirm(hKey.value,null,hErrMsg)) {
                throw new Exception(hErrMsg.value);
            }
            if(!wr.check(hKey.value,null,hErrMsg)) {
                throw new Exception(hErrMsg.value);
            }
            if(!wr.post(hKey.value,null,hErrMsg)) {
                throw new Exception(hErrMsg.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",contextOwnerId);    //$NON-NLS-1$
            if(!hasPassKey) {
                cntpa.revokePasskey();
            }
        }
    }

    /**
     * Scans content from its last element backwards. For each non-empty entry it looks for a
     * numerically equal non-empty entry in match. For example, content {"5","10.0"} and match
     * {"10"} return 10.0. The value returned is the one from content. A null array or no match
     * gives null. A non-numeric entry throws NumberFormatException.
     */
    private BigDecimal findMatchingValue(String[] content, String[] match) {
        if(content!=null && match!=null) {
            for(int iDtl=content.length-1;iDtl>=0;iDtl--) {
                if(content[iDtl].length()!=0) {
                    BigDecimal bdRtnVal=new BigDecimal(content[iDtl]);
                    for(int i=match.length-1;i>=0;i--) {
                        if(match[i].length()!=0) {
                            BigDecimal bdCmpVal=new BigDecimal(match[i]);
                            if(bdRtnVal.compareTo(bdCmpVal)==0) {
                                return bdRtnVal;
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Binds one step row and executes it. ns must already be prepared with these parameter names,
     * and DOC_TYPE is always CDO. nStepNum is stored as a decimal, for example 3 becomes 3.
     */
    private void insertStepRecord(NamedStatement ns, String rcc_id,
        String doc_num, BigDecimal unit_id, BigDecimal cpd_unit_id,
        String dr_type, String rt_tf_dir, Date tx_date, int nStepNum
    ) throws SQLException {
        ns.setString("RCC_ID",rcc_id);    //$NON-NLS-1$
        ns.setString("DOC_TYPE","CDO");    //$NON-NLS-1$ //$NON-NLS-2$
        ns.setString("DOC_NUM",doc_num);    //$NON-NLS-1$
        ns.setBigDecimal("STEP_NUM",new BigDecimal(nStepNum));    //$NON-NLS-1$
        ns.setBigDecimal("UNIT_ID",unit_id);    //$NON-NLS-1$
        ns.setBigDecimal("CPD_UNIT_ID",cpd_unit_id);    //$NON-NLS-1$
        ns.setString("DR_TYPE",dr_type);    //$NON-NLS-1$
        ns.setString("RT_TF_DIR",rt_tf_dir);    //$NON-NLS-1$
        // tx_date must not be null. Its time is passed through a java.sql.Date for a DATE column.
        ns.setDate("TX_DATE",new java.sql.Date(tx_date.getTime()));    //$NON-NLS-1$
        ns.executeUpdate();
    }
}
