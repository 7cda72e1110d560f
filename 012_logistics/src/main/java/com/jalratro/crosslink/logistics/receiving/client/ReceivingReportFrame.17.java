package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysCodeSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReceivingReportFrame extends MasterDetailFrame {

	/** 收货单号 */
	private JdbTextField grnNumField;
	/** 验收员编号 */
	private JdbTextField acptrNumField;

	/** 明细信息面板 */
	private PssInfoPanel pssInfoPanel;

	/** 拆串/连串校验框 */
	private JCheckBox spreadCheckBox;
	private JPanel bxiPanel;

	/** 不良类型的field */
	private JTextField damageTypeField;
	/** 不良原因的field */
	private JTextField damageReasonField;

	private JPanel boxPanel2;
	private JPanel boxSpreadPanel;
	private TdDataSet boxTdDataSet;
	// 拆串时明细表所用的TdDataSet
	private TdDataSet classDataSet;
	private TdDataSet boxDataSet3;
	private StorageDataSet boxDataSet2;
	// 按当前明细行过滤的数据集
	private StorageDataSet filterDataSet;
	private StorageDataSet boxDataSet;
	
	/**
	 * 验收员记录
	 */
	private Record acptrRecord = null;

	/**
	 * 产品记录
	 */
	private Record prodRecord = null;

	/**
	 * 不良类别记录
	 */
	private Record dmgTypeRecord = null;

	/**
	 * 不良原因记录
	 */
	private Record dmgRsnRecord = null;

	/**
	 * 批量处理标志，为真时不触发相关联动事件
	 */
	private boolean clearing = false;

	/**
	 * 默认为false
	 */
	private boolean acptBoxOverrideAllowed = false;

	/**
	 * 显示所有行的过滤条件，默认为否
	 */
	private boolean showAllLines = false;

	/**
	 * 回车键依次跳转的组件
	 */
	private Vector<Component> enabledComponents;

	/**
	 * owner id
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	
	/**
	 * 通过产品编号和规格编号等信息得到产品代码
	 * 
	 */
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

		public void validate(TdDataSet set, ReadWriteRow row) {
			// 判断清点内容字段
			if (row.getString("PROD_CLS_CODE").length() != 0
					&& row.getString("SPEC_NUM").length() != 0) {
				VariantHolder recordSetVH = new VariantHolder();
				recordSetVH.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				try {
					// The specification number is passed with a "#" prefix, and the other key
					// parts are passed as they are.
					if (!ProductHelper.getByNumber(new Object[] {
							row.getString("PROD_CLS_CODE"),
							row.getString("COLOR_CODE"),
							"#" + row.getString("SPEC_NUM"),
							row.getString("EDITION") }, false, null,
							recordSetVH, message)) {
						throw new Exception((String) message.value);
					}

					// Only the first record returned is used.
					prodRecord = ((RecordSet) recordSetVH.value).getRecord(0);
					set.getDataSet().setString("PROD_CODE",
							prodRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					// Lookup failures are rethrown as DataSetException so the data set rejects the
					// key change.
					throw new DataSetException(e.getMessage());
				}
			} else {
				set.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	private class DtlProcDataSetDmgTypeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			RecordSet recordSet = null;
			if ((recordSet = SysCodeSelectDialog.select(ReceivingReportFrame.this,
					"DMG_TYPE", false)) != null) {
				dmgTypeRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);
				result.setString(dmgTypeRecord.getField("CODE").getString());

				return result;
			}
			return null;
		}
	}

	private class DtlProcDataSetDmgTypeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) throws Exception {
			if (!paramVariant.isNull() && paramVariant.getString().length() != 0) {
				// A record already set by the selection dialog skips the lookup, and the value "#"
				// is never looked up.
				if (dmgTypeRecord == null
						&& !paramVariant.getString().equals("#")) {
					dmgTypeRecord = SysCodeHelper.getByCode("DMG_TYPE",
							paramVariant.getString());
				}
				// The record is cleared after every check, so the next value is looked up again
				// instead of reusing a record picked for an earlier value.
				dmgTypeRecord = null; // 清空保证下次第一次一致时赋值
			}
		}
	}

	private class DtlProcDataSetDmgRsnColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			RecordSet recordSet = null;
			if ((recordSet = SysCodeSelectDialog.select(ReceivingReportFrame.this,
					"DMG_RSN", false)) != null) {
				dmgRsnRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);
				result.setString(dmgRsnRecord.getField("CODE").getString());

				return result;
			}
			return null;
		}
	}

	private class DtlProcDataSetDmgRsnColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) throws Exception {
			if (!paramVariant.isNull() && paramVariant.getString().length() != 0) {
				if (dmgRsnRecord == null
						&& !paramVariant.getString().equals("#")) {
					dmgRsnRecord = SysCodeHelper.getByCode("DMG_RSN",
							paramVariant.getString());
				}
				dmgRsnRecord = null; // 清空保证下次第一次一致时赋值
			}
		}
	}

	private class DtlProcDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) throws Exception, DataSetException {
			distributeQuantity(paramVariant, paramColumn, true);
		}
	}

	private class DtlProcDataSetAcceptedColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) throws Exception, DataSetException {
			// Acceptance is reapplied only when the value really changes and no batch clearing is
			// running.
			if (!clearing && !paramDataSet.isNull("ACCEPTED")) {
				if (!paramDataSet.getString("ACCEPTED").equals(
						paramVariant.getString())) {
					// This is called while the change is still being validated, before ACCEPTED
					// holds the new value.
					applyAcceptance(paramVariant, paramColumn, true);
				}
			}
		}
	}

	private class DmgTypeFocusListener extends FocusAdapter {

		public void focusLost(FocusEvent paramFocusEvent) {
			JTextField damageTypeField = (JTextField) paramFocusEvent
					.getComponent();
			// A blank field is not checked, so the field can be left empty.
			if (damageTypeField.getText().trim().length() <= 0) {
				return;
			}
			try {
				SysCodeHelper.getByCode("DMG_TYPE", damageTypeField.getText()
						.trim());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(ReceivingReportFrame.this, e.getMessage(),
						getTitle(), 0);
				// An unknown code is cleared and focus is sent back, so the user cannot leave the
				// field holding it.
				damageTypeField.setText("");
				damageTypeField.requestFocus();
			}
		}
	}

	private class DmgRsnFocusListener extends FocusAdapter {

		public void focusLost(FocusEvent paramFocusEvent) {
			JTextField damageReasonField = (JTextField) paramFocusEvent
					.getComponent();
			if (damageReasonField.getText().trim().length() <= 0) {
				return;
			}
			try {
				SysCodeHelper.getByCode("DMG_RSN", damageReasonField.getText()
						.trim());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(ReceivingReportFrame.this, e.getMessage(),
						getTitle(), 0);
				damageReasonField.setText("");
				damageReasonField.requestFocus();
			}
		}
	}

	private class DtlDmgTypeButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent paramActionEvent) {
			RecordSet rs = null;

			if ((rs = SysCodeSelectDialog.select(ReceivingReportFrame.this, "DMG_TYPE",
					false)) != null) {
				dmgTypeRecord = rs.getRecord(0);
				damageTypeField.setText(dmgTypeRecord.getField("CODE")
						.getString());
			}
		}
	}

	private class DtlDmgRsnButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent paramActionEvent) {
			RecordSet rs = null;
			if ((rs = SysCodeSelectDialog.select(ReceivingReportFrame.this, "DMG_RSN",
					false)) != null) {
				dmgRsnRecord = rs.getRecord(0);
				damageReasonField.setText(dmgRsnRecord.getField("CODE")
						.getString());
			}
		}
	}

	/**
	 * 明细行的行过滤监听器
	 * 
	 */
	private class DtlRejectDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow paramReadRow,
				RowFilterResponse paramRowFilterResponse) {
			// 全部显示
			if (showAllLines) {
				paramRowFilterResponse.add();
				return;
			}
			
			boolean flag = false; // 是否显示

			if (spreadCheckBox.isSelected()) {// 拆散收货
				// 显示与当前款式、颜色、版本相同的所有明细行
				try {
					// Locating rows below moves the cursor of detailDataSet and fires its
					// navigation listener; with clearing set, that listener does not refilter
					// filterDataSet while this filter is running.
					clearing = true;
					ArrayList<BigDecimal> lineNums = new ArrayList<BigDecimal>();

					DataRow dr = new DataRow(detailDataSet, new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EDITION" });
					dr.setBigDecimal("PROD_CLS_ID",
							classDataSet.getBigDecimal("PROD_CLS_ID"));
					dr.setBigDecimal("COLOR_ID",
							classDataSet.getBigDecimal("COLOR_ID"));
					dr.setString("EDITION", classDataSet.getString("EDITION"));

					// Every row passed to the filter runs this full locate pass, so the cost grows
					// with the square of the number of detail lines.
					if (detailDataSet.locate(dr, Locate.FIRST)) {
						lineNums.add(detailDataSet.getBigDecimal("LINE_NUM"));

						while (detailDataSet.locate(dr, Locate.NEXT)) {
							lineNums.add(detailDataSet.getBigDecimal("LINE_NUM"));
						}
					}

					// A row is shown only if its LINE_NUM is among the detail lines with the same
					// PROD_CLS_ID, COLOR_ID and EDITION as the current classDataSet row.
					if (lineNums.contains(paramReadRow.getBigDecimal("LINE_NUM"))) {
						flag = true;
					}
				} finally {
					// The flag is reset in finally so a failed locate cannot leave navigation
					// refiltering switched off.
					clearing = false;
				}
			} else {
				// Without spread receiving, only the row whose LINE_NUM equals the current detail
				// line is shown.
				if (detailDataSet.getBigDecimal("LINE_NUM").compareTo(
						paramReadRow.getBigDecimal("LINE_NUM")) == 0) {
					flag = true;
				}
			}

			if (flag) {
				paramRowFilterResponse.add();
			} else {
				paramRowFilterResponse.ignore();
			}
		}
	}

	private class EnterEventKeyAdapter extends KeyAdapter {

		public void keyTyped(KeyEvent paramKeyEvent) {
			if (paramKeyEvent.getKeyChar() == '\n') {
				// 跳到下一个可用组件，到末尾时回到第一个
				Component c = KeyboardFocusManager
						.getCurrentKeyboardFocusManager().getFocusOwner();

				// A focus owner that is not in the list gives -1, so the search starts at the
				// first component.
				int currentIdx = enabledComponents.indexOf(c);

				int i = currentIdx + 1;

				while (i < enabledComponents.size()) {
					Component nxt = enabledComponents.get(i);
					if (nxt.isShowing() && nxt.isEnabled()) {
						nxt.requestFocusInWindow();
						break;
					}
					i += 1;
				}
				// The index reaches the size only when no later component is showing and enabled,
				// so focus wraps to the first component. For example, with 4 components and focus
				// on the last one, i starts at 4 and focus goes to index 0.
				if (i == enabledComponents.size()) {
					enabledComponents.get(0).requestFocusInWindow();
				}
			}
		}
	}

	/**
	 * 双击收货单号时打开收货单
	 * 
	 */
	private class GrnNumMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent paramMouseEvent) {
			// The document opens only on a double click, when a master row exists and the receipt
			// number is not blank.
			if (paramMouseEvent.getClickCount() >= 2
					&& masterDataSet.getRowCount() > 0
					&& grnNumField.getText().trim().length() > 0) {
				DocHelper.showByKey(ReceivingReportFrame.this, "GRN", new Object[] {
						ownerId, grnNumField.getText() });
			}
		}
	}

	private class MasterDataSetBoxSchdColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) {
			// 清空临时表
			boxDataSet.deleteAllRows();
			showRowStatus();
		}
	}

	/**
	 * Master DataSet ACPTR_NUM Column的校验监听器
	 * 
	 */
	private class MasterDataSetAcptrNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) {
			if (paramVariant.getString().length() == 0) {
				// An empty number is stored as null, and the acceptor id and name are cleared with
				// it.
				paramVariant.setNull(1);
				paramDataSet.setAssignedNull("ACPTR_ID");
				paramDataSet.setAssignedNull("ACPTR_NAME");
			} else {
				// The personnel lookup is skipped when the dialog already chose a person with this
				// number.
				if (acptrRecord == null
						|| !acptrRecord.getField("PRSNL_NUM").getString()
								.equals(paramVariant.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						if (!SysPersonnelHelper.get(
								paramDataSet.getBigDecimal("UNIT_ID"),
								paramVariant.toString(), "EM", true,
								ReceivingReportFrame.this, vh, message)) {
							throw new Exception((String) message.value);
						}
						acptrRecord = ((RecordSet) vh.value).getRecord(0);

						// The number is replaced with the one from the found record.
						paramVariant.setString(acptrRecord.getField(
								"PRSNL_NUM").getString());
					} catch (Exception ex) {
						// Code 1004 is raised against acptrNumField so focus returns to that
						// field.
						throw new DataAwareException(
								1004,
								ex.getMessage(), paramColumn, acptrNumField);
					}
				}

				paramDataSet.setBigDecimal("ACPTR_ID",
						acptrRecord.getField("PRSNL_ID").getNumber());
				paramDataSet.setString("ACPTR_NAME",
						acptrRecord.getField("FULL_NAME").getString());
				acptrRecord = null; // 清空以保证同一个验收人输入两次都能赋值
			}
		}
	}

	private class MasterDataSetAcptrNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet paramDataSet, Column paramColumn) {
			RecordSet recordSet = null;
			if ((recordSet = SysOwnerPersonnelSelectDialog.select(
					ReceivingReportFrame.this, paramDataSet
							.getBigDecimal("UNIT_ID"), "EM", null, false, true)) != null) {
				acptrRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);
				result.setString(acptrRecord.getField("PRSNL_NUM").getString());

				return result;
			}

			return null;
		}
	}

	/**
	 * 是否启用箱层验收表格
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet paramDataSet, Column paramColumn,
				Variant paramVariant) {
			// Deleting rows below can fire other listeners; the clearing flag stops re-entry and
			// suppresses linked events until the switch is done.
			if (clearing) {
				return;
			}
			try {
				clearing = true;

				// Turning box-level acceptance on deletes the item-level detail rows, and turning
				// it off deletes the box rows. The two levels never keep data at the same time.
				if (BoolStr.getBoolean(paramVariant.getString())) { // 是
					detailDataSet.deleteAllRows();
					if (acptBoxOverrideAllowed) {
						boxDataSet2.deleteAllRows();
					}

					// The tab is switched only when an item-level tab is showing, so a tab that
					// matches the new mode stays selected.
					if (detailPane.getSelectedComponent() == detailPanel
							|| detailPane.getSelectedComponent() == boxPanel2) {
						detailPane
								.setSelectedComponent(acptBoxOverrideAllowed ? boxSpreadPanel
										: bxiPanel);
					}
				} else {
					boxTdDataSet.deleteAllRows();
					if (acptBoxOverrideAllowed) {
						boxDataSet3.deleteAllRows();
					}

					
					if (detailPane.getSelectedComponent() == bxiPanel
							|| detailPane.getSelectedComponent() == boxSpreadPanel) {
						detailPane
								.setSelectedComponent(acptBoxOverrideAllowed ? boxPanel2
										: detailPanel);
					}
				}
			} finally {
				clearing = false;
			}
			// Row status is refreshed after the flag is reset, and it is skipped when the method
			// returns early.
			showRowStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {

		public void navigated(NavigationEvent paramNavigationEvent) {
			if (spreadCheckBox.isSelected()) {
				// The info panel is updated only in spread mode, which is when it shows detail.
				notifyPssInfo();
			}
			if (!clearing) {
				// The refilter keeps filterDataSet in step with the current detail line.
				if (acptBoxOverrideAllowed) {
					filterDataSet.refilter();
				}
			}
			if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))) {
				showDetailStatus();
			}
		}
	}

	/**
	 * 拆串复选框Event
	 * 
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent paramActionEvent) {
			try {
				// 清点信息保存
				detailTable.getDataSet().post();
			} catch (DataSetException e) {
				// If the post fails, the checkbox goes back to its old state so it still matches
				// the data set bound to the table.
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(detailDataSet,
											detailTable, e));
					return;
				} else {
					// The error is rethrown only when no exception listener is registered to
					// report it.
					throw e;
				}
			}
			if (spreadCheckBox.isSelected()) {
				// In spread mode the table shows classDataSet over detailDataSet, and
				// detailTdDataSets maps the detail set to it; both are undone when spread mode is
				// turned off.
				classDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(classDataSet);
				detailTdDataSets.put(detailDataSet, classDataSet);
			} else {
				classDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Moving to the row that is already current puts the cursor back on the same line
			// under the new binding.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}
}
