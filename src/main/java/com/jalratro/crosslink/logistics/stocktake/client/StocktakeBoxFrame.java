/*
 * Shows a read-only list of boxes for one stocktake, one row per BOX_CODE with its location and
 * its expected and actual box counts, fetched from the server's Stocktake service. bindParent must
 * run first: it sets parentKey from the binding row's UNIT_ID and STT_NUM and adds the frame to
 * the caller's frame list, which closing removes it from. On each refresh, beforeRefresh wraps the
 * user's filter in the expected-versus-actual conditions while the difference-only box is ticked,
 * and then listEntity fetches the rows.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class StocktakeBoxFrame extends SingleDataSetFrame {
	private JCheckBox differenceOnlyBox;
	
	private Object parentKey = null;
	/**
	 * bindParent replaces this with the caller's shared list, and the close listener reads this
	 * field, so closing removes the frame from that shared list.
	 */
	private ArrayList<JInternalFrame> parentFrames = new ArrayList<JInternalFrame>();

	public StocktakeBoxFrame() {
		setBounds(0, 0, 500, 375);

		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	  	
    	addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				parentFrames.remove(StocktakeBoxFrame.this);
			}
    	});
	}

	/**
	 * Needs no lookup data, so it returns null and only sets the entity class and the BOX_CODE
	 * key.
	 */
	protected Object prepareData() throws Exception {
		entityClass = Stocktake.class;
		keyColumns = new String[] { "BOX_CODE"};

		return null;
	}

	/**
	 * Only viewing can be granted, through STOCKTAKE_VIEW. Insert, modify and delete stay false.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder caption = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, "STOCKTAKE_VIEW",
				Global.UNKNOWN_ID, caption);

		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Calls listBoxedStock with parentKey and the framework's key. A false return raises
	 * RemoteException with the server's reason; otherwise the filled TransientRecordSet is
	 * returned.
	 */
	protected Object listEntity(Object key) throws Exception {
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();

		VariantHolder reason = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Stocktake.class).listBoxedStock(
				parentKey, key, data, reason)) {
			throw new RemoteException((String) reason.value);
		}

		return data.value;
	}

	/**
	 * With difference-only ticked, the filter becomes AND(OR(EXPD_BOX != ACT_BOX, AND(EXPD_BOX !=
	 * 0, ISN test on ACT_BOX)), user filter). The user filter is copied before setRoot and left
	 * out when empty. Always returns true without calling the base class.
	 */
	protected boolean beforeRefresh() {
		if (differenceOnlyBox.isSelected()) {
			ConditionTree filterCopy = filterTree.isEmpty() ? null : filterTree
					.derive(filterTree.getRoot());

			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionJointNode orNode = new ConditionJointNode("OR");
			filterTree.addChildLast(filterTree.getRoot(), orNode);

			ConditionLeafNode differentNode = new ConditionLeafNode("EXPD_BOX",
					101, "!=");
			differentNode.setExpression("ACT_BOX");
			filterTree.addChildLast(orNode, differentNode);

			ConditionJointNode nonzeroNotNullNode = new ConditionJointNode("AND");
			filterTree.addChildLast(orNode, nonzeroNotNullNode);

			ConditionLeafNode nonzeroNode = new ConditionLeafNode("EXPD_BOX",
					1, "!=");
			nonzeroNode.setNumber(BigDecimal.ZERO);
			filterTree.addChildLast(nonzeroNotNullNode, nonzeroNode);

			ConditionLeafNode notNullNode = new ConditionLeafNode("ACT_BOX",
					101, "ISN");
			filterTree.addChildLast(nonzeroNotNullNode, notNullNode);

			if (filterCopy != null) {
				filterTree.addChildLast(filterTree.getRoot(), filterCopy,
						filterCopy.getRoot());
			}

			filterTree.shear();
		}
		return true;
	}

	/**
	 * Stores the UNIT_ID and STT_NUM of the binding data set's current row as parentKey, adds the
	 * frame to the shared list and the work area, then shows it.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet bindingDataSet) {
		this.parentFrames = parentFrames;
		this.parentFrames.add(this);
		Workbench.workArea.add(this);
		
		parentKey = new Object [] {
				bindingDataSet.getBigDecimal("UNIT_ID"),
				bindingDataSet.getString("STT_NUM") };
		
		this.show();
	}

	private void buildUi() throws Exception {
		Column colBoxCode = new Column();
		colBoxCode.setModel("STT_BST.BOX_CODE");
		colBoxCode.setEditable(false);

		Column colLocId = new Column();
		colLocId.setVisible(0);
		colLocId.setModel("STT_BST.LOC_ID");

		Column colLocNumber = new Column();
		colLocNumber.setModel("WAREH_LOC.LOC_NUM");
		colLocNumber.setEditable(false);

		Column colExpBox = new Column();
		colExpBox.setEditable(true);
		colExpBox.setModel("STT_BST.EXPD_BOX");
		Column colActBox = new Column();
		colActBox.setEditable(false);
		colActBox.setModel("STT_BST.ACT_BOX");

		dataSet.setColumns(new Column[] { colBoxCode, colLocId, colLocNumber,
				colExpBox, colActBox });
		dataSet.open();

		this.setTitle(DataModel.getDefault().getCaption("STT_BST"));

		// Sized in row heights, so a 20-pixel row gives 600 by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 30, listTable.getRowHeight() * 15));
		
		deleteButton.setVisible(false);
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Also hides the component just after the cancel button, which relies on that position in
		// the base toolbar.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);

		// Ticked by default, so the first refresh already lists only boxes whose counts differ.
		differenceOnlyBox = new JCheckBox();
		differenceOnlyBox.setSelected(true);
		differenceOnlyBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("DISPLAY_ONLY"), DataModel.getDefault().getCaption(
				"DIFFERENCE")));
		mainToolBar.add(differenceOnlyBox);
	}
}
