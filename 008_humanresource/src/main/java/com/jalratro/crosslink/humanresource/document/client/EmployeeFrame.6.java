package com.jalratro.crosslink.humanresource.document.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysPersonnelAddressDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * 员工管理
 */
public class EmployeeFrame extends MasterDetailFrame {

	private boolean addressManualEditingDisabled = false;

	private boolean addressEditable;

	private JdbTextField codeField;

	/** 个人地址 > ... */
	private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();

	/** 调动明细 DataSet */
	private StorageDataSet posTfDataSet2;

	/** 薪酬管理 DataSet */
	private StorageDataSet salChgDataSet;

	/** 工作经历 DataSet */
	private StorageDataSet workExpDataSet;

	/** 员工照片 DataSet */
	private StorageDataSet portraitDataSet;

	/** 调动明细 Table */
	private JdbTable famMemTable;

	/** 薪酬管理 Detail Table */
	private JdbTable salChgDetailTable;

	/** 工作经历 Table */
	private JdbTable salChgTable;

	private JdbTextField deptNumField;

	private JPanel contentPanel;

	/**
	 * 个人地址信息 >>... 更新所有相关信息
	 */
	private class PersonnelAddressAction extends AbstractAction {
		private PersonnelAddressAction() {
			super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/link.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp(
					"SYS_PRSNL.ADDRESS"));
		}

