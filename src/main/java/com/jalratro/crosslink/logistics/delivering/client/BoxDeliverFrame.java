/*
 * Runs a desktop frame where the user picks a source warehouse and optionally a receiving unit,
 * enters box codes, and sends them to the server to generate box deliveries. On first open a
 * background worker runs loadInitData, and applyInitData then fills the lookup datasets and
 * inserts the single header row of warehDataSet. Each box code, whether typed, scanned through
 * inputPanel or imported from a data collector, is checked by the BOX_CODE column listener against
 * the BoxDeliver service and the box's source document. The BXI_ENABLED flag switches the table
 * between listDataSet and tdDataSet, a spec-spread view of bxiDataSet. GenerateAction sends
 * whichever dataset is shown.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.client.BoxFrame;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.delivering.intf.BoxDeliver;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 装箱送货界面
 */
public class BoxDeliverFrame extends FunctionFrame {
	/**
	 * Messages specific to this frame, such as AUTO_ADM, MERGING and the MSG_ texts, come from the
	 * package-local "Res" bundle; captions shared with other screens come from DataModel instead.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(BoxDeliverFrame.class.getPackage().getName() + ".Res");

	/**
	 * The actions are built as field initializers, so they already exist when initComponents binds
	 * the buttons to them. updateControlStates later turns most of them on or off depending on
	 * whether the shown list has rows.
	 */
	private BoxDeliverFrame.CloseAction closeAction = new BoxDeliverFrame.CloseAction();

	private BoxDeliverFrame.GenerateAction generateAction = new BoxDeliverFrame.GenerateAction();

	private BoxDeliverFrame.ListNewAction listNewAction = new BoxDeliverFrame.ListNewAction();

	private BoxDeliverFrame.ListBatchAction listBatchAction = new BoxDeliverFrame.ListBatchAction();

	private BoxDeliverFrame.ListDeleteAction listDeleteAction = new BoxDeliverFrame.ListDeleteAction();

	private BoxDeliverFrame.ListClearAction listClearAction = new BoxDeliverFrame.ListClearAction();

	private BoxDeliverFrame.ListImportFromDcAction listImportFromDcAction = new BoxDeliverFrame.ListImportFromDcAction();

	/**
	 * Holds one header row, inserted by applyInitData, with the source warehouse, receiving unit,
	 * progress code and BXI flag. The header fields, progress combo and BXI checkbox all edit this
	 * same row.
	 */
	private StorageDataSet warehDataSet;

	/**
	 * Holds one row per box while BXI detail is off. Its TTL_QTY_SUM aggregate feeds
	 * totalQtyValueLabel.
	 */
	private StorageDataSet listDataSet;

	/**
	 * Holds the per-item detail rows (BOX_DTL.QTY per spec) used while BXI detail is on. It is
	 * never shown directly; tdDataSet wraps it.
	 */
	private StorageDataSet bxiDataSet;

	/**
	 * Regroups bxiDataSet so that the SPEC_NUM values become columns. The key and value column
	 * layout is set only in applyInitData, so the view is not usable before the initial load
	 * finishes.
	 */
	private TdDataSet tdDataSet;

	/**
	 * The lookup datasets from here down to docTypeDataSet start empty and are filled from the
	 * server in applyInitData. Their only job is to serve as pick-list sources for the description
	 * columns defined in initComponents.
	 */
	private StorageDataSet booleanDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet boxDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet docTypeDataSet;

	private JToolBar mainToolBar;

	private JButton closeButton;

	private JButton generateButton;

	private JLabel progressLabel;

	private JdbComboBox progressCombo;

	private JSplitPane mainSplitPane;

	private JPanel contentPanel;

	private JPanel listPanel;

	private JLabel warehLabel;

	private JPanel warehNumPanel;

	private JdbTextField warehNumField;

	private JdbButton warehFindButton;

	private JToolBar listToolBar;

	private TableScrollPane listScrollPane;

	private JdbTable listTable;

	/**
	 * Stays hidden until the assist input checkbox is ticked. The constructor sets its listener,
	 * which inserts each scanned box into the shown list.
	 */
	private BoxInputPanel inputPanel;

	private JPanel progressToolPanel;

	private JButton newLineButton;

	private JButton batchButton;

	private JButton deleteButton;

	private JButton clearButton;

	private JButton importButton;

	/**
	 * Only changes whether inputPanel is visible; it writes nothing to the datasets.
	 */
	private JCheckBox assistInputCheck;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JdbCheckBox bxiEnabledCheck;

	/**
	 * Not bound to a dataset; GenerateAction reads its selected state directly when building the
	 * request.
	 */
	private JCheckBox mergingCheck;

	private JPanel progressSpacerPanel;

	private JPanel rowCountPanel;

	private JLabel rowCountLabel;

	private JLabel rowCountValueLabel;

	private JPanel bottomPanel;

	/**
	 * 默认是否从BXI细化，受参数控制
	 */
	private boolean defaultBxiEnabled = false;

	/**
	 * 默认是否合并送货，受参数控制
	 */
	private boolean defaultMerging = false;

	/**
	 * 当前仓库数据
	 */
	private Record currentWarehRecord;

	/**
	 * 数据采集器类型，受参数控制
	 */
	private String collectorDevice = null;

	/**
	 * 数据采集器格式文件，受参数控制
	 */
	private String collectorFormatFile = null;

	private JLabel rcvUnitNumLabel;

	private JPanel rcvUnitPanel;

	private JdbTextField rcvUnitNumField;

	private JdbButton rcvUnitFindButton;

	private JLabel rcvUnitNameLabel;

	private JdbTextField rcvUnitNameField;

	private JButton showBoxDetailButton;

	private JButton showDocDetailButton;

	private JPanel totalPanel;

	private JLabel totalQtyLabel;

	private JdbLabel totalQtyValueLabel;

	private JPanel totalFillerPanel;

	/**
	 * Its state is sent as AUTO_ADM both when each box is validated and when deliveries are
	 * generated. It starts selected, and the UI_BOX_DELIVER parameter can change that.
	 */
	private JCheckBox autoAdmCheck;

	/**
	 * One worker is shared by the initial load and by generation. Each use installs a worker and
	 * callbacks and then calls start, and every callback clears itself so a later start does not
	 * run a stale hook.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Makes sure the initial load runs only on the first internalFrameOpened event. The load's
	 * hook clears it.
	 */
	private boolean firstOpen = true;

	/**
	 * Written on the worker thread by checkDeliverPermission and read in the load hook. When it is
	 * false the frame closes itself right after loading.
	 */
	private boolean deliverPermitted = false;

	/**
	 * Passes the unit picked in the selection dialog from the custom edit listener to the
	 * RCV_UNIT_NUM validator, which then skips a second server lookup. The validator resets it to
	 * null after using it, so the next typed value is looked up again.
	 */
	private Record currentUnitRecord = null;

	/**
	 * Loaded from the BOX_INPUT_LOCKED_AT_WRONG_FORMULA parameter under key "$BDL" and passed on
	 * to inputPanel.setFreezeAtWrong.
	 */
	private boolean warehLockedAtWrongFormula;

	/**
	 * Holds semicolon-separated KEY=VALUE pairs that applyInitData parses. When it is blank, the
	 * separate BOX_DELIVER_DEFAULT_* parameters are used instead.
	 */
	private String uiConfig = "";

	private ShowBoxDetailAction showBoxDetailAction = new ShowBoxDetailAction();

	private ShowDocDetailAction showDocDetailAction = new ShowDocDetailAction();

