package com.jalratro.crosslink.retail.document.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.AreaSelectDialog;
import com.jalratro.crosslink.retail.document.intf.Competitor;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ShopFrame extends MasterDetailFrame {
	// ~ Private Fields
	// =================================================================================================

	private JdbTable empTable;

	private JLabel captionLabel;

	private JLabel infoLabel;

	private StorageDataSet loadedSet1;

	private StorageDataSet empDataSet;

	private JdbComboBox shopTypeComboBox;

	private StorageDataSet cptrDataSet2;

	private JdbTable cptrTable;

	private Record cachedCptrRecord = null;

	// Discount rate carried over from the current row to a newly inserted employee row
	private BigDecimal minRtDiscRate = null;

	protected void prepareConditions() {
		// Attaches pickers to the listed condition fields; each one opens the matching selection
		// dialog and returns the chosen code or codes.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"PARN_SHOP_NUM", "PARN_OWNER_ID", "PARN_OWNER_CODE",
				"CMS_UNIT_NUM", "CTRL_UNIT_CODE", "DFLT_SV_WAREH_NUM",
				"MAN_NUM", "LM_CODE", "OPR_CODE", "DPS_ID","SHOP_AREA_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> val) {
						Object value = null;
						String attrName = item.name;

						// The owner scope for the owner-specific pickers comes from the session
						// environment.
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (attrName.equals("PARN_SHOP_NUM")
								|| attrName.equals("CMS_UNIT_NUM")
								|| attrName.equals("DFLT_SV_WAREH_NUM")) {
							String invClassCode = "SH";
							RecordSet rs = null;

							// The unit class passed to the owner unit picker depends on the
							// condition: "VE" for CMS_UNIT_NUM, "WH" for DFLT_SV_WAREH_NUM,
							// otherwise "SH".
							if (attrName.equals("CMS_UNIT_NUM"))
								invClassCode = "VE";
							else if (attrName.equals("DFLT_SV_WAREH_NUM"))
								invClassCode = "WH";

							if ((rs = SysOwnerUnitSelectDialog.select(
									ShopFrame.this, ownerId, invClassCode,
									null, true, true)) != null) {
								// A picker can return several rows: more than one becomes a String
								// array for a multi-value condition, exactly one becomes a single
								// String.
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"UNIT_NUM").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("UNIT_NUM").getString();
							}
						} else if (attrName.equals("PARN_OWNER_CODE")
								|| attrName.equals("CTRL_UNIT_CODE")) {
							RecordSet rs = null;
							if ((rs = SysUnitSelectDialog.select(
									ShopFrame.this, null, true, false)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"UNIT_CODE").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("UNIT_CODE").getString();
							}
						} else if (attrName.equals("MAN_NUM")) {
							RecordSet rs = null;
							if ((rs = SysOwnerPersonnelSelectDialog.select(
									ShopFrame.this, ownerId, "EM", null, true,
									false)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"PRSNL_NUM").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("PRSNL_NUM").getString();
							}
						} else if (attrName.equals("LM_CODE")) {
							RecordSet rs = null;
							if ((rs = SysPersonnelSelectDialog.select(
									ShopFrame.this, null, true, true)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"PRSNL_CODE").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("PRSNL_CODE").getString();
							}
						} else if (attrName.equals("OPR_CODE")) {
							RecordSet rs = null;
							if ((rs = SysOwnerPersonnelSelectDialog.select(
									ShopFrame.this, ownerId, "US", null, true,
									true)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"PRSNL_CODE").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("PRSNL_CODE").getString();
							}
						} else if (attrName.equals("SHOP_AREA_CODE")) {
							RecordSet rs = null;
							if ((rs = AreaSelectDialog.select(
									ShopFrame.this, "SHOP_AREA_CODE", false)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"AREA_CODE").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("AREA_CODE").getString();
							}
						} else if (attrName.equals("DPS_ID")) {
							RecordSet rs = null;
							if ((rs = (new DepartmentStoreFrame()).select(ShopFrame.this, null, true, true)) != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String codes[] = new String[count];
									for (int i = 0; i < count; ++i)
										codes[i] = rs.getRecord(i).getField(
												"DPS_ID").getString();
									value = codes;
								} else
									value = rs.getRecord(0)
											.getField("DPS_ID").getString();
							}
						}

						// A cancelled picker leaves value null; val is then untouched and false
						// tells the caller nothing was picked.
						if (value != null)
							val.value = value;

						return value != null ? true : false;
					}
				});
	}

	// ~ Classes
	// ========================================================================================

	private class ConnectionConfigureAction extends AbstractAction {
		// ~ Constructors
		// ===================================================================================

		/**
		 * Constructs a ConnectionConfigureAction.
		 */
		ConnectionConfigureAction() {
			super(MessageFormat.format(DataModel.getDefault().getPopUp(
					"CONFIGURER_OF"), DataModel.getDefault().getCaption(
					"CONNECTION")), null);

			// Icons are loaded only at run time, because the classpath resource may be absent in a
			// visual designer.
			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/desktop/resources/buttons/connect.png")));
			}

			putValue(
					SHORT_DESCRIPTION,
					MessageFormat.format(DataModel.getDefault().getPopUp(
							"CONFIGURER_OF"), DataModel.getDefault()
							.getCaption("CONNECTION")));
		}

		// ~ Methods
		// ==========================================================================================

		// ActionListener implementation:
		public void actionPerformed(ActionEvent e) {
			String gatewayName = masterDataSet.getString("EX_SYS_ID");
			BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

			// Runs only when the current shop row has an id and a non-empty external system id,
			// since the gateway is looked up by that id.
			if (shopId != null && gatewayName != null
					&& gatewayName.length() > 0) {
				try {
					HashMap argument = new HashMap();
					argument.put("EX_SYS_ID", gatewayName);
					argument.put("SHOP_ID", shopId);

					VariantHolder resultVar = new VariantHolder();

					// A false result is turned into an exception carrying the gateway's message,
					// so failures and thrown errors show the same error dialog.
					if (!ExSysGatewayFactory.getDevice(gatewayName)
							.connnectionSetup(argument, null, resultVar))
						throw new Exception((String) resultVar.value);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(ShopFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	// ConnectionConfigureAction

	private class ControlConfigureAction extends AbstractAction {
		// ~ Constructors
		// ===================================================================================

		/**
		 * Constructs a ControlConfigureAction.
		 */
		ControlConfigureAction() {
			super(MessageFormat.format(DataModel.getDefault().getPopUp(
					"CONFIGURER_OF"),
					DataModel.getDefault().getCaption("CONTROL_INFO")), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/config.png")));
			}

			putValue(
					SHORT_DESCRIPTION,
					MessageFormat.format(DataModel.getDefault().getPopUp(
							"CONFIGURER_OF"), DataModel.getDefault()
							.getCaption("CONTROL_INFO")));
		}

		// ~ Methods
		// ==========================================================================================

		// ActionListener implementation:
		public void actionPerformed(ActionEvent e) {
			String gatewayName = masterDataSet.getString("EX_SYS_ID");
			BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

			if (shopId != null && gatewayName != null
					&& gatewayName.length() > 0) {
				try {
					HashMap argument = new HashMap();
					argument.put("EX_SYS_ID", gatewayName);
					argument.put("SHOP_ID", shopId);

					VariantHolder resultVar = new VariantHolder();

					// Same contract as the connection setup: false means resultVar holds an error
					// message, which is shown in a dialog.
					if (!ExSysGatewayFactory.getDevice(gatewayName)
							.controlSetup(argument, null, resultVar))
						throw new Exception((String) resultVar.value);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(ShopFrame.this,
							ExceptionFormat.format(ex), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	// ControlConfigureAction

	private class CptrClearAction extends AbstractAction {
		CptrClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Skips a closed set, and an empty one unless a new row is still being edited, so
			// deleteAllRows has something to remove.
			if (!cptrDataSet2.isOpen()
					|| (cptrDataSet2.isEmpty() && !cptrDataSet2
							.isEditingNewRow()))
				return;
			cptrDataSet2.deleteAllRows();
		}
	}

	private class CptrDataSetCptrIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = new CompetitorFrame().select(
					ShopFrame.this, null, false);
			if (recordSet != null) {
				Variant value = new Variant(Variant.STRING);
				// The picker is opened in single-select mode, so only the first record is used;
				// cancelling returns null and leaves the cell unchanged.
				value.setString(recordSet.getRecord(0).getField("CPTR_ID").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class CptrDeleteAction extends AbstractAction {
		CptrDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!cptrDataSet2.isOpen()
					|| (cptrDataSet2.isEmpty() && !cptrDataSet2
							.isEditingNewRow()))
				return;

			if (cptrTable.getSelectedRowCount() > 1) {
				int[] srs = cptrTable.getSelectedRows();
				long[] irs = new long[srs.length];

				// Grid positions shift after each delete, so every selected row is first resolved
				// to its stable internal row id; deleting by position would remove the wrong rows.
				for (int i = 0; i < srs.length; ++i) {
					cptrDataSet2.goToRow(srs[i]);
					irs[i] = cptrDataSet2.getInternalRow();
				}

				// Deletes by the saved internal ids, which stay valid while other rows are
				// removed.
				for (long ir : irs) {
					cptrDataSet2.goToInternalRow(ir);
					cptrDataSet2.deleteRow();
				}
			} else
				cptrDataSet2.deleteRow();
		}
	}

	private class CptrNewAction extends AbstractAction {
		CptrNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!cptrDataSet2.isOpen())
				return;
			try {
				// A DataSetException goes to the registered exception listeners when there are
				// any, so it appears like other grid errors; otherwise it is rethrown.
				cptrDataSet2.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(cptrDataSet2, cptrTable, ex));
				} else
					throw ex;
			}
		}
	}

	private class DetailDataSetCptrIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant val) {
			// An empty entry is stored as null and the dependent CPTR_NAME is cleared with it.
			if (val.getString().length() == 0) {
				val.setNull(1);
				ds.setAssignedNull("CPTR_NAME");
			} else {
				// Reuses cachedCptrRecord only when its CPTR_NAME equals the typed value;
				// otherwise the competitor is fetched from the server by that value.
				if (cachedCptrRecord == null
						|| !cachedCptrRecord.getField("CPTR_NAME").getString()
								.equals(val.getString())) {
					Competitor intf = (Competitor) (new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(Competitor.class);
					VariantHolder resultVar = new VariantHolder();
					VariantHolder msgVar = new VariantHolder();

					resultVar.value = new TransientRecordSet();

					try {
						if (!intf.get((String) (val.toString()), resultVar,
								msgVar))
							throw new Exception((String) msgVar.value);

						// Takes only the first returned record, so the lookup must return at least
						// one row or getRecord(0) fails and is turned into the RuntimeException
						// below.
						cachedCptrRecord = ((RecordSet) resultVar.value)
								.getRecord(0);
					} catch (Exception e) {
						// Any lookup failure, including a false result with a message, surfaces as
						// a RuntimeException with no message, which rejects the edit.
						throw new RuntimeException();
					}
				}

				ds.setString("CPTR_NAME", cachedCptrRecord.getField("CPTR_NAME")
						.getString());
				// Clears the cache after each use, so the next validation fetches again unless
				// customEdit sets a fresh record first.
				cachedCptrRecord = null;
			}
		}
	}

	protected class EmpBatchAction extends AbstractAction {
		public EmpBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Ignored while the background worker is busy.
			if (!worker.isIdle())
				return;
			// Uses the table's bound data set if it has one, falling back to empDataSet, only to
			// check that it is open.
			DataSet ds = empTable.getDataSet();
			if (ds == null) {
				ds = empDataSet;
			}
			if (!ds.isOpen())
				return;
			// Moves to the last employee row before the batch add runs.
			empDataSet.last();
			try {
				empDtlBatch();
			} catch (DataSetException ex) {
				// Batch errors are reported against detailDataSet and detailTable, not the
				// employee grid.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
				} else
					throw ex;
			}
		}
	}

	private class EmpClearAction extends AbstractAction {
		EmpClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Same guard as the competitor clear: a closed set, or an empty one with no pending
			// new row, is left as it is.
			if (!empDataSet.isOpen()
					|| (empDataSet.isEmpty() && !empDataSet.isEditingNewRow()))
				return;
			empDataSet.deleteAllRows();
		}
	}

	private class EmpDeleteAction extends AbstractAction {
		EmpDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!empDataSet.isOpen()
					|| (empDataSet.isEmpty() && !empDataSet.isEditingNewRow()))
				return;

			if (empTable.getSelectedRowCount() > 1) {
				int[] srs = empTable.getSelectedRows();
				long[] irs = new long[srs.length];

				// Same two-pass delete as for competitors: collect internal row ids first, then
				// delete, because visible row indexes change after each delete.
				for (int i = 0; i < srs.length; ++i) {
					empDataSet.goToRow(srs[i]);
					irs[i] = empDataSet.getInternalRow();
				}

				for (long ir : irs) {
					empDataSet.goToInternalRow(ir);
					empDataSet.deleteRow();
				}
			} else
				empDataSet.deleteRow();
		}
	}

	/**
	 * Carries MIN_RT_DISC_RATE forward through minRtDiscRate; inserting() must fire before
	 * inserted() for the value to be current.
	 */
	private class EmpDtlDataSetEditListener extends EditAdapter {
		/**
		 * Copies the rate captured in inserting() into the fresh row, so each new employee row
		 * inherits the previous row's minimum discount rate.
		 */
		public void inserted(DataSet ds) {
			ds.setBigDecimal("MIN_RT_DISC_RATE", minRtDiscRate);
		}

		/**
		 * Runs before the insert moves the cursor, so it reads the row the user is leaving; a null
		 * rate there becomes null in the new row.
		 */
		public void inserting(DataSet ds) throws Exception {
			minRtDiscRate = ds.isNull("MIN_RT_DISC_RATE") ? null : ds
					.getBigDecimal("MIN_RT_DISC_RATE");
		}
	}

}
