/*
 * Scheduled task that runs stock cost synchronization over unsuspended rows, optionally limited to
 * one residue class of cost unit ids. It lists rows through a remote stub, executes each by a
 * four-part key and suspends failing rows; errors end the run and are only logged.
 */
package com.jalratro.crosslink.finance.costing.task;

import com.jalratro.crosslink.finance.costing.intf.StockCostSynchronizing;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 单位成本同步定时任务类<br>
 */
public class StockCostSynchronizingTask extends Task {
	@Override
	public void run() {

		String args = this.getParameters().getProperty("sub_task_id");
		HashMap params = new HashMap();
		if (args != null && args.length() > 0) {

			String[] data = args.split("@");

			// 设置过滤条件
			ConditionTree c = new ConditionTree();
			// The parameter reads remainder@divisor and the expression is COST_UNIT_ID modulo
			// divisor, so "2@4" selects cost units 2, 6, 10 and so on.
			ConditionLeafNode n = new ConditionLeafNode("COST_UNIT_ID - $FLOOR$(COST_UNIT_ID / "
                    +data[1]+") * "+data[1], RecordFieldFormat.NUMBER, "=");
			n.setNumber(new BigDecimal(data[0]));
			c.setRoot(n);
			params = new HashMap();
			params.put("bound", c);
		}

		try {
			// 取StockCostSynchronizing ---BI
			RMIProxy proxy = new RMIProxy(this.getSession());
			StockCostSynchronizing host = proxy
					.newStub(StockCostSynchronizing.class);

			VariantHolder message = new VariantHolder();
			VariantHolder result = new VariantHolder();
			result.value = new TransientRecordSet();

			ConditionTree c = new ConditionTree();
			ConditionLeafNode n;

			// Only rows not marked suspended are listed; the optional bound travels in the same
			// params map.
			n = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			n.setString("F");
			c.setRoot(n);
			params.put("filter", c);

			if (!host.list(params, result, message)) {
				throw new Exception((String) message.value);
			} else {
				RecordSet rs = (RecordSet) result.value;
				for (int i = 0; i < rs.recordCount(); i++) {
					// The key order DOC_TYPE, UNIT_ID, DOC_NUM, COST_UNIT_ID is what execute and
					// suspend receive.
					Object[] key = new Object[4];
					key[0] = rs.getRecord(i).getField("DOC_TYPE").getString();
					key[1] = rs.getRecord(i).getField("UNIT_ID").getNumber();
					key[2] = rs.getRecord(i).getField("DOC_NUM").getString();
					key[3] = rs.getRecord(i).getField("COST_UNIT_ID")
							.getNumber();

					if (!host.execute(key, message)) {
						// A failed row is suspended, so later runs skip it under the SUSPENDED
						// filter; if suspending fails too, the exception stops the remaining rows.
						if (host.suspend(key, message)) {
							continue;
						} else {
							throw new Exception((String) message.value);
						}
					}
				}

			}

		} catch (Throwable e) {
			// Failures are logged, not rethrown, so the task ends without error.
			getOwner().log(e.getMessage(), false);

		}

	}

}
