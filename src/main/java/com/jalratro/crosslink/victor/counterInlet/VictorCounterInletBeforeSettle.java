/*
 * Before settlement, reads the frame's transaction-mode radio buttons and exports the master and
 * detail datasets as environment records. For an unbooking transaction it also asks the server to
 * validate the order. Any exception from these steps is shown in a dialog and execute returns
 * false; otherwise it returns true.
 */
package com.jalratro.crosslink.victor.counterInlet;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.client.CounterInlet;
import com.jalratro.crosslink.victor.counterInlet.intf.ExtCounterInletValidate;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>
 * 重写结算前行为
 * </p>
 */
public class VictorCounterInletBeforeSettle extends CounterInlet {
	@Override
	public boolean execute() {

		boolean isSelling = false;// 销货
		boolean isReturning = false;// 退货
		boolean isBooking = false;// 挂单
		boolean isUnbooking = false;// 取单
		boolean isDelivering = false;// 送货

		// Only radio buttons directly inside top-level JPanels are checked. The match on the
		// action's toString is case-sensitive, so UnbookingAction never satisfies the
		// BookingAction test, and indexOf > 0 requires the name to appear after the first
		// character.
		for (Component radioButton : frame.getRootPane().getContentPane().getComponents())
			if (radioButton instanceof JPanel)
				for (Component component : ((JPanel) radioButton).getComponents())
					if (component instanceof JRadioButton)
						if (((JRadioButton) component).getAction().toString().indexOf("SellingAction") > 0)
							isSelling = ((JRadioButton) component).isSelected();
						else if (((JRadioButton) component).getAction().toString().indexOf("ReturningAction") > 0)
							isReturning = ((JRadioButton) component).isSelected();
						else if (((JRadioButton) component).getAction().toString().indexOf("BookingAction") > 0)
							isBooking = ((JRadioButton) component).isSelected();
						else if (((JRadioButton) component).getAction().toString().indexOf("UnbookingAction") > 0)
							isUnbooking = ((JRadioButton) component).isSelected();

		// If masterDataSet is absent, the first call inside try fails and ends in the error
		// dialog.
		StorageDataSet masterDataSet = (StorageDataSet) data.get("masterDataSet");
		StorageDataSet detailDataSet = (StorageDataSet) data.get("detailDataSet");

		try {

			// Reading CUST_ID inside try means any failure from it stops settlement through the
			// dialog.
			masterDataSet.getBigDecimal("CUST_ID");

			RecordSet masterDs = new RecordSet();
			RecordSet detailDs = new RecordSet();

			// 数据集
			DataSetHelper.saveToRecordSet(masterDataSet, masterDs, true, null);
			DataSetHelper.saveToRecordSet(detailDataSet, detailDs, true, null);

			// 注册到环境变量
			Consumer.getDefaultConsumer().registerEnv("CP_MASTER", masterDs);
			// Registration happens before the unbooking check, so CP_MASTER and CP_DETAILS stay
			// set even when that check rejects the order.
			Consumer.getDefaultConsumer().registerEnv("CP_DETAILS", detailDs);

			// 取单时进行校验
			if (isUnbooking) {

				// 主从数据集
				RecordSet recordSets[] = { new RecordSet(), new RecordSet() };

				// The RPC gets fresh copies, index 0 master and index 1 detail, separate from the
				// registered ones.
				DataSetHelper.saveToRecordSet(masterDataSet, recordSets[0], true, null);
				DataSetHelper.saveToRecordSet(detailDataSet, recordSets[1], true, null);

				VariantHolder<String> errMsg = new VariantHolder<String>();

				ExtCounterInletValidate counterInletValidate = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(ExtCounterInletValidate.class);

				// RPC校验取单
				if (!counterInletValidate.checkUnbooking(recordSets, errMsg))
					throw new Exception(errMsg.value);
			}

		} catch (Exception ex) {

			// errMsg.value, filled by ExceptionFormat, becomes the dialog text; a rejected
			// unbooking check also arrives here as an exception.
			VariantHolder<String> errMsg = new VariantHolder<String>();
			ExceptionFormat.format(ex, errMsg);

			JOptionPane.showMessageDialog(this.frame, errMsg.value, this.frame.getTitle(), 0);
			return false;
		}

		return true;
	}
}
