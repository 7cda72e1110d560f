/*
 * Adds a product code filter to the shared retail synchronization window and runs the server's
 * stock synchronization over RMI. Codes can be typed, and are forced to upper case, or picked in a
 * product selection dialog whose choices are merged into the field's current text through
 * ElementList. Whatever text is in the field when the run starts is sent as PROD_CODE_LIST, which
 * the server splits on semicolons to limit the products whose stock is uploaded.
 */
package com.jalratro.crosslink.retail.external.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.external.intf.ExternalStockSynchronize;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExternalStockSynchronizeFrame extends RetailExternalSynchronizeFrame {

	private javax.swing.JButton findButton;

	private javax.swing.JTextField prodCodeField;

	private javax.swing.JLabel prodCodeLabel;

	private javax.swing.JPanel prodCodePanel;

	public ExternalStockSynchronizeFrame() {

		super();

		initComponents4();
	}

	private void initComponents4() {

		setTitle(res.getString("EX_SYS_STK_SYNC"));

		prodCodeLabel = new javax.swing.JLabel();
		optionsPanel.add(prodCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));

		prodCodePanel = new JPanel();
		prodCodePanel.setLayout(new BorderLayout());
		optionsPanel.add(prodCodePanel, new GridBagConstraints(2, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		prodCodeField = new JTextField();
		// Letters are converted to upper case as they are entered.
		prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		prodCodePanel.add(prodCodeField);

		findButton = new JButton();
		findButton.addActionListener(new ProdCodeFilterButtonActionListener());
		findButton.setMargin(new Insets(0, 0, 0, 0));
		findButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		// The icon-only button sits at the east edge, and the text field fills the rest of the
		// panel.
		prodCodePanel.add(findButton, BorderLayout.EAST);
	}

	@Override
	protected void checkPrivileges() throws Exception {

		VariantHolder pmsgHolder = new VariantHolder();

		// Only canView is set from the EXTERNAL_STOCK_SYNCHRONIZE check; the message is dropped.
		canView = SysUserPaHelper.validate(null, "EXTERNAL_STOCK_SYNCHRONIZE", Global.UNKNOWN_ID, pmsgHolder);
	}

	@Override
	protected void process(String exSysId, HashMap<String, Object> params) throws Exception {

		final String prodCodeList = prodCodeField.getText();

		// Only non-blank text is sent, and it is sent untrimmed. The server splits on ";" and does
		// not trim each code, so "A;B" filters on codes A and B.
		if ((prodCodeList != null) && (prodCodeList.trim().length() > 0)) {
			params.put("PROD_CODE_LIST", prodCodeList.toString());
		}

		VariantHolder<String> pmsgHolder = new VariantHolder<String>();

		ExternalStockSynchronize ess = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ExternalStockSynchronize.class);

		boolean result = ess.execute(exSysId, params, pmsgHolder);

		if (!result) {
			// The server's false result becomes an exception that holds its message.
			throw new Exception(pmsgHolder.value);
		}
	}

	/**
	 * Merges the product codes picked in the selection dialog into the filter field.
	 */
	private class ProdCodeFilterButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent ae) {

			RecordSet rs;

			// When the dialog returns null the field is left unchanged.
			if ((rs = ProductSelectDialog.select(ExternalStockSynchronizeFrame.this, null, true, false)) != null) {
				// The list starts from the field's current text, and each picked PROD_CODE is
				// added to it, so earlier entries go through ElementList instead of being
				// overwritten.
				ElementList el = new ElementList(prodCodeField.getText());

				for (int i = 0; i < rs.recordCount(); i++) {
					el.add(rs.getRecord(i).getField("PROD_CODE").getString());
				}

				prodCodeField.setText(el.toString());
			}
		}
	}
}