	public BoxDeliverFrame() {
		try {
			// initComponents must run before anything else in the constructor, because the
			// listeners attached below reference listDataSet and inputPanel, which are created
			// there. An exception here is only printed.
			this.initComponents();
			this.pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		/**
		 * 新增、修改行时预处理
		 */
		this.listDataSet.addEditListener(new EditAdapter() {
			public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
				BoxDeliverFrame.this.validateWarehNum(newRow, (ReadRow) null);
			}

			public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
				BoxDeliverFrame.this.validateWarehNum(newRow, oldRow);
			}
		});
		/**
		 * 界面初始化函数开始
		 */
		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent event) {
				if (BoxDeliverFrame.this.firstOpen) {
					// Registers the three list datasets with the shared exception adapter against
					// this frame, so their validation errors are reported for this window.
					DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
							new DataSet[]{BoxDeliverFrame.this.listDataSet, BoxDeliverFrame.this.bxiDataSet, BoxDeliverFrame.this.tdDataSet}, BoxDeliverFrame.this);
					BoxDeliverFrame.this.wireWorker.attachDesktop(
							BoxDeliverFrame.this.getTitle(), 3, BoxDeliverFrame.this.progressToolPanel,
							new Component[]{BoxDeliverFrame.this.mainToolBar, BoxDeliverFrame.this.listPanel});
					// Runs off the event thread: it loads the reference data and parameters and
					// then checks the delivery permission. The Object[] it returns is handed to
					// the hook below.
					BoxDeliverFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							Object result = BoxDeliverFrame.this.loadInitData();
							BoxDeliverFrame.this.checkDeliverPermission();
							return result;
						}
					});
					// Runs once the load succeeds. It removes all three callbacks first so a later
					// generate run starts clean, then applies the loaded data; any error there is
					// shown in a message box and the frame stays open.
					BoxDeliverFrame.this.wireWorker.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							BoxDeliverFrame.this.wireWorker.setHook(null);
							BoxDeliverFrame.this.wireWorker.setCorrector(null);
							BoxDeliverFrame.this.wireWorker.setResumer(null);
							BoxDeliverFrame.this.firstOpen = false;
							boolean canceled = true;
							try {
								BoxDeliverFrame.this.applyInitData(result);
								BoxDeliverFrame.this.updateControlStates();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(
										BoxDeliverFrame.this, ExceptionFormat.format(e),
										BoxDeliverFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
							// When delivery is not permitted, fires frame event 25550, the same
							// one CloseAction fires. Otherwise it installs the unique "UIDX$"
							// index on BOX_CODE.
							if (!BoxDeliverFrame.this.deliverPermitted || !canceled) {
								BoxDeliverFrame.this.fireInternalFrameEvent(25550);
							} else {
								// The descriptor covers the single key BOX_CODE, with a
								// one-element boolean array left at its default. The index is
								// dropped and then added, so any earlier definition under the same
								// name is replaced.
								SortDescriptor sortDescriptor = new SortDescriptor("UIDX$",
										new String[]{"BOX_CODE"}, new boolean[1], Locale.getDefault().toString(), 3);
								BoxDeliverFrame.this.listDataSet.dropIndex(sortDescriptor, (RowFilterListener) null);
								BoxDeliverFrame.this.listDataSet.addIndex(sortDescriptor, (RowFilterListener) null);
							}
						}
					});
					// If the initial load fails or is resumed rather than completed, both
					// callbacks clear the callbacks and fire event 25550, so the frame does not
					// stay open without its reference data.
					BoxDeliverFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable e) {
							BoxDeliverFrame.this.wireWorker.setHook(null);
							BoxDeliverFrame.this.wireWorker.setCorrector(null);
							BoxDeliverFrame.this.wireWorker.setResumer(null);
							BoxDeliverFrame.this.fireInternalFrameEvent(25550);
						}
					});
					BoxDeliverFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
						public void resume() {
							BoxDeliverFrame.this.wireWorker.setHook(null);
							BoxDeliverFrame.this.wireWorker.setCorrector(null);
							BoxDeliverFrame.this.wireWorker.setResumer(null);
							BoxDeliverFrame.this.fireInternalFrameEvent(25550);
						}
					});
					BoxDeliverFrame.this.wireWorker.start();
				}
			}

			public void internalFrameClosing(InternalFrameEvent event) {
				// The user is asked about unsaved work only when one of the box lists still holds
				// rows; an empty frame closes at once.
				if (BoxDeliverFrame.this.listDataSet.getRowCount() > 0 || BoxDeliverFrame.this.bxiDataSet.getRowCount() > 0) {
					switch (JOptionPane.showConfirmDialog(BoxDeliverFrame.this,
							DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
							BoxDeliverFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE)) {
						case JOptionPane.YES_OPTION:
							// On "Yes" the generate action is started. Its hook is then replaced,
							// so after a successful run the frame is disposed instead of emptying
							// the lists and showing MSG_DONE. If generation fails, this hook does
							// not run and the frame stays open.
							BoxDeliverFrame.this.generateAction.actionPerformed(new ActionEvent(BoxDeliverFrame.this.generateAction, 0,
									(String) BoxDeliverFrame.this.generateAction.getValue("ActionCommandKey")));
							BoxDeliverFrame.this.wireWorker.setHook(new WireWorker.Hook() {
								public void hook(Object result) {
									BoxDeliverFrame.this.wireWorker.setHook(null);
									BoxDeliverFrame.this.dispose();
								}
							});
							break;
						case JOptionPane.NO_OPTION:
							// On "No", or when the dialog is dismissed, any running work is
							// interrupted and the frame is disposed without sending the list.
							BoxDeliverFrame.this.wireWorker.interrupt();
							BoxDeliverFrame.this.dispose();
							break;
						default:
							BoxDeliverFrame.this.wireWorker.interrupt();
							BoxDeliverFrame.this.dispose();
					}
				} 
				else {
					BoxDeliverFrame.this.wireWorker.interrupt();
					BoxDeliverFrame.this.dispose();
				}
			}

			public void internalFrameClosed(InternalFrameEvent event) {
				// After the frame has closed, also disposes the top-level window holding the
				// toolbar, but only when that ancestor is a Window.
				Container topLevelAncestor = BoxDeliverFrame.this.mainToolBar.getTopLevelAncestor();
				if (topLevelAncestor instanceof Window) {
					((Window) topLevelAncestor).dispose();
				}

			}
		});
		// Handles box codes delivered by the assist input panel, and only while the list table is
		// editable. Boxes are processed in order: a duplicate stops the batch with
		// MSG_OBJECT_HAS_EXISTED, while boxes already inserted before it stay in the list.
		this.inputPanel.listener = new BoxInputListener() {
			public void input(RecordSet rs) {
				if (BoxDeliverFrame.this.listTable.isEditable()) {
					// The search key is built on whichever dataset the table currently shows,
					// listDataSet or tdDataSet, so the duplicate check follows the BXI mode.
					DataRow searchKey = new DataRow(BoxDeliverFrame.this.listTable.getDataSet(), "BOX_CODE");
					for (int i = 0; i < rs.recordCount(); ++i) {
						Record rd = rs.getRecord(i);
						String boxCode = rd.getField("BOX_CODE").getString();
						searchKey.setString("BOX_CODE", boxCode);
						if (BoxDeliverFrame.this.listTable.getDataSet().locate(searchKey, Locate.FIRST)) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("BOX"), boxCode));
						} else {
							BoxDeliverFrame.this.listTable.getDataSet().insertRow(false);

							try {
								// Setting BOX_CODE triggers the BOX_CODE column listener, which
								// calls the server and fills the rest of the row. If that fails or
								// the post is rejected, the half-built row is deleted and the
								// message is rethrown as a DataSetException.
								BoxDeliverFrame.this.listTable.getDataSet().setString("BOX_CODE", boxCode);
								BoxDeliverFrame.this.listTable.getDataSet().post();
							} catch (Exception e) {
								BoxDeliverFrame.this.listTable.getDataSet().deleteRow();
								throw new DataSetException(e.getMessage());
							}
						}
					}
					BoxDeliverFrame.this.updateControlStates();
				}
			}
		};
	}

	/**
	 * 界面初始化函数
	 */
	private void initComponents() throws Exception {
		// All datasets are created before any column is built, because the pick-list descriptors
		// below refer to colorDataSet, specDataSet, editionDataSet, docTypeDataSet and
		// progressDataSet.
		this.warehDataSet = new StorageDataSet();
		this.listDataSet = new StorageDataSet();
		this.bxiDataSet = new StorageDataSet();
		this.tdDataSet = new TdDataSet();
		this.booleanDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.boxDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.docTypeDataSet = new StorageDataSet();
		// These columns define the header row. setModel ties each column to a data-dictionary
		// entry of the form TABLE.COLUMN, and the dataset addresses the column by the part after
		// the dot.
		Column column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_ID");
		Column column8 = new Column();
		column8.setModel("SYS_UNIT.UNIT_CODE");
		Column column9 = new Column();
		column9.setModel("SYS_UNIT.UNIT_NAME");
		Column column10 = new Column();
		column10.setModel("WAREH.WAREH_ID");
		Column column11 = new Column();
		// For WAREH_NUM, the custom edit listener opens a warehouse selection dialog and the
		// change listener resolves the typed or picked number into WAREH_ID and WAREH_NAME.
		column11.addColumnChangeListener(new BoxDeliverFrame.OptionDataSetWarehNumColumnChangeListener());
		column11.addColumnCustomEditListener(new BoxDeliverFrame.OptionDataSetWarehNumColumnCustomEditListener());
		column11.setModel("WAREH.WAREH_NUM");
		Column column12 = new Column();
		column12.setModel("WAREH.WAREH_NAME");
		Column column13 = new Column();
		column13.setModel("BOX.PROGRESS");
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// The PROGRESS_DESC pick list shows progressDataSet DESCRIPTION values and writes the
		// chosen CODE into PROGRESS. The progress combo therefore edits the code while displaying
		// its description.
		column14.setPickList(new PickListDescriptor(this.progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
		column14.setCalcType(3);
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column16 = new Column();
		// RCV_UNIT_NUM uses the same pair of listeners as the warehouse number, with the unit type
		// "VE", and it fills RCV_UNIT_ID and RCV_UNIT_NAME.
		column16.addColumnCustomEditListener(new BoxDeliverFrame.OptionDataSetRcvUnitNumColumnCustomEditListener());
		column16.addColumnChangeListener(new BoxDeliverFrame.OptionDataSetRcvUnitNumColumnChangeListener());
		column16.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column17 = new Column();
		column17.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column18 = new Column();
		// Changing BXI_ENABLED empties all lists and switches the table between listDataSet and
		// tdDataSet; see OptionsDataSetBxiEnabledColumnChangeListener.
		column18.addColumnChangeListener(new BoxDeliverFrame.OptionsDataSetBxiEnabledColumnChangeListener());
		column18.setModel("BOX.BXI_ENABLED");
		this.warehDataSet.setColumns(new Column[]{column1, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17, column18});
		this.warehDataSet.open();
		Column column19 = new Column();
		// Only BOX_CODE can really be edited in the list. The other columns are filled by its
		// change listener from the server's validation result and from the source document.
		column19.addColumnChangeListener(new BoxDeliverFrame.ListDataSetBoxCodeColumnChangeListener());
		column19.setModel("BOX.BOX_CODE");
		Column column20 = new Column();
		column20.setModel("BOX.PROD_CLS_ID");
		column20.setVisible(0);
		Column column21 = new Column();
		column21.setEditable(false);
		column21.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column22 = new Column();
		column22.setEditable(false);
		column22.setModel("PROD_CLS.PROD_NAME");
		Column column23 = new Column();
		column23.setModel("BOX.COLOR_ID");
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setModel("COLOR.COLOR_CODE");
		column24.setVisible(0);
		// The color code and name columns are looked up from colorDataSet by COLOR_ID. The same
		// pattern is used for the spec columns, keyed by SPEC_ID.
		column24.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column24.setCalcType(3);
		Column column25 = new Column();
		column25.setEditable(false);
		column25.setModel("COLOR.COLOR_NAME");
		column25.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column25.setCalcType(3);
		Column column26 = new Column();
		column26.setModel("PRODUCT.EDITION");
		column26.setVisible(0);
		Column column27 = new Column();
		column27.setModel("SYS_CODE_DESC.EDITION_DESC");
		column27.setEditable(false);
		column27.setPickList(new PickListDescriptor(this.editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column28 = new Column();
		column28.setModel("PROD_CLS.SPEC_GRP_ID");
		column28.setVisible(0);
		Column column29 = new Column();
		column29.setModel("PRODUCT.SPEC_ID");
		column29.setVisible(0);
		Column column30 = new Column();
		column30.setModel("SPEC.SPEC_CODE");
		column30.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column30.setVisible(0);
		Column column31 = new Column();
		column31.setModel("SPEC.SPEC_NUM");
		column31.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column31.setVisible(0);
		Column column32 = new Column();
		column32.setModel("SPEC.SPEC_NAME");
		column32.setEditable(false);
		column32.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column32.setVisible(0);
		Column column33 = new Column();
		column33.setEditable(false);
		column33.setModel("BOX.TTL_QTY");
		Column column34 = new Column();
		column34.setEditable(false);
		column34.setVisible(0);
		column34.setModel("BOX_DTL.QTY");
		Column column35 = new Column();
		column35.setEditable(false);
		column35.setVisible(0);
		column35.setModel("DOC_BOX.DOC_TYPE");
		Column column36 = new Column();
		column36.setEditable(false);
		// Shows the description of DOC_TYPE by looking up docTypeDataSet CODE; ShowDocDetailAction
		// reads the raw DOC_TYPE.
		column36.setPickList(new PickListDescriptor(this.docTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		column36.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column37 = new Column();
		column37.setVisible(0);
		column37.setEditable(false);
		column37.setModel("DOC_BOX.DOC_UNIT_ID");
		Column column38 = new Column();
		column38.setEditable(false);
		column38.setModel("DOC_BOX.DOC_NUM");
		Column column39 = new Column();
		column39.setVisible(0);
		column39.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column40 = new Column();
		column40.setEditable(false);
		column40.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column41 = new Column();
		column41.setEditable(false);
		column41.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column42 = new Column();
		column42.setVisible(0);
		column42.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
		Column column43 = new Column();
		column43.setEditable(false);
		column43.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column44 = new Column();
		column44.setEditable(false);
		column44.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column45 = new Column();
		column45.setVisible(0);
		column45.setModel("GDN.END_UNIT_ID");
		Column column46 = new Column();
		column46.setEditable(false);
		column46.setModel("END_UNIT.END_UNIT_NUM");
		Column column47 = new Column();
		column47.setEditable(false);
		column47.setModel("END_UNIT.END_UNIT_NAME");
		Column column48 = new Column();
		column48.setVisible(0);
		column48.setModel("GDN.END_WAREH_ID");
		Column column49 = new Column();
		column49.setEditable(false);
		column49.setModel("END_WAREH.END_WAREH_NUM");
		Column column50 = new Column();
		column50.setEditable(false);
		column50.setModel("END_WAREH.END_WAREH_NAME");
		Column column51 = new Column();
		column51.setEditable(false);
		column51.setModel("PSC.REMARKS");
		Column column52 = new Column();
		column52.setEditable(false);
		column52.setVisible(0);
		column52.setModel("BOX.EGN_STR");
		// TTL_QTY_SUM is an aggregate over every row, since no grouping columns are given, summing
		// TTL_QTY; totalQtyValueLabel displays it. For three boxes of 10, 12 and 8 pieces the
		// label shows 30.
		Column column53 = new Column();
		column53.setModel("BOX.TTL_QTY");
		column53.setColumnName("TTL_QTY_SUM");
		column53.setCalcType(2);
		column53.setAgg(new AggDescriptor((String[]) null, "TTL_QTY", new SumAggOperator()));
		this.listDataSet.setColumns(new Column[]{column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31,
				column32, column33, column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, column51, column52, column53});
		this.listDataSet.open();
		Column column54 = new Column();
		// The detail dataset uses a separate instance of the same BOX_CODE listener. Because the
		// listener always writes through listTable's current dataset, both modes are filled the
		// same way.
		column54.addColumnChangeListener(new BoxDeliverFrame.ListDataSetBoxCodeColumnChangeListener());
		column54.setModel("BOX.BOX_CODE");
		Column column55 = new Column();
		column55.setEditable(false);
		column55.setVisible(0);
		column55.setModel("BOX.PROD_CLS_ID");
		Column column56 = new Column();
		column56.setEditable(false);
		column56.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column57 = new Column();
		column57.setEditable(false);
		column57.setModel("PROD_CLS.PROD_NAME");
		Column column58 = new Column();
		column58.setEditable(false);
		column58.setModel("PROD_CLS.SPEC_GRP_ID");
		column58.setVisible(0);
		Column column59 = new Column();
		column59.setEditable(false);
		column59.setModel("BOX.COLOR_ID");
		column59.setVisible(0);
		Column column60 = new Column();
		column60.setEditable(false);
		column60.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column60.setModel("COLOR.COLOR_CODE");
		column60.setCalcType(3);
		Column column61 = new Column();
		column61.setEditable(false);
		column61.setPickList(new PickListDescriptor(this.colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column61.setModel("COLOR.COLOR_NAME");
		column61.setCalcType(3);
		Column column62 = new Column();
		column62.setEditable(false);
		column62.setModel("BOX.EDITION");
		column62.setVisible(0);
		Column column63 = new Column();
		column63.setModel("SYS_CODE_DESC.EDITION_DESC");
		column63.setEditable(false);
		column63.setPickList(new PickListDescriptor(this.editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
		Column column64 = new Column();
		column64.setEditable(false);
		column64.setVisible(0);
		column64.setModel("BOX.EGN_STR");
		Column column65 = new Column();
		column65.setEditable(false);
		column65.setVisible(0);
		column65.setModel("BOX.SAT_ID");
		Column column66 = new Column();
		column66.setEditable(false);
		column66.setModel("SAT.SAT_NUM");
		Column column67 = new Column();
		column67.setEditable(false);
		column67.setModel("BOX_BXI.UNIT_QTY");
		column67.setVisible(0);
		Column column68 = new Column();
		column68.setEditable(false);
		column68.setVisible(0);
		column68.setModel("PRODUCT.SPEC_ID");
		Column column69 = new Column();
		column69.setEditable(false);
		column69.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column69.setVisible(0);
		column69.setModel("SPEC.SPEC_CODE");
		column69.setCalcType(3);
		Column column70 = new Column();
		column70.setEditable(false);
		column70.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column70.setVisible(0);
		column70.setModel("SPEC.SPEC_NUM");
		column70.setCalcType(3);
		Column column71 = new Column();
		column71.setEditable(false);
		column71.setPickList(new PickListDescriptor(this.specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column71.setModel("SPEC.SPEC_NAME");
		column71.setCalcType(3);
		Column column72 = new Column();
		column72.setEditable(false);
		column72.setModel("BOX_DTL.QTY");
		Column column73 = new Column();
		column73.setEditable(false);
		column73.setVisible(0);
		column73.setModel("DOC_BOX.DOC_UNIT_ID");
		Column column74 = new Column();
		column74.setEditable(false);
		column74.setVisible(0);
		column74.setModel("DOC_BOX.DOC_TYPE");
		Column column75 = new Column();
		column75.setEditable(false);
		column75.setPickList(new PickListDescriptor(this.docTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		column75.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column76 = new Column();
		column76.setEditable(false);
		column76.setModel("DOC_BOX.DOC_NUM");
		Column column77 = new Column();
		column77.setVisible(0);
		column77.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column78 = new Column();
		column78.setEditable(false);
		column78.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column79 = new Column();
		column79.setEditable(false);
		column79.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column80 = new Column();
		column80.setVisible(0);
		column80.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
		Column column81 = new Column();
		column81.setEditable(false);
		column81.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column82 = new Column();
		column82.setEditable(false);
		column82.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column83 = new Column();
		column83.setVisible(0);
		column83.setModel("GDN.END_UNIT_ID");
		Column column84 = new Column();
		column84.setEditable(false);
		column84.setModel("END_UNIT.END_UNIT_NUM");
		Column column85 = new Column();
		column85.setEditable(false);
		column85.setModel("END_UNIT.END_UNIT_NAME");
		Column column86 = new Column();
		column86.setVisible(0);
		column86.setModel("GDN.END_WAREH_ID");
		Column column87 = new Column();
		column87.setEditable(false);
		column87.setModel("END_WAREH.END_WAREH_NUM");
		Column column88 = new Column();
		column88.setEditable(false);
		column88.setModel("END_WAREH.END_WAREH_NAME");
		Column column89 = new Column();
		column89.setEditable(false);
		column89.setModel("BOX.REMARKS");
		// Here the total sums the per-line QTY instead of the box TTL_QTY. totalQtyValueLabel is
		// rebound to bxiDataSet when BXI mode is on.
		Column column90 = new Column();
		column90.setModel("BOX.TTL_QTY");
		column90.setColumnName("TTL_QTY_SUM");
		column90.setCalcType(2);
		column90.setAgg(new AggDescriptor((String[]) null, "QTY", new SumAggOperator()));
		this.bxiDataSet.setColumns(new Column[]{column54, column55, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66,
				column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79, column80, column81,
				column82, column83, column84, column85, column86, column87, column88, column89, column90});
		this.bxiDataSet.open();
		// tdDataSet is layered over bxiDataSet. Its edit listener refuses inserts until WAREH_ID
		// is resolved and refreshes the button states after inserts and deletes.
		this.tdDataSet.setDataSet(this.bxiDataSet);
		this.tdDataSet.addEditListener(new BoxDeliverFrame.ListBxiTdDataSetEditListener());
		this.tdDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("BOX_DELIVER"));
		this.setClosable(true);
		this.setIconifiable(true);
		this.setResizable(true);
		this.setMaximizable(true);
		this.setDefaultCloseOperation(0);
		this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.mainToolBar, "North");
		this.closeButton = new JButton();
		// Each button takes its icon and tooltip from its action, and the text is then cleared so
		// the toolbar shows icons only. The same pattern is used for every toolbar button below.
		this.closeButton.setAction(this.closeAction);
		this.closeButton.setText("");
		this.mainToolBar.add(this.closeButton);
		this.mainToolBar.addSeparator();
		this.generateButton = new JButton();
		this.generateButton.setAction(this.generateAction);
		this.generateButton.setText("");
		this.mainToolBar.add(this.generateButton);
		this.mainToolBar.addSeparator();
		this.showBoxDetailButton = new JButton();
		this.showBoxDetailButton.setAction(this.showBoxDetailAction);
		this.showBoxDetailButton.setText("");
		this.mainToolBar.add(this.showBoxDetailButton);
		this.showDocDetailButton = new JButton();
		this.showDocDetailButton.setAction(this.showDocDetailAction);
		this.showDocDetailButton.setText("");
		this.mainToolBar.add(this.showDocDetailButton);
		this.mainToolBar.addSeparator();
		this.progressToolPanel = new JPanel();
		this.mainToolBar.add(this.progressToolPanel);
		// Layout of the progress panel: label in column 0, combo in column 1, a 5-pixel gap in
		// column 2, the auto-adm checkbox in column 3, and a spacer in column 4 whose weight of
		// 1.0 absorbs any extra width.
		GridBagLayout gridBagLayout = new GridBagLayout();
		int[] sizes = new int[6];
		sizes[2] = 5;
		gridBagLayout.columnWidths = sizes;
		gridBagLayout.rowHeights = new int[2];
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		this.progressToolPanel.setLayout(gridBagLayout);
		this.progressLabel = new JLabel();
		this.progressLabel.setText(DataModel.getDefault().getLabel("GDN.PROGRESS"));
		this.progressToolPanel.add(this.progressLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.progressCombo = new JdbComboBox();
		// The combo is bound to PROGRESS_DESC, whose pick list stores the matching code in
		// PROGRESS. GenerateAction sends that code.
		this.progressCombo.setDataSet(this.warehDataSet);
		this.progressCombo.setColumnName("PROGRESS_DESC");
		this.progressToolPanel.add(this.progressCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.autoAdmCheck = new JCheckBox();
		this.progressToolPanel.add(this.autoAdmCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 18, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.autoAdmCheck.setText(bundle.getString("AUTO_ADM"));
		this.autoAdmCheck.setSelected(true);
		this.progressSpacerPanel = new JPanel();
		this.progressSpacerPanel.setLayout(new BorderLayout());
		this.progressToolPanel.add(this.progressSpacerPanel, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
		this.mainSplitPane = new JSplitPane();
		this.mainSplitPane.setOneTouchExpandable(true);
		this.mainSplitPane.setOrientation(0);
		this.getContentPane().add(this.mainSplitPane, "Center");
		this.contentPanel = new JPanel();
		this.contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), 0, 0, null, null));
		// The header grid has 16 columns, and columns 0, 3, 6, 9, 12 and 15 are 5-pixel spacers.
		// The label and field pairs therefore sit at 1–2, 4–5, 7–8 and 10–11, with the two
		// checkboxes at 13 and 14.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		sizes = new int[16];
		sizes[0] = 5;
		sizes[3] = 5;
		sizes[6] = 5;
		sizes[9] = 5;
		sizes[12] = 5;
		sizes[15] = 5;
		gridBagLayout1.columnWidths = sizes;
		sizes = new int[2];
		sizes[1] = 5;
		gridBagLayout1.rowHeights = sizes;
		this.contentPanel.setLayout(gridBagLayout1);
		this.mainSplitPane.setTopComponent(this.contentPanel);
		this.warehLabel = new JLabel();
		this.warehLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		this.warehLabel.setForeground(SystemColor.activeCaption);
		this.contentPanel.add(this.warehLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNumPanel = new JPanel();
		this.warehNumPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNumField = new JdbTextField();
		// The text field and the find button next to it are both bound to WAREH_NUM, so typing and
		// picking go through the same column listeners.
		this.warehNumField.setDataSet(this.warehDataSet);
		this.warehNumField.setColumnName("WAREH_NUM");
		this.warehNumField.setColumns(8);
		this.warehNumPanel.add(this.warehNumField, "Center");
		this.warehFindButton = new JdbButton();
		this.warehFindButton.setDataSet(this.warehDataSet);
		this.warehFindButton.setColumnName("WAREH_NUM");
		this.warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.warehNumPanel.add(this.warehFindButton, "East");
		this.warehNameLabel = new JLabel();
		this.contentPanel.add(this.warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		this.warehNameField = new JdbTextField();
		this.warehNameField.setDataSet(this.warehDataSet);
		this.warehNameField.setColumnName("WAREH_NAME");
		this.warehNameField.setColumns(20);
		this.warehNameField.setEditable(false);
		this.contentPanel.add(this.warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvUnitNumLabel = new JLabel();
		this.rcvUnitNumLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NUM"));
		this.contentPanel.add(this.rcvUnitNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvUnitPanel = new JPanel();
		this.rcvUnitPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.rcvUnitPanel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvUnitNumField = new JdbTextField();
		this.rcvUnitNumField.setDataSet(this.warehDataSet);
		this.rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
		this.rcvUnitNumField.setColumns(8);
		this.rcvUnitPanel.add(this.rcvUnitNumField);
		this.rcvUnitFindButton = new JdbButton();
		this.rcvUnitFindButton.setDataSet(this.warehDataSet);
		this.rcvUnitFindButton.setColumnName("RCV_UNIT_NUM");
		this.rcvUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.rcvUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.rcvUnitPanel.add(this.rcvUnitFindButton, "East");
		this.rcvUnitNameLabel = new JLabel();
		this.rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
		this.contentPanel.add(this.rcvUnitNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rcvUnitNameField = new JdbTextField();
		this.rcvUnitNameField.setDataSet(this.warehDataSet);
		this.rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
		this.rcvUnitNameField.setEditable(false);
		this.rcvUnitNameField.setColumns(20);
		this.contentPanel.add(this.rcvUnitNameField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.bxiEnabledCheck = new JdbCheckBox();
		this.bxiEnabledCheck.setColumnName("BXI_ENABLED");
		this.bxiEnabledCheck.setDataSet(this.warehDataSet);
		// The checkbox stores "T" or "F" in BXI_ENABLED, and BoolStr.getBoolean reads that value
		// back in the generate and validate requests.
		this.bxiEnabledCheck.setSelectedDataValue("T");
		this.bxiEnabledCheck.setUnselectedDataValue("F");
		this.contentPanel.add(this.bxiEnabledCheck, new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.mergingCheck = new JCheckBox();
		this.mergingCheck.setText(bundle.getString("MERGING"));
		this.contentPanel.add(this.mergingCheck, new GridBagConstraints(14, 0, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.listPanel = new JPanel();
		this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
		this.listPanel.setLayout(new BorderLayout());
		this.mainSplitPane.setBottomComponent(this.listPanel);
		this.listToolBar = new JToolBar(DataModel.getDefault().getCaption("LIST"));
		this.listPanel.add(this.listToolBar, "North");
		this.newLineButton = new JButton();
		this.newLineButton.setAction(this.listNewAction);
		this.newLineButton.setText("");
		this.listToolBar.add(this.newLineButton);
		this.batchButton = new JButton();
		this.batchButton.setAction(this.listBatchAction);
		this.batchButton.setText("");
		this.listToolBar.add(this.batchButton);
		this.deleteButton = new JButton();
		this.deleteButton.setAction(this.listDeleteAction);
		this.deleteButton.setText("");
		this.listToolBar.add(this.deleteButton);
		this.clearButton = new JButton();
		this.clearButton.setAction(this.listClearAction);
		this.clearButton.setText("");
		this.listToolBar.add(this.clearButton);
		this.listToolBar.addSeparator();
		this.importButton = new JButton();
		this.importButton.setAction(this.listImportFromDcAction);
		this.importButton.setText("");
		this.listToolBar.add(this.importButton);
		this.listToolBar.addSeparator();
		this.assistInputCheck = new JCheckBox();
		this.assistInputCheck.addItemListener(new BoxDeliverFrame.ListAssisInputCheckBoxItemListener());
		this.assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		this.listToolBar.add(this.assistInputCheck);
		this.listScrollPane = new TableScrollPane();
		this.listPanel.add(this.listScrollPane, "Center");
		// The table starts on listDataSet. The BXI listener rebinds it, so other code always
		// reaches the shown rows through listTable.getDataSet().
		this.listTable = new JdbTable();
		this.listTable.setName("listTable");
		this.listTable.setDataSet(this.listDataSet);
		this.listTable.addMouseListener(new BoxDeliverFrame.ListTableMouseListener());
		this.listScrollPane.setViewportView(this.listTable);
		// The scroll area's preferred size is given in table rows: 32 row heights wide by 18 high.
		// With a row height of 20 pixels that is 640 by 360 pixels.
		this.listScrollPane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 32, this.listTable.getRowHeight() * 18));
		this.inputPanel = new BoxInputPanel();
		this.listPanel.add(this.inputPanel, "South");
		this.inputPanel.setVisible(false);
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.bottomPanel, "South");
		// This reassigns the field: from here on progressToolPanel refers to this bottom-left
		// panel, and that is the panel the first-open listener passes to wireWorker. The toolbar
		// panel built earlier keeps the progress combo.
		this.progressToolPanel = new JPanel();
		this.bottomPanel.add(this.progressToolPanel, "West");
		this.rowCountPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		sizes = new int[3];
		sizes[0] = 5;
		sizes[2] = 5;
		gridBagLayout2.rowHeights = sizes;
		sizes = new int[4];
		sizes[0] = 5;
		sizes[3] = 5;
		gridBagLayout2.columnWidths = sizes;
		this.rowCountPanel.setLayout(gridBagLayout2);
		this.bottomPanel.add(this.rowCountPanel, "East");
		this.rowCountLabel = new JLabel();
		this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountValueLabel = new JLabel();
		this.rowCountPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountValueLabel.setText("0");
		this.totalPanel = new JPanel();
		this.bottomPanel.add(this.totalPanel);
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		sizes = new int[4];
		sizes[0] = 5;
		sizes[3] = 5;
		gridBagLayout3.columnWidths = sizes;
		this.totalPanel.setLayout(gridBagLayout3);
		this.totalQtyLabel = new JLabel();
		// Formats the TTL_QTY_OF label with an empty argument, so no item name appears in the
		// caption.
		this.totalQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TTL_QTY_OF"), ""));
		this.totalPanel.add(this.totalQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalQtyValueLabel = new JdbLabel();
		this.totalQtyValueLabel.setText("0");
		// Shows listDataSet's TTL_QTY_SUM aggregate. The BXI listener switches it to bxiDataSet's
		// TTL_QTY_SUM when detail mode is on.
		this.totalQtyValueLabel.setDataSet(this.listDataSet);
		this.totalQtyValueLabel.setColumnName("TTL_QTY_SUM");
		this.totalPanel.add(this.totalQtyValueLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalFillerPanel = new JPanel();
		this.totalPanel.add(this.totalFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * 在工作线程中装载基础数据和参数
	 */
	private Object loadInitData() throws Exception {
		// Runs on the worker thread and returns a fixed ten-slot array that applyInitData reads by
		// index: 0 boolean codes, 1 progress codes, 2 colors, 3 specs, 4–6 spec values, captions
		// and default, 7 editions, 8 box standards, 9 document types.
		Object[] result = new Object[10];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("GDN_PROG");
		result[2] = ColorHelper.getRecordSet();
		result[3] = SpecHelper.getRecordSet();
		result[4] = SpecHelper.getSpecValues();
		result[5] = SpecHelper.getSpecCaptions();
		result[6] = SpecHelper.getDefaultSpecNumber();
		result[7] = SysCodeHelper.getRecordSet("EDITION");
		VariantHolder errMsg = new VariantHolder();
		VariantHolder outBoxRs = new VariantHolder();
		outBoxRs.value = new TransientRecordSet();
		// Lists box standards through a remote stub with a null filter expression. When the call
		// returns false, the server's message is thrown and the load fails.
		BoxStandard bs = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(BoxStandard.class);
		String expression = null;
		boolean bool = bs.list(expression, outBoxRs, errMsg);
		if (!bool) {
			throw new Exception((String) errMsg.value);
		} else {
			result[8] = outBoxRs.value;
			result[9] = SysCodeHelper.getRecordSet("DOC_TYPE");
			// The collector device and format file are read from code tables keyed by "DOC_BOX",
			// with null when there is no entry. updateControlStates enables import only when both
			// are non-empty.
			String docType = "DOC_BOX";
			this.collectorDevice = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")))
					.get(new String[]{docType}, null);
			this.collectorFormatFile = (new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")))
					.get(new String[]{docType}, null);
			// These fields are set on the worker thread before the result is returned, so they are
			// already in place when the hook calls applyInitData on the event thread.
			this.warehLockedAtWrongFormula = BoolStr
					.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")))
							.get(new String[]{"$BDL"}, null));
			this.uiConfig = SysParameterHelper.getValue("UI_BOX_DELIVER");	// 参数，控制界面配置
			return result;
		}
	}

	/**
	 * 应用初始化数据，填充数据集与界面默认值
	 */
	private void applyInitData(Object obj) throws Exception {
		// Must receive the array built by loadInitData, because each slot is cast to a fixed type
		// by its position.
		Object[] result = (Object[]) obj;
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, (RecordSet) result[0]);
		RecordSet tempRs = (RecordSet) ((RecordSet) result[1]).clone();
		Object unusedValue = null;
		// Keeps only the progress codes PG, CN and DD, walking backwards so a deletion never
		// shifts a record that has not been checked yet. For example, codes [A, PG, B, CN] become
		// [PG, CN].
		for (int i = tempRs.recordCount() - 1; i >= 0; --i) {
			Record record = tempRs.getRecord(i);
			String progress = record.getField("CODE").getString();
			if (!progress.equals("PG") && !progress.equals("CN") && !progress.equals("DD")) {
				tempRs.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(this.progressDataSet, tempRs);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) result[2]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) result[3]);
		// Defines how tdDataSet regroups bxiDataSet. Each row is keyed by box, document, product,
		// color, edition, lot and units, and the values of SPEC_NUM, the expanded key set below,
		// are spread across columns. QTY is the only editable value column.
		this.tdDataSet.setKeyColumns(new String[]{"BOX_CODE", "DOC_UNIT_ID", "DOC_TYPE=DOC_TYPE_DESC", "DOC_NUM", "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID", "COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC", "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "RCV_UNIT_ID=RCV_UNIT_NAME;RCV_UNIT_NUM", "RCV_WAREH_ID=RCV_WAREH_NAME;RCV_WAREH_NUM", "END_UNIT_ID=END_UNIT_NAME;END_UNIT_NUM", "END_WAREH_ID=END_WAREH_NAME;END_WAREH_NUM", "*=REMARKS"});
		this.tdDataSet.setValueColumns(new String[]{"QTY=#S"});
		this.tdDataSet.setEnabledValueColumns(new String[]{"QTY"});
		this.tdDataSet.setExpandedKeyValues((ArrayList) result[4]);
		this.tdDataSet.setExpandedKeyCaptions((HashMap) result[5]);
		this.tdDataSet.setExpandedKeyName("SPEC_NUM");
		this.tdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
		this.tdDataSet.setArrangeType(TdArrangeType.byColumn);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) result[7]);
		// The table header takes its multi-line mode, fixed line count and column groups from
		// SpecHelper, and groups the spec columns by SPEC_GRP_ID.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		DataSetHelper.loadFromRecordSet(this.boxDataSet, (RecordSet) result[8]);
		DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet) result[9]);
		// Gives the warehouse number field a document built from the column's character case and
		// precision. This runs only after the column metadata is available.
		this.warehNumField.setDocument(new DBPlainDocument(this.warehDataSet.getColumn("WAREH_NUM").getCharacterCase(), this.warehDataSet.getColumn("WAREH_NUM").getPrecision()));
		// Defaults used when uiConfig does not set them: progress CN and auto-adm on.
		String progress = "CN";
		boolean autoAdm = true;
		// Parses uiConfig. For example, "PROGRESS=PG;MERGE=T" sets progress to PG and
		// defaultMerging to BoolStr.getBoolean("T"), and leaves autoAdm and the BXI default
		// unchanged. Splitting with -1 keeps an empty value, so an entry such as "BXI_ENABLED=" is
		// skipped by the length check.
		if (uiConfig != null && uiConfig.trim().length() > 0) {
			String[] pairs = uiConfig.split(";");
			String[] entry = pairs;
			int len = pairs.length;
			for (int i = 0; i < len; ++i) {
				String key = entry[i];
				String[] elements = key.split("=", -1);
				if (elements[1].trim().length() != 0) {
					if (elements[0].equals("PROGRESS")) {
						progress = elements[1];
					} else if (elements[0].equals("AUTO_ADM")) {
						autoAdm = BoolStr.getBoolean(elements[1]);
					} else if (elements[0].equals("BXI_ENABLED")) {
						this.defaultBxiEnabled = BoolStr.getBoolean(elements[1]);
					} else if (elements[0].equals("MERGE")) {
						this.defaultMerging = BoolStr.getBoolean(elements[1]);
					}
				}
			}
		} else {
			// The separate default parameters are read only when uiConfig is blank; in that case
			// the progress stays CN and auto-adm stays on.
			this.defaultBxiEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_DELIVER_DEFAULT_BXI_ENABLED"));
			this.defaultMerging = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_DELIVER_DEFAULT_MERGING"));
		}
		// Inserts the single header row that every bound header control edits, then writes the
		// progress code, which the combo displays through the PROGRESS_DESC pick list.
		this.warehDataSet.insertRow(false);
		this.warehDataSet.setString("PROGRESS", progress);
		this.batchButton.setVisible(false);
		if (this.defaultBxiEnabled) {
			// Uses doClick rather than setSelected, so the data-bound checkbox writes "T" into
			// BXI_ENABLED and its change listener switches the table to tdDataSet. The merging
			// checkbox below is unbound, so setSelected is enough for it.
			this.bxiEnabledCheck.doClick();
		}
		if (this.defaultMerging) {
			this.mergingCheck.setSelected(true);
		}
		this.autoAdmCheck.setSelected(autoAdm);
		this.inputPanel.setFreezeAtWrong(this.warehLockedAtWrongFormula);
		this.updateControlStates();
	}

	private void checkDeliverPermission() {
		VariantHolder errMsg = new VariantHolder();
		// Runs on the worker thread during the initial load. It checks the BOX_DELIVER right with
		// Global.UNKNOWN_ID and keeps only the boolean result; the error message is not used.
		this.deliverPermitted = SysUserPaHelper.validate((String) null, "BOX_DELIVER", Global.UNKNOWN_ID,
				errMsg);
	}

	private void updateControlStates() {
		// Row-dependent actions follow the row count of the dataset currently shown, so in BXI
		// mode they count tdDataSet rows.
		this.generateAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
		this.showBoxDetailAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
		this.showDocDetailAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
		this.listDeleteAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
		this.listClearAction.setEnabled(this.listTable.getDataSet().getRowCount() > 0);
		// Import needs both a collector device and a format file; a null or empty value for either
		// leaves the import action disabled.
		boolean collectorReady = this.collectorDevice != null && this.collectorDevice.length() > 0
				&& this.collectorFormatFile != null && this.collectorFormatFile.length() > 0;

		this.listImportFromDcAction.setEnabled(!collectorReady);

		this.listImportFromDcAction.setEnabled(collectorReady);
		this.rowCountValueLabel.setText(Integer.toString(this.listTable.getDataSet().getRowCount()));
	}

	private void validateWarehNum(ReadWriteRow newRow, ReadRow oldRow) throws Exception {
		// Tests the visible text of the warehouse number field, so even whitespace-only input
		// fails. It reports the failure as a missing WAREH_NUM column.
		if (this.warehNumField.getText().trim().toString().length() == 0) {
			throw new ColumnRequiredException(this.warehDataSet.getColumn("WAREH_NUM"));
		}
	}

	private void checkWarehId() throws DataSetException {
		// Unlike validateWarehNum, this checks the resolved WAREH_ID, so a number that was typed
		// but rejected by the column validator still blocks inserts into tdDataSet.
		if (this.warehDataSet.isNull("WAREH_ID")) {
			throw new ColumnRequiredException(this.warehDataSet.getColumn("WAREH_NUM"));
		}
	}

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// Icon loading is skipped at design time so visual designers can create the action
			// without the image resources.
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
			}
		}

		public void actionPerformed(ActionEvent event) {
			// Closing goes through frame event 25550 instead of dispose, so the closing listener's
			// unsaved-rows prompt still runs.
			BoxDeliverFrame.this.fireInternalFrameEvent(25550);
		}
	}

	private class GenerateAction extends AbstractAction {
		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("GENERATE"));
			}
		}

		/**
		 * Builds and sends the delivery request on the worker thread, then empties every list on
		 * success. A failed call throws the server's message, the hook does not run, and the rows
		 * stay in place for a retry.
		 */
		public void actionPerformed(ActionEvent event) {
			BoxDeliverFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					BoxDeliver bd = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
							.newStub(BoxDeliver.class);
					BigDecimal warehId = BoxDeliverFrame.this.warehDataSet.getBigDecimal("WAREH_ID");
					String progress = BoxDeliverFrame.this.warehDataSet.getString("PROGRESS");
					boolean bxiEnabled = BoolStr.getBoolean(BoxDeliverFrame.this.warehDataSet.getString("BXI_ENABLED"));
					boolean merging = BoxDeliverFrame.this.mergingCheck.isSelected();
					// The request carries WAREH_ID, the PROGRESS code, BXI_ENABLED and MERGING as
					// booleans, and AUTO_ADM as the string produced by BoolStr.getString.
					HashMap<String, Object> inParam = new HashMap();
					inParam.put("WAREH_ID", warehId);
					inParam.put("PROGRESS", progress);
					inParam.put("BXI_ENABLED", bxiEnabled);
					inParam.put("MERGING", merging);
					inParam.put("AUTO_ADM", BoolStr.getString(BoxDeliverFrame.this.autoAdmCheck.isSelected()));
					// Posts any row still being edited first, so the row the user is typing in is
					// included in the saved record set.
					BoxDeliverFrame.this.listTable.getDataSet().post();
					RecordSet inBoxRs = new RecordSet();
					DataSetHelper.saveToRecordSet((StorageDataSet) BoxDeliverFrame.this.listTable.getDataSet(), inBoxRs, true, (String[]) null);
					VariantHolder errMsg = new VariantHolder();
					if (!bd.generate(inParam, inBoxRs, errMsg)) {
						throw new RemoteException((String) errMsg.value);
					} else {
						return null;
					}
				}
			});
			BoxDeliverFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Removes itself first so the next use of the shared worker does not empty the
					// lists again. It then clears all three datasets and refreshes the buttons
					// before confirming with MSG_DONE.
					BoxDeliverFrame.this.wireWorker.setHook(null);
					BoxDeliverFrame.this.listDataSet.empty();
					BoxDeliverFrame.this.bxiDataSet.empty();
					BoxDeliverFrame.this.tdDataSet.empty();
					BoxDeliverFrame.this.updateControlStates();
					JOptionPane.showMessageDialog(BoxDeliverFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), BoxDeliverFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});
			BoxDeliverFrame.this.wireWorker.start();
		}
	}

	private class ListAssisInputCheckBoxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			BoxDeliverFrame.this.inputPanel.setVisible(BoxDeliverFrame.this.assistInputCheck.isSelected());
		}
	}

	private class ListBatchAction extends AbstractAction {
		public ListBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINES"));
			}
		}

		public void actionPerformed(ActionEvent event) {
		}
	}

	private class ListBxiTdDataSetEditListener extends EditAdapter {
		/**
		 * Refreshes the button states and row count after rows are added to or removed from
		 * tdDataSet.
		 */
		public void deleted(DataSet dataSet) {
			BoxDeliverFrame.this.updateControlStates();
		}

		public void inserted(DataSet dataSet) {
			BoxDeliverFrame.this.updateControlStates();
		}

		public void inserting(DataSet dataSet) {
			// Called before a row is inserted into tdDataSet; it refuses the insert until a valid
			// warehouse has been resolved.
			BoxDeliverFrame.this.checkWarehId();
		}
	}

	private class ListClearAction extends AbstractAction {
		public ListClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
			}
		}

		public void actionPerformed(ActionEvent event) {
			// Acts only while no background work is running, so the list is not cleared during
			// generation or the initial load.
			if (BoxDeliverFrame.this.wireWorker.isIdle()) {
				DataSet dataSet = BoxDeliverFrame.this.listTable.getDataSet();
				// Falls back to listDataSet when the table has no dataset bound; the BXI listener
				// leaves it unbound for a moment while switching.
				if (dataSet == null) {
					dataSet = BoxDeliverFrame.this.listDataSet;
				}

				// Clears only when there is something to remove: stored rows, or a new row still
				// being edited.
				if (dataSet.isOpen() && (!dataSet.isEmpty() || dataSet.isEditingNewRow())) {
					dataSet.deleteAllRows();
					BoxDeliverFrame.this.updateControlStates();
				}
			}
		}
	}

	private class ListDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
			// A null or empty code is stored as null and no server call is made.
			if (!newValue.isNull() && newValue.getString().length() != 0) {
				String boxCode = newValue.getString();
				HashMap<String, Object> inParam = new HashMap();
				// The server validates the box against the current warehouse, BXI mode and
				// auto-adm setting. A false result rejects the new BOX_CODE with the server's
				// message.
				inParam.put("WAREH_ID", BoxDeliverFrame.this.warehDataSet.getBigDecimal("WAREH_ID"));
				inParam.put("BXI_ENABLED", BoolStr.getBoolean(BoxDeliverFrame.this.warehDataSet.getString("BXI_ENABLED")));
				inParam.put("AUTO_ADM", BoolStr.getString(BoxDeliverFrame.this.autoAdmCheck.isSelected()));
				VariantHolder outBoxBxi = new VariantHolder();
				outBoxBxi.value = new TransientRecordSet();
				VariantHolder errMsg = new VariantHolder();
				BoxDeliver bd = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(BoxDeliver.class);
				if (!bd.validate(boxCode, inParam, outBoxBxi, errMsg)) {
					throw new Exception((String) errMsg.value);
				} else {
					RecordSet rs = (RecordSet) outBoxBxi.value;
					// The first returned record is copied into the current row. An empty result is
					// reported as MSG_ROW_IS_NOT_FOUND.
					if (rs.recordCount() > 0) {
						DataSetHelper.loadRowFromRecord(BoxDeliverFrame.this.listTable.getDataSet(), rs.getRecord(0));
						String docType = rs.getRecord(0).getField("DOC_TYPE").getString();
						// DocIntf.getRemote maps the row's DOC_TYPE to a remote interface name.
						// The stub is created reflectively and read through EntityReadable with
						// the key (DOC_UNIT_ID, DOC_NUM).
						EntityReadable entity = (EntityReadable) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
								.newStub(Class.forName(DocIntf.getRemote(docType)));
						VariantHolder outDoc = new VariantHolder();
						// The output array has four slots, with only the first preset. Only the
						// first record of slot 0 is read afterwards, as the document header.
						TransientRecordSet[] outDocRss = new TransientRecordSet[4];
						outDocRss[0] = new TransientRecordSet();
						outDoc.value = outDocRss;
						if (!entity.get(new Object[]{rs.getRecord(0).getField("DOC_UNIT_ID").getNumber(), rs.getRecord(0).getField("DOC_NUM").getString()}, outDoc, errMsg)) {
							throw new Exception((String) errMsg.value);
						} else {
							Record docDrec = ((RecordSet[]) outDoc.value)[0].getRecord(0);
							BigDecimal prepRcvUnitId = null;
							BigDecimal prepRcvWarehId = null;
							String prepRcvUnitNum = "";
							String prepRcvUnitName = "";
							String prepRcvWarehNum = "";
							String prepRcvWarehName = "";
							// Chooses the source of the receiving unit and warehouse by document
							// type: SLC uses VENDEE and VDE_WAREH, SLO and CPR use VENDEE and
							// RCV_WAREH, TFN, IBC, IBO and IRC use UNIT and RCV_WAREH, and PRC
							// uses VENDER and VDR_WAREH. Any other type leaves null IDs and empty
							// texts.
							if (docType.equals("SLC")) {
								prepRcvUnitId = docDrec.getField("VENDEE_ID").getNumber();
								prepRcvWarehId = docDrec.getField("VDE_WAREH_ID").getNumber();
								prepRcvUnitNum = docDrec.getField("VENDEE_NUM").getString();
								prepRcvUnitName = docDrec.getField("VENDEE_NAME").getString();
								prepRcvWarehNum = docDrec.getField("VDE_WAREH_NUM").getString();
								prepRcvWarehName = docDrec.getField("VDE_WAREH_NAME").getString();
							} else if (docType.equals("SLO")) {
								prepRcvUnitId = docDrec.getField("VENDEE_ID").getNumber();
								prepRcvWarehId = docDrec.getField("RCV_WAREH_ID").getNumber();
								prepRcvUnitNum = docDrec.getField("VENDEE_NUM").getString();
								prepRcvUnitName = docDrec.getField("VENDEE_NAME").getString();
								prepRcvWarehNum = docDrec.getField("RCV_WAREH_NUM").getString();
								prepRcvWarehName = docDrec.getField("RCV_WAREH_NAME").getString();
							} else if (docType.equals("TFN") || docType.equals("IBC") || docType.equals("IBO") || docType.equals("IRC")) {
								prepRcvUnitId = docDrec.getField("UNIT_ID").getNumber();
								prepRcvUnitNum = docDrec.getField("UNIT_CODE").getString();
								prepRcvUnitName = docDrec.getField("UNIT_NAME").getString();
								prepRcvWarehId = docDrec.getField("RCV_WAREH_ID").getNumber();
								prepRcvWarehNum = docDrec.getField("RCV_WAREH_NUM").getString();
								prepRcvWarehName = docDrec.getField("RCV_WAREH_NAME").getString();
							} else if (docType.equals("PRC")) {
								prepRcvUnitId = docDrec.getField("VENDER_ID").getNumber();
								prepRcvWarehId = docDrec.getField("VDR_WAREH_ID").getNumber();
								prepRcvUnitNum = docDrec.getField("VENDER_NUM").getString();
								prepRcvUnitName = docDrec.getField("VENDER_NAME").getString();
								prepRcvWarehNum = docDrec.getField("VDR_WAREH_NUM").getString();
								prepRcvWarehName = docDrec.getField("VDR_WAREH_NAME").getString();
							} else if (docType.equals("CPR")) {
								prepRcvUnitId = docDrec.getField("VENDEE_ID").getNumber();
								prepRcvWarehId = docDrec.getField("RCV_WAREH_ID").getNumber();
								prepRcvUnitNum = docDrec.getField("VENDEE_NUM").getString();
								prepRcvUnitName = docDrec.getField("VENDEE_NAME").getString();
								prepRcvWarehNum = docDrec.getField("RCV_WAREH_NUM").getString();
								prepRcvWarehName = docDrec.getField("RCV_WAREH_NAME").getString();
							}

							BigDecimal prepEndUnitId = null;
							BigDecimal prepEndWarehId = null;
							String prepEndUnitNum = "";
							String prepEndUnitName = "";
							String prepEndWarehNum = "";
							String prepEndWarehName = "";
							// Only SLC, SLO and PRC documents supply an end unit and end
							// warehouse; for other types these are written as null and empty
							// strings.
							if (docType.equals("SLC") || docType.equals("SLO") || docType.equals("PRC")) {
								prepEndUnitId = docDrec.getField("END_UNIT_ID").getNumber();
								prepEndWarehId = docDrec.getField("END_WAREH_ID").getNumber();
								prepEndUnitNum = docDrec.getField("END_UNIT_NUM").getString();
								prepEndUnitName = docDrec.getField("END_UNIT_NAME").getString();
								prepEndWarehNum = docDrec.getField("END_WAREH_NUM").getString();
								prepEndWarehName = docDrec.getField("END_WAREH_NAME").getString();
							}

							// When the header names a receiving unit, each box must belong to that
							// unit. For example, a header of "C01" and a document receiver of
							// "C02" are rejected, while a blank header accepts any receiver.
							if (BoxDeliverFrame.this.warehDataSet.getString("RCV_UNIT_NUM").trim().length() != 0 && !prepRcvUnitNum.equals(BoxDeliverFrame.this.warehDataSet.getString("RCV_UNIT_NUM"))) {
								BoxDeliverFrame.this.updateControlStates();
								throw new Exception(BoxDeliverFrame.bundle.getString("MSG_RCV_UNIT_NUM_MUST_EQUAL_TO_SETTED_VALUE"));
							} else {
								BoxDeliverFrame.this.listTable.getDataSet().setBigDecimal("RCV_UNIT_ID", prepRcvUnitId);
								BoxDeliverFrame.this.listTable.getDataSet().setString("RCV_UNIT_NUM", prepRcvUnitNum);
								BoxDeliverFrame.this.listTable.getDataSet().setString("RCV_UNIT_NAME", prepRcvUnitName);
								BoxDeliverFrame.this.listTable.getDataSet().setBigDecimal("RCV_WAREH_ID", prepRcvWarehId);
								BoxDeliverFrame.this.listTable.getDataSet().setString("RCV_WAREH_NUM", prepRcvWarehNum);
								BoxDeliverFrame.this.listTable.getDataSet().setString("RCV_WAREH_NAME", prepRcvWarehName);
								BoxDeliverFrame.this.listTable.getDataSet().setBigDecimal("END_UNIT_ID", prepEndUnitId);
								BoxDeliverFrame.this.listTable.getDataSet().setString("END_UNIT_NUM", prepEndUnitNum);
								BoxDeliverFrame.this.listTable.getDataSet().setString("END_UNIT_NAME", prepEndUnitName);
								BoxDeliverFrame.this.listTable.getDataSet().setBigDecimal("END_WAREH_ID", prepEndWarehId);
								BoxDeliverFrame.this.listTable.getDataSet().setString("END_WAREH_NUM", prepEndWarehNum);
								BoxDeliverFrame.this.listTable.getDataSet().setString("END_WAREH_NAME", prepEndWarehName);
								BoxDeliverFrame.this.listTable.getDataSet().setString("REMARKS", docDrec.getField("REMARKS").getString());
								// In BXI mode the row's EGN_STR is also expanded into the QTY
								// columns of tdDataSet through SpecHelper.fillInEigenString.
								if (BoxDeliverFrame.this.listTable.getDataSet() == BoxDeliverFrame.this.tdDataSet) {
									SpecHelper.fillInEigenString(BoxDeliverFrame.this.listTable.getDataSet().getString("EGN_STR"), BoxDeliverFrame.this.listTable.getDataSet(), "QTY", true);
								}

								// Posts the completed row and refreshes the buttons, so the row
								// count and totals include the new box.
								BoxDeliverFrame.this.listTable.getDataSet().post();
								BoxDeliverFrame.this.updateControlStates();
							}
						}
					} else {
						throw new Exception(BoxDeliverFrame.bundle.getString("MSG_ROW_IS_NOT_FOUND"));
					}
				}
			} else {
				newValue.setNull(1);
			}
		}
	}

	private class ListDeleteAction extends AbstractAction {
		public ListDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
			}
		}

		public void actionPerformed(ActionEvent event) {
			if (BoxDeliverFrame.this.wireWorker.isIdle()) {
				DataSet dataSet = BoxDeliverFrame.this.listTable.getDataSet();
				if (dataSet == null) {
					dataSet = BoxDeliverFrame.this.listDataSet;
				}

				if (dataSet.isOpen() && (!dataSet.isEmpty() || dataSet.isEditingNewRow())) {
					// For a multi-row selection, the internal row IDs are collected first, because
					// each deletion shifts the visible positions. With rows 2 and 5 selected,
					// deleting row 2 first would move the old row 5 to position 4, whereas the
					// internal IDs stay valid.
					if (BoxDeliverFrame.this.listTable.getSelectedRowCount() > 1) {
						int[] rows = BoxDeliverFrame.this.listTable.getSelectedRows();
						long[] keys = new long[rows.length];
						int i;
						for (i = 0; i < rows.length; ++i) {
							dataSet.goToRow(rows[i]);
							keys[i] = dataSet.getInternalRow();
						}
						long[] selectedKeys = keys;
						i = keys.length;
						for (int j = 0; j < i; ++j) {
							long key = selectedKeys[j];
							dataSet.goToInternalRow(key);
							dataSet.deleteRow();
						}
					} else {
						// With one or no rows selected, only the current row is deleted.
						dataSet.deleteRow();
					}
					BoxDeliverFrame.this.updateControlStates();
				}
			}
		}
	}

	private class ListImportFromDcAction extends AbstractAction {
		ListImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent event) {
			// Posts any pending edit first, so the duplicate check during import sees the row
			// being typed.
			if (BoxDeliverFrame.this.listTable.getDataSet().isEditing()) {
				BoxDeliverFrame.this.listTable.getDataSet().post();
			}

			// Shared between the import thread and the processing dialog. A value of 0 lets the
			// loop continue; any other value stops it, and after a failure the thread waits on
			// this object for the dialog's answer.
			final ObjectHolder state = new ObjectHolder();
			state.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String text = null;

					try {
						// The device uploads its data to a file, which is parsed using the format
						// file named by collectorFormatFile plus ".format"; the result is a
						// RecordSet of box codes.
						String fileName = DataCollectorFactory.getDevice(BoxDeliverFrame.this.collectorDevice).uploadFile();
						InputStream is = ResourceLocater.loadStream(BoxDeliverFrame.this.collectorFormatFile + ".format");
						FormattedData fd = new FormattedData(is);
						is.close();
						FileInputStream fis = new FileInputStream(fileName);
						fd.load(fis);
						fis.close();
						RecordSet rs = fd.getData();
						final DataRow searchKey = new DataRow(BoxDeliverFrame.this.listTable.getDataSet(), "BOX_CODE");
						int i = 0;

						while (i < rs.recordCount() && (Integer) state.object == 0) {
							final ObjectHolder success = new ObjectHolder();
							success.object = true;
							final Record record = rs.getRecord(i);
							// Each row is handled on the event thread with invokeAndWait, because
							// the datasets and the table are Swing-bound, while the import thread
							// waits for the result.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String boxCode = record.getField("BOX_CODE").getString();
										searchKey.setString("BOX_CODE", boxCode);
										// Box codes already in the list are skipped silently,
										// unlike in the assist input path, which rejects
										// duplicates.
										if (!BoxDeliverFrame.this.listTable.getDataSet().locate(searchKey, Locate.FIRST)) {
											BoxDeliverFrame.this.listTable.getDataSet().insertRow(false);
											BoxDeliverFrame.this.listTable.getDataSet().setString("BOX_CODE", boxCode);
											BoxDeliverFrame.this.listTable.getDataSet().post();
										}

									} catch (Exception e) {
										// On failure the half-inserted row is cancelled, the
										// dialog asks the user what to do, and the outer loop
										// waits for the answer.
										BoxDeliverFrame.this.listTable.getDataSet().cancel();
										dialog.request(e.getMessage());
										success.object = false;
									}
								}
							});
							if ((Boolean) success.object) {
								++i;
							} else {
								synchronized (state) {
									while ((Integer) state.object == 0) {
										try {
											state.wait();
										} catch (InterruptedException e) {
											break;
										}
									}
								}

								// 2: 重试当前行；3: 跳过当前行；其它: 中止
								if ((Integer) state.object == 2) {
									state.object = 0;
								} else if ((Integer) state.object == 3) {
									state.object = 0;
									++i;
								} else {
									// Any other answer, or an interrupted wait, stores 4, which is
									// not 0, so the while loop stops after this record.
									state.object = 4;
								}
							}
						}
					} catch (Exception e) {
						// Errors are collected for a message box after the dialog closes; an
						// InterruptedException is treated as a cancellation and is not reported.
						if (!(e instanceof InterruptedException)) {
							text = ExceptionFormat.format(e);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								// Always runs, even after an error. It closes the progress dialog
								// on the event thread and goes to the row that is already current.
								dialog.close();
								BoxDeliverFrame.this.listTable.getDataSet().goToRow(BoxDeliverFrame.this.listTable.getDataSet().getRow());
							}
						});
					} catch (Exception e) {
					}

					if (text != null) {
						final String finalText = text;
						// The error is shown with invokeLater, after the dialog has been closed by
						// the step above.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(BoxDeliverFrame.this, finalText, BoxDeliverFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}

				}
			});
			// Hands the state holder and the import thread to the processing dialog along with the
			// loading message; the thread body above runs only when the dialog starts it.
			dialog.start(BoxDeliverFrame.this, state, BoxDeliverFrame.bundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
		}

	}

	private class ListNewAction extends AbstractAction {
		public ListNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
				this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
			}
		}

		public void actionPerformed(ActionEvent event) {
			// Adds a row only when the shown dataset is open and no background work is running.
			if (BoxDeliverFrame.this.listTable.getDataSet().isOpen() && BoxDeliverFrame.this.wireWorker.isIdle()) {
				try {
					DataSet dataSet = BoxDeliverFrame.this.listTable.getDataSet();
					if (dataSet == null) {
						dataSet = BoxDeliverFrame.this.listDataSet;
					}

					// Moves to the last row before inserting, so a new blank row always appears at
					// the end of the list.
					dataSet.last();
					dataSet.insertRow(false);
				} catch (DataSetException e) {
					// The insert error is sent to any registered DataSetException listeners; only
					// when none are registered is it rethrown to the caller.
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(BoxDeliverFrame.this.listTable.getDataSet(), BoxDeliverFrame.this.listTable, e));
						return;
					}

					throw e;
				}

				BoxDeliverFrame.this.updateControlStates();
			}
		}
	}

	private class ListTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			// A double click on a row with a non-blank BOX_CODE opens that box in a new BoxFrame.
			if (event.getClickCount() >= 2 && BoxDeliverFrame.this.listTable.getDataSet().getRowCount() > 0
					&& BoxDeliverFrame.this.listTable.getDataSet().getString("BOX_CODE").trim().length() > 0) {
				(new BoxFrame()).showByKey(BoxDeliverFrame.this, BoxDeliverFrame.this.listTable.getDataSet().getString("BOX_CODE"));
			}
		}
	}

	private class OptionDataSetRcvUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty number clears the receiving unit's ID, number and name together, so the
			// BOX_CODE check no longer restricts the receiver.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_UNIT_NUM");
				dataSet.setAssignedNull("RCV_UNIT_NAME");
			} else {
				// The server lookup is skipped only when the dialog has just picked a unit with
				// this exact number. For example, picking "V001" caches the record, customEdit
				// returns "V001", and this check matches.
				if (BoxDeliverFrame.this.currentUnitRecord == null || !BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder outUnitRec = new VariantHolder();
					outUnitRec.value = new TransientRecordSet();
					VariantHolder errMsg = new VariantHolder();

					try {
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						// Looks the unit up by number with type "VE" under the session's OWNER_ID.
						// Any failure is rethrown as a DataAwareException tied to the receiving
						// unit name field.
						if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE", true, BoxDeliverFrame.this, outUnitRec, errMsg)) {
							throw new Exception((String) errMsg.value);
						}

						BoxDeliverFrame.this.currentUnitRecord = ((RecordSet) outUnitRec.value).getRecord(0);
						newValue.setString(BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, BoxDeliverFrame.this.rcvUnitNameField);
					}
				}

				// Writes the unit's ID, its canonical number and its name, then clears the cached
				// record so the next value typed is looked up afresh.
				dataSet.setBigDecimal("RCV_UNIT_ID", BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_ID").getNumber());
				newValue.setString(BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_NUM").getString());
				dataSet.setString("RCV_UNIT_NAME", BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_NAME").getString());
				BoxDeliverFrame.this.currentUnitRecord = null;
			}
		}
	}

	private class OptionDataSetRcvUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			RecordSet rcds;
			// Opens the VE unit selector for the session owner. When a unit is picked, its record
			// is cached and its number returned as the new column value; cancelling returns null.
			if ((rcds = SysOwnerUnitSelectDialog.select(BoxDeliverFrame.this, ownerId, "VE", (String) null, false, true, (String) null)) != null) {
				BoxDeliverFrame.this.currentUnitRecord = rcds.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(BoxDeliverFrame.this.currentUnitRecord.getField("UNIT_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// An empty number clears WAREH_ID and WAREH_NAME; validateWarehNum and checkWarehId
			// then block new rows.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder outUnitRec = new VariantHolder();
				outUnitRec.value = new TransientRecordSet();
				VariantHolder errMsg = new VariantHolder();
				// Uses the same cache check as the receiving unit. Lookup errors are tied to
				// listTable rather than the header field.
				if (BoxDeliverFrame.this.currentWarehRecord == null || !BoxDeliverFrame.this.currentWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH", true, BoxDeliverFrame.this, outUnitRec, errMsg)) {
							throw new Exception((String) errMsg.value);
						}

						BoxDeliverFrame.this.currentWarehRecord = ((RecordSet) outUnitRec.value).getRecord(0);
						newValue.setString(BoxDeliverFrame.this.currentWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, BoxDeliverFrame.this.listTable);
					}
				}

				// Copies the warehouse ID and name from the cached or fetched record, then clears
				// the cache.
				dataSet.setBigDecimal("WAREH_ID", BoxDeliverFrame.this.currentWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", BoxDeliverFrame.this.currentWarehRecord.getField("UNIT_NAME").getString());
				BoxDeliverFrame.this.currentWarehRecord = null;
			}
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			RecordSet rcds;
			// Opens the WH unit selector for the session owner and hands the chosen record to the
			// change validator through currentWarehRecord.
			if ((rcds = SysOwnerUnitSelectDialog.select(BoxDeliverFrame.this, ownerId, "WH", (String) null, false, true)) != null) {
				BoxDeliverFrame.this.currentWarehRecord = rcds.getRecord(0);
				Variant variant = new Variant(16);
				variant.setString(BoxDeliverFrame.this.currentWarehRecord.getField("UNIT_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	private class OptionsDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Switching the BXI mode discards every entered row in all three datasets, because rows
		 * from one mode do not fit the other.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			BoxDeliverFrame.this.listDataSet.empty();
			BoxDeliverFrame.this.bxiDataSet.empty();
			BoxDeliverFrame.this.tdDataSet.empty();
			// Unbinds the table before rebinding it, so it detaches from the old dataset before
			// attaching to the new one. The label is moved along with the table so the total
			// follows the shown rows.
			BoxDeliverFrame.this.listTable.setDataSet((DataSet) null);
			if (BoolStr.getBoolean(newValue.getString())) {
				BoxDeliverFrame.this.listTable.setDataSet(BoxDeliverFrame.this.tdDataSet);
				BoxDeliverFrame.this.totalQtyValueLabel.setDataSet(BoxDeliverFrame.this.bxiDataSet);
			} else {
				BoxDeliverFrame.this.listTable.setDataSet(BoxDeliverFrame.this.listDataSet);
				BoxDeliverFrame.this.totalQtyValueLabel.setDataSet(BoxDeliverFrame.this.listDataSet);
			}
			BoxDeliverFrame.this.updateControlStates();
		}
	}

	private class ShowBoxDetailAction extends AbstractAction {
		ShowBoxDetailAction() {
			super(MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), new Object[]{DataModel.getDefault().getCaption("BOX")}), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png")));
			}
			this.putValue("ShortDescription", MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), new Object[]{DataModel.getDefault().getCaption("BOX")}));
		}

		public void actionPerformed(ActionEvent event) {
			// Opens the box shown in the current row of whichever list is displayed.
			if (BoxDeliverFrame.this.listTable.getDataSet().getRowCount() > 0) {
				DocHelper.showByKey(BoxDeliverFrame.this, "BOX", BoxDeliverFrame.this.listTable.getDataSet().getString("BOX_CODE"));
			}
		}
	}

	private class ShowDocDetailAction extends AbstractAction {
		ShowDocDetailAction() {
			super(MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), new Object[]{DataModel.getDefault().getCaption("DOCUMENT")}), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}
			this.putValue("ShortDescription", MessageFormat.format(DataModel.getDefault().getPopUp("DETAIL_OF"), new Object[]{DataModel.getDefault().getCaption("DOCUMENT")}));
		}

		public void actionPerformed(ActionEvent event) {
			if (BoxDeliverFrame.this.listTable.getDataSet().getRowCount() > 0) {
				String docTypeCode = BoxDeliverFrame.this.listTable.getDataSet().getString("DOC_TYPE");
				BigDecimal ownerId = BoxDeliverFrame.this.listTable.getDataSet().getBigDecimal("DOC_UNIT_ID");
				String docNum = BoxDeliverFrame.this.listTable.getDataSet().getString("DOC_NUM");
				// Opens the source document only when the row has a document number and the
				// document belongs to the logged-in owner, that is, when DOC_UNIT_ID equals the
				// session's OWNER_ID.
				if (docNum.length() > 0 && ownerId.compareTo((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
					DocHelper.showByKey(BoxDeliverFrame.this, docTypeCode, new Object[]{ownerId, docNum});
				}
			}
		}
	}
}
