/*
 * Shows seller commission rows over a fiscal date range in a read-only window, with a footer label
 * that sums the commission column. A check box in the filter mode panel is sent to the server as
 * SELLER_GROUP_EXPANDED with every query. checkPrivileges derives viewing rights from the
 * SELLER_COMMISSION privilege and turns off editing. prepareData reads the default day span, which
 * initializeFilter turns into a fiscal-date range. listEntity passes the check box state and the
 * filter conditions to the remote SellerCommission service and returns its record set.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.achievement.intf.SellerCommission;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SellerCommissionFrame extends SingleDataSetFrame {

	private JLabel j2 = null;

	private JdbLabel JdbLabel = null;

	private JPanel footerFiller = null;

	private Component filterSpacer = null;

	/**
	 * State of this check box is read on every query and sent as the SELLER_GROUP_EXPANDED
	 * parameter.
	 */
	private JCheckBox sellerGroupExpanded = null;

	private JLabel expandedByLabel = null;

	/**
	 * Extra parameters for the remote list call; the map is kept between queries, so its one key
	 * is simply overwritten each time.
	 */
	HashMap<String, String> listParams = new HashMap<String, String>();
	
	/**
	 * Days counted back from today, inclusive, for the default fiscal-date range; it stays -1 when
	 * the parameter is missing or unparsable, which leaves the date filter unset.
	 */
	private int defaultDays = -1; //初值默认使用业务日期，小于等于0

	protected Object prepareData() throws Exception {

		try {
			// A missing or non-numeric value makes the Integer constructor throw; the catch keeps
			// the -1 default.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		
		return null;
	}

	protected void prepared(Object result) throws Exception {
		// The commission figure columns are kept out of the filter conditions.
		omitConditionItems = new String[] {"SHF_CMS", "SHF_CMS_VAL",
				"QTY_CMS", "QTY_CMS_VAL", "VAL_CMS", "VAL_CMS_VAL",
				"CMS_VAL"
		};
		// The same array is used for the sort items, so the commission columns can be neither
		// filtered nor sorted on.
		omitSortItems = omitConditionItems;
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder messageBox = new VariantHolder();

      // Viewing is allowed only when the SELLER_COMMISSION privilege check passes; the result is
      // written back into canView.
      canView = SysUserPaHelper.validate(null, "SELLER_COMMISSION",
              Global.UNKNOWN_ID, messageBox);

		// Editing is turned off here whatever the privilege check returned.
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	protected void initializeFilter(DataSet filter) {

		// Example: with defaultDays = 3 on the 10th, TO_DATE is the 10th and FROM_DATE the 8th.
		if (defaultDays > 0) { //业务日期当天
			Calendar c = Calendar.getInstance();
			// TO_DATE is set first because the FROM_DATE branch moves the shared calendar back.
			if ((filter.hasColumn("FSCL_DATE#TO_DATE")) != null) {
				filter.setDate("FSCL_DATE#TO_DATE", new Date(c
						.getTimeInMillis()));
			}
			if ((filter.hasColumn("FSCL_DATE#FROM_DATE")) != null) {
		        c.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filter.setDate("FSCL_DATE#FROM_DATE", new Date(c
								.getTimeInMillis()));
			}
		}
	}

	@Override
	protected Object listEntity(Object conditions) throws Exception {

		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();
		VariantHolder messageBox = new VariantHolder();

      SellerCommission commission = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(SellerCommission.class);

		// BoolStr turns the check box state into the string form the service expects for this
		// flag.
		listParams.put("SELLER_GROUP_EXPANDED", BoolStr
				.getString(sellerGroupExpanded.isSelected()));

		// A false return is reported as an Exception carrying the message the service put in
		// messageBox.
		if (commission.list(listParams, conditions, result, messageBox))
			return result.value;
		else
			throw new Exception((String) messageBox.value);
	}

	protected void prepareConditions() {

		// Only SELLER_NUM gets a picker; several picked sellers become a String array, and a
		// single one becomes a plain String.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SELLER_NUM" }, new ConditionValuePickable() {
			
			public boolean pick(ConditionItem item, VariantHolder<Object> result) {
				Object v = null;

				if (item.name.equals("SELLER_NUM")) {
					RecordSet rs = null;

					rs = SysOwnerPersonnelSelectDialog.select(
							SellerCommissionFrame.this, (BigDecimal) Consumer
									.getDefaultConsumer().getEnv("OWNER_ID"),
							"EM", null, true, false);

					if (rs != null)
						if (rs.recordCount() > 1) {
							String[] ns = new String[rs.recordCount()];
							for (int i = 0; i < ns.length; i++)
								ns[i] = rs.getRecord(i).getField("PRSNL_NUM")
										.getString();
							v = ns;
						} else
							v = rs.getRecord(0).getField("PRSNL_NUM")
									.getString();
				}

				// The result holder is written only when a seller was picked, and the return value
				// tells the caller whether that happened.
				if (v != null)
					result.value = v;

				return v != null;
			}

		});
	}

	public SellerCommissionFrame() {
		// initLayout exceptions are printed and construction goes on, so the frame can still be
		// built with a partial layout.
		setBounds(0, 0, 730, 660);
		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/** 初始化布局 */
	private void initLayout() throws Exception {

		Column c1 = new Column();
		c1.setModel("RLB_DTL.SELLER_ID");
		c1.setVisible(0);

		Column c2 = new Column();
		c2.setModel("SELLER.SELLER_NUM");
		c2.setVisible(1);

		Column c3 = new Column();
		c3.setModel("SELLER.SELLER_NAME");
		c3.setVisible(1);

		// Fiscal date is a visible column here, unlike the hidden one in the cashier report.
		Column c4 = new Column();
		c4.setModel("STB.FSCL_DATE");

		Column c5 = new Column();
		c5.setModel("SCM.SHF_CMS");

		Column c6 = new Column();
		c6.setModel("SCM.SHF_CMS_VAL");

		Column c7 = new Column();
		c7.setModel("SCM.QTY_CMS");

		Column c8 = new Column();
		c8.setModel("SCM.QTY_CMS_VAL");

		Column c9 = new Column();
		c9.setModel("SCM.VAL_CMS");

		Column c10 = new Column();
		c10.setModel("SCM.VAL_CMS_VAL");

		Column c11 = new Column();
		c11.setModel("SCM.CMS_VAL");

		// Hidden calculated column that sums CMS_VAL over all loaded rows; the footer label below
		// is bound to it.
		Column c12 = new Column();
		c12.setVisible(0);
		c12.setAgg(new AggDescriptor(null, "CMS_VAL", new SumAggOperator()));
		c12.setCalcType(2);
		c12.setScale(2);
		c12.setPrecision(12);
		c12.setDataType(Variant.BIGDECIMAL);
		c12.setColumnName("CMS_VAL_ADD_UP");
		c12.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
				"ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"COMMISSION") }));

		dataSet.setColumns(new Column[] { c1, c2, c3, c4, c5, c6, c7, c8, c9,
				c10, c11, c12 });

		setTitle(DataModel.getDefault().getCaption("SELLER_COMMISSION"));

		// The preferred size is given in row heights, so 35 by 20 rows scale with the table font.
		listPanel.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 35, listTable.getRowHeight() * 20));

		
		// Outer 5-pixel columns frame the label and check box in row 0, and row 1 is a 5-pixel
		// bottom margin.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] {5, 0, 0,
                5};
        gridBagLayout1.rowHeights = new int[] {0, 5};
       
		filterModePanel.setLayout(gridBagLayout1);

		expandedByLabel = new JLabel();
		expandedByLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("EXPANDED_BY"), new Object[] { DataModel
				.getDefault().getCaption("SHOP_SG") }));
		filterModePanel.add(expandedByLabel, new GridBagConstraints(1, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		sellerGroupExpanded = new JCheckBox();
		// Weight 1 on the check box's cell takes the spare width, so the label stays at its
		// natural size on the left.
		filterModePanel.add(sellerGroupExpanded, new GridBagConstraints(2, 0,
				1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		filterSpacer = new JPanel();
		filterModePanel.add(filterSpacer, new GridBagConstraints(1, 1, 2, 1,
				0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		
		// Row 1 holds the caption and total between 5-pixel margin rows; the 5-pixel columns pad
		// the left and right.
		GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.columnWidths = new int[] {5, 0, 0,
                5};
        gridBagLayout2.rowHeights = new int[] {5, 0, 5};
       
		footerExtendedPanel.setLayout(gridBagLayout2);

		j2 = new JLabel();
		footerExtendedPanel.add(j2, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		j2.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"COMMISSION") }));

		JdbLabel = new JdbLabel();
		JdbLabel.setDataSet(dataSet);
		JdbLabel.setColumnName("CMS_VAL_ADD_UP");
		footerExtendedPanel.add(JdbLabel, new GridBagConstraints(2, 1,
				1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		JdbLabel.setText("0");

		// The filler spans from column 3 with weight 1, so the total stays next to its caption on
		// the left.
		footerFiller = new JPanel();
		footerExtendedPanel.add(footerFiller, new GridBagConstraints(3,
				1, 4, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		
		// Disabling each action as well as hiding its button also stops any other control bound to
		// that action from triggering it.
		newAction.setEnabled(false);
		newButton.setVisible(false);
		saveAction.setEnabled(false);
		saveButton.setVisible(false);
		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		
		// Hides whatever toolbar component follows the cancel button, so nothing is left over from
		// the hidden edit buttons.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);
		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);
	}

}
