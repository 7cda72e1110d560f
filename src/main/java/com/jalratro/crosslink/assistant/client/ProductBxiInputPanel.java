package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.intf.PssInfo;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.intf.MonitoredWarehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.intf.ProductColor;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * 货品变箱输入面板控件
 */
public class ProductBxiInputPanel extends JPanel {

	/**
	 * Builds the components first, because every later step uses fields that initComponents
	 * creates. It then adjusts the editors, configures the expanded grid and reads system
	 * parameters for the edition list, beep, default card, accumulate/overwrite defaults, hot keys
	 * and quantity column UI. It finishes by binding the grid to bxiDataSet and applying the
	 * checkbox states.
	 */
	public ProductBxiInputPanel() {

		setBounds(0, 0, 1600, 400);

		/** 初始化界面 */
		try {

			// A failure while building the components is only printed and construction carries on
			// with whatever fields were created.
			initComponents();
		} catch (Exception e) {

			e.printStackTrace();
		}

		// The unit scope starts empty with the shared static format; addCompany, addWarehouses or
		// setUnitScope fill it, and refreshUnitScope pushes it into the unit combo.
		unitScope = new RecordSet(unitScopeFormat);

		// Both single-line code fields get documents that turn typed text to upper case, so codes
		// are entered in one case regardless of how they are typed.
		singleLineProdClsCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		singleLineBxiCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		((JTextComponent) colorCombo.getEditor().getEditorComponent())
				.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		((JTextField) colorCombo.getEditor().getEditorComponent())
				.setColumns(3);
		((JTextComponent) editionCombo.getEditor().getEditorComponent())
				.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		((JTextField) editionCombo.getEditor().getEditorComponent())
				.setColumns(1);
		((JTextComponent) satNumCombo.getEditor().getEditorComponent())
				.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		((JTextField) satNumCombo.getEditor().getEditorComponent())
				.setColumns(1);

		// The matrix code field gets an upper-casing document before the listener is attached, so
		// the listener watches the document actually in use.
		matrixProdClsCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		// Any change to the matrix class code drops the loaded class and grid, so the grid can
		// never show a class other than the one in the field; the focus-lost handler rebuilds it
		// from the new text.
		matrixProdClsCodeField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				clearData();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				clearData();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				clearData();
			}
		});

		// Rows of the expanded grid are keyed by color, edition, EGN_STR and spec, and the names
		// after each '=' travel with that key. SPEC_ID, set as the expanded key below, is the key
		// whose values become the per-spec QTY$0, QTY$1, ... columns filled by
		// applyEigenQuantities.
		expandedDataSet.setKeyColumns(new String[] {
				"COLOR_ID=COLOR_CODE;COLOR_NAME",
				"EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_ID=SPEC_NUM;SPEC_NAME",
				"*=COPIES;BOX;BOX_QTY;OLD_COPIES;OLD_BOX;STK_ON_HAND;QTY_EXPD;QTY_IN_TRAN;QTY_BKD;QTY_CMTD;QTY_ACBL" });
		// The QTY value spec gets a '#' prefix only while bxiDetailVisible is true;
		// setBxiDetailVisible rebuilds the same string when the flag changes later.
		expandedDataSet
				.setValueColumns(new String[] { "QTY="
						+ (bxiDetailVisible ? "#" : "") + "S" });
		expandedDataSet.setEnabledValueColumns(new String[] { "QTY" });
		expandedDataSet.setExpandedKeyName("SPEC_ID");
		try {

			// BOX_QTY is a calculated column: BOX times the row's QTY$SUM, or null when BOX is
			// null. For example BOX 3 with QTY$SUM 12 gives 36.
			expandedDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				@Override
				public void calcFields(ReadRow source, DataRow target,
						boolean outerLockHeld) {
					if (source.isNull("BOX")) {

						target.setAssignedNull("BOX_QTY");
					} else {

						target.setBigDecimal("BOX_QTY",
								source.getBigDecimal("BOX").multiply(target
										.getBigDecimal("QTY$SUM")));
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}

		// An editable combo delivers keystrokes to its editor text field, not to the combo, so the
		// Enter-navigation listeners added to the combos in initComponents are copied onto the
		// editors to make them fire.
		for (KeyListener l : colorCombo.getKeyListeners()) {

			colorCombo.getEditor().getEditorComponent().addKeyListener(l);
		}
		for (KeyListener l : editionCombo.getKeyListeners()) {

			editionCombo.getEditor().getEditorComponent().addKeyListener(l);
		}
		for (KeyListener l : satNumCombo.getKeyListeners()) {

			satNumCombo.getEditor().getEditorComponent().addKeyListener(l);
		}
		// The spinner's Enter-to-submit listener is likewise copied onto its text field, but only
		// when the editor is a NumberEditor that exposes one.
		if (boxSpinner.getEditor() instanceof JSpinner.NumberEditor) {

			for (KeyListener l : boxSpinner.getKeyListeners()) {

				((JSpinner.NumberEditor) boxSpinner.getEditor()).getTextField()
						.addKeyListener(l);
			}
		}

		/** 读取系统参数(编码类型, 设置默认编码标识, 热键, UI配置信息, 哨声标识) */
		boolean singleLineModeBxiCodeMode = false;
		// These defaults stay in force in a GUI designer, where no system parameters are read:
		// element card, accumulate on, overwrite off.
		boolean accumulative = true;
		boolean overwrite = false;
		if (!Beans.isDesignTime()) {

			// The single-line edition combo lists the CODE of every EDITION system code, and its
			// editor accepts other typed text as well.
			RecordSet rs = SysCodeHelper.getRecordSet("EDITION");
			for (int i = 0; i < rs.recordCount(); i++) {

				editionCombo.addItem(rs.getRecord(i).getField("CODE")
						.getString());
			}
			beepEnabled = BoolStr.getBoolean(SysParameterHelper
					.getValue("INPUT_BEEP_ENABLED"));
			singleLineModeBxiCodeMode = BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_BXI_INPUT_DEFAULT_BXI_CODE_MODE"));
			accumulative = BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_BXI_INPUT_DEFAULT_ACCUMULATIVE"));
			overwrite = BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_BXI_INPUT_DEFAULT_OVERWRITE"));

			// The parameter holds semicolon-separated NAME=KEY pairs split at the first '='. Empty
			// pairs, pairs without '=' and pairs ending in '=' are dropped; for example
			// "OP=F3;SB=" keeps only OP mapped to F3.
			String hotKeyList = SysParameterHelper
					.getValue("PRODUCT_BXI_INPUT_HOT_KEYS");
			HashMap<String, String> hotKeyMap = new HashMap<String, String>();
			if (hotKeyList != null) {

				for (String hotKeyPair : hotKeyList.split(";")) {

					if (hotKeyPair.length() != 0 && hotKeyPair.indexOf('=') >= 0
							&& hotKeyPair.indexOf('=') != hotKeyPair.length() - 1) {

						int p = hotKeyPair.indexOf('=');
						hotKeyMap.put(hotKeyPair.substring(0, p),
								hotKeyPair.substring(p + 1));
					}
				}
			}
			// The three arrays are parallel: OP opens (floats), SB submits and ES cancels (docks),
			// with F2, F9 and ESC as defaults.
			String[] hotKeyNames = { "OP", "SB", "ES" };
			String[] defaultHotKeys = { "F2", "F9", "ESC" };
			Action[] hotKeyActions = { openAction, submitAction, cancelAction };
			for (int i = 0; i < hotKeyNames.length; i++) {

				String key = hotKeyNames[i];
				String hotKeyValue = hotKeyMap.get(key);
				KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyValue);
				// The default key is used only when nothing is configured for the name. A
				// configured value for which buildKeyStroke returns null leaves that action with
				// no hot key at all.
				if (keyStroke == null) {

					if (hotKeyValue != null) {

						continue;
					}
					hotKeyValue = defaultHotKeys[i];
					if (hotKeyValue == null) {

						continue;
					}
					keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyValue);
				}
				keyStrokeMap.put(key, keyStroke);
				actionMap.put(key, hotKeyActions[i]);
			}
			// The keys are bound on the toolbar for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they
			// work wherever focus is inside the toolbar, including while it floats in its own
			// window.
			InputMap inputMap = toolBar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap actionMap2 = toolBar.getActionMap();
			for (String actionName : actionMap.keySet()) {

				inputMap.put(keyStrokeMap.get(actionName), actionName);
				actionMap2.put(actionName, actionMap.get(actionName));
			}
		}

		// Chooses the starting card of the single-line panel: the single code field, or the
		// separate class/color/edition/SAT fields.
		if (singleLineModeBxiCodeMode) {

			((CardLayout) cardPanel.getLayout()).show(cardPanel,
					singleLineBxiCodePanel.getName());
		} else {

			((CardLayout) cardPanel.getLayout()).show(cardPanel,
					singleLineElementsPanel.getName());
		}

		if (!Beans.isDesignTime()) {

			// UI config is a list of KEY=VALUE items split on ';' and '='; items with fewer than
			// two parts are skipped. In a designer it is empty, which yields no items.
			uiConfig = SysParameterHelper.getValue("UI_PRODUCT_BXI_INPUT");
		} else {

			uiConfig = "";
		}
		String[] uiItems = uiConfig.split(";");
		HashMap<String, String> uiItemMap = new HashMap<String, String>();
		for (String item : uiItems) {

			String[] kv = item.split("=");
			if (kv.length >= 2) {

				uiItemMap.put(kv[0], kv[1]);
			}
		}
		boolean stkOnHandInvisible = false;
		boolean qtyExpdInvisible = false;
		boolean qtyInTranInvisible = false;
		boolean qtyBkdInvisible = false;
		boolean qtyCmtdInvisible = false;
		boolean qtyAcblInvisible = false;
		boolean stkOnHandSelected = false;
		boolean qtyExpdSelected = false;
		boolean qtyInTranSelected = false;
		boolean qtyBkdSelected = false;
		boolean qtyCmtdSelected = false;
		boolean qtyAcblSelected = false;

		// For each quantity column the value "I" (any case) hides its checkbox; otherwise BoolStr
		// decides whether the checkbox starts selected. A missing key leaves it visible and
		// unselected.
		String stkOnHandUiConfig = uiItemMap.get("STK_ON_HAND");
		if (stkOnHandUiConfig != null) {

			stkOnHandInvisible = stkOnHandUiConfig
					.equalsIgnoreCase("I");
			stkOnHandSelected = BoolStr.getBoolean(stkOnHandUiConfig);
		}
		String qtyExpdUiConfig = uiItemMap.get("QTY_EXPD");
		if (qtyExpdUiConfig != null) {

			qtyExpdInvisible = qtyExpdUiConfig
					.equalsIgnoreCase("I");
			qtyExpdSelected = BoolStr.getBoolean(qtyExpdUiConfig);
		}
		String qtyInTranUiConfig = uiItemMap.get("QTY_IN_TRAN");
		if (qtyInTranUiConfig != null) {

			qtyInTranInvisible = qtyInTranUiConfig
					.equalsIgnoreCase("I");
			qtyInTranSelected = BoolStr.getBoolean(qtyInTranUiConfig);
		}
		String qtyBkdUiConfig = uiItemMap.get("QTY_BKD");
		if (qtyBkdUiConfig != null) {

			qtyBkdInvisible = qtyBkdUiConfig
					.equalsIgnoreCase("I");
			qtyBkdSelected = BoolStr.getBoolean(qtyBkdUiConfig);
		}
		String qtyCmtdUiConfig = uiItemMap.get("QTY_CMTD");
		if (qtyCmtdUiConfig != null) {

			qtyCmtdInvisible = qtyCmtdUiConfig
					.equalsIgnoreCase("I");
			qtyCmtdSelected = BoolStr.getBoolean(qtyCmtdUiConfig);
		}
		String qtyAcblUiConfig = uiItemMap.get("QTY_ACBL");
		if (qtyAcblUiConfig != null) {

			qtyAcblInvisible = qtyAcblUiConfig
					.equalsIgnoreCase("I");
			qtyAcblSelected = BoolStr.getBoolean(qtyAcblUiConfig);
		}
		stkOnHandVisibleCheck.setVisible(!stkOnHandInvisible);
		qtyExpdVisibleCheck.setVisible(!qtyExpdInvisible);
		qtyInTranVisibleCheck.setVisible(!qtyInTranInvisible);
		qtyBkdVisibleCheck.setVisible(!qtyBkdInvisible);
		qtyCmtdVisibleCheck.setVisible(!qtyCmtdInvisible);
		qtyAcblVisibleCheck.setVisible(!qtyAcblInvisible);
		stkOnHandVisibleCheck.setSelected(stkOnHandSelected);
		qtyExpdVisibleCheck.setSelected(qtyExpdSelected);
		qtyInTranVisibleCheck.setSelected(qtyInTranSelected);
		qtyBkdVisibleCheck.setSelected(qtyBkdSelected);
		qtyCmtdVisibleCheck.setSelected(qtyCmtdSelected);
		qtyAcblVisibleCheck.setSelected(qtyAcblSelected);

		// The expanded grid reads from bxiDataSet only at run time.
		if (!Beans.isDesignTime()) {

			expandedDataSet.setDataSet(bxiDataSet);
		}
		// Applies the checkbox states to column visibility and rebinds the table once; a null
		// event is fine because the action does not read it.
		itemCheckAction.actionPerformed(null);

		// Selecting the lock fires BoxLockedCheckItemListener, which disables the spinner, so the
		// box count starts fixed at its model value of 1.
		lockedCheck.setSelected(true);
		accumulativeCheck.setSelected(accumulative);
		overwriteCheck.setSelected(overwrite);
	}

	/**
	 * Reshapes a cloned source format into the common output shape. Per-product identifiers are
	 * removed, and the color, SAT, bulk spec, EGN_STR, UNIT_QTY and BOX fields are appended when
	 * absent. Because recordFormat is built once and cached, the source that submits first decides
	 * the remaining fields for all later submissions.
	 */
	private void adjustRecordFormat(RecordFormat rf) {

		if (rf.getField("PROD_ID") != null) {

			rf.removeField(rf.getField("PROD_ID"));
		}
		if (rf.getField("PROD_CODE") != null) {

			rf.removeField(rf.getField("PROD_CODE"));
		}
		if (rf.getField("INNER_BC") != null) {

			rf.removeField(rf.getField("INNER_BC"));
		}
		if (rf.getField("INTL_BC") != null) {

			rf.removeField(rf.getField("INTL_BC"));
		}
		if (rf.getField("COLOR_CODE") == null) {

			rf.appendField(new RecordFieldFormat("COLOR.COLOR_CODE"));
		}
		if (rf.getField("SAT_ID") == null) {

			rf.appendField(new RecordFieldFormat("SAT.SAT_ID"));
		}
		if (rf.getField("SAT_NUM") == null) {

			rf.appendField(new RecordFieldFormat("SAT.SAT_NUM"));
		}
		// The bulk spec fields reuse the SPEC_ID and SPEC_NUM field definitions, renamed so they
		// do not clash with an existing SPEC_ID.
		if (rf.getField("BLK_SPEC_ID") == null) {

			RecordFieldFormat rff = new RecordFieldFormat("SPEC.SPEC_ID");
			rff.setName("BLK_SPEC_ID");
			rf.appendField(rff);
		}
		if (rf.getField("BLK_SPEC_NUM") == null) {

			RecordFieldFormat rff = new RecordFieldFormat("SPEC.SPEC_NUM");
			rff.setName("BLK_SPEC_NUM");
			rf.appendField(rff);
		}
		if (rf.getField("EGN_STR") == null) {

			rf.appendField(new RecordFieldFormat("SAT.EGN_STR"));
		}
		if (rf.getField("UNIT_QTY") == null) {

			rf.appendField(new RecordFieldFormat("SAT.UNIT_QTY"));
		}
		if (rf.getField("BOX") == null) {

			rf.appendField(new RecordFieldFormat("SAT.BOX"));
		}
	}

	/**
	 * Resets lastProdClsId so the next loadBxiRecords call cannot reuse a cached load, empties the
	 * header, detail and grid data sets, and puts a blank edition back into the filter combo,
	 * which the row filter treats as "show every edition".
	 */
	private void clearData() {

		lastProdClsId = null;
		prodClsDataSet.empty();
		bxiDataSet.empty();
		expandedDataSet.empty();
		matrixEditionCombo.getModel().setSelectedItem(new CodeValue("", ""));
	}

	/**
	 * Called when the toolbar is re-parented. Floating switches to the matrix panel, packs the
	 * floating window to fit and centres it on screen, then focuses the class code. Docking
	 * switches back to the single-line panel and focuses the grid only if it still has rows.
	 */
	private void updateFloatingLayout() {

		if (isFloating()) {

			matrixModeCheck.setSelected(true);
			singleLineModeCheck.setSelected(false);
			matrixPanel.setVisible(true);
			inputPanel.setVisible(false);
			Container c = toolBar.getTopLevelAncestor();
			if (c instanceof Window) {

				((Window) c).pack();
				((Window) c).setLocationRelativeTo(null);
			}
			matrixProdClsCodeField.requestFocusInWindow();
		} else {

			matrixPanel.setVisible(false);
			inputPanel.setVisible(true);
			matrixModeCheck.setSelected(false);
			singleLineModeCheck.setSelected(true);
			matrixPanel.setVisible(false);
			inputPanel.setVisible(true);
			if (!bxiDataSet.isEmpty()) {

				bxiTable.requestFocusInWindow();
			}
		}
	}

	/**
	 * Fetches stock quantities for the selected unit and current class into bxiRecordSet. It skips
	 * the remote call when unit and class match the last successful load and that load already
	 * used a filter (or none is needed now). The unit type comes from unitTypes, which
	 * refreshUnitScope filled.
	 */
	private void loadBxiRecords() {

		BigDecimal unitId = null;
		String unitType = null;
		if (unitCombo.getSelectedItem() != null) {

			unitId = (BigDecimal) ((CodeValue) unitCombo.getSelectedItem()).code;
		}
		if (unitId != null) {

			// unitTypes values are two-element arrays of UNIT_TYPE then UNIT_NUM, so element 0 is
			// the type sent to the server.
			unitType = ((String[]) unitTypes.get(unitId))[0];
		}

		BigDecimal prodClsId = prodClsDataSet.getBigDecimal("PROD_CLS_ID");
		// A filter exists when a stock limit is set or any quantity checkbox is selected. The
		// check below compares unit and class in a null-safe way, treating two nulls as equal. For
		// example, a second call for unit 5 and class 10 after a filtered load of the same pair
		// returns at once.
		boolean hasFilter = (stockLimit != null)
				|| stkOnHandVisibleCheck.isSelected()
				|| qtyExpdVisibleCheck.isSelected()
				|| qtyInTranVisibleCheck.isSelected()
				|| qtyBkdVisibleCheck.isSelected()
				|| qtyCmtdVisibleCheck.isSelected()
				|| qtyAcblVisibleCheck.isSelected();

		/** 数据集已加载 */
		if ((lastUnitId != null && lastUnitId.equals(unitId) || lastUnitId == unitId) && (lastProdClsId != null && lastProdClsId.equals(prodClsId) || lastProdClsId == prodClsId) && (lastHasFilter || !hasFilter)) {

			return;
		}

		/** 加载数据 */
		if (unitId != null && hasFilter) {

			// Cleared first so that a failing server call leaves no stale result behind.
			bxiRecordSet = null;

			HashMap<String, Object> unitParam = new HashMap<String, Object>();
			unitParam.put("UNIT_ID", unitId);
			unitParam.put("UNIT_TYPE", unitType);
			unitParam.put("PROD_CLS_ID", prodClsId);
			unitParam.put("STK_ON_HAND", stkOnHandVisibleCheck.isSelected());
			unitParam.put("QTY_EXPD", qtyExpdVisibleCheck.isSelected());
			unitParam.put("QTY_IN_TRAN", qtyInTranVisibleCheck.isSelected());
			unitParam.put("QTY_BKD", qtyBkdVisibleCheck.isSelected());
			unitParam.put("QTY_CMTD", qtyCmtdVisibleCheck.isSelected());
			unitParam.put("QTY_ACBL", qtyAcblVisibleCheck.isSelected());
			unitParam.put("STK_LMT", stockLimit);
			unitParam.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			VariantHolder vhMsg = new VariantHolder();
			VariantHolder vhBxiRecord = new VariantHolder();
			vhBxiRecord.value = new TransientRecordSet();

			// The unit, class, selected quantity kinds, stock limit and bulk flag go to the remote
			// listBxi call, which returns the rows through a holder and signals failure by
			// returning false with a message.
			PssInfo bsi = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(PssInfo.class);
			try {

				if (!bsi.listBxi(unitParam, vhBxiRecord, vhMsg)) {

					throw new Exception((String) vhMsg.value);
				}
			} catch (Exception e) {

				// On failure the message is shown and the last-load markers stay unchanged, so the
				// next call retries.
				JOptionPane.showMessageDialog(getTopLevelAncestor(), e
						.getMessage(), toolBar.getName(), 0);
				return;
			}
			bxiRecordSet = (RecordSet) vhBxiRecord.value;

			// The markers are recorded only after a successful load, and they are what the skip
			// test above compares against.
			lastUnitId = unitId;
			lastProdClsId = prodClsId;
			lastHasFilter = hasFilter;
		} else {

			// Without a unit or a filter there is nothing to fetch, and refreshBxiRows then just
			// blanks the quantity columns.
			bxiRecordSet = null;
		}
	}

	/**
	 * Copies stock quantities into every grid row. Each row's six quantity columns are first
	 * nulled, then filled from the bxiRecordSet record matching its COLOR_ID, EDITION and EGN_STR.
	 * Zero values are left null so the cell shows blank. An empty grid returns before any remote
	 * load, and the cursor ends on the first row.
	 */
	private void refreshBxiRows() {

		if (expandedDataSet.getRowCount() == 0) {

			return;
		}
		loadBxiRecords();
		String[] qtyNames = { "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN",
				"QTY_BKD", "QTY_CMTD", "QTY_ACBL" };
		expandedDataSet.first();
		while (expandedDataSet.inBounds()) {

			for (String qtyName : qtyNames) {

				expandedDataSet.setAssignedNull(qtyName);
			}
			int p = bxiRecordSet == null ? -1 : bxiRecordSet
					.locate(0, new String[] { "COLOR_ID", "EDITION", "EGN_STR" }, new Object[] {
							expandedDataSet.getBigDecimal("COLOR_ID"),
							expandedDataSet.getString("EDITION"),
							expandedDataSet.getString("EGN_STR") }, 0);
			if (p >= 0) {

				Record r = bxiRecordSet.getRecord(p);
				for (String qtyName : qtyNames) {

					BigDecimal qty = r.getField(qtyName).getNumber();
					if (qty.compareTo(BigDecimal.ZERO) != 0) {

						expandedDataSet.setBigDecimal(qtyName, r.getField(qtyName).getNumber());
					}
				}
			}
			expandedDataSet.post();
			expandedDataSet.next();
		}
		expandedDataSet.first();
	}

	/**
	 * The toolbar name doubles as the title of every error dialog this panel shows, so setting the
	 * title also sets that.
	 */
	public void setTitle(String title) {

		toolBar.setName(title);
		if (inputPanel.getBorder() instanceof TitledBorder) {

			((TitledBorder) inputPanel.getBorder()).setTitle(title);
		}
	}

	public boolean isBulkBxiEnabled() {

		return bulkBxiEnabled;
	}

	/**
	 * Besides showing or hiding the bulk spec columns, the flag decides whether loadBxiRecords
	 * asks for bulk rows, whether the matrix adds one bulk row per class record, and whether
	 * single-line submit tries bulk lookups.
	 */
	public void setBulkBxiEnabled(boolean bulkBxiEnabled) {

		this.bulkBxiEnabled = bulkBxiEnabled;
		bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(this.bulkBxiEnabled ? 1 : 0);
		bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(this.bulkBxiEnabled ? 1 : 0);
	}

	/**
	 * Changes how the QTY value column is expanded; the new spec takes effect on the grid's next
	 * rebuild.
	 */
	public void setBxiDetailVisible(boolean bxiDetailVisible) {

		this.bxiDetailVisible = bxiDetailVisible;
		expandedDataSet.setValueColumns(new String[] { "QTY=" + (this.bxiDetailVisible ? "#" : "") + "S" });
	}

	/**
	 * The restriction name and value are passed to every class and product lookup and to the class
	 * selection dialogs, limiting what can be found.
	 */
	public void setExternalRestriction(String external, Object externalValue) {

		this.externalRestrictionName = external;
		this.externalRestrictionValue = externalValue;
	}

	/**
	 * The bound is used only by the class selection dialogs.
	 */
	public void setBound(ConditionTree bound) {

		this.bound = bound;
	}

	/**
	 * Blank or whitespace-only limits become null. A null limit makes the matrix build rows
	 * locally from SAT records and refresh stock afterwards. A set limit with a chosen unit makes
	 * the rows come from the server instead.
	 */
	public void setStockLimit(String stockLimit) {

		if (stockLimit != null) {

			stockLimit = stockLimit.trim();
			if (stockLimit.length() == 0) {

				stockLimit = null;
			}
		}
		this.stockLimit = stockLimit;
	}

	/**
	 * Reads the checkbox of whichever panel is showing, and is false if neither panel is visible;
	 * the item listeners keep both checkboxes in step, so the two normally agree.
	 */
	public boolean isAccumulative() {

		if (inputPanel.isVisible() && accumulativeCheck.isSelected() || matrixPanel.isVisible() && matrixAccumulativeCheck.isSelected()) {

			return true;
		}

		return false;
	}

	/**
	 * Setting both checkboxes also fires their item listeners, which clear the opposite overwrite
	 * option when accumulate becomes true.
	 */
	public void setAccumulative(boolean accumulative) {

		accumulativeCheck.setSelected(accumulative);
		matrixAccumulativeCheck.setSelected(accumulative);
	}

	public void setAccumulativeVisible(boolean visible) {

		accumulativeCheck.setVisible(visible);
		matrixAccumulativeCheck.setVisible(visible);
	}

	/**
	 * Same rule as isAccumulative, applied to the overwrite checkboxes.
	 */
	public boolean isOverwrite() {

		if (inputPanel.isVisible() && overwriteCheck.isSelected() || matrixPanel.isVisible() && matrixOverwriteCheck.isSelected()) {

			return true;
		}

		return false;
	}

	/**
	 * Turning overwrite on fires the listeners that clear both accumulate checkboxes.
	 */
	public void setOverwrite(boolean overwrite) {

		overwriteCheck.setSelected(overwrite);
		matrixOverwriteCheck.setSelected(overwrite);
	}

	public void setOverwriteVisible(boolean visible) {

		overwriteCheck.setVisible(visible);
		matrixOverwriteCheck.setVisible(visible);
	}

	/**
	 * The value must suit the spinner's BigDecimal model, because submit rebuilds a BigDecimal
	 * from its string form.
	 */
	public void setBox(BigDecimal box) {

		boxSpinner.setValue(box);
	}

	public void setBoxLocked(boolean locked) {

		lockedCheck.setSelected(locked);
	}

	/**
	 * Takes the maximum first and the minimum second; null for either leaves that side open, as
	 * SpinnerNumberModel allows.
	 */
	public void setBoxRange(BigDecimal max, BigDecimal min) {

		boxSpinnerModel.setMaximum(max);
		boxSpinnerModel.setMinimum(min);
	}

	public void setBoxVisible(boolean visible) {

		boxLabel.setVisible(visible);
		boxSpinner.setVisible(visible);
		lockedCheck.setVisible(visible);
	}

	public boolean isFreezeAtWrong() {

		return freezeAtWrong;
	}

	public void setFreezeAtWrong(boolean freezeAtWrong) {

		this.freezeAtWrong = freezeAtWrong;
	}

	/**
	 * A JToolBar that floats is moved into its own window, so the toolbar counts as floating
	 * whenever its parent is no longer this panel; the null check covers calls made before
	 * initComponents creates the toolbar.
	 */
	public boolean isFloating() {

		return toolBar != null && toolBar.getParent() != this;
	}

	/**
	 * Acts only when the requested state differs from the current one (the XOR).
	 */
	public void setFloating(boolean floating) {

		if (isFloating() ^ floating) {

			if (floating) {

				/** 模拟鼠标拖动工具栏使其浮动 */
				try {

					// Floats the toolbar by simulating a drag: the mouse is pressed at the
					// toolbar's screen origin, moved 10 pixels up and left (clamped at 0, so an
					// origin of (4,30) drags to (0,20)), released, and the pointer is put back.
					// The toolbar must be showing on screen; otherwise the call throws and the
					// exception is only printed.
					Robot robot = new Robot();
					Point p = MouseInfo.getPointerInfo().getLocation();
					Point p2 = toolBar.getLocationOnScreen();
					robot.mouseMove(p2.x, p2.y);
					robot.mousePress(InputEvent.BUTTON1_MASK);
					robot.mouseMove(Math.max(p2.x - 10, 0), Math.max(p2.y - 10, 0));
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
					robot.mouseMove(p.x, p.y);
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else {

				// Sending WINDOW_CLOSING to the floating window makes the toolbar dock back. Focus
				// is requested afterwards on the event queue, once the re-docking has settled.
				if (toolBar.getParent() != this) {

					Container c = toolBar.getTopLevelAncestor();
					if (c != null && c instanceof Window) {

						((Window) c).dispatchEvent(new WindowEvent((Window) c, WindowEvent.WINDOW_CLOSING));
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							singleLineProdClsCodeField.requestFocusInWindow();
						}
					});
				}
			}
		}
	}

	/**
	 * Visibility is reported from the floating window or the docked toolbar, because the panel
	 * itself no longer holds the content once the toolbar floats.
	 */
	@Override
	public boolean isVisible() {

		if (toolBar != null) {

			if (isFloating()) {

				return ((Window) toolBar.getTopLevelAncestor()).isVisible();
			} else {

				return toolBar.isVisible();
			}
		} else {

			return super.isVisible();
		}
	}

	/**
	 * Shows or hides whichever container currently holds the toolbar, so hiding also works while
	 * the toolbar floats.
	 */
	@Override
	public void setVisible(boolean visible) {

		if (toolBar != null) {

			if (isFloating()) {

				((Window) toolBar.getTopLevelAncestor()).setVisible(visible);
			} else {

				toolBar.setVisible(visible);
			}
		} else {

			super.setVisible(visible);
		}
	}

	public void setEmptyAcceptable(boolean emptyAcceptable) {

		this.emptyAcceptable = emptyAcceptable;
	}

	public void setNextComponent(JComponent nextComponent) {

		this.nextComponent = nextComponent;
	}

	public void setUnitHierarchy(String unitHierarchy) {

		this.unitHierarchy = unitHierarchy;
	}

	/**
	 * Adds one company to the unit scope. Returns 1 when added, 0 when already present and -1 when
	 * not found or on any error. The session owner is taken straight from the environment with "*"
	 * as its number. Other units are read through the unit hierarchy, which is resolved from the
	 * first relation on first use and then kept. Call refreshUnitScope afterwards to update the
	 * combo.
	 */
	public int addCompany(BigDecimal unitId) {

		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		int r = 0;
		String unitName = null;
		String unitNum = null;
		try {

			boolean found = false;
			if (unitId.equals(ownerId)) {

				found = true;
				unitName = (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME");
				unitNum = "*";
			} else {

				SysUnitHierarchy suh = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysUnitHierarchy.class);

				if (unitHierarchy == null) {

					// getRelations is called only while no hierarchy is known; the first relation
					// found is kept in the field and reused by later addCompany and addWarehouses
					// calls.
					String[] relations = suh.getRelations(ownerId, unitId);
					if (relations != null) {

						unitHierarchy = relations[0];
					}
				}
				if (unitHierarchy != null) {

					VariantHolder vhNode = new VariantHolder();
					vhNode.value = new TransientRecordSet();
					VariantHolder vhMsg = new VariantHolder();
					if (suh.getNode(unitHierarchy, ownerId, unitId, null, vhNode, vhMsg)) {

						found = true;
						RecordSet rs = (RecordSet) vhNode.value;
						unitName = rs.getRecord(0).getField("UNIT_NAME").getString();
						unitNum = rs.getRecord(0).getField("UNIT_NUM").getString();
					}
				}
			}

			if (found) {

				// Duplicates are detected by UNIT_ID; company rows are stored as type "CM" with no
				// owner, which keeps removeWarehouses from deleting them.
				if (unitScope.locate(0, "UNIT_ID", unitId, 0) < 0) {

					Record r0 = unitScope.append();
					r0.getField("UNIT_ID").setNumber(unitId);
					r0.getField("UNIT_NAME").setString(unitName);
					r0.getField("OWNER_ID").clear();
					r0.getField("UNIT_NUM").setString(unitNum);
					r0.getField("UNIT_TYPE").setString("CM");
					unitScope.post();

					r = 1;
				}
			} else {

				r = -1;
			}
		} catch (Exception e) {

			r = -1;
		}

		return r;
	}

	/**
	 * Deletes the first row with this UNIT_ID whatever its type and returns 1, or returns 0 when
	 * no row matches.
	 */
	public int removeCompany(BigDecimal unitId) {

		int p = unitScope.locate(0, "UNIT_ID", unitId, 0);
		if (p >= 0) {

			unitScope.delete(p);
			return 1;
		} else {

			return 0;
		}
	}

	/**
	 * Adds the warehouses belonging to a company to the unit scope and returns how many were
	 * added, or -1 on failure. Here the local unitId holds the session owner, and the parameter is
	 * compared against it to choose the source. Every added row carries the company as OWNER_ID
	 * and type "WH", so removeWarehouses can find them again.
	 */
	public int addWarehouses(BigDecimal ownerId) {

		BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		int r = 0;

		VariantHolder vhResultSet = new VariantHolder();
		VariantHolder vhMsg = new VariantHolder();

		try {

			if (unitId.equals(ownerId)) {

				SysOwnerUnit sou = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysOwnerUnit.class);

				vhResultSet.value = new TransientRecordSet();
				if (sou.list(unitId, "WH", null, vhResultSet, vhMsg)) {

					RecordSet rs = (RecordSet) vhResultSet.value;
					for (int i = 0; i < rs.recordCount(); i++) {

						Record r0 = rs.getRecord(i);
						if (unitScope.locate(0, "UNIT_ID", r0.getField("UNIT_ID").getNumber(), 0) < 0) {

							Record r1 = unitScope.append();
							r1.getField("UNIT_ID").setNumber(r0.getField("UNIT_ID").getNumber());
							r1.getField("UNIT_NAME").setString(r0.getField("UNIT_NAME").getString());
							r1.getField("OWNER_ID").setNumber(ownerId);
							r1.getField("UNIT_NUM").setString(r0.getField("UNIT_NUM").getString());
							r1.getField("UNIT_TYPE").setString("WH");
							unitScope.post();

							r++;
						}
					}
				} else {

					r = -1;
				}
			} else {

				SysUnitHierarchy suh = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysUnitHierarchy.class);

				vhResultSet.value = new TransientRecordSet();
				// For another company, recruited units of type WH under the cached hierarchy are
				// added first, then warehouses whose PTNR_ID equals the company; UNIT_ID is
				// checked each time, so a warehouse found by both lists is added once.
				if (suh.listRecruited(unitHierarchy, ownerId, vhResultSet, vhMsg)) {

					RecordSet rs = (RecordSet) vhResultSet.value;
					for (int i = 0; i < rs.recordCount(); i++) {

						Record r0 = rs.getRecord(i);
						if (r0.getField("UNIT_TYPE").getString().equals("WH")
								&& unitScope.locate(0, "UNIT_ID", r0.getField("UNIT_ID").getNumber(), 0) < 0) {

							Record r1 = unitScope.append();
							r1.getField("UNIT_ID").setNumber(r0.getField("UNIT_ID").getNumber());
							r1.getField("UNIT_NAME").setString(r0.getField("UNIT_NAME").getString());
							r1.getField("OWNER_ID").setNumber(ownerId);
							r1.getField("UNIT_NUM").setString(r0.getField("UNIT_NUM").getString());
							r1.getField("UNIT_TYPE").setString("WH");
							unitScope.post();

							r++;
						}
					}

					MonitoredWarehouse mw = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(MonitoredWarehouse.class);

					ConditionTree filterer = new ConditionTree();
					ConditionLeafNode condition0 = new ConditionLeafNode("PTNR_ID", 1, "=");
					condition0.setNumber(ownerId);
					filterer.setRoot(condition0);
					HashMap<String, Object> model = new HashMap<String, Object>();
					model.put("filter", filterer);

					vhResultSet.value = new TransientRecordSet();
					if (mw.list(model, vhResultSet, vhMsg)) {

						rs = (RecordSet) vhResultSet.value;
						for (int i = 0; i < rs.recordCount(); i++) {

							Record r0 = rs.getRecord(i);
							if (unitScope.locate(0, "UNIT_ID", r0.getField("WAREH_ID").getNumber(), 0) < 0) {

								Record r1 = unitScope.append();
								r1.getField("UNIT_ID").setNumber(r0.getField("WAREH_ID").getNumber());
								r1.getField("UNIT_NAME").setString(r0.getField("WAREH_NAME").getString());
								r1.getField("OWNER_ID").setNumber(ownerId);
								r1.getField("UNIT_NUM").setString(r0.getField("WAREH_NUM").getString());
								r1.getField("UNIT_TYPE").setString("WH");
								unitScope.post();

								r++;
							}
						}
					} else {

						// A failure of the second list replaces the count already reached with -1,
						// even though the recruited units stay added.
						r = -1;
					}
				} else {

					r = -1;
				}
			}
		} catch (RemoteException e) {

			r = -1;
		}

		return r;
	}

	/**
	 * Walks backwards so that deleting a row does not shift the rows not yet visited; only WH rows
	 * owned by the given company are removed, and their number is returned.
	 */
	public int removeWarehouses(BigDecimal ownerId) {

		int r = 0;

		for (int i = unitScope.recordCount() - 1; i >= 0; i--) {

			if (ownerId.equals(unitScope.getRecord(i).getField("OWNER_ID").getNumber()) && unitScope.getRecord(i).getField("UNIT_TYPE").getString().equals("WH")) {

				unitScope.delete(i);
				r++;
			}
		}

		return r;
	}

	/**
	 * Clears the scope without touching the combo; call refreshUnitScope to update the display.
	 */
	public void clearUnitScope() {

		unitScope.clear();
	}

	/**
	 * Rebuilds the unit combo from the scope with a blank first entry whose code is null, meaning
	 * "no unit". The assistance panel shows only when at least one unit exists; for example, two
	 * units give three entries and a visible panel. unitTypes gains each unit's type and number.
	 * Selecting index 0 then refreshes the grid's stock columns.
	 */
	public void refreshUnitScope() {

		Vector<CodeValue> unitCodes = new Vector<CodeValue>();
		unitCodes.add(new CodeValue(null, ""));
		for (int i = 0; i < unitScope.recordCount(); i++) {

			BigDecimal unitId = unitScope.getRecord(i).getField("UNIT_ID").getNumber();
			unitCodes.add(new CodeValue(unitId, unitScope.getRecord(i).getField("UNIT_NUM").getString()));
			unitTypes.put(unitId, new String[] { unitScope.getRecord(i).getField("UNIT_TYPE").getString(), unitScope.getRecord(i).getField("UNIT_NUM").getString() });
		}
		unitCombo.setModel(new DefaultComboBoxModel<CodeValue>(unitCodes));
		assistancePanel.setVisible(unitCodes.size() > 1);
		unitCombo.setSelectedIndex(0);

		refreshBxiRows();
	}

	public RecordSet getUnitScope() {

		return unitScope;
	}

	/**
	 * Replaces the scope's contents with copies of the given rows and refreshes the combo; an
	 * interrupted copy is ignored and whatever was loaded is kept.
	 */
	public void setUnitScope(RecordSet unitScope) {

		this.unitScope.clear();
		try {

			RecordSetHelper.loadFromRecordSet(this.unitScope, unitScope);
		} catch (InterruptedException e) {
		}
		refreshUnitScope();
	}

	/**
	 * Selects the combo entry whose code equals unitId, testing identity first so that null picks
	 * the blank entry; returns false, leaving the selection unchanged, when no entry matches.
	 */
	public boolean setUnitId(BigDecimal unitId) {

		int p = -1;
		for (int i = 0; i < unitCombo.getModel().getSize(); i++) {

			CodeValue unitCode = (CodeValue) unitCombo.getModel().getElementAt(i);
			if (unitCode.code == unitId || unitCode.code != null && unitCode.code.equals(unitId)) {

				p = i;
				break;
			}
		}

		if (p >= 0) {

			unitCombo.setSelectedIndex(p);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Focus requests are passed on to the first field of the visible single-line card.
	 */
	@Override
	public void requestFocus() {

		(singleLineBxiCodePanel.isVisible() ? singleLineBxiCodeField : singleLineProdClsCodeField).requestFocus();
	}

	@Override
	public boolean requestFocus(boolean temporary) {

		return (singleLineBxiCodePanel.isVisible() ? singleLineBxiCodeField : singleLineProdClsCodeField).requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {

		return (singleLineBxiCodePanel.isVisible() ? singleLineBxiCodeField : singleLineProdClsCodeField).requestFocusInWindow();
	}

	/**
	 * While the lock is on, the spinner is disabled, so Enter in the code or SAT field submits
	 * straight away instead of moving to the spinner.
	 */
	private class BoxLockedCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			boxSpinner.setEnabled(!lockedCheck.isSelected());
		}
	}

	/**
	 * Enter in the spinner submits by clicking the button, which goes through submitAction like
	 * every other submit.
	 */
	private class BoxSpinnerKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				submitButton.doClick();
			}
		}
	}

	/**
	 * Docks the toolbar back, which also returns the layout to single-line mode.
	 */
	private class CancelAction extends AbstractAction {

		CancelAction() {

			// The action caption comes from the data model's caption table.
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			setFloating(false);
		}
	}

	/**
	 * Unfreezes single-line code entry after a failed submit with freezeAtWrong on, re-enabling
	 * the field and submit and hiding the continue button.
	 */
	private class ContinueAction extends AbstractAction {

		ContinueAction() {

			super(DataModel.getDefault().getCaption("CONTINUE"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// Does nothing unless the continue button is showing and the code card is active, so
			// the hot key or a stray call cannot unfreeze anything else.
			if (!continueButton.isVisible() || !singleLineBxiCodePanel.isVisible()) {

				return;
			}
			singleLineBxiCodeField.setEnabled(true);
			submitAction.setEnabled(true);
			continueButton.setVisible(false);
			singleLineBxiCodeField.requestFocusInWindow();
		}
	}

	/**
	 * Finds an existing box count for a product key by scanning any DataSet, for use as the
	 * overwrite-mode quantityLoader. Null column names fall back to PROD_CLS_ID, COLOR_ID,
	 * EDITION, EGN_STR and BOX.
	 */
	public static class DefaultQuantityLoader implements QuantityLoadable {

		public DefaultQuantityLoader(DataSet dataSet, String prodColumn,
				String colorColumn, String editionColumn, String egnStrColumn,
				String boxColumn, String[] filterColumns, Object[] filterValues, QuantityRowFilterable rowFilter) {

			this.dataSet = dataSet;
			if (prodColumn == null) {

				this.prodClsIdColumn = "PROD_CLS_ID";
			} else {

				this.prodClsIdColumn = prodColumn;
			}
			if (colorColumn == null) {

				this.colorIdColumn = "COLOR_ID";
			} else {

				this.colorIdColumn = colorColumn;
			}
			if (editionColumn == null) {

				this.editionColumn = "EDITION";
			} else {

				this.editionColumn = editionColumn;
			}
			if (egnStrColumn == null) {

				this.egnStrColumn = "EGN_STR";
			} else {

				this.egnStrColumn = egnStrColumn;
			}
			if (boxColumn == null) {

				this.boxColumn = "BOX";
			} else {

				this.boxColumn = boxColumn;
			}
			// The filter arrays are parallel: column j must equal value j, and a null value
			// matches only a null cell.
			this.filterColumns = filterColumns;
			this.filterValues = filterValues;
			this.rowFilter = rowFilter;
		}

		public DefaultQuantityLoader(DataSet dataSet, String prodColumn,
				String colorColumn, String editionColumn, String egnStrColumn,
				String boxColumn, QuantityRowFilterable rowFilter) {

			this(dataSet, prodColumn, colorColumn, editionColumn, egnStrColumn,
					boxColumn, null, null, rowFilter);
		}

		public DefaultQuantityLoader(DataSet dataSet, String prodColumn,
				String colorColumn, String editionColumn, String egnStrColumn,
				String boxColumn) {

			this(dataSet, prodColumn, colorColumn, editionColumn, egnStrColumn,
					boxColumn, null, null, null);
		}

		/**
		 * Returns the box column of the first row that passes the fixed filters and the optional
		 * row filter and matches all four keys, or null when there is no such row or its box is
		 * null. For example, with filter columns {"A"} and values {5}, only rows whose A is 5 are
		 * compared.
		 */
		@Override
		public BigDecimal load(BigDecimal prodClsId, BigDecimal colorId,
				String edition, String egnStr) {

			BigDecimal ret = null;
			Variant prodClsIdVariant = new Variant();
			Variant colorIdVariant = new Variant();
			Variant editionVariant = new Variant();
			Variant egnStrVariant = new Variant();

			for (int i = 0; i < dataSet.getRowCount(); i++) {

				if (filterColumns != null) {

					boolean match = true;
					Variant filterValue = new Variant();
					for (int j = 0; j < filterColumns.length; j++) {

						String filterColumn = filterColumns[j];
						Object filterObject = filterValues[j];
						dataSet.getVariant(filterColumn, i, filterValue);
						// Both sides null counts as a match, so the loop moves on to the next
						// filter column.
						if (filterObject == null && filterValue.isNull()) {

						} else {

							if (filterObject == null || filterValue.isNull()) {

								match = false;
							} else {

								// Comparable values are compared with compareTo, so BigDecimal 5
								// and 5.00 match; other objects need equals.
								if (filterObject instanceof Comparable) {

									match = (((Comparable) filterObject).compareTo(filterValue.getAsObject()) == 0);
								} else {

									match = filterObject.equals(filterValue.getAsObject());
								}
							}
							if (!match) {

								break;
							}
						}
					}
					if (!match) {

						continue;
					}
				}

				if (rowFilter == null || rowFilter.match(i)) {

					dataSet.getVariant(prodClsIdColumn, i, prodClsIdVariant);
					dataSet.getVariant(colorIdColumn, i, colorIdVariant);
					dataSet.getVariant(editionColumn, i, editionVariant);
					dataSet.getVariant(egnStrColumn, i, egnStrVariant);
					// Ids are compared with compareTo, so scale differences do not matter, while
					// edition and EGN_STR need exact string equality.
					if (prodClsIdVariant.getBigDecimal().compareTo(prodClsId) == 0
							&& colorIdVariant.getBigDecimal().compareTo(colorId) == 0
							&& editionVariant.getString().equals(edition)
							&& egnStrVariant.getString().equals(egnStr)) {

						Variant variant = new Variant();
						dataSet.getVariant(boxColumn, i, variant);
						ret = variant.isNull() ? null : variant.getBigDecimal();
						break;
					}
				}
			}

			return ret;
		}

		private DataSet dataSet;
		private String prodClsIdColumn;
		private String colorIdColumn;
		private String editionColumn;
		private String egnStrColumn;
		private String boxColumn;
		private String[] filterColumns;
		private Object[] filterValues;
		private QuantityRowFilterable rowFilter;
	}

	/**
	 * Applies the six quantity checkboxes to column visibility in both the detail and the expanded
	 * data sets. It then rebinds the table so it rebuilds its columns, and shows the on-hand and
	 * available apply buttons only when their columns are checked. Checking a box creates a
	 * filter, so the refresh below fetches stock when it is needed.
	 */
	private class ItemCheckAction extends AbstractAction {

		ItemCheckAction() {

			super("", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			String[] qtyNames = { "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN",
					"QTY_BKD", "QTY_CMTD", "QTY_ACBL" };
			JCheckBox[] checks = new JCheckBox[] { stkOnHandVisibleCheck,
					qtyExpdVisibleCheck, qtyInTranVisibleCheck, qtyBkdVisibleCheck,
					qtyCmtdVisibleCheck, qtyAcblVisibleCheck };

			for (int i = 0; i < qtyNames.length; i++) {

				if (checks[i] != null) {

					bxiDataSet.getColumn(qtyNames[i]).setVisible(checks[i].isSelected() ? 1 : 0);
					if (expandedDataSet.hasColumn(qtyNames[i]) != null) {

						expandedDataSet.getColumn(qtyNames[i]).setVisible(checks[i].isSelected() ? 1 : 0);
					}
				}
			}

			// Unbinding and then rebinding forces the table to take the changed column visibility.
			bxiTable.setDataSet(null);
			bxiTable.setDataSet(expandedDataSet);

			stkOnHandApplyButton.setVisible(stkOnHandVisibleCheck.isSelected());
			qtyAcblApplyButton.setVisible(qtyAcblVisibleCheck.isSelected());

			// Refreshes only when grid data exists and the last load either produced nothing or
			// ran unfiltered, because a filtered load already holds the quantities.
			if (expandedDataSet.isOpen() &&
					(bxiRecordSet == null || !lastHasFilter)) {

				refreshBxiRows();
			}
		}
	}

	/**
	 * The toolbar fires ancestor events whenever it moves between this panel and its floating
	 * window; each move switches the layout, and a docked toolbar triggers a window re-validate on
	 * the event queue after the move.
	 */
	private class MainToolBarAncestorListener implements AncestorListener {

		@Override
		public void ancestorAdded(AncestorEvent event) {

			updateFloatingLayout();
			if (toolBar.getParent() == ProductBxiInputPanel.this) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {

						Container c = getTopLevelAncestor();
						if (c != null) {

							c.validate();
						}
					}
				});
			}
		}

		@Override
		public void ancestorMoved(AncestorEvent event) {

		}

		@Override
		public void ancestorRemoved(AncestorEvent event) {

			if (toolBar.getParent() == ProductBxiInputPanel.this) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {

						Container c = getTopLevelAncestor();
						if (c != null) {

							c.validate();
						}
					}
				});
			}
		}
	}

	/**
	 * Accumulate and overwrite exclude each other and are mirrored to the single-line checkboxes.
	 * Item events fire only on a real change, so the chain of listeners stops once both pairs
	 * agree.
	 */
	private class MatrixModeAccCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (matrixAccumulativeCheck.isSelected()) {

				matrixOverwriteCheck.setSelected(false);
			}
			accumulativeCheck.setSelected(matrixAccumulativeCheck.isSelected());
		}
	}

	/**
	 * Checking matrix mode floats the toolbar, then on the event queue shows the matrix panel and
	 * refreshes stock; unchecking does nothing here.
	 */
	private class MatrixModeCheckActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			boolean selected = matrixModeCheck.isSelected();
			if (selected) {

				singleLineModeCheck.setSelected(false);
				setFloating(true);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						matrixPanel.setVisible(true);
						inputPanel.setVisible(false);
						refreshBxiRows();
					}
				});
			}
		}
	}

	/**
	 * A new edition selection is re-applied through ProductBxiDataSetRowFilterListener on both
	 * data sets.
	 */
	private class MatrixModeEditionComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			bxiDataSet.refilter();
			expandedDataSet.refilter();
		}
	}

	private class MatrixModeOvwCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (matrixOverwriteCheck.isSelected()) {

				matrixAccumulativeCheck.setSelected(false);
			}
			overwriteCheck.setSelected(matrixOverwriteCheck.isSelected());
		}
	}

	/**
	 * Finds the nearest window or internal frame to own the selection dialog. Setting the chosen
	 * code fires the document listener, which clears the grid, and the grid is rebuilt when the
	 * field loses focus.
	 */
	private class MatrixModeProdClsCodeButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			Component ancestor = ProductBxiInputPanel.this;
			while (!(ancestor instanceof Window) && !(ancestor instanceof JInternalFrame) && ancestor.getParent() != null) {

				ancestor = ancestor.getParent();
			}
			RecordSet rs = ProductClassSelectDialog.selectEr(ancestor,
					externalRestrictionName, externalRestrictionValue, bound, false, false);
			if (rs != null) {

				matrixProdClsCodeField.setText(rs.getRecord(0).getField("PROD_CLS_CODE").getString());
			}

			// A floating toolbar sits in its own window, which needs focus first for the field's
			// in-window request to succeed.
			if (isFloating()) {
				toolBar.getTopLevelAncestor().requestFocus();
			}
			matrixProdClsCodeField.requestFocusInWindow();
		}
	}

	/**
	 * Rebuilds the matrix when focus leaves the class code. It loads the lookup sets once, fetches
	 * the class and its variants (reusing the cache when the code is unchanged) and builds a
	 * sorted spec column list and the distinct color/edition pairs. It then creates the grid rows,
	 * fills copies and optional box counts, builds the edition filter and puts the cursor on the
	 * BOX column.
	 */
	private class MatrixModeProdClsCodeFieldFocusListener extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent e) {

			// Writing the trimmed text back also changes the document, which the constructor's
			// listener answers with clearData, so the grid is rebuilt here even for the same code;
			// only the remote fetch below is skipped.
			matrixProdClsCodeField.setText(matrixProdClsCodeField.getText().trim());
			if (matrixProdClsCodeField.getText().length() != 0 && (prodClsDataSet.isEmpty() || !prodClsDataSet.getString("PROD_CLS_CODE").equalsIgnoreCase(matrixProdClsCodeField.getText()))) {

				// Pick-list lookup sets for color, spec, edition and SAT are loaded on first use
				// only and stay loaded afterwards.
				if (!colorDataSet.isOpen() || colorDataSet.isEmpty()) {

					DataSetHelper.loadFromRecordSet(colorDataSet, ColorHelper.getRecordSet());
				}
				if (!specDataSet.isOpen() || specDataSet.isEmpty()) {

					DataSetHelper.loadFromRecordSet(specDataSet, SpecHelper.getRecordSet());
				}
				if (!editionDataSet.isOpen() || editionDataSet.isEmpty()) {

					DataSetHelper.loadFromRecordSet(editionDataSet, SysCodeHelper.getRecordSet("EDITION"));
				}
				if (!satDataSet.isOpen() || satDataSet.isEmpty()) {

					DataSetHelper.loadFromRecordSet(satDataSet, SatHelper.getRecordSet());
				}

				// prodClsRecordSets caches the last fetch: element 0 is the class header and
				// element 1 the variant rows with COLOR_ID, EDITION and SPEC_ID; the same code,
				// ignoring case, reuses it.
				if (prodClsRecordSets == null || !prodClsRecordSets[0].getRecord(0).getField("PROD_CLS_CODE").getString().equalsIgnoreCase(matrixProdClsCodeField.getText())) {

					VariantHolder vhRecordSets = new VariantHolder();
					vhRecordSets.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
					VariantHolder vhMsg = new VariantHolder();

					try {

						// A failed lookup shows its message and returns focus to the code field on
						// the event queue, after the dialog closes.
						if (!ProductClassHelper.getEr(externalRestrictionName,
								externalRestrictionValue,
								matrixProdClsCodeField.getText(), true, null, vhRecordSets, vhMsg)) {

							throw new Exception((String) vhMsg.value);
						}

						prodClsRecordSets = new RecordSet[] { ((RecordSet[]) vhRecordSets.value)[0], ((RecordSet[]) vhRecordSets.value)[1] };
					} catch (Exception e2) {

						JOptionPane.showMessageDialog(getTopLevelAncestor(), e2.getMessage(), toolBar.getName(), 0);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {

								matrixProdClsCodeField.requestFocusInWindow();
							}
						});
						return;
					}
				}

				DataSetHelper.loadFromRecordSet(prodClsDataSet, prodClsRecordSets[0]);
				// The SAT records of the class's spec group drive both the locally built rows and
				// the single-line SAT lookup.
				satRecordSet = SatHelper
						.listBySpecGroupId(prodClsRecordSets[0].getRecord(0).getField("SPEC_GRP_ID").getString());

				ArrayList<Object[]> bxis = new ArrayList<Object[]>();
				ArrayList<Object[]> specs = new ArrayList<Object[]>();

				RecordSet specs0 = SpecHelper.getRecordSet();
				for (int i = 0; i < prodClsRecordSets[1].recordCount(); i++) {

					BigDecimal colorId = prodClsRecordSets[1].getRecord(i).getField("COLOR_ID").getNumber();
					String edition = prodClsRecordSets[1].getRecord(i).getField("EDITION").getString();
					BigDecimal specId = prodClsRecordSets[1].getRecord(i).getField("SPEC_ID").getNumber();
					String specNum;
					String specName;
					// A spec missing from the spec list is shown as "#", so any number of such
					// specs collapse into one "#" column.
					int p = specs0.locate(0, "SPEC_ID", specId, 0);
					if (p >= 0) {

						specNum = specs0.getRecord(p).getField("SPEC_NUM").getString();
						specName = specs0.getRecord(p).getField("SPEC_NAME").getString();
					} else {

						specNum = "#";
						specName = "#";
					}

					/** 按规格编号排序插入, 重复的规格不再插入 */
					int p2 = specs.size();
					// Keeps specs ordered by SPEC_NUM as strings: with "M","S" present, "L" goes
					// in at index 0, "T" goes at the end, and a second "M" sets p2 to -1 and is
					// skipped.
					for (int j = 0; j < specs.size(); j++) {

						int c = ((String) specs.get(j)[0]).compareTo(specNum);
						if (c < 0) {

							continue;
						} else {

							if (c == 0) {

								p2 = -1;
							} else {

								p2 = j;
							}
							break;
						}
					}
					if (p2 >= 0) {

						Variant variant = new Variant(Variant.BIGDECIMAL);
						variant.setBigDecimal(specId);
						specs.add(p2, new Object[] { specNum, variant, specName });
					}

					// Collects distinct color/edition pairs in first-seen order; each pair becomes
					// a block of grid rows.
					boolean signal = false;
					for (int j = 0; j < bxis.size(); j++) {

						if (((BigDecimal) bxis.get(j)[0]).compareTo(colorId) == 0 &&
								bxis.get(j)[1].equals(edition)) {

							signal = true;
						}
					}
					if (!signal) {

						bxis.add(new Object[] { colorId, edition });
					}
				}

				ArrayList<Variant> specValues = new ArrayList<Variant>();
				HashMap<Object, String> specCaptions = new HashMap<Object, String>();
				int maxSpecLength = 0;
				for (int i = 0; i < specs.size(); i++) {

					Variant variant = (Variant) specs.get(i)[1];
					specValues.add(variant);
					specCaptions.put(variant, (String) specs.get(i)[2]);
					// Column width uses the byte length of the longest spec name in the default
					// charset, never shrinking below the current QTY width.
					maxSpecLength = Math.max(maxSpecLength, ((String) specs.get(i)[2]).getBytes().length);
				}

				bxiDataSet.getColumn("QTY").setWidth(Math.max(maxSpecLength, bxiDataSet.getColumn("QTY").getWidth()));

				// The grid is detached while its spec values and captions change, then reattached
				// so its QTY$n columns are recreated for the new specs.
				expandedDataSet.setDataSet(null);
				expandedDataSet.setExpandedKeyValues(specValues);
				expandedDataSet.setExpandedKeyCaptions(specCaptions);
				expandedDataSet.setDataSet(bxiDataSet);

				bxiTable.setDataSet(expandedDataSet);

				for (int i = 0; i < specValues.size(); i++) {

					// The spec columns are made writable only while applyEigenQuantities fills
					// them, and are made read-only again afterwards.
					expandedDataSet.getColumn("QTY$" + i).setReadOnly(false);
				}
				// Rows are built locally when there is no stock limit, the unit area is hidden or
				// no unit is chosen: each color/edition pair times each SAT record, so 2 pairs and
				// 3 SATs give 6 rows. Bulk mode adds one row per variant record. Insertion is
				// allowed only during this build.
				if (stockLimit == null || !assistancePanel.isVisible() || unitCombo.getSelectedIndex() <= 0) {

					expandedDataSet.setEnableInsert(true);
					for (int i = 0; i < bxis.size(); i++) {

						for (int j = 0; j < satRecordSet.recordCount(); j++) {

							expandedDataSet.insertRow(false);
							String egnStr = satRecordSet.getRecord(j).getField("EGN_STR").getString();
							expandedDataSet.setBigDecimal("COLOR_ID", (BigDecimal) bxis.get(i)[0]);
							expandedDataSet.setString("EDITION", (String) bxis.get(i)[1]);
							expandedDataSet.setString("EGN_STR", egnStr);
							expandedDataSet.setBigDecimal("SAT_ID", satRecordSet.getRecord(j).getField("SAT_ID").getNumber());
							expandedDataSet.setBigDecimal("UNIT_QTY", satRecordSet.getRecord(j).getField("TTL_QTY").getNumber());
							applyEigenQuantities(expandedDataSet, specValues, egnStr);
							expandedDataSet.post();
						}
					}
					if (bulkBxiEnabled) {

						for (int j = 0; j < prodClsRecordSets[1].recordCount(); j++) {

							Record sr = prodClsRecordSets[1].getRecord(j);
							BigDecimal specId = sr.getField("SPEC_ID").getNumber();
							// A bulk row's EGN_STR is the spec ID followed by "=1", and its SAT is
							// the unknown id with a unit quantity of one.
							String egnStr = specId + "=" + 1;
							expandedDataSet.insertRow(false);
							expandedDataSet.setBigDecimal("COLOR_ID", sr.getField("COLOR_ID").getNumber());
							expandedDataSet.setString("EDITION", sr.getField("EDITION").getString());
							expandedDataSet.setString("EGN_STR", egnStr);
							expandedDataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
							expandedDataSet.setBigDecimal("UNIT_QTY", BigDecimal.ONE);
							expandedDataSet.setBigDecimal("BLK_SPEC_ID", specId);
							applyEigenQuantities(expandedDataSet, specValues, egnStr);
							expandedDataSet.post();
						}
					}
					expandedDataSet.setEnableInsert(false);
				} else {

					// With a stock limit and a chosen unit, the rows come from the server records
					// instead, and each row's spec quantities are spread from its own EGN_STR.
					loadBxiRecords();
					if (bxiRecordSet != null) {

						DataSetHelper.loadFromRecordSet(expandedDataSet, bxiRecordSet);

						expandedDataSet.first();
						while (expandedDataSet.inBounds()) {

							applyEigenQuantities(expandedDataSet, specValues, expandedDataSet.getString("EGN_STR"));
							expandedDataSet.next();
						}
					}
				}

				for (int i = 0; i < specValues.size(); i++) {

					expandedDataSet.getColumn("QTY$" + i).setReadOnly(true);
				}

				Vector<CodeValue> editionCodes = new Vector<CodeValue>();
				editionCodes.add(new CodeValue("", ""));
				HashMap<String, String> editions = new HashMap<String, String>();
				// In overwrite mode a loader supplies each row's current box count into both BOX
				// and OLD_BOX, so submit can later send only the rows the user changed.
				boolean loadQuantity = isOverwrite() && quantityLoader != null;
				expandedDataSet.first();
				while (expandedDataSet.inBounds()) {

					// COPIES and OLD_COPIES both start at 1, so untouched copies count as
					// unchanged.
					expandedDataSet.setBigDecimal("COPIES", BigDecimal.ONE);
					expandedDataSet.setBigDecimal("OLD_COPIES", BigDecimal.ONE);
					if (loadQuantity) {

						BigDecimal box = quantityLoader.load(
								prodClsDataSet.getBigDecimal("PROD_CLS_ID"),
								expandedDataSet.getBigDecimal("COLOR_ID"),
								expandedDataSet.getString("EDITION"),
								expandedDataSet.getString("EGN_STR"));
						if (box != null) {

							expandedDataSet.setBigDecimal("BOX", box);
							expandedDataSet.setBigDecimal("OLD_BOX", box);
						}
					}
					// The edition filter combo starts with a blank "all editions" entry and gains
					// one entry per distinct edition.
					if (editions.get(expandedDataSet.getString("EDITION")) == null) {

						editionCodes.add(new CodeValue(bxiDataSet.getString("EDITION"), bxiDataSet.getString("EDITION_DESC")));
						editions.put(expandedDataSet.getString("EDITION"), bxiDataSet.getString("EDITION_DESC"));
					}
					expandedDataSet.next();
				}
				matrixEditionCombo.setModel(new DefaultComboBoxModel<CodeValue>(editionCodes));

				// Stock columns are filled only for locally built rows; server-built rows already
				// came with them.
				if (stockLimit == null) {

					refreshBxiRows();
				}
				expandedDataSet.mergeChanges(true);
				// Moves to the first row and selects the BOX column in the current row, so typing
				// goes straight into the box count.
				if (bxiTable.getDataSet().rowCount() > 0) {

					int c = -1;
					bxiTable.getDataSet().goToRow(0);
					for (int i = 0; i < bxiTable.getColumnCount(); i++) {

						if (((DBTableModel) bxiTable.getModel()).getColumn(i).getColumnName().equals("BOX")) {

							c = i;
							break;
						}
					}
					if (c >= 0) {

						bxiTable.changeSelection(bxiTable.getSelectedRow(), c, false, false);
					}
				}
			}
		}
	}

	/**
	 * Enter in the matrix class code moves focus to the grid, and the resulting focus loss is what
	 * builds the grid.
	 */
	private class MatrixModeProdClsCodeFieldKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				bxiTable.requestFocusInWindow();
			}
		}
	}

	/**
	 * Floats the toolbar, which switches to matrix mode through the ancestor listener.
	 */
	private class OpenAction extends AbstractAction {

		OpenAction() {

			super(DataModel.getDefault().getCaption("OPEN"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			setFloating(true);
		}
	}

	/**
	 * An empty edition code in the filter combo lets every row through; any other code keeps only
	 * rows with exactly that EDITION.
	 */
	private class ProductBxiDataSetRowFilterListener implements RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {

			String edition = ((CodeValue) matrixEditionCombo.getSelectedItem()).code.toString();
			if (edition.length() != 0 && !edition.equals(row.getString("EDITION"))) {

				response.ignore();
			} else {

				response.add();
			}
		}
	}

	/**
	 * Copies the on-hand or available quantity into BOX on every grid row. Positive values are
	 * copied and zero or null gives a null BOX: 4 on hand gives BOX 4, 0 gives a blank BOX. Both
	 * buttons share this action and are told apart by the event source.
	 */
	private class QtyApplyAction extends AbstractAction {

		public QtyApplyAction() {

			super("", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			String sourceCaption = null;
			if (e.getSource() == stkOnHandApplyButton) {

				sourceCaption = "STK_ON_HAND";
			} else if (e.getSource() == qtyAcblApplyButton) {

				sourceCaption = "QTY_ACBL";
			}

			if (sourceCaption != null) {

				expandedDataSet.first();
				while (expandedDataSet.inBounds()) {

					BigDecimal qty = expandedDataSet.getBigDecimal(sourceCaption);
					if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {

						expandedDataSet.setBigDecimal("BOX", qty);
					} else {

						expandedDataSet.setAssignedNull("BOX");
					}
					expandedDataSet.next();
				}
			}
		}
	}

	/**
	 * Supplies an existing box count for one grid row key in overwrite mode; null leaves the row's
	 * BOX untouched.
	 */
	public interface QuantityLoadable {

		public BigDecimal load(BigDecimal prodClsId, BigDecimal colorId,
				String edition, String egnStr);
	}

	/**
	 * Extra per-row test for DefaultQuantityLoader, given the row index in the loader's data set.
	 */
	public interface QuantityRowFilterable {

		public boolean match(int row);
	}

	/**
	 * Mirrors the single-line accumulate checkbox to the matrix one and clears overwrite when
	 * accumulate turns on.
	 */
	private class SingleLineModeAccCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			if (accumulativeCheck.isSelected()) {

				overwriteCheck.setSelected(false);
			}
			matrixAccumulativeCheck.setSelected(accumulativeCheck.isSelected());
		}
	}

	/**
	 * Enter in the code field moves to the spinner and selects its text on the event queue, after
	 * focus arrives, and beeps if enabled; with the box locked it submits instead.
	 */
	private class SingleLineModeBxiCodeFieldKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				if (boxSpinner.isEnabled()) {

					if (boxSpinner.getEditor() instanceof JSpinner.NumberEditor) {

						((JSpinner.NumberEditor) boxSpinner.getEditor()).getTextField()
								.requestFocusInWindow();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {

								((JSpinner.NumberEditor) boxSpinner.getEditor()).getTextField().selectAll();
							}
						});
					}

					if (beepEnabled) {

						Toolkit.getDefaultToolkit().beep();
					}
				} else {

					submitButton.doClick();
				}
			}
		}
	}

	/**
	 * Checking single-line mode only swaps the panels and leaves the toolbar floating; the matrix
	 * checkbox is cleared so only one mode is checked.
	 */
	private class SingleLineModeCheckActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			boolean selected = singleLineModeCheck.isSelected();
			if (selected) {

				matrixModeCheck.setSelected(false);
				inputPanel.setVisible(true);
				matrixPanel.setVisible(false);
			}
		}
	}

	/**
	 * Enter skips the edition combo when it is disabled and goes to the SAT combo.
	 */
	private class SingleLineModeColorCodeComboKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				if (editionCombo.isEnabled()) {

					editionCombo.requestFocusInWindow();
				} else {

					satNumCombo.requestFocusInWindow();
				}
			}
		}
	}

	private class SingleLineModeEditionComboKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				satNumCombo.requestFocusInWindow();
			}
		}
	}

	private class SingleLineModeOvwCheckItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			if (overwriteCheck.isSelected()) {

				accumulativeCheck.setSelected(false);
			}
			matrixOverwriteCheck.setSelected(overwriteCheck.isSelected());
		}
	}

	/**
	 * Keeps the chosen class record and marks the colors stale, so the focus-lost handler refills
	 * the combos without a second remote fetch, because the code now matches.
	 */
	private class SingleLineModeProdClsCodeButtonActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			Component ancestor = ProductBxiInputPanel.this;
			while (!(ancestor instanceof Window) && !(ancestor instanceof JInternalFrame) && ancestor.getParent() != null) {

				ancestor = ancestor.getParent();
			}
			RecordSet rs = ProductClassSelectDialog.selectEr(ancestor,
					externalRestrictionName, externalRestrictionValue, bound, false, false);
			if (rs != null) {

				prodClsRecord = rs.getRecord(0);
				singleLineProdClsCodeField.setText(prodClsRecord.getField("PROD_CLS_CODE").getString());
				colorsLoaded = false;
			}
			singleLineProdClsCodeField.requestFocusInWindow();
		}
	}

	/**
	 * Loads the single-line choices for the typed class. An empty code clears everything. A new
	 * code is fetched remotely. Unless colors are already loaded, the handler fills color (all
	 * class colors for multi-color classes, otherwise the one fixed color), shows or fixes the
	 * edition, and lists the class's SAT numbers.
	 */
	private class SingleLineModeProdClsCodeFieldFocusListener extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent e) {
			String prodClsCode = singleLineProdClsCodeField.getText().trim();
			singleLineProdClsCodeField.setText(prodClsCode);

			if (prodClsCode.length() == 0) {

				prodClsRecord = null;
				colorsLoaded = false;
				colorCombo.removeAllItems();
				satNumCombo.removeAllItems();
				return;
			}

			try {
				VariantHolder vhRS = new VariantHolder();
				VariantHolder vhMsg = new VariantHolder();
				if (prodClsRecord == null || !prodClsRecord.getField("PROD_CLS_CODE").getString().equalsIgnoreCase(prodClsCode)) {

					RecordSet[] rsHolder = new RecordSet[2];
					rsHolder[0] = new TransientRecordSet();
					vhRS.value = rsHolder;
					if (!ProductClassHelper.getEr(externalRestrictionName,
							externalRestrictionValue, prodClsCode, true, ProductBxiInputPanel.this, vhRS, vhMsg)) {

						throw new Exception((String) vhMsg.value);
					}

					prodClsRecord = ((RecordSet[]) vhRS.value)[0].getRecord(0);
					colorsLoaded = false;
				}

				if (colorsLoaded) {

					return;
				}

				colorCombo.removeAllItems();
				// Multi-color classes list every color of the class except the unknown id, and
				// show the color field; colors that fail to resolve are left out.
				if (BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").getString())) {

					ConditionTree filterer = new ConditionTree();
					ConditionLeafNode condition0 = new ConditionLeafNode("PROD_CLS_ID", 1, "=");
					condition0.setNumber(prodClsRecord.getField("PROD_CLS_ID").getNumber());
					filterer.setRoot(condition0);
					HashMap<String, Object> model = new HashMap<String, Object>();
					model.put("filter", filterer);

					vhRS.value = new TransientRecordSet();
					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductColor.class).list(model, vhRS, vhMsg)) {

						throw new Exception((String) vhMsg.value);
					}

					RecordSet rs = (RecordSet) vhRS.value;
					for (int i = 0; i < rs.recordCount(); i++) {

						BigDecimal colorId = rs.getRecord(i).getField("COLOR_ID").getNumber();
						if (colorId.compareTo(Global.UNKNOWN_ID) != 0) {

							try {

								Record colorRecord = ColorHelper.getByColorId(colorId);
								colorCombo.addItem(new CodeValue(colorRecord.getField("COLOR_ID").getNumber(), colorRecord.getField("COLOR_CODE").getString()));
							} catch (Exception e1) {

							}
						}
					}

					matrixButtonsPanel.setVisible(true);
				} else {

					// A single-color class gets one preselected entry, with an empty code for the
					// unknown id, and the color field stays hidden.
					BigDecimal colorId = prodClsRecord.getField("COLOR_ID").getNumber();
					String colorCode = "";
					if (colorId.compareTo(Global.UNKNOWN_ID) != 0) {

						try {

							colorCode = ColorHelper.getByColorId(colorId).getField("COLOR_CODE").getString();
						} catch (Exception e1) {

						}
					}
					colorCombo.addItem(new CodeValue(colorId, colorCode));
					colorCombo.setSelectedIndex(0);

					matrixButtonsPanel.setVisible(false);
				}

				// For single-edition classes the class's own edition is preselected and the field
				// hidden, so submit reads it without user input.
				if (BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").getString())) {

					editionPanel.setVisible(true);
				} else {

					editionCombo.setSelectedItem(prodClsRecord.getField("EDITION").getString());
					editionPanel.setVisible(false);
				}

				satRecordSet = SatHelper.listBySpecGroupId(prodClsRecord.getField("SPEC_GRP_ID").getString());
				satNumCombo.removeAllItems();
				for (int i = 0; i < satRecordSet.recordCount(); i++) {

					satNumCombo.addItem(satRecordSet.getRecord(i).getField("SAT_NUM").getString());
				}

				// Set only after every combo is filled, so a failure part way leaves it false and
				// the next focus loss retries.
				colorsLoaded = true;
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(getTopLevelAncestor(), e1.getMessage(),
						toolBar.getName(), 0);
				singleLineProdClsCodeField.requestFocusInWindow();
			}
		}
	}

	/**
	 * Enter moves to the next visible field: color, then edition, then SAT.
	 */
	private class SingleLineModeProdClsCodeFieldKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				if (matrixButtonsPanel.isVisible()) {

					colorCombo.requestFocusInWindow();
				} else if (editionPanel.isVisible()) {

					editionCombo.requestFocusInWindow();
				} else {

					satNumCombo.requestFocusInWindow();
				}
			}
		}
	}

	/**
	 * Enter in the SAT field goes to the spinner with its text selected, or submits when the box
	 * is locked.
	 */
	private class SingleLineModeSatNumComboKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {

				if (boxSpinner.isEnabled()) {

					if (boxSpinner.getEditor() instanceof JSpinner.NumberEditor) {

						((JSpinner.NumberEditor) boxSpinner.getEditor()).getTextField()
								.requestFocusInWindow();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {

								((JSpinner.NumberEditor) boxSpinner.getEditor()).getTextField().selectAll();
							}
						});
					}
				} else {

					submitButton.doClick();
				}
			}
		}
	}

	/**
	 * Submits from whichever panel is visible, in one of four ways: a single typed code as a box
	 * code, bulk product number or BXI code; the separate single-line fields; or the matrix grid.
	 * The result goes to the listener, and errors go to exceptionListener or a dialog.
	 */
	private class SubmitAction extends AbstractAction {
		SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (inputPanel.isVisible()) {

				if (singleLineBxiCodePanel.isVisible()) {

					// The trimmed code is written back so the field shows what is being matched.
					String bxiCode = singleLineBxiCodeField.getText().trim();
					singleLineBxiCodeField.setText(bxiCode);

					try {
						if (bxiCode.length() != 0) {

							// commitEdit turns the spinner's typed text into its value; text that
							// cannot be parsed throws and ends up in the error handler below.
							if (boxSpinner.isEnabled()) {

								boxSpinner.commitEdit();
							}

							BigDecimal box = new BigDecimal(boxSpinner.getValue().toString());

							// Both matching rules are read and compiled on first use and kept for
							// later submits; an empty BXI rule means "\\w+".
							if (boxCodeRule == null) {

								boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
								boxCodePattern = Pattern.compile(boxCodeRule);
							}
							if (bxiCodeRule == null) {

								bxiCodeRule = SysParameterHelper.getValue("PRODUCT_BXI_CODE_MATCHING_RULE");
								if (bxiCodeRule.length() == 0) {

									bxiCodeRule = "\\w+";
								}
								bxiCodePattern = Pattern.compile(bxiCodeRule);
							}
							// A code matching the box rule is fetched as a box; holder slot 0
							// receives the box detail rows and slot 2 the box rows.
							if (boxCodePattern.matcher(bxiCode).matches()) {

								/** 箱码 */
								VariantHolder vhMsg = new VariantHolder();
								RecordSet[] rss = new RecordSet[] {
										new TransientRecordSet(), null };
								VariantHolder vhRecordSets = new VariantHolder();
								vhRecordSets.value = rss;
								VariantHolder vh = new VariantHolder();
								vh.value = new TransientRecordSet[] { new TransientRecordSet(),
										null, new TransientRecordSet() };
								if (!new RMIProxy(Consumer
										.getDefaultConsumer().getSession())
										.newStub(Box.class).get(bxiCode, vh,
										vhMsg)) {

									singleLineBxiCodeField.setText("");
									singleLineBxiCodeField.requestFocusInWindow();
									throw new Exception((String) vhMsg.value);
								}
								RecordSet boxRs = ((RecordSet[]) vh.value)[2];
								if (boxRs != null && boxRs.recordCount() > 0) {

									RecordSet targetRs = null;
									// For each box row, the first detail row's class code, color
									// code, edition and SAT number (EGN_STR when SAT_NUM is blank)
									// are looked up as BXI items. The found items are stamped with
									// the spinner's box count and added as clones to one combined
									// result.
									for (int i = 0; i < boxRs.recordCount(); i++) {

										RecordSet boxDetailRs = ((RecordSet[]) vh.value)[0];
										BigDecimal colorId = boxDetailRs.getRecord(0).getField("COLOR_ID").getNumber();
										String colorCode = null;
										if (colorId.compareTo(Global.UNKNOWN_ID) != 0) {

											try {

												colorCode = ColorHelper
														.getByColorId(colorId)
														.getField("COLOR_CODE")
														.getString();
											} catch (Exception e1) {

											}
										}
										String satNum = null;
										if (boxDetailRs.getRecord(0).getField("SAT_NUM")
												.getString().length() > 0) {

											satNum = boxDetailRs.getRecord(0)
													.getField("SAT_NUM")
													.getString();
										} else {

											satNum = boxDetailRs.getRecord(0)
													.getField("EGN_STR")
													.getString();
										}
										if (!ProductBxiHelper.get(
												new Object[] {
														boxDetailRs.getRecord(0)
																.getField(
																		"PROD_CLS_CODE")
																.getString(),
														colorCode,
														boxDetailRs.getRecord(0)
																.getField(
																		"EDITION")
																.getString(),
														satNum },
												vhRecordSets, vhMsg)) {

											throw new Exception((String) vhMsg.value);
										}
										RecordSet bxiRs = ((RecordSet[]) vhRecordSets.value)[0];

										// The first successful source fixes recordFormat for all
										// later submissions from any path.
										if (recordFormat == null) {

											recordFormat = (RecordFormat) bxiRs
													.getFormat().clone();
											adjustRecordFormat(recordFormat);
										}

										RecordSet targetRs2 = new RecordSet(
												recordFormat);
										RecordSetHelper.loadFromRecordSet(
												targetRs2, bxiRs);
										if (targetRs == null) {

											targetRs = new RecordSet(
													recordFormat);
										}
										for (int j = 0; j < targetRs2
												.recordCount(); j++) {

											targetRs2.getRecord(j).getField("BOX")
													.setNumber(box);
											targetRs2.getRecord(j).post();
											targetRs.insert(
													(Record) targetRs2
															.getRecord(j)
															.clone(),
													targetRs.recordCount());
										}
									}
									// The listener is called only when the box had rows, but the
									// code field is cleared either way.
									if (listener != null) {

										listener.input(targetRs);
									}
								}

								singleLineBxiCodeField.setText("");
								if (nextComponent != null) {

									nextComponent.requestFocusInWindow();
								} else {

									singleLineBxiCodeField.requestFocusInWindow();
								}
							} else if (bulkBxiEnabled && bxiCodePattern != null
									&& !bxiCodePattern.matcher(bxiCode).matches()) {

								/** 散件货品编码 */
								VariantHolder vhMsg = new VariantHolder();
								VariantHolder vhProducts = new VariantHolder();
								vhProducts.value = new TransientRecordSet();
								if (!ProductHelper.getByNumberEr(externalRestrictionName,
										externalRestrictionValue, singleLineBxiCodeField.getText(), true,
										ProductBxiInputPanel.this, vhProducts, vhMsg)) {

									throw new Exception((String) vhMsg.value);
								}
								RecordSet productRs = (RecordSet) vhProducts.value;

								if (recordFormat == null) {

									recordFormat = (RecordFormat) productRs.getFormat().clone();
									adjustRecordFormat(recordFormat);
								}

								RecordSet targetRs = new RecordSet(recordFormat);
								RecordSetHelper.loadFromRecordSet(targetRs, productRs);
								for (int j = 0; j < targetRs.recordCount(); j++) {

									BigDecimal colorId = targetRs.getRecord(j).getField("COLOR_ID").getNumber();
									if (colorId.compareTo(Global.UNKNOWN_ID) != 0) {

										try {

											targetRs.getRecord(j).getField("COLOR_CODE")
													.setString(ColorHelper.getByColorId(colorId)
															.getField("COLOR_CODE").getString());
										} catch (Exception e1) {

										}
									}
									BigDecimal specId = productRs.getRecord(j).getField("SPEC_ID").getNumber();
									String specNum = SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString();
									targetRs.getRecord(j).getField("SAT_ID").setNumber(Global.UNKNOWN_ID);
									targetRs.getRecord(j).getField("BLK_SPEC_ID").setNumber(specId);
									targetRs.getRecord(j).getField("BLK_SPEC_NUM").setString(specNum);
									targetRs.getRecord(j).getField("EGN_STR").setString(specId + "=1");
									targetRs.getRecord(j).getField("BOX").setNumber(box);
									targetRs.getRecord(j).post();
								}
								if (listener != null) {

									listener.input(targetRs);
								}

								singleLineBxiCodeField.setText("");
								if (nextComponent != null) {

									nextComponent.requestFocusInWindow();
								} else {

									singleLineBxiCodeField.requestFocusInWindow();
								}
							} else {

								VariantHolder vhMsg = new VariantHolder();
								RecordSet[] rss = new RecordSet[] {
										new TransientRecordSet(), null };
								VariantHolder vhRecordSets = new VariantHolder();
								vhRecordSets.value = rss;

								if (!ProductBxiHelper.getEr(externalRestrictionName,
										externalRestrictionValue,
										bxiCode, vhRecordSets, vhMsg)) {

									throw new Exception((String) vhMsg.value);
								}
								RecordSet rs = ((RecordSet[]) vhRecordSets.value)[0];

								if (recordFormat == null) {

									recordFormat = (RecordFormat) rs.getFormat().clone();
									adjustRecordFormat(recordFormat);
								}

								RecordSet targetRs = new RecordSet(recordFormat);
								RecordSetHelper.loadFromRecordSet(targetRs, rs);
								for (int j = 0; j < targetRs.recordCount(); j++) {

									targetRs.getRecord(j).getField("BOX").setNumber(box);
									targetRs.getRecord(j).post();
								}
								rs = targetRs;
								if (listener != null) {

									listener.input(rs);
								}

								singleLineBxiCodeField.setText("");
								if (nextComponent != null) {

									nextComponent.requestFocusInWindow();
								} else {

									singleLineBxiCodeField.requestFocusInWindow();
								}
							}

							// A beep confirms a successful code submission when input beeps are
							// enabled.
							if (beepEnabled) {

								Toolkit.getDefaultToolkit().beep();
							}
						} else {

							// An empty code produces a null input only when empty input is
							// allowed; otherwise focus just returns to the field.
							if (emptyAcceptable) {

								if (listener != null) {

									listener.input(null);
								}
							} else {

								singleLineBxiCodeField.requestFocusInWindow();
							}
						}
					} catch (Exception e1) {

						// With an exception listener set, the error goes only to it, so no dialog
						// appears and the freeze below does not happen.
						if (exceptionListener != null) {

							exceptionListener.onException(e1);
						} else {

							JOptionPane.showMessageDialog(
									getTopLevelAncestor(), e1.getMessage(),
									toolBar.getName(), 0);

							// Freezing disables code entry and submit until the continue button,
							// which takes focus, is used.
							if (freezeAtWrong) {

								singleLineBxiCodeField.setEnabled(false);
								submitAction.setEnabled(false);
								continueButton.setSelected(false);
								continueButton.setVisible(true);
								continueButton.requestFocusInWindow();
							}
						}
					}
					return;
				}

				// The separate-fields path checks class, color, edition and SAT in that order,
				// focusing the first missing one and returning without a message. It then builds
				// one record from the cached class record plus the chosen color, edition, SAT and
				// box count.
				try {

					if (boxSpinner.isEnabled()) {

						boxSpinner.commitEdit();
					}
					BigDecimal box = new BigDecimal(boxSpinner.getValue().toString());

					singleLineProdClsCodeField.setText(singleLineProdClsCodeField.getText().trim());
					if (singleLineProdClsCodeField.getText().length() == 0) {

						singleLineProdClsCodeField.requestFocusInWindow();
						return;
					}

					if (colorCombo.isEnabled()) {

						if (colorCombo.getSelectedIndex() < 0) {

							colorCombo.requestFocusInWindow();
							return;
						}
					}
					if (editionPanel.isVisible() && editionCombo.isEnabled()) {

						if (editionCombo.getSelectedIndex() < 0) {

							editionCombo.requestFocusInWindow();
							return;
						}
					}
					String satNum = (String) satNumCombo.getSelectedItem();
					if (satNum == null || satNum.length() == 0) {

						satNumCombo.requestFocusInWindow();
						return;
					}

					if (recordFormat == null) {

						recordFormat = (RecordFormat) prodClsRecord.getFormat().clone();
						adjustRecordFormat(recordFormat);
					}

					RecordSet rs = new RecordSet(recordFormat);
					Record record = rs.append();
					// Every field of the class record is copied by name into the new record before
					// the chosen values overwrite color, edition and SAT.
					for (int i = 0; i < prodClsRecord.fieldCount(); i++) {

						String fieldName = prodClsRecord.getFormat().getFields().get(i).getName();
						record.getField(fieldName).setAsObject(prodClsRecord.getField(fieldName).getAsObject());
					}
					record.getField("COLOR_ID").setNumber((BigDecimal) ((CodeValue) colorCombo.getSelectedItem()).code);
					record.getField("COLOR_CODE").setString((String) ((CodeValue) colorCombo.getSelectedItem()).value);
					record.getField("EDITION").setString((String) editionCombo.getSelectedItem());
					boolean signal = false;
					// The SAT number is first matched against the class's SAT list; without a
					// match and with bulk enabled, it is tried as a product number, and a found
					// product becomes a bulk row on its spec.
					if (satRecordSet != null) {

						int p = satRecordSet.locate(0, "SAT_NUM", satNum, 0);
						if (p >= 0) {

							signal = true;
							record.getField("SAT_ID").setNumber(satRecordSet.getRecord(p).getField("SAT_ID").getNumber());
							record.getField("SAT_NUM").setString(satRecordSet.getRecord(p).getField("SAT_NUM").getString());
							record.getField("EGN_STR").setString(satRecordSet.getRecord(p).getField("EGN_STR").getString());
							record.getField("UNIT_QTY").setNumber(satRecordSet.getRecord(p).getField("TTL_QTY").getNumber());
						}
					}
					if (!signal && bulkBxiEnabled) {

						VariantHolder vhMsg = new VariantHolder();
						VariantHolder vhResult = new VariantHolder();
						vhResult.value = new TransientRecordSet();
						if (ProductHelper.getByNumberEr(externalRestrictionName, externalRestrictionValue,
								new Object[] { record.getField("PROD_CLS_ID").getNumber(),
										record.getField("COLOR_ID").getNumber(),
										satNum,
										record.getField("EDITION").getString() },
								true, ProductBxiInputPanel.this, vhResult, vhMsg)) {

							BigDecimal specId = ((RecordSet) vhResult.value).getRecord(0).getField("SPEC_ID").getNumber();
							signal = true;
							record.getField("SAT_ID").setNumber(Global.UNKNOWN_ID);
							record.getField("BLK_SPEC_ID").setNumber(specId);
							record.getField("BLK_SPEC_NUM").setString(satNum);
							record.getField("EGN_STR").setString(specId + "=1");
						}
					}
					// Neither lookup found the SAT number, so the error names it with the data
					// model's unknown-object message.
					if (!signal) {

						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("SAT"),
								satNum));
					}

					record.getField("BOX").setNumber(box);
					rs.post();

					if (listener != null) {

						listener.input(rs);
					}

					// After success all choices are reset, so the next entry has to start from a
					// class code again.
					singleLineProdClsCodeField.setText("");
					colorCombo.removeAllItems();
					satNumCombo.removeAllItems();
					colorsLoaded = false;
					singleLineBxiCodeField.setText("");
					if (nextComponent != null) {

						nextComponent.requestFocusInWindow();
					} else {

						singleLineProdClsCodeField.requestFocusInWindow();
					}
				} catch (Exception e2) {

					if (exceptionListener != null) {

						exceptionListener.onException(e2);
					} else {

						JOptionPane.showMessageDialog(
								getTopLevelAncestor(), e2.getMessage(),
								toolBar.getName(), 0);
					}
				}
				return;
			}

			// Submits the grid. recordFormat is built from the class data set's metadata if no
			// format exists yet, and any pending cell edit is posted. Each row kept by the rule
			// below becomes a record combining the class row and the grid row.
			if (matrixPanel.isVisible()) {

				try {

					if (prodClsDataSet.isEmpty() || expandedDataSet.isEmpty()) {

						return;
					}

					if (recordFormat == null) {

						recordFormat = new RecordFormat("@");
						DataSetHelper.saveMetaToRecordFormat(prodClsDataSet, recordFormat);

						adjustRecordFormat(recordFormat);
					}
					expandedDataSet.post();

					RecordSet rs = new RecordSet(recordFormat);
					DataRow prodClsRow = new DataRow(prodClsDataSet);
					prodClsDataSet.getDataRow(prodClsRow);
					boolean overwrite = isOverwrite();

					expandedDataSet.first();
					while (expandedDataSet.inBounds()) {

						/** 非覆盖时跳过份数或箱数为零的行, 覆盖时跳过未改动的行 */
						if (overwrite ||
								expandedDataSet.getBigDecimal("COPIES").compareTo(BigDecimal.ZERO) == 0 ||
								expandedDataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0) {

							// Without overwrite, rows with zero copies or zero boxes are dropped;
							// with overwrite, rows whose copies and boxes both equal their old
							// values are dropped. For example, OLD_BOX 3 with BOX 3 is skipped,
							// while BOX 0 with OLD_BOX 3 is sent.
							if (!overwrite || expandedDataSet.getBigDecimal("COPIES").compareTo(expandedDataSet.getBigDecimal("OLD_COPIES")) == 0 &&
									expandedDataSet.getBigDecimal("BOX").compareTo(expandedDataSet.getBigDecimal("OLD_BOX")) == 0) {

								expandedDataSet.next();
								continue;
							}
						}

						Record record = rs.append();
						DataSetHelper.saveRowToRecord(prodClsRow, record);
						DataSetHelper.saveRowToRecord(expandedDataSet, record);
						// The submitted BOX is copies times boxes as whole numbers: 2 copies of 3
						// boxes gives 6, and fractions are cut off by intValue, so 2.5 counts as
						// 2.
						record.getField("BOX").setNumber(
								new BigDecimal(expandedDataSet.getBigDecimal("COPIES").intValue()
										* expandedDataSet.getBigDecimal("BOX").intValue()));
						record.post();

						expandedDataSet.next();
					}

					if (listener != null) {

						listener.input(rs);

						// The class code is cleared only when a listener received the rows;
						// clearing it also empties the grid through the document listener.
						matrixProdClsCodeField.setText("");
					}

					matrixProdClsCodeField.requestFocusInWindow();
				} catch (Exception e2) {

					// On error the class code is selected so the user can retype it, and the
					// message goes to the exception listener or a dialog.
					matrixProdClsCodeField.requestFocusInWindow();
					matrixProdClsCodeField.selectAll();

					if (exceptionListener != null) {

						exceptionListener.onException(e2);
					} else {

						JOptionPane.showMessageDialog(
								getTopLevelAncestor(), e2.getMessage(),
								toolBar.getName(), 0);
					}
				}
				return;
			}
		}
	}

	/**
	 * Disposes the floating window when this panel leaves its window hierarchy, so a floated
	 * toolbar does not outlive the panel it belongs to.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {

			if (toolBar.getParent() != ProductBxiInputPanel.this) {

				Container c = toolBar.getTopLevelAncestor();
				if (c instanceof Window) {

					((Window) c).dispose();
				}
			}
		}
	}

	/**
	 * Choosing another unit reloads the stock columns for the grid.
	 */
	private class UnitComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			refreshBxiRows();
		}
	}

	/** 将特征串中的数量分配到各规格数量列, 未匹配规格的数量并入第一列 */
	private void applyEigenQuantities(DataSet dataSet, ArrayList<Variant> specValues, String egnStr) {

		// Each element of the split EGN_STR is used as a spec/quantity pair; specs are found among
		// the column values by Variant equality. A spec listed twice keeps its last index.
		BigDecimal[][] eigenQty = SpecHelper.splitEigenString(egnStr);
		HashMap<Integer, Integer> specQty = new HashMap<Integer, Integer>();
		Variant variant = new Variant();
		BigDecimal remnantQty = BigDecimal.ZERO;
		for (int k = 0; k < eigenQty.length; k++) {

			variant.setBigDecimal(eigenQty[k][0]);
			int p = specValues.indexOf(variant);
			if (p >= 0) {

				specQty.put(p, k);
			} else {

				remnantQty = remnantQty.add(eigenQty[k][1]);
			}
		}
		// The leftover amount is added only when the first spec column itself has a quantity, and
		// is otherwise dropped. For example, with columns [spec 1, spec 2] and pairs
		// (1,2),(2,3),(9,1), QTY$0 becomes 3 and QTY$1 becomes 3.
		for (int p : specQty.keySet()) {

			BigDecimal eigen = eigenQty[specQty.get(p)][1];
			if (p == 0 && remnantQty.compareTo(BigDecimal.ZERO) != 0) {

				eigen = eigen.add(remnantQty);
			}
			dataSet.setBigDecimal("QTY$" + p, eigen);
		}
	}

	/**
	 * SAT records of the current class's spec group, shared by the single-line SAT lookup and the
	 * matrix row build.
	 */
	private RecordSet satRecordSet = null;

	/**
	 * Unit scope rows hold id, name, owner, number and type; the owner is cleared for companies
	 * and set for warehouses.
	 */
	private static RecordFormat unitScopeFormat;
	static {

		unitScopeFormat = new RecordFormat("@");
		unitScopeFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
		unitScopeFormat.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME"));
		unitScopeFormat.appendField(new RecordFieldFormat("SYS_UNIT_OWNER.OWNER_ID"));
		unitScopeFormat.appendField(new RecordFieldFormat("SYS_UNIT_OWNER.UNIT_NUM"));
		unitScopeFormat.appendField(new RecordFieldFormat("SYS_UNIT_CLSF.UNIT_TYPE"));
	}

	private RecordSet unitScope;
	private String unitHierarchy;
	/**
	 * Filled by refreshUnitScope with unit id mapped to {UNIT_TYPE, UNIT_NUM}; entries are added
	 * but never removed.
	 */
	private HashMap<BigDecimal, Object> unitTypes = new HashMap<BigDecimal, Object>();

	/**
	 * Last stock result from listBxi; null when no unit is chosen, no filter applies or the load
	 * failed.
	 */
	private RecordSet bxiRecordSet = null;
	/**
	 * True once the single-line combos match prodClsRecord; cleared whenever the class changes or
	 * an entry is submitted.
	 */
	private boolean colorsLoaded = false;

	/**
	 * Rule strings and compiled patterns for recognising box codes and BXI codes, read from system
	 * parameters on the first code submission.
	 */
	private String boxCodeRule = null;
	private Pattern boxCodePattern = null;
	private String bxiCodeRule = null;
	private Pattern bxiCodePattern = null;

	/** 开发者可设置属性 */
	private ConditionTree bound = null;
	/**
	 * Null means no stock limit; see setStockLimit for how it steers the matrix build.
	 */
	private String stockLimit = null;
	/**
	 * Receives each submitted RecordSet through its input method, or null when an empty code is
	 * accepted.
	 */
	public ProductBxiInputListener listener;
	/**
	 * When set, takes every submit error instead of the built-in dialog.
	 */
	public InputExceptionListener exceptionListener;
	/**
	 * Consulted only in overwrite mode while the matrix is being built.
	 */
	public QuantityLoadable quantityLoader = null;
	/**
	 * Whether the last successful listBxi load included a filter; ItemCheckAction and
	 * loadBxiRecords use it to decide on reloads.
	 */
	private boolean lastHasFilter = false;
	private boolean freezeAtWrong = false;
	private boolean beepEnabled = false;
	private boolean emptyAcceptable = false;
	private boolean bulkBxiEnabled = false;
	private boolean bxiDetailVisible = true;
	/**
	 * Output format shared by every submit path, built from the first source and kept until the
	 * panel is discarded.
	 */
	private RecordFormat recordFormat = null;
	private Record prodClsRecord = null;
	/**
	 * Last class fetch made by the matrix mode, kept so that the same code is not fetched again.
	 */
	private RecordSet[] prodClsRecordSets = null;
	private String externalRestrictionName = null;
	private Object externalRestrictionValue = null;
	private String uiConfig;
	private JComponent nextComponent = null;
	/** 界面上次状态记录 */
	private BigDecimal lastUnitId;
	/**
	 * Reset to null by clearData, so a reload is never skipped after the class changes.
	 */
	private BigDecimal lastProdClsId;
	/** 热键对应动作 */
	private HashMap<String, KeyStroke> keyStrokeMap = new HashMap<String, KeyStroke>();
	/**
	 * Hot-key action names (OP, SB, ES) mapped to their actions, and registered on the toolbar
	 * together with keyStrokeMap.
	 */
	private HashMap<String, Action> actionMap = new HashMap<String, Action>();

	private JLabel bxiCodeLabel;
	private JTextField singleLineBxiCodeField;
	private JPanel singleLineElementsPanel;
	private JPanel singleLineBxiCodePanel;
	private JPanel cardPanel;
	private JPanel editionPanel;
	private JComboBox editionCombo;
	private JLabel editionLabel;
	private JPanel toolBarPanel;
	private JPanel inputPanel;
	private JToolBar toolBar;
	private JLabel satNumLabel;
	private JLabel prodClsCodeLabel;
	private JPanel prodClsCodePanel;
	private JTextField singleLineProdClsCodeField;
	private JButton prodClsFindButton;
	private JLabel colorCodeLabel;
	private JComboBox colorCombo;
	private JComboBox satNumCombo;
	private JLabel boxLabel;
	private JSpinner boxSpinner;
	private SpinnerNumberModel boxSpinnerModel;
	private JButton submitButton;
	private JCheckBox lockedCheck;
	private JCheckBox continueButton;
	private JCheckBox qtyCmtdVisibleCheck;
	private JPanel matrixButtonsPanel;
	private JPanel singleLineToolBarFiller;
	private JCheckBox qtyAcblVisibleCheck;
	private JCheckBox matrixAccumulativeCheck;
	private JCheckBox qtyBkdVisibleCheck;
	private JCheckBox qtyInTranVisibleCheck;
	private JCheckBox qtyExpdVisibleCheck;
	private JCheckBox stkOnHandVisibleCheck;
	private JComboBox unitCombo;
	private JLabel unitLabel;
	private JPanel assistancePanel;
	private JCheckBox singleLineModeCheck;
	private JCheckBox accumulativeCheck;
	private JCheckBox overwriteCheck;
	private JCheckBox matrixModeCheck;

	private JPanel matrixToolBarFiller;
	private JPanel matrixPanel;
	private JCheckBox matrixOverwriteCheck;
	private JButton stkOnHandApplyButton;
	private JButton qtyAcblApplyButton;
	private JPanel matrixProdClsCodePanel;

	private JPanel matrixFillerPanel;
	private JLabel matrixProdClsCodeLabel;
	private JTextField matrixProdClsCodeField;
	private JButton matrixProdClsFindButton;
	private JLabel prodNameLabel;
	private JdbTextField prodNameField;
	private JLabel matrixModelLabel;
	private JdbTextField modelField;

	private JLabel matrixEditionLabel;
	private JComboBox matrixEditionCombo;
	private JPanel matrixSubmitButtonPanel;
	private JPanel detailPanel;
	private JPanel prodClsPanel;

	private JButton matrixSubmitButton;
	private JdbTable bxiTable;
	private TableScrollPane tableScrollPane;

	/**
	 * prodClsDataSet holds the one class header row bound to the name and model fields. bxiDataSet
	 * defines the detail columns. expandedDataSet is the per-spec view of bxiDataSet that the grid
	 * shows.
	 */
	private StorageDataSet prodClsDataSet;
	private StorageDataSet bxiDataSet;
	private TdDataSet expandedDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	/**
	 * The actions are created by field initialisers, which run before the constructor body, so
	 * initComponents can attach them to buttons.
	 */
	private OpenAction openAction = new OpenAction();
	private SubmitAction submitAction = new SubmitAction();
	private CancelAction cancelAction = new CancelAction();
	private ContinueAction continueAction = new ContinueAction();
	private QtyApplyAction qtyApplyAction = new QtyApplyAction();
	private ItemCheckAction itemCheckAction = new ItemCheckAction();

	/**
	 * Builds the lookup, header and detail data sets, then the toolbar with its two panels:
	 * single-line input on top and the hidden matrix panel below. The lookup sets start empty and
	 * are filled on first matrix use.
	 */
	private void initComponents() throws Exception {
		specDataSet = new StorageDataSet();

		colorDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		satDataSet = new StorageDataSet();

		prodClsDataSet = new StorageDataSet();

		// Header columns for the matrix class; the name and model text fields display this row.
		Column colProdClsProdClsId = new Column();
		colProdClsProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column colProdClsProdClsCode = new Column();
		colProdClsProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column colProdClsProdName = new Column();
		colProdClsProdName.setModel("PROD_CLS.PROD_NAME");

		Column colProdClsModel = new Column();
		colProdClsModel.setModel("PROD_CLS.MODEL");

		Column colProdClsQtyDigit = new Column();
		colProdClsQtyDigit.setVisible(0);
		colProdClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

		Column colProdClsMultiColor = new Column();
		colProdClsMultiColor.setModel("PROD_CLS.MULTI_COLOR");

		Column colProdClsMultiSpec = new Column();
		colProdClsMultiSpec.setModel("PROD_CLS.MULTI_SPEC");

		prodClsDataSet.setColumns(new Column[] { colProdClsProdClsId,
				colProdClsProdClsCode, colProdClsProdName, colProdClsModel,
				colProdClsQtyDigit, colProdClsMultiColor, colProdClsMultiSpec });
		prodClsDataSet.open();

		bxiDataSet = new StorageDataSet();

		// Detail columns of the grid, mostly hidden keys. Copies, old copies, boxes, old boxes and
		// the six stock quantities reuse two model definitions under their own names.
		Column colColorProdId = new Column();
		colColorProdId.setVisible(0);
		colColorProdId.setModel("COLOR.COLOR_ID");

		Column colColorCode = new Column();
		colColorCode.setEditable(false);
		// Color code and name are shown through pick lists that look up COLOR_ID in the color
		// lookup set.
		colColorCode.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		colColorCode.setModel("COLOR.COLOR_CODE");

		Column colColorName = new Column();
		colColorName.setEditable(false);
		colColorName.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		colColorName.setModel("COLOR.COLOR_NAME");

		Column colProdEdition = new Column();
		colProdEdition.setVisible(0);
		colProdEdition.setModel("PRODUCT.EDITION");

		Column colCodeEditionDesc = new Column();
		colCodeEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		colCodeEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		colCodeEditionDesc.setEditable(false);

		Column colColMdlIntQtyCopies = new Column();
		colColMdlIntQtyCopies.setModel("COL_MDL.INT_QTY");
		colColMdlIntQtyCopies.setColumnName("COPIES");
		colColMdlIntQtyCopies.setCaption(DataModel.getDefault().getCaption("COPIES"));
		colColMdlIntQtyCopies.setVisible(0);

		Column colColMdlIntQtyOldCopies = new Column();
		colColMdlIntQtyOldCopies.setModel("COL_MDL.INT_QTY");
		colColMdlIntQtyOldCopies.setColumnName("OLD_COPIES");
		colColMdlIntQtyOldCopies.setCaption(DataModel.getDefault().getCaption("COPIES"));
		colColMdlIntQtyOldCopies.setVisible(0);

		Column colSatEgnStr = new Column();
		colSatEgnStr.setModel("SAT.EGN_STR");
		colSatEgnStr.setVisible(0);

		Column colSatSatId = new Column();
		colSatSatId.setModel("SAT.SAT_ID");
		colSatSatId.setVisible(0);

		Column colSatSatNum = new Column();
		colSatSatNum.setModel("SAT.SAT_NUM");
		colSatSatNum.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NUM" }, new String[] { "SAT_ID" },
				"SAT_NUM", true));
		colSatSatNum.setEditable(false);

		Column colSatSatName = new Column();
		colSatSatName.setModel("SAT.SAT_NAME");
		colSatSatName.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NAME" }, new String[] { "SAT_ID" },
				"SAT_NAME", true));
		colSatSatName.setVisible(0);
		colSatSatName.setEditable(false);

		Column colSatTtlQty = new Column();
		colSatTtlQty.setModel("SAT.UNIT_QTY");
		colSatTtlQty.setVisible(0);

		// Bulk spec number and name are looked up by BLK_SPEC_ID rather than SPEC_ID, so a bulk
		// row shows its own spec.
		Column colSpecBlkSpecId = new Column();
		colSpecBlkSpecId.setModel("SPEC.SPEC_ID");
		colSpecBlkSpecId.setColumnName("BLK_SPEC_ID");
		colSpecBlkSpecId.setVisible(0);

		Column colSpecBlkSpecNum = new Column();
		colSpecBlkSpecNum.setModel("SPEC.SPEC_NUM");
		colSpecBlkSpecNum.setColumnName("BLK_SPEC_NUM");
		colSpecBlkSpecNum.setEditable(false);
		colSpecBlkSpecNum.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "BLK_SPEC_ID" },
				"SPEC_NUM", true));
		colSpecBlkSpecNum.setVisible(0);

		Column colSpecBlkSpecName = new Column();
		colSpecBlkSpecName.setModel("SPEC.SPEC_NAME");
		colSpecBlkSpecName.setColumnName("BLK_SPEC_NAME");
		colSpecBlkSpecName.setEditable(false);
		colSpecBlkSpecName.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" },
				"SPEC_NAME", true));
		colSpecBlkSpecName.setVisible(0);

		Column colSpecSpecId = new Column();
		colSpecSpecId.setModel("SPEC.SPEC_ID");
		colSpecSpecId.setVisible(0);

		Column colSpecSpecNum = new Column();
		colSpecSpecNum.setModel("SPEC.SPEC_NUM");
		colSpecSpecNum.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		colSpecSpecNum.setVisible(0);

		Column colEgnTblDtlQty = new Column();
		colEgnTblDtlQty.setModel("EGN_TBL_DTL.QTY");
		colEgnTblDtlQty.setEditable(false);

		Column colBox = new Column();
		colBox.setModel("COL_MDL.BOX");

		Column colOldBox = new Column();
		colOldBox.setModel("COL_MDL.BOX");
		colOldBox.setColumnName("OLD_BOX");
		colOldBox.setVisible(0);

		Column colBoxQty = new Column();
		colBoxQty.setModel("COL_MDL.DEC_QTY");
		colBoxQty.setColumnName("BOX_QTY");
		colBoxQty.setEditable(false);
		// Calculated column filled by the listener added in the constructor.
		colBoxQty.setCalcType(CalcType.CALC);

		// The six stock quantity columns start hidden and read-only; the checkboxes show them.
		Column colStkOnHand = new Column();
		colStkOnHand.setModel("COL_MDL.BOX");
		colStkOnHand.setColumnName("STK_ON_HAND");
		colStkOnHand.setCaption(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		colStkOnHand.setVisible(0);
		colStkOnHand.setEditable(false);

		Column colQtyExpd = new Column();
		colQtyExpd.setModel("COL_MDL.BOX");
		colQtyExpd.setColumnName("QTY_EXPD");
		colQtyExpd.setCaption(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		colQtyExpd.setVisible(0);
		colQtyExpd.setEditable(false);

		Column colQtyInTran = new Column();
		colQtyInTran.setModel("COL_MDL.BOX");
		colQtyInTran.setColumnName("QTY_IN_TRAN");
		colQtyInTran.setCaption(DataModel.getDefault().getCaption("B_QTY_IN_TRAN"));
		colQtyInTran.setVisible(0);
		colQtyInTran.setEditable(false);

		Column colQtyBkd = new Column();
		colQtyBkd.setModel("COL_MDL.BOX");
		colQtyBkd.setColumnName("QTY_BKD");
		colQtyBkd.setCaption(DataModel.getDefault().getCaption("B_QTY_BKD"));
		colQtyBkd.setVisible(0);
		colQtyBkd.setEditable(false);

		Column colQtyCmtd = new Column();
		colQtyCmtd.setModel("COL_MDL.BOX");
		colQtyCmtd.setColumnName("QTY_CMTD");
		colQtyCmtd.setCaption(DataModel.getDefault().getCaption("B_QTY_CMTD"));
		colQtyCmtd.setVisible(0);
		colQtyCmtd.setEditable(false);

		Column colQtyAcbl = new Column();
		colQtyAcbl.setModel("COL_MDL.BOX");
		colQtyAcbl.setColumnName("QTY_ACBL");
		colQtyAcbl.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
		colQtyAcbl.setVisible(0);
		colQtyAcbl.setEditable(false);

		bxiDataSet.setColumns(new Column[] {
				colColorProdId,
				colColorCode,
				colColorName,
				colProdEdition,
				colCodeEditionDesc,
				colSatEgnStr,
				colSatSatId,
				colSatSatNum,
				colSatSatName,
				colSatTtlQty,
				colSpecBlkSpecId,
				colSpecBlkSpecNum,
				colSpecBlkSpecName,
				colSpecSpecId,
				colSpecSpecNum,
				colEgnTblDtlQty,
				colColMdlIntQtyCopies,
				colColMdlIntQtyOldCopies,
				colBox,
				colOldBox,
				colBoxQty,
				colStkOnHand,
				colQtyExpd,
				colQtyInTran,
				colQtyBkd,
				colQtyCmtd,
				colQtyAcbl });
		bxiDataSet.open();

		// Insert and delete stay off for users; the matrix build turns insert on only while it
		// adds rows.
		expandedDataSet = new TdDataSet();
		expandedDataSet.addRowFilterListener(new ProductBxiDataSetRowFilterListener());
		expandedDataSet.setEnableInsert(false);
		expandedDataSet.setEnableDelete(false);
		this.setLayout(new BorderLayout());

		// Lets the panel dispose its floating toolbar window when it is removed.
		this.addAncestorListener(new ThisAncestorListener());

		// The toolbar carries all visible content, so floating it moves both input panels into its
		// own window.
		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
				DataModel.getDefault().getCaption("SAT")));
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		this.add(toolBar, BorderLayout.CENTER);

		toolBarPanel = new JPanel();
		toolBarPanel.setLayout(new GridBagLayout());
		toolBar.add(toolBarPanel);

		inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
						DataModel.getDefault().getCaption("SAT")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		toolBarPanel.add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));
		GridBagLayout gbLayout1 = new GridBagLayout();
		gbLayout1.rowWeights = new double[] { 1.0 };
		gbLayout1.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 1.0, 0.0, 0.0 };
		inputPanel.setLayout(gbLayout1);

		// The card names set here are the ones the constructor shows by.
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		inputPanel.add(cardPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						5), 0, 0));

		singleLineBxiCodePanel = new JPanel();
		GridBagLayout singleLineBxiCodeBagLayout = new GridBagLayout();
		singleLineBxiCodePanel.setLayout(singleLineBxiCodeBagLayout);
		singleLineBxiCodePanel.setName("singleLineModeBxiCodePanel");
		cardPanel.add(singleLineBxiCodePanel, singleLineBxiCodePanel.getName());

		bxiCodeLabel = new JLabel();
		bxiCodeLabel.setText(DataModel.getDefault().getLabel("BXI_CODE"));
		singleLineBxiCodePanel.add(bxiCodeLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));

		singleLineBxiCodeField = new JTextField();
		singleLineBxiCodeField.addKeyListener(new SingleLineModeBxiCodeFieldKeyListener());
		singleLineBxiCodePanel.add(singleLineBxiCodeField, new GridBagConstraints(1,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 5), 0, 0));

		singleLineElementsPanel = new JPanel();
		GridBagLayout singleLineElementsBagLayout = new GridBagLayout();
		singleLineElementsPanel.setLayout(singleLineElementsBagLayout);
		singleLineElementsPanel.setName("singleLineModeElementsPanel");
		cardPanel.add(singleLineElementsPanel, singleLineElementsPanel.getName());

		prodClsCodeLabel = new JLabel();
		singleLineElementsPanel.add(prodClsCodeLabel, new GridBagConstraints(0, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CLS_CODE"));

		prodClsCodePanel = new JPanel();
		singleLineElementsPanel.add(prodClsCodePanel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		BorderLayout prodClsCodePanelLayout = new BorderLayout();
		prodClsCodePanel.setLayout(prodClsCodePanelLayout);

		singleLineProdClsCodeField = new JTextField();
		singleLineProdClsCodeField.addKeyListener(new SingleLineModeProdClsCodeFieldKeyListener());
		singleLineProdClsCodeField.addFocusListener(new SingleLineModeProdClsCodeFieldFocusListener());
		singleLineProdClsCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		singleLineProdClsCodeField.setColumns(10);
		prodClsCodePanel.add(singleLineProdClsCodeField);

		prodClsFindButton = new JButton();
		prodClsFindButton.addActionListener(new SingleLineModeProdClsCodeButtonActionListener());
		prodClsCodePanel.add(prodClsFindButton, BorderLayout.LINE_END);
		prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodClsFindButton.setIcon(new ImageIcon(ProductBxiInputPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

		matrixButtonsPanel = new JPanel();
		singleLineElementsPanel.add(matrixButtonsPanel, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		GridBagLayout matrixButtonsBagLayout = new GridBagLayout();
		matrixButtonsPanel.setLayout(matrixButtonsBagLayout);
		matrixButtonsPanel.setVisible(false);

		colorCodeLabel = new JLabel();
		matrixButtonsPanel.add(colorCodeLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));

		colorCombo = new JComboBox();
		matrixButtonsPanel.add(colorCombo, new GridBagConstraints(1, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						5, 5), 0, 0));
		colorCombo.addKeyListener(new SingleLineModeColorCodeComboKeyListener());
		colorCombo.setEditable(true);
		colorCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 3));

		editionPanel = new JPanel();
		singleLineElementsPanel.add(editionPanel, new GridBagConstraints(3, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		GridBagLayout editionPanelBagLayout = new GridBagLayout();
		editionPanel.setLayout(editionPanelBagLayout);
		editionPanel.setVisible(false);

		editionLabel = new JLabel();
		editionPanel.add(editionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));
		editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));

		editionCombo = new JComboBox();
		editionPanel.add(editionCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						5), 0, 0));
		editionCombo.addKeyListener(new SingleLineModeEditionComboKeyListener());
		editionCombo.setEditable(true);
		editionCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 2));

		satNumLabel = new JLabel();
		singleLineElementsPanel.add(satNumLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		satNumLabel.setText(DataModel.getDefault().getLabel("SAT.SAT_NUM"));

		satNumCombo = new JComboBox();
		singleLineElementsPanel.add(satNumCombo, new GridBagConstraints(5, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		satNumCombo.addKeyListener(new SingleLineModeSatNumComboKeyListener());
		satNumCombo.setEditable(true);
		satNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 2));

		boxLabel = new JLabel();
		boxLabel.setText(DataModel.getDefault().getLabel("SAT.BOX"));
		inputPanel.add(boxLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));

		boxSpinner = new JSpinner();
		BigDecimal one = new BigDecimal(1);
		// A BigDecimal model starting at 1 with step 1 and no bounds until setBoxRange is called.
		boxSpinnerModel = new SpinnerNumberModel(one, null, null, one);
		boxSpinner = new JSpinner(boxSpinnerModel);
		boxSpinner.addKeyListener(new BoxSpinnerKeyListener());
		((JSpinner.DefaultEditor) boxSpinner.getEditor()).getTextField().setColumns(2);
		boxSpinner.setValue(BigDecimal.ONE);
		inputPanel.add(boxSpinner, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 5), 0, 0));

		lockedCheck = new JCheckBox(DataModel.getDefault().getCaption("LOCKED"));
		lockedCheck.addItemListener(new BoxLockedCheckItemListener());
		inputPanel.add(lockedCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));

		accumulativeCheck = new JCheckBox();
		accumulativeCheck.addItemListener(new SingleLineModeAccCheckItemListener());
		accumulativeCheck.setText(DataModel.getDefault().getCaption("ACCUMULATIVE"));
		inputPanel.add(accumulativeCheck, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));

		// A checkbox used as the continue button, bound to continueAction and hidden until a
		// frozen error needs it.
		continueButton = new JCheckBox();
		continueButton.setAction(continueAction);
		continueButton.setVisible(false);

		overwriteCheck = new JCheckBox();
		overwriteCheck.addItemListener(new SingleLineModeOvwCheckItemListener());
		overwriteCheck.setText(DataModel.getDefault().getCaption("OVERWRITE"));
		inputPanel.add(overwriteCheck, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));

		matrixModeCheck = new JCheckBox();
		matrixModeCheck.addActionListener(new MatrixModeCheckActionListener());
		matrixModeCheck.setText(DataModel.getDefault().getCaption("MATRIX"));
		inputPanel.add(matrixModeCheck, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));

		matrixToolBarFiller = new JPanel();
		inputPanel.add(matrixToolBarFiller, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 5), 0, 0));
		matrixToolBarFiller.setLayout(new BorderLayout());

		inputPanel.add(continueButton, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5,
						0), 0, 0));

		submitButton = new JButton();
		submitButton.setAction(submitAction);
		inputPanel.add(submitButton, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 5, 5), 0, 0));

		// The matrix panel stays hidden until the toolbar floats.
		matrixPanel = new JPanel();
		matrixPanel.setVisible(false);
		GridBagLayout matrixPanelLayout = new GridBagLayout();
		matrixPanel.setLayout(matrixPanelLayout);
		toolBarPanel.add(matrixPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
						0), 0, 0));

		prodClsPanel = new JPanel();
		prodClsPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("PROD_CLS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout prodClsPanelLayout = new GridBagLayout();
		prodClsPanel.setLayout(prodClsPanelLayout);
		matrixPanel.add(prodClsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
						0), 0, 0));

		matrixProdClsCodeLabel = new JLabel();
		matrixProdClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		prodClsPanel.add(matrixProdClsCodeLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));

		matrixProdClsCodePanel = new JPanel();
		matrixProdClsCodePanel.setLayout(new BorderLayout());
		prodClsPanel.add(matrixProdClsCodePanel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 5, 5), 0, 0));

		matrixProdClsCodeField = new JTextField();
		matrixProdClsCodeField.addKeyListener(new MatrixModeProdClsCodeFieldKeyListener());
		matrixProdClsCodeField.addFocusListener(new MatrixModeProdClsCodeFieldFocusListener());
		matrixProdClsCodeField.setColumns(10);
		matrixProdClsCodePanel.add(matrixProdClsCodeField);

		matrixProdClsFindButton = new JButton();
		matrixProdClsFindButton.addActionListener(new MatrixModeProdClsCodeButtonActionListener());
		matrixProdClsFindButton.setMargin(new Insets(0, 0, 0, 0));
		matrixProdClsFindButton.setIcon(new ImageIcon(ProductInputPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		matrixProdClsCodePanel.add(matrixProdClsFindButton, BorderLayout.EAST);

		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		prodClsPanel.add(prodNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5,
						0), 0, 0));

		prodNameField = new JdbTextField();
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setDataSet(prodClsDataSet);
		prodNameField.setEditable(false);
		prodClsPanel.add(prodNameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 5, 5), 0, 0));

		matrixModelLabel = new JLabel();
		matrixModelLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MODEL"));
		prodClsPanel.add(matrixModelLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0,
						5, 0), 0, 0));

		modelField = new JdbTextField();
		modelField.setColumns(8);
		modelField.setEditable(false);
		modelField.setDataSet(prodClsDataSet);
		modelField.setColumnName("MODEL");
		prodClsPanel.add(modelField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 5, 5), 0, 0));

		matrixEditionLabel = new JLabel();
		matrixEditionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
		prodClsPanel.add(matrixEditionLabel, new GridBagConstraints(6, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 5, 0), 0, 0));

		matrixEditionCombo = new JComboBox();
		matrixEditionCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
		matrixEditionCombo.addItemListener(new MatrixModeEditionComboItemListener());
		prodClsPanel.add(matrixEditionCombo, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 5), 0, 0));

		matrixSubmitButtonPanel = new JPanel();
		GridBagLayout matrixSubmitButtonPanelLayout = new GridBagLayout();
		matrixSubmitButtonPanel.setLayout(matrixSubmitButtonPanelLayout);
		matrixPanel.add(matrixSubmitButtonPanel, new GridBagConstraints(1, 0, 1, 3,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						0, 0, 0, 0), 0, 0));

		matrixSubmitButton = new JButton();
		// The matrix submit button shares submitAction with the single-line one, and the branch
		// taken depends on which panel is visible.
		matrixSubmitButton.setAction(submitAction);
		matrixSubmitButtonPanel.add(matrixSubmitButton, new GridBagConstraints(0, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		stkOnHandApplyButton = new JButton();
		// The text is set after the action, since setAction copies the action's empty name onto
		// the button.
		stkOnHandApplyButton.setAction(qtyApplyAction);
		stkOnHandApplyButton.setText(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		matrixSubmitButtonPanel.add(stkOnHandApplyButton, new GridBagConstraints(0,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		stkOnHandApplyButton.setVisible(false);

		qtyAcblApplyButton = new JButton();
		qtyAcblApplyButton.setAction(qtyApplyAction);
		qtyAcblApplyButton.setText(DataModel.getDefault().getCaption("B_QTY_ACBL"));
		matrixSubmitButtonPanel.add(qtyAcblApplyButton, new GridBagConstraints(0, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		qtyAcblApplyButton.setVisible(false);

		matrixAccumulativeCheck = new JCheckBox();
		matrixAccumulativeCheck.addItemListener(new MatrixModeAccCheckItemListener());

		matrixFillerPanel = new JPanel();
		matrixFillerPanel.setLayout(new BorderLayout());
		matrixSubmitButtonPanel.add(matrixFillerPanel, new GridBagConstraints(0, 3,
				1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));
		matrixAccumulativeCheck.setText(DataModel.getDefault().getCaption("ACCUMULATIVE"));
		matrixSubmitButtonPanel.add(matrixAccumulativeCheck, new GridBagConstraints(
				0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

		matrixOverwriteCheck = new JCheckBox();
		matrixOverwriteCheck.addItemListener(new MatrixModeOvwCheckItemListener());
		matrixOverwriteCheck.setText(DataModel.getDefault().getCaption("OVERWRITE"));
		matrixSubmitButtonPanel.add(matrixOverwriteCheck, new GridBagConstraints(0,
				5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

		singleLineModeCheck = new JCheckBox();
		singleLineModeCheck.addActionListener(new SingleLineModeCheckActionListener());
		singleLineModeCheck.setText(DataModel.getDefault().getCaption("SINGLE_LINE"));
		matrixSubmitButtonPanel.add(singleLineModeCheck, new GridBagConstraints(0, 6,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		detailPanel = new JPanel();
		detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("DETAIL_INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		detailPanel.setLayout(new BorderLayout());
		matrixPanel.add(detailPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
						0), 0, 0));

		tableScrollPane = new TableScrollPane();
		detailPanel.add(tableScrollPane);

		bxiTable = new JdbTable();
		bxiTable.setName("productBxiTable");
		// The scroll pane asks for 30 by 15 row heights, so its size follows the table font.
		bxiTable.setDataSet(expandedDataSet);
		tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30,
				bxiTable.getRowHeight() * 15));
		tableScrollPane.setViewportView(bxiTable);

		// Stays hidden until refreshUnitScope finds at least one unit.
		assistancePanel = new JPanel();
		assistancePanel.setVisible(false);
		GridBagLayout matrixSearchPanelLayout = new GridBagLayout();
		assistancePanel.setLayout(matrixSearchPanelLayout);
		assistancePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("ASSISTANCE_INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		matrixPanel.add(assistancePanel, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

		unitLabel = new JLabel();
		unitLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT"));
		assistancePanel.add(unitLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0,
						5), 0, 0));

		unitCombo = new JComboBox();
		unitCombo.addItemListener(new UnitComboItemListener());
		unitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		assistancePanel.add(unitCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						5), 0, 0));

		// All six checkboxes share itemCheckAction, and each gets its caption after the action is
		// set.
		stkOnHandVisibleCheck = new JCheckBox();
		stkOnHandVisibleCheck.setAction(itemCheckAction);
		stkOnHandVisibleCheck.setText(DataModel.getDefault().getCaption("B_STK_ON_HAND"));
		assistancePanel.add(stkOnHandVisibleCheck, new GridBagConstraints(2, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		qtyExpdVisibleCheck = new JCheckBox();
		qtyExpdVisibleCheck.setAction(itemCheckAction);
		qtyExpdVisibleCheck.setText(DataModel.getDefault().getCaption("B_QTY_EXPD"));
		assistancePanel.add(qtyExpdVisibleCheck, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 5), 0, 0));

		qtyInTranVisibleCheck = new JCheckBox();
		qtyInTranVisibleCheck.setAction(itemCheckAction);
		qtyInTranVisibleCheck.setText(DataModel.getDefault().getCaption("B_QTY_IN_TRAN"));
		assistancePanel.add(qtyInTranVisibleCheck, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));

		qtyBkdVisibleCheck = new JCheckBox();
		qtyBkdVisibleCheck.setAction(itemCheckAction);
		qtyBkdVisibleCheck.setText(DataModel.getDefault().getCaption("B_QTY_BKD"));
		assistancePanel.add(qtyBkdVisibleCheck, new GridBagConstraints(5, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 5), 0, 0));

		qtyCmtdVisibleCheck = new JCheckBox();
		qtyCmtdVisibleCheck.setAction(itemCheckAction);
		qtyCmtdVisibleCheck.setText(DataModel.getDefault().getCaption("B_QTY_CMTD"));
		assistancePanel.add(qtyCmtdVisibleCheck, new GridBagConstraints(6, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 5), 0, 0));

		qtyAcblVisibleCheck = new JCheckBox();
		qtyAcblVisibleCheck.setAction(itemCheckAction);
		qtyAcblVisibleCheck.setText(DataModel.getDefault().getCaption("B_QTY_ACBL"));
		assistancePanel.add(qtyAcblVisibleCheck, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 5), 0, 0));

		singleLineToolBarFiller = new JPanel();
		singleLineToolBarFiller.setLayout(new BorderLayout());
		assistancePanel.add(singleLineToolBarFiller, new GridBagConstraints(8, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

	}
}
