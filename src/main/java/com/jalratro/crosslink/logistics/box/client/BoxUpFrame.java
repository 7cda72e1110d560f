/*
 * Drives the box-up screen. Options entered at the top (warehouse, location, box kind, related
 * document, picker, box code) live in optionsDataSet. Scanned products pile up as lines in
 * detailDataSet, and their unique ids go into uidDataSet. saveBox copies the options into the
 * one-row masterDataSet and sends header, lines and UIDs as delta record sets to the remote
 * BoxNote service. On open, a background worker runs prepareData and checkPrivileges; prepared
 * then fills the lookup sets and reset starts a blank note. In regular mode scans add to QTY
 * within the related document's task quantities, while in validation mode a box code loads a
 * stored box whose expected lines the counted VALD_QTY must match before packing. The shared
 * loading flag lets the code change the data sets without the edit and column listeners reacting,
 * and the single worker field carries each remote call with a hook for its follow-up.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.crosslink.logistics.box.intf.BoxUp;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;

/**
 * An internal frame: closing goes through fireInternalFrameEvent and the internal frame listener
 * that the constructor adds, not through a window listener.
 */
public class BoxUpFrame extends FunctionFrame {
	
	protected JLabel uidEnabledLabel;
	
	/**
	 * Edits UID_ENABLED through its description column UID_ENABLED_DESC, whose pick list writes
	 * the code back. Changing it fires the UID listener, which switches entry modes and clears
	 * collected UIDs.
	 */
	protected JdbComboBox uidEnabledCombo;
	
	protected JPanel basicInfoPanel;
	
	protected JPanel detailFooterPaddingPanel;
	
	protected JPanel optionsPaddingPanel;
	
	/** @serial 纸箱身DataSet */
	protected TdDataSet detailTdDataSet;
	
	/**
	 * Code list loaded from the BOOLEAN system codes in prepared. It backs the pick lists that
	 * show the UID_ENABLED, EFFECTIVE and CANCELLED codes as descriptions.
	 */
	protected StorageDataSet booleanDataSet;
	
	/**
	 * BXN_PROG codes and descriptions. Besides the PROGRESS_DESC pick list, the box code check
	 * locates a note's PROGRESS here to name it in the confirmation prompt.
	 */
	protected StorageDataSet progressDataSet;
	
	/**
	 * Related document types, already reduced in prepared to those that fit boxReason, so the
	 * REL_DOC_TYPE_DESC combo offers only matching types.
	 */
	protected StorageDataSet docTypeDataSet;
	
	/**
	 * BOX_RSN code list behind the BOX_RSN_DESC pick lists of both the options row and the master
	 * row.
	 */
	protected StorageDataSet boxRsnDataSet;
	
	/**
	 * BOX_KIND code list. The kind combo picks a description here and writes the matching code
	 * into BOX_KIND of the options row.
	 */
	protected StorageDataSet boxKindDataSet;
	
	/**
	 * Colors keyed by COLOR_ID. The detail COLOR_CODE and COLOR_NAME columns are pick-list lookups
	 * into it through the line's COLOR_ID.
	 */
	protected StorageDataSet colorDataSet;
	
	/**
	 * Specs keyed by SPEC_ID. The detail SPEC_CODE, SPEC_NUM and SPEC_NAME columns are looked up
	 * from it through the line's SPEC_ID.
	 */
	protected StorageDataSet specDataSet;
	
	/**
	 * Box standards from the BoxStandard service, plus one row with a null BOX_STD_ID that
	 * prepared adds so the combo can go back to no standard.
	 */
	protected StorageDataSet boxStdDataSet;
	
	/**
	 * Header of the note being built or loaded. reset leaves one new row in it, and saveBox fills
	 * that row from optionsDataSet just before sending. Its BXN_NUM stays empty until the server
	 * returns a key.
	 */
	protected StorageDataSet masterDataSet;
	
	/** @serial 纸箱身DataSet */
	protected StorageDataSet detailDataSet;
	
	/** @serial 选项DataSet */
	protected StorageDataSet optionsDataSet;
	
	/**
	 * EDITION codes loaded in prepared. They feed the EDITION_DESC pick list of the detail lines.
	 */
	protected StorageDataSet editionDataSet;
	
	/**
	 * Scanner entry. The constructor installs its quantity loader, the input listener that turns
	 * scanned records into detail lines, and the UID validator and register that both work on
	 * uidDataSet.
	 */
	protected ProductInputPanel productInputPanel;
	
	/**
	 * Switches the detail table between the plain detailDataSet and detailTdDataSet, which spreads
	 * spec numbers out into columns.
	 */
	protected JCheckBox detailSpreadedCheck;
	
	/**
	 * Shows or hides the TASK_QTY column. prepared ticks it on open.
	 */
	protected JCheckBox showTaskQtyCheck;

	/**
	 * Bound to TTL_QTY of detailDataSet, or of masterDataSet in validation mode. showStatus also
	 * writes its text directly, as the integer part of the matching TTL_QTY.
	 */
	protected JdbLabel ttlQtyLabel;
	
	protected JPanel ttlQtyPanel;
	
	/**
	 * Shows TTL_TASK_QTY, the sum aggregate of TASK_QTY over the lines.
	 */
	protected JdbLabel ttlTaskQtyLabel;
	
	protected JLabel ttlTaskQtyPromptLabel;
	
	/**
	 * Shows TTL_VALD_QTY. showStatus rewrites its text only while validation mode is on, and the
	 * mode listener shows it only in that mode.
	 */
	protected JdbLabel ttlValdQtyLabel;
	
	protected JPanel ttlValdQtyPanel;
	
	protected JPanel masterPanel;
	
	protected JButton detailClearButton;
	
	protected JButton detailDeleteButton;
	
	/**
	 * Its data set changes at run time between detailDataSet and detailTdDataSet. Actions that act
	 * on what the user sees therefore go through detailTable.getDataSet() rather than a fixed set.
	 */
	protected JdbTable detailTable;// 流水Table
	
	protected TableScrollPane detailTablePane;
	
	protected JToolBar detailToolBar;// 流水Talbe工具栏
	
	protected JPanel detailPanel;// 流水Talbe所在面板
	
	protected JPanel optionsPanel;
	
	protected JPanel mainPanel;
	
	protected JButton resumeButton;
	
	protected JButton suspendButton;
	
	protected JButton deleteButton;
	
	protected JButton adjustButton;
	
	protected JButton resetButton;
	
	protected JButton showDetailButton;
	
	protected JButton boxUpButton;// 装箱按钮
	
	protected JButton saveButton;
	
	protected JButton closeButton;
	
	protected JButton rePrintButton;
	
	protected JButton reprintLastButton;
	
	/** @serial 常规模式单选钮 */
	protected JRadioButton regularRadio;
	
	/**
	 * Keeps the regular and validation radios exclusive. Both radios carry a
	 * ModeRadioItemListener, and prepared selects one of them from defaultMode.
	 */
	protected ButtonGroup modelGroup;
	
	/** @serial 验证模式单选钮 */
	protected JRadioButton validationRadio;
	
	protected JPanel mainToolBarPaddingPanel;
	
	/** @serial 打印开关复选框 */
	protected JCheckBox printSwitchCheck;
	
	/**
	 * Text set by showStatus from detailDataSet.getRowCount(). The label is not bound to a data
	 * set.
	 */
	protected JLabel rowCountLabel;
	
	protected JLabel rowCountPromptLabel;
	
	protected JPanel detailFooterPanel;
	
	protected JPanel progressPanel; // 模态线程等待面板
	
	protected JPanel footerPanel;
	
	protected JToolBar mainToolBar;// 主工具栏
	
	protected JdbTextField warehNameField;
	
	protected JLabel warehNameLabel;
	
	protected JdbButton warehNumButton;
	
	/** @serial 仓库编号文本框 */
	protected JdbTextField warehNumField;
	
	protected JPanel warehNumPanel;
	
	protected JLabel warehNumLabel;
	
	protected JPanel extraPanel;
	
	protected JPanel weightPanel;
	
	protected JPanel volumePanel;

	protected JdbLabel wgtSumLabel;

	protected JdbLabel volSumLabel;
	
	protected JCheckBox weightCheck;
	
	protected JCheckBox volumeCheck;
	
	protected JLabel uidRowCountLabel;
	
	protected JLabel uidRowCountPromptLabel;
	
	protected JPanel uidFooterRightPanel;
	
	protected JPanel uidFooterPanel;
	
	protected JdbTable uidTable;
	
	protected TableScrollPane uidTablePane;
	
	protected JButton uidClearButton;
	
	protected JButton uidRemoveButton;
	
	protected JToolBar uidToolBar;
	
	protected JPanel uidPanel;
	
	/**
	 * One row per scanned unique id, with the PROD_ID of its product. User inserts and updates are
	 * switched off, so rows arrive through the product input panel's UID register. When a row is
	 * deleted, the UID edit listener lowers the matching line's QTY by one unless loading is set.
	 */
	protected StorageDataSet uidDataSet;
	
	/**
	 * Holds two tabs: detail lines and UIDs. The UID_ENABLED listener enables or disables the UID
	 * tab.
	 */
	protected JTabbedPane detailPane;
	
	protected JdbButton locNumButton;
	
	/** @serial 库位编号文本框 */
	protected JdbTextField locNumField;
	
	protected JPanel locNumPanel;
	
	protected JLabel locNumLabel;
	
	/** @serial 纸箱类型下拉列表框 */
	protected JdbComboBox boxKindCombo;
	
	protected JLabel boxKindLabel;
	
	protected JLabel relDocTypeLabel;
	
	/**
	 * Edits REL_DOC_TYPE through REL_DOC_TYPE_DESC. The REL_DOC_NUM validate moves focus here when
	 * the type is still empty.
	 */
	protected JdbComboBox relDocTypeCombo;
	
	/** @serial 关联单据号文本框 */
	protected JdbTextField relDocNumField;
	
	protected JLabel relDocNumLabel;// 关联单号
	
	/**
	 * Opens the custom edit dialog registered on REL_DOC_NUM, which lists documents of the chosen
	 * type for the owner unit.
	 */
	protected JdbButton relDocNumButton;
	
	protected JPanel relDocNumPanel;
	
	/**
	 * SAT_NUM is free text. showStatus enables it only for box kinds AA and BA while no lines
	 * exist, and saveBox resolves it through SatHelper to check the lines.
	 */
	protected JdbTextField satNumField;
	
	protected JLabel satNumLabel;
	
	private JLabel pckrNameLabel;
	
	/**
	 * Read-only. The picker number listener fills PCKR_NAME from the personnel record it finds.
	 */
	private JdbTextField pckrNameField;
	
	private JdbButton pckrNumButton;
	
	private JdbTextField pckrNumField;
	
	private JPanel boxNumPanel;
	
	private JLabel pckrNumLabel;
	
	/** @serial 箱号文本框 */
	protected JdbTextField boxCodeField;
	
	protected JLabel boxCodeLabel;
	
	protected JPanel remarksPanel;
	
	protected JdbTextField remarksField;
	
	protected JLabel cpdUnitCodeLabel;
	
	protected JdbTextField cpdUnitCodeField;
	
	protected JLabel cpdUnitNameLabel;
	
	protected JdbTextField cpdUnitNameField;
	
	protected JLabel cpdWarehCodeLabel;
	
	protected JdbTextField cpdWarehCodeField;
	
	protected JLabel cpdWarehNameLabel;
	
	protected JdbTextField cpdWarehNameField;
	
	protected JLabel boxStdLabel;
	
	protected JdbComboBox boxStdCombo;
	
	/**
	 * Frame-specific messages are read from the Res bundle in this class's package, e.g. the
	 * prompts keyed MSG_EXIT_PROMPT_WHEN_SCANNING and MSG_BOX_VALIDATION_FAILED.
	 */
	protected static ResourceBundle res = ResourceBundle
			.getBundle(BoxUpFrame.class.getPackage().getName() + ".Res");
	
	/**
	 * Built in prepareData when BOX_UP_BOX_NOTE_REPORT_ACTION splits into exactly two parts on
	 * ':'. While it is null, print() builds a Report from a file name itself.
	 */
	protected ActionListener billPrintAction = null;
	
	/**
	 * Object[] {unit id, note number} of the last note saved, packed or picked for loading.
	 * Reprint-last reloads it, and showStatus enables that action only while it is set.
	 */
	protected Object lastKey = null;
	
	/**
	 * Hand-over from the warehouse selection dialog to the WAREH_NUM validate, which reuses it
	 * when the numbers match instead of calling the server. The validate clears it after use.
	 */
	protected Record warehRecord = null;
	
	/**
	 * Hand-over for LOC_NUM. Either the location dialog or the warehouse listener's
	 * default-location lookup sets it, and the LOC_NUM validate consumes and clears it.
	 */
	protected Record locRecord = null;
	
	protected Record satRecord = null;
	
	/** @serial 关联单据 RecordSet */
	protected RecordSet relDocRs = null;
	
	/** @serial 纸箱身验证 RecordSet */
	protected RecordSet boxDtlVldRs;

	/**
	 * Deletes the selected lines from whichever data set the detail table is currently showing,
	 * plain or spread.
	 */
	protected class DetailDeleteAction extends AbstractAction {
		public DetailDeleteAction() {
			// Caption and tooltip come from DataModel captions. The icon is loaded only outside
			// design time, when Beans.isDesignTime is false.
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(
					Action.SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet set = detailTable.getDataSet();

			// When the table has no data set bound, the plain detail set is used.
			if (set == null) {
				set = detailDataSet;
			}

			if (detailTable.getSelectedRowCount() > 1) {
				// Row positions shift as rows are deleted, so the internal row ids are collected
				// first. Deleting visible rows 2 and 4 by position would remove row 2 and then the
				// row that used to be 5.
				int[] selectedRows = detailTable.getSelectedRows();
				long[] rows = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++) {
					set.goToRow(selectedRows[i]);

					rows[i] = set.getInternalRow();
				}

				for (long row : rows) {
					set.goToInternalRow(row);
					set.deleteRow();
				}
			} else {
				// With one or no row selected, the current row is deleted.
				set.deleteRow();
			}
		}
	}

	/**
	 * Fires on each state change of either radio. A switch deselects one radio and selects the
	 * other, so this body, including reset, runs twice per switch.
	 */
	private class ModeRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Validation totals are visible only while validation mode is selected.
			ttlValdQtyLabel.setVisible(validationRadio.isSelected());
			ttlValdQtyPanel.setVisible(validationRadio.isSelected());
			// TASK_QTY visibility is set to 0 in validation mode and to 1 otherwise.
			// showTaskQtyCheck can change it again later.
			detailDataSet.getColumn("TASK_QTY").setVisible(
					validationRadio.isSelected() ? 0 : 1);
			// Validation scans go into VALD_QTY, so QTY is made read-only while validation mode is
			// on.
			detailDataSet.getColumn("QTY").setEditable(
					!validationRadio.isSelected());
			// In validation mode the target total is the loaded box's TTL_QTY on the master row
			// rather than the sum over the lines.
			ttlQtyLabel.setDataSet(validationRadio.isSelected() ? masterDataSet
					: detailDataSet);

