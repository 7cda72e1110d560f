/*
 * Maintains vehicle work cards in a master-detail frame: a list of cards, a header form, and two
 * line grids, one of delivery notes (GDN_NUM) and one of box codes (BOX_CODE), of which only the
 * grid matching the card's VWC_SRC is enabled. Column change listeners check each typed or picked
 * number against the server and copy the linked id, name and attribute columns into the row;
 * records chosen in a picker dialog are held in the selected*Record fields so the following
 * validate can reuse them. Workflow menu items all go through runCardAction, which calls a server
 * method chosen by action type on one or more selected cards and then reloads each one.
 * prepareData gathers code tables and system parameters, and prepared loads them by index and
 * wires up delivery note printing. showRowStatus, showDetailStatus and showStatus recompute which
 * actions are enabled, and box codes can also arrive from the scanner panel or from a data
 * collector import that runs on its own thread.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.client.GoodsDeliveryNoteFrame;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.VehicleFrame;
import com.jalratro.crosslink.logistics.document.intf.Vehicle;
import com.jalratro.crosslink.logistics.transport.intf.VehicleWorkCard;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class VehicleWorkCardFrame extends MasterDetailFrame {
	/**
	 * Messages for the vehicle, delivery note and import checks come from the Res bundle in this
	 * class's package. ResourceBundle.getBundle throws MissingResourceException if that bundle is
	 * absent, and that failure would surface when the class is initialised.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(VehicleWorkCardFrame.class.getPackage()
			.getName() + ".Res");
	private javax.swing.JButton detailPrintButton;
	private javax.swing.JLabel vwcNumLabel;
	private com.borland.dbswing.JdbTextField vwcNumField;
	private javax.swing.JLabel docDateLabel;
	private com.borland.dbswing.JdbTextField docDateField;
	private javax.swing.JLabel vehNumLabel;
	private javax.swing.JPanel vehNumPanel;
	private com.borland.dbswing.JdbButton vehNumButton;
	private com.borland.dbswing.JdbTextField vehNumField;
	private javax.swing.JLabel destinationLabel;
	private com.borland.dbswing.JdbTextField destinationField;
	private javax.swing.JLabel warehNameLabel;
	private com.borland.dbswing.JdbTextField warehNameField;
	private com.borland.dbswing.JdbButton warehNumButton;
	private com.borland.dbswing.JdbTextField warehNumField;
	private javax.swing.JPanel warehNumPanel;
	private javax.swing.JLabel warehNumLabel;
	private javax.swing.JPanel basicInfoPanel;
	private javax.swing.JLabel drvrNameLabel;
	private com.borland.dbswing.JdbTextField drvrNameField;
	private com.borland.dbswing.JdbButton drvrNumButton;
	private com.borland.dbswing.JdbTextField drvrNumField;
	private javax.swing.JPanel drvrNumPanel;
	private javax.swing.JLabel drvrNumLabel;
	private javax.swing.JLabel spcgNameLabel;
	private com.borland.dbswing.JdbTextField spcgNameField;
	private com.borland.dbswing.JdbButton spcgNumButton;
	private com.borland.dbswing.JdbTextField spcgNumField;
	private javax.swing.JPanel spcgNumPanel;
	private javax.swing.JLabel spcgNumLabel;
	private javax.swing.JPanel spacerPanel;
	private com.borland.dbswing.JdbTextField dptTimeField;
	private javax.swing.JLabel dptTimeLabel;
	private com.borland.dbswing.JdbTextField rtnTimeField;
	private javax.swing.JLabel rtnTimeLabel;
	private com.borland.dbswing.JdbTextField opTimeField;
	private javax.swing.JLabel opTimeLabel;
	private javax.swing.JPanel remarksPanel;
	private com.borland.dbswing.JdbTextArea remarksArea;
	private javax.swing.JScrollPane remarksScrollPane;
	private com.borland.dbswing.JdbLabel dptrNameLabel;
	private com.borland.dbswing.JdbLabel dptrNumLabel;
	private javax.swing.JLabel dptrLabel;
	private com.borland.dbswing.JdbLabel rcvrNameLabel;
	private com.borland.dbswing.JdbLabel rcvrNumLabel;
	private javax.swing.JLabel rcvrLabel;
	private com.borland.dbswing.JdbLabel oprNumLabel;
	private com.borland.dbswing.JdbLabel oprNameLabel;
	private javax.swing.JLabel oprLabel;
	private javax.swing.JPanel footerEastPanel;
	private javax.swing.JPanel footerWestPanel;
	private com.borland.dbswing.JdbLabel progressDescLabel;
	private javax.swing.JLabel cancelledLabel;
	private javax.swing.JLabel suspendedLabel;
	private javax.swing.JMenuItem abolishMenuItem;
	private javax.swing.JMenuItem resumeMenuItem;
	private javax.swing.JMenuItem suspendMenuItem;
	private javax.swing.JMenuItem undepartMenuItem;
	private javax.swing.JMenuItem departMenuItem;
	private javax.swing.JMenuItem uncloseMenuItem;
	private javax.swing.JMenuItem closeMenuItem;
	private javax.swing.JMenuItem redoMenuItem;
	private javax.swing.JMenuItem confirmMenuItem;
	/**
	 * Lookup tables behind the description pick lists. progressCodeSet turns PROGRESS into
	 * PROGRESS_DESC, vwcSrcCodeSet turns VWC_SRC into VWC_SRC_DESC, and booleanCodeSet serves both
	 * SUSPENDED_DESC and CANCELLED_DESC. All three are empty until prepared loads them.
	 */
	private StorageDataSet progressCodeSet;
	private StorageDataSet vwcSrcCodeSet;
	private StorageDataSet booleanCodeSet;
	/**
	 * Second line grid of the card, holding one row per box code. Unlike the master and delivery
	 * note sets it is created here, keyed on BOX_CODE in prepareData, and registered with the base
	 * frame in linkDetailDataSets.
	 */
	private StorageDataSet boxDataSet;
	private JPopupMenu detailPopupMenu;
	private JPanel boxTabPanel;
	private JToolBar boxToolBar;
	private JButton boxNewButton;
	private JButton boxDeleteButton;
	private JButton boxClearButton;
	private JButton boxImportButton;
	private JCheckBox assistInputCheckBox;
	private JPanel boxBottomPanel;
	private JPanel boxBottomLeftPanel;
	private JPanel lineCountPanel;
	private JLabel lineCountLabel;
	private JLabel lineCountValueLabel;
	private TableScrollPane boxTableScrollPane;
	private JdbTable boxTable;
	private JPanel boxInputHolderPanel;
	private BoxInputPanel boxInputPanel;
	private JLabel vwcSrcLabel;
	private JdbComboBox vwcSrcComboBox;
	/**
	 * Picker results handed from a custom edit listener to the matching validate. Each validate
	 * reuses the record only if its number equals the value being checked, then sets the field
	 * back to null, so a typed value is always looked up on the server.
	 */
	private Record selectedVehicleRecord = null;
	private Record selectedWarehRecord = null;
	private Record selectedDrvrRecord = null;
	private Record selectedSpcgRecord = null;
	private Record selectedGdnRecord = null;
	/**
	 * Both come from system parameters in prepareData. Import from a data collector is offered
	 * only when each of them is a non-empty string.
	 */
	private String dataCollectorDevice = null;
	private String dataCollectorFormat = null;
	/**
	 * Filled by the print hook with two entries: [0] is the parameter map and [1] the report data.
	 * The report builder callback reads both while the executor runs.
	 */
	private Object[] reportData;
	private Record selectedBoxRecord = null;
	/**
	 * -1 means no default date range. prepareData replaces it with the DEFAULT_DAYS_IN_DOC_FILTER
	 * parameter when that parses as an integer.
	 */
	private int defaultDaysInFilter = -1;
	/**
	 * When true, the warehouse is optional: validateMaster skips the WAREH_NUM check and prepared
	 * leaves the warehouse label in its normal colour.
	 */
	private boolean multiWarehouseEnabled = false;
	/**
	 * Read from the BOX_INPUT_LOCKED_AT_WRONG_FORMULA parameter for VWC and handed to the scanner
	 * panel at the end of prepared.
	 */
	private boolean boxInputFrozenAtWrong;
	/**
	 * One instance per workflow step, built when the frame is built. runCardAction tells them
	 * apart by their class, and each constructor reads its caption from the data model, so the
	 * data model must answer caption lookups before this frame is constructed.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private DepartAction departAction = new DepartAction();
	private UndepartAction undepartAction = new UndepartAction();
	private CloseAction closeAction = new CloseAction();
	private UncloseAction uncloseAction = new UncloseAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private BoxNewAction boxNewAction = new BoxNewAction();
	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
	private BoxClearAction boxClearAction = new BoxClearAction();
	private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
	private DtlPrintAction dtlPrintAction = new DtlPrintAction();

	public VehicleWorkCardFrame() {
		super();
		this.setBounds(0, 0, 800, 660);
		try {
			// If initComponents throws, the trace is printed and construction goes on. Components
			// created after the failing step then remain null.
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack sets the window to its preferred layout size, which takes the place of the bounds
		// set above.
		this.pack();
		// Scanned boxes are added only while the box table is editable. The current row is posted
		// first so each code becomes its own new row.
		this.boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet recordSet) {
				if (!VehicleWorkCardFrame.this.boxTable.isEditable()) {
					return;
				}
				VehicleWorkCardFrame.this.boxDataSet.post();
				// Each record in the scanned set adds one row. For example, a set of three codes
				// posts the pending row and then inserts three new rows.
				for (int i = 0; i < recordSet.recordCount(); i++) {
					String boxCode = recordSet.getRecord(i).getField("BOX_CODE").getString();
					// Every code is inserted as a new row. A repeated code is not merged here, so
					// duplicates are checked by the box key column when the rows are saved.
					VehicleWorkCardFrame.this.boxDataSet.insertRow(false);
					// Setting BOX_CODE runs the BOX_CODE column listener's validate, which looks
					// the box up on the server and fills the hidden attribute columns of the new
					// row.
					VehicleWorkCardFrame.this.boxDataSet.setString("BOX_CODE", boxCode);
				}
			}
		};
	}

	/**
	 * Attaches a value picker to six filter condition items. WAREH_NUM picks owner units of kind
	 * WH and returns UNIT_NUM. DRVR_NUM and SPCG_NUM pick personnel of kind EM, while DPTR_NUM,
	 * RCVR_NUM and OPR_NUM pick personnel of kind US; these five return PRSNL_NUM. Each dialog is
	 * limited to the OWNER_ID from the session.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "WAREH_NUM", "DRVR_NUM", "SPCG_NUM",
				"DPTR_NUM", "RCVR_NUM", "OPR_NUM" }, new ConditionValuePickable() {
			// This returns a single number for one pick and a String array for several. It returns
			// false when the dialog is cancelled, and the condition value is then left as it was.
			public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
				Object result = null;
				RecordSet recordSet;
				// The item name decides which dialog opens. A null record set from the dialog
				// means it was cancelled and leaves result null.
				if (item.name.equals("WAREH_NUM")) {
					if ((recordSet = SysOwnerUnitSelectDialog.select(VehicleWorkCardFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
						// Worked example: choosing units W1 and W2 gives the String array
						// {"W1","W2"}, while choosing only W1 gives the plain string "W1".
						if (recordSet.recordCount() > 1) {
							result = new String[recordSet.recordCount()];
							for (int i = 0; i < recordSet.recordCount(); i++) {
								((String[]) result)[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				} else if (item.name.equals("DRVR_NUM") || item.name.equals("SPCG_NUM")) {
					if ((recordSet = SysOwnerPersonnelSelectDialog.select(VehicleWorkCardFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, true, true)) != null) {
						if (recordSet.recordCount() > 1) {
							result = new String[recordSet.recordCount()];
							for (int i = 0; i < recordSet.recordCount(); i++) {
								((String[]) result)[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
							}
						} else {
							result = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
						}
					}
				} else if (item.name.equals("DPTR_NUM") || item.name.equals("RCVR_NUM") || item.name.equals("OPR_NUM")) {
					if ((recordSet = SysOwnerPersonnelSelectDialog.select(VehicleWorkCardFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null) {
						if (recordSet.recordCount() > 1) {
							result = new String[recordSet.recordCount()];
							for (int i = 0; i < recordSet.recordCount(); i++) {
								((String[]) result)[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
							}
						} else {
							result = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
						}
					}
				}
				// An item name outside the three branches also leaves result null, so the holder
				// is not touched and false is returned.
				if (result != null) {
					valueHolder.value = result;
				}
				return result != null ? true : false;
			}
		});
	}

	/**
	 * This runs one workflow step on the selected master rows through the server, then reloads
	 * each changed entity. With a single selection, only the current row is sent.
	 */
	private void runCardAction(Action action) {
		// Positions selected in the list table. In batch mode each position is passed to goToRow
		// on the master set to reach that card.
		final int[] rows = this.listTable.getSelectedRows();
		// The current row is saved as an internal row id so the cursor can be put back after the
		// loop moves it.
		final long currentRow = this.masterDataSet.getInternalRow();
		final long[] internalRows;
		// Internal ids are filled in during the server pass. The reload hook finds each row by
		// this id rather than by its visible position.
		if (rows.length > 1) {
			internalRows = new long[rows.length];
		} else {
			internalRows = null;
		}
		// The worker returns the server results and the hook then applies them. The two are paired
		// through the final locals rows, internalRows and currentRow that both capture.
		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// The nine instanceof branches cover all nine workflow actions. Any other action
				// would leave the name empty, and getMethod would then throw
				// NoSuchMethodException.
				String methodName = "";
				// The action type picks the server method by name. Every method must take the key,
				// an entity holder and a message holder, and return a Boolean. The unclose action
				// maps to "reuse".
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof DepartAction) {
					methodName = "depart";
				} else if (action instanceof UndepartAction) {
					methodName = "undepart";
				} else if (action instanceof CloseAction) {
					methodName = "close";
				} else if (action instanceof UncloseAction) {
					methodName = "reuse";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}
				// The method is looked up by exact parameter types, so the VehicleWorkCard
				// interface must declare each step as (Object, VariantHolder, VariantHolder).
				Method method = VehicleWorkCard.class.getMethod(methodName, new Class[] { Object.class,
						VariantHolder.class, VariantHolder.class });
				// The two holders are created once and reused for every row in a batch.
				// entityHolder.value is replaced before each call, and messageHolder carries the
				// text of a failure.
				VariantHolder messageHolder = new VariantHolder();
				VariantHolder entityHolder = new VariantHolder();
				// A fresh stub is built from the current session every time the worker runs.
				VehicleWorkCard stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(VehicleWorkCard.class);
				if (internalRows != null) {
					// Data set events are turned off and the loading flag is set, so moving
					// between rows here does not start detail loads or status updates. Both are
					// put back in the finally block.
					boolean previousMasterLoading = VehicleWorkCardFrame.this.masterLoading;
					VehicleWorkCardFrame.this.masterLoading = true;
					VehicleWorkCardFrame.this.masterDataSet.enableDataSetEvents(false);
					// results[i] holds the entity sets returned for rows[i], so the hook can pair
					// them by index with internalRows[i].
					Object[] results = new Object[internalRows.length];
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// The key is built from whatever row is current, so the row must be
							// moved to before buildKey is called.
							VehicleWorkCardFrame.this.masterDataSet.goToRow(rows[i]);
							// The internal id is recorded before the server call, so the hook can
							// find this card again even if the visible positions change before it
							// runs.
							internalRows[i] = VehicleWorkCardFrame.this.masterDataSet.getInternalRow();
							RecordSet[] entitySets = new RecordSet[3];
							// Only the first of the three entity slots is pre-created. The server
							// fills the rest.
							entitySets[0] = new TransientRecordSet();
							entityHolder.value = entitySets;
							// A false result stops the whole batch. Rows already processed keep
							// their server changes, but no reload runs for any of them because the
							// hook gets no result.
							if (!(Boolean) method.invoke(stub,
									new Object[] { VehicleWorkCardFrame.this.buildKey(), entityHolder, messageHolder })) {
								// Method.invoke returns an Object that is cast to Boolean and
								// unboxed. A false result turns the server's message into the
								// RemoteException text.
								throw new RemoteException((String) messageHolder.value);
							}
							results[i] = entityHolder.value;
						}
						return results;
					} finally {
						// The cursor goes back to the card that was current before the loop,
						// located by its internal id, whether the loop ended normally or through
						// an exception.
						VehicleWorkCardFrame.this.masterDataSet.goToInternalRow(currentRow);
						VehicleWorkCardFrame.this.masterLoading = previousMasterLoading;
						VehicleWorkCardFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					RecordSet[] entitySets = new RecordSet[3];
					entitySets[0] = new TransientRecordSet();
					entityHolder.value = entitySets;
					if (!(Boolean) method.invoke(stub,
							new Object[] { VehicleWorkCardFrame.this.buildKey(), entityHolder, messageHolder })) {
						throw new RemoteException((String) messageHolder.value);
					}
					// In single mode the worker returns the RecordSet array itself rather than an
					// Object array, and the hook's else branch casts it that way.
					return entityHolder.value;
				}
			}
		});
		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself so a later worker run does not reload these entities
				// again.
				VehicleWorkCardFrame.this.worker.setHook(null);
				// internalRows is non-null exactly when more than one row was selected, so the
				// hook picks the same branch the worker used.
				if (internalRows != null) {
					boolean previousMasterLoading = VehicleWorkCardFrame.this.masterLoading;
					VehicleWorkCardFrame.this.masterLoading = true;
					VehicleWorkCardFrame.this.masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Each card is made current by its internal id before loadEntity
							// writes the returned sets into it.
							VehicleWorkCardFrame.this.masterDataSet.goToInternalRow(internalRows[i]);
							// In batch mode the result is an array with one entity set per
							// selected row, in selection order.
							VehicleWorkCardFrame.this.loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						VehicleWorkCardFrame.this.masterDataSet.goToInternalRow(currentRow);
						VehicleWorkCardFrame.this.masterLoading = previousMasterLoading;
						VehicleWorkCardFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// The current row is the card that was sent, so its refreshed entity is loaded
					// in place.
					VehicleWorkCardFrame.this.loadEntity(((RecordSet[]) result));
				}
				// The status is recomputed after the reload, because the new PROGRESS, SUSPENDED
				// and CANCELLED values decide which actions stay enabled.
				showStatus();
			}
		});
		this.worker.start();
	}

	/**
	 * Defines the columns of the master, delivery note and box sets with their listeners and pick
	 * lists, opening each set once its columns are set. It then builds the header form, the box,
	 * basic info and remarks tabs, the status footer, the workflow menu and the detail print
	 * button.
	 */
	private void initComponents() throws Exception {
		// The code sets are created first because the pick list descriptors below refer to them.
		this.booleanCodeSet = new StorageDataSet();
		this.progressCodeSet = new StorageDataSet();
		this.vwcSrcCodeSet = new StorageDataSet();
		com.borland.dx.dataset.Column masterCol_UNIT_ID = new com.borland.dx.dataset.Column();
		masterCol_UNIT_ID.setModel("VWC.UNIT_ID");
		masterCol_UNIT_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_UNIT_CODE = new com.borland.dx.dataset.Column();
		masterCol_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
		masterCol_UNIT_CODE.setVisible(0);
		com.borland.dx.dataset.Column masterCol_UNIT_NAME = new com.borland.dx.dataset.Column();
		masterCol_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
		masterCol_UNIT_NAME.setVisible(0);
		com.borland.dx.dataset.Column masterCol_VWC_NUM = new com.borland.dx.dataset.Column();
		masterCol_VWC_NUM.setModel("VWC.VWC_NUM");
		com.borland.dx.dataset.Column masterCol_DOC_DATE = new com.borland.dx.dataset.Column();
		masterCol_DOC_DATE.setModel("VWC.DOC_DATE");
		com.borland.dx.dataset.Column masterCol_WAREH_ID = new com.borland.dx.dataset.Column();
		masterCol_WAREH_ID.setModel("VWC.WAREH_ID");
		masterCol_WAREH_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_WAREH_NUM = new com.borland.dx.dataset.Column();
		masterCol_WAREH_NUM.setModel("WAREH.WAREH_NUM");
		// Two listeners on WAREH_NUM: the change listener checks the value and fills WAREH_ID and
		// WAREH_NAME, and the custom edit listener opens the unit dialog when the cell's edit
		// button is used.
		masterCol_WAREH_NUM.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		masterCol_WAREH_NUM.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		com.borland.dx.dataset.Column masterCol_WAREH_NAME = new com.borland.dx.dataset.Column();
		masterCol_WAREH_NAME.setModel("WAREH.WAREH_NAME");
		com.borland.dx.dataset.Column masterCol_DESTINATION = new com.borland.dx.dataset.Column();
		masterCol_DESTINATION.setModel("VWC.DESTINATION");
		com.borland.dx.dataset.Column masterCol_VWC_SRC = new com.borland.dx.dataset.Column();
		masterCol_VWC_SRC.setModel("VWC.VWC_SRC");
		masterCol_VWC_SRC.setVisible(0);
		// Changes to VWC_SRC clear the line grids and switch the enabled tab, so a source picked
		// in the combo box immediately decides which grid can be used.
		masterCol_VWC_SRC.addColumnChangeListener(new MasterDataSetVwcSrcColumnChangeListener());
		com.borland.dx.dataset.Column masterCol_VWC_SRC_DESC = new com.borland.dx.dataset.Column();
		masterCol_VWC_SRC_DESC.setModel("SYS_CODE_DESC.VWC_SRC_DESC");
		// Pick list for the source: the combo shows DESCRIPTION rows of vwcSrcCodeSet, and a
		// choice copies the matching CODE into VWC_SRC. The last argument enforces that only
		// listed codes can be chosen.
		masterCol_VWC_SRC_DESC.setPickList(new PickListDescriptor(this.vwcSrcCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "VWC_SRC" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column masterCol_VEH_NUM = new com.borland.dx.dataset.Column();
		masterCol_VEH_NUM.setModel("VWC.VEH_NUM");
		// VEH_NUM has no id or name columns of its own; its listener only checks that the vehicle
		// exists and is available.
		masterCol_VEH_NUM.addColumnChangeListener(new MasterDataSetVehNumColumnChangeListener());
		masterCol_VEH_NUM.addColumnCustomEditListener(new MasterDataSetVehNumColumnCustomEditListener());
		com.borland.dx.dataset.Column masterCol_DRVR_ID = new com.borland.dx.dataset.Column();
		masterCol_DRVR_ID.setModel("VWC.DRVR_ID");
		masterCol_DRVR_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_DRVR_NUM = new com.borland.dx.dataset.Column();
		masterCol_DRVR_NUM.setModel("DRVR.DRVR_NUM");
		masterCol_DRVR_NUM.addColumnChangeListener(new MasterDataSetDrvrNumColumnChangeListener());
		masterCol_DRVR_NUM.addColumnCustomEditListener(new MasterDataSetDrvrNumColumnCustomEditListener());
		com.borland.dx.dataset.Column masterCol_DRVR_NAME = new com.borland.dx.dataset.Column();
		masterCol_DRVR_NAME.setModel("DRVR.DRVR_NAME");
		com.borland.dx.dataset.Column masterCol_SPCG_ID = new com.borland.dx.dataset.Column();
		masterCol_SPCG_ID.setModel("VWC.SPCG_ID");
		masterCol_SPCG_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_SPCG_NUM = new com.borland.dx.dataset.Column();
		masterCol_SPCG_NUM.setModel("SPCG.SPCG_NUM");
		masterCol_SPCG_NUM.addColumnChangeListener(new MasterDataSetSpcgNumColumnChangeListener());
		masterCol_SPCG_NUM.addColumnCustomEditListener(new MasterDataSetSpcgNumColumnCustomEditListener());
		com.borland.dx.dataset.Column masterCol_SPCG_NAME = new com.borland.dx.dataset.Column();
		masterCol_SPCG_NAME.setModel("SPCG.SPCG_NAME");
		com.borland.dx.dataset.Column masterCol_OPR_ID = new com.borland.dx.dataset.Column();
		masterCol_OPR_ID.setModel("VWC.OPR_ID");
		masterCol_OPR_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_OPR_NUM = new com.borland.dx.dataset.Column();
		masterCol_OPR_NUM.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column masterCol_OPR_NAME = new com.borland.dx.dataset.Column();
		masterCol_OPR_NAME.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column masterCol_OP_TIME = new com.borland.dx.dataset.Column();
		masterCol_OP_TIME.setModel("VWC.OP_TIME");
		com.borland.dx.dataset.Column masterCol_DPTR_ID = new com.borland.dx.dataset.Column();
		masterCol_DPTR_ID.setModel("VWC.DPTR_ID");
		masterCol_DPTR_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_DPTR_NUM = new com.borland.dx.dataset.Column();
		masterCol_DPTR_NUM.setModel("DPTR.DPTR_NUM");
		com.borland.dx.dataset.Column masterCol_DPTR_NAME = new com.borland.dx.dataset.Column();
		masterCol_DPTR_NAME.setModel("DPTR.DPTR_NAME");
		com.borland.dx.dataset.Column masterCol_DPT_TIME = new com.borland.dx.dataset.Column();
		masterCol_DPT_TIME.setModel("VWC.DPT_TIME");
		com.borland.dx.dataset.Column masterCol_RCVR_ID = new com.borland.dx.dataset.Column();
		masterCol_RCVR_ID.setModel("VWC.RCVR_ID");
		masterCol_RCVR_ID.setVisible(0);
		com.borland.dx.dataset.Column masterCol_RCVR_NUM = new com.borland.dx.dataset.Column();
		masterCol_RCVR_NUM.setModel("RCVR.RCVR_NUM");
		com.borland.dx.dataset.Column masterCol_RCVR_NAME = new com.borland.dx.dataset.Column();
		masterCol_RCVR_NAME.setModel("RCVR.RCVR_NAME");
		com.borland.dx.dataset.Column masterCol_RTN_TIME = new com.borland.dx.dataset.Column();
		masterCol_RTN_TIME.setModel("VWC.RTN_TIME");
		com.borland.dx.dataset.Column masterCol_PROGRESS = new com.borland.dx.dataset.Column();
		masterCol_PROGRESS.setModel("VWC.PROGRESS");
		masterCol_PROGRESS.setVisible(0);
		com.borland.dx.dataset.Column masterCol_PROGRESS_DESC = new com.borland.dx.dataset.Column();
		masterCol_PROGRESS_DESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// PROGRESS_DESC is shown in the footer through progressDescLabel and takes its text from
		// the VWC_PROG code table.
		masterCol_PROGRESS_DESC.setPickList(new PickListDescriptor(this.progressCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column masterCol_SUSPENDED = new com.borland.dx.dataset.Column();
		masterCol_SUSPENDED.setModel("VWC.SUSPENDED");
		masterCol_SUSPENDED.setVisible(0);
		com.borland.dx.dataset.Column masterCol_SUSPENDED_DESC = new com.borland.dx.dataset.Column();
		masterCol_SUSPENDED_DESC.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		// SUSPENDED and CANCELLED both resolve through the BOOLEAN code table, since both hold
		// boolean strings.
		masterCol_SUSPENDED_DESC.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column masterCol_CANCELLED = new com.borland.dx.dataset.Column();
		masterCol_CANCELLED.setModel("VWC.CANCELLED");
		masterCol_CANCELLED.setVisible(0);
		com.borland.dx.dataset.Column masterCol_CANCELLED_DESC = new com.borland.dx.dataset.Column();
		masterCol_CANCELLED_DESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		masterCol_CANCELLED_DESC.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
		com.borland.dx.dataset.Column masterCol_REMARKS = new com.borland.dx.dataset.Column();
		masterCol_REMARKS.setModel("VWC.REMARKS");
		// The edit listener fills the owner unit columns whenever a new card row is inserted.
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());
		// This array fixes the column order of the master set and so the order of columns in the
		// list table.
		this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { masterCol_UNIT_ID, masterCol_UNIT_CODE,
				masterCol_UNIT_NAME, masterCol_VWC_NUM, masterCol_DOC_DATE, masterCol_WAREH_ID, masterCol_WAREH_NUM,
				masterCol_WAREH_NAME, masterCol_DPTR_ID, masterCol_DPTR_NUM, masterCol_DPTR_NAME, masterCol_RCVR_ID,
				masterCol_RCVR_NUM, masterCol_RCVR_NAME, masterCol_RTN_TIME, masterCol_DPT_TIME, masterCol_DRVR_ID,
				masterCol_DRVR_NUM, masterCol_DRVR_NAME, masterCol_SPCG_ID, masterCol_SPCG_NUM, masterCol_SPCG_NAME,
				masterCol_DESTINATION, masterCol_VWC_SRC, masterCol_VWC_SRC_DESC, masterCol_VEH_NUM, masterCol_OPR_ID,
				masterCol_OPR_NUM, masterCol_OPR_NAME, masterCol_OP_TIME, masterCol_PROGRESS, masterCol_PROGRESS_DESC,
				masterCol_SUSPENDED, masterCol_SUSPENDED_DESC, masterCol_CANCELLED, masterCol_CANCELLED_DESC,
				masterCol_REMARKS });
		this.masterDataSet.open();
		// GDN_NUM is the only editable delivery note column. Every other column here is read-only
		// and is filled by the GDN_NUM listener from the delivery note header.
		com.borland.dx.dataset.Column detailCol_GDN_NUM = new com.borland.dx.dataset.Column();
		detailCol_GDN_NUM.setModel("VWC_GDN.GDN_NUM");
		detailCol_GDN_NUM.addColumnChangeListener(new DetailDataSetGdnNumColumnChangeListener());
		detailCol_GDN_NUM.addColumnCustomEditListener(new DetailDataSetGdnNumColumnCustomEditListener());
		// Marking the column custom editable gives its cell an edit button, which calls
		// DetailDataSetGdnNumColumnCustomEditListener to pick a delivery note.
		detailCol_GDN_NUM.setCustomEditable(true);
		com.borland.dx.dataset.Column detailCol_DOC_DATE = new com.borland.dx.dataset.Column();
		detailCol_DOC_DATE.setEditable(false);
		detailCol_DOC_DATE.setModel("STB.DOC_DATE");
		com.borland.dx.dataset.Column detailCol_WAREH_ID = new com.borland.dx.dataset.Column();
		detailCol_WAREH_ID.setVisible(0);
		detailCol_WAREH_ID.setModel("STB.WAREH_ID");
		com.borland.dx.dataset.Column detailCol_WAREH_NUM = new com.borland.dx.dataset.Column();
		detailCol_WAREH_NUM.setEditable(false);
		detailCol_WAREH_NUM.setModel("WAREH.WAREH_NUM");
		com.borland.dx.dataset.Column detailCol_WAREH_NAME = new com.borland.dx.dataset.Column();
		detailCol_WAREH_NAME.setEditable(false);
		detailCol_WAREH_NAME.setModel("WAREH.WAREH_NAME");
		com.borland.dx.dataset.Column detailCol_RCV_UNIT_ID = new com.borland.dx.dataset.Column();
		detailCol_RCV_UNIT_ID.setVisible(0);
		detailCol_RCV_UNIT_ID.setModel("GDN.RCV_UNIT_ID");
		com.borland.dx.dataset.Column detailCol_RCV_UNIT_CODE = new com.borland.dx.dataset.Column();
		detailCol_RCV_UNIT_CODE.setEditable(false);
		detailCol_RCV_UNIT_CODE.setModel("RCV_UNIT.RCV_UNIT_CODE");
		com.borland.dx.dataset.Column detailCol_RCV_UNIT_NAME = new com.borland.dx.dataset.Column();
		detailCol_RCV_UNIT_NAME.setEditable(false);
		detailCol_RCV_UNIT_NAME.setModel("RCV_UNIT.RCV_UNIT_NAME");
		com.borland.dx.dataset.Column detailCol_RCV_WAREH_ID = new com.borland.dx.dataset.Column();
		detailCol_RCV_WAREH_ID.setVisible(0);
		detailCol_RCV_WAREH_ID.setModel("GDN.RCV_WAREH_ID");
		com.borland.dx.dataset.Column detailCol_RCV_WAREH_CODE = new com.borland.dx.dataset.Column();
		detailCol_RCV_WAREH_CODE.setEditable(false);
		detailCol_RCV_WAREH_CODE.setModel("RCV_WAREH.RCV_WAREH_CODE");
		com.borland.dx.dataset.Column detailCol_RCV_WAREH_NAME = new com.borland.dx.dataset.Column();
		detailCol_RCV_WAREH_NAME.setEditable(false);
		detailCol_RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
		com.borland.dx.dataset.Column detailCol_TTL_QTY = new com.borland.dx.dataset.Column();
		detailCol_TTL_QTY.setEditable(false);
		detailCol_TTL_QTY.setModel("STB.TTL_QTY");
		com.borland.dx.dataset.Column detailCol_TTL_BOX = new com.borland.dx.dataset.Column();
		detailCol_TTL_BOX.setEditable(false);
		detailCol_TTL_BOX.setModel("STB.TTL_BOX");
		com.borland.dx.dataset.Column detailCol_REMARKS = new com.borland.dx.dataset.Column();
		detailCol_REMARKS.setEditable(false);
		detailCol_REMARKS.setModel("STB.REMARKS");
		this.detailDataSet.setColumns(new com.borland.dx.dataset.Column[] { detailCol_GDN_NUM, detailCol_DOC_DATE,
				detailCol_WAREH_ID, detailCol_WAREH_NUM, detailCol_WAREH_NAME, detailCol_RCV_UNIT_ID,
				detailCol_RCV_UNIT_CODE, detailCol_RCV_UNIT_NAME, detailCol_RCV_WAREH_ID, detailCol_RCV_WAREH_CODE,
				detailCol_RCV_WAREH_NAME, detailCol_TTL_QTY, detailCol_TTL_BOX, detailCol_REMARKS });
		this.detailDataSet.open();
		// A double click on a delivery note line opens that note.
		this.detailTable.addMouseListener(new GdnNumMouseListener());

		boxDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column boxCol_BOX_CODE = new com.borland.dx.dataset.Column();
		// The listener is added before setModel. Its validate looks up each box code and copies
		// the box attributes into the hidden columns below.
		boxCol_BOX_CODE.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		boxCol_BOX_CODE.setModel("VWC_BOX.BOX_CODE");
		// BOX holds the box quantity. The data collector import adds to it when a code repeats.
		com.borland.dx.dataset.Column boxCol_BOX = new com.borland.dx.dataset.Column();
		boxCol_BOX.setVisible(0);
		boxCol_BOX.setModel("STB_BOX.BOX");
		com.borland.dx.dataset.Column boxCol_BXI_ENABLED = new com.borland.dx.dataset.Column();
		boxCol_BXI_ENABLED.setVisible(0);
		boxCol_BXI_ENABLED.setModel("BOX.BXI_ENABLED");
		com.borland.dx.dataset.Column boxCol_PROD_CLS_ID = new com.borland.dx.dataset.Column();
		boxCol_PROD_CLS_ID.setVisible(0);
		boxCol_PROD_CLS_ID.setModel("BOX.PROD_CLS_ID");
		com.borland.dx.dataset.Column boxCol_COLOR_ID = new com.borland.dx.dataset.Column();
		boxCol_COLOR_ID.setModel("BOX.COLOR_ID");
		boxCol_COLOR_ID.setVisible(0);
		com.borland.dx.dataset.Column boxCol_EDITION = new com.borland.dx.dataset.Column();
		boxCol_EDITION.setModel("PRODUCT.EDITION");
		boxCol_EDITION.setVisible(0);
		com.borland.dx.dataset.Column boxCol_EGN_STR = new com.borland.dx.dataset.Column();
		boxCol_EGN_STR.setVisible(0);
		boxCol_EGN_STR.setModel("BOX.EGN_STR");
		com.borland.dx.dataset.Column boxCol_SAT_ID = new com.borland.dx.dataset.Column();
		boxCol_SAT_ID.setVisible(0);
		boxCol_SAT_ID.setModel("BOX.SAT_ID");
		this.boxDataSet.setColumns(new com.borland.dx.dataset.Column[] { boxCol_BOX_CODE, boxCol_BOX, boxCol_BXI_ENABLED,
				boxCol_PROD_CLS_ID, boxCol_COLOR_ID, boxCol_EDITION, boxCol_EGN_STR, boxCol_SAT_ID });
		this.boxDataSet.open();

		this.setTitle(DataModel.getDefault().getCaption("VWC"));
		this.formFooterPanel.setLayout(new BorderLayout());
		// A resize weight of 0.0 gives all extra space to the second part of the pane rather than
		// the first.
		formPane.setResizeWeight(0.0);
		GridBagLayout masterPanelLayout = new GridBagLayout();
		// Columns and rows of 5 pixels act as spacers. Components sit in columns 1, 2, 4, 5, 7 and
		// 8 and rows 0, 2 and 4, so columns 0, 3, 6 and 9 and rows 1, 3 and 5 stay empty as gaps.
		masterPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		masterPanelLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
		this.masterPanel.setLayout(masterPanelLayout);
		// Sizes are expressed in table row heights. For example, a row height of 16 gives a list
		// area of 192 by 160 pixels.
		this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 12,
				this.listTable.getRowHeight() * 10));
		// With a row height of 16, the delivery note grid asks for 512 by 208 pixels; the box grid
		// below uses the same 32 by 13 row size.
		this.detailTablePane.setPreferredSize(new java.awt.Dimension(this.detailTable.getRowHeight() * 32,
				this.detailTable.getRowHeight() * 13));
		{
			this.vwcNumLabel = new javax.swing.JLabel();
			this.vwcNumLabel.setText(DataModel.getDefault().getLabel("VWC.VWC_NUM"));
			this.masterPanel.add(this.vwcNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.vwcNumField = new com.borland.dbswing.JdbTextField();
			this.vwcNumField.setDataSet(this.masterDataSet);
			// The field starts read-only. prepareData also registers it in masterComponents with
			// the flag from the DOC_NUMBER_EDITABLE parameter for VWC.
			this.vwcNumField.setEditable(false);
			this.vwcNumField.setColumnName("VWC_NUM");
			this.vwcNumField.setColumns(8);
			this.masterPanel.add(this.vwcNumField, new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.docDateLabel = new javax.swing.JLabel();
			this.docDateLabel.setText(DataModel.getDefault().getLabel("VWC.DOC_DATE"));
			this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.docDateField = new com.borland.dbswing.JdbTextField();
			this.docDateField.setDataSet(this.masterDataSet);
			this.docDateField.setColumnName("DOC_DATE");
			this.docDateField.setEditable(false);
			this.docDateField.setColumns(8);
			this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.vehNumLabel = new javax.swing.JLabel();
			// The activeCaption colour marks a required field. VEH_NUM and VWC_SRC carry it here
			// to match validateMaster, and prepared adds it to the warehouse label when that field
			// is required.
			this.vehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
			this.vehNumLabel.setText(DataModel.getDefault().getLabel("VWC.VEH_NUM"));
			this.masterPanel.add(this.vehNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			// The text field and its find button share one BorderLayout panel so they fill a
			// single grid cell, column 8 of row 0, with the button on the east edge.
			this.vehNumPanel = new javax.swing.JPanel();
			this.vehNumPanel.setLayout(new BorderLayout());
			this.masterPanel.add(this.vehNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.3, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.vehNumField = new com.borland.dbswing.JdbTextField();
			this.vehNumField.setColumns(6);
			this.vehNumField.setDataSet(this.masterDataSet);
			this.vehNumField.setColumnName("VEH_NUM");
			this.vehNumPanel.add(this.vehNumField);
		}
		{
			this.vehNumButton = new com.borland.dbswing.JdbButton();
			this.vehNumButton.setDataSet(this.masterDataSet);
			this.vehNumButton.setColumnName("VEH_NUM");
			this.vehNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
			this.vehNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/find.png")));
			this.vehNumPanel.add(this.vehNumButton, BorderLayout.EAST);
		}

		{
			this.warehNumLabel = new javax.swing.JLabel();
			this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
			this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			// The warehouse number and its find button share one cell at column 2 of row 2. The
			// same panel pattern is used for DRVR_NUM and SPCG_NUM on the basic info tab.
			this.warehNumPanel = new javax.swing.JPanel();
			this.warehNumPanel.setLayout(new java.awt.BorderLayout());
			this.masterPanel.add(this.warehNumPanel, new java.awt.GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.warehNumField = new com.borland.dbswing.JdbTextField();
			this.warehNumField.setDataSet(this.masterDataSet);
			this.warehNumField.setColumnName("WAREH_NUM");
			this.warehNumPanel.add(this.warehNumField);
		}
		{
			this.warehNumButton = new com.borland.dbswing.JdbButton();
			this.warehNumButton.setDataSet(this.masterDataSet);
			this.warehNumButton.setColumnName("WAREH_NUM");
			this.warehNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
			this.warehNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/find.png")));
			this.warehNumPanel.add(this.warehNumButton, java.awt.BorderLayout.EAST);
		}
		{
			this.warehNameLabel = new javax.swing.JLabel();
			this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
			this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.warehNameField = new com.borland.dbswing.JdbTextField();
			this.warehNameField.setDataSet(this.masterDataSet);
			this.warehNameField.setColumnName("WAREH_NAME");
			this.warehNameField.setEditable(false);
			// The name field spans four grid columns, 5 through 8, lining up with the end of the
			// vehicle field in row 0.
			this.masterPanel.add(this.warehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.vwcSrcLabel = new javax.swing.JLabel();
			this.vwcSrcLabel.setForeground(java.awt.SystemColor.activeCaption);
			this.vwcSrcLabel.setText(DataModel.getDefault().getLabel("VWC.VWC_SRC"));
			this.masterPanel.add(this.vwcSrcLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			// The combo edits VWC_SRC_DESC. Its pick list writes the code into VWC_SRC, which
			// triggers the source change listener.
			this.vwcSrcComboBox = new com.borland.dbswing.JdbComboBox();
			this.vwcSrcComboBox.setDataSet(this.masterDataSet);
			this.vwcSrcComboBox.setColumnName("VWC_SRC_DESC");
			this.masterPanel.add(this.vwcSrcComboBox, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.destinationLabel = new javax.swing.JLabel();
			this.destinationLabel.setText(DataModel.getDefault().getLabel("VWC.DESTINATION"));
			this.masterPanel.add(this.destinationLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			this.destinationField = new com.borland.dbswing.JdbTextField();
			this.destinationField.setDataSet(this.masterDataSet);
			this.destinationField.setColumnName("DESTINATION");
			this.masterPanel.add(this.destinationField, new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		// Tabs are added in the order box, basic info and remarks, after whatever tabs the base
		// frame already put in detailPane.
		this.boxTabPanel = new JPanel();
		{
			this.boxTabPanel.setLayout(new BorderLayout());
			this.detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, this.boxTabPanel, null);
		}
		{
			this.boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
					DataModel.getDefault().getCaption("BOX")));
			this.boxTabPanel.add(this.boxToolBar, BorderLayout.PAGE_START);
			{
				this.boxNewButton = new JButton();
				this.boxNewButton.setAction(this.boxNewAction);
				// Clearing the text leaves only the action's icon on the toolbar button; the
				// SHORT_DESCRIPTION set in the action is used as its tooltip.
				this.boxNewButton.setText("");
				this.boxToolBar.add(this.boxNewButton);
			}
			{
				this.boxDeleteButton = new JButton();
				this.boxDeleteButton.setAction(this.boxDeleteAction);
				this.boxDeleteButton.setText("");
				this.boxToolBar.add(this.boxDeleteButton);
			}
			{
				this.boxClearButton = new JButton();
				this.boxClearButton.setAction(this.boxClearAction);
				this.boxClearButton.setText("");
				this.boxToolBar.add(this.boxClearButton);
			}
			{
				this.boxToolBar.addSeparator();
			}
			{
				this.boxImportButton = new JButton();
				this.boxImportButton.setAction(this.boxImportFromDcAction);
				this.boxImportButton.setText("");
				this.boxToolBar.add(this.boxImportButton);
			}
			{
				this.boxToolBar.addSeparator();
			}
			{
				// The check box shows or hides the scanner input panel. The panel starts hidden,
				// so scanning is off until the box is ticked.
				this.assistInputCheckBox = new JCheckBox();
				this.assistInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
				this.assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
				this.boxToolBar.add(this.assistInputCheckBox);
			}
		}
		{
			this.boxBottomPanel = new JPanel();
			this.boxBottomPanel.setLayout(new BorderLayout());
			{
				this.boxTabPanel.add(this.boxBottomPanel, BorderLayout.PAGE_END);
				{
					this.boxBottomLeftPanel = new JPanel();
					this.boxBottomPanel.add(this.boxBottomLeftPanel);
				}
				{
					this.lineCountPanel = new JPanel();
					this.boxBottomPanel.add(this.lineCountPanel, BorderLayout.EAST);
					{
						this.lineCountLabel = new JLabel();
						this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
						this.lineCountPanel.add(this.lineCountLabel);
					}
					{
						// Starts at "0". linkDetailDataSets registers this label in
						// detailRowCountLabels for the box set.
						this.lineCountValueLabel = new JLabel();
						this.lineCountValueLabel.setText("0");
						this.lineCountPanel.add(this.lineCountValueLabel);
					}
				}
			}
		}
		{
			this.boxTableScrollPane = new TableScrollPane();
			{
				this.boxTabPanel.add(this.boxTableScrollPane, BorderLayout.CENTER);
				{
					this.boxTable = new JdbTable();
					this.boxTable.setName("boxTable");
					this.boxTable.setDataSet(boxDataSet);
					this.boxTable.addMouseListener(new BoxTableMouseListener());
					this.boxTableScrollPane.setViewportView(this.boxTable);
				}
				this.boxTableScrollPane.setPreferredSize(new java.awt.Dimension(this.boxTable.getRowHeight() * 32,
						this.boxTable.getRowHeight() * 13));
			}
		}
		{
			this.boxInputHolderPanel = new JPanel();
			this.boxInputHolderPanel.setLayout(new BorderLayout());
			{
				// The scanner panel holder sits above the row count bar at the bottom of the box
				// tab.
				this.boxBottomPanel.add(this.boxInputHolderPanel, BorderLayout.NORTH);
				{
					this.boxInputPanel = new BoxInputPanel();
					{
						this.boxInputHolderPanel.add(this.boxInputPanel, BorderLayout.SOUTH);
						this.boxInputPanel.setVisible(false);
					}
				}
			}
		}

		// masterBasicPanel and the basicInfoPanel field refer to the same panel.
		javax.swing.JPanel masterBasicPanel = this.basicInfoPanel = new javax.swing.JPanel();
		{
			GridBagLayout masterBasicPanelLayout = new GridBagLayout();
			masterBasicPanelLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			masterBasicPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			masterBasicPanel.setLayout(masterBasicPanelLayout);
		}
		{
			this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, masterBasicPanel, null);
		}
		{

			{
				this.drvrNumLabel = new javax.swing.JLabel();
				this.drvrNumLabel.setText(DataModel.getDefault().getLabel("DRVR.DRVR_NUM"));
				masterBasicPanel.add(this.drvrNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.drvrNumPanel = new javax.swing.JPanel();
				this.drvrNumPanel.setLayout(new BorderLayout());
				masterBasicPanel.add(this.drvrNumPanel, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.drvrNumField = new com.borland.dbswing.JdbTextField();
				this.drvrNumField.setDataSet(this.masterDataSet);
				this.drvrNumField.setColumnName("DRVR_NUM");
				this.drvrNumPanel.add(this.drvrNumField);
			}
			{
				this.drvrNumButton = new com.borland.dbswing.JdbButton();
				this.drvrNumButton.setDataSet(this.masterDataSet);
				this.drvrNumButton.setColumnName("DRVR_NUM");
				this.drvrNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				this.drvrNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
				this.drvrNumPanel.add(this.drvrNumButton, java.awt.BorderLayout.EAST);
			}
			{
				this.drvrNameLabel = new javax.swing.JLabel();
				this.drvrNameLabel.setText(DataModel.getDefault().getLabel("DRVR.DRVR_NAME"));
				masterBasicPanel.add(this.drvrNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.drvrNameField = new com.borland.dbswing.JdbTextField();
				this.drvrNameField.setDataSet(this.masterDataSet);
				this.drvrNameField.setColumnName("DRVR_NAME");
				this.drvrNameField.setEditable(false);
				masterBasicPanel.add(this.drvrNameField, new java.awt.GridBagConstraints(5, 1, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.spcgNumLabel = new javax.swing.JLabel();
				this.spcgNumLabel.setText(DataModel.getDefault().getLabel("SPCG.SPCG_NUM"));
				masterBasicPanel.add(this.spcgNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.spcgNumPanel = new javax.swing.JPanel();
				this.spcgNumPanel.setLayout(new BorderLayout());
				masterBasicPanel.add(this.spcgNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.spcgNumField = new com.borland.dbswing.JdbTextField();
				this.spcgNumField.setDataSet(this.masterDataSet);
				this.spcgNumField.setColumnName("SPCG_NUM");
				this.spcgNumPanel.add(this.spcgNumField);
			}
			{
				this.spcgNumButton = new com.borland.dbswing.JdbButton();
				this.spcgNumButton.setDataSet(this.masterDataSet);
				this.spcgNumButton.setColumnName("SPCG_NUM");
				this.spcgNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				this.spcgNumButton.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
				this.spcgNumPanel.add(this.spcgNumButton, java.awt.BorderLayout.EAST);
			}
			{
				this.spcgNameLabel = new javax.swing.JLabel();
				this.spcgNameLabel.setText(DataModel.getDefault().getLabel("SPCG.SPCG_NAME"));
				masterBasicPanel.add(this.spcgNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.spcgNameField = new com.borland.dbswing.JdbTextField();
				this.spcgNameField.setDataSet(this.masterDataSet);
				this.spcgNameField.setColumnName("SPCG_NAME");
				this.spcgNameField.setEditable(false);
				masterBasicPanel.add(this.spcgNameField, new GridBagConstraints(5, 3, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.opTimeLabel = new javax.swing.JLabel();
				this.opTimeLabel.setText(DataModel.getDefault().getLabel("VWC.OP_TIME"));
				masterBasicPanel.add(this.opTimeLabel,
						new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.opTimeField = new com.borland.dbswing.JdbTextField();
				this.opTimeField.setEditable(false);
				this.opTimeField.setDataSet(this.masterDataSet);
				this.opTimeField.setColumns(8);
				this.opTimeField.setColumnName("OP_TIME");
				masterBasicPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.dptTimeLabel = new javax.swing.JLabel();
				this.dptTimeLabel.setText(DataModel.getDefault().getLabel("VWC.DPT_TIME"));
				masterBasicPanel.add(this.dptTimeLabel,
						new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.dptTimeField = new com.borland.dbswing.JdbTextField();
				this.dptTimeField.setEditable(false);
				this.dptTimeField.setColumns(8);
				this.dptTimeField.setDataSet(this.masterDataSet);
				this.dptTimeField.setColumnName("DPT_TIME");
				masterBasicPanel.add(this.dptTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.rtnTimeLabel = new javax.swing.JLabel();
				this.rtnTimeLabel.setText(DataModel.getDefault().getLabel("VWC.RTN_TIME"));
				masterBasicPanel.add(this.rtnTimeLabel,
						new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.rtnTimeField = new com.borland.dbswing.JdbTextField();
				this.rtnTimeField.setEditable(false);
				this.rtnTimeField.setColumns(8);
				this.rtnTimeField.setDataSet(this.masterDataSet);
				this.rtnTimeField.setColumnName("RTN_TIME");
				masterBasicPanel.add(this.rtnTimeField, new GridBagConstraints(8, 5, 1, 1, 0.3, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.spacerPanel = new javax.swing.JPanel();
				// The spacer in row 7 has a vertical weight of 1.0, so it takes all spare height
				// and keeps the fields packed at the top.
				masterBasicPanel.add(this.spacerPanel, new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
		}

		{
			this.remarksPanel = new javax.swing.JPanel();
			this.remarksPanel.setLayout(new java.awt.BorderLayout());
			this.detailPane.addTab(DataModel.getDefault().getCaption("VWC.REMARKS"), null, this.remarksPanel, null);
		}
		{
			this.remarksScrollPane = new javax.swing.JScrollPane();
			this.remarksPanel.add(this.remarksScrollPane);
		}
		{
			this.remarksArea = new com.borland.dbswing.JdbTextArea();
			this.remarksArea.setDataSet(this.masterDataSet);
			this.remarksArea.setColumnName("REMARKS");
			this.remarksScrollPane.setViewportView(this.remarksArea);
		}

		{
			this.footerWestPanel = new javax.swing.JPanel();
			this.formFooterPanel.add(this.footerWestPanel, BorderLayout.WEST);
			{
				// The west footer shows the progress text and the red SUSPEND and CANCEL marks.
				// Their visibility is set in prepared and showRowStatus.
				this.progressDescLabel = new com.borland.dbswing.JdbLabel();
				this.footerWestPanel.add(this.progressDescLabel);
				this.progressDescLabel.setDataSet(this.masterDataSet);
				this.progressDescLabel.setColumnName("PROGRESS_DESC");
			}
			{
				this.suspendedLabel = new javax.swing.JLabel();
				this.suspendedLabel.setForeground(java.awt.SystemColor.red);
				this.footerWestPanel.add(this.suspendedLabel);
				this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
			}
			{
				this.cancelledLabel = new javax.swing.JLabel();
				this.cancelledLabel.setForeground(java.awt.SystemColor.red);
				this.footerWestPanel.add(this.cancelledLabel);
				this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
			}
		}
		{
			this.footerEastPanel = new javax.swing.JPanel();
			GridBagLayout footerPanelLayout = new GridBagLayout();
			// Rows 0 and 2 are 5-pixel margins around the single content row 1 of the footer.
			footerPanelLayout.rowHeights = new int[] { 5, 0, 5 };
			footerPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			this.footerEastPanel.setLayout(footerPanelLayout);
			this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);
			{
				// Each footer group is a caption label followed by number and name labels bound to
				// the master set. The empty columns between them act as spacing.
				this.oprLabel = new javax.swing.JLabel();
				this.footerEastPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
			}
			{
				this.oprNumLabel = new com.borland.dbswing.JdbLabel();
				this.oprNumLabel.setDataSet(this.masterDataSet);
				this.oprNumLabel.setColumnName("OPR_NUM");
				this.footerEastPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.oprNameLabel = new com.borland.dbswing.JdbLabel();
				this.footerEastPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.oprNameLabel.setDataSet(this.masterDataSet);
				this.oprNameLabel.setColumnName("OPR_NAME");
			}
			{
				this.dptrLabel = new javax.swing.JLabel();
				this.footerEastPanel.add(this.dptrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.dptrLabel.setText(DataModel.getDefault().getLabel("DPTR"));
			}
			{
				this.dptrNumLabel = new com.borland.dbswing.JdbLabel();
				this.dptrNumLabel.setDataSet(this.masterDataSet);
				this.dptrNumLabel.setColumnName("DPTR_NUM");
				this.footerEastPanel.add(this.dptrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.dptrNameLabel = new com.borland.dbswing.JdbLabel();
				this.footerEastPanel.add(this.dptrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.dptrNameLabel.setDataSet(this.masterDataSet);
				this.dptrNameLabel.setColumnName("DPTR_NAME");
			}
			{
				this.rcvrLabel = new javax.swing.JLabel();
				this.footerEastPanel.add(this.rcvrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.rcvrLabel.setText(DataModel.getDefault().getLabel("RCVR"));
			}
			{
				this.rcvrNumLabel = new com.borland.dbswing.JdbLabel();
				this.rcvrNumLabel.setDataSet(this.masterDataSet);
				this.rcvrNumLabel.setColumnName("RCVR_NUM");
				this.footerEastPanel.add(this.rcvrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				this.rcvrNameLabel = new com.borland.dbswing.JdbLabel();
				this.footerEastPanel.add(this.rcvrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				this.rcvrNameLabel.setDataSet(this.masterDataSet);
				this.rcvrNameLabel.setColumnName("RCVR_NAME");
			}
		}

		// The workflow menu items are grouped by separators: confirm and redo, depart and
		// undepart, close and unclose, suspend and resume, and abolish on its own.
		confirmMenuItem = new javax.swing.JMenuItem();
		confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		redoMenuItem = new javax.swing.JMenuItem();
		redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();
		departMenuItem = new javax.swing.JMenuItem();
		departMenuItem.setAction(this.departAction);
		this.extOpMenu.add(this.departMenuItem);
		undepartMenuItem = new javax.swing.JMenuItem();
		undepartMenuItem.setAction(this.undepartAction);
		this.extOpMenu.add(this.undepartMenuItem);
		this.extOpMenu.addSeparator();
		closeMenuItem = new javax.swing.JMenuItem();
		closeMenuItem.setAction(this.closeAction);
		this.extOpMenu.add(this.closeMenuItem);
		uncloseMenuItem = new javax.swing.JMenuItem();
		uncloseMenuItem.setAction(this.uncloseAction);
		this.extOpMenu.add(this.uncloseMenuItem);
		this.extOpMenu.addSeparator();
		suspendMenuItem = new javax.swing.JMenuItem();
		suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		resumeMenuItem = new javax.swing.JMenuItem();
		resumeMenuItem.setAction(this.resumeAction);
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();
		abolishMenuItem = new javax.swing.JMenuItem();
		abolishMenuItem.setAction(this.abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);

		// The detail print button goes after a separator on the detail toolbar. Its action only
		// does something once prepared has found a list report file.
		this.detailToolBar.addSeparator();
		this.detailPrintButton = new JButton();
		detailPrintButton.setAction(this.dtlPrintAction);
		this.detailPrintButton.setText("");
		this.detailToolBar.add(detailPrintButton);

		this.detailPopupMenu = new JPopupMenu();
		bindPopupMenu(detailPrintButton, detailPopupMenu);
	}

	/**
	 * This has an empty body, so the detail print button gets no popup menu.
	 */
	private static void bindPopupMenu(final Component comp, final JPopupMenu popupMenu) {
	}

	/**
	 * This registers the box grid as a second detail set. The base frame then drives its new,
	 * delete and clear actions and its row count label like the goods delivery note grid.
	 */
	protected void linkDetailDataSets() {
		// super runs first, so the sets the base frame registers come before the box set. The
		// detailIndex numbering in buildReportDataSource relies on that order.
		super.linkDetailDataSets();
		this.detailDataSets.add(this.boxDataSet);
		this.detailNewActions.put(this.boxDataSet, this.boxNewAction);
		this.detailDeleteActions.put(this.boxDataSet, this.boxDeleteAction);
		this.detailClearActions.put(this.boxDataSet, this.boxClearAction);
		this.detailRowCountLabels.put(this.boxDataSet, this.lineCountValueLabel);
	}

	/**
	 * This runs before the frame is shown. It fetches the code tables and the system parameters
	 * that decide which fields are editable and whether import is available.
	 */
	protected Object prepareData() throws Exception {
		// The card key is UNIT_ID plus VWC_NUM. runCardAction builds this key from the current row
		// with buildKey.
		this.entityClass = VehicleWorkCard.class;
		this.keyColumns = new String[] { "UNIT_ID", "VWC_NUM" };
		// Line keys: delivery note lines are keyed on GDN_NUM and box lines on BOX_CODE, so a
		// repeated code in either grid clashes on its key.
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "GDN_NUM" });
		this.detailKeyColumns.put(this.boxDataSet, new String[] { "BOX_CODE" });
		// A missing or non-numeric parameter leaves the value at -1, which turns off the default
		// date range in the filter.
		try {
			// new Integer parses a decimal string, so "7" gives 7. A value of "0" parses but
			// initializeFilter treats it the same as -1, because it requires a value above 0.
			this.defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		// The three code record sets must stay in this order. The prepared method loads them by
		// index.
		RecordSet[] result = new RecordSet[3];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("VWC_PROG");
		result[2] = SysCodeHelper.getRecordSet("VWC_SRC");
		// A missing or false MULTI_WAREHOUSE_VEHICLE_ENABLED parameter keeps the warehouse
		// required.
		this.multiWarehouseEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("MULTI_WAREHOUSE_VEHICLE_ENABLED"));
		// The card number field is editable only when the document number parameter allows it for
		// this document type.
		this.masterComponents.put(this.vwcNumField, BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "VWC" }, null)));
		// Each PatternedCodeTable resolves one parameter for a key: DOC_DTL for the device,
		// DOC_BOX for the format file, and VWC for the editability flags.
		this.dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
				new String[] { "DOC_DTL" }, null);
		this.dataCollectorFormat = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
				.get(new String[] { "DOC_BOX" }, null);
		this.boxInputFrozenAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "VWC" }, null));
		return result;
	}

	/**
	 * This loads the code tables into the pick list sets, hides the status marks until a row is
	 * shown, and sets up the printing of delivery notes.
	 */
	protected void prepared(Object result) {
		// The indexes match the order of prepareData's array: 0 holds BOOLEAN, 1 holds VWC_PROG
		// and 2 holds VWC_SRC.
		RecordSet[] recordSets = (RecordSet[]) result;
		DataSetHelper.loadFromRecordSet(this.booleanCodeSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(this.progressCodeSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(this.vwcSrcCodeSet, recordSets[2]);
		// Both marks stay hidden until showRowStatus shows them for a suspended or cancelled card.
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);
		// The warehouse is drawn with the required-field colour only when multiple warehouses are
		// off. This matches the rule in validateMaster.
		if (!this.multiWarehouseEnabled) {
			this.warehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		}
		// The base frame's detail tab is renamed with the GDN caption, because that grid holds the
		// delivery note lines.
		this.detailPane.setTitleAt(this.detailPane.indexOfComponent(this.detailPanel),
				DataModel.getDefault().getCaption("GDN"));
		String reportPath = null;
		// Any failure to find the list report file leaves the print action without a listener, so
		// pressing print does nothing.
		try {
			reportPath = ReportBuilder.defaultListFileGetter.getListFile("GDN");
		} catch (Exception e) {
		}
		if (reportPath != null) {
			// The print listener is built once per frame. The builder turns the current reportData
			// into report parameters and data, and the controller walks the selected delivery note
			// lines.
			this.dtlPrintAction.printListener = Report.buildReportAction(this.detailPrintButton, reportPath,
					new Report.Builder() {
						public void build(String fileName, VariantHolder<HashMap<String, Object>> paramsHolder,
								VariantHolder<Object> dataHolder) {
							// The parameter map must contain UNIT_ID and GDN_NUM, because the
							// print registration below reads both of them.
							HashMap<String, Object> params = (HashMap<String, Object>) reportData[0];
							VariantHolder<String> messageHolder = new VariantHolder<String>();
							// Each delivery note print is registered with the server before it is
							// printed. A refusal throws with the server's message and stops that
							// print.
							if (!DocPrintHelper.register("GDN", (BigDecimal) params.get("UNIT_ID"),
									(String) params.get("GDN_NUM"), messageHolder)) {
								throw new RuntimeException(messageHolder.value);
							}
							paramsHolder.value = params;
							dataHolder.value = reportData[1];
						}
					}, new Report.Controller() {
						// Each selected delivery note is printed in turn. The worker builds its
						// data, the hook prints it, and the next row is then started later on the
						// event thread.
						public void execute(final Report.Executor executor) {
							// Positions selected in the delivery note grid. With no selection,
							// nothing is printed and the worker is left unchanged.
							final int[] rows = detailTable.getSelectedRows();
							if (rows.length == 0) {
								return;
							}
							// rowPosition is shared by the worker and the hook. The hook advances
							// it after each print, and the worker reads it to choose the row.
							final VariantHolder<Integer> rowPosition = new VariantHolder<Integer>();
							worker.setWorker(new WireWorker.Worker() {
								public Object work() throws Throwable {
									// The detail cursor is moved to the row being printed, so its
									// number is the one used to build the data.
									detailDataSet.goToRow(rows[rowPosition.value]);
									VariantHolder dataBuilderHolder = new VariantHolder();
									VariantHolder dataBuilderConfigHolder = new VariantHolder();
									// Build requested record set data for the
									// printing.
									ReportBuilder.defaultDataBuilder.buildData("GDN", new Object[] {
											masterDataSet.getBigDecimal("UNIT_ID"),
											detailDataSet.getString("GDN_NUM") }, null, dataBuilderHolder,
											dataBuilderConfigHolder);
									// Index 0 carries the built data and index 1 its
									// configuration. The builder callback reads them through
									// reportData.
									return new Object[] { dataBuilderHolder.value, dataBuilderConfigHolder.value };
								}
							});
							worker.setHook(new WireWorker.Hook() {
								public void hook(Object result) {
									// The report data is kept in a field because the builder
									// callback reads it when the executor runs.
									reportData = (Object[]) result;
									executor.execute();
									// Worked example: with 3 rows selected, positions 0 and 1
									// schedule another run, and position 2 clears the hook.
									if (rowPosition.value < (rows.length - 1)) {
										rowPosition.value++;
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												worker.start();
											}
										});
									} else {
										worker.setHook(null);
									}
								}
							});
							// The position is reset just before the first start, so each print run
							// begins at the first selected line.
							rowPosition.value = 0;
							worker.start();
						}
					});
		}
		// The scanner panel gets the parameter only here, after prepareData has read it.
		boxInputPanel.setFreezeAtWrong(boxInputFrozenAtWrong);
	}

	/**
	 * Sets the four base permissions from privilege names, each checked with the unknown owner id.
	 * The shared messageHolder is not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder<String> messageHolder = new VariantHolder<String>();
		this.canView = SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_VIEW", Global.UNKNOWN_ID, messageHolder);
		this.canInsert = SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_ADD", Global.UNKNOWN_ID, messageHolder);
		this.canModify = SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_MODIFY", Global.UNKNOWN_ID, messageHolder);
		this.canDelete = SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_DELETE", Global.UNKNOWN_ID, messageHolder);
	}

	/**
	 * A card can be edited only in the PG state and only while it is neither suspended nor
	 * cancelled.
	 */
	protected boolean canModifyRow() {
		// Reads the current master row. PROGRESS must be a non-null string for the equals call.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean((this.masterDataSet.getString("SUSPENDED")));
		boolean cancelled = BoolStr.getBoolean((this.masterDataSet.getString("CANCELLED")));
		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletion is allowed in PG or CN, again only when the card is not suspended or cancelled.
	 */
	protected boolean canDeleteRow() {
		// A card in the CN state can be deleted but not edited, because canModifyRow allows only
		// PG.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean((this.masterDataSet.getString("SUSPENDED")));
		boolean cancelled = BoolStr.getBoolean((this.masterDataSet.getString("CANCELLED")));
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This computes which workflow actions apply. With several rows selected, an action is enabled
	 * only if it is allowed for every selected row. Nothing is enabled while there are unsaved
	 * changes.
	 */
	protected void showRowStatus() {
		// These values from the current row drive the single-row branch and the footer marks. The
		// batch branch reads each selected row again.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean((this.masterDataSet.getString("SUSPENDED")));
		boolean cancelled = BoolStr.getBoolean((this.masterDataSet.getString("CANCELLED")));
		// Every privilege check here uses the unknown owner id rather than the card's UNIT_ID.
		BigDecimal ownerId = Global.UNKNOWN_ID;
		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);
		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean departEnabled = false;
		boolean undepartEnabled = false;
		boolean closeEnabled = false;
		boolean uncloseEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		// Printing delivery notes needs saved data and at least one delivery note line.
		boolean dtlPrintEnabled = !this.isModified() && !this.detailDataSet.isEmpty();
		VariantHolder<String> messageHolder = new VariantHolder<String>();
		// With unsaved changes every workflow action stays false; only the toggles at the end run.
		if (!this.isModified()) {
			if (this.listTable.getSelectedRowCount() > 1) {
				// The same event suppression as in the batch action is used, so walking the
				// selection does not reload the details.
				boolean previousMasterLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				// The row is kept by visible position and restored with goToRow in the finally
				// block.
				int currentRow = this.masterDataSet.getRow();
				try {
					int[] rows = this.listTable.getSelectedRows();
					// All flags start true and are ANDed over the rows. For example, selecting one
					// PG and one CN card, neither suspended nor cancelled, disables confirm (CN
					// fails it), redo and depart (PG fails them), and undepart, close and unclose.
					// Suspend and abolish can stay enabled, subject to privileges.
					confirmEnabled = true;
					redoEnabled = true;
					departEnabled = true;
					undepartEnabled = true;
					closeEnabled = true;
					uncloseEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;
					for (int r : rows) {
						this.masterDataSet.goToRow(r);
						// The owner id is reset for each row before the privilege check.
						ownerId = Global.UNKNOWN_ID;
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean((this.masterDataSet.getString("SUSPENDED")));
						cancelled = BoolStr.getBoolean((this.masterDataSet.getString("CANCELLED")));
						// Because && short-circuits, once a flag is false no further privilege
						// checks for it are made on later rows.
						confirmEnabled = confirmEnabled
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_CONFIRM", ownerId, messageHolder);
						redoEnabled = redoEnabled
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_REDO", ownerId, messageHolder);
						departEnabled = departEnabled
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_DEPART", ownerId, messageHolder);
						// undepart and close both need DP. They differ only in their privilege
						// names, VEHICLE_WORK_CARD_UNDEPART and VEHICLE_WORK_CARD_RETURN.
						undepartEnabled = undepartEnabled && progress.equals("DP") && !suspended && !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_UNDEPART", ownerId, messageHolder);
						closeEnabled = closeEnabled
								&& progress.equals("DP")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_RETURN", ownerId, messageHolder);
						uncloseEnabled = uncloseEnabled
								&& progress.equals("RT")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_UNRETURN", ownerId, messageHolder);
						// Suspend is not offered once the vehicle is in the DP or RT state.
						suspendEnabled = suspendEnabled
								&& !suspended
								&& !cancelled
								&& !progress.equals("DP")
								&& !progress.equals("RT")
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_SUSPEND", ownerId, messageHolder);
						// Resume needs only the suspended flag and no cancel, whatever the
						// progress value.
						resumeEnabled = resumeEnabled
								&& suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_RESUME", ownerId, messageHolder);
						// Abolish ignores the suspended flag and only needs PG or CN and not
						// cancelled. In multi-select it is still limited by the other selected
						// rows.
						abolishEnabled = abolishEnabled && !cancelled && (progress.equals("PG") || progress.equals("CN"))
								&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_ABOLISH", ownerId, messageHolder);
					}
				} finally {
					this.masterDataSet.goToRow(currentRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = previousMasterLoading;
				}
			} else {
				// In the single-row branch each privilege is checked only when the state test
				// before it passes, again through && short-circuiting.
				confirmEnabled = progress.equals("PG") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_CONFIRM", ownerId, messageHolder);
				redoEnabled = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_REDO", ownerId, messageHolder);
				departEnabled = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_DEPART", ownerId, messageHolder);
				undepartEnabled = progress.equals("DP") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_UNDEPART", ownerId, messageHolder);
				closeEnabled = progress.equals("DP") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_RETURN", ownerId, messageHolder);
				uncloseEnabled = progress.equals("RT") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_UNRETURN", ownerId, messageHolder);
				// Suspend is allowed in every progress value except DP and RT, for example PG and
				// CN.
				suspendEnabled = !suspended
						&& !cancelled
						&& !progress.equals("DP")
						&& !progress.equals("RT")
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_SUSPEND", ownerId, messageHolder);
				resumeEnabled = suspended && !cancelled
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_RESUME", ownerId, messageHolder);
				// Abolish is enabled for a suspended card too, as long as it is PG or CN and not
				// cancelled.
				abolishEnabled = !cancelled && (progress.equals("PG") || progress.equals("CN"))
						&& SysUserPaHelper.validate(null, "VEHICLE_WORK_CARD_ABOLISH", ownerId, messageHolder);
			}
		}
		// Each action is switched to the opposite state and then to the wanted one. This makes the
		// enabled change notify listeners even when the value was already correct.
		this.confirmAction.setEnabled(!confirmEnabled);
		this.confirmAction.setEnabled(confirmEnabled);
		this.redoAction.setEnabled(!redoEnabled);
		this.redoAction.setEnabled(redoEnabled);
		this.departAction.setEnabled(!departEnabled);
		this.departAction.setEnabled(departEnabled);
		this.undepartAction.setEnabled(!undepartEnabled);
		this.undepartAction.setEnabled(undepartEnabled);
		this.closeAction.setEnabled(!closeEnabled);
		this.closeAction.setEnabled(closeEnabled);
		this.uncloseAction.setEnabled(!uncloseEnabled);
		this.uncloseAction.setEnabled(uncloseEnabled);
		this.suspendAction.setEnabled(!suspendEnabled);
		this.suspendAction.setEnabled(suspendEnabled);
		this.resumeAction.setEnabled(!resumeEnabled);
		this.resumeAction.setEnabled(resumeEnabled);
		this.abolishAction.setEnabled(!abolishEnabled);
		this.abolishAction.setEnabled(abolishEnabled);
		this.dtlPrintAction.setEnabled(!dtlPrintEnabled);
		this.dtlPrintAction.setEnabled(dtlPrintEnabled);
		// Only the grid that matches the card source is enabled. If the selected tab becomes
		// disabled, the selection moves to the other grid.
		String vwcSrc = this.masterDataSet.getString("VWC_SRC");
		// A VWC_SRC of "BOX" enables only the box tab, and "GDN" enables only the delivery note
		// tab. Any other value enables neither tab.
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxTabPanel), vwcSrc.equals("BOX"));
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.detailPanel), vwcSrc.equals("GDN"));
		if (!vwcSrc.equals("BOX") && this.detailPane.getSelectedComponent() == this.boxTabPanel) {
			this.detailPane.setSelectedComponent(this.detailPanel);
		} else if (!vwcSrc.equals("GDN") && this.detailPane.getSelectedComponent() == this.detailPanel) {
			this.detailPane.setSelectedComponent(this.boxTabPanel);
		}
	}

	protected void showDetailStatus() {
		// canImport is computed after super.showDetailStatus has run, so it reads boxNewAction's
		// enabled state as it stands then.
		super.showDetailStatus();
		// Import is offered only when new lines are allowed and both the device and the format
		// file are configured with non-empty names.
		boolean canImport = this.boxNewAction.isEnabled() && this.dataCollectorDevice != null
				&& this.dataCollectorDevice.length() > 0 && this.dataCollectorFormat != null
				&& this.dataCollectorFormat.length() > 0;
		// The same toggle is used so listeners always see the final state.
		this.boxImportFromDcAction.setEnabled(!canImport);
		this.boxImportFromDcAction.setEnabled(canImport);
	}

	/**
	 * With no rows at all and no new row being edited, every workflow and print action is switched
	 * off. This holds whatever the row checks decided.
	 */
	protected void showStatus() {
		super.showStatus();
		// The check runs after super.showStatus and after any row checks, so an empty list without
		// a new row always ends with these actions off.
		if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.departAction.setEnabled(false);
			this.undepartAction.setEnabled(false);
			this.closeAction.setEnabled(false);
			this.uncloseAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.dtlPrintAction.setEnabled(false);
		}
	}

	/**
	 * This presets the document date range to the last N days, today included. For example, with 7
	 * the start date is today minus 6 days.
	 */
	protected void initializeFilter(DataSet filter) {
		// Worked example: with a value of 7 on a given day, TO_DATE is set to that day and
		// FROM_DATE to six days earlier. TO_DATE must be set first, because the calendar is moved
		// back only in the FROM_DATE block.
		if (this.defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String propertyName = "DOC_DATE#TO_DATE";
			// Each bound is set only if the filter has that column, so a filter without date
			// conditions is left unchanged.
			if (filter.hasColumn(propertyName) != null) {
				filter.setDate(propertyName, new Date(calendar.getTimeInMillis()));
			}
			propertyName = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(propertyName) != null) {
				calendar.add(Calendar.DATE, -(this.defaultDaysInFilter - 1));
				filter.setDate(propertyName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * A delivery note line with no number is rejected. The delivery note tab is brought to the
	 * front so the error points at the right table.
	 */
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow instance, ReadRow oldInstance) throws Exception {
		// Only delivery note lines are checked here. Box rows pass through this method unchanged.
		if (detailDataSet == this.detailDataSet && instance.getString("GDN_NUM").length() == 0) {
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}
			throw new ColumnRequiredException(instance.getColumn("GDN_NUM"), this.detailTable);
		}
	}

	/**
	 * Registers the card print with the server before the report runs. A refusal throws a
	 * RuntimeException carrying the server's message.
	 */
	protected void prepareReport() {
		VariantHolder<String> messageHolder = new VariantHolder<String>();
		if (!DocPrintHelper.register("VWC", this.masterDataSet.getBigDecimal("UNIT_ID"),
				this.masterDataSet.getString("VWC_NUM"), messageHolder)) {
			throw new RuntimeException(messageHolder.value);
		}
	}

	/**
	 * A missing or non-numeric detailIndex property makes parseInt throw NumberFormatException.
	 */
	protected Object buildReportDataSource(String reportNo) {
		// The report property holds a 1-based detail index, while the list is 0-based. For
		// example, 2 selects the box set.
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("VWC", reportNo, "detailIndex")) - 1);
	}

	/**
	 * The warehouse is required only when multiple warehouses are off. The vehicle and the source
	 * are always required.
	 */
	protected void validateMaster(ReadWriteRow instance, ReadRow oldInstance) throws Exception {
		// The checks run in field order, so when the warehouse, vehicle and source are all empty,
		// only the warehouse error is raised.
		if (!this.multiWarehouseEnabled && instance.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(instance.getColumn("WAREH_NUM"), this.warehNumField);
		}
		if (instance.getString("VEH_NUM").length() == 0) {
			throw new ColumnRequiredException(instance.getColumn("VEH_NUM"), this.vehNumField);
		}
		if (instance.getString("VWC_SRC").length() == 0) {
			throw new ColumnRequiredException(instance.getColumn("VWC_SRC"), this.vwcSrcComboBox);
		}
	}

	/**
	 * Each workflow action passes its own instance to runCardAction, whose instanceof chain turns
	 * it into a server method name. ConfirmAction maps to "confirm" and is enabled for PG cards.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(redoAction);
		}
	}

	private class DepartAction extends AbstractAction {
		DepartAction() {
			super(DataModel.getDefault().getCaption("DEPART"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(departAction);
		}
	}

	/**
	 * The caption is REVERSE_ACTION formatted with the DEPART caption. The action maps to
	 * "undepart" and is enabled for DP cards.
	 */
	private class UndepartAction extends AbstractAction {
		UndepartAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("DEPART")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(undepartAction);
		}
	}

	/**
	 * CloseAction maps to "close" and is enabled for DP cards holding VEHICLE_WORK_CARD_RETURN.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(closeAction);
		}
	}

	/**
	 * The caption is REUSE and the server method is "reuse". It is enabled for RT cards holding
	 * VEHICLE_WORK_CARD_UNRETURN.
	 */
	private class UncloseAction extends AbstractAction {
		UncloseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(uncloseAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runCardAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolish needs an explicit yes. Any other answer, including closing the dialog,
			// cancels it.
			if (JOptionPane.showConfirmDialog(VehicleWorkCardFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("VWC")), VehicleWorkCardFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runCardAction(abolishAction);
		}
	}

	/**
	 * Checks the card's warehouse number and keeps WAREH_ID and WAREH_NAME in step with it. The
	 * matching custom edit listener supplies picked records through selectedWarehRecord.
	 */
	private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// Changing the warehouse empties the delivery note lines, since they were checked
			// against the old warehouse.
			VehicleWorkCardFrame.this.detailDataSet.deleteAllRows();
			// showDetailStatus runs after the lines are removed, so the line actions and counts
			// reflect the emptied grid.
			showDetailStatus();
		}

		/**
		 * The value argument here is the new value being checked. Clearing it also clears the
		 * warehouse id and name.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			// An empty entry becomes an assigned null, and the id and name are nulled with it.
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder<RecordSet> resultSetHolder = new VariantHolder<RecordSet>();
				resultSetHolder.value = new TransientRecordSet();
				VariantHolder<String> messageHolder = new VariantHolder<String>();
				// If the value came from the picker, the record it returned is reused. Typed input
				// is looked up on the server instead.
				if (selectedWarehRecord == null
						|| !selectedWarehRecord.getField("UNIT_NUM").getString().equals(oldValue.getString())) {
					try {
						// The lookup uses the card's own UNIT_ID and kind WH. A false result
						// raises the server's message.
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), oldValue.toString(), "WH", true,
								VehicleWorkCardFrame.this, resultSetHolder, messageHolder)) {
							throw new Exception(messageHolder.value);
						}
						// Only the first record of the result is used.
						selectedWarehRecord = resultSetHolder.value.getRecord(0);
						// The value is rewritten to the number from the server record, so the
						// stored value matches the lookup.
						oldValue.setString(selectedWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Any lookup failure is re-raised as DataAwareException 1004 against
						// warehNumField, so the error is shown on that field.
						throw new DataAwareException(1004, e.getMessage(), column, VehicleWorkCardFrame.this.warehNumField);
					}
				}
				// These run for both a picked record and one that was just fetched.
				dataSet.setBigDecimal("WAREH_ID", selectedWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", selectedWarehRecord.getField("UNIT_NAME").getString());
				// The cached record is cleared after use, so the next typed value is always
				// checked against the server.
				selectedWarehRecord = null;
			}
		}
	}

	private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * A cancelled dialog returns null, which leaves the value unchanged. The privilege passed
		 * depends on whether the row is new: ADD for a new card, MODIFY otherwise.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			if ((recordSet = SysOwnerUnitSelectDialog.select(VehicleWorkCardFrame.this, dataSet.getBigDecimal("UNIT_ID"), "WH",
					null, false, true, dataSet.isEditingNewRow() ? "VEHICLE_WORK_CARD_ADD" : "VEHICLE_WORK_CARD_MODIFY")) != null) {
				// The picked record is kept so the validate that follows accepts the value without
				// another server call.
				selectedWarehRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(selectedWarehRecord.getField("UNIT_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetVwcSrcColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Holds the source from before the change. validate stores the row's current VWC_SRC, not
		 * the incoming value, and changed compares against it.
		 */
		private String previousVwcSrc = "";

		/**
		 * Worked example: changing GDN to BOX stores "GDN" here. changed then sees "BOX", which
		 * differs, and empties both grids.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			this.previousVwcSrc = dataSet.getString("VWC_SRC");
		}

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// The detail grids are emptied only when the source really changes to a non-empty
			// value. Setting the same source again keeps the lines.
			if (dataSet.getString("VWC_SRC").length() > 0
					&& !dataSet.getString("VWC_SRC").equals(this.previousVwcSrc)) {
				VehicleWorkCardFrame.this.detailDataSet.deleteAllRows();
				VehicleWorkCardFrame.this.boxDataSet.deleteAllRows();
			}
			// This runs even when nothing was cleared, so the tab enablement follows the source.
			VehicleWorkCardFrame.this.showRowStatus();
		}
	}

	/**
	 * Same lookup flow as the warehouse listener, but for personnel of kind EM: PRSNL_ID and
	 * FULL_NAME fill DRVR_ID and DRVR_NAME.
	 */
	private class MasterDataSetDrvrNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * This follows the same pattern as the warehouse check: empty input clears the linked
		 * fields, and picker results are reused. Any lookup failure is raised against the driver
		 * field.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("DRVR_ID");
				dataSet.setAssignedNull("DRVR_NAME");
			} else {
				VariantHolder<RecordSet> resultSetHolder = new VariantHolder<RecordSet>();
				resultSetHolder.value = new TransientRecordSet();
				VariantHolder<String> messageHolder = new VariantHolder<String>();
				if (selectedDrvrRecord == null
						|| !selectedDrvrRecord.getField("PRSNL_NUM").getString().equals(oldValue.getString())) {
					try {
						// The lookup is scoped by the card's UNIT_ID.
						if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), oldValue.toString(), "EM", true,
								VehicleWorkCardFrame.this, resultSetHolder, messageHolder)) {
							throw new Exception(messageHolder.value);
						}
						selectedDrvrRecord = resultSetHolder.value.getRecord(0);
						// The stored value is replaced with the server's PRSNL_NUM.
						oldValue.setString(selectedDrvrRecord.getField("PRSNL_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column,
								VehicleWorkCardFrame.this.drvrNumField);
					}
				}
				dataSet.setBigDecimal("DRVR_ID", selectedDrvrRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("DRVR_NAME", selectedDrvrRecord.getField("FULL_NAME").getString());
				selectedDrvrRecord = null;
			}
		}
	}

	private class MasterDataSetDrvrNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens the EM personnel dialog for the card's unit. Unlike the warehouse dialog, no
		 * privilege name is passed.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			if ((recordSet = SysOwnerPersonnelSelectDialog.select(VehicleWorkCardFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					"EM", null, false, true)) != null) {
				selectedDrvrRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(selectedDrvrRecord.getField("PRSNL_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Its lookup fills SPCG_ID and SPCG_NAME.
	 */
	private class MasterDataSetSpcgNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * This follows the same pattern as the driver check, with an employee lookup filling the
		 * second person's id and name.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SPCG_ID");
				dataSet.setAssignedNull("SPCG_NAME");
			} else {
				VariantHolder<RecordSet> resultSetHolder = new VariantHolder<RecordSet>();
				resultSetHolder.value = new TransientRecordSet();
				VariantHolder<String> messageHolder = new VariantHolder<String>();
				if (selectedSpcgRecord == null
						|| !selectedSpcgRecord.getField("PRSNL_NUM").getString().equals(oldValue.getString())) {
					try {
						if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), oldValue.toString(), "EM", true,
								VehicleWorkCardFrame.this, resultSetHolder, messageHolder)) {
							throw new Exception(messageHolder.value);
						}
						selectedSpcgRecord = resultSetHolder.value.getRecord(0);
						oldValue.setString(selectedSpcgRecord.getField("PRSNL_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column,
								VehicleWorkCardFrame.this.spcgNumField);
					}
				}
				dataSet.setBigDecimal("SPCG_ID", selectedSpcgRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("SPCG_NAME", selectedSpcgRecord.getField("FULL_NAME").getString());
				selectedSpcgRecord = null;
			}
		}
	}

	private class MasterDataSetSpcgNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Same picker as DRVR_NUM. The chosen record is kept in selectedSpcgRecord for the
		 * validate that follows.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			if ((recordSet = SysOwnerPersonnelSelectDialog.select(VehicleWorkCardFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					"EM", null, false, true)) != null) {
				selectedSpcgRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(selectedSpcgRecord.getField("PRSNL_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks VEH_NUM for the card's unit. Clearing it needs no linked columns nulled, because the
	 * card keeps only the number.
	 */
	private class MasterDataSetVehNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * A vehicle must exist for the unit and be idle and usable. Unlike the other lookups, no
		 * extra columns are filled from it.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
			} else {
				// A vehicle picked in the dialog was already filtered on being idle and usable, so
				// it skips the server check here.
				if (selectedVehicleRecord == null || !selectedVehicleRecord.getField("VEH_NUM").getString().equals(oldValue.getString())) {
					// A stub is created for each typed vehicle number. The key passed to get is
					// the pair of unit id and vehicle number.
					Vehicle vehicleStub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Vehicle.class);
					VariantHolder<RecordSet> resultSetHolder = new VariantHolder<RecordSet>();
					resultSetHolder.value = new TransientRecordSet();
					VariantHolder<String> messageHolder = new VariantHolder<String>();
					try {
						if (!vehicleStub.get(new Object[] { dataSet.getBigDecimal("UNIT_ID"), oldValue.getString() }, (VariantHolder) resultSetHolder,
								messageHolder)) {
							throw new Exception(messageHolder.value);
						} else {
							selectedVehicleRecord = resultSetHolder.value.getRecord(0);
							// A value of exactly "F" counts as not idle. Any other value passes.
							if (selectedVehicleRecord.getField("IDLE").getString().equals("F")) {
								throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_VEHICLE_NOT_IDLE"),
										oldValue.getString()));
							}
							// The idle check runs before the usable check, so a vehicle that fails
							// both reports the not idle message.
							if (selectedVehicleRecord.getField("USABLE").getString().equals("F")) {
								throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_VEHICLE_NOT_USABLE"),
										oldValue.getString()));
							}
						}
					} catch (Exception e) {
						// The cached record is cleared on failure too, so a failed vehicle is
						// never accepted by a later check.
						selectedVehicleRecord = null;
						throw new DataAwareException(1004, e.getMessage(), column, VehicleWorkCardFrame.this.vehNumField);
					}
				}
				// Cleared after success, so the next value is looked up on the server unless it is
				// picked again.
				selectedVehicleRecord = null;
			}
		}
	}

	private class MasterDataSetVehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The shared filter tree is rebuilt for each pick to limit the dialog to idle, usable
			// vehicles of the card's unit.
			VehicleFrame vehicleFrame = new VehicleFrame();
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));
			// Conditions joined by AND: A.UNIT_ID equals the card's unit, and both IDLE and USABLE
			// equal "T". These are the same states the validate checks when a number is typed.
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode("A.UNIT_ID", 1, "=");
			conditionLeafNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("IDLE", 22, "=");
			conditionLeafNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("USABLE", 22, "=");
			conditionLeafNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			RecordSet recordSet = null;
			// A non-null result returns the first chosen vehicle number, and its record is cached
			// for the validate.
			if ((recordSet = vehicleFrame.select(VehicleWorkCardFrame.this, filterTree, false)) != null) {
				Variant newValue = new Variant(Variant.STRING);
				selectedVehicleRecord = recordSet.getRecord(0);
				newValue.setString(selectedVehicleRecord.getField("VEH_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks a delivery note number on a line. The checks run in order: the note must exist for
	 * the card's unit, must not have VEH_REQD "F", and must match the card's warehouse when the
	 * card has one.
	 */
	private class DetailDataSetGdnNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * A delivery note must need a vehicle and, when the card has a warehouse, come from that
		 * warehouse. Its header values are copied into the line.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
			} else {
				if (selectedGdnRecord == null
						|| !selectedGdnRecord.getField("GDN_NUM").getString().equals(oldValue.getString())) {
					GoodsDeliveryNote gdnStub = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(GoodsDeliveryNote.class);
					VariantHolder<RecordSet[]> entityHolder = new VariantHolder<RecordSet[]>();
					// Four entity slots are passed, and only the first is pre-created.
					TransientRecordSet[] entitySets = new TransientRecordSet[4];
					entitySets[0] = new TransientRecordSet();
					entityHolder.value = entitySets;
					VariantHolder<String> messageHolder = new VariantHolder<String>();
					try {
						// The note is looked up under the master card's UNIT_ID.
						BigDecimal ownerId = masterDataSet.getBigDecimal("UNIT_ID");
						if (!gdnStub.get(new Object[] { ownerId, oldValue.getString() }, (VariantHolder) entityHolder, messageHolder)) {
							throw new Exception(messageHolder.value);
						} else {
							// The header record is the first record of the first entity set.
							selectedGdnRecord = entityHolder.value[0].getRecord(0);
							if (selectedGdnRecord.getField("VEH_REQD").getString().equals("F")) {
								throw new Exception(MessageFormat
										.format(resourceBundle.getString("MSG_GDN_NOT_NEED_VEH_REQD"), oldValue.getString()));
							}
							String warehNum = masterDataSet.getString("WAREH_NUM");
							// Worked example: on a card with warehouse W1, a note from W1 passes
							// and a note from W2 is rejected. On a card with no warehouse, either
							// one passes.
							if (warehNum.length() > 0
									&& !selectedGdnRecord.getField("WAREH_NUM").getString().equals(warehNum)) {
								throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_GDN_WAREH_NOT_EQUAL_WITH_CURRENT_WAREH"), oldValue.getString()));
							}
						}
					} catch (Exception e) {
						// The cache is cleared on failure, so the rejected note cannot be reused
						// by a later check.
						selectedGdnRecord = null;
						throw new DataAwareException(1004, e.getMessage(), column, detailTable);
					}
				}
				// The delivery note date is converted to a SQL date for the date column.
				dataSet.setDate("DOC_DATE",
						new Date((selectedGdnRecord.getField("DOC_DATE").getDate()).getTime()));
				// Every header value is copied into the line, so the read-only columns always
				// describe the chosen note.
				dataSet.setBigDecimal("WAREH_ID", (selectedGdnRecord.getField("WAREH_ID").getNumber()));
				dataSet.setString("WAREH_NUM", selectedGdnRecord.getField("WAREH_NUM").getString());
				dataSet.setString("WAREH_NAME", selectedGdnRecord.getField("WAREH_NAME").getString());
				dataSet.setBigDecimal("RCV_UNIT_ID",
						(selectedGdnRecord.getField("RCV_UNIT_ID").getNumber()));
				dataSet.setString("RCV_UNIT_CODE", selectedGdnRecord.getField("RCV_UNIT_CODE").getString());
				dataSet.setString("RCV_UNIT_NAME", selectedGdnRecord.getField("RCV_UNIT_NAME").getString());
				dataSet.setBigDecimal("RCV_WAREH_ID",
						(selectedGdnRecord.getField("RCV_WAREH_ID").getNumber()));
				dataSet.setString("RCV_WAREH_CODE", selectedGdnRecord.getField("RCV_WAREH_CODE").getString());
				dataSet.setString("RCV_WAREH_NAME", selectedGdnRecord.getField("RCV_WAREH_NAME").getString());
				dataSet.setBigDecimal("TTL_QTY", selectedGdnRecord.getField("TTL_QTY").getNumber());
				dataSet.setBigDecimal("TTL_BOX", selectedGdnRecord.getField("TTL_BOX").getNumber());
				dataSet.setString("REMARKS", selectedGdnRecord.getField("REMARKS").getString());
				selectedGdnRecord = null;
			}
		}
	}

	private class DetailDataSetGdnNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Builds a delivery note picker limited to the card's unit and to notes with VEH_REQD
			// "T". The remaining conditions are added below.
			GoodsDeliveryNoteFrame gdnFrame = new GoodsDeliveryNoteFrame();
			filterTree.clear();
			filterTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode("UNIT_ID", 1, "=");
			conditionLeafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("VEH_REQD", 22, "=");
			conditionLeafNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			// The picker lists only delivery notes not yet linked to a card, as shown by the empty
			// work card number.
			conditionLeafNode = new ConditionLeafNode("VWC_NUM", 22, "ISN");
			filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			String warehNum = masterDataSet.getString("WAREH_NUM");
			// An empty warehouse on the card lifts the warehouse limit.
			if (warehNum.length() > 0) {
				conditionLeafNode = new ConditionLeafNode("WAREH_NUM", 22, "=");
				conditionLeafNode.setString(warehNum);
				filterTree.addChildLast(filterTree.getRoot(), conditionLeafNode);
			}
			RecordSet recordSet = null;
			// A cancelled picker returns null and leaves the line unchanged. A choice returns its
			// GDN_NUM and caches the record for the validate.
			if ((recordSet = gdnFrame.select(VehicleWorkCardFrame.this, filterTree, false)) != null) {
				Variant newValue = new Variant(Variant.STRING);
				selectedGdnRecord = recordSet.getRecord(0);
				newValue.setString(selectedGdnRecord.getField("GDN_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * A new card takes UNIT_ID, UNIT_CODE and UNIT_NAME from the session's owner environment.
		 * UNIT_ID then scopes every lookup and picker on the card.
		 */
		public void inserted(DataSet dataSet) {
			// A new card gets the current owner unit from the session.
			dataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	private class GdnNumMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// getRowCount guards against an empty grid with no current line. The key uses the
			// owner id from the session, not the card's UNIT_ID.
			if (e.getClickCount() >= 2) {
				// Opening on double click needs a current line with a non-blank number. The owner
				// from the session is used as the key.
				if (detailDataSet.getRowCount() > 0 && detailDataSet.getString("GDN_NUM").trim().length() > 0) {
					DocHelper.showByKey(VehicleWorkCardFrame.this, "GDN", new Object[] {
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							detailDataSet.getString("GDN_NUM") });
				}
			}
		}
	}
	
	private class BoxAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The panel is shown exactly while the check box is ticked. Scanned input still adds
			// rows only when the box table is editable.
			boxInputPanel.setVisible(assistInputCheckBox.isSelected());
		}
	}

	private class BoxNewAction extends AbstractAction {
		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			// Icons are loaded only outside design time. The tooltip is set in every case.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// insertRow(false) inserts the new row after the current row, not before it.
				boxDataSet.insertRow(false);
			} catch (com.borland.dx.dataset.DataSetException dataSetException) {
				// When DataSetException listeners are registered, the error is dispatched to them
				// with boxTable as its source; otherwise it is rethrown to the caller.
				if (com.borland.dx.dataset.DataSetException.getExceptionListeners() != null) {
					com.borland.dx.dataset.DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(boxDataSet, boxTable, dataSetException));
				} else {
					throw dataSetException;
				}
			}
		}
	}

	private class BoxDeleteAction extends AbstractAction {
		BoxDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Internal ids are collected first, because deleting by visible position would shift
			// the remaining rows.
			if (VehicleWorkCardFrame.this.boxTable.getSelectedRowCount() > 1) {
				int[] rows = VehicleWorkCardFrame.this.boxTable.getSelectedRows();
				long[] internalRows = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					boxDataSet.goToRow(rows[i]);
					internalRows[i] = boxDataSet.getInternalRow();
				}
				for (long r : internalRows) {
					boxDataSet.goToInternalRow(r);
					boxDataSet.deleteRow();
				}
			} else {
				// With one or no row selected, the current row is deleted.
				boxDataSet.deleteRow();
			}
		}
	}

	private class BoxClearAction extends AbstractAction {
		BoxClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every box line of the current card in one call.
			boxDataSet.deleteAllRows();
		}
	}

	private class BoxImportFromDcAction extends AbstractAction {
		BoxImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/import.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Posting first keeps a pending manual edit from being mixed into the rows the import
			// edits.
			if (boxDataSet.isEditing()) {
				boxDataSet.post();
			}
			// Shared state between the dialog and the import thread. It starts at 0, meaning keep
			// going. The thread reads 2 as retry, 3 as skip, and any other nonzero value as stop.
			final ObjectHolder progressHolder = new ObjectHolder();
			progressHolder.object = 0;
			ProcessingDialog dialog = new ProcessingDialog();
			final ProcessingDialog dialogRef = dialog;
			Thread progressThread = new Thread(new Runnable() {
				public void run() {
					String message = null;
					String inputFileName = null;
					try {
						// The device uploads its data and returns the name of a local file. That
						// file is then parsed with the named format resource.
						inputFileName = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
						InputStream formatStream = ResourceLocater.loadStream(dataCollectorFormat + ".format");
						FormattedData formattedData = new FormattedData(formatStream);
						formatStream.close();
						FileInputStream dataStream = new FileInputStream(inputFileName);
						formattedData.load(dataStream);
						dataStream.close();
						RecordSet data = formattedData.getData();
						// A one-column row used only as a locate key, so a search matches on
						// BOX_CODE alone.
						final DataRow row = new DataRow(VehicleWorkCardFrame.this.boxDataSet, "BOX_CODE");
						int i = 0;
						// The loop runs while the shared state is 0. The dialog changes the state
						// to stop the import or to answer an error. The answer codes are read
						// further down.
						while (i < data.recordCount() && (Integer) progressHolder.object == 0) {
							// successHolder records whether this record was applied, so the worker
							// thread can decide what to do after invokeAndWait returns.
							final ObjectHolder successHolder = new ObjectHolder();
							successHolder.object = true;
							final Record record = data.getRecord(i);
							// This block runs on the event thread and waits for it. The data set
							// is touched only from that thread, while the import loop itself runs
							// on the worker thread.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String boxCode = record.getField("BOX_CODE").getString();
										java.math.BigDecimal box = record.getField("BOX").getNumber();
										row.setString("BOX_CODE", boxCode);
										// When a box code is already present, its BOX quantity is
										// increased by the imported amount instead of adding a
										// duplicate row. For example, 5 already held plus 3
										// imported gives 8.
										if (boxDataSet.locate(row, Locate.FIRST)) {
											boxDataSet.editRow();
											boxDataSet.setBigDecimal("BOX", boxDataSet.getBigDecimal("BOX").add(
													box));
										} else {
											// A new code is posted at once. Setting BOX_CODE runs
											// the box lookup, and a rejected code lands in the
											// catch below.
											boxDataSet.insertRow(false);
											boxDataSet.setString("BOX_CODE", boxCode);
											boxDataSet.setBigDecimal("BOX", box);
											boxDataSet.post();
										}
									} catch (Exception e) {
										// This drops the half-edited row so the data set is not
										// left in edit mode before the user decides to retry, skip
										// or stop.
										boxDataSet.cancel();
										dialogRef.request(e.getMessage());
										successHolder.object = false;
									}
								}
							});
							// A successful record advances to the next one with no question to the
							// user.
							if ((Boolean) successHolder.object) {
								i++;
								continue;
							}
							// After a failed record, the worker thread blocks here until the
							// dialog posts a nonzero answer. An interrupt ends the wait early, and
							// the import then stops because the state is still 0.
							synchronized (progressHolder) {
								while ((Integer) progressHolder.object == 0) {
									try {
										progressHolder.wait();
									} catch (InterruptedException ie) {
										break;
									}
								}
							}
							// 2 retries the current record, 3 skips it, anything else stops the import
							if ((Integer) progressHolder.object == 2) {
								progressHolder.object = 0;
								continue;
							}
							if ((Integer) progressHolder.object != 3) {
								// Any answer other than retry or skip is turned into 4, so the
								// outer loop condition ends the import.
								progressHolder.object = 4;
								break;
							}
							// Skip puts the state back to 0 and moves on. For example, skipping
							// record 5 continues with record 6.
							progressHolder.object = 0;
							i++;
						}
					} catch (Exception ee) {
						// An interrupt is treated as a cancel, so no error message is shown for
						// it. Any other failure is reported after the dialog closes.
						if (!(ee instanceof InterruptedException)) {
							message = ExceptionFormat.format(ee);
						}
					}
					// Closing the dialog waits on the event thread, so the dialog is gone before
					// any error message appears.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialogRef.close();
								// Going back to the current row refreshes the bound table once the
								// bulk changes are done.
								boxDataSet.goToRow(boxDataSet.getRow());
							}
						});
					} catch (Exception ie) {
					}
					// The error dialog is queued with invokeLater, so it shows after the close
					// above has completed.
					if (message != null) {
						final String messageRef = message;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(VehicleWorkCardFrame.this, messageRef,
										VehicleWorkCardFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
			// The thread is not started in this method. It is handed to the dialog together with
			// the shared state holder and the loading message.
			dialog.start(VehicleWorkCardFrame.this, progressHolder,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), progressThread);
		}
	}

	private class DtlPrintAction extends AbstractAction {
		/**
		 * Set in prepared only when a GDN list report file was found. While it is null, the action
		 * does nothing.
		 */
		private ActionListener printListener = null;

		DtlPrintAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/print.png")));
			}
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (this.printListener != null) {
				this.printListener.actionPerformed(e);
			}
		}
	}

	private class BoxTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A box opens only for a single selected row with a code. In single-task mode it opens
			// from this frame, otherwise from the work area.
			if (e.getClickCount() >= 2 && boxTable.getSelectedRowCount() == 1 && !boxDataSet.isNull("BOX_CODE")) {
				DocHelper.showByKey(Workbench.singleTask ? VehicleWorkCardFrame.this : Workbench.workArea, "BOX",
						boxDataSet.getString("BOX_CODE"));
			}
		}
	}
	
	private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * A box code must exist and be effective. Its attributes are copied into hidden columns,
		 * and an empty code clears them.
		 */
		public void validate(DataSet dataSet, Column column, Variant oldValue) throws Exception {
			// An empty code nulls all six attribute columns and drops any cached box record.
			if (oldValue.getString().length() == 0) {
				oldValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("EGN_STR");
				selectedBoxRecord = null;
			} else {
				try {
					// The lookup is keyed by the box code alone, not by the card's unit.
					Box stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(Box.class);
					VariantHolder<RecordSet[]> entityHolder = new VariantHolder<RecordSet[]>();
					// The box entity uses three slots, and the first two are pre-created for the
					// server to fill.
					TransientRecordSet[] entitySets = new TransientRecordSet[3];
					entitySets[0] = new TransientRecordSet();
					entitySets[1] = new TransientRecordSet();
					entityHolder.value = entitySets;
					VariantHolder<String> messageHolder = new VariantHolder<String>();
					if (!stub.get(oldValue.getString(), (VariantHolder) entityHolder, messageHolder)) {
						throw new RemoteException(messageHolder.value);
					}
					// The box header is the first record of the first entity set.
					selectedBoxRecord = entityHolder.value[0].getRecord(0);
					// EFFECTIVE is read through toString and passed to BoolStr.getBoolean. A box
					// that is not effective is rejected with MSG_OBJECT_IS_NOT_VALID.
					if (!BoolStr.getBoolean(selectedBoxRecord.getField("EFFECTIVE").toString())) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("BOX"), oldValue.getString()));
					}
					// These columns are filled only after the effectiveness check passes.
					dataSet.setString("BXI_ENABLED", selectedBoxRecord.getField("BXI_ENABLED").getString());
					dataSet.setBigDecimal("PROD_CLS_ID", selectedBoxRecord.getField("PROD_CLS_ID")
							.getNumber());
					dataSet.setBigDecimal("COLOR_ID", selectedBoxRecord.getField("COLOR_ID").getNumber());
					dataSet.setString("EDITION", selectedBoxRecord.getField("EDITION").getString());
					// A null SAT_ID leaves the column as it was instead of writing null.
					if (!selectedBoxRecord.getField("SAT_ID").isNull()) {
						dataSet.setBigDecimal("SAT_ID", selectedBoxRecord.getField("SAT_ID").getNumber());
					}
					dataSet.setString("EGN_STR", selectedBoxRecord.getField("EGN_STR").getString());
				} finally {
					// The looked-up box record is kept only for boxes whose BXI_ENABLED flag is
					// true. A failed lookup also clears it, because the flag is then unset.
					if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
						selectedBoxRecord = null;
					}
				}
			}
		}
	}
}
