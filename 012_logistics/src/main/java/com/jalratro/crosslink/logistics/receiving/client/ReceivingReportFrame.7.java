package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReceivingReportFrame extends MasterDetailFrame {

	private JLabel acceptanceFlowLabel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private ProductInputPanel damagedProductInputPanel;
	private ProductBxiInputPanel bxiProcProductInputPanel;
	private BoxInputPanel boxInputPanel;
	private JCheckBox assistInputCheckBox;
	private JCheckBox boxAssisInputCheck;
	private JCheckBox spreadCheckBox;
	private JCheckBox productInputCheckBox;
	private JLabel boxSumCaptionLabel;
	private JCheckBox detailLineProcCheckBox;
	private JCheckBox bxiLineProcCheckBox;
	private JPanel boxPanel;
	private JPanel bxiLinePanel;
	private JComboBox bxiComboBox;
	private JdbTable bxiTable;
	private JdbLabel rcvBoxSumLabel;
	private JdbLabel acptBoxSumLabel;
	private JdbLabel boxQtySumLabel;
	private JdbLabel boxSumLabel;
	private JComboBox acceptedComboBox;
	private JPanel boxPanel2;
	private JLabel statusLabel;
	private JPanel boxSpreadPanel;
	private JdbLabel bxiTtlRcvQtyValue;
	private JdbLabel acptBoxQtySumLabel;
	private TdDataSet lineDataSet;
	private TdDataSet classDataSet;
	private JButton actionButton;
	private JButton boxButton;
	private JButton acceptRecordButton;

	private StorageDataSet productClassDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet unitDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet qtyBoxDataSet;
	private StorageDataSet cacheDataSet;
	private TdDataSet boxDataSet3;
	private StorageDataSet boxAcceptDataSet;
	private StorageDataSet acceptMetaDataSet;
	private StorageDataSet boxDataSet2;
	private StorageDataSet satDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet dmgDataSet;
	private StorageDataSet rsnDataSet;
	private StorageDataSet filterDataSet;
	private StorageDataSet assisDataSet;
	private StorageDataSet boxDataSet;
	private RecordSet acceptRecordSet;
	private RecordSet boxRecordSet3;
	private boolean processControlEnabled = false;
	private boolean acceptanceFirstReturnFlowEnabled = false;
	private String productInputStockLimit;
	private String bxiStockLimit;
	private boolean productFreezeAtWrong;
	private boolean bxiFreezeAtWrong;
	private boolean boxFreezeAtWrong;
	private String mandatoryFields;
	private boolean boxCheckEnabled;
	private boolean acceptEnabled;
	private boolean bxiUnitColumnsVisible = false;
	private boolean failureRateVisible = false;
	private boolean freeProductBxiEnabled = true;
	private boolean bulkBxiEnabled = true;
	private String productBxiDisplayMode = "";
	private String documentType;
	private int dateRangeDays = -1;
	
	
	@Override
	protected void prepared(Object data) {

		try {
			// An unset or non-numeric parameter makes the parse throw, and the exception is
			// swallowed, so dateRangeDays keeps its initial -1.
			dateRangeDays = new Integer(
					SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		}
		catch (Exception e) {
		}
		
		// Positional payload. Slots 0–4 and 8–10 are record sets, 5 holds the expanded key values
		// list, 6 the captions map and 7 the default expanded key value. The casts below depend on
		// this layout.
		Object[] prepareData = (Object[]) data;

		DataSetHelper.loadFromRecordSet(productClassDataSet,
				(RecordSet) prepareData[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
				(RecordSet) prepareData[1]);
		DataSetHelper.loadFromRecordSet(dmgDataSet, (RecordSet) prepareData[2]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) prepareData[3]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) prepareData[4]);
		DataSetHelper.loadFromRecordSet(unitDataSet, (RecordSet) prepareData[8]);
		DataSetHelper.loadFromRecordSet(rsnDataSet, (RecordSet) prepareData[9]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) prepareData[10]);

		// 初始化Combox
		Vector items = new Vector();
		// Slot 0 is used twice, loaded into productClassDataSet above and turned into combo items
		// here. Both combo boxes share one model built from the same items vector.
		RecordSet prodClsRs = (RecordSet) prepareData[0];
		for (int i = 0; i < prodClsRs.recordCount(); i++)
			items.add(new CodeValue(
					prodClsRs.getRecord(i).getField("CODE").getString(),
					prodClsRs.getRecord(i).getField("DESCRIPTION").getString()));
		acceptedComboBox.setModel(new DefaultComboBoxModel(items));
		bxiComboBox.setModel(new DefaultComboBoxModel(items));

		StringBuffer cachedKeyProdCls = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
		// The same buffer is passed to the extender and only read afterwards in the PROD_CLS_CODE
		// key spec. That key spec therefore reflects whatever the extender left in it.
		DocProductClassColumnsExtender.extend(this.documentType, detailDataSet,
				cachedKeyProdCls, null);
		DocProductClassColumnsExtender.extend(this.documentType, boxDataSet2,
				null, null);
		detailTable
				.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		classDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + cachedKeyProdCls.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=FL_RATE;REMARKS;ROW_NUM;MAX_ROW_NUM" });
		classDataSet.setValueColumns(new String[] { "RCV_QTY=#S",
				"ACPT_QTY=#S"
		});
		classDataSet
				.setEnabledValueColumns(new String[] { "RCV_QTY", "ACPT_QTY" });
		classDataSet.setExpandedKeyValues((ArrayList) prepareData[5]);
		classDataSet.setExpandedKeyCaptions((HashMap) prepareData[6]);
		classDataSet.setExpandedKeyName("SPEC_NUM");
		classDataSet.setDefaultExpandedKeyValue((Variant) prepareData[7]);

		{
			// This read-only setting depends on freeProductBxiEnabled, but QTY is made writable
			// again further down, so the later call decides the final state.
			qtyBoxDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
			StringBuffer qtyBoxCachedKeyProdCls = new StringBuffer(
					"PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
			DocProductClassColumnsExtender.extend(this.documentType,
					qtyBoxDataSet, qtyBoxCachedKeyProdCls, null);
			if (bulkBxiEnabled) {
				qtyBoxDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
				qtyBoxDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
				productBxiInputPanel.setBulkBxiEnabled(true);
			}
			// The SAT_NAME column is shown only for display modes "N" or "B", compared
			// case-insensitively. An empty mode shows neither.
			boolean satEnabled = this.productBxiDisplayMode
					.equalsIgnoreCase("N")
					|| this.productBxiDisplayMode.equalsIgnoreCase("B");
			if (satEnabled)
				qtyBoxDataSet.getColumn("SAT_NAME").setVisible(1);
			// isOnlySum holds only when free per-product box entry is off and the display mode is
			// "N". It hides the box detail and changes the QTY value column format below.
			boolean isOnlySum = !freeProductBxiEnabled
					&& this.productBxiDisplayMode.equalsIgnoreCase("N");
			DocProductClassColumnsExtender.extend(this.documentType,
					cacheDataSet, null, null);
			productBxiInputPanel.setBxiDetailVisible(!isOnlySum);
			lineDataSet.setKeyColumns(new String[] {
					"PROD_CLS_CODE:*=" + qtyBoxCachedKeyProdCls.toString(),
					"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
					"EDITION:#*=EDITION_DESC",
					"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"+
					"BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
					"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
					"*=RCV_BOX;RCV_BOX_QTY;ACPT_BOX;ACPT_BOX_QTY;"
							+ "REJ_BOX;FL_RATE;REMARKS;LINE_NUM;MAX_LINE_NUM;"
							+ "RCV_BOX_SUM;RCV_BOX_QTY_SUM;ACPT_BOX_SUM;ACPT_BOX_QTY_SUM"
			});
			// With only sums shown, the value column spec drops the "#" prefix, so "QTY=S" is used
			// instead of "QTY=#S". The same rule is applied to boxDataSet3 below.
			lineDataSet.setValueColumns(new String[] { "QTY="
					+ (isOnlySum ? "" : "#") + "S" });
			lineDataSet.setEnabledValueColumns(new String[] { "QTY" });
			lineDataSet.setExpandedKeyValues((ArrayList) prepareData[5]);
			lineDataSet.setExpandedKeyCaptions((HashMap) prepareData[6]);
			lineDataSet.setExpandedKeyName("SPEC_NUM");
			lineDataSet.setDefaultExpandedKeyValue((Variant) prepareData[7]);
			try {
				// The listener already on lineDataSet is captured and removed, and the new one
				// calls it first. Re-adding without removing it would make both run separately,
				// and the old one's results could be overwritten out of order.
				final CalcFieldsListener previousListener = lineDataSet
						.getCalcFieldsListener();
				if (previousListener != null) {
					lineDataSet.removeCalcFieldsListener(previousListener);
				}

				lineDataSet.addCalcFieldsListener(new CalcFieldsListener() {

					@Override
					public void calcFields(ReadRow row, DataRow calcRow,
							boolean ordinal) {
						if (previousListener != null) {
							previousListener.calcFields(row, calcRow, ordinal);
						}

						// Chains to the listener that was installed before this one, so its
						// calculated fields are set first and "QTY$SUM" in calcRow is already
						// filled when the box quantities below read it. Removing the chaining
						// would leave that sum unset.
						if (row.isNull("RCV_BOX")) {
							calcRow.setAssignedNull("RCV_BOX_QTY");
						} else {
							// The received box quantity is the box count times the per-box
							// quantity total, so 3 boxes with a "QTY$SUM" of 12 give 36. A null
							// box count gives a null quantity, not zero.
							calcRow.setBigDecimal("RCV_BOX_QTY", row
									.getBigDecimal("RCV_BOX").multiply(
											calcRow.getBigDecimal("QTY$SUM")));
						}

						if (row.isNull("ACPT_BOX")) {
							calcRow.setAssignedNull("ACPT_BOX_QTY");
						} else {
							calcRow.setBigDecimal("ACPT_BOX_QTY", row
									.getBigDecimal("ACPT_BOX").multiply(
											calcRow.getBigDecimal("QTY$SUM")));
						}
					}
				});
			} catch (Exception e) {
			}

			bxiTtlRcvQtyValue.setColumnName("RCV_BOX_QTY_SUM");
			rcvBoxSumLabel.setColumnName("RCV_BOX_SUM");
			acptBoxQtySumLabel.setColumnName("ACPT_BOX_QTY_SUM");
			acptBoxSumLabel.setColumnName("ACPT_BOX_SUM");
			qtyBoxDataSet.getColumn("QTY").setReadOnly(false);
			if (bulkBxiEnabled) {
				cacheDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
				cacheDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
				bxiProcProductInputPanel.setBulkBxiEnabled(true);
			}
			if (satEnabled)
				cacheDataSet.getColumn("SAT_NAME").setVisible(1);

			boxDataSet3
					.setKeyColumns(new String[] {
							"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
									+ "SPEC_GRP_ID",
							"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
							"EDITION:#*=EDITION_DESC",
							"DMG_TYPE=DMG_TYPE_DESC",
							"DMG_RSN=DMG_RSN_DESC",
							"ACCEPTED=ACCEPTED_DESC",
							"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"+
							"BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
							"*=BOX;BOX_QTY;REMARKS;LINE_NUM;ITEM_NUM;BOX_SUM;BOX_QTY_SUM"
					});
			boxDataSet3.setValueColumns(new String[] { "QTY="
					+ (isOnlySum ? "" : "#") + "S" });
			boxDataSet3.setEnabledValueColumns(new String[] { "QTY" });
			boxDataSet3.setExpandedKeyValues((ArrayList) prepareData[5]);
			boxDataSet3.setExpandedKeyCaptions((HashMap) prepareData[6]);
			boxDataSet3.setExpandedKeyName("SPEC_NUM");
			boxDataSet3.setDefaultExpandedKeyValue((Variant) prepareData[7]);
			try {
				// Same wrap-and-chain pattern as for lineDataSet. BOX_QTY is BOX times "QTY$SUM",
				// and it stays null when BOX is null.
				final CalcFieldsListener calcFieldsListener = boxDataSet3
						.getCalcFieldsListener();
				if (calcFieldsListener != null) {
					boxDataSet3.removeCalcFieldsListener(calcFieldsListener);
				}

				boxDataSet3.addCalcFieldsListener(new CalcFieldsListener() {

					@Override
					public void calcFields(ReadRow row, DataRow calcRow,
							boolean ordinal) {
						if (calcFieldsListener != null) {
							calcFieldsListener.calcFields(row, calcRow, ordinal);
						}

						if (row.isNull("BOX")) {
							calcRow.setAssignedNull("BOX_QTY");
						} else {
							calcRow.setBigDecimal("BOX_QTY", row
									.getBigDecimal("BOX").multiply(
											calcRow.getBigDecimal("QTY$SUM")));
						}
					}
				});
			} catch (Exception e) {
			}

			boxQtySumLabel.setColumnName("BOX_QTY_SUM");
			boxSumLabel.setColumnName("BOX_SUM");
			boxSumCaptionLabel.setVisible(false);

		}

		// doClick fires each checkbox's action as if the user had clicked it, so these defaults go
		// through the same handlers. Each toggles from the checkbox's current state rather than
		// forcing it to selected.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
			spreadCheckBox.doClick();
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
			productInputCheckBox.doClick();
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
			assistInputCheckBox.doClick();
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("BOX_INPUT_DEFAULT_VISIBLE")))
			boxAssisInputCheck.doClick();

		acceptanceFirstReturnFlowEnabled = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("ACCEPTANCE_FIRST_RETURN_FLOW_ENABLED"));
		if (acceptanceFirstReturnFlowEnabled)
			acceptanceFlowLabel.setForeground(null);
		processControlEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("RCR_PROCESS_CONTROL_ENABLED"));
		detailLineProcCheckBox.setVisible(processControlEnabled);
		bxiLineProcCheckBox.setVisible(processControlEnabled);
		// The panels are visible only when process control is on and the matching checkbox is
		// already selected. Because this runs after the defaults above, any state those clicks
		// changed is taken into account.
		boxPanel.setVisible(processControlEnabled && detailLineProcCheckBox.isSelected());
		bxiLinePanel.setVisible(processControlEnabled && bxiLineProcCheckBox.isSelected());
		// indexOfComponent is looked up each time, so the tab is found by its panel rather than by
		// a fixed index.
		detailPane.setEnabledAt(detailPane.indexOfComponent(this.boxPanel2),
				processControlEnabled);
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(boxSpreadPanel), processControlEnabled);
		// make every column of these data sets non-editable
		for (int i = 0; i < filterDataSet.columnCount(); i++)
			filterDataSet.getColumn(i).setEditable(false);
		for (int i = 0; i < assisDataSet.columnCount(); i++)
			assisDataSet.getColumn(i).setEditable(false);

		// Detaching and reattaching the same data set rebinds the table, so it picks up the
		// columns added by the extender and the header settings made above.
		if (detailTable.getDataSet() == detailDataSet) {
			detailTable.setDataSet(null);
			detailTable.setDataSet(detailDataSet);
		}

		// The record set takes its format from boxAcceptDataSet's metadata, so its fields follow
		// that data set's columns. ACPT_BOX is locked in the line grid while box checking is on.
		if (boxCheckEnabled) {
			actionButton.setVisible(true);
			acceptRecordButton.setVisible(true);
			RecordFormat currentFormat = new RecordFormat("@");
			DataSetHelper
					.saveMetaToRecordFormat(boxAcceptDataSet, currentFormat);
			boxRecordSet3 = new RecordSet(currentFormat);

			lineDataSet.getColumn("ACPT_BOX").setEditable(false); // 設置不可編輯
		}
		// Same pattern, using acceptMetaDataSet for the format. ACPT_BOX is locked in boxDataSet.
		if (acceptEnabled) {
			boxButton.setVisible(true);
			RecordFormat boxRecordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(acceptMetaDataSet,
					boxRecordFormat);
			acceptRecordSet = new RecordSet(boxRecordFormat);
			boxDataSet.getColumn("ACPT_BOX").setEditable(false);
		}
		damagedProductInputPanel.setOverwrite(false);
		damagedProductInputPanel.setOverwriteVisible(false);

		productInputPanel.setStockLimit(productInputStockLimit);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		damagedProductInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
		boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);

		// 设置必填字段的汉字颜色
		mandatoryFields = SysParameterHelper
				.getValue("RCR_PROCESS_MANDATORY_FIELDS");
		// The parameter is a ";"-separated list of names. Only DMG_TYPE and DMG_RSN are
		// recognized, other names are ignored, and a null or empty value skips the loop. Duplicate
		// names only reapply the same color.
		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			for (String field : mandatoryFields.split(";")) {
				if (field.equals("DMG_TYPE")) {
					boxDataSet2.getColumn(field).setHeaderForeground(
							SystemColor.activeCaption);
				}
				if (field.equals("DMG_RSN")) {
					boxDataSet2.getColumn(field).setHeaderForeground(
							SystemColor.activeCaption);
				}
			}
		}
		
		// Column visibility is changed last, after the extender and key setup above, so that the
		// hiding is what remains in effect.
		if(!this.bxiUnitColumnsVisible) {
			this.lineDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.lineDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		
		if(!this.failureRateVisible) {
			this.detailDataSet.getColumn("FL_RATE").setVisible(0);
			this.lineDataSet.getColumn("FL_RATE").setVisible(0);
		}
	}

}
