/*
 * Serves SAT headers and their SAT_DTL detail rows as a pair. Reads fill a two-element RecordSet
 * array (header first, details second), and writes take a matching DeltaRecordSet pair. Header
 * reads join SPEC_GRP to supply the group name, and a header can be found either by its numeric
 * SAT_ID or by group ID plus SAT_NUM. add and modify each check a permission and then share
 * saveSatWithDetails, which saves both parts, recomputes TTL_QTY from the detail quantities and
 * rebuilds EGN_STR. remove first reads the header so its audit entry can name the group and
 * number, then deletes the header and its details; write failures set reason and mark the TxUnit
 * transaction for rollback.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.SatHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class SatWaiter implements SatHome {
    /**
     * Header columns, with the group name taken from SPEC_GRP through an inner join. A SAT whose
     * group row is missing therefore never appears in any read.
     */
    private static final String SAT_JOIN_SELECT = "SELECT A.SAT_ID" +
                                                  ", A.SPEC_GRP_ID" +
                                                  ", B.SPEC_GRP_NAME" +
                                                  ", A.SAT_NUM" +
                                                  ", A.SAT_NAME" +
                                                  ", A.EGN_STR" +
                                                  ", A.TTL_QTY" +
                                                  ", A.DESCRIPTION" +
                                                  " FROM SAT A" +
                                                  " INNER JOIN SPEC_GRP B ON (A.SPEC_GRP_ID = B.SPEC_GRP_ID)";
    /**
     * Detail columns, used for the detail structure, for detail loads in get and for rebuilding
     * EGN_STR.
     */
    private static final String SAT_DTL_SELECT = "SELECT SPEC_ID" +
                                                 ", QTY" +
                                                 " FROM SAT_DTL ";


    public SatWaiter() {
    }

    /**
     * 获取费码组头、明细记录集结构
     */
    public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> reason) {
        try {
            // A missing holder value becomes a new header/detail pair. A caller may instead pass
            // an array with either slot null to skip that part.
            if (holder.value == null) {
                holder.value = new RecordSet[] {
                               new TransientRecordSet(),
                               new TransientRecordSet()};
            }

            RecordSet sats = ((RecordSet[]) holder.value)[0];
            RecordSet sat_dtls = ((RecordSet[]) holder.value)[1];
            NamedStatement sat = new NamedStatement(TxUnit.getConnection());

            // A column never differs from itself, and a comparison with NULL is not true either,
            // so the query returns no rows and the header set gets only its columns.
            sat.prepare(SAT_JOIN_SELECT + " WHERE A.SAT_ID <> A.SAT_ID ");

            ResultSet rs = sat.executeQuery();

            if (sats != null) {
                RecordSetHelper.loadFromResultSet(rs, sats);
            }

            if (sat_dtls != null) {
                sat.prepare(SAT_DTL_SELECT + " WHERE 1 = 2 ");
                RecordSetHelper.loadFromResultSet(sat.executeQuery(), sat_dtls);
            }

            sat.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);

            return false;
        }

        return true;
    }

    /**
     * 获取一个费码组及其费码记录
     */
    public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> reason) throws RemoteException {

		try {

			BigDecimal sat_id = null;

			String spec_grp_id = null, sat_num = null;

			// The key is either a BigDecimal SAT_ID or an Object[] of {SPEC_GRP_ID, SAT_NUM}. Any
			// other type fails a cast, and the failure is rethrown as RemoteException.
			if (key instanceof BigDecimal) {

				sat_id = (BigDecimal) key;

			} else {

				spec_grp_id = (String) ((Object[]) key)[0];
				sat_num = (String) ((Object[]) key)[1];

			}

			if (holder != null && holder.value == null) {

				holder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };

			}

			// A null holder leaves both sets null, so the call only checks existence and loads no
			// details.
			RecordSet sats = (holder != null) ? ((RecordSet[]) holder.value)[0]
					: null;
			RecordSet sat_dtls = (holder != null) ? ((RecordSet[]) holder.value)[1]
					: null;
			boolean found;

			NamedStatement sat = new NamedStatement(TxUnit.getConnection());

			sat.prepare(SAT_JOIN_SELECT + " WHERE " + 
                        (key instanceof BigDecimal ? "A.SAT_ID = :SAT_ID" : 
                                               	     "A.SPEC_GRP_ID = :SPEC_GRP_ID AND SAT_NUM = :SAT_NUM"));

			//費碼組有傳進來的ID,就用得到的組ID,如果是組號和碼號就用得到的組號和碼號
			if (key instanceof BigDecimal) {
				sat.setBigDecimal("SAT_ID", sat_id);
			} else {
				sat.setString("SPEC_GRP_ID", spec_grp_id);
				sat.setString("SAT_NUM", sat_num);
			}

			ResultSet rs = sat.executeQuery();

			if (sats != null) {

				RecordSetHelper.loadFromResultSet(rs, sats);

				found = sats.recordCount() > 0;

				// The SAT_ID is read from the loaded header so that a lookup by group and number
				// can still load the details by ID.
				if (found) {
					sat_id = sats.getRecord(0).getField("SAT_ID").getNumber();
				}

			} else {

				found = rs.next();

				if (found) {
					sat_id = rs.getBigDecimal("SAT_ID");
				}

				rs.close();
			}

			// sat_id is still null here when a lookup by group and number found no header.
			if (sat_dtls != null) {

                sat.prepare(SAT_DTL_SELECT + " WHERE SAT_ID = :SAT_ID ");
                sat.setBigDecimal("SAT_ID", sat_id);
                RecordSetHelper.loadFromResultSet(sat.executeQuery(), sat_dtls);
            }

            // For a numeric key the message names the ID, and for a composite key it names the SAT
            // number.
            if (!found) {
                reason.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                                    DataModel.getDefault().getCaption("SAT"),
                                                    (key instanceof BigDecimal) ? sat_id : sat_num);
            }

            sat.close();

            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * 返回费码组列表
     */
    public boolean list(Object conditions, VariantHolder<Object> holder, VariantHolder<String> exception) {
        try {
            RecordSet sats = (RecordSet) holder.value;
            NamedStatement sat = new NamedStatement(TxUnit.getConnection());
            // Maps the caller's field names to the aliased join columns, so a condition on
            // SPEC_GRP_NAME is applied to B.SPEC_GRP_NAME. Results are ordered by A.SAT_NUM.
            HashMap mappings = new HashMap();

            mappings.put("SAT_ID", "A.SAT_ID");
            mappings.put("SPEC_GRP_ID", "A.SPEC_GRP_ID");
            mappings.put("SPEC_GRP_NAME", "B.SPEC_GRP_NAME");
            mappings.put("SAT_NUM", "A.SAT_NUM");
            mappings.put("SAT_NAME", "A.SAT_NAME");
            mappings.put("EGN_STR", "A.EGN_STR");
            mappings.put("TTL_QTY", "A.TTL_QTY");
            mappings.put("DESCRIPTION", "A.DESCRIPTION");
            ProvideHelper.composeSql(sat, SAT_JOIN_SELECT, "", "", "", " A.SAT_NUM", conditions, mappings);
            RecordSetHelper.loadFromResultSet(sat.executeQuery(), sats);
            sat.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, exception);

            return false;
        }
    }

    /**
     * 处理费码组的增加或修改事务
     *
     * @param keys
     *            主键值
     * @param data
     *            差别费码组记录集、差别费码记录集（数组）
     * @param ids
     *            返回保存后的差别记录集（数组）
     */
    private void saveSatWithDetails(Object keys, Object data, VariantHolder<Object> ids) throws SQLException {

		// keys must be a BigDecimal SAT_ID. For add it is the freshly fetched ID, and for modify
		// it is the caller's key.
		BigDecimal sat_id = (BigDecimal) keys;

		ResolveHelper rh = new ResolveHelper();

		rh.db = TxUnit.getConnection();
		rh.table = "SAT";
		rh.childTables = new String[] { "SAT_DTL" };
		rh.option = 1;

		DeltaRecordSet sats = ((DeltaRecordSet[]) data)[0];
		DeltaRecordSet sat_dtls = ((DeltaRecordSet[]) data)[1];

        // A null total is set to zero before the header is saved. Only the first header record is
        // touched.
        if (sats.recordCount() > 0 && sats.getNewRecord(0).getField("TTL_QTY").isNull()) 
            sats.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
        
		HashMap fkvs = new HashMap();

		// The SAT_ID is passed to ResolveHelper as a foreign-key value for both the header save
		// and the detail save.
		fkvs.put("SAT_ID", sat_id);
		rh.foreignKeyValues = fkvs;
		rh.save(sats);

		// Details are saved only when the delta has rows. The table is switched to SAT_DTL and
		// childTables is cleared for that save.
		if (sat_dtls.recordCount() > 0) {

			rh.table = "SAT_DTL";
			rh.childTables = null;
			rh.save(sat_dtls);

			ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[1];

			aggrs[0] = new ResolveHelper.Aggregate(0,
					"QTY", "TTL_QTY");

			// The sum of QTY over the details becomes TTL_QTY. It is copied into the single header
			// record, so the delta returned through ids carries the total.
			Object[] ttl_qtys = rh.aggregate(aggrs, "SAT");

			if (sats.recordCount() == 1) {
				sats.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) ttl_qtys[0]);
			}
		}

		{
			// 重新计算EGN_STR
			NamedStatement sat_dtl = new NamedStatement(TxUnit.getConnection());

			// EGN_STR is rebuilt from every detail row now stored for this SAT as SPEC_ID=QTY
			// pairs joined by "|". For example, spec 5 with 2.50 and spec 7 with 10 give
			// "5=2.5|7=10", because the format drops trailing zeros and keeps at most four
			// decimals; with no details the string is empty.
			sat_dtl.prepare(SAT_DTL_SELECT + " WHERE SAT_ID = :SAT_ID");
			sat_dtl.setBigDecimal("SAT_ID", sat_id);

			ResultSet rs = sat_dtl.executeQuery();

			StringBuffer buf = new StringBuffer();

			DecimalFormat fmt = new DecimalFormat("#########0.####");

			while (rs.next()) {
				if (buf.length() > 0) {
					buf.append("|");
				}

				buf.append(rs.getBigDecimal("SPEC_ID"));
				buf.append("=");
				buf.append(fmt.format(rs.getBigDecimal("QTY")));
			}

			rs.close();

			String egn_str = buf.toString();

			sat_dtl.prepare("UPDATE SAT " + "SET EGN_STR = :EGN_STR "
					+ "WHERE SAT_ID = :SAT_ID");
			sat_dtl.setBigDecimal("SAT_ID", sat_id);
			sat_dtl.setString("EGN_STR", egn_str);
			sat_dtl.executeUpdate();
			sat_dtl.close();
		}

		// The saved header and detail sets are copied into a new delta pair and handed back
		// through ids.
		DeltaRecordSet[] delta_record_sets = new DeltaRecordSet[] {
				new DeltaRecordSet(), new DeltaRecordSet() };

		RecordSetHelper.saveToDeltaRecordSet(sats, delta_record_sets[0]);
		RecordSetHelper.saveToDeltaRecordSet(sat_dtls, delta_record_sets[1]);
		ids.value = delta_record_sets;

	}

    /**
     * 增加费码组
     *
     * @param key
     *            主键（此为NULL）
     * @param data
     *            差别费码组记录集、差别费码记录集（数组）
     * @param keys
     *            返回新的费码组ID
     * @param ids
     *            返回保存后的差别记录集
     * @param reason
     *            错误原因
     */
    public boolean add(Object key, Object data, VariantHolder<Object> keys, VariantHolder<Object> ids,
                       VariantHolder<String> reason) {
        try {
            // 权限确认
            SysUserPaHome security = WaiterFactory.getWaiter(SysUserPaHome.class);

            // A failed permission check throws with the message from reason, so the catch reports
            // it and marks rollback before any ID is fetched.
            if (!security.validate(null, "SAT_ADD", Global.UNKNOWN_ID, reason)) {
                throw new Exception(reason.value);
            }

            // 获取费码组ID
            SysRefNumberHome seq = WaiterFactory.getWaiter(SysRefNumberHome.class);

            // One new SAT_ID is drawn from the SAT_ID reference-number sequence and returned in
            // keys before the save uses it.
            keys.value = (BigDecimal) seq.fetch("SAT_ID", Global.GLOBAL_ID, 1);

            // 处理增加事务
            saveSatWithDetails(keys.value, data, ids);
            // The hook is called with the class name plus ".add" and the new ID. It runs inside
            // the same try, so if it throws, the save is rolled back too.
            WedgeManager.run(SatWaiter.class.getName() + ".add", keys.value);
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * 更新费码组
     *
     * @param keys
     *            主键
     * @param data
     *            差别费码组记录集、差别费码记录集（数组）
     * @param holder
     *            返回主键
     * @param ids
     *            返回保存后的差别记录集
     * @param reason
     *            错误原因
     */
    public boolean modify(Object keys, Object data, VariantHolder<Object> holder, VariantHolder<Object> ids,
                          VariantHolder<String> reason) {
        try {

            // 权限确认
            SysUserPaHome security = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!security.validate(null, "SAT_MODIFY", Global.UNKNOWN_ID, reason)) {
                throw new Exception(reason.value);
            }

            // The caller's key is echoed back through holder and used as the SAT_ID for the save.
            holder.value = keys;

            // 处理修改事务
            saveSatWithDetails(holder.value, data, ids);
            WedgeManager.run(SatWaiter.class.getName() + ".modify", holder.value);
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * 删除费码组
     */
    public boolean remove(Object keys, VariantHolder<String> reason) {
        try {

			// 权限确认
			SysUserPaHome security = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!security.validate(null, "SAT_DELETE", Global.UNKNOWN_ID,
					reason)) {
				throw new Exception(reason.value);
			}

			// The lookup goes through WaiterFactory rather than this instance. The detail slot is
			// null, so only the header is loaded.
			SatHome sat = WaiterFactory.getWaiter(SatHome.class);
			Object[] keyss = new Object[2];

			// 获取費碼組，得到組ID碼號
			BigDecimal sat_id1 = (BigDecimal) keys;

			VariantHolder ids = new VariantHolder();
			ids.value = new RecordSet[] { new TransientRecordSet(), null };
			boolean found = sat.get(sat_id1, ids, reason);

			// If the header is not found, keyss stays {null, null} and the delete still runs.
			if (found) {
				Record sat_rec = ((RecordSet[]) ids.value)[0].getRecord(0);

				keyss[0] = sat_rec.getField("SPEC_GRP_ID").getString();
				keyss[1] = sat_rec.getField("SAT_NUM").getString();
			}

			ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "SAT";
            rh.childTables = new String[] {
                             "SAT_DTL"};
            // The delete is keyed on the given SAT_ID, with SAT_DTL listed as the child table.
            rh.removeByKey(keys);
            // The audit records the group ID and SAT number captured before the delete.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "SAT_DELETE",
                                                                               keyss);
		} catch (Exception e) {
			ExceptionFormat.format(e, reason);
			// Marking rollback undoes the delete if the audit or any earlier step failed.
			TxUnit.setRollback();

			return false;
		}

		return true;
    }
}