		public void actionPerformed(ActionEvent e) {
			// Editing is allowed only when the frame can modify and addresses are editable; a null
			// result means the dialog was cancelled and nothing is written.
			HashMap multiAddress = SysPersonnelAddressDialog.edit(
					EmployeeFrame.this, masterDataSet
							.getBigDecimal("EMPL_ID"),
					canModify && addressEditable, !addressManualEditingDisabled);
			if (multiAddress == null) {
				return;
			}

			// The masterLoading flag and disabled dataset events keep the frame's change listeners
			// from treating the returned addresses as user edits; both are reset in the finally
			// block even if a load fails.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);
			try {
				Variant variant = new Variant();
				Variant oldVariant = new Variant();
				boolean dataSetModified = false;
				// Keys with no matching master column are skipped, so the dialog may return more
				// fields than this frame shows.
				for (String fieldName : (Set<String>) multiAddress.keySet()) {
					if (masterDataSet.hasColumn(fieldName) == null) {
						continue;
					}
					// Each value is coerced to the column's own data type before comparing, so an
					// equal value of another Java type does not count as a change.
					variant.setAsObject(multiAddress.get(fieldName),
							masterDataSet.getColumn(fieldName).getDataType());
					masterDataSet.getVariant(fieldName, oldVariant);
					if (!variant.equals(oldVariant)) {
						dataSetModified = true;
						// loadValue writes the value without the normal edit path, so column
						// validators and change listeners are not fired for address fields.
						masterDataSet.loadValue(fieldName, variant);
					}
				}
				// Only when at least one field really differed is the row posted and merged;
				// merging makes the loaded values the row's original state, so the address update
				// does not leave the record marked as modified.
				if (dataSetModified) {
					masterDataSet.post();
					masterDataSet.mergeChanges(true);
				}
			} finally {
				masterLoading = false;
				masterDataSet.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * 员工照片 >> Open：新增图像
	 */
	private class OpenPortraitAction extends AbstractAction {
		private OpenPortraitAction() {
			super(DataModel.getDefault().getCaption("LOAD"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/load.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"LOAD"));
		}

		public void actionPerformed(ActionEvent e) {
			ExtensionFileFilter fileFilter = new ExtensionFileFilter(
					new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
							.getDefault().getCaption("FFD_IMG"));
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			if (fileChooser.showOpenDialog(EmployeeFrame.this) == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				try {
					InputStream in = new FileInputStream(file);
					// The buffer is sized from available(), and the picture is stored only if one
					// read filled it completely; an empty file or a short read leaves the current
					// portrait unchanged.
					int available = in.available();
					if (available > 0) {
						byte[] readBuff = new byte[available];
						int readed = in.read(readBuff);
						in.close();
						if (readed == readBuff.length) {
							portraitDataSet.setInputStream("PORTRAIT", new ByteArrayInputStream(readBuff));
						}
					}
				} catch (Exception ex) {
					// Any failure is rethrown unchecked with only the message kept.
					throw new RuntimeException(ex.getMessage());
				}
				// The row status is refreshed after the dialog is approved, whether or not a
				// picture was loaded.
				showRowStatus();
			}
		}
	}

	/**
	 * 员工照片 >> Save as...：另存照片
	 */
	private class SaveAsPortraitAction extends AbstractAction {
		private SaveAsPortraitAction() {
			super(DataModel.getDefault().getCaption("SAVE_AS"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/saveAs.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE_AS"));
		}

		public void actionPerformed(ActionEvent e) {
			ExtensionFileFilter fileFilter = new ExtensionFileFilter(
					new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
							.getDefault().getCaption("FFD_IMG"));
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			// Only the image filter is offered, though the bytes are written as stored, whatever
			// their actual format.
			fileChooser.setAcceptAllFileFilterUsed(false);
			if (fileChooser.showSaveDialog(EmployeeFrame.this) == JFileChooser.APPROVE_OPTION) {
				String fileName = fileChooser.getSelectedFile().getPath();
				File portraitFile = new File(fileName);
				FileOutputStream fos = null;
				try {
					if (!portraitFile.exists()) {
						portraitFile.createNewFile();
					}
					fos = new FileOutputStream(portraitFile);
					// The bytes are written without conversion; the chosen extension does not
					// change the content.
					byte[] portrait = portraitDataSet.getByteArray("PORTRAIT");
					fos.write(portrait, 0, portrait.length);
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e1) {
					}
				}
			}
		}
	}

	/**
	 * 工作经历  >> 新增
	 */
	private class WorkExpDetailNewAction extends AbstractAction {
		private WorkExpDetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!workExpDataSet.isOpen()) {
				return;
			}
			try {
				// The new row's LINE_NUM is one above the MAX_LINE_NUM value read from the new
				// row, e.g. a MAX_LINE_NUM of 3 gives line 4.
				workExpDataSet.insertRow(false);
				workExpDataSet.setBigDecimal("LINE_NUM", workExpDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			} catch (DataSetException be) {
				// Dataset errors go to the registered exception listeners with the table as the
				// source component; with no listeners they propagate.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(workExpDataSet,
									salChgTable, be));
				} else {
					throw be;
				}
			}
		}
	}
	/**
	 * 工作经历  >> 清空
	 */
	private class WorkExpDetailClearAction extends AbstractAction {
		private WorkExpDetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clear.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing is done when the dataset is closed, or when it has no rows and no new row is
			// being edited.
			if (!workExpDataSet.isOpen()
					|| (workExpDataSet.isEmpty() && !workExpDataSet
							.isEditingNewRow())) {
				return;
			}
			workExpDataSet.deleteAllRows();
		}
	}

	/**
	 * 工作经历  >> 删除选中行
	 */
	private class WorkExpDetailDeleteAction extends AbstractAction {
		private WorkExpDetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!workExpDataSet.isOpen()
					|| (workExpDataSet.isEmpty() && !workExpDataSet
							.isEditingNewRow())) {
				return;
			}
			// Table positions are turned into internal row ids first, because deleting a row
			// shifts the positions of the rows after it; deleting by internal id keeps each target
			// fixed.
			if (salChgTable.getSelectedRowCount() > 1) {
				int[] selectedRows = salChgTable.getSelectedRows();
				long[] selectedRowNums = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					workExpDataSet.goToRow(selectedRows[i]);
					selectedRowNums[i] = workExpDataSet.getInternalRow();
				}
				for (long visualRow : selectedRowNums) {
					workExpDataSet.goToInternalRow(visualRow);
					workExpDataSet.deleteRow();
				}
			} else {
				// With zero or one row selected, the current row of the dataset is deleted.
				workExpDataSet.deleteRow();
			}
		}
	}

	/**
	 * 薪酬管理  >> 新增
	 */
	private class SalChgDetailNewAction extends AbstractAction {
		private SalChgDetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!salChgDataSet.isOpen()) {
				return;
			}
			try {
				// The new row's LINE_NUM is one above MAX_LINE_NUM, e.g. 5 gives line 6.
				salChgDataSet.insertRow(false);
				salChgDataSet.setBigDecimal("LINE_NUM", salChgDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			} catch (DataSetException be) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(salChgDataSet,
									salChgDetailTable, be));
				} else {
					throw be;
				}
			}
		}
	}

	/**
	 * 薪酬管理  >> 清空
	 */
	private class SalChgDetailClearAction extends AbstractAction {
		private SalChgDetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clear.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!salChgDataSet.isOpen()
					|| (salChgDataSet.isEmpty() && !salChgDataSet
							.isEditingNewRow())) {
				return;
			}
			salChgDataSet.deleteAllRows();
		}
	}

	/**
	 * 薪酬管理  >> 删除选中行
	 */
	private class SalChgDetailDeleteAction extends AbstractAction {
		private SalChgDetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!salChgDataSet.isOpen()
					|| (salChgDataSet.isEmpty() && !salChgDataSet
							.isEditingNewRow())) {
				return;
			}
			// Positions are captured as internal row ids before any deletion so later deletions
			// still hit the selected rows.
			if (salChgDetailTable.getSelectedRowCount() > 1) {
				int[] selectedRows = salChgDetailTable.getSelectedRows();
				long[] selectedRowNums = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					salChgDataSet.goToRow(selectedRows[i]);
					selectedRowNums[i] = salChgDataSet.getInternalRow();
				}
				for (long visualRow : selectedRowNums) {
					salChgDataSet.goToInternalRow(visualRow);
					salChgDataSet.deleteRow();
				}
			} else {
				salChgDataSet.deleteRow();
			}
		}
	}
	/**
	 * 调入部门：选择部门并返回部门编码
	 */
	private class PosTfDetailDataSetToDeptNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the department picker; the first selected record's DEPT_CODE becomes the new
		 * value, and null means the selection was cancelled and the column keeps its value.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			DepartmentFrame dlg = new DepartmentFrame();
			RecordSet queryResult = dlg.select(EmployeeFrame.this, false, false);
			if (queryResult != null) {
				Variant var = new Variant(16);
				var.setString((String) queryResult.getRecord(0).getField(
						"DEPT_CODE").getString());
				return var;
			}
			return null;
		}
	}

	/**
	 * 调入部门：校验部门编码并带出部门 ID 与名称
	 */
	private class PosTfDetailDataSetToDeptNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty code clears the code and both the target department ID and name.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("TO_DEPT_ID");
				dataSet.setAssignedNull("TO_DEPT_NAME");
			} else {
				Department stub = (Department) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Department.class);
				VariantHolder vProperty = new VariantHolder();
				vProperty.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };
				VariantHolder theMessage = new VariantHolder();
				try {
					// The code is looked up on the server with the session's OWNER_ID; a false
					// result turns the server message into an exception.
					if (!stub.get(
							new Object[] {
									value.getString(),
									((BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID")) },
							vProperty, theMessage)) {
						throw new Exception((String) theMessage.value);
					} else {
						// Only the first record set and its first record are used to fill
						// TO_DEPT_ID and TO_DEPT_NAME.
						RecordSet recordSet = ((RecordSet[]) vProperty.value)[0];
						dataSet.setBigDecimal(
								"TO_DEPT_ID",
								recordSet.getRecord(0)
										.getField("DEPT_ID").getNumber());
						dataSet.setString("TO_DEPT_NAME", recordSet.getRecord(
								0).getField("DEPT_NAME").getString());
					}
				} catch (Exception e) {
					// Every lookup failure is reported as a data-aware error tied to this column
					// and deptNumField, which rejects the entered value.
					throw new DataAwareException(
							1004, e.getMessage(),
							column, deptNumField);
				}
			}
		}
	}

	/**
	 * 调出部门：选择部门并返回部门编码
	 */
	private class PosTfDetailDataSetFromDeptNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			DepartmentFrame dlg = new DepartmentFrame();
			RecordSet queryResult = dlg.select(EmployeeFrame.this, false, false);
			if (queryResult != null) {
				Variant var = new Variant(16);
				var.setString((String) queryResult.getRecord(0).getField(
						"DEPT_CODE").getString());
				return var;
			}
			return null;
		}
	}

	/**
	 * 调出部门：校验部门编码并带出部门 ID 与名称
	 */
	private class PosTfDetailDataSetFromDeptNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty code clears the code and both the source department ID and name.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("FROM_DEPT_ID");
				dataSet.setAssignedNull("FROM_DEPT_NAME");
			} else {
				Department stub = (Department) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Department.class);
				VariantHolder vProperty = new VariantHolder();
				vProperty.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };
				VariantHolder theMessage = new VariantHolder();
				try {
					// Same server lookup as for the target department, keyed by the entered code
					// and OWNER_ID.
					if (!stub.get(
							new Object[] {
									value.getString(),
									((BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID")) },
							vProperty, theMessage)) {
						throw new Exception((String) theMessage.value);
					} else {
						// The first record of the first record set fills FROM_DEPT_ID and
						// FROM_DEPT_NAME.
						RecordSet recordSet = ((RecordSet[]) vProperty.value)[0];
						dataSet.setBigDecimal(
								"FROM_DEPT_ID",
								recordSet.getRecord(0)
										.getField("DEPT_ID").getNumber());
						dataSet.setString("FROM_DEPT_NAME", recordSet.getRecord(
								0).getField("DEPT_NAME").getString());
					}
				} catch (Exception e) {
					// Any failure rejects the value with error 1004, tied to deptNumField as for
					// the target department.
					throw new DataAwareException(
							1004, e.getMessage(),
							column, deptNumField);
				}
			}
		}

	}

	/**
	 * 调动明细  >> 清空
	 */
	private class PosTfDetailClearAction extends AbstractAction {
		private PosTfDetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clear.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Clearing is skipped for a closed dataset, or an empty one with no new row in
			// progress.
			if (!posTfDataSet2.isOpen()
					|| (posTfDataSet2.isEmpty() && !posTfDataSet2
							.isEditingNewRow())) {
				return;
			}
			posTfDataSet2.deleteAllRows();
		}
	}

	/**
	 * 调动明细  >> 删除选中行
	 */
	private class PosTfDetailDeleteAction extends AbstractAction {
		private PosTfDetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!posTfDataSet2.isOpen()
					|| (posTfDataSet2.isEmpty() && !posTfDataSet2
							.isEditingNewRow())) {
				return;
			}
			// Selected table positions become internal row ids before deleting, because each
			// deletion shifts the later positions.
			if (famMemTable.getSelectedRowCount() > 1) {
				int[] selectedRows = famMemTable.getSelectedRows();
				long[] selectedRowNums = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					posTfDataSet2.goToRow(selectedRows[i]);
					selectedRowNums[i] = posTfDataSet2.getInternalRow();
				}
				for (long visualRow : selectedRowNums) {
					posTfDataSet2.goToInternalRow(visualRow);
					posTfDataSet2.deleteRow();
				}
			} else {
				posTfDataSet2.deleteRow();
			}
		}
	}

	/**
	 * 调动明细  >> 新增
	 */
	private class PosTfDetailNewAction extends AbstractAction {
		private PosTfDetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!posTfDataSet2.isOpen()) {
				return;
			}
			try {
				posTfDataSet2.insertRow(false);
				// LINE_NUM is set to MAX_LINE_NUM plus one, e.g. 2 gives line 3; errors go to the
				// exception listeners with the table as source, or propagate if none are
				// registered.
				posTfDataSet2.setBigDecimal("LINE_NUM", posTfDataSet2.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
			} catch (DataSetException be) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(posTfDataSet2,
									famMemTable, be));
				} else {
					throw be;
				}
			}
		}
	}

}
