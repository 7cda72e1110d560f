/*
 * Handles a BPB document named by a key array of unit id and document number. A join with
 * EX_SYS_CUST checks whether the document's customer has an ALISTORE external code. If so, it
 * loads the bill and registers an MB_SYNC interface task, unless the bill's remarks start with the
 * |TAOBAO| prefix. It then may run a further wedge named in wedgeembed.cfg under this class's
 * name, and returns true.
 */
package com.jalratro.crosslink.alistore.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpbExecuteWedge implements Wedge {

	private static Logger log = LoggerFactory.getLogger(BpbExecuteWedge.class);
	/**
	 * Holds "#" until the config is first read, then the embedded wedge's class name, or null for
	 * none; since it is per instance, each new instance reads the file again on its first run.
	 */
	private String embedWedge = "#";

	@Override
	public Object run(Object key) throws Exception {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("SELECT B.EX_CUST_CODE FROM BPB_DTL A "
					+ "INNER JOIN EX_SYS_CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.CUST_OWNER_ID) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.BPB_NUM = :DOC_NUM AND B.EX_SYS_ID = :EX_SYS_ID");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("DOC_NUM", docNum);
			st.setString("EX_SYS_ID", "ALISTORE");
			ResultSet rs = st.executeQuery();
			// Only whether a row exists matters; the external code itself is never read, and
			// several matching rows still give one task.
			boolean matched = rs.next();
			rs.close();
			st.close();

			if (matched) {
				BatchPointAdjustmentBillHome batchPointAdjustmentBill = WaiterFactory.getWaiter(BatchPointAdjustmentBillHome.class);
				VariantHolder<String> errMsg = new VariantHolder();
				VariantHolder<Object> data = new VariantHolder();
				// The bill home fills data.value; only the first record set is read back, and only
				// its first record.
				RecordSet[] sets = new RecordSet[2];
				sets[0] = new TransientRecordSet();
				data.value = sets;
				if (!batchPointAdjustmentBill.get(key, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet ds = ((RecordSet[]) data.value)[0];
				// Bills whose remarks start with "|TAOBAO|" get no task; a null REMARKS value
				// reads as empty text and counts as not starting with it.
				if (!ds.getRecord(0).getField("REMARKS").getString().startsWith("|TAOBAO|")) {
					InterfaceTaskHome interfaceTaskHome = WaiterFactory.getWaiter(InterfaceTaskHome.class);
					TaskEntity taskEntity = new TaskEntity();
					taskEntity.setSrcDocType("BPB");
					taskEntity.setSrcDocUnitId(unitId);
					taskEntity.setSrcDocNum(docNum);
					taskEntity.setTypeCode("MB_SYNC");
					interfaceTaskHome.register(taskEntity);
				}
			}

			// 首次运行时读取一次外嵌配置。
			if (this.embedWedge != null && this.embedWedge.equals("#")) {
				this.embedWedge = null;
				File file = new File(System.getProperty("user.dir") + File.separator + "wedgeembed.cfg");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					Properties prop = new Properties();
					prop.load(fis);

					embedWedge = prop.getProperty(this.getClass().getName());
					// A class mapped to its own name would make each embedded run load the same
					// config and start itself again without end, so that entry is dropped.
					if (this.embedWedge != null && this.embedWedge.equals(this.getClass().getName())) {
						this.embedWedge = null;
					}
					fis.close();
				}
			}
			// 如果需要外嵌Wedge，则embedWedge不为null
			if (this.embedWedge != null) {
				try {
					Wedge embedW = (Wedge) Class.forName(this.embedWedge).newInstance();
					embedW.run(key);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
			return true;
		} catch (Exception ex) {
			log.error("BpbExecuteWedge", ex);
			throw new Exception(ex.getMessage());
		}
	}
}
