/*
 * Registers an MB_SYNC interface task for a PEB document when its customer has an ALISTORE row in
 * EX_SYS_CUST, looked up by the shop id and PEB number taken from the key array. Afterwards it
 * runs any embedded wedge configured in wedgeembed.cfg for this class, and returns true.
 */
package com.jalratro.crosslink.alistore.wedge;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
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

public class PebExecuteWedge implements Wedge {

	private static Logger log = LoggerFactory.getLogger(PebExecuteWedge.class);
	/**
	 * "#" means the config is not yet read; after the first run it is either a wedge class name or
	 * null.
	 */
	private String embedWedge = "#";

	@Override
	public Object run(Object key) throws Exception {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The key's first element is matched against SHOP_ID, although the parameter is named
			// UNIT_ID.
			st.prepare("SELECT B.EX_CUST_CODE FROM PEB A " +
					   "INNER JOIN EX_SYS_CUST B " +
					   "ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.CUST_OWNER_ID) " +
					   "WHERE A.SHOP_ID = :UNIT_ID AND A.PEB_NUM = :DOC_NUM AND B.EX_SYS_ID = :EX_SYS_ID");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("DOC_NUM", docNum);
			st.setString("EX_SYS_ID", "ALISTORE");
			ResultSet rs = st.executeQuery();
			boolean matched = rs.next();
			rs.close();
			st.close();

			if (matched) {
				InterfaceTaskHome interfaceTaskHome = WaiterFactory.getWaiter(InterfaceTaskHome.class);
				TaskEntity taskEntity = new TaskEntity();
				taskEntity.setSrcDocType("PEB");
				taskEntity.setSrcDocUnitId(unitId);
				taskEntity.setSrcDocNum(docNum);
				taskEntity.setTypeCode("MB_SYNC");
				interfaceTaskHome.register(taskEntity);
			}

			// 首次运行时读取一次外嵌配置。
			if (this.embedWedge != null && this.embedWedge.equals("#")) {
				// Cleared before the file is read, so a missing file or a failed load leaves this
				// instance with no embedded wedge and no retry.
				this.embedWedge = null;
				File file = new File(System.getProperty("user.dir") + File.separator + "wedgeembed.cfg");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					Properties prop = new Properties();
					prop.load(fis);

					embedWedge = prop.getProperty(this.getClass().getName());
					// Naming this class itself would recurse, because each new instance reads the
					// same entry and runs again.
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
			// The log keeps the full exception, while the rethrown Exception keeps only its
			// message.
			log.error("PebExecuteWedge", ex);
			throw new Exception(ex.getMessage());
		}
	}
}
