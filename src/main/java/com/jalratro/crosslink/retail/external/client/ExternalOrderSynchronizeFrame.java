/*
 * Adds an optional external order number field to the shared retail synchronization window and
 * sends it to the server's order synchronization service over RMI. The field also changes when the
 * run action is enabled: once a number is typed, a run is allowed for a single selected shop only.
 */
package com.jalratro.crosslink.retail.external.client;

import com.jalratro.crosslink.retail.external.intf.ExternalOrderSynchronize;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExternalOrderSynchronizeFrame extends RetailExternalSynchronizeFrame {

	private javax.swing.JTextField cuoNumField;

	private javax.swing.JLabel cuoNumLabel;

	public ExternalOrderSynchronizeFrame() {

		super();

		initComponents2();
	}

	private void initComponents2() {

		setTitle(res.getString("EX_SYS_ORD_SYNC"));

		cuoNumLabel = new javax.swing.JLabel();
		cuoNumLabel.setText(DataModel.getDefault().getLabel("CUO.EX_CUO_NUM"));
		optionsPanel.add(cuoNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cuoNumField = new JTextField();
		// The field shares row 2 of the inherited options grid with its label in column 1, spans
		// columns 2 to 5, and stretches horizontally.
		optionsPanel.add(cuoNumField, new GridBagConstraints(2, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void checkPrivileges() throws Exception {

		VariantHolder pmsgHolder = new VariantHolder();

		// Only canView is set from the EXTERNAL_ORDER_SYNCHRONIZE check; any message left in
		// pmsgHolder is dropped.
		canView = SysUserPaHelper.validate(null, "EXTERNAL_ORDER_SYNCHRONIZE", Global.UNKNOWN_ID, pmsgHolder);
	}

	@Override
	protected void showStatus() {

		super.showStatus();

		// With a number entered, this replaces the base decision: the action runs only when "all
		// shops" is off and exactly one shop row is selected, so two selected shops disable it.
		// With a blank field the base setting stands.
		if (cuoNumField.getText().trim().length() > 0) {
			boolean canExecute = !allShopsCheck.isSelected() && (selShopDataSet.getRowCount() == 1);
			exchangeAction.setEnabled(canExecute);
		}
	}

	@Override
	protected void process(String exSysId, HashMap<String, Object> params) throws Exception {

		final String exCuoNum = cuoNumField.getText();

		// Blank or whitespace-only input adds no EX_CUO_NUM key, so the server runs without that
		// filter; otherwise the trimmed value is sent.
		if ((exCuoNum != null) && (exCuoNum.trim().length() > 0)) {
			params.put("EX_CUO_NUM", exCuoNum.trim());
		}

		VariantHolder<String> pmsgHolder = new VariantHolder<String>();

		// A new stub on the default consumer's session is built for each run.
		ExternalOrderSynchronize ets = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ExternalOrderSynchronize.class);

		boolean result = ets.execute(exSysId, params, pmsgHolder);

		// A false result is turned into an exception that carries the server's message.
		if (!result) {
			throw new Exception(pmsgHolder.value);
		}
	}
}
