package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BoxUpFrame extends FunctionFrame {
	protected TdDataSet detailTdDataSet;
	protected StorageDataSet booleanDataSet;
	protected StorageDataSet progressDataSet;
	protected StorageDataSet docTypeDataSet;
	protected StorageDataSet boxRsnDataSet;
	protected StorageDataSet boxKindDataSet;
	protected StorageDataSet colorDataSet;
	protected StorageDataSet specDataSet;
	protected StorageDataSet boxStdDataSet;
	protected StorageDataSet masterDataSet;
	protected StorageDataSet detailDataSet;
	protected StorageDataSet optionsDataSet;
	protected StorageDataSet editionDataSet;
	protected ProductInputPanel productInputPanel;
	protected JCheckBox detailSpreadedCheck;
	protected JCheckBox showTaskQtyCheck;
	protected JdbLabel ttlQtyLabel;
	protected JdbLabel ttlValdQtyLabel;
	protected JdbTable detailTable;
	protected JRadioButton regularRadio;
	protected JRadioButton validationRadio;
	protected JCheckBox printSwitchCheck;
	protected JLabel rowCountLabel;
	protected JPanel weightPanel;
	protected JPanel volumePanel;
	protected JCheckBox weightCheck;
	protected JCheckBox volumeCheck;
	protected StorageDataSet uidDataSet;
	protected JdbButton locNumButton;
	protected JdbTextField locNumField;
	protected JdbTextField satNumField;
	protected JdbTextField boxCodeField;
	protected ActionListener billPrintAction = null;

	protected Object lastKey = null;
	protected boolean loading = false;
	protected String boxReason;
	protected String privilegeId;
	protected boolean canDo = false;
	protected String uiDefaultSettings = "";
	protected String defaultMode = "R";
	protected boolean defaultPrint = true;
	protected boolean weightVisible = false;
	protected boolean volumeVisible = false;
	protected String defaultBoxKind;
	protected String defaultRelDocType = null;
	protected boolean boxCodeRequired = false;
	protected boolean productInputLockedAtWrong;
	protected Object openDocKey = null;
	protected boolean boxUpDirectlyAllowed = false;
	protected Record relDocRc = null;
	protected boolean isLoneBoxValid = false;

	protected BoxUpAction boxUpAction = new BoxUpAction();
	protected SaveAction saveAction = new SaveAction();
	protected SuspendAction suspendAction = new SuspendAction();
	protected ResumeAction resumeAction = new ResumeAction();
	protected AdjustAction adjustAction = new AdjustAction();
	protected DeleteAction deleteAction = new DeleteAction();
	protected ResetAction resetAction = new ResetAction();
	protected ShowDetailAction showDetailAction = new ShowDetailAction();
	protected ReprintLastAction reprintLastAction = new ReprintLastAction();
	protected DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
	protected DetailClearAction detailClearAction = new DetailClearAction();
	protected UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
	protected UIDClearAction uidClearAction = new UIDClearAction();

	/**
	 * The returned array is positional, and prepared() relies on each index. In particular, 11 is
	 * the related note (null if none) and 12 is the box standards.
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
		defaultBoxKind = SysParameterHelper.getValue("BOX_NOTE_DEFAULT_BOX_KIND");
		boxCodeRequired = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_CODE_REQUIRED"));
		defaultPrint = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_UP_DEFAULT_PRINT_SWITCH"));
		boxUpDirectlyAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_UP_DIRECTLY_ALLOWED"));
		uiDefaultSettings = SysParameterHelper.getValue("UI_BOX_UP");
		// UI defaults come as "KEY=VALUE;KEY=VALUE;..."
		if (uiDefaultSettings.trim().length() > 0) {
			String[] settings;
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
		// The parameter must look like "a:b", exactly two parts. Anything else leaves
		// billPrintAction null, so no box-note print action is built.
		String[] ss = SysParameterHelper.getValue("BOX_UP_BOX_NOTE_REPORT_ACTION").split(":");
		if (ss.length == 2) {
			billPrintAction = Report.buildReportAction(null, ss[0], new String[] { ss[1] }, new Report.Builder() {
				public void build(String reportName, VariantHolder<HashMap<String, Object>> parameters,
						VariantHolder<Object> dataSource) {
					VariantHolder errorMsg = new VariantHolder();
					// The print is registered before the report is built. If registration fails,
					// the report is aborted with a RuntimeException that carries the returned
					// message.
					if (!DocPrintHelper.register("BXN", BoxUpFrame.this.masterDataSet.getBigDecimal("UNIT_ID"),
							BoxUpFrame.this.masterDataSet.getString("BXN_NUM"), errorMsg)) {
						throw new RuntimeException((String) errorMsg.value);
					}
					parameters.value = Report.buildParametersFromRow(BoxUpFrame.this.masterDataSet, null);
					dataSource.value = BoxUpFrame.this.detailDataSet;
				}
			}, null);
		}
		productInputPanel.setAccumulative(true);
		productInputLockedAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BOX" }, null));
		// The box-up formula is consulted only when the general product-input formula already
		// yields true. Its key is the box reason plus "R" or "V", taken from whichever radio
		// button is selected at this moment.
		if (productInputLockedAtWrong) {
			productInputLockedAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
					SysParameterHelper.getValue("BOX_UP_LOCK_AT_WRONG_FORMULA")).get(
					new String[] { boxReason, regularRadio.isSelected() ? "R" : "V" }, null));
		}
		// Load the related delivery or receipt note the frame was opened with
		if (openDocKey != null) {
			// openDocKey is read as an Object[] of {document type, document number}. Any type
			// other than GDN or GRN loads nothing and leaves os[11] null.
			String docType = (String) ((Object[]) openDocKey)[0];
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
					found = ((GoodsDeliveryNote) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsDeliveryNote.class)).get(new Object[] { ownerId, docNum }, holder, errorMsg);
				} else {
					found = ((GoodsReceiptNote) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(GoodsReceiptNote.class)).get(new Object[] { ownerId, docNum }, holder, errorMsg);
				}
				if (!found) {
					throw new Exception((String) errorMsg.value);
				}
				// Only the first record set, filled in at index 0, is kept. prepared() reads its
				// first record.
				os[11] = ((RecordSet[]) holder.value)[0];
			}
		}
		VariantHolder holder = new VariantHolder();
		VariantHolder boxStdHolder = new VariantHolder();
		boxStdHolder.value = new TransientRecordSet();
		if (!((BoxStandard) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxStandard.class))
				.list(null, boxStdHolder, holder)) {
			throw new Exception((String) holder.value);
		}
		os[12] = boxStdHolder.value;
		return os;
	}

	protected void prepared(Object o) throws Exception {
		Object[] os = (Object[]) o;
		// Keep only the document types that fit the box reason
		RecordSet docTypes = (RecordSet) ((RecordSet) os[4]).clone();
		// Rows are walked from last to first so that deleting row i does not shift the indexes
		// still to be visited.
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
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			// doClick is used rather than setSelected so that the check box's action handlers run
			// as if the user had clicked it.
			detailSpreadedCheck.doClick();
		}
		// Both panels start hidden whatever weightVisible and volumeVisible say. Those values set
		// only the check boxes.
		weightPanel.setVisible(false);
		volumePanel.setVisible(false);
		weightCheck.setSelected(weightVisible);
		volumeCheck.setSelected(volumeVisible);
		printSwitchCheck.setSelected(defaultPrint);
		showTaskQtyCheck.setSelected(true);
		// The warehouse and related document number in the options are filled from the first
		// record of the related note.
		if (os[11] != null) {
			relDocRc = ((RecordSet) os[11]).getRecord(0);
			optionsDataSet.setString("WAREH_NUM", relDocRc.getField("WAREH_NUM").getString());
			optionsDataSet.setString("REL_DOC_NUM", relDocRc.getField("STB_NUM").getString());
		}
		// Any mode other than "V" (case-insensitive), including an unrecognised one, falls back to
		// regular mode.
		if (defaultMode.equalsIgnoreCase("V")) {
			validationRadio.setSelected(true);
		} else {
			regularRadio.setSelected(true);
		}
		productInputPanel.setFreezeAtWrong(productInputLockedAtWrong);
		// reset() runs last so the first showStatus sees the mode, options and check boxes set
		// above.
		reset();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		canDo = SysUserPaHelper.validate(null, privilegeId, Global.UNKNOWN_ID, holder);
	}

	protected void showStatus() {
		boolean uidEnabled = BoolStr.getBoolean(optionsDataSet.getString("UID_ENABLED"));
		boolean locAdopted = BoolStr.getBoolean(optionsDataSet.getString("LOC_ADOPTED"));
		// satBoxKind is 1 only for box kinds AA and BA. It then enables the sat number field, but
		// only while there are no detail rows.
		int satBoxKind = !optionsDataSet.getString("BOX_KIND").equals("AA")
				&& !optionsDataSet.getString("BOX_KIND").equals("BA") ? 0 : 1;
		boolean modified = isModified();
		// Boxing up is also allowed with nothing changed, if the loaded master's PROGRESS is "PG".
		boxUpAction.setEnabled(modified || !masterDataSet.isEmpty() && masterDataSet.getString("PROGRESS").equals("PG"));
		saveAction.setEnabled(modified && !validationRadio.isSelected());
		suspendAction.setEnabled(modified && !validationRadio.isSelected());
		resumeAction.setEnabled(!modified && !validationRadio.isSelected());
		adjustAction.setEnabled(!modified && !validationRadio.isSelected());
		// Deleting requires a saved note, that is, a non-empty BXN_NUM, and regular mode.
		deleteAction.setEnabled(masterDataSet.getString("BXN_NUM").length() > 0 && !validationRadio.isSelected());
		resetAction.setEnabled(modified);
		// The detail actions and the UID actions are mutually exclusive: UID_ENABLED picks which
		// list is edited. A new row still being edited counts as content.
		detailDeleteAction.setEnabled(!uidEnabled && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow()));
		detailClearAction.setEnabled(detailDeleteAction.isEnabled());
		uidDeleteAction.setEnabled(uidEnabled && (!uidDataSet.isEmpty() || uidDataSet.isEditingNewRow()));
		uidClearAction.setEnabled(uidDeleteAction.isEnabled());
		reprintLastAction.setEnabled(lastKey != null);
		showDetailAction.setEnabled(optionsDataSet.getString("REL_DOC_NUM").length() > 0);
		// The box code can be typed only while nothing is modified, and only when it is required
		// or in validation mode.
		boxCodeField.setEditable(!modified && (boxCodeRequired || validationRadio.isSelected()));
		regularRadio.setEnabled(!modified);
		validationRadio.setEnabled(!modified);
		locNumField.setEnabled(locAdopted && boxReason.equals("L"));
		locNumButton.setEnabled(locAdopted && boxReason.equals("L"));
		satNumField.setEnabled(satBoxKind != 0 && detailDataSet.isEmpty());
		if (validationRadio.isSelected()) {
			// intValue drops any fraction, so a total of 12.7 shows as 12. Validation mode shows
			// the master total; regular mode shows the detail total.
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

	protected void reset() {
		// The loading flag stays set while the data sets are emptied. It is cleared in finally, so
		// an exception here cannot leave it stuck at true.
		loading = true;
		try {
			masterDataSet.empty();
			masterDataSet.mergeChanges(false);
			// The master is left with one fresh, unposted row rather than no rows. Later code
			// reads master fields such as BXN_NUM and TTL_QTY from this row.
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
		// The box code is cleared outside the loading block, so this change behaves as an ordinary
		// edit.
		optionsDataSet.setAssignedNull("BOX_CODE");
		isLoneBoxValid = false;
		showStatus();
		if (regularRadio.isSelected()) {
			productInputPanel.requestFocusInWindow();
		} else {
			boxCodeField.requestFocusInWindow();
		}
	}

	/**
	 * The frame counts as unmodified when neither the detail nor the UID data set has pending
	 * changes, and either the master is empty or the options row is not being edited.
	 */
	protected boolean isModified() {
		if (!detailDataSet.changesPending() && !uidDataSet.changesPending()
				&& (masterDataSet.isEmpty() || !optionsDataSet.isEditing())) {
			return false;
		}
		return true;
	}
}