			// Switching modes discards the note in progress and refocuses scanning or the box
			// code.
			reset();
		}
	}

	/**
	 * Resolves a typed location number to LOC_ID within the warehouse held in the options row.
	 */
	private class OptionsDataSetLocNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty number becomes an assigned null and clears LOC_ID. validateMaster then
			// rejects the post when the warehouse adopts locations.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("LOC_ID");
			} else {
				// locRecord may already hold the row for this number, set by the selection dialog
				// or by the warehouse listener's default location. The Location service is asked
				// only when it is absent or belongs to another number.
				if (locRecord == null
						|| !locRecord.getField("LOC_NUM").getString()
								.equals(newValue.getString())) {
					Location locationStub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(Location.class);
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!locationStub.get(
								optionsDataSet.getBigDecimal("WAREH_ID"),
								newValue.getString(), recordSetHolder, messageHolder)) {
							// The service reports failure through its boolean result and the
							// message holder. The throw carries that message into the
							// DataAwareException below.
							throw new Exception((String) messageHolder.value);
						}

						locRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
					} catch (Exception e) {
						// DataAwareException carries the column and the component to focus, so the
						// error is shown against locNumField.
						throw new DataAwareException(1004,
								e.getMessage(), column, locNumField);
					}
				}

				// The record serves one validation only. The finally clears it even if setting
				// LOC_ID fails, so the next value is looked up afresh.
				try {
					dataSet.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID")
							.getNumber());
				} finally {
					locRecord = null;
				}
			}
		}
	}

	/**
	 * Opens LocationSelectDialog for the options row's warehouse and returns the chosen LOC_NUM as
	 * the new column value. A null return leaves the column unchanged.
	 */
	private class OptionsDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = LocationSelectDialog.select(BoxUpFrame.this,
					dataSet.getBigDecimal("WAREH_ID"), null, false, false);

			if (recordSet != null) {
				// Keeping the chosen record lets the LOC_NUM validate skip the remote lookup for
				// the same number.
				locRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());

				return result;
			}

			return null;
		}
	}

	/**
	 * Reacts to a changed BOX_KIND: it attaches the TdDataSet where the kind needs it and discards
	 * lines entered under the old kind.
	 */
	private class OptionsDataSetBoxKindColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Kinds AA and BA need detailTdDataSet bound even with the spread view off, because
			// saveBox reads SPEC_GRP_ID through it. The spread checkbox listener keeps it bound
			// for these kinds as well.
			if (detailTdDataSet.getDataSet() == null
					&& (optionsDataSet.getString("BOX_KIND").equals("AA") || optionsDataSet
							.getString("BOX_KIND").equals("BA"))) {
				detailTdDataSet.setDataSet(detailDataSet);
			}

			// loadBox sets BOX_KIND with loading on, so a loaded note keeps its master product
			// fields.
			if (loading) {
				return;
			}

			// Setting loading keeps the detail and UID edit listeners from reacting to each
			// deleted row, so UIDs are not removed or lines lowered one at a time.
			loading = true;

			try {
				// validateProduct fixes product class, color and edition on the master from the
				// first accepted product of an AA or BA box. Clearing them lets the next first
				// line set them again.
				masterDataSet.setAssignedNull("PROD_CLS_ID");
				masterDataSet.setAssignedNull("COLOR_ID");
				masterDataSet.setAssignedNull("EDITION");

				detailDataSet.deleteAllRows();
				uidDataSet.deleteAllRows();
			} finally {
				loading = false;
			}

			// The deletes ran with listeners silenced, so buttons and totals are refreshed once
			// here.
			showStatus();
		}
	}

	/**
	 * Resolves a typed picker number to PCKR_ID and PCKR_NAME among the personnel of the owner
	 * unit in UNIT_ID.
	 */
	private class OptionDataSetPckrNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Empty input clears the picker id and name. saveBox then writes the session OWNER_ID
			// into PCKR_ID instead.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("PCKR_ID");
				dataSet.setAssignedNull("PCKR_NAME");
			} else {
				// boxRecord holds the person chosen in the dialog. SysPersonnelHelper is called
				// only when that record is missing or carries another number.
				if (boxRecord == null
						|| !boxRecord.getField("PRSNL_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysPersonnelHelper
								.get(dataSet.getBigDecimal("UNIT_ID"),
										newValue.toString(), "EM", true, BoxUpFrame.this,
										recordSetHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						boxRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						// The typed value is replaced by PRSNL_NUM from the found record, so the
						// column holds the number as the lookup returns it.
						newValue.setString(boxRecord.getField("PRSNL_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, pckrNumField);
					}
				}

				// Id and full name go into the options row. saveBox later copies them to the
				// master when a picker number is set.
				dataSet.setBigDecimal("PCKR_ID",
						boxRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("PCKR_NAME",
						boxRecord.getField("FULL_NAME").getString());
				// Cleared so a later edit of the number does not reuse this person.
				boxRecord = null;
			}
		}
	}

	/**
	 * Opens the personnel dialog for the owner unit and returns the chosen number. The record is
	 * kept in boxRecord for the validate above.
	 */
	private class OptionDataSetPckrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
					BoxUpFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM", null, false,
					true);

			if (recordSet != null) {
				boxRecord = recordSet.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(boxRecord.getField("PRSNL_NUM").getString());

				return result;
			}

			return null;
		}
	}
	
	/**
	 * Product record passed from the scan listener or the spread key listener to the PROD_CODE
	 * column listener, which uses it instead of a second lookup and then clears it. While it is
	 * set, the PROD_CLS_CODE listener returns early.
	 */
	protected Record prodRecord = null; // 当前已选择的产品资料信息

	/**
	 * Runs when the key columns of a spread row change. It turns class code, color code, spec
	 * number and edition into a product code for the underlying line.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			// Without a class code or spec number no product can be named. PROD_CODE is nulled
			// instead, and its listener clears the product columns.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();

				recordSetHolder.value = new TransientRecordSet();

				VariantHolder messageHolder = new VariantHolder();

				try {
					// The spec number is passed with a '#' in front, e.g. spec number 03 becomes
					// "#03", as the third part of the four-part key given to
					// ProductHelper.getByNumber.
					if (!ProductHelper.getByNumber(new Object[] {
							row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
							"#" + row.getString("SPEC_NUM"), row.getString("EDITION") },
							false, null, recordSetHolder, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
					// Setting PROD_CODE next fires the PROD_CODE listener, which finds prodRecord
					// already matching and fills the rest of the row from it.
					prodRecord = ((RecordSet) recordSetHolder.value).getRecord(0);

					tdDataSet.getDataSet().setString("PROD_CODE",
							prodRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					// Lookup failures come back out as a DataSetException carrying the service
					// message.
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Product class record reused by the PROD_CLS_CODE listener when the same code is validated
	 * again. It is cleared after each use.
	 */
	protected Record prodClsRecord = null;

	/** @serial 因货品扫描检索而得到的单据体记录 */
	protected Record srcDtlRecord = null;

	/**
	 * Runs one remote task: callers set a Worker and usually a Hook, then start. Every hook in
	 * this class first sets the hook back to null, so a later start that sets no hook does not
	 * rerun the old follow-up.
	 */
	protected VisibleWireWorker worker = new VisibleWireWorker();
	
	/**
	 * Shared condition tree. loadBox and the related document dialog each clear and rebuild it
	 * before opening a selection dialog.
	 */
	protected ConditionTree filterTree = new ConditionTree();
	
	/**
	 * Set around code that changes the data sets itself. The edit and column listeners return
	 * early while it is set, and each place that sets it resets it in a finally.
	 */
	protected boolean loading = false;

	/**
	 * Toggles the spread view of the detail table.
	 */
	private class DetailSpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			try {
				// A row still being edited is posted first. If the post fails validation, the
				// checkbox is flipped back and the error goes to the registered exception
				// listeners, or is rethrown when there are none.
				detailTable.getDataSet().post();
			} catch (DataSetException e1) {
				detailSpreadedCheck.setSelected(!detailSpreadedCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, e1));
					return;
				}
				throw e1;
			}

			if (detailSpreadedCheck.isSelected()) {
				// Checked: the TdDataSet wraps detailDataSet and the table shows it.
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
			} else {
				// Unchecked: the TdDataSet is detached, except for box kinds AA and BA, for which
				// saveBox still reads it.
				if (!optionsDataSet.getString("BOX_KIND").equals("AA")
						&& !optionsDataSet.getString("BOX_KIND").equals("BA")) {
					detailTdDataSet.setDataSet(null);
				}
				detailTable.setDataSet(detailDataSet);
			}

			// Going to the current row again lines the newly bound view up with the cursor.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

			showStatus();
		}
	}
	
	/** @serial 纸箱装箱原因 */
	protected String boxReason;

	/**
	 * Pack the Bill
	 */
	protected void packBox() {
		// Packs a note that is already stored. The worker builds the key from the master row's
		// UNIT_ID and BXN_NUM when it runs.
		worker.setWorker(
		  new WireWorker.Worker() {
			  public Object work() throws Throwable {
				  BoxNote bill =
					  (new RMIProxy(Consumer.getDefaultConsumer().
											  getSession())).newStub(BoxNote.class);

				  VariantHolder msgHolder = new VariantHolder();
				  Object[] docId = new Object[] {
					  masterDataSet.getBigDecimal("UNIT_ID"),
					  masterDataSet.getString("BXN_NUM")};

				  // A note at progress PG is confirmed first. A false return stops the task with
				  // the server's message.
				  if(masterDataSet.getString("PROGRESS").equals("PG") &&
					 !bill.confirm(docId, null, msgHolder)) {
					  throw new Exception((String)msgHolder.value);
				  }

				  // Only reason L also calls pack, after the confirm step when that ran.
				  if(boxReason.equals("L") && !bill.pack(docId, null, msgHolder)) {
					  throw new Exception((String)msgHolder.value);
				  }
				  // Remembered so that reprint-last can reload this note.
				  lastKey = docId;
				  return null;
			  }
		  }
		);

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				worker.setHook(null);

				// After packing, each line's QTY is taken off the task quantity for the same
				// product in relDocRs. A following box for the same document then sees what
				// remains: task 10 with 4 packed leaves 6. Products not in relDocRs are skipped.
				if(relDocRs != null) {
					detailDataSet.first();
					while(detailDataSet.inBounds()) {
						int idx = relDocRs.locate(0, "PROD_ID",
							detailDataSet.getBigDecimal("PROD_ID"), 0);
						if(idx >= 0) {
							relDocRs.getRecord(idx).getField("QTY").setNumber(
							  relDocRs.getRecord(idx).getField("QTY").getNumber()
							  .subtract(
								  detailDataSet.getBigDecimal("QTY")
							  ));
						}
						detailDataSet.next();
					}
				}

				// Printing follows the print switch in the toolbar.
				if(printSwitchCheck.isSelected()) {
					print();
				}

				reset();
			}
		});
		worker.start();
	}

	/**
	 * Load the Bill
	 */
	protected void loadBox(final Action action) {
		// Reprint-last reuses lastKey without asking. The other actions build a filter from the
		// options and let the user pick a note.
		if(action != reprintLastAction) {
			/** select order satisfy the condition */
			filterTree.clear();
			// The filter ANDs owner and warehouse with whichever optional options are set. An
			// empty option adds no condition, so an empty REL_DOC_NUM lists notes for any document
			// number.
			filterTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node0 = new ConditionLeafNode("UNIT_ID",
				1, "=");
			node0.setNumber((BigDecimal) Consumer.getDefaultConsumer().
				getEnv("OWNER_ID"));
			filterTree.addChildLast(filterTree.getRoot(), node0);

			ConditionLeafNode node1 = new ConditionLeafNode("WAREH_ID",
				1, "=");
			node1.setNumber(optionsDataSet.getBigDecimal("WAREH_ID"));
			filterTree.addChildLast(filterTree.getRoot(), node1);

			if(optionsDataSet.getString("BOX_RSN").length() > 0) {
				ConditionLeafNode node1a = new ConditionLeafNode("BOX_RSN",
									22, "=");
				node1a.setString(optionsDataSet.getString("BOX_RSN"));
				filterTree.addChildLast(filterTree.getRoot(), node1a);
			}

			if(optionsDataSet.getString("BOX_KIND").length() > 0) {
				ConditionLeafNode node1b = new ConditionLeafNode("BOX_KIND",
									22, "=");
				node1b.setString(optionsDataSet.getString("BOX_KIND"));
				filterTree.addChildLast(filterTree.getRoot(), node1b);
			}

			if(!optionsDataSet.isNull("LOC_ID")) {
				ConditionLeafNode node2 = new ConditionLeafNode("LOC_ID",
					1, "=");
				node2.setNumber(optionsDataSet.getBigDecimal("LOC_ID"));
				filterTree.addChildLast(filterTree.getRoot(), node2);
			}

			if(optionsDataSet.getString("REL_DOC_TYPE").length() > 0) {
				ConditionLeafNode node2a = new ConditionLeafNode("REL_DOC_TYPE",
									22, "=");
				node2a.setString(optionsDataSet.getString("REL_DOC_TYPE"));
				filterTree.addChildLast(filterTree.getRoot(), node2a);
			}

			if(optionsDataSet.getString("REL_DOC_NUM").length() > 0) {
				ConditionLeafNode node2b = new ConditionLeafNode("REL_DOC_NUM",
									22, "=");
				node2b.setString(optionsDataSet.getString("REL_DOC_NUM"));
				filterTree.addChildLast(filterTree.getRoot(), node2b);
			}

			// Cancelled notes are excluded by matching CANCELLED to "F".
			ConditionLeafNode node3 = new ConditionLeafNode("CANCELLED",
				22, "=");
			node3.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), node3);

			// Adjust lists notes at progress CN and resume lists those at PG. Reprint adds no
			// progress condition.
			if(action == adjustAction) {
				ConditionLeafNode node4 = new ConditionLeafNode("PROGRESS",
					22, "=");
				node4.setString("CN");
				filterTree.addChildLast(filterTree.getRoot(), node4);
			} else if(action == resumeAction) {
				ConditionLeafNode node4 = new ConditionLeafNode("PROGRESS",
					22, "=");
				node4.setString("PG");
				filterTree.addChildLast(filterTree.getRoot(), node4);
			}

			// return the key of single
			RecordSet sRs;
			// A null result means the selection dialog was cancelled.
			if((sRs = DocHelper.select(BoxUpFrame.this, "BXN",
					 filterTree, false, true)) == null) {
				return;
			}

			// The key is the selected note's unit id and note number, the same pair that saveBox
			// and packBox use.
			lastKey = new Object[] {
				sRs.getRecord(0).getField("UNIT_ID").getNumber(),
				sRs.getRecord(0).getField("BXN_NUM").getString()
			  };
		}

		// Reprint-last with nothing saved yet stops here. showStatus also disables that action
		// while lastKey is null.
		if(lastKey == null) {
			return;
		}

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				VariantHolder resultHolder = new VariantHolder();
				// BoxNote.get fills four record sets. The hook reads the first as header, the
				// second as lines and the fourth as UIDs.
				resultHolder.value = new TransientRecordSet[] {
										   new TransientRecordSet(),
										   new TransientRecordSet(),
										   new TransientRecordSet(),
										   new TransientRecordSet()
									   };
				VariantHolder msgHolder = new VariantHolder();
				BoxNote bill =
					(new RMIProxy(Consumer.getDefaultConsumer().
											getSession())).newStub(BoxNote.class);
				if(!bill.get(lastKey, resultHolder, msgHolder)) {
					throw new RemoteException((String)msgHolder.value);
				}

				// Adjust also calls redo with the same key and holder once get has succeeded.
				if(action == adjustAction) {
					if(!bill.redo(lastKey, resultHolder, msgHolder)) {
					   throw new RemoteException((String)msgHolder.value);
					}
				}
				return resultHolder.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				worker.setHook(null);
				RecordSet[] grs = (RecordSet[]) result;
				RecordSet masterRs = grs[0];
				// empty removes the blank row left by reset before the stored header is loaded.
				masterDataSet.empty();
				DataSetHelper.loadFromRecordSet(masterDataSet, masterRs);

				// With loading on, the BOX_KIND listener leaves the just-loaded master product
				// fields in place. The options edit listener also skips validateMaster and
				// showStatus while the options are copied.
				loading = true;
				try {
					optionsDataSet.setString("BOX_RSN",
						masterDataSet.getString("BOX_RSN"));
					optionsDataSet.setString("BOX_KIND",
						masterDataSet.getString("BOX_KIND"));
					optionsDataSet.setString("REL_DOC_TYPE",
						masterDataSet.getString("REL_DOC_TYPE"));
					optionsDataSet.setString("BOX_CODE",
						masterDataSet.getString("BOX_CODE"));
					optionsDataSet.setString("REL_DOC_NUM",
						masterDataSet.getString("REL_DOC_NUM"));
					optionsDataSet.setString("UID_ENABLED",
						masterDataSet.getString("UID_ENABLED"));

					optionsDataSet.post();
				} finally {
					loading = false;
				}

				RecordSet detailRs = grs[1];
				detailDataSet.empty();
				// The stored lines replace whatever was on screen.
				DataSetHelper.loadFromRecordSet(detailDataSet, detailRs, false, null);

				// When relDocRs is still held from an earlier related number, each loaded line's
				// TASK_QTY is refreshed from the remaining task quantity of its product.
				if(relDocRs != null) {
					detailDataSet.first();
					while(detailDataSet.inBounds()) {
						int idx = relDocRs.locate(0, "PROD_ID",
							detailDataSet.getBigDecimal("PROD_ID"), 0);
						if(idx >= 0) {
							detailDataSet.setBigDecimal("TASK_QTY",
							relDocRs.getRecord(idx).getField("QTY").getNumber());
						}
						detailDataSet.next();
					}
				}
				// Merging marks the loaded rows as unchanged, so isModified reports nothing to
				// save until the user edits.
				detailDataSet.mergeChanges(false);
				detailDataSet.first();

				// UIDs are loaded only when the copied options say UID_ENABLED.
				if(BoolStr.getBoolean(optionsDataSet.getString("UID_ENABLED"))) {
					RecordSet uidRs = grs[3];
					uidDataSet.empty();
					DataSetHelper.loadFromRecordSet(uidDataSet, uidRs, false, null);
					uidDataSet.mergeChanges(false);
					uidDataSet.first();
				}

				// The reprint paths print the loaded note and clear the screen again. The other
				// paths leave it open for scanning.
				if(action == reprintAction || action == reprintLastAction) {
					print();
					reset();
				} else {
					showStatus();
				}
			}
		});
		worker.start();
	}

	/**
	 * Delete the Bill
	 */
	protected void deleteBox() {
		// showStatus enables delete only when BXN_NUM is set; this check covers an empty master.
		if(masterDataSet.isEmpty()) {
			return;
		}

		// Any answer other than yes cancels the deletion.
		if(JOptionPane.showConfirmDialog(this,
			DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
			getTitle(),
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		worker.setWorker(
			new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Key of the stored note, read from the master row when the worker runs.
				Object[] docId = new Object[] {
					masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getString("BXN_NUM")
				};

				VariantHolder msgHolder = new VariantHolder();
				BoxNote plan =
					(new RMIProxy(Consumer.getDefaultConsumer().
					getSession())).newStub(BoxNote.class);
				// remove signals failure by returning false with a message, which the worker
				// raises as a RemoteException.
				if(!plan.remove(docId, msgHolder)) {
					throw new RemoteException((String)msgHolder.value);
				}
				return null;
			}
		  }
		);

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				worker.setHook(null);
				// After a removal the frame starts a new note.
				reset();
			}
		});

		worker.start();
	}

	/**
	 * Uses the report action that prepareData built when there is one. Otherwise it prints a
	 * report file with parameters from the master row and the lines as data source.
	 */
	protected void print() {
		if(billPrintAction != null) {
			billPrintAction.actionPerformed(null);
		} else {
			try {
				HashMap parms = new HashMap();
				parms = Report.buildParametersFromRow(masterDataSet, null);
				// BOX_UP_BOX_NOTE_REPORT_ACTION doubles as a report file path when it is not in
				// the two-part form that prepareData turns into an action. An empty value falls
				// back to the bundled BoxNote.jrxml.
				String fileName = SysParameterHelper.getValue(
					"BOX_UP_BOX_NOTE_REPORT_ACTION");
				if(fileName.length() == 0) {
					fileName = "com/jalratro/crosslink/logistics/box/client/reports/BoxNote.jrxml";
				}
				(new Report(fileName, parms, detailDataSet)).print(false);
			} catch(Exception e) {
				// Print errors are only written to the error stream. The caller carries on,
				// typically into reset.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Privilege checked by checkPrivileges, and also passed to the warehouse selection dialog.
	 */
	protected String privilegeId;
	
	/**
	 * Result of the privilege check. When it is false, the open hook fires the closing event
	 * instead of showing the frame as ready.
	 */
	protected boolean canDo = false;
	
	/**
	 * Raw UI_BOX_UP parameter, which prepareData parses into the mode, kind, document type,
	 * visibility and print defaults below.
	 */
	protected String uiDefaultSettings = "";
	
	protected String defaultMode = "R"; // R:Regular V:Validation
	
	/**
	 * Comes from BOX_UP_DEFAULT_PRINT_SWITCH and can be overridden by PRN in UI_BOX_UP. prepared
	 * applies it to the print checkbox.
	 */
	protected boolean defaultPrint = true;
	
	/**
	 * Comes from WGT_VSBL in UI_BOX_UP. prepared ticks the weight checkbox with it, and that
	 * checkbox's listener shows the weight panel.
	 */
	protected boolean weightVisible = false;
	
	/**
	 * Comes from VOL_VSBL in UI_BOX_UP and drives the volume checkbox and panel the same way.
	 */
	protected boolean volumeVisible = false;
	
	protected String defaultBoxKind;// 缺省的装箱方式

	protected String defaultRelDocType = null;// 缺省的关联单
	
	/**
	 * Comes from BOX_CODE_REQUIRED. It lets the box code field be typed into in regular mode, as
	 * long as nothing has been changed yet.
	 */
	protected boolean boxCodeRequired = false;
	
	/**
	 * True only when both lock formulas in prepareData yield true. prepared hands it to the
	 * product input panel's freeze-at-wrong setting.
	 */
	protected boolean productInputLockedAtWrong;
	
	/**
	 * Key {DOC_TYPE, DOC_NUM} parsed by open. prepareData fetches that note when its type is GDN
	 * or GRN.
	 */
	protected Object openDocKey = null;
	
	/**
	 * Comes from BOX_UP_DIRECTLY_ALLOWED. It lets a GDN or GRN with no listed tasks be boxed
	 * against the note itself, depending on the note's BOX_SCHD, PICK_REQD, RCK_REQD and ACPT_REQD
	 * flags.
	 */
	protected boolean boxUpDirectlyAllowed = false;
	
	/**
	 * 关联单据记录
	 */
	protected Record relDocRc = null;

	/**
	 * Validates a related document number. It loads the document's tasks into relDocRs, fills the
	 * document unit and counterpart fields, sets the box kind where the source says so, and clears
	 * lines entered for a previous document.
	 */
	private class OptionsDataSetRelDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Empty input clears the derived document unit and counterpart fields and drops
			// relDocRs, so regular-mode quantity checks find no reference set.
			if (newValue.toString().length() == 0) {
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_ID");
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_CODE");
				optionsDataSet.setAssignedNull("REL_DOC_UNIT_NAME");
				optionsDataSet.setAssignedNull("CPD_UNIT_CODE");
				optionsDataSet.setAssignedNull("CPD_UNIT_NAME");
				optionsDataSet.setAssignedNull("CPD_WAREH_NUM");
				optionsDataSet.setAssignedNull("CPD_WAREH_NAME");

				relDocRs = null;

				return;
			}
			// The same number as already stored needs no reload.
			if (dataSet.getString("REL_DOC_NUM").equals(newValue.toString())) {
				return;
			}

			// Warehouse and type must be set first. Focus moves to the missing field and the
			// exception message names it; no remote call is made.
			if (dataSet.getString("WAREH_NUM").length() == 0) {
				warehNumField.requestFocusInWindow();

				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
			}

			String relDocType = dataSet.getString("REL_DOC_TYPE");

			if (relDocType.length() == 0) {
				relDocTypeCombo.requestFocusInWindow();

				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")));
			}

			HashMap filter = new HashMap();
			ConditionTree ct = new ConditionTree();

			// Regular mode asks only for tasks with QTY above zero. Validation mode passes no
			// filter.
			if (regularRadio.isSelected()) {
				ct.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode cln = new ConditionLeafNode("QTY", 1, ">");

				cln.setNumber(BigDecimal.ZERO);
				ct.addChildLast(ct.getRoot(), cln);

				filter.put("filter", ct);
			}

			// listTask is keyed by warehouse, document type, owner unit and document number.
			HashMap param = new HashMap();

			param.put("WAREH_ID", dataSet.getBigDecimal("WAREH_ID"));
			param.put("REL_DOC_TYPE", relDocType);
			param.put("REL_DOC_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
			param.put("REL_DOC_NUM", newValue.toString());

			VariantHolder task_id = new VariantHolder();

			task_id.value = new TransientRecordSet();

			VariantHolder except = new VariantHolder();

			try {
				if (!(new RMIProxy(Consumer.getDefaultConsumer()
						.getSession())).newStub(BoxUp.class).listTask(param, filter,
						task_id, except)) {
					throw new Exception((String) except.value);
				}

				// The returned tasks are later located by PROD_ID. Their QTY limits line
				// quantities and is reduced after each box-up.
				relDocRs = (RecordSet) task_id.value;

				// For GDN and GRN with direct boxing allowed, an empty task list is not an error.
				// The note itself is fetched into relDocRc, so validateProduct and the QTY
				// listener can read its flags.
				if ((relDocType.equals("GDN") || relDocType.equals("GRN"))
						&& boxUpDirectlyAllowed && relDocRs.recordCount() == 0) {

					// relDocRc is fetched again only when it is missing or its STB_NUM differs, so
					// a record set by the dialog or by prepared is reused.
					if (relDocRc == null
							|| !relDocRc.getField("STB_NUM").getString()
									.equals(newValue.toString())) {
						String asnNum = newValue.toString();
						BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID"));

						// Only the first of the four holder slots is created, and the header is
						// read from it.
						TransientRecordSet[] noteSets = new TransientRecordSet[4];
						noteSets[0] = new TransientRecordSet();
						task_id.value = noteSets;

						if (relDocType.equals("GDN")) {
							if (!(new RMIProxy(Consumer
									.getDefaultConsumer().getSession()))
									.newStub(GoodsDeliveryNote.class).get(new Object[] {
									ownerId, asnNum }, task_id, except)) {
								throw new Exception((String) except.value);
							}
						} else {
							if (!(new RMIProxy(Consumer
									.getDefaultConsumer().getSession()))
									.newStub(GoodsReceiptNote.class).get(new Object[] { ownerId,
									asnNum }, task_id, except)) {
								throw new Exception((String) except.value);
							}
						}

						relDocRc = ((RecordSet[]) task_id.value)[0].getRecord(0);
					}
				} else {
					// Outside that case relDocRc is dropped. A number with no tasks is then
					// blanked instead of rejected, and the counterpart fields are cleared.
					relDocRc = null;

					if (relDocRs.recordCount() <= 0) {
						newValue.setString("");

						optionsDataSet.setAssignedNull("CPD_UNIT_CODE");
						optionsDataSet.setAssignedNull("CPD_UNIT_NAME");
						optionsDataSet.setAssignedNull("CPD_WAREH_NUM");
						optionsDataSet.setAssignedNull("CPD_WAREH_NAME");

						return;
					}
				}

				// Unit id, code and name come from the note when relDocRc is set, else from the
				// first task record.
				optionsDataSet.setBigDecimal("REL_DOC_UNIT_ID",
						relDocRc != null ? relDocRc.getField("UNIT_ID").getNumber()
								: relDocRs.getRecord(0).getField("REL_DOC_UNIT_ID")
										.getNumber());
				optionsDataSet.setString("REL_DOC_UNIT_CODE", relDocRc != null ? relDocRc.getField("UNIT_CODE").getString()
						: relDocRs.getRecord(0).getField("REL_DOC_UNIT_CODE").getString());
				optionsDataSet.setString("REL_DOC_UNIT_NAME", relDocRc != null ? relDocRc.getField("UNIT_NAME").getString()
						: relDocRs.getRecord(0).getField("REL_DOC_UNIT_NAME").getString());

				// The unit id and number identify the document for the fetch of its counterpart,
				// which depends on the type.
				BigDecimal unitId = optionsDataSet.getBigDecimal("REL_DOC_UNIT_ID");
				String relDocNum = newValue.toString();

				// The counterpart field names differ by document type. For GDN they are the RCV_
				// unit and warehouse fields of the header; the holder array is sized per service,
				// with only slot 0 created.
				if (relDocType.equals("GDN")) {
					RecordSet[] results = new RecordSet[5];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(GoodsDeliveryNote.class).get(new Object[] { unitId,
							relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_UNIT_CODE").getString());
					optionsDataSet.setString("CPD_UNIT_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_UNIT_NAME").getString());
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NAME").getString());
				} else if (relDocType.equals("GRN")) {
					// For GRN the counterpart comes from the DELIV_ unit and warehouse fields.
					RecordSet[] results = new RecordSet[5];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(GoodsReceiptNote.class).get(new Object[] { unitId,
							relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("DELIV_UNIT_CODE").getString());
					optionsDataSet.setString("CPD_UNIT_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("DELIV_UNIT_NAME").getString());
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("DELIV_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("DELIV_WAREH_NAME").getString());
				} else if (relDocType.equals("PRC")) {
					// For PRC the counterpart comes from the vender code and name and the VDR_
					// warehouse fields.
					RecordSet[] results = new RecordSet[4];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(PurchaseReturnContract.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDER_CODE").getString());
					optionsDataSet.setString("CPD_UNIT_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDER_NAME").getString());
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VDR_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VDR_WAREH_NAME").getString());
				} else if (relDocType.equals("SLC")) {
					// For SLC the counterpart comes from the vendee code and name and the VDE_
					// warehouse fields.
					RecordSet[] results = new RecordSet[4];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(SalesContract.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDEE_CODE").getString());
					optionsDataSet.setString("CPD_UNIT_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDEE_NAME").getString());
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VDE_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VDE_WAREH_NAME").getString());
				} else if (relDocType.equals("CPR")) {
					// For CPR the code comes from VENDEE_NUM and the warehouse number from
					// RCV_WAREH_CODE.
					RecordSet[] results = new RecordSet[3];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer
							.getDefaultConsumer().getSession()))
							.newStub(VenderComplimentaryNote.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDEE_NUM").getString());
					optionsDataSet.setString("CPD_UNIT_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("VENDEE_NAME").getString());
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_CODE").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NAME").getString());
				} else if (relDocType.equals("IBC")) {
					// For IBC, and likewise IRC and TFN, the counterpart unit is the session
					// owner's code and name. Only the receiving warehouse comes from the document.
					RecordSet[] results = new RecordSet[3];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(InternalContract.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
					optionsDataSet.setString("CPD_UNIT_NAME",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NAME").getString());
				} else if (relDocType.equals("IRC")) {
					RecordSet[] results = new RecordSet[3];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(InternalReturnContract.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
					optionsDataSet.setString("CPD_UNIT_NAME",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NAME").getString());
				} else if (relDocType.equals("TFN")) {
					RecordSet[] results = new RecordSet[3];
					results[0] = new TransientRecordSet();
					task_id.value = results;

					if (!(new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(TransferNote.class).get(new Object[] {
							unitId, relDocNum }, task_id, except)) {
						throw new Exception((String) except.value);
					}

					optionsDataSet.setString("CPD_UNIT_CODE",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
					optionsDataSet.setString("CPD_UNIT_NAME",
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
					optionsDataSet.setString("CPD_WAREH_NUM",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NUM").getString());
					optionsDataSet.setString("CPD_WAREH_NAME",
							((RecordSet[]) task_id.value)[0].getRecord(0)
									.getField("RCV_WAREH_NAME").getString());
				}
			} catch (Exception e) {
				// Any failure in the lookups is shown against relDocNumField with the service
				// message.
				throw new DataAwareException(1004,
						e.getMessage(), column, relDocNumField);
			}

			// When the source record carries BXI_ENABLED, BOX_KIND follows it: BA when true, BB
			// otherwise. The BOX_KIND listener then clears the master product fields.
			if ((relDocRc != null ? relDocRc
							: relDocRs.getRecord(0)).getField("BXI_ENABLED") != null) {
				optionsDataSet.setString("BOX_KIND", BoolStr.getBoolean((relDocRc != null ? relDocRc
					: relDocRs.getRecord(0)).getField("BXI_ENABLED").getString())?"BA":"BB");
			}
      
			// Lines entered for the previous document were checked against its tasks, so lines and
			// UIDs are removed with the listeners silenced.
			loading = true;

			try {
				detailDataSet.deleteAllRows();
				uidDataSet.deleteAllRows();
			} finally {
				loading = false;
			}

			showStatus();
		}
	}
	
	/**
	 * Set when validation mode accepts a box that has no box note yet. saveBox then adds a new
	 * note and sends no lines, and reset clears the flag.
	 */
	protected boolean isLoneBoxValid = false;
	
	/**
	 * 纸箱记录
	 */
	private Record boxRecord = null;

	/**
	 * In validation mode, a scanned or typed box code loads the box, its expected lines and its
	 * note into the master and options rows. When no note exists, one is built from the box.
	 */
	private class OptionsDataSetBoxCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// In regular mode the code stays as typed for saveBox. An empty code loads nothing.
			if (!validationRadio.isSelected() || newValue.getString().length() == 0)
				return;
			final String boxCode = newValue.toString();

			// Box.get fills the box header into slot 0 and its lines into slot 1. Only those two
			// slots are created.
			Box boxStub = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Box.class);
			VariantHolder recordSetsHolder = new VariantHolder();

			TransientRecordSet[] recordSets = new TransientRecordSet[4];
			recordSets[0] = new TransientRecordSet();
			recordSets[1] = new TransientRecordSet();
			recordSetsHolder.value = recordSets;

			VariantHolder messageHolder = new VariantHolder();

			if (!boxStub.get(boxCode, recordSetsHolder, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}

			final RecordSet boxRecordSet = ((RecordSet[]) recordSetsHolder.value)[0];

			// Kept as the expected lines that validateProduct, the QTY listener and BoxUpAction
			// compare the scans against.
			boxDtlVldRs = ((RecordSet[]) recordSetsHolder.value)[1];

			// Notes are searched by BOX_CODE alone.
			ConditionTree filter = new ConditionTree();

			filter.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode boxCodeCondition = new ConditionLeafNode("BOX_CODE",
					22, "=");

			boxCodeCondition.setString(boxCode);

			filter.addChildLast(filter.getRoot(), boxCodeCondition);

			HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("filter", filter);

			BoxNote boxNoteStub = new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(BoxNote.class);

			// The holder is reused for the note list, while the box header stays in boxRecordSet.
			recordSetsHolder.value = new TransientRecordSet();

			if (!boxNoteStub.list(params, recordSetsHolder, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}

			final RecordSet boxNoteRecordSet = (RecordSet) recordSetsHolder.value;

			// No box note yet: build one from the box record
			if (boxNoteRecordSet.recordCount() == 0) {
				// Validation mode is on here because of the early return, so this marks the box as
				// lone.
				isLoneBoxValid = validationRadio.isSelected();

				HashMap<String, String> fields = new HashMap<String, String>();

				// The field map handed to RecordSetHelper pairs the names BOX_PROG and PROGRESS.
				// The master data set keeps them as two separate columns.
				fields.put("BOX_PROG", "PROGRESS");

				RecordSetHelper.loadFromRecordSet(boxNoteRecordSet, boxRecordSet,
						fields);

				// A built note gets the session owner, the current boxReason, and BOX_KIND BA or
				// BB from the box's BXI_ENABLED.
				boxNoteRecordSet
						.getRecord(0)
						.getField("UNIT_ID")
						.setNumber(
								(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

				boxNoteRecordSet.getRecord(0).getField("BOX_RSN").setString(boxReason);

				boxNoteRecordSet
						.getRecord(0)
						.getField("BOX_KIND")
						.setString(
								BoolStr.getBoolean(
										boxNoteRecordSet.getRecord(0).getField("BXI_ENABLED")
												.getString()) ? "BA" : "BB");

				boxNoteRecordSet.getRecord(0).post();
			}

			// A note at any progress other than PG needs the user's consent. The prompt names the
			// progress by its description, located in progressDataSet.
			if (!boxNoteRecordSet.getRecord(0).getField("PROGRESS").getString()
					.equals("PG")) {
				DataRow row = new DataRow(progressDataSet, "CODE");

				row.setString("CODE", boxNoteRecordSet.getRecord(0)
						.getField("PROGRESS").getString());

				progressDataSet.locate(row, Locate.FIRST);

				if (JOptionPane
						.showConfirmDialog(BoxUpFrame.this, MessageFormat.format(res
								.getString("MSG_VALID_NON_PENDING_PROMT"), progressDataSet
								.getString("DESCRIPTION")), title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
					// Declining blanks the box code and returns focus to it for the next scan.
					newValue.setAssignedNull();

					boxCodeField.requestFocusInWindow();

					return;
				}
			}

			// The loads run after validate returns, so the options row is not emptied and refilled
			// while its own column change is still in progress.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The master row left by reset is deleted and merged away, so only the loaded
					// note remains.
					if (masterDataSet.rowCount() > 0) {
						masterDataSet.deleteAllRows();
						masterDataSet.mergeChanges(false);
					}

					DataSetHelper.loadFromRecordSet(masterDataSet, boxNoteRecordSet);

					// A lone box keeps the options the user already set, unless they have no owner
					// unit. In every other case the options are replaced from the note.
					if (!isLoneBoxValid || optionsDataSet.isNull("UNIT_ID")) {
						if (optionsDataSet.rowCount() > 0) {
							optionsDataSet.deleteAllRows();
						}

						DataSetHelper.loadFromRecordSet(optionsDataSet, boxNoteRecordSet);
					}

					showStatus();

					productInputPanel.requestFocusInWindow();
				}
			});
		}
	}
	
	/**
	 * Action fields are created by field initializers, which run before the constructor body. That
	 * is why buildComponents can attach them to buttons even though several are declared further
	 * down.
	 */
	protected CloseAction closeAction = new CloseAction();
	
	protected BoxUpAction boxUpAction = new BoxUpAction();

	/**
	 * Creates the data sets with their column models and listeners, then builds the toolbar, tabs,
	 * option grid and footer. The constructor calls it before adding the edit listeners.
	 */
	private void buildComponents()
			throws Exception {
		// The lookup sets start empty and are filled in prepared once the worker has fetched their
		// lists.
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		boxRsnDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		boxKindDataSet = new StorageDataSet();
		optionsDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		boxStdDataSet = new StorageDataSet();
		Column optionsDataSetSrcColumn1 = new Column();
		// Each Column takes its metadata from a model string. The code then refers to the column
		// by the part after the dot, e.g. WAREH_NUM, unless setColumnName renames it.
		optionsDataSetSrcColumn1.setModel("SYS_UNIT.UNIT_ID");
		Column optionsDataSetSrcColumn2 = new Column();
		optionsDataSetSrcColumn2.setModel("SYS_UNIT.UNIT_CODE");
		Column optionsDataSetSrcColumn3 = new Column();
		optionsDataSetSrcColumn3.setModel("SYS_UNIT.UNIT_NAME");
		Column optionsDataSetSrcColumn4 = new Column();
		optionsDataSetSrcColumn4.setModel("WAREH.WAREH_ID");
		Column optionsDataSetSrcColumn5 = new Column();
		// WAREH_NUM validates typed numbers and offers a selection dialog through the button bound
		// to the same column.
		optionsDataSetSrcColumn5.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetWarehNumColumnChangeListener());
		optionsDataSetSrcColumn5.addColumnCustomEditListener(
				new BoxUpFrame.
				OptionsDataSetWarehNumColumnCustomEditListener());
		optionsDataSetSrcColumn5.setModel("WAREH.WAREH_NUM");
		Column optionsDataSetSrcColumn6 = new Column();
		optionsDataSetSrcColumn6.setModel("WAREH.WAREH_NAME");
		Column optionsDataSetSrcColumn7 = new Column();
		optionsDataSetSrcColumn7.setModel("WAREH.LOC_ADOPTED");
		// Hidden columns hold ids and flags that the listeners fill, such as LOC_ADOPTED and
		// LOC_ID.
		optionsDataSetSrcColumn7.setVisible(0);
		Column optionsDataSetSrcColumn8 = new Column();
		optionsDataSetSrcColumn8.setModel("BXN.LOC_ID");
		optionsDataSetSrcColumn8.setVisible(0);
		Column optionsDataSetSrcColumn9 = new Column();
		optionsDataSetSrcColumn9.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetLocNumColumnChangeListener());
		optionsDataSetSrcColumn9.addColumnCustomEditListener(
				new BoxUpFrame.
				OptionsDataSetLocNumColumnCustomEditListener());
		optionsDataSetSrcColumn9.setModel("WAREH_LOC.LOC_NUM");
		Column optionsDataSetSrcColumn10 = new Column();
		optionsDataSetSrcColumn10.setModel("BXN.BOX_RSN");
		Column optionsDataSetSrcColumn11 = new Column();
		// The pick list looks up DESCRIPTION in boxRsnDataSet by CODE and writes the chosen code
		// into BOX_RSN. A combo on the description column therefore edits the code.
		optionsDataSetSrcColumn11.setPickList(new PickListDescriptor(
				boxRsnDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"BOX_RSN"},
				"DESCRIPTION", true));
		optionsDataSetSrcColumn11.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
		Column optionsDataSetSrcColumn12 = new Column();
		// A changed BOX_KIND clears the lines entered so far.
		optionsDataSetSrcColumn12.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetBoxKindColumnChangeListener());
		optionsDataSetSrcColumn12.setModel("BXN.BOX_KIND");
		Column optionsDataSetSrcColumn13 = new Column();
		optionsDataSetSrcColumn13.setPickList(new PickListDescriptor(
				boxKindDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"BOX_KIND"},
				"DESCRIPTION", true));
		optionsDataSetSrcColumn13.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
		Column optionsDataSetSrcColumn14 = new Column();
		// A changed type blanks REL_DOC_NUM.
		optionsDataSetSrcColumn14.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetRelDocTypeColumnChangeListener());
		optionsDataSetSrcColumn14.setModel("BXN.REL_DOC_TYPE");
		optionsDataSetSrcColumn14.setVisible(0);
		Column optionsDataSetSrcColumn15 = new Column();
		optionsDataSetSrcColumn15.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		optionsDataSetSrcColumn15.setPickList(new PickListDescriptor(
				docTypeDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"REL_DOC_TYPE"},
				"DESCRIPTION", true));
		optionsDataSetSrcColumn15.setCalcType(3);
		Column optionsDataSetSrcColumn16 = new Column();
		// REL_DOC_NUM is validated against the service and offers a selection dialog that depends
		// on the document type.
		optionsDataSetSrcColumn16.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetRelDocNumColumnChangeListener());
		optionsDataSetSrcColumn16.addColumnCustomEditListener(
				new BoxUpFrame.
				OptionsDataSetRelDocNumColumnCustomEditListener());
		optionsDataSetSrcColumn16.setModel("BXN.REL_DOC_NUM");
		Column optionsDataSetSrcColumn17 = new Column();
		optionsDataSetSrcColumn17.setModel("BXN.REL_DOC_UNIT_ID");
		optionsDataSetSrcColumn17.setVisible(0);
		Column optionsDataSetSrcColumn18 = new Column();
		optionsDataSetSrcColumn18.setModel(
				"REL_DOC_UNIT.REL_DOC_UNIT_CODE");
		optionsDataSetSrcColumn18.setVisible(0);
		Column optionsDataSetSrcColumn19 = new Column();
		optionsDataSetSrcColumn19.setModel(
				"REL_DOC_UNIT.REL_DOC_UNIT_NAME");
		optionsDataSetSrcColumn19.setVisible(0);
		Column optionsDataSetSrcColumn20 = new Column();
		optionsDataSetSrcColumn20.setModel("BOX.SAT_ID");
		optionsDataSetSrcColumn20.setVisible(0);
		Column optionsDataSetSrcColumn21 = new Column();
		optionsDataSetSrcColumn21.setModel("SAT.SAT_NUM");
		Column optionsDataSetSrcColumn22 = new Column();
		optionsDataSetSrcColumn22.setModel("BOX.BOX_CODE");
		// The box code listener does its lookups only in validation mode.
		optionsDataSetSrcColumn22.addColumnChangeListener(
				new
				BoxUpFrame.OptionsDataSetBoxCodeColumnChangeListener());
		Column optionsDataSetSrcColumn26 = new Column();
		optionsDataSetSrcColumn26.setVisible(0);
		// UID_ENABLED is hidden and edited through UID_ENABLED_DESC. Its listener switches the
		// screen between line entry and UID entry.
		optionsDataSetSrcColumn26.addColumnChangeListener(
				new BoxUpFrame.
				OptionsDataSetUidEnabledColumnChangeListener());
		optionsDataSetSrcColumn26.setModel("BOX.UID_ENABLED");
		Column optionsDataSetSrcColumn27 = new Column();
		optionsDataSetSrcColumn27.setPickList(new PickListDescriptor(
				booleanDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"UID_ENABLED"},
				"DESCRIPTION", true));
		optionsDataSetSrcColumn27.setModel(
				"SYS_CODE_DESC.UID_ENABLED_DESC");
		Column optionsDataSetSrcColumn28 = new Column();
		optionsDataSetSrcColumn28.setModel("BOX.BOX_STD_ID");
		Column optionsDataSetSrcColumn29 = new Column();
		optionsDataSetSrcColumn29.setModel("BOX_STD.BOX_STD_NAME");
		// The box standard is picked by name and written to BOX_STD_ID. The list includes the
		// blank row added in prepared.
		optionsDataSetSrcColumn29.setPickList(new PickListDescriptor(
				boxStdDataSet, new String[] {"BOX_STD_ID"},
				new String[] {"BOX_STD_NAME"}, new String[] {"BOX_STD_ID"},
				"BOX_STD_NAME", true));
		Column optionsDataSetSrcColumn23 = new Column();
		// Counterpart fields are read-only; the REL_DOC_NUM listener fills them.
		optionsDataSetSrcColumn23.setEditable(false);
		optionsDataSetSrcColumn23.setModel("CPD_UNIT.CPD_UNIT_CODE");
		Column optionsDataSetSrcColumn24 = new Column();
		optionsDataSetSrcColumn24.setEditable(false);
		optionsDataSetSrcColumn24.setModel("CPD_UNIT.CPD_UNIT_NAME");
		Column optionsDataSetSrcColumn25 = new Column();
		optionsDataSetSrcColumn25.setEditable(false);
		optionsDataSetSrcColumn25.setModel("CPD_WAREH.CPD_WAREH_NUM");
		Column optionsDataSetSrcColumn25a = new Column();
		optionsDataSetSrcColumn25a.setEditable(false);
		optionsDataSetSrcColumn25a.setModel("CPD_WAREH.CPD_WAREH_NAME");
		Column optionsDataSetSrcColumn29a = new Column();
		optionsDataSetSrcColumn29a.setModel("BXN.PCKR_ID");
		optionsDataSetSrcColumn29a.setVisible(0);
		Column optionsDataSetSrcColumn29b = new Column();
		optionsDataSetSrcColumn29b.setModel("PCKR.PCKR_NUM");
		// Picker number with a validate and a dialog, filling PCKR_ID and PCKR_NAME.
		optionsDataSetSrcColumn29b.addColumnChangeListener(new BoxUpFrame.OptionDataSetPckrNumColumnChangeListener());
		optionsDataSetSrcColumn29b.addColumnCustomEditListener(new BoxUpFrame.OptionDataSetPckrNumColumnCustomEditListener());
		Column optionsDataSetSrcColumn29c = new Column();
		optionsDataSetSrcColumn29c.setModel("PCKR.PCKR_NAME");
		optionsDataSet.setColumns(new Column[] {
								  optionsDataSetSrcColumn1,
								  optionsDataSetSrcColumn2,
								  optionsDataSetSrcColumn3,
								  optionsDataSetSrcColumn4,
								  optionsDataSetSrcColumn5,
								  optionsDataSetSrcColumn6,
								  optionsDataSetSrcColumn7,
								  optionsDataSetSrcColumn8,
								  optionsDataSetSrcColumn9,
								  optionsDataSetSrcColumn10,
								  optionsDataSetSrcColumn11,
								  optionsDataSetSrcColumn12,
								  optionsDataSetSrcColumn13,
								  optionsDataSetSrcColumn14,
								  optionsDataSetSrcColumn15,
								  optionsDataSetSrcColumn16,
								  optionsDataSetSrcColumn17,
								  optionsDataSetSrcColumn18,
								  optionsDataSetSrcColumn19,
								  optionsDataSetSrcColumn20,
								  optionsDataSetSrcColumn21,
								  optionsDataSetSrcColumn22,
								  optionsDataSetSrcColumn26,
								  optionsDataSetSrcColumn27,
								  optionsDataSetSrcColumn28,
								  optionsDataSetSrcColumn29,
								  optionsDataSetSrcColumn23,
								  optionsDataSetSrcColumn24,
								  optionsDataSetSrcColumn25,
								  optionsDataSetSrcColumn25a,
								  optionsDataSetSrcColumn29a,
								  optionsDataSetSrcColumn29b,
								  optionsDataSetSrcColumn29c});
		// The master columns mirror the note header sent to BoxNote. saveBox fills most of them
		// from the options row.
		masterDataSet = new StorageDataSet();
		Column masterDataSetSrcColumn1 = new Column();
		masterDataSetSrcColumn1.setModel("BXN.UNIT_ID");
		Column masterDataSetSrcColumn2 = new Column();
		masterDataSetSrcColumn2.setModel("SYS_UNIT.UNIT_CODE");
		Column masterDataSetSrcColumn3 = new Column();
		masterDataSetSrcColumn3.setModel("SYS_UNIT.UNIT_NAME");
		Column masterDataSetSrcColumn4 = new Column();
		masterDataSetSrcColumn4.setModel("BXN.BXN_NUM");
		Column masterDataSetSrcColumn5 = new Column();
		masterDataSetSrcColumn5.setModel("BXN.DOC_DATE");
		Column masterDataSetSrcColumn6 = new Column();
		masterDataSetSrcColumn6.setModel("BXN.WAREH_ID");
		Column masterDataSetSrcColumn7 = new Column();
		masterDataSetSrcColumn7.setModel("WAREH.WAREH_NUM");
		Column masterDataSetSrcColumn8 = new Column();
		masterDataSetSrcColumn8.setModel("WAREH.WAREH_NAME");
		Column masterDataSetSrcColumn9 = new Column();
		masterDataSetSrcColumn9.setModel("WAREH.LOC_ADOPTED");
		Column masterDataSetSrcColumn10 = new Column();
		masterDataSetSrcColumn10.setModel("BOX.BXI_ENABLED");
		Column masterDataSetSrcColumn11 = new Column();
		masterDataSetSrcColumn11.setModel("BOX.BOX_STD_ID");
		Column masterDataSetSrcColumn12 = new Column();
		masterDataSetSrcColumn12.setModel("BOX_STD.BOX_STD_NAME");
		masterDataSetSrcColumn12.setPickList(new PickListDescriptor(
				boxStdDataSet, new String[] {"BOX_STD_ID"},
				new String[] {"BOX_STD_NAME"}, new String[] {"BOX_STD_ID"},
				"BOX_STD_NAME", true));
		Column masterDataSetSrcColumn13 = new Column();
		masterDataSetSrcColumn13.setModel("BXN.LOC_ID");
		Column masterDataSetSrcColumn14 = new Column();
		masterDataSetSrcColumn14.setModel("WAREH_LOC.LOC_NUM");
		Column masterDataSetSrcColumn14a = new Column();
		masterDataSetSrcColumn14a.setModel("BOX.BOX_CODE");
		Column masterDataSetSrcColumn14b = new Column();
		masterDataSetSrcColumn14b.setModel("BXN.REL_DOC_TYPE");
		Column masterDataSetSrcColumn14c = new Column();
		masterDataSetSrcColumn14c.setModel(
				"SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		masterDataSetSrcColumn14c.setPickList(new PickListDescriptor(
				docTypeDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"REL_DOC_TYPE"},
				"DESCRIPTION", true));
		masterDataSetSrcColumn14c.setCalcType(3);
		Column masterDataSetSrcColumn15 = new Column();
		masterDataSetSrcColumn15.setModel("BXN.REL_DOC_UNIT_ID");
		Column masterDataSetSrcColumn16 = new Column();
		masterDataSetSrcColumn16.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
		Column masterDataSetSrcColumn17 = new Column();
		masterDataSetSrcColumn17.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
		Column masterDataSetSrcColumn18 = new Column();
		masterDataSetSrcColumn18.setModel("BXN.REL_DOC_NUM");
		Column masterDataSetSrcColumn19 = new Column();
		masterDataSetSrcColumn19.setModel("BXN.BOX_RSN");
		Column masterDataSetSrcColumn20 = new Column();
		masterDataSetSrcColumn20.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
		masterDataSetSrcColumn20.setPickList(new PickListDescriptor(
				boxRsnDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"BOX_RSN"},
				"DESCRIPTION", true));
		masterDataSetSrcColumn20.setCalcType(3);
		Column masterDataSetSrcColumn21 = new Column();
		masterDataSetSrcColumn21.setModel("BXN.BOX_KIND");
		Column masterDataSetSrcColumn22 = new Column();
		masterDataSetSrcColumn22.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
		masterDataSetSrcColumn22.setPickList(new PickListDescriptor(
				boxKindDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"BOX_KIND"},
				"DESCRIPTION", true));
		masterDataSetSrcColumn22.setCalcType(3);
		Column masterDataSetSrcColumn23 = new Column();
		masterDataSetSrcColumn23.setModel("BOX.UID_ENABLED");
		Column masterDataSetSrcColumn24 = new Column();
		masterDataSetSrcColumn24.setModel("BOX.PROGRESS");
		// BOX.PROGRESS is renamed BOX_PROG so it does not clash with BXN.PROGRESS further down.
		// saveBox reads BOX_PROG for lone boxes.
		masterDataSetSrcColumn24.setColumnName("BOX_PROG");
		Column masterDataSetSrcColumn25 = new Column();
		masterDataSetSrcColumn25.setModel("BOX.PROD_CLS_ID");
		Column masterDataSetSrcColumn26 = new Column();
		masterDataSetSrcColumn26.setModel("PROD_CLS.PROD_CLS_CODE");
		Column masterDataSetSrcColumn27 = new Column();
		masterDataSetSrcColumn27.setModel("PROD_CLS.PROD_NAME");
		Column masterDataSetSrcColumn28 = new Column();
		masterDataSetSrcColumn28.setModel("BOX.COLOR_ID");
		Column masterDataSetSrcColumn29 = new Column();
		masterDataSetSrcColumn29.setModel("PRODUCT.EDITION");
		Column masterDataSetSrcColumn30 = new Column();
		masterDataSetSrcColumn30.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column masterDataSetSrcColumn31 = new Column();
		masterDataSetSrcColumn31.setModel("BOX.PROD_ID");
		Column masterDataSetSrcColumn32 = new Column();
		masterDataSetSrcColumn32.setModel("PRODUCT.PROD_CODE");
		Column masterDataSetSrcColumn33 = new Column();
		masterDataSetSrcColumn33.setModel("BOX.EGN_STR");
		Column masterDataSetSrcColumn34 = new Column();
		masterDataSetSrcColumn34.setModel("BOX.SAT_ID");
		Column masterDataSetSrcColumn35 = new Column();
		masterDataSetSrcColumn35.setModel("SAT.SAT_NUM");
		Column masterDataSetSrcColumn36 = new Column();
		masterDataSetSrcColumn36.setModel("PROD_CLS.SPEC_GRP_ID");
		Column masterDataSetSrcColumn37 = new Column();
		masterDataSetSrcColumn37.setModel("BOX.TTL_QTY");
		// The total is displayed with no decimals.
		masterDataSetSrcColumn37.setDisplayMask("#####0");
		Column masterDataSetSrcColumn37a = new Column();
		masterDataSetSrcColumn37a.setModel("BXN.PCKR_ID");
		Column masterDataSetSrcColumn37b = new Column();
		masterDataSetSrcColumn37b.setModel("PCKR.PCKR_NUM");
		Column masterDataSetSrcColumn38 = new Column();
		masterDataSetSrcColumn38.setModel("PCKR.PCKR_NAME");
		Column masterDataSetSrcColumn38a = new Column();
		masterDataSetSrcColumn38a.setModel("BXN.PCK_TIME");
		Column masterDataSetSrcColumn38b = new Column();
		masterDataSetSrcColumn38b.setModel("BXN.OPR_ID");
		Column masterDataSetSrcColumn38c = new Column();
		masterDataSetSrcColumn38c.setModel("OPR.OPR_NUM");
		Column masterDataSetSrcColumn38d = new Column();
		masterDataSetSrcColumn38d.setModel("OPR.OPR_NAME");
		Column masterDataSetSrcColumn39 = new Column();
		masterDataSetSrcColumn39.setModel("BOX.UPD_TIME");
		Column masterDataSetSrcColumn40 = new Column();
		masterDataSetSrcColumn40.setModel("BXN.OP_TIME");
		Column masterDataSetSrcColumn41 = new Column();
		masterDataSetSrcColumn41.setModel("BXN.EFFECTIVE");
		Column masterDataSetSrcColumn42 = new Column();
		masterDataSetSrcColumn42.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		masterDataSetSrcColumn42.setPickList(new PickListDescriptor(
				booleanDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
				"DESCRIPTION", true));
		Column masterDataSetSrcColumn43 = new Column();
		masterDataSetSrcColumn43.setModel("BXN.PROGRESS");
		Column masterDataSetSrcColumn44 = new Column();
		masterDataSetSrcColumn44.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		masterDataSetSrcColumn44.setPickList(new PickListDescriptor(
				progressDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
				"DESCRIPTION", true));
		Column masterDataSetSrcColumn45 = new Column();
		masterDataSetSrcColumn45.setModel("BXN.CANCELLED");
		Column masterDataSetSrcColumn46 = new Column();
		masterDataSetSrcColumn46.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		masterDataSetSrcColumn46.setPickList(new PickListDescriptor(
				booleanDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},
				"DESCRIPTION", true));
		Column masterDataSetSrcColumn47 = new Column();
		masterDataSetSrcColumn47.setModel("BXN.REMARKS");
		masterDataSet.setColumns(new Column[] {masterDataSetSrcColumn1,
								 masterDataSetSrcColumn2,
								 masterDataSetSrcColumn3,
								 masterDataSetSrcColumn4,
								 masterDataSetSrcColumn5,
								 masterDataSetSrcColumn6,
								 masterDataSetSrcColumn7,
								 masterDataSetSrcColumn8,
								 masterDataSetSrcColumn9,
								 masterDataSetSrcColumn10,
								 masterDataSetSrcColumn11,
								 masterDataSetSrcColumn12,
								 masterDataSetSrcColumn13,
								 masterDataSetSrcColumn14,
								 masterDataSetSrcColumn14a,
								 masterDataSetSrcColumn14b,
								 masterDataSetSrcColumn14c,
								 masterDataSetSrcColumn15,
								 masterDataSetSrcColumn16,
								 masterDataSetSrcColumn17,
								 masterDataSetSrcColumn18,
								 masterDataSetSrcColumn19,
								 masterDataSetSrcColumn20,
								 masterDataSetSrcColumn21,
								 masterDataSetSrcColumn22,
								 masterDataSetSrcColumn23,
								 masterDataSetSrcColumn24,
								 masterDataSetSrcColumn25,
								 masterDataSetSrcColumn26,
								 masterDataSetSrcColumn27,
								 masterDataSetSrcColumn28,
								 masterDataSetSrcColumn29,
								 masterDataSetSrcColumn30,
								 masterDataSetSrcColumn31,
								 masterDataSetSrcColumn32,
								 masterDataSetSrcColumn33,
								 masterDataSetSrcColumn34,
								 masterDataSetSrcColumn35,
								 masterDataSetSrcColumn36,
								 masterDataSetSrcColumn37,
								 masterDataSetSrcColumn38b,
								 masterDataSetSrcColumn38c,
								 masterDataSetSrcColumn38d,
								 masterDataSetSrcColumn39,
								 masterDataSetSrcColumn40,
								 masterDataSetSrcColumn37a,
								 masterDataSetSrcColumn37b,
								 masterDataSetSrcColumn38, masterDataSetSrcColumn38a,
								 masterDataSetSrcColumn41,
								 masterDataSetSrcColumn42,
								 masterDataSetSrcColumn43,
								 masterDataSetSrcColumn44,
								 masterDataSetSrcColumn45,
								 masterDataSetSrcColumn46,
								 masterDataSetSrcColumn47
		});
		// Opened here so that reset can insert its blank row.
		masterDataSet.open();
		detailDataSet = new StorageDataSet();
		Column detailDataSetSrcColumn1 = new Column();
		detailDataSetSrcColumn1.setModel("BOX_DTL.PROD_ID");
		detailDataSetSrcColumn1.setVisible(0);
		Column detailDataSetSrcColumn2 = new Column();
		detailDataSetSrcColumn2.setModel("PRODUCT.PROD_CODE");
		// PROD_CODE is the column the scan listener sets. Its listener fills the product columns
		// and TASK_QTY.
		detailDataSetSrcColumn2.addColumnChangeListener(
				new BoxUpFrame.
				DetailDataSetProdCodeColumnChangeListener());
		Column detailDataSetSrcColumn3 = new Column();
		detailDataSetSrcColumn3.setModel("PRODUCT.PROD_CLS_ID");
		detailDataSetSrcColumn3.setVisible(0);
		Column detailDataSetSrcColumn4 = new Column();
		detailDataSetSrcColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
		// PROD_CLS_CODE is read-only and hidden in the plain view but is a key in the spread view.
		// Its listener fills the class details.
		detailDataSetSrcColumn4.addColumnChangeListener(
				new BoxUpFrame.
				DetailDataSetProdClsCodeColumnChangeListener());
		detailDataSetSrcColumn4.setEditable(false);
		detailDataSetSrcColumn4.setVisible(0);
		Column detailDataSetSrcColumn5 = new Column();
		detailDataSetSrcColumn5.setModel("PROD_CLS.PROD_NAME");
		detailDataSetSrcColumn5.setEditable(false);
		detailDataSetSrcColumn5.setDataType(Variant.STRING);
		Column detailDataSetSrcColumn6 = new Column();
		detailDataSetSrcColumn6.setModel("PROD_CLS.UID_ADOPTED");
		detailDataSetSrcColumn6.setEditable(false);
		detailDataSetSrcColumn6.setVisible(0);
		Column detailDataSetSrcColumn7 = new Column();
		detailDataSetSrcColumn7.setModel("PROD_CLS.SPEC_GRP_ID");
		detailDataSetSrcColumn7.setVisible(0);
		Column detailDataSetSrcColumn8 = new Column();
		detailDataSetSrcColumn8.setModel("PROD_CLS.QTY_DIGIT");
		detailDataSetSrcColumn8.setVisible(0);
		Column detailDataSetSrcColumn9 = new Column();
		detailDataSetSrcColumn9.setModel("PROD_CLS.COLOR_ID");
		detailDataSetSrcColumn9.setVisible(0);
		Column detailDataSetSrcColumn10 = new Column();
		detailDataSetSrcColumn10.setModel("COLOR.COLOR_CODE");
		detailDataSetSrcColumn10.setEditable(false);
		// Color code and name are lookups into colorDataSet by COLOR_ID.
		detailDataSetSrcColumn10.setPickList(new PickListDescriptor(colorDataSet,
				new String[] {
				"COLOR_ID"}, new String[] {"COLOR_CODE"},
				new String[] {"COLOR_ID"},
				"COLOR_CODE", true));
		detailDataSetSrcColumn10.setVisible(0);
		Column detailDataSetSrcColumn11 = new Column();
		detailDataSetSrcColumn11.setModel("COLOR.COLOR_NAME");
		detailDataSetSrcColumn11.setEditable(false);
		detailDataSetSrcColumn11.setPickList(new PickListDescriptor(colorDataSet,
				new String[] {
				"COLOR_ID"}, new String[] {"COLOR_NAME"},
				new String[] {"COLOR_ID"},
				"COLOR_NAME", true));
		Column detailDataSetSrcColumn12 = new Column();
		detailDataSetSrcColumn12.setModel("PRODUCT.SPEC_ID");
		detailDataSetSrcColumn12.setVisible(0);
		Column detailDataSetSrcColumn13 = new Column();
		detailDataSetSrcColumn13.setModel("SPEC.SPEC_CODE");
		detailDataSetSrcColumn13.setPickList(new PickListDescriptor(specDataSet,
				new String[] {
				"SPEC_ID"}, new String[] {"SPEC_CODE"},
				new String[] {"SPEC_ID"},
				"SPEC_CODE", true));
		detailDataSetSrcColumn13.setVisible(0);
		Column detailDataSetSrcColumn14 = new Column();
		detailDataSetSrcColumn14.setModel("SPEC.SPEC_NUM");
		detailDataSetSrcColumn14.setPickList(new PickListDescriptor(specDataSet,
				new String[] {
				"SPEC_ID"}, new String[] {"SPEC_NUM"},
				new String[] {"SPEC_ID"},
				"SPEC_NUM", true));
		detailDataSetSrcColumn14.setVisible(0);
		Column detailDataSetSrcColumn15 = new Column();
		detailDataSetSrcColumn15.setModel("SPEC.SPEC_NAME");
		detailDataSetSrcColumn15.setEditable(false);
		detailDataSetSrcColumn15.setPickList(new PickListDescriptor(specDataSet,
				new String[] {
				"SPEC_ID"}, new String[] {"SPEC_NAME"},
				new String[] {"SPEC_ID"},
				"SPEC_NAME", true));
		Column detailDataSetSrcColumn16 = new Column();
		detailDataSetSrcColumn16.setModel("PRODUCT.EDITION");
		detailDataSetSrcColumn16.setVisible(0);
		Column detailDataSetSrcColumn17 = new Column();
		detailDataSetSrcColumn17.setModel("SYS_CODE_DESC.EDITION_DESC");
		detailDataSetSrcColumn17.setEditable(false);
		detailDataSetSrcColumn17.setPickList(new PickListDescriptor(
				editionDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"EDITION"}, "DESCRIPTION", true));
		Column detailDataSetSrcColumn18 = new Column();
		// UNIT_WGT holds the product's unit weight. WEIGHT below shares the model but is filled by
		// the constructor's CalcFieldsListener.
		detailDataSetSrcColumn18.setModel("PROD_CLS.UNIT_WGT");
		detailDataSetSrcColumn18.setVisible(0);
		Column detailDataSetSrcColumn19 = new Column();
		detailDataSetSrcColumn19.setModel("PROD_CLS.UNIT_WGT");
		detailDataSetSrcColumn19.setColumnName("WEIGHT");
		detailDataSetSrcColumn19.setCalcType(1);
		detailDataSetSrcColumn19.setVisible(0);
		Column detailDataSetSrcColumn20 = new Column();
		detailDataSetSrcColumn20.setModel("PROD_CLS.UNIT_VOL");
		detailDataSetSrcColumn20.setVisible(0);
		Column detailDataSetSrcColumn21 = new Column();
		detailDataSetSrcColumn21.setModel("PROD_CLS.UNIT_VOL");
		detailDataSetSrcColumn21.setColumnName("VOLUME");
		detailDataSetSrcColumn21.setCalcType(1);
		detailDataSetSrcColumn21.setVisible(0);
		Column detailDataSetSrcColumn22 = new Column();
		detailDataSetSrcColumn22.setModel("BOX_DTL.LINE_NUM");
		detailDataSetSrcColumn22.setVisible(0);
		Column detailDataSetSrcColumnRowNum = new Column();
		detailDataSetSrcColumnRowNum.setModel("BOX_DTL.ROW_NUM");
		detailDataSetSrcColumnRowNum.setVisible(0);
		Column detailDataSetSrcColumn23 = new Column();
		detailDataSetSrcColumn23.setEditable(false);
		// TASK_QTY is read-only here. It comes from the related document's task or the box's
		// expected line.
		detailDataSetSrcColumn23.setModel("BOX_DTL.TASK_QTY");
		Column detailDataSetSrcColumn24 = new Column();
		detailDataSetSrcColumn24.setEditable(false);
		detailDataSetSrcColumn24.setVisible(0);
		// TTL_TASK_QTY sums TASK_QTY over the lines and feeds ttlTaskQtyLabel.
		detailDataSetSrcColumn24.setAgg(new AggDescriptor(null, "TASK_QTY",
				new SumAggOperator()));
		detailDataSetSrcColumn24.setCalcType(2);
		detailDataSetSrcColumn24.setModel("BOX.TTL_QTY");
		detailDataSetSrcColumn24.
				setColumnName("TTL_TASK_QTY");
		detailDataSetSrcColumn24.setCaption(MessageFormat.format(
				DataModel.getDefault().getCaption(
						"TTL_QTY_OF"),
				new Object[] {
				DataModel.getDefault().
				getCaption("TASK")}));
		Column detailDataSetSrcColumn25 = new Column();
		// QTY changes are checked against the line's TASK_QTY by
		// DetailDataSetQtyColumnChangeListener.
		detailDataSetSrcColumn25.addColumnChangeListener(
				new BoxUpFrame.
				DetailDataSetQtyColumnChangeListener());
		detailDataSetSrcColumn25.setModel("BOX_DTL.QTY");
		Column detailDataSetSrcColumn26 = new Column();
		detailDataSetSrcColumn26.setEditable(false);
		detailDataSetSrcColumn26.setVisible(0);
		// Keeps the model's name TTL_QTY and sums QTY over the lines. showStatus prints it in
		// regular mode.
		detailDataSetSrcColumn26.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		detailDataSetSrcColumn26.setCalcType(2);
		detailDataSetSrcColumn26.setModel("BOX.TTL_QTY");
		detailDataSetSrcColumn26.setDisplayMask("#####0");
		// VALD_QTY shares the QTY model under another name. It holds the counted quantity in
		// validation mode and carries the same quantity listener.
		Column detailDataSetSrcColumn27 = new Column();
		detailDataSetSrcColumn27.addColumnChangeListener(
				new BoxUpFrame.
				DetailDataSetQtyColumnChangeListener());
		detailDataSetSrcColumn27.setModel("BOX_DTL.QTY");
		detailDataSetSrcColumn27.setColumnName("VALD_QTY");
		detailDataSetSrcColumn27.setCaption(DataModel.getDefault().
											getCaption(
				"VALIDATION"));
		detailDataSetSrcColumn27.setVisible(0);
		Column detailDataSetSrcColumn28 = new Column();
		detailDataSetSrcColumn28.setEditable(false);
		detailDataSetSrcColumn28.setVisible(0);
		// TTL_VALD_QTY sums VALD_QTY. When it equals the master's TTL_QTY, the scan listener
		// offers to box up.
		detailDataSetSrcColumn28.setAgg(new AggDescriptor(null, "VALD_QTY",
				new SumAggOperator()));
		detailDataSetSrcColumn28.setCalcType(2);
		detailDataSetSrcColumn28.setModel("BOX.TTL_QTY");
		detailDataSetSrcColumn28.setCaption(MessageFormat.format(
				DataModel.getDefault().getCaption(
						"TTL_QTY_OF"),
				new Object[] {
				DataModel.getDefault().getCaption("VALIDATION")}));
		detailDataSetSrcColumn28.setColumnName("TTL_VALD_QTY");
		detailDataSetSrcColumn28.setDisplayMask("#####0");
		Column detailDataSetSrcColumn29 = new Column();
		detailDataSetSrcColumn29.setModel("PROD_CLS.UNIT_WGT");
		detailDataSetSrcColumn29.setColumnName("WGT_SUM");
		detailDataSetSrcColumn29.setCalcType(2);
		// WGT_SUM and VOL_SUM sum the calculated WEIGHT and VOLUME columns for the weight and
		// volume panels.
		detailDataSetSrcColumn29.setAgg(new AggDescriptor(null, "WEIGHT",
				new SumAggOperator()));
		detailDataSetSrcColumn29.setVisible(0);
		Column detailDataSetSrcColumn30 = new Column();
		detailDataSetSrcColumn30.setModel("PROD_CLS.UNIT_VOL");
		detailDataSetSrcColumn30.setColumnName("VOL_SUM");
		detailDataSetSrcColumn30.setCalcType(2);
		detailDataSetSrcColumn30.setAgg(new AggDescriptor(null, "VOLUME",
				new SumAggOperator()));
		detailDataSetSrcColumn30.setVisible(0);

		Column detailDataSetSrcColumn31 = new Column() ;
		detailDataSetSrcColumn31.setVisible(0);
		detailDataSetSrcColumn31.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		detailDataSetSrcColumn31.setCalcType(2);
		detailDataSetSrcColumn31.setScale(0);
		detailDataSetSrcColumn31.setPrecision(6);
		detailDataSetSrcColumn31.setDataType(Variant.BIGDECIMAL);
		detailDataSetSrcColumn31.setColumnName("MAX_LINE_NUM");

		Column detailDataSetSrcColumn32 = new Column() ;
		detailDataSetSrcColumn32.setVisible(0);
		// MAX_ROW_NUM does the same for ROW_NUM, which the spread view also lists in its key
		// columns.
		detailDataSetSrcColumn32.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		detailDataSetSrcColumn32.setCalcType(2);
		detailDataSetSrcColumn32.setScale(0);
		detailDataSetSrcColumn32.setPrecision(6);
		detailDataSetSrcColumn32.setDataType(Variant.BIGDECIMAL);
		detailDataSetSrcColumn32.setColumnName("MAX_ROW_NUM");

		detailDataSet.setColumns(new Column[] {
								 detailDataSetSrcColumn1,
								 detailDataSetSrcColumn2,
								 detailDataSetSrcColumn3,
								 detailDataSetSrcColumn4,
								 detailDataSetSrcColumn5,
								 detailDataSetSrcColumn6,
								 detailDataSetSrcColumn7,
								 detailDataSetSrcColumn8,
								 detailDataSetSrcColumn9,
								 detailDataSetSrcColumn10,
								 detailDataSetSrcColumn11,
								 detailDataSetSrcColumn12,
								 detailDataSetSrcColumn13,
								 detailDataSetSrcColumn14,
								 detailDataSetSrcColumn16,
								 detailDataSetSrcColumn17,
								 detailDataSetSrcColumn15,
								 detailDataSetSrcColumn18,
								 detailDataSetSrcColumn19,
								 detailDataSetSrcColumn20,
								 detailDataSetSrcColumn21,
								 detailDataSetSrcColumn22,
								 detailDataSetSrcColumnRowNum,
								 detailDataSetSrcColumn23,
								 detailDataSetSrcColumn24,
								 detailDataSetSrcColumn25,
								 detailDataSetSrcColumn26,
								 detailDataSetSrcColumn27,
								 detailDataSetSrcColumn28,
								 detailDataSetSrcColumn29,
								 detailDataSetSrcColumn30,
								 detailDataSetSrcColumn31,
								 detailDataSetSrcColumn32});
		detailDataSet.open();
		detailTdDataSet = new TdDataSet();
		// Key changes in the spread view are turned into product codes by this listener.
		detailTdDataSet.addKeysValidateListener(new BoxUpFrame.
												DetailTdDataSetTdKeysValidateListener());
		uidDataSet = new StorageDataSet();
		// The UID table is read-only for the user; rows come from the product input panel's UID
		// register.
		uidDataSet.setEnableInsert(false);
		uidDataSet.setEnableUpdate(false);
		Column uidDataSetSrcColumn1 = new Column();
		uidDataSetSrcColumn1.setModel("BOX_UID.PROD_UID");
		Column uidDataSetSrcColumn2 = new Column();
		uidDataSetSrcColumn2.setModel("BOX_UID.PROD_ID");
		uidDataSetSrcColumn2.setVisible(0);
		uidDataSet.setColumns(new Column[] {uidDataSetSrcColumn1,
							  uidDataSetSrcColumn2});
		uidDataSet.open();
		this.setTitle(DataModel.getDefault().
					  getCaption("BXN"));
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		mainToolBar = new JToolBar(DataModel.getDefault().
								   getCaption("TOOL_BAR"));
		this.getContentPane().add(mainToolBar, "North");
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setText("") drops the action name so the toolbar shows icons only. The caption stays as
		// the tooltip through SHORT_DESCRIPTION.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		boxUpButton = new JButton();
		boxUpButton.setAction(this.boxUpAction);
		boxUpButton.setText("");
		mainToolBar.add(boxUpButton);
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		mainToolBar.addSeparator();
		suspendButton = new JButton();
		suspendButton.setAction(suspendAction);
		suspendButton.setText("");
		mainToolBar.add(suspendButton);
		resumeButton = new JButton();
		resumeButton.setAction(resumeAction);
		resumeButton.setText("");
		mainToolBar.add(resumeButton);
		adjustButton = new JButton();
		adjustButton.setAction(adjustAction);
		adjustButton.setText("");
		mainToolBar.add(adjustButton);
		mainToolBar.addSeparator();
		deleteButton = new JButton();
		deleteButton.setAction(deleteAction);
		deleteButton.setText("");
		mainToolBar.add(deleteButton);
		mainToolBar.addSeparator();
		resetButton = new JButton();
		resetButton.setAction(resetAction);
		resetButton.setText("");
		mainToolBar.add(resetButton);
		showDetailButton = new JButton();
		showDetailButton.setAction(showDetailAction);
		showDetailButton.setText("");
		mainToolBar.add(showDetailButton);
		mainToolBar.addSeparator();
		rePrintButton = new JButton();
		rePrintButton.setAction(reprintAction);
		rePrintButton.setText("");
		mainToolBar.add(rePrintButton);
		reprintLastButton = new JButton();
		reprintLastButton.setAction(this.reprintLastAction);
		reprintLastButton.setText("");
		mainToolBar.add(reprintLastButton);
		mainToolBar.addSeparator();
		modelGroup = new ButtonGroup();
		regularRadio = new JRadioButton();
		// Both radios use the same listener class. prepared selects one from defaultMode, which
		// fires it and resets.
		regularRadio.addItemListener(new BoxUpFrame.ModeRadioItemListener());
		regularRadio.setText(DataModel.getDefault().
							 getCaption("REGULAR"));
		modelGroup.add(regularRadio);
		mainToolBar.add(regularRadio);
		validationRadio = new JRadioButton();
		validationRadio.addItemListener(new BoxUpFrame.ModeRadioItemListener());
		validationRadio.setText(DataModel.getDefault().
								getCaption("VALIDATION"));
		modelGroup.add(validationRadio);
		mainToolBar.add(validationRadio);
		mainToolBarPaddingPanel = new JPanel();
		mainToolBar.add(mainToolBarPaddingPanel);
		weightCheck = new JCheckBox();
		// The weight and volume checkboxes only show or hide their panels.
		weightCheck.addItemListener(new BoxUpFrame.WeightCheckItemListener());
		weightCheck.setText(DataModel.getDefault().
							getCaption("CSB.WEIGHT"));
		mainToolBar.add(weightCheck);
		volumeCheck = new JCheckBox();
		volumeCheck.addItemListener(new BoxUpFrame.VolumeCheckItemListener());
		volumeCheck.setText(DataModel.getDefault().
							getCaption("CSB.VOLUME"));
		mainToolBar.add(volumeCheck);

		// Print switch. prepared sets it from defaultPrint, and box up prints only while it is
		// ticked.
		printSwitchCheck = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
		mainToolBar.add(printSwitchCheck);

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel, "Center");
		detailPane = new JTabbedPane();
		mainPanel.add(detailPane);
		detailPanel = new JPanel();
		detailPane.addTab(DataModel.getDefault().
						  getCaption("DETAIL_INFO"),
						  null, detailPanel, null);
		detailPanel.setLayout(new BorderLayout());
		detailFooterPanel = new JPanel();
		detailPanel.add(detailFooterPanel, "South");
		java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
		// The rows and columns sized 5 act as gaps around the footer labels.
		gridBagLayout2.rowHeights = new int[] {5, 0, 5};
		gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		detailFooterPanel.setLayout(gridBagLayout2);
		detailFooterPaddingPanel = new JPanel();
		detailFooterPaddingPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterPaddingPanel,
							  new GridBagConstraints(3, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlTaskQtyPromptLabel = new JLabel();
		ttlTaskQtyPromptLabel.setText(MessageFormat.format(DataModel.
				getDefault().getLabel("TTL_QTY_OF"), new Object[] {DataModel.
									  getDefault().getCaption("TASK")}));
		detailFooterPanel.add(ttlTaskQtyPromptLabel,
							  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlTaskQtyLabel = new JdbLabel();
		ttlTaskQtyLabel.setDataSet(detailDataSet);
		ttlTaskQtyLabel.setColumnName("TTL_TASK_QTY");
		ttlTaskQtyLabel.setText("0");
		detailFooterPanel.add(ttlTaskQtyLabel,
							  new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountPromptLabel = new JLabel();
		rowCountPromptLabel.setText(DataModel.getDefault().
									getLabel(
				"ROW_COUNT"));
		detailFooterPanel.add(rowCountPromptLabel,
							  new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		detailFooterPanel.add(rowCountLabel,
							  new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailToolBar = new JToolBar(MessageFormat.format(DataModel.
														  getDefault().
														  getCaption(
				"TOOL_BAR_OF"), new Object[] {DataModel.getDefault().
											  getCaption("DETAIL")}));
		detailPanel.add(detailToolBar, "North");
		detailDeleteButton = new JButton();
		detailDeleteButton.setAction(detailDeleteAction);
		detailDeleteButton.setText("");
		detailToolBar.add(detailDeleteButton);
		detailClearButton = new JButton();
		detailClearButton.setAction(detailClearAction);
		detailClearButton.setText("");
		detailToolBar.add(detailClearButton);
		detailSpreadedCheck = new JCheckBox();
		detailSpreadedCheck.addItemListener(new BoxUpFrame.
											DetailSpreadedCheckItemListener());
		detailSpreadedCheck.setText(DataModel.getDefault().
									getCaption("SPREAD_OUT"));
		detailToolBar.add(detailSpreadedCheck);
		showTaskQtyCheck = new JCheckBox();
		showTaskQtyCheck.addItemListener(new BoxUpFrame.ShowTaskQtyCheckItemListener());
		showTaskQtyCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("DISPLAY_OBJECT"),
													  new Object[] {DataModel.getDefault().getCaption("BOX_DTL.TASK_QTY")}));
		detailToolBar.add(showTaskQtyCheck);
		detailTablePane = new TableScrollPane();
		detailPanel.add(detailTablePane, "Center");
		detailTable = new JdbTable();
		detailTable.setName("detailTable");
		detailTable.setDataSet(detailDataSet);
		detailTablePane.setViewportView(detailTable);
		// The preferred size is about 45 by 13 row heights.
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 45,
										detailTable.getRowHeight() * 13));
		uidPanel = new JPanel();
		uidPanel.setLayout(new BorderLayout());
		detailPane.addTab(MessageFormat.format(DataModel.getDefault().
											   getCaption("INFO_OF"),
											   new Object[] {DataModel.
											   getDefault().getCaption("UID")}),
						  null, uidPanel, null);
		uidToolBar = new JToolBar();
		uidPanel.add(uidToolBar, "North");
		uidRemoveButton = new JButton();
		uidRemoveButton.setAction(uidDeleteAction);
		uidRemoveButton.setText("");
		uidToolBar.add(uidRemoveButton);
		uidClearButton = new JButton();
		uidClearButton.setAction(uidClearAction);
		uidClearButton.setText("");
		uidToolBar.add(uidClearButton);
		uidTablePane = new TableScrollPane();
		uidPanel.add(uidTablePane, "Center");
		uidTable = new JdbTable();
		uidTable.setName("uidTable");
		uidTable.setDataSet(uidDataSet);
		uidTablePane.setViewportView(uidTable);
		uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 45,
									   uidTable.getRowHeight() * 13));
		uidFooterPanel = new JPanel();
		uidFooterPanel.setLayout(new BorderLayout());
		// "Last" places the UID footer at the end of the panel.
		uidPanel.add(uidFooterPanel, "Last");
		uidFooterRightPanel = new JPanel();
		java.awt.GridBagLayout gridBagLayout3 = new java.awt.GridBagLayout();
		gridBagLayout3.rowHeights = new int[] {5, 0, 5};
		gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
		uidFooterRightPanel.setLayout(gridBagLayout3);
		uidFooterPanel.add(uidFooterRightPanel, "East");
		uidRowCountPromptLabel = new JLabel();
		uidRowCountPromptLabel.setText(DataModel.getDefault().
									   getLabel(
				"ROW_COUNT"));
		uidFooterRightPanel.add(uidRowCountPromptLabel,
								new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		uidRowCountLabel = new JLabel();
		uidRowCountLabel.setText("0");
		uidFooterRightPanel.add(uidRowCountLabel,
								new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		masterPanel = new JPanel();
		java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();
		gridBagLayout4.rowWeights = new double[] {1};
		// The options panel in column 0 takes the spare width; the side panels keep their own
		// size.
		gridBagLayout4.columnWeights = new double[] {1, 0, 0, 0};
		masterPanel.setLayout(gridBagLayout4);
		mainPanel.add(masterPanel, "North");
		extraPanel = new JPanel();
		masterPanel.add(extraPanel,
						new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));
		java.awt.GridBagLayout gridBagLayout5 = new java.awt.GridBagLayout();
		extraPanel.setLayout(gridBagLayout5);
		weightPanel = new JPanel();
		weightPanel.setBorder(new TitledBorder(null,
											   DataModel.getDefault().
											   getCaption("CSB.WEIGHT"), TitledBorder.DEFAULT_JUSTIFICATION,
											   TitledBorder.DEFAULT_POSITION, null,
											   null));
		extraPanel.add(weightPanel,
					   new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											  new Insets(0, 0, 0, 0), 0, 0));
		weightPanel.setLayout(new BorderLayout(0, 0));
		wgtSumLabel = new JdbLabel();
		wgtSumLabel.setDataSet(detailDataSet);
		wgtSumLabel.setColumnName("WGT_SUM");
		wgtSumLabel.setText("0");
		wgtSumLabel.setHorizontalAlignment(SwingConstants.CENTER);
		wgtSumLabel.setForeground(SystemColor.activeCaption);
		// Sums are shown at twice the default font size, with the width multiplied by 6 to leave
		// room for longer numbers.
		wgtSumLabel.setFont(new  java.awt.Font(wgtSumLabel.getFont().getName(),
											   wgtSumLabel.getFont().getStyle(),
											   wgtSumLabel.getFont().getSize() * 2));
		Dimension _wgtSumLabeldimension = wgtSumLabel.getPreferredSize();
		_wgtSumLabeldimension.width *= 6;
		wgtSumLabel.setPreferredSize(_wgtSumLabeldimension);
		weightPanel.add(wgtSumLabel, "Center");
		volumePanel = new JPanel();
		volumePanel.setBorder(new TitledBorder(null,
											   DataModel.getDefault().
											   getCaption("CSB.VOLUME"),
											   TitledBorder.DEFAULT_JUSTIFICATION,
											   TitledBorder.DEFAULT_POSITION, null,
											   null));
		extraPanel.add(volumePanel,
					   new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											  new Insets(0, 0, 0, 0), 0, 0));
		volumePanel.setLayout(new BorderLayout(0, 0));
		volSumLabel = new JdbLabel();
		volSumLabel.setDataSet(detailDataSet);
		volSumLabel.setColumnName("VOL_SUM");
		volSumLabel.setText("0");
		volSumLabel.setHorizontalAlignment(SwingConstants.CENTER);
		volSumLabel.setForeground(SystemColor.activeCaption);
		volSumLabel.setFont(new  java.awt.Font(volSumLabel.getFont().getName(),
											   volSumLabel.getFont().getStyle(),
											   volSumLabel.getFont().getSize() * 2));
		Dimension _volSumLabeldimension = volSumLabel.getPreferredSize();
		_volSumLabeldimension.width *= 6;
		volSumLabel.setPreferredSize(_volSumLabeldimension);
		volumePanel.add(volSumLabel, "Center");
		ttlQtyPanel = new JPanel();
		ttlQtyPanel.setBorder(new TitledBorder(null,
											   DataModel.getDefault().
											   getCaption("BOX.TTL_QTY"),
											   TitledBorder.DEFAULT_JUSTIFICATION,
											   TitledBorder.DEFAULT_POSITION, null,
											   null));
		masterPanel.add(ttlQtyPanel,
						new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
											   new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JdbLabel();
		ttlQtyLabel.setDataSet(detailDataSet);
		ttlQtyLabel.setColumnName("TTL_QTY");
		ttlQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		ttlQtyLabel.setText("0");
		ttlQtyLabel.setForeground(SystemColor.activeCaption);
		// The total quantity uses four times the font size so it can be read at a distance.
		ttlQtyLabel.setFont(new  java.awt.Font(ttlQtyLabel.getFont().getName(),
											   ttlQtyLabel.getFont().getStyle(),
											   ttlQtyLabel.getFont().getSize() * 4));
		Dimension _ttlQtyLabelDimension = ttlQtyLabel.getPreferredSize();
		_ttlQtyLabelDimension.width *= 4;
		ttlQtyPanel.setLayout(new BorderLayout(0, 0));
		ttlQtyLabel.setPreferredSize(_ttlQtyLabelDimension);
		ttlQtyPanel.add(ttlQtyLabel);
		ttlValdQtyPanel = new JPanel();
		ttlValdQtyPanel.setBorder(new TitledBorder(null,
												   MessageFormat.format(
				DataModel.getDefault().getCaption(
						"TOTAL_VALUE"),
				new Object[] {DataModel.
				getDefault().getCaption("VALIDATION")}),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null,
				null));
		masterPanel.add(ttlValdQtyPanel,
						new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
											   new Insets(0, 0, 0, 0), 0, 0));
		ttlValdQtyLabel = new JdbLabel();
		ttlValdQtyLabel.setDataSet(detailDataSet);
		ttlValdQtyLabel.setColumnName("TTL_VALD_QTY");
		ttlValdQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		ttlValdQtyLabel.setText("0");
		ttlValdQtyLabel.setForeground(SystemColor.activeCaption);
		ttlValdQtyLabel.setFont(new  java.awt.Font(ttlValdQtyLabel.getFont().getName(),
												   ttlValdQtyLabel.getFont().getStyle(),
												   ttlValdQtyLabel.getFont().
												   getSize() * 4));
		Dimension _ttlValdQtyLabelDimension = ttlValdQtyLabel.getPreferredSize();
		_ttlValdQtyLabelDimension.width *= 4;
		ttlValdQtyPanel.setLayout(new BorderLayout(0, 0));
		ttlValdQtyLabel.setPreferredSize(_ttlValdQtyLabelDimension);
		ttlValdQtyPanel.add(ttlValdQtyLabel);
		optionsPanel = new JPanel();
		optionsPanel.setBorder(new TitledBorder(null,
												DataModel.getDefault().
												getCaption("OPTION"),
												TitledBorder.DEFAULT_JUSTIFICATION,
												TitledBorder.DEFAULT_POSITION, null,
												null));
		masterPanel.add(optionsPanel,
						new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));
		java.awt.GridBagLayout gridBagLayout6 = new java.awt.GridBagLayout();
		// The grid has thirteen columns: a 5-pixel gap followed by label and field, four times,
		// and a closing gap. The fields take the spare width through weight 1; odd rows are
		// 5-pixel gaps.
		gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout6.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
		gridBagLayout6.columnWeights = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
		optionsPanel.setLayout(gridBagLayout6);
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().
							  getLabel(
				"WAREH.WAREH_NUM"));
		// The warehouse, box kind and UID labels are drawn in the active caption color, unlike the
		// other labels.
		warehNumLabel.setForeground(SystemColor.activeCaption);
		optionsPanel.add(warehNumLabel,
						 new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(warehNumPanel,
						 new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(optionsDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);
		warehNumButton = new JdbButton();
		warehNumButton.setDataSet(optionsDataSet);
		warehNumButton.setColumnName("WAREH_NUM");
		warehNumButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumButton.setIcon(new ImageIcon(this.getClass().
											 getClassLoader().
											 getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehNumButton, "East");
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().
							   getLabel(
				"WAREH.WAREH_NAME"));
		optionsPanel.add(warehNameLabel,
						 new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setEditable(false);
		warehNameField.setDataSet(optionsDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		optionsPanel.add(warehNameField,
						 new GridBagConstraints(5, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		locNumPanel = new JPanel();
		locNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(locNumPanel,
						 new GridBagConstraints(11, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		locNumField = new JdbTextField();
		locNumField.setDataSet(optionsDataSet);
		locNumField.setColumnName("LOC_NUM");
		locNumPanel.add(locNumField);
		locNumButton = new JdbButton();
		locNumButton.setDataSet(optionsDataSet);
		locNumButton.setColumnName("LOC_NUM");
		locNumButton.setMargin(new Insets(0, 0, 0, 0));
		locNumButton.setIcon(new ImageIcon(this.getClass().
										   getClassLoader().
										   getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		locNumPanel.add(locNumButton, "East");
		locNumLabel = new JLabel();
		locNumLabel.setText(DataModel.getDefault().
							getLabel(
				"WAREH_LOC.LOC_NUM"));
		optionsPanel.add(locNumLabel,
						 new GridBagConstraints(10, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxKindLabel = new JLabel();
		boxKindLabel.setForeground(SystemColor.activeCaption);
		boxKindLabel.setText(DataModel.getDefault().
							 getLabel(
				"BXN.BOX_KIND"));
		optionsPanel.add(boxKindLabel,
						 new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxKindCombo = new JdbComboBox();
		boxKindCombo.setDataSet(optionsDataSet);
		boxKindCombo.setColumnName("BOX_KIND_DESC");
		// An empty prototype keeps the combo from sizing itself to its longest entry.
		boxKindCombo.setPrototypeDisplayValue("");
		optionsPanel.add(boxKindCombo,
						 new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		uidEnabledLabel = new JLabel();
		uidEnabledLabel.setForeground(SystemColor.activeCaption);
		uidEnabledLabel.setText(DataModel.getDefault().
								getLabel(
				"BOX.UID_ENABLED"));
		optionsPanel.add(uidEnabledLabel,
						 new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		uidEnabledCombo = new JdbComboBox();
		optionsPanel.add(uidEnabledCombo,
						 new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		uidEnabledCombo.setDataSet(optionsDataSet);
		uidEnabledCombo.setColumnName("UID_ENABLED_DESC");
		uidEnabledCombo.setPrototypeDisplayValue("");
		relDocTypeLabel = new JLabel();
		relDocTypeLabel.setText(DataModel.getDefault().
								getLabel(
				"BXN.REL_DOC_TYPE"));
		optionsPanel.add(relDocTypeLabel,
						 new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		relDocTypeCombo = new JdbComboBox();
		relDocTypeCombo.setDataSet(optionsDataSet);
		relDocTypeCombo.setColumnName("REL_DOC_TYPE_DESC");
		relDocTypeCombo.setPrototypeDisplayValue("");
		optionsPanel.add(relDocTypeCombo,
						 new GridBagConstraints(8, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		relDocNumPanel = new JPanel();
		relDocNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(relDocNumPanel,
						 new GridBagConstraints(11, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		relDocNumField = new JdbTextField();
		relDocNumField.setDataSet(optionsDataSet);
		relDocNumField.setColumnName("REL_DOC_NUM");
		// Double-clicking the number opens the related document.
		relDocNumField.addMouseListener(new BoxUpFrame.RelDocNumFieldMouseListener());
		relDocNumPanel.add(relDocNumField);
		relDocNumButton = new JdbButton();
		relDocNumButton.setDataSet(optionsDataSet);
		relDocNumButton.setColumnName("REL_DOC_NUM");
		relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
		relDocNumButton.setIcon(new ImageIcon(this.getClass().
											  getClassLoader().
											  getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		relDocNumPanel.add(relDocNumButton, "East");
		relDocNumLabel = new JLabel();
		relDocNumLabel.setText(DataModel.getDefault().
							   getLabel(
				"BXN.REL_DOC_NUM"));
		optionsPanel.add(relDocNumLabel,
						 new GridBagConstraints(10, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));


		// third row
		boxStdLabel = new JLabel();
		boxStdLabel.setText(DataModel.getDefault().
							getLabel("BOX_STD"));
		optionsPanel.add(boxStdLabel,
						 new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxStdCombo = new JdbComboBox();
		boxStdCombo.setDataSet(optionsDataSet);
		boxStdCombo.setColumnName("BOX_STD_NAME");
		optionsPanel.add(boxStdCombo,
						 new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		boxStdCombo.setPrototypeDisplayValue("");

		satNumLabel = new JLabel();
		satNumLabel.setText(DataModel.getDefault().
							getLabel("SAT.SAT_NUM"));
		optionsPanel.add(satNumLabel,
						 new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		satNumField = new JdbTextField();
		satNumField.setDataSet(optionsDataSet);
		satNumField.setColumnName("SAT_NUM");
		optionsPanel.add(satNumField,
						 new GridBagConstraints(5, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));

		pckrNumLabel = new JLabel();
		pckrNumLabel.setText(DataModel.getDefault().
							 getLabel("PCKR.PCKR_NUM"));
		optionsPanel.add(pckrNumLabel,
						 new GridBagConstraints(7, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxNumPanel = new JPanel();
		boxNumPanel.setLayout(new BorderLayout());
		optionsPanel.add(boxNumPanel,
						 new GridBagConstraints(8, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));
		pckrNumField = new JdbTextField();
		pckrNumField.setDataSet(optionsDataSet);
		pckrNumField.setColumnName("PCKR_NUM");
		boxNumPanel.add(pckrNumField);
		pckrNumButton = new JdbButton();
		pckrNumButton.setDataSet(optionsDataSet);
		pckrNumButton.setColumnName("PCKR_NUM");
		pckrNumButton.setMargin(new Insets(0, 0, 0, 0));
		pckrNumButton.setIcon(new ImageIcon(this.getClass().
											getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		boxNumPanel.add(pckrNumButton, "East");

		pckrNameLabel = new JLabel();
		pckrNameLabel.setText(DataModel.getDefault().
							  getLabel("PCKR.PCKR_NAME"));
		optionsPanel.add(pckrNameLabel,
						 new GridBagConstraints(10, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pckrNameField = new JdbTextField();
		pckrNameField.setDataSet(optionsDataSet);
		pckrNameField.setColumnName("PCKR_NAME");
		pckrNameField.setEditable(false);
		optionsPanel.add(pckrNameField,
						 new GridBagConstraints(11, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));


		// 4th row

		cpdUnitCodeLabel = new JLabel();
		cpdUnitCodeLabel.setText(DataModel.getDefault().
								 getLabel("CPD_UNIT.CPD_UNIT_CODE"));
		optionsPanel.add(cpdUnitCodeLabel,
						 new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cpdUnitCodeField = new JdbTextField();
		cpdUnitCodeField.setDataSet(optionsDataSet);
		cpdUnitCodeField.setColumnName("CPD_UNIT_CODE");
		cpdUnitCodeField.setEditable(false);
		optionsPanel.add(cpdUnitCodeField,
						 new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));

		cpdUnitNameLabel = new JLabel();
		cpdUnitNameLabel.setText(DataModel.getDefault().
								 getLabel("CPD_UNIT.CPD_UNIT_NAME"));
		optionsPanel.add(cpdUnitNameLabel,
						 new GridBagConstraints(4, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cpdUnitNameField = new JdbTextField();
		cpdUnitNameField.setDataSet(optionsDataSet);
		cpdUnitNameField.setColumnName("CPD_UNIT_NAME");
		cpdUnitNameField.setEditable(false);
		optionsPanel.add(cpdUnitNameField,
						 new GridBagConstraints(5, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));

		cpdWarehCodeLabel = new JLabel();
		cpdWarehCodeLabel.setText(DataModel.getDefault().
								  getLabel(
				"CPD_WAREH.CPD_WAREH_NUM"));
		optionsPanel.add(cpdWarehCodeLabel,
						 new GridBagConstraints(7, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cpdWarehCodeField = new JdbTextField();
		cpdWarehCodeField.setEditable(false);
		cpdWarehCodeField.setDataSet(optionsDataSet);
		cpdWarehCodeField.setColumnName("CPD_WAREH_NUM");
		optionsPanel.add(cpdWarehCodeField,
						 new GridBagConstraints(8, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));

		cpdWarehNameLabel = new JLabel();
		cpdWarehNameLabel.setText(DataModel.getDefault().
								  getLabel(
				"CPD_WAREH.CPD_WAREH_NAME"));
		optionsPanel.add(cpdWarehNameLabel,
						 new GridBagConstraints(10, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cpdWarehNameField = new JdbTextField();
		cpdWarehNameField.setDataSet(optionsDataSet);
		cpdWarehNameField.setColumnName("CPD_WAREH_NAME");
		cpdWarehNameField.setEditable(false);
		optionsPanel.add(cpdWarehNameField,
						 new GridBagConstraints(11, 6, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));


		footerPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		footerPanel.setLayout(gridBagLayout);
		this.getContentPane().add(footerPanel, "South");
		progressPanel = new JPanel();
		// The worker shows its progress in this panel, as attached in the open handler.
		footerPanel.add(progressPanel,
						new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));
		progressPanel.setLayout(new BorderLayout());
		basicInfoPanel = new JPanel();
		basicInfoPanel.setBorder(new TitledBorder(null,
												  DataModel.getDefault().
												  getCaption("BASIC_INFO"),
												  TitledBorder.DEFAULT_JUSTIFICATION,
												  TitledBorder.DEFAULT_POSITION, null, null));
		java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
		gridBagLayout1.rowHeights = new int[] {0, 5};
		gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
		basicInfoPanel.setLayout(gridBagLayout1);
		footerPanel.add(basicInfoPanel,
						new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));

		boxCodeLabel = new JLabel();
		basicInfoPanel.add(boxCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0));
		boxCodeLabel.setText(DataModel.getDefault().getLabel("BOX.BOX_CODE"));
		boxCodeField = new JdbTextField();
		boxCodeField.setColumns(10);
		basicInfoPanel.add(boxCodeField,
						   new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												  new Insets(0, 0, 0, 0), 0, 0));
		boxCodeField.setDataSet(optionsDataSet);
		boxCodeField.setColumnName("BOX_CODE");
		// Scanner input sits between the box code and the remarks.
		productInputPanel = new ProductInputPanel();
		footerPanel.add(productInputPanel,
						new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setBorder(new TitledBorder(null,
												DataModel.getDefault().
												getCaption("BXN.REMARKS"),
												TitledBorder.DEFAULT_JUSTIFICATION,
												TitledBorder.DEFAULT_POSITION, null,
												null));
		footerPanel.add(remarksPanel,
						new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
											   new Insets(0, 0, 0, 0), 0, 0));
		java.awt.GridBagLayout gridBagLayout9 = new java.awt.GridBagLayout();
		gridBagLayout9.columnWidths = new int[] {5, 0, 5};
		gridBagLayout9.rowHeights = new int[] {0, 5};
		remarksPanel.setLayout(gridBagLayout9);
		remarksField = new JdbTextField();
		// Remarks are bound to the master row directly instead of being copied over from the
		// options.
		remarksField.setDataSet(masterDataSet);
		remarksField.setColumnName("REMARKS");
		remarksPanel.add(remarksField,
						 new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
												new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * 构造函数
	 */
	public BoxUpFrame() {
		// The size is provisional; pack below resizes the frame to the preferred sizes.
		setBounds(0, 0, 720, 540);
		// Closing is left to the internal frame listener, which asks before discarding unsaved
		// scans.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// A failure while building is only printed; the frame is still packed.
		try {

			// 创建组件
			buildComponents();


			// 流水单Table上的统计字段监听
			this.detailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				// WEIGHT and VOLUME are unit values times the line quantity: VALD_QTY in
				// validation mode, QTY otherwise. A unit weight of 0.5 with 12 pieces gives 6.
				public void calcFields(ReadRow sourceRow, DataRow targetRow, boolean calcAll) {
					targetRow.setBigDecimal("WEIGHT", sourceRow.getBigDecimal("UNIT_WGT").multiply(
							sourceRow.getBigDecimal(validationRadio.isSelected() ? "VALD_QTY" : "QTY"
							)));
					targetRow.setBigDecimal("VOLUME", sourceRow.getBigDecimal("UNIT_VOL").multiply(
							sourceRow.getBigDecimal(validationRadio.isSelected() ? "VALD_QTY" : "QTY"
							)));
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();


		// 注册装箱快捷键
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "BOX_UP");
		// F9 runs box up while focus is anywhere inside the frame.
		this.getActionMap().put("BOX_UP", this.boxUpAction);

		// 关联单号的超链接的启用
		UIHelper.enableHyperlink(relDocNumLabel, true);

		// 参数单据编辑侦听 修改状态 和数据的校验
		this.optionsDataSet.addEditListener(new EditAdapter() {


			// A new options row gets the owner unit from the session, the frame's boxReason, UID
			// off and the default kind. The default related type follows the reason: D gives GDN,
			// R gives GRN, and others use defaultRelDocType when it is set.
			public void inserted(DataSet dataSet) {

				dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID")); // 货 主
				dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
						"OWNER_CODE")); // 货 主
				dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
						"OWNER_NAME")); // 货 主


				dataSet.setString("BOX_RSN", boxReason); // 打包单据类型
				dataSet.setString("UID_ENABLED", "F"); // 默认不启用UID
				dataSet.setString("BOX_KIND", defaultBoxKind); // 缺省的装箱方式
				if (boxReason.equals("D"))
					dataSet.setString("REL_DOC_TYPE", "GDN");
				else if (boxReason.equals("R"))
					dataSet.setString("REL_DOC_TYPE", "GRN");
				else if (defaultRelDocType != null)
					dataSet.setString("REL_DOC_TYPE", defaultRelDocType);


			}

			public void modifying(DataSet dataSet) {
				// Edits refresh the buttons, except while loading or on a row not yet posted.
				if (loading || dataSet.isEditingNewRow())
					return;
				showStatus();
			}

			public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
				if (loading)
					return;
				// Posting the options row runs validateMaster, so a missing warehouse, kind,
				// location or document number stops the post.
				validateMaster();

			}

			public void updating(DataSet dataSet, ReadWriteRow updatedRow, ReadRow selectedRow)
					throws Exception {
				if (loading)
					return;
				validateMaster();

			}
		});
		// 流水单数据集上的数据行编辑侦听 修改状态 和数据的校验
		this.detailDataSet.addEditListener(new EditAdapter() {
			public void modifying(DataSet dataSet) {
				if (loading)
					return;
				// Editing a line first posts pending options, so validateMaster runs before any
				// line changes.
				if (optionsDataSet.isEditing())
					optionsDataSet.post();
				showStatus();
			}

			// Deleting a line also removes the UIDs of the same product. loading keeps the UID
			// listener from lowering the line being deleted.
			public void deleting(DataSet dataSet) throws Exception {
				if (loading)
					return;
				if (optionsDataSet.isEditing())
					optionsDataSet.post();
				try {
					loading = true;
					DataRow locateRow = new DataRow(uidDataSet, "PROD_ID");
					locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
					// After each delete, locate finds the next UID of the product until none is
					// left.
					while (uidDataSet.locate(locateRow, Locate.FIRST))
						uidDataSet.deleteRow();
				} finally {
					loading = false;
				}
			}

			public void inserting(DataSet dataSet) throws Exception {
				if (loading)
					return;
				if (optionsDataSet.isEditing())
					optionsDataSet.post();
			}

			public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
				if (loading)
					return;
				// Posting a line runs validateDetail, which checks required values and numbers new
				// lines.
				validateDetail(dataSet);

			}

			public void updating(DataSet dataSet, ReadWriteRow updatedRow, ReadRow selectedRow)
					throws Exception {
				if (loading)
					return;
				validateDetail(dataSet);

			}
		});

		// 流水单数据集上的数据变换监听 修改状态监听
		this.detailDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent event) {
				if (loading)
					return;
				// Any data change outside loading refreshes buttons and totals.
				showStatus();
			}
		});

		// UID数据集 编辑侦听
		this.uidDataSet.addEditListener(new EditAdapter() {
			// Deleting one UID lowers its product's line by one, and deletes the line when it held
			// exactly 1: QTY 3 becomes 2, QTY 1 removes the line.
			public void deleting(DataSet dataSet) {
				if (loading)
					return;
				try {
					// loading keeps the line delete from also removing this product's remaining
					// UIDs.
					loading = true;

					DataRow LocateRow = new DataRow(detailDataSet, "PROD_ID");
					LocateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
					if (detailDataSet.locate(LocateRow, Locate.FIRST)) {
						if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0)
							detailDataSet.deleteRow();
						else
							detailDataSet.setBigDecimal("QTY", detailDataSet
									.getBigDecimal("QTY").subtract(BigDecimal.ONE));
					}
				} finally {
					loading = false;
				}


			}

		});


		// 当前窗口的事件侦听
		this.addInternalFrameListener(new InternalFrameAdapter() {
			// Ties the worker to progressPanel together with the toolbar and detail panel, sets
			// the three callbacks, and starts the background preparation.
			public void internalFrameOpened(InternalFrameEvent e) { // 窗口开启

				// 链接 模态线程检查面板
				worker.attachDesktop(getTitle(),
						3, progressPanel, new Component[]{
							mainToolBar, detailPanel});

				// 异步线程结束回调
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object returnValue) {

						// All three callbacks are dropped first, so later worker runs start
						// without them.
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						boolean ok = true;

						try {
							// prepared fills the lookup sets and defaults. Any error is shown and
							// the frame then closes.
							prepared(returnValue);
						} catch (Exception ex) {
							ok = false;
							JOptionPane.showMessageDialog(BoxUpFrame.this,
									ExceptionFormat.format(ex), getTitle(),
									0);
						}

						// The frame stays open only with the privilege and a successful prepare.
						if (canDo && ok){
							showStatus();
						}else{
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
							return;
						}


					}
				});
				// 异常更正回调
				worker.setCorrector(new WireWorker.Corrector() {
					// A failure in the background preparation closes the frame.
					public void correct(Throwable thrown) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}

				});
				// 返回恢复回调
				worker.setResumer(new WireWorker.Resumer() {
					// A resume from the worker also closes the frame.
					public void resume() {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});

				// 线程预处理
				worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
					public Object work() throws Throwable {

						// Lookup data first, then the privilege check. The returned slots reach
						// the hook above.
						Object ret = prepareData();
						checkPrivileges();
						return ret;
					}
				});

				// 启动异步线程
				worker.start();

			}

			// 窗口关闭前
			public void internalFrameClosing(InternalFrameEvent frameEvent) {
				// 有修改时先确认
				if (isModified())
					if (JOptionPane.showConfirmDialog(BoxUpFrame.this,
							res.getString("MSG_EXIT_PROMPT_WHEN_SCANNING"), getTitle(),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						return;
				// Any running remote task is interrupted before the frame is disposed.
				worker.interrupt();
				dispose();// 处理窗口

			}

			// 处理窗口关闭后
			public void internalFrameClosed(InternalFrameEvent frameEvent) {
				// 关闭浮动的工具栏
				 java.awt.Container topLevelAncestor;
				// A toolbar dragged out of the frame floats in its own window; those windows are
				// disposed together with the frame.
				for (final JToolBar tb : new JToolBar[]{mainToolBar, detailToolBar}) {

					topLevelAncestor = tb.getTopLevelAncestor();
					if (topLevelAncestor instanceof Window) ((Window) topLevelAncestor).dispose();
				}
			}
		});

		// 产品录入面板的初始化
		// 数量挑取监听
		final ProductInputPanel.QuantityLoadable dl = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, null);
		// The quantity loader works on detailDataSet.
		this.productInputPanel.quantityLoader = dl;

		// 产品选择事件的侦听

		this.productInputPanel.listener = new ProductInputListener() {
			// Called with the records the scanner resolved, each carrying PROD_CODE and QTY.
			public void input(RecordSet recordSet) {


				// Scans count only while lines may be edited (UID off) or UID input is open.
				if (detailTable.isEditable() || productInputPanel.isUIDOpen()) {
					// An open cell editor and any pending row are committed first, so that locate
					// sees current values.
					if (detailTable.isEditing())
						detailTable.getCellEditor().stopCellEditing();

					detailTable.getDataSet().post();
					DataRow locateRow = new DataRow(BoxUpFrame.this.detailDataSet, "PROD_CODE");

					// Either flag lets a scan add to an existing line. With neither set, a
					// repeated product raises the duplicate message.
					boolean accumulative = productInputPanel.isAccumulative();
					boolean overwrite = productInputPanel.isOverwrite();

					for (int i = 0; i < recordSet.recordCount(); i++) {
						boolean found = false;
						prodRecord = recordSet.getRecord(i);
						String prodCode = prodRecord.getField("PROD_CODE").getString();
						BigDecimal qty = prodRecord.getField("QTY").getNumber();
						// 在判定已输入时, 先尝试定位
						locateRow.setString("PROD_CODE", prodCode);
						// A matching line gets the scanned quantity added. In regular mode QTY 2
						// plus 1 gives 3; in validation mode VALD_QTY grows instead.
						if (detailDataSet.locate(locateRow, Locate.FIRST)) {
							if (accumulative || overwrite) {
								found = true;

								detailDataSet.editRow();
								if (!validationRadio.isSelected()) {
									detailDataSet.setBigDecimal("QTY", detailDataSet
											.getBigDecimal("QTY").add(qty));
								}
								if (validationRadio.isSelected()) {
									detailDataSet.setBigDecimal("VALD_QTY", detailDataSet
											.getBigDecimal("VALD_QTY").add(qty));
								}
								detailDataSet.post();
								// Cleared so no later column change reuses this record.
								prodRecord = null;
								detailDataSet.goToRow(detailDataSet.getRow());
							} else
								throw new DataSetException(MessageFormat.format(
										DataModel.getDefault().getSentence(
												"MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
										.getCaption("PRODUCT.PROD_CODE"), prodCode));
						}

						if (!found) {
							try {

								// validateProduct checks AA/BA consistency and membership in the
								// related document or box before a row is inserted.
								validateProduct(prodRecord);

								detailDataSet.insertRow(false);

								// Setting PROD_CODE fires its listener, which reuses prodRecord
								// and fills TASK_QTY from the matched reference line.
								detailDataSet.setString("PROD_CODE", prodCode);

								// Regular mode stores the scan as QTY. Validation mode stores
								// TASK_QTY as QTY and the scan as VALD_QTY, so expected 6 with one
								// scanned gives QTY 6 and VALD_QTY 1.
								if (!validationRadio.isSelected())
									detailDataSet.setBigDecimal("QTY", qty);
								else
									detailDataSet.setBigDecimal("QTY", detailDataSet
											.getBigDecimal("TASK_QTY")); // 验货 & NOT ADD MODE
								// VALD_QTY 首次使用QTY加载
								if (validationRadio.isSelected())
									detailDataSet.setBigDecimal("VALD_QTY", qty);

								detailDataSet.post();

							} catch (Exception e) {
								// A failed insert is cancelled so no half-filled line remains, and
								// the message is passed on.
								detailDataSet.cancel();
								throw new RuntimeException(e.getMessage());
							}

						}

					}

					// 验货状态下, 验货总数与总数量相等时, 提示是否执行装箱
					if (validationRadio.isSelected()
							&& masterDataSet.getBigDecimal("TTL_QTY").compareTo(
							detailDataSet.getBigDecimal("TTL_VALD_QTY")) == 0)
						if (JOptionPane.showConfirmDialog(BoxUpFrame.this,
								res.getString("MSG_VALIDATION_AUTO_BOX_UP_PROMT"), title,
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									boxUpButton.doClick();
								}
							});

				}

			}
		};


		// 产品UID校验器安装 - DataSet方式
		this.productInputPanel.uidValidator = new ProductUIDDataSetValidator(this.uidDataSet,
				"PROD_UID");

		// 产品UID录入器安装 - DataSet方式
		this.productInputPanel.uidRegister = new ProductUIDDataSetRegister(this.uidDataSet,
				"PROD_UID", "");

		// 禁用UID录入
		this.productInputPanel.setUIDOpen(false);
		// UID entry starts closed; the UID_ENABLED listener opens it.
		this.productInputPanel.setUIDOnly(false);
		this.productInputPanel.setEnableBoxCode(true); // 启用支持装箱条码
	}
	
	protected SaveAction saveAction = new SaveAction();
	
	/**
	 * 装箱暂停动作
	 */
	protected SuspendAction suspendAction = new SuspendAction();

	/**
	 * Shows or hides TASK_QTY and rebinds the table so its columns are rebuilt.
	 */
	private class ShowTaskQtyCheckItemListener implements
			java.awt.event.ItemListener {

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			detailDataSet.getColumn("TASK_QTY").setVisible(
					showTaskQtyCheck.isSelected() ? 1 : 0);

			if (detailTable.getDataSet() == detailTdDataSet) {
				// Reassign the data sets so the components refresh
				detailTdDataSet.setDataSet(null);
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(null);
				detailTable.setDataSet(detailTdDataSet);
			} else {
				detailTable.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
			}
		}

	}

	/**
	 * 对单据头进行校验
	 * 
	 * @throws Exception
	 *             若出现错误
	 */
	protected void validateMaster() throws Exception {
		// 检验仓库
		if (optionsDataSet.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(optionsDataSet.getColumn("WAREH_NUM"),
					warehNumField);
		// 检验纸箱类型
		if (optionsDataSet.getString("BOX_KIND").length() == 0)
			throw new ColumnRequiredException(optionsDataSet
					.getColumn("BOX_KIND"), boxKindCombo);
		// 检验库位
		if (BoolStr.getBoolean(optionsDataSet.getString("LOC_ADOPTED"))
				&& optionsDataSet.isNull("LOC_ID"))
			throw new ColumnRequiredException(optionsDataSet.getColumn("LOC_NUM"),
					locNumField);

		// 检验关联单据
		if (optionsDataSet.getString("REL_DOC_TYPE").length() != 0
				&& optionsDataSet.getString("REL_DOC_NUM").length() == 0)
			throw new ColumnRequiredException(optionsDataSet.getColumn("REL_DOC_NUM"),
					relDocNumField);
	}

	/**
	 * 对单据体进行校验
	 * 
	 * @param detailDataSet
	 *            单据体数据集对象
	 * @throws Exception
	 *             若出现错误
	 */
	protected void validateDetail(DataSet detailDataSet)
			throws Exception {
		// 校验
		if (detailDataSet == this.detailDataSet) {
			// validateDetail acts only when called for detailDataSet itself. Lines need a product
			// code and a quantity.
			if (detailDataSet.getString("PROD_CODE").length() == 0)
				throw new ColumnRequiredException(detailDataSet.getColumn("PROD_CODE"));
			if (detailDataSet.isNull("QTY"))
				throw new ColumnRequiredException(detailDataSet.getColumn("QTY"));
			// VALD_QTY is required only in validation mode.
			if (this.validationRadio.isSelected() && detailDataSet.isNull("VALD_QTY"))
				throw new ColumnRequiredException(detailDataSet.getColumn("VALD_QTY"));
			// LINE_NUM为空或为新增行时取最大LINE_NUM加1；ROW_NUM为空时取最大ROW_NUM加1
			if (detailDataSet.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
				detailDataSet.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
			// A ROW_NUM already set is kept. With rows 3 and 7, a new row gets 8, and the gap is
			// not reused.
			if (detailDataSet.isNull("ROW_NUM"))
				detailDataSet.setBigDecimal("ROW_NUM", detailDataSet.getBigDecimal(
						"MAX_ROW_NUM").add(BigDecimal.ONE));
		}
	}

	/**
	 * 校验货品；必要时检索其在关联单据或纸箱中的单据体记录
	 * 
	 * @param productRecord
	 *            货品记录
	 * @throws DataSetException
	 *             若校验不通过
	 */
	protected void validateProduct(Record productRecord) throws DataSetException {
		// AA、BA类纸箱的货品品种、颜色、版本必须一致：已有则校验，否则填入
		if (optionsDataSet.getString("BOX_KIND").equals("AA")
				|| optionsDataSet.getString("BOX_KIND").equals("BA"))
			if (!masterDataSet.isNull("PROD_CLS_ID")) {
				// Once the master holds product class, color and edition, each later product must
				// match all three.
				if (!masterDataSet.getBigDecimal("PROD_CLS_ID").equals(
						productRecord.getField("PROD_CLS_ID").getNumber())
						|| !masterDataSet.getBigDecimal("COLOR_ID").equals(
								productRecord.getField("COLOR_ID").getNumber())
						|| !masterDataSet.getString("EDITION").equals(
								productRecord.getField("EDITION").getString()))
					throw new DataSetException(BoxUpFrame.res
							.getString("MSG_BOX_DETAIL_DOES_NOT_MATCH_BXI_REQUIREMENT"));
			} else {
				// The first accepted product sets the three values on the master; the BOX_KIND
				// listener clears them.
				masterDataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
						"PROD_CLS_ID").getNumber());
				masterDataSet.setBigDecimal("COLOR_ID", productRecord.getField(
						"COLOR_ID").getNumber());
				masterDataSet.setString("EDITION", productRecord.getField("EDITION")
						.getString());
			}

		// 检验货品是否在关联单据中存在，存在则记下其单据体记录，否则报错
		String relDocType = optionsDataSet.getString("REL_DOC_TYPE");
		// Validation mode checks against the box's expected lines, regular mode against the
		// related document's tasks.
		RecordSet filterRecordSet = (validationRadio.isSelected() ? boxDtlVldRs
				: relDocRs);
		// With no reference set there is nothing to check against, so any product passes.
		if (filterRecordSet != null)
			// 如果允许直接装箱，则不检验关联单据
			if (boxUpDirectlyAllowed
					&& (relDocRs == null || relDocRs.recordCount() == 0)
					&& relDocRc != null
					&& !BoolStr.getBoolean(relDocRc.getField("BOX_SCHD").getString())
					&& (relDocType.equals("GDN")
							&& !BoolStr.getBoolean(relDocRc.getField(
									"PICK_REQD").getString())
							&& !BoolStr.getBoolean(relDocRc.getField("RCK_REQD")
									.getString())
							|| relDocType.equals("GRN")
							&& !BoolStr.getBoolean(relDocRc.getField("ACPT_REQD")
									.getString())))
				;// 直接装箱，不检验
			else {
				// 检验货品是否存在
				int index = filterRecordSet.locate(0, "PROD_ID", productRecord.getField(
						"PROD_ID").getNumber(), 0);
				// A product absent from the reference set is rejected. The message names the box
				// code or the document number, and the product code.
				if (index < 0)
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption(
									validationRadio.isSelected() ? "BOX" : optionsDataSet
											.getString("REL_DOC_TYPE")),
							validationRadio.isSelected() ? optionsDataSet
									.getString("BOX_CODE") : optionsDataSet
									.getString("REL_DOC_NUM"), productRecord.getField(
									"PROD_CODE").getString()));

				// The matched reference line is left for the PROD_CODE listener, which takes its
				// QTY as TASK_QTY.
				srcDtlRecord = filterRecordSet.getRecord(index);
			}
	}

	/**
	 * 保存纸箱数据
	 * 
	 * @param postingAction
	 *            触发保存的动作
	 */
	protected void saveBox(final Action postingAction) {
		// Validation happens through the posts: the options post runs validateMaster and the line
		// post runs validateDetail.
		try {
			// 准备好数据再开始保存
			optionsDataSet.post();
			detailDataSet.post();

			// 由选项数据更改主记录
			masterDataSet.setBigDecimal("UNIT_ID", optionsDataSet
					.getBigDecimal("UNIT_ID"));
			masterDataSet.setString("UNIT_CODE", optionsDataSet
					.getString("UNIT_CODE"));
			masterDataSet.setString("UNIT_NAME", optionsDataSet
					.getString("UNIT_NAME"));
			masterDataSet.setBigDecimal("WAREH_ID", optionsDataSet
					.getBigDecimal("WAREH_ID"));
			masterDataSet.setString("WAREH_NUM", optionsDataSet
					.getString("WAREH_NUM"));
			masterDataSet.setString("WAREH_NAME", optionsDataSet
					.getString("WAREH_NAME"));
			// A box code typed in regular mode is copied only onto a new note.
			if (regularRadio.isSelected() && masterDataSet.isEditingNewRow()
					&& optionsDataSet.getString("BOX_CODE").length() > 0)
				masterDataSet.setString("BOX_CODE", optionsDataSet
						.getString("BOX_CODE"));

			// Related document fields are copied or nulled, so clearing them in the options also
			// clears them on the note.
			if (! optionsDataSet.isNull("REL_DOC_TYPE")) {
				masterDataSet.setString("REL_DOC_TYPE", optionsDataSet
						.getString("REL_DOC_TYPE"));
			}else
				masterDataSet.setString("REL_DOC_TYPE", null);
			
			if (! optionsDataSet.isNull("REL_DOC_UNIT_ID")) {
				masterDataSet.setBigDecimal("REL_DOC_UNIT_ID", optionsDataSet
						.getBigDecimal("REL_DOC_UNIT_ID"));
				masterDataSet.setString("REL_DOC_UNIT_CODE", optionsDataSet
						.getString("REL_DOC_UNIT_CODE"));
			}else {
				masterDataSet.setBigDecimal("REL_DOC_UNIT_ID", null);
				masterDataSet.setString("REL_DOC_UNIT_CODE", null);				
			}
			
			if (! optionsDataSet.isNull("REL_DOC_NUM")) {
				masterDataSet.setString("REL_DOC_NUM", optionsDataSet
						.getString("REL_DOC_NUM"));
			} else
				masterDataSet.setString("REL_DOC_NUM", null);

			// 未指定库位时使用全局ID
			if (optionsDataSet.isNull("LOC_ID"))
				masterDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
			else
				masterDataSet.setBigDecimal("LOC_ID", optionsDataSet
						.getBigDecimal("LOC_ID"));
			masterDataSet.setString("LOC_ADOPTED", optionsDataSet
					.getString("LOC_ADOPTED"));

			masterDataSet.setString("BOX_RSN", optionsDataSet
					.getString("BOX_RSN"));
			masterDataSet.setString("BOX_KIND", optionsDataSet
					.getString("BOX_KIND"));
			masterDataSet.setString("UID_ENABLED", optionsDataSet
					.getString("UID_ENABLED"));

			// AA and BA boxes are flagged BXI_ENABLED and get an EGN_STR that describes the spec
			// and quantity of their lines.
			if (optionsDataSet.getString("BOX_KIND").equals("AA")
					|| optionsDataSet.getString("BOX_KIND").equals("BA")) {
				masterDataSet.setString("BXI_ENABLED", "T");
				if (optionsDataSet.getString("SAT_NUM").length() > 0) {
					// SPEC_GRP_ID is read from detailTdDataSet's current row, which is why the
					// TdDataSet stays bound for these kinds.
					Record satRecord = SatHelper.getBySatNumber(detailTdDataSet
							.getString("SPEC_GRP_ID"), optionsDataSet
							.getString("SAT_NUM"));
					String egnStr = satRecord.getField("EGN_STR").getString();
					BigDecimal[][] specQties = SpecHelper.splitEigenString(egnStr);
					// The assortment must have as many pairs as there are lines, and each line's
					// SPEC_ID and QTY must equal some pair. Lines (11, 2) and (12, 3) match pairs
					// (12, 3) and (11, 2) in any order.
					boolean matched = specQties.length == detailDataSet.getRowCount();
					if (matched) {
						Variant tmpV = new Variant();
						for (int i = 0; i < detailDataSet.getRowCount(); i++) {
							detailDataSet.goToRow(i);
							detailDataSet.getVariant("SPEC_ID", tmpV);
							BigDecimal specId = tmpV.getBigDecimal();
							detailDataSet.getVariant("QTY", tmpV);
							BigDecimal qty = tmpV.getBigDecimal();
							// Reset per row; if any row finds no matching pair the outer loop
							// stops and matched stays false, which raises the mismatch error below.
							matched = false;
							for (int j = 0; j < specQties.length; j++)
								if (specId.compareTo(specQties[j][0]) == 0
										&& qty.compareTo(specQties[j][1]) == 0) {
									matched = true;
									break;
								}
							if (!matched)
								break;
						}
					}
					// A mismatch stops the save with a message, before anything is sent.
					if (!matched)
						throw new Exception(res
								.getString("MSG_BOX_DETAIL_DOES_NOT_MATCH_SPECIFIED_SAT"));
					masterDataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
							.getNumber());
					masterDataSet.setString("EGN_STR", egnStr);
				} else if (detailDataSet.rowCount() > 0) {
					// 按SPEC_ID排序暂存单据体的规格及数量，生成EGN_STR
					ArrayList<BigDecimal[]> specQties = new ArrayList<BigDecimal[]>();
					detailDataSet.first();
					while (detailDataSet.inBounds()) {
						// Insertion by SPEC_ID: a row goes before the first stored pair with a
						// larger id, or at the end. Ids arriving as 12, 10, 11 end up 10, 11, 12,
						// and equal ids keep their arrival order.
						int i = specQties.size();
						for (int j = 0; j <= i; j++)
							if (j == i) {
								specQties.add(new BigDecimal[] { detailDataSet
										.getBigDecimal("SPEC_ID"),
										detailDataSet.getBigDecimal("QTY") });
								break;
							} else if (detailDataSet.getBigDecimal("SPEC_ID")
									.compareTo(specQties.get(j)[0]) < 0) {
								specQties
										.add(
												j,
												new BigDecimal[] {
														detailDataSet
																.getBigDecimal("SPEC_ID"),
														detailDataSet
																.getBigDecimal("QTY") });
								break;
							}
						detailDataSet.next();
					}
					// 数量最多保留4位小数
					DecimalFormat nf = new DecimalFormat("#########0.####");
					// Pairs are written as id=qty joined by '|'. Ids 10 and 11 with quantities
					// 3.00 and 2.50 give "10=3|11=2.5".
					String egnStr = "";
					for (int i = 0; i < specQties.size(); i++) {
						if (egnStr.length() > 0)
							egnStr += '|';
						egnStr += specQties.get(i)[0] + "=" + nf.format(specQties.get(i)[1]);
					}
					masterDataSet.setString("EGN_STR", egnStr);
				}
			} else
				masterDataSet.setString("BXI_ENABLED", "F");

			// 若指定了箱规，则也予以设定
			if (! optionsDataSet.isNull("BOX_STD_ID"))
				masterDataSet.setBigDecimal("BOX_STD_ID", optionsDataSet
						.getBigDecimal("BOX_STD_ID"));

			// 装箱人
			if (!optionsDataSet.isNull("PCKR_NUM")
					&& optionsDataSet.getString("PCKR_NUM").trim().length() > 0) {
				masterDataSet.setBigDecimal("PCKR_ID", optionsDataSet
						.getBigDecimal("PCKR_ID"));
				masterDataSet.setString("PCKR_NUM", optionsDataSet
						.getString("PCKR_NUM"));
				masterDataSet.setString("PCKR_NAME", optionsDataSet
						.getString("PCKR_NAME"));
			} else
				// 未指定时取环境中的OWNER_ID
				masterDataSet.setBigDecimal("PCKR_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));

			// 完成装箱时按装箱原因设定进度
			if (postingAction == this.boxUpAction) {
				// Box up sets progress PK, or CN for reasons D and R. Save and suspend leave
				// PROGRESS as it was.
				if (!this.boxReason.equals("D") && !this.boxReason.equals("R"))
					masterDataSet.setString("PROGRESS", "PK");
				else
					masterDataSet.setString("PROGRESS", "CN");
			}

			// 提交主记录
			masterDataSet.post();

		} catch (Exception e) {
			// Any failure above, including a validation error from a post, is shown, and the save
			// stops before the worker starts.
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Slot 0 carries the header, slot 1 the lines and slot 3 the UIDs. Slot 2 is sent as
		// created.
		final DeltaRecordSet[] dataSets = new DeltaRecordSet[] { new DeltaRecordSet(),
				new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
		// Only changed rows go into the delta sets.
		DataSetHelper.saveToDeltaRecordSet(masterDataSet, dataSets[0], false, false);
		// 纸箱头无变化时仍写入一条当前记录
		if (dataSets[0].recordCount() == 0) {
			// An unchanged header is still sent: with tracing off, the current row is appended as
			// one record, together with a clone of it.
			dataSets[0].setTrace(false);
			Record masterRecord = new Record(dataSets[0].getFormat());
			DataRow dataRow = new DataRow(masterDataSet);
			masterDataSet.getDataRow(dataRow);
			DataSetHelper.saveRowToRecord(dataRow, masterRecord);
			dataSets[0].append((int) masterDataSet.getInternalRow(),
					2, masterRecord, (Record) masterRecord.clone());
			dataSets[0].setTrace(true);
		}

		if (isLoneBoxValid) {
			// 单独纸箱不提交纸箱身
			dataSets[0].setState(0, 1);
			// A lone box sends its UIDs only while the box's BOX_PROG is PG.
			if (masterDataSet.getString("BOX_PROG").equals("PG"))
				DataSetHelper.saveToDeltaRecordSet(uidDataSet, dataSets[3],
						false, false);
		} else {
			DataSetHelper.saveToDeltaRecordSet(detailDataSet, dataSets[1],
					false, false);
			DataSetHelper.saveToDeltaRecordSet(uidDataSet, dataSets[3],
					false, false);
		}
		// 设置后台任务
		worker.setWorker(new WireWorker.Worker() {
			/**
			 * 执行保存动作
			 * 
			 * @return Object[] {主键, 回填用的增量数据集}
			 * @throws Throwable
			 *             若出现错误
			 */
			@Override
			public Object work() throws Throwable {
				BoxNote sr = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(BoxNote.class);
				VariantHolder keyHolder = new VariantHolder();
				VariantHolder dataSetsHolder = new VariantHolder();
				VariantHolder outputVariantHolder = new VariantHolder();
				// 新增记录或单独纸箱时新增，否则修改
				if ((masterDataSet.getStatus() & 4) != 0 || isLoneBoxValid) {
					// add returns the new key in keyHolder; a false return carries the server's
					// message.
					if (!sr.add(null, dataSets, keyHolder, dataSetsHolder,
							outputVariantHolder))
						throw new Exception((String) outputVariantHolder.value);
					lastKey = keyHolder.value;
				} else {
					// A stored note is addressed by its unit id and BXN_NUM.
					keyHolder.value = new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
							masterDataSet.getString("BXN_NUM") };
					if (!sr.modify(keyHolder.value, dataSets, keyHolder, dataSetsHolder,
							outputVariantHolder))
						throw new RemoteException((String) outputVariantHolder.value);
					lastKey = keyHolder.value;
				}

				// The hook receives the key and the delta sets the server returned.
				return new Object[] { keyHolder.value, dataSetsHolder.value };
			}
		});
		// 设置回调：回填数据，按需打印
		worker.setHook(new WireWorker.Hook() {
			/**
			 * 回填更改，并打印
			 * 
			 * @param fetchedObject
			 *            所获取的值
			 */
			@Override
			public void hook(Object fetchedObject) {

				worker.setHook(null);

				// 只需逐一写入所得到的有效数据
				if (fetchedObject != null && ((Object[]) fetchedObject)[1] != null) {

					// Values filled in by the server are written back: slot 0 into the header,
					// slot 1 into the lines.
					DeltaRecordSet insertRecordSet = ((DeltaRecordSet[]) ((Object[]) fetchedObject)[1])[0];
					if (insertRecordSet != null) {
						DataSetHelper.backfillFromDeltaRecordSet(masterDataSet,
								insertRecordSet);
					}

					DeltaRecordSet modifyRecordSet = ((DeltaRecordSet[]) ((Object[]) fetchedObject)[1])[1];
					if (modifyRecordSet != null) {
						DataSetHelper.backfillFromDeltaRecordSet(detailDataSet,
								modifyRecordSet);
					}
				}

				// The key's second element is the note number the server assigned or kept.
				if (fetchedObject != null && ((Object[]) fetchedObject)[0] != null)
					masterDataSet.setString("BXN_NUM", (String) ((Object[]) (((Object[]) fetchedObject)[0]))[1]);

				// 保存变更
				masterDataSet.mergeChanges(false);
				// Merging makes the saved state the new baseline for isModified.
				detailDataSet.mergeChanges(false);
				uidDataSet.mergeChanges(false);
				// 保存成功后再打印
				if (postingAction == boxUpAction && printSwitchCheck.isSelected())
					print();

				// 如果是完成或暂停，则重置界面
				if (postingAction == boxUpAction || postingAction == suspendAction) {
					// 完成装箱后扣减关联单据中对应货品的数量
					if (postingAction == boxUpAction && relDocRs != null) {
						// Each line's QTY comes off its product's task in relDocRs: task 10 with 4
						// packed leaves 6, and products not listed there are skipped.
						detailDataSet.first();
						while (detailDataSet.inBounds()) {
							int index = relDocRs.locate(0, "PROD_ID",
									detailDataSet.getBigDecimal("PROD_ID"), 0);
							if (index >= 0)
								relDocRs.getRecord(index).getField("QTY").setNumber(
										relDocRs.getRecord(index).getField("QTY")
												.getNumber().subtract(
														detailDataSet
																.getBigDecimal("QTY")));
							detailDataSet.next();
						}
					}
					reset();
				} else {
					// A plain save keeps the note on screen and returns focus to scanning, or to
					// the box code in validation mode.
					showStatus();
					if (regularRadio.isSelected())
						productInputPanel.requestFocusInWindow();
					else
						boxCodeField.requestFocusInWindow();
				}
			}

		});
		worker.start();
	}
	
	/** Actions ******************************************************/
	protected ResumeAction resumeAction = new ResumeAction();
	
	protected AdjustAction adjustAction = new AdjustAction();

	/**
	 * Parses "DOC_TYPE=GDN;DOC_NUM=001" into openDocKey {"GDN", "001"} and shows the frame. Parts
	 * without exactly one '=' are ignored, and missing keys stay null.
	 */
	public void open(String openArg) {
		String[] params = openArg.split(";");
		String docType = null;
		String docNum = null;

		for (String param : params) {
			String[] paramParts = param.split("=");
			if (paramParts.length == 2) {
				if (paramParts[0].equals("DOC_TYPE")) {
					docType = new String(paramParts[1]);
				} else if (paramParts[0].equals("DOC_NUM")) {
					docNum = new String(paramParts[1]);
				}
			}
		}
		Object[] argHolder = new Object[2];
		argHolder[0] = docType;
		argHolder[1] = docNum;
		openDocKey = argHolder;

		// Showing the frame fires internalFrameOpened, which starts prepareData with this key.
		setVisible(true);
	}
	
	protected DeleteAction deleteAction = new DeleteAction();
	
	protected ResetAction resetAction = new ResetAction();
	
	protected ShowDetailAction showDetailAction = new ShowDetailAction();
	
	protected ReprintAction reprintAction = new ReprintAction();

    protected ReprintLastAction reprintLastAction = new ReprintLastAction();
    
    protected DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
    
    protected DetailClearAction detailClearAction = new DetailClearAction();
    
    protected UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    
    protected UIDClearAction uidClearAction = new UIDClearAction();

	/**
	 * Fetches lookup lists and parameters in the worker. It returns thirteen slots for prepared: 0
	 * to 10 code and spec lists, 11 the opened note's header or null, 12 the box standards.
	 */
	protected Object prepareData() throws Exception {
		Object[] os = new Object[13];
		os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		os[1] = SysCodeHelper.getRecordSet("BXN_PROG");
		os[2] = SysCodeHelper.getRecordSet("BOX_KIND");
		os[3] = SysCodeHelper.getRecordSet("BOX_RSN");
		os[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
		os[5] = ColorHelper.getRecordSet();
		os[6] = SpecHelper.getRecordSet();
		os[7] = SpecHelper.getSpecValues();
		os[8] = SpecHelper.getSpecCaptions();
		os[9] = SpecHelper.getDefaultSpecNumber();
		os[10] = SysCodeHelper.getRecordSet("EDITION");
		// BOX_NOTE_DEFAULT_BOX_KIND is read first, so a BOX_KIND entry in UI_BOX_UP can override
		// it.
		defaultBoxKind = SysParameterHelper.getValue("BOX_NOTE_DEFAULT_BOX_KIND");
		boxCodeRequired = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_CODE_REQUIRED"));
		defaultPrint = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_UP_DEFAULT_PRINT_SWITCH"));
		boxUpDirectlyAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_UP_DIRECTLY_ALLOWED"));
		uiDefaultSettings = SysParameterHelper.getValue("UI_BOX_UP");
		// UI defaults come as "KEY=VALUE;KEY=VALUE;..."
		if (uiDefaultSettings.trim().length() > 0) {
			String[] settings;
			// Each pair needs a non-blank value. "MODE=V;BOX_KIND=AA" sets defaultMode to V and
			// defaultBoxKind to AA, while "MODE=" is skipped and unknown keys are ignored.
			int length = (settings = uiDefaultSettings.split(";")).length;
			for (int i = 0; i < length; i++) {
				String[] pair = settings[i].split("=");
				if (pair.length > 1 && pair[1].trim().length() != 0) {
					if (pair[0].equals("MODE")) {
						defaultMode = pair[1];
					} else if (pair[0].equals("BOX_KIND")) {
						defaultBoxKind = pair[1];
					} else if (pair[0].equals("REL_DOC_TYPE")) {
						defaultRelDocType = pair[1];
					} else if (pair[0].equals("WGT_VSBL")) {
						weightVisible = BoolStr.getBoolean(pair[1]);
					} else if (pair[0].equals("VOL_VSBL")) {
						volumeVisible = BoolStr.getBoolean(pair[1]);
					} else if (pair[0].equals("PRN")) {
						defaultPrint = BoolStr.getBoolean(pair[1]);
					}
				}
			}
		}
		// A value of the form "a:b" becomes a report action built from a and b. Any other form
		// leaves billPrintAction null, and print() treats the value as a file name.
		String[] ss = SysParameterHelper.getValue("BOX_UP_BOX_NOTE_REPORT_ACTION").split(":");
		if (ss.length == 2) {
			billPrintAction = Report.buildReportAction(null, ss[0], new String[] { ss[1] }, new Report.Builder() {
				public void build(String reportName, VariantHolder<HashMap<String, Object>> parameters,
						VariantHolder<Object> dataSource) {
					VariantHolder errorMsg = new VariantHolder();
					// Before each print through that action, the note is registered with
					// DocPrintHelper. A refusal stops the print with the returned message.
					if (!DocPrintHelper.register("BXN", BoxUpFrame.this.masterDataSet.getBigDecimal("UNIT_ID"),
							BoxUpFrame.this.masterDataSet.getString("BXN_NUM"), errorMsg)) {
						throw new RuntimeException((String) errorMsg.value);
					}
					parameters.value = Report.buildParametersFromRow(BoxUpFrame.this.masterDataSet, null);
					dataSource.value = BoxUpFrame.this.detailDataSet;
				}
			}, null);
		}
		// Scans add to existing lines by default.
		productInputPanel.setAccumulative(true);
		// Locking at wrong input needs the BOX entry of PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA to
		// be true. After that, the entry for boxReason and the mode letter (R or V) in
		// BOX_UP_LOCK_AT_WRONG_FORMULA decides.
		productInputLockedAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BOX" }, null));
		if (productInputLockedAtWrong) {
			productInputLockedAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
					SysParameterHelper.getValue("BOX_UP_LOCK_AT_WRONG_FORMULA")).get(
					new String[] { boxReason, regularRadio.isSelected() ? "R" : "V" }, null));
		}
		// Load the related delivery or receipt note the frame was opened with
		if (openDocKey != null) {
			String docType = (String) ((Object[]) openDocKey)[0];
			// A key of any other type fetches nothing, leaving slot 11 null.
			if (docType.equals("GDN") || docType.equals("GRN")) {
				String docNum = (String) ((Object[]) openDocKey)[1];
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				VariantHolder holder = new VariantHolder();
				TransientRecordSet[] sets = new TransientRecordSet[4];
				sets[0] = new TransientRecordSet();
				holder.value = sets;
				VariantHolder errorMsg = new VariantHolder();
				boolean found;
				if (docType.equals("GDN")) {
					found = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsDeliveryNote.class).get(new Object[] { ownerId, docNum }, holder, errorMsg);
				} else {
					found = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsReceiptNote.class).get(new Object[] { ownerId, docNum }, holder, errorMsg);
				}
				// A failed fetch throws out of the worker with the service message, and
				// preparation ends.
				if (!found) {
					throw new Exception((String) errorMsg.value);
				}
				os[11] = ((RecordSet[]) holder.value)[0];
			}
		}
		VariantHolder holder = new VariantHolder();
		VariantHolder boxStdHolder = new VariantHolder();
		boxStdHolder.value = new TransientRecordSet();
		// Box standards are listed without a filter.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxStandard.class)
				.list(null, boxStdHolder, holder)) {
			throw new Exception((String) holder.value);
		}
		os[12] = boxStdHolder.value;
		return os;
	}

	/**
	 * Runs in the open hook with prepareData's slots. It fills the lookup sets, configures the
	 * spread view, applies the UI defaults and starts a blank note.
	 */
	protected void prepared(Object o) throws Exception {
		Object[] os = (Object[]) o;
		// Keep only the document types that fit the box reason
		RecordSet docTypes = (RecordSet) ((RecordSet) os[4]).clone();
		// Walking backwards keeps the indexes valid while records are deleted.
		for (int i = docTypes.recordCount() - 1; i >= 0; i--) {
			String code = docTypes.getRecord(i).getField("CODE").toString();
			if (boxReason.equals("L")) {
				if (!code.equals("SLC") && !code.equals("PRC") && !code.equals("CPR") && !code.equals("IBC")
						&& !code.equals("IRC") && !code.equals("TFN")) {
					docTypes.delete(i);
				}
			} else if (boxReason.equals("D")) {
				if (!code.equals("GDN")) {
					docTypes.delete(i);
				}
			} else if (boxReason.equals("R") && !code.equals("GRN")) {
				docTypes.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) os[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) os[1]);
		DataSetHelper.loadFromRecordSet(boxKindDataSet, (RecordSet) os[2]);
		DataSetHelper.loadFromRecordSet(boxRsnDataSet, (RecordSet) os[3]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypes);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) os[5]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) os[6]);
		DataSetHelper.loadFromRecordSet(boxStdDataSet, (RecordSet) os[12]);
		// Empty choice for the box standard
		boxStdDataSet.insertRow(true);
		boxStdDataSet.setAssignedNull("BOX_STD_ID");
		boxStdDataSet.post();
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// Configures the spread view from the key and value column descriptions and the spec lists
		// in slots 7 to 9. Spec numbers are the expanded key, arranged by column.
		detailTdDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=ROW_NUM;MAX_ROW_NUM" });
		detailTdDataSet.setValueColumns(new String[] { "TASK_QTY=#S", "QTY=#S", "VALD_QTY" });
		detailTdDataSet.setEnabledValueColumns(new String[] { "TASK_QTY", "QTY", "VALD_QTY" });
		detailTdDataSet.setExpandedKeyValues((ArrayList) os[7]);
		detailTdDataSet.setExpandedKeyCaptions((HashMap) os[8]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant) os[9]);
		detailTdDataSet.setArrangeType(TdArrangeType.byColumn);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) os[10]);
		// doClick runs the spread checkbox listener just as a user click would.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			detailSpreadedCheck.doClick();
		}
		// Panels are hidden before the checkboxes are set. Their listeners react only to a state
		// change, so a box left unticked fires nothing and its panel stays hidden.
		weightPanel.setVisible(false);
		volumePanel.setVisible(false);
		weightCheck.setSelected(weightVisible);
		volumeCheck.setSelected(volumeVisible);
		printSwitchCheck.setSelected(defaultPrint);
		// TASK_QTY starts visible.
		showTaskQtyCheck.setSelected(true);
		// For an opened note, WAREH_NUM is set first: its listener blanks REL_DOC_NUM, and the
		// number's validate needs a warehouse. relDocRc is set beforehand, so the direct-box
		// branch can reuse it when STB_NUM matches.
		if (os[11] != null) {
			relDocRc = ((RecordSet) os[11]).getRecord(0);
			optionsDataSet.setString("WAREH_NUM", relDocRc.getField("WAREH_NUM").getString());
			optionsDataSet.setString("REL_DOC_NUM", relDocRc.getField("STB_NUM").getString());
		}
		// Selecting a radio fires ModeRadioItemListener, which resets before the explicit reset
		// below.
		if (defaultMode.equalsIgnoreCase("V")) {
			validationRadio.setSelected(true);
		} else {
			regularRadio.setSelected(true);
		}
		productInputPanel.setFreezeAtWrong(productInputLockedAtWrong);
		reset();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		// canDo becomes the result of the privilege check for privilegeId. The open hook closes
		// the frame when it is false.
		canDo = SysUserPaHelper.validate(null, privilegeId, Global.UNKNOWN_ID, holder);
	}

	/**
	 * Recomputes button states, field states and totals from the current data. It is called after
	 * most edits and loads.
	 */
	protected void showStatus() {
		boolean uidEnabled = BoolStr.getBoolean(optionsDataSet.getString("UID_ENABLED"));
		boolean locAdopted = BoolStr.getBoolean(optionsDataSet.getString("LOC_ADOPTED"));
		// 1 for box kinds AA and BA, otherwise 0.
		int satBoxKind = !optionsDataSet.getString("BOX_KIND").equals("AA")
				&& !optionsDataSet.getString("BOX_KIND").equals("BA") ? 0 : 1;
		boolean modified = isModified();
		// Box up is available with unsaved scans, or for a loaded note still at PG.
		boxUpAction.setEnabled(modified || !masterDataSet.isEmpty() && masterDataSet.getString("PROGRESS").equals("PG"));
		// Save and suspend need changes and regular mode. Resume and adjust need no changes.
		saveAction.setEnabled(modified && !validationRadio.isSelected());
		suspendAction.setEnabled(modified && !validationRadio.isSelected());
		resumeAction.setEnabled(!modified && !validationRadio.isSelected());
		adjustAction.setEnabled(!modified && !validationRadio.isSelected());
		// Delete needs a stored note number and regular mode.
		deleteAction.setEnabled(masterDataSet.getString("BXN_NUM").length() > 0 && !validationRadio.isSelected());
		resetAction.setEnabled(modified);
		// Line delete and clear are off while UIDs are enabled, because the lines then follow the
		// UIDs.
		detailDeleteAction.setEnabled(!uidEnabled && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow()));
		detailClearAction.setEnabled(detailDeleteAction.isEnabled());
		uidDeleteAction.setEnabled(uidEnabled && (!uidDataSet.isEmpty() || uidDataSet.isEditingNewRow()));
		uidClearAction.setEnabled(uidDeleteAction.isEnabled());
		reprintLastAction.setEnabled(lastKey != null);
		showDetailAction.setEnabled(optionsDataSet.getString("REL_DOC_NUM").length() > 0);
		// The box code can be typed only before anything is changed, and then only when it is
		// required or validation mode is on.
		boxCodeField.setEditable(!modified && (boxCodeRequired || validationRadio.isSelected()));
		regularRadio.setEnabled(!modified);
		validationRadio.setEnabled(!modified);
		// Location entry is possible only for reason L with a warehouse that adopts locations.
		locNumField.setEnabled(locAdopted && boxReason.equals("L"));
		locNumButton.setEnabled(locAdopted && boxReason.equals("L"));
		// SAT_NUM applies to AA and BA boxes and is locked once lines exist.
		satNumField.setEnabled(satBoxKind != 0 && detailDataSet.isEmpty());
		if (validationRadio.isSelected()) {
			// The label shows the integer part: a total of 12.7 shows as 12. Validation mode shows
			// the box's total from the master, regular mode the sum of the lines.
			ttlQtyLabel.setText(new StringBuilder().append(masterDataSet.getBigDecimal("TTL_QTY").intValue()).toString());
		} else {
			ttlQtyLabel.setText(new StringBuilder().append(detailDataSet.getBigDecimal("TTL_QTY").intValue()).toString());
		}
		if (validationRadio.isSelected()) {
			ttlValdQtyLabel.setText(new StringBuilder().append(detailDataSet.getBigDecimal("TTL_VALD_QTY").intValue())
					.toString());
		}
		rowCountLabel.setText(Integer.toString(detailDataSet.getRowCount()));
	}

	/**
	 * Clears master, lines and UIDs with the listeners silenced and leaves one new master row.
	 * Options other than BOX_CODE are kept for the next box.
	 */
	protected void reset() {
		loading = true;
		try {
			// empty followed by mergeChanges leaves nothing pending, so isModified starts out
			// false.
			masterDataSet.empty();
			masterDataSet.mergeChanges(false);
			masterDataSet.insertRow(false);
			detailDataSet.empty();
			detailDataSet.mergeChanges(false);
			uidDataSet.empty();
			uidDataSet.mergeChanges(false);
			// Show the validated quantity column only in validation mode
			if (validationRadio.isSelected() != (detailDataSet.getColumn("VALD_QTY").getVisible() == 1)) {
				detailDataSet.getColumn("VALD_QTY").setVisible(validationRadio.isSelected() ? 1 : 0);
				DataSet dataSet = detailTable.getDataSet();
				detailTable.setDataSet(null);
				detailTable.setDataSet(dataSet);
			}
		} finally {
			loading = false;
		}
		// Clearing the box code runs its listener with an empty value, which returns at once.
		optionsDataSet.setAssignedNull("BOX_CODE");
		isLoneBoxValid = false;
		showStatus();
		// Focus goes to scanning in regular mode and to the box code in validation mode.
		if (regularRadio.isSelected()) {
			productInputPanel.requestFocusInWindow();
		} else {
			boxCodeField.requestFocusInWindow();
		}
	}

	/**
	 * Reports changes when lines or UIDs have pending changes, or when the options row is being
	 * edited while the master is not empty.
	 */
	protected boolean isModified() {
		if (!detailDataSet.changesPending() && !uidDataSet.changesPending()
				&& (masterDataSet.isEmpty() || !optionsDataSet.isEditing())) {
			return false;
		}
		return true;
	}
    
    
    /**
     * Closing goes through the same internal frame event as the title-bar close, so the
     * unsaved-changes prompt applies.
     */
    protected class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

    /**
     * Saves without touching progress and keeps the note on screen.
     */
    protected class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/save.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			saveBox(saveAction);
		}
	}

    /**
     * Saves without touching progress, then clears the screen for a new note.
     */
    protected class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/suspend.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SUSPEND"));
		}
		
		public void actionPerformed(ActionEvent e) {
			saveBox(suspendAction);
		}
	}

	/**
	 * Removes all UIDs with the listeners silenced, so line quantities are left as they are.
	 */
	protected class UIDClearAction extends AbstractAction {

		UIDClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources"
										+ "/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			loading = true;
			try {
				uidDataSet.deleteAllRows();
			} finally {
				loading = false;
			}

			showStatus();
		}
	}

	/**
	 * Removes the selected UIDs. Each delete runs the UID listener, which lowers its line by one.
	 */
	protected class UIDDeleteAction extends AbstractAction {

		UIDDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources"
										+ "/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));

		}

		public void actionPerformed(ActionEvent e) {
			if (uidTable.getSelectedRowCount() > 1) {
				int[] rows = uidTable.getSelectedRows();
				long[] rowIds = new long[rows.length];

				// Collect internal row ids first, since deleting shifts row positions
				for (int i = 0; i < rows.length; i++) {
					uidDataSet.goToRow(rows[i]);
					rowIds[i] = uidDataSet.getInternalRow();
				}

				for (long rowId : rowIds) {
					uidDataSet.goToInternalRow(rowId);
					uidDataSet.deleteRow();
				}
			} else {
				// With one or no row selected, the current UID is deleted.
				uidDataSet.deleteRow();
			}
		}
	}

	/**
	 * Shows the volume panel while the box is ticked.
	 */
	private class VolumeCheckItemListener implements java.awt.event.ItemListener {

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				volumePanel.setVisible(true);
			} else {
				volumePanel.setVisible(false);
			}
		}
	}

	/**
	 * Shows the weight panel while the box is ticked.
	 */
	private class WeightCheckItemListener implements java.awt.event.ItemListener {

		public void itemStateChanged(java.awt.event.ItemEvent e) {
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				weightPanel.setVisible(true);
			} else {
				weightPanel.setVisible(false);
			}
		}
	}

    /**
     * Lists notes at PG and loads the chosen one for further scanning.
     */
    protected class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/resume.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESUME"));
		}
		
		public void actionPerformed(ActionEvent e) {
			loadBox(resumeAction);
		}
	}

    /**
     * Lists notes at CN and loads the chosen one after a redo on the server.
     */
    protected class AdjustAction extends AbstractAction {
		AdjustAction() {
			super(DataModel.getDefault().getCaption("ADJUST"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/adjust.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"ADJUST"));
		}
		
		public void actionPerformed(ActionEvent e) {

			loadBox(adjustAction);
		}
	}

	/**
	 * Finishes the current box. In validation mode it first compares the counts with the box's
	 * expected lines, then saves or packs.
	 */
	protected class BoxUpAction extends AbstractAction {
		BoxUpAction() {
			super(DataModel.getDefault().getCaption("PACK"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								getClass().getClassLoader().getResource("com/jalratro/crosslink/logistics/box/client/resources/buttons/boxUp.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PACK"));
		}

		public void actionPerformed(ActionEvent e) {
			BoxUpHandle boxUpHandle = null;

			try {
				// An optional BoxUpHandle unit receives the master, detail, UID and options sets
				// first. Failures to find or run it are only printed, and box up continues.
				boxUpHandle = (BoxUpHandle) UnitManager.getUnit(BoxUpHandle.class);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (boxUpHandle != null) {
				VariantHolder argHolder = new VariantHolder();
				argHolder.value = new StorageDataSet[]{masterDataSet,
						detailDataSet, uidDataSet, optionsDataSet};

				try {
					boxUpHandle.execute(argHolder);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			if (validationRadio.isSelected()) {
				try {
					Object obj = null;
					int check = 1;
					StringBuffer errorMsg = new StringBuffer(res.getString("MSG_BOX_VALIDATION_FAILED"));
					ArrayList<String> lines = new ArrayList<String>();
					// Each expected line must be scanned with a VALD_QTY equal to its QTY.
					// Mismatches are collected by product code.
					for (int i = 0; i < boxDtlVldRs.recordCount(); i++) {
						Record rc = boxDtlVldRs.getRecord(i);
						DataRow compareRow = new DataRow(detailDataSet, "PROD_ID");

						compareRow.setBigDecimal("PROD_ID",
								rc.getField("PROD_ID").getNumber());
						if (!detailDataSet.locate(compareRow, Locate.FIRST)) {
							check = 0;
							lines.add(rc.getField("PROD_CODE").getString());
						} else if (detailDataSet.getBigDecimal("VALD_QTY").
								compareTo(rc.getField("QTY").getNumber()) != 0) {
							check = 0;
							lines.add(rc.getField("PROD_CODE").getString());
						}
					}
					// Each scanned line must also appear among the expected lines.
					for (int i = 0; i < detailDataSet.rowCount(); i++) {
						DataRow row = new DataRow(detailDataSet);

						detailDataSet.getDataRow(i, row);
						if (boxDtlVldRs.locate(0, "PROD_ID",
								row.getBigDecimal("PROD_ID"), 0) < 0) {
							check = 0;
							lines.add(row.getString("PROD_CODE"));
						}
					}
					String[] temp = lines.toArray(new String[0]);

					// The codes are sorted and listed ten per line after the message: 12 codes
					// give a line of 10 and a second line of 2.
					Arrays.sort(temp);
					for (int i = 0; i < temp.length; i++) {
						if (i % 10 == 0) {
							errorMsg.append(System.getProperty("line.separator"));
						}
						if (i % 10 != 0) {
							errorMsg.append(", ");
						}
						errorMsg.append(temp[i]);
					}
					if (check == 0) {
						// The message pattern receives the BOX caption and the box code as its
						// arguments.
						throw new Exception(MessageFormat.format(errorMsg.
								toString(),
								DataModel.getDefault().getCaption("BOX"),
								masterDataSet.getString("BOX_CODE")));
					} else {
						// A matching box gets PCKR_ID set to the session's OWNER_ID before it is
						// saved or packed.
						masterDataSet.setBigDecimal("PCKR_ID",
								(BigDecimal) Consumer.getDefaultConsumer().
								getEnv("OWNER_ID"));
						masterDataSet.post();
					}
				} catch (Exception ex1) {
					JOptionPane.showMessageDialog(BoxUpFrame.this, ex1.
							getMessage(),
							getTitle(), 0);
					return;
				}
				// A box without a note number is saved as new; a note at PG or CN is packed; any
				// other progress just clears the screen.
				if (masterDataSet.getString("BXN_NUM").length() == 0) {
					saveBox(boxUpAction);
				} else {
					if (masterDataSet.getString("PROGRESS").equals("PG") ||
							masterDataSet.getString("PROGRESS").equals("CN")) {
						packBox();
					} else {
						reset();
					}
				}
			} else if (isModified()) {
				saveBox(boxUpAction);
			} else {
				if (masterDataSet.getString("PROGRESS").equals("PG") ||
						masterDataSet.getString("PROGRESS").equals("CN")) {
					packBox();
				} else {
					reset();
				}
			}
		}

	}

    /**
     * Deletes the loaded note after confirmation.
     */
    protected class DeleteAction extends AbstractAction {
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/delete.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			deleteBox();
		}
	}

	/**
	 * Clears the lines of the view in use with the listeners silenced, so UID rows are not
	 * touched.
	 */
	protected class DetailClearAction extends AbstractAction {
		public DetailClearAction() {
			super(DataModel.getDefault().
					getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(
								getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));

			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
					 getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {

			loading = true;
			try {
				detailTable.getDataSet().deleteAllRows();
			} finally {
				loading = false;
			}
			showStatus();
		}
	}

	/**
	 * Fills class data when PROD_CLS_CODE is typed in the spread view.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Skipped while loading and while prodRecord is set, because the product path fills
			// these columns itself.
			if (loading || prodRecord != null) {
				return;
			}

			String prodClsCode = newValue.getString();

			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A new code is looked up through ProductClassHelper, and the typed value is
				// replaced by the stored code.
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString().
						equals(prodClsCode)) {
					VariantHolder rsHolder = new VariantHolder();

					rsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), null};

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductClassHelper.get(prodClsCode, true,
												BoxUpFrame.this, rsHolder,
												errorHolder)) {
						throw new Exception( (String) errorHolder.value);
					}
					prodClsRecord = ( (RecordSet[]) rsHolder.value)[0].
							getRecord(0);
					newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID",
										  prodClsRecord.getField("PROD_CLS_ID")
										  .getNumber());
					dataSet.setString("PROD_NAME",
									  prodClsRecord.getField("PROD_NAME").
									  getString());
					dataSet.setString("UID_ADOPTED",
									  prodClsRecord.getField("UID_ADOPTED").
									  getString());
					dataSet.setString("SPEC_GRP_ID",
									  prodClsRecord.getField("SPEC_GRP_ID").
									  getString());
					dataSet.setBigDecimal("QTY_DIGIT",
										  prodClsRecord.getField("QTY_DIGIT").
										  getNumber());
					// Color and edition are filled only from a class that is not multi-color or
					// multi-edition and has a value set. Otherwise the row keeps what it already
					// has.
					BigDecimal colorId = ! (BoolStr.getBoolean(prodClsRecord.
							getField(
								"MULTI_COLOR").
							getString()
					)) &&
										 !prodClsRecord.getField("COLOR_ID").
										 isNull() ?
										 prodClsRecord.getField("COLOR_ID").
										 getNumber() : null;
					String edition = ! (BoolStr.getBoolean(prodClsRecord.
							getField(
									"MULTI_EDITION").
							getString()
					)) &&
									 !prodClsRecord.getField("EDITION").isNull() ?
									 prodClsRecord.getField("EDITION").
									 getString() : null;

					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}

				} finally {
					prodClsRecord = null;
				}
			}
		}
	}

	/**
	 * Resolves PROD_CODE to a product, checks it with validateProduct, and fills the product
	 * columns of the line.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String prodCode = newValue.getString();

			// An empty code clears twelve product columns.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("UNIT_WGT");
				dataSet.setAssignedNull("UNIT_VOL");
			} else {
				// A product handed over by the scan or spread path is reused. Otherwise it is
				// looked up, and the typed code is replaced by the stored one.
				if (prodRecord == null
						|| !prodRecord.getField("PROD_CODE").getString().equals(
						prodCode)) {
					VariantHolder prodIdsHolder = new VariantHolder();

					prodIdsHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductHelper.getByNumber(prodCode, true,
							BoxUpFrame.this, prodIdsHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}
					prodRecord = ((RecordSet) prodIdsHolder.value).getRecord(0);
					newValue.setString(prodRecord.getField("PROD_CODE").getString());
				}
				try {
					// validateProduct may leave the matched reference line in srcDtlRecord; its
					// QTY becomes TASK_QTY.
					validateProduct(prodRecord);
					if (srcDtlRecord != null) {
						dataSet.setBigDecimal("TASK_QTY", srcDtlRecord.getField("QTY").getNumber());
					}
					dataSet.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
					dataSet.setString("UID_ADOPTED", prodRecord.getField("UID_ADOPTED").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", prodRecord.getField("EDITION").getString());
					// Weight and volume are set only when the product has them, so earlier values
					// are kept otherwise.
					if (!prodRecord.getField("UNIT_WGT").isNull()) {
						dataSet.setBigDecimal("UNIT_WGT", prodRecord.getField("UNIT_WGT").getNumber());
					}
					if (!prodRecord.getField("UNIT_VOL").isNull()) {
						dataSet.setBigDecimal("UNIT_VOL", prodRecord.getField("UNIT_VOL").getNumber());
					}

				} finally {
					// Both hand-over fields are cleared whatever the outcome.
					prodRecord = null;
					srcDtlRecord = null;
				}
			}
		}
	}

	/**
	 * Limits QTY and VALD_QTY to the line's task quantity.
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Values set while loading and null values are not checked.
			if (loading || newValue.isNull()) {
				return;
			}

			RecordSet qtyRs = null;

			// The reference set follows the mode, as in validateProduct.
			if (validationRadio.isSelected()) {
				qtyRs = boxDtlVldRs;
			} else {
				qtyRs = relDocRs;
			}

			String relDocType = optionsDataSet.getString("REL_DOC_TYPE");

			// The quantity limit is skipped only when boxing up directly is allowed for a
			// related document that needs no further scheduling, picking, checking or acceptance.
			if (qtyRs != null && (
					!boxUpDirectlyAllowed || (relDocRs != null && relDocRs.recordCount() != 0) ||
					relDocRc == null ||
					BoolStr.getBoolean(relDocRc.getField("BOX_SCHD").
									   getString()) ||
					((!relDocType.equals("GDN") ||
					  BoolStr.getBoolean(relDocRc.getField("PICK_REQD").
										 getString()) ||
					  BoolStr.getBoolean(relDocRc.getField("RCK_REQD").
										 getString())) &&
					 (!relDocType.equals("GRN") ||
					  BoolStr.getBoolean(relDocRc.getField("ACPT_REQD").
										 getString()))))) {
				// A product found in the reference set may reach its line's TASK_QTY; one not
				// found has a limit of 0. With TASK_QTY 5, entering 5 passes and 6 fails.
				int row = qtyRs.locate(0, "PROD_ID",
									   dataSet.getBigDecimal("PROD_ID"), 0);
				BigDecimal maxQty = BigDecimal.ZERO;

				if (row >= 0) {
					maxQty = dataSet.getBigDecimal("TASK_QTY");
				}
				if (maxQty.compareTo(newValue.getBigDecimal()) < 0) {
					// The message names the QTY caption and the limit.
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
							DataModel.getDefault().getCaption("BOX_DTL.QTY"),
							maxQty));
				}
			}
		}
	}
    
    /**
     * Discards the note in progress.
     */
    protected class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clear.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESET"));
		}
		
		public void actionPerformed(ActionEvent e) {
			reset();
		}
	}

	/**
	 * Opens the related document by type and key {REL_DOC_UNIT_ID, REL_DOC_NUM}. showStatus
	 * enables it only when a number is set.
	 */
	protected class ShowDetailAction extends AbstractAction {
		ShowDetailAction() {
			super(DataModel.getDefault().getCaption("DETAIL"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/detail.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
		}

		public void actionPerformed(ActionEvent e) {
			String docType = optionsDataSet.getString("REL_DOC_TYPE");
			BigDecimal unitId = optionsDataSet.getBigDecimal("REL_DOC_UNIT_ID");
			String docNum = optionsDataSet.getString("REL_DOC_NUM");

			DocHelper.showByKey(BoxUpFrame.this, docType, new Object[] { unitId,
					docNum });
		}
	}

	/**
	 * Double-click shortcut to the related document. It does nothing when the type or number is
	 * empty.
	 */
	private class RelDocNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				String docType = optionsDataSet.getString("REL_DOC_TYPE");
				BigDecimal unitId = optionsDataSet
						.getBigDecimal("REL_DOC_UNIT_ID");
				String docNum = optionsDataSet.getString("REL_DOC_NUM");

				if ((docType.length() > 0) && (docNum.length() > 0)) {
					DocHelper.showByKey(BoxUpFrame.this, docType, new Object[] {
							unitId, docNum });
				}
			}
		}
	}

	/**
	 * Resolves a warehouse number, fetches the warehouse settings and fills the location and UID
	 * defaults.
	 */
	private class OptionsDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant varNew)
				throws Exception {
			// A warehouse change first blanks the related document, whose tasks were listed for
			// the old warehouse.
			optionsDataSet.setAssignedNull("REL_DOC_NUM");

			// Empty input clears the warehouse and location columns.
			if (varNew.getString().length() == 0) {
				varNew.setNull(Variant.ASSIGNED_NULL);

				ds.setAssignedNull("WAREH_ID");
				ds.setAssignedNull("WAREH_NAME");
				ds.setAssignedNull("LOC_ADOPTED");
				ds.setAssignedNull("LOC_ID");
				ds.setAssignedNull("LOC_NUM");
			} else {
				VariantHolder rcsTmp = new VariantHolder();

				rcsTmp.value = new TransientRecordSet();

				VariantHolder messageOut = new VariantHolder();

				// A record chosen in the dialog is reused. Otherwise SysUnitHelper looks the
				// number up for the owner unit, and the typed value is replaced by the stored one.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString().equals(
								varNew.getString())) {
					try {
						if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
								varNew.toString(), "WH", true,
								BoxUpFrame.this, rcsTmp, messageOut)) {
							throw new Exception((String) messageOut.value);
						}

						warehRecord = ((RecordSet) rcsTmp.value).getRecord(0);

						varNew.setString(warehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), col, warehNumField);
					}
				}

				// The warehouse settings supply LOC_ADOPTED, the default location ids and
				// BOX_UID_REQD.
				RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession());
				Warehouse warehouse = proxy
						.newStub(Warehouse.class);

				rcsTmp.value = new TransientRecordSet();
				if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(),
						rcsTmp, messageOut)) {
					throw new Exception((String) messageOut.value);
				}

				Record rc = ((RecordSet) rcsTmp.value).getRecord(0);

				ds.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
						.getString());
				ds.setString("LOC_ADOPTED", rc.getField("LOC_ADOPTED")
						.getString());

				if (BoolStr.getBoolean(rc.getField("LOC_ADOPTED").toString())) {
					String locIdField = null;

					// The default location depends on why the box is made up
					if (boxReason.equals("D")) {
						locIdField = "DELIV_LOC_ID";
					} else if (boxReason.equals("R")) {
						locIdField = "RCV_LOC_ID";
					} else {
						locIdField = "PCK_LOC_ID";
					}

					// When the settings hold no default location for this reason, LOC_NUM is left
					// as it is.
					if (!rc.getField(locIdField).isNull()) {
						proxy = new RMIProxy(Consumer.getDefaultConsumer()
								.getSession());

						Location location = proxy
								.newStub(Location.class);

						rcsTmp.value = new TransientRecordSet();
						if (!location
								.get(ds.getBigDecimal("WAREH_ID"), rc
										.getField(locIdField).getNumber(),
										rcsTmp, messageOut)) {
							throw new Exception((String) messageOut.value);
						}

						// Setting LOC_NUM next runs the location listener, which finds this
						// locRecord matching and sets LOC_ID without another call.
						locRecord = ((RecordSet) rcsTmp.value).getRecord(0);

						ds.setString("LOC_NUM", locRecord.getField("LOC_NUM")
								.getString());
					}
				}

				// UID_ENABLED follows the warehouse's BOX_UID_REQD, which fires the UID listener.
				ds.setString("UID_ENABLED", rc.getField("BOX_UID_REQD")
						.getString());

				// Cleared so that a later edit looks the warehouse up again.
				warehRecord = null;

				showStatus();
			}
		}
	}

	private class OptionsDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Warehouse dialog for the owner unit, given privilegeId. The chosen record is kept for
		 * the validate.
		 */
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rcsResult = SysOwnerUnitSelectDialog.select(
					BoxUpFrame.this, ds.getBigDecimal("UNIT_ID"), "WH",
					null, false, true, privilegeId);

			if (rcsResult != null) {
				warehRecord = rcsResult.getRecord(0);

				Variant varRet = new Variant(Variant.STRING);

				varRet
						.setString(warehRecord.getField("UNIT_NUM").getString());

				return varRet;
			} else {
				return null;
			}
		}
	}

	private class OptionsDataSetRelDocTypeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Any type change blanks the number, and the number's listener then drops relDocRs and the
		 * counterpart fields.
		 */
		public void changed(DataSet ds, Column col, Variant varOld) {
			ds.setAssignedNull("REL_DOC_NUM");
		}
	}

	private class OptionsDataSetUidEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Switches between manual line entry and UID-driven entry.
		 */
		public void changed(DataSet ds, Column col, Variant varNew) {
			loading = true;
			try {
				boolean uidEnabled = BoolStr.getBoolean(varNew.getString());

				// UIDs on: the UID tab is enabled, lines become read-only, and the scanner accepts
				// UIDs only.
				if (uidEnabled) {
					detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel),
							true);
					detailTable.setEditable(false);
					productInputPanel.setUIDOpen(true);
					productInputPanel.setUIDOnly(true);
				} else {
					// UIDs off: the UID tab is left if it is selected and then disabled, and lines
					// become editable again.
					if (detailPane.getSelectedIndex() == detailPane
							.indexOfComponent(uidPanel)) {
						detailPane.setSelectedIndex(detailPane
								.indexOfComponent(detailPane));
					}
					detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel),
							false);
					detailTable.setEditable(true);
					productInputPanel.setUIDOpen(false);
					productInputPanel.setUIDOnly(false);
				}

				// Details are entered by UID only, so the manual ones are dropped
				if (uidEnabled) {
					// Turning UIDs on drops the lines entered by hand.
					detailDataSet.deleteAllRows();
				}

				// UIDs collected so far are dropped on each change of the flag.
				uidDataSet.deleteAllRows();
			} finally {
				loading = false;
			}

			showStatus();
		}
	}

	private class OptionsDataSetRelDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Lets the user pick a related document. A missing warehouse or type is reported in a
		 * dialog and leaves the value unchanged.
		 */
		public Variant customEdit(DataSet ds, Column col) {
			if (ds.getString("WAREH_NUM").length() == 0) {
				JOptionPane.showMessageDialog(BoxUpFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
						getTitle(), 0);

				warehNumField.requestFocusInWindow();

				return null;
			}

			String docType = ds.getString("REL_DOC_TYPE");

			if (docType.length() == 0) {
				JOptionPane.showMessageDialog(BoxUpFrame.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"BXN.REL_DOC_TYPE")), getTitle(),
						0);

				relDocTypeCombo.requestFocusInWindow();

				return null;
			}

			// docNumFld names the number column read from the chosen row; it depends on the type.
			String docNumFld = "";

			// The list is limited to the owner unit and uncancelled documents, plus a progress
			// code per type. GDN and GRN also require BOX_REQD and the selected warehouse.
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode node = new ConditionLeafNode("UNIT_ID",
					1, "=");

			node.setNumber(ds.getBigDecimal("UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), node);

			node = new ConditionLeafNode("CANCELLED", 22, "=");
			node.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), node);

			if (docType.equals("GDN")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("FI");
				filterTree.addChildLast(filterTree.getRoot(), node);

				node = new ConditionLeafNode("BOX_REQD", 22, "=");
				node.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), node);

				node = new ConditionLeafNode("WAREH_ID", 1,
						"=");
				node
						.setNumber(optionsDataSet
								.getBigDecimal("WAREH_ID"));
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "GDN_NUM";
			} else if (docType.equals("GRN")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("TI");
				filterTree.addChildLast(filterTree.getRoot(), node);

				node = new ConditionLeafNode("BOX_REQD", 22, "=");
				node.setString("T");
				filterTree.addChildLast(filterTree.getRoot(), node);

				node = new ConditionLeafNode("WAREH_ID", 1,
						"=");
				node
						.setNumber(optionsDataSet
								.getBigDecimal("WAREH_ID"));
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "GRN_NUM";
			} else if (docType.equals("SLC")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "SLC_NUM";
			} else if (docType.equals("PRC")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "PRC_NUM";
			} else if (docType.equals("CPR")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "CPR_NUM";
			} else if (docType.equals("IBC")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "IBC_NUM";
			} else if (docType.equals("IRC")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "IRC_NUM";
			} else if (docType.equals("TFN")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				filterTree.addChildLast(filterTree.getRoot(), node);

				docNumFld = "TFN_NUM";
			}

			RecordSet rcsResult;

			if ((rcsResult = DocHelper.select(BoxUpFrame.this, docType,
					filterTree, false, true)) != null) {
				Variant varRet = new Variant(Variant.STRING);

				varRet.setString(rcsResult.getRecord(0).getField(docNumFld)
						.getString());

				// For GDN and GRN the chosen row is kept in relDocRc. The number's validate reuses
				// it when its STB_NUM equals the chosen number.
				if (docType.equals("GDN") || docType.equals("GRN")) {
					relDocRc = rcsResult.getRecord(0);
				}

				return varRet;
			} else {
				return null;
			}
		}
	}
    
    /**
     * Lists notes matching the current options, loads the chosen one, prints it and resets.
     */
    protected class ReprintAction extends AbstractAction {
		ReprintAction() {
			super(DataModel.getDefault().getCaption("REPRINT"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/reprint.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REPRINT"));
		}
		
		public void actionPerformed(ActionEvent e) {
			loadBox(reprintAction);
		}
	}

	/**
	 * Reloads and prints the note in lastKey without a selection dialog.
	 */
	protected class ReprintLastAction extends AbstractAction {
		ReprintLastAction() {
			super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/reprintLast.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPRINT_LAST"));
		}

		public void actionPerformed(ActionEvent arg0) {
			loadBox(reprintLastAction);
		}
	}

}
