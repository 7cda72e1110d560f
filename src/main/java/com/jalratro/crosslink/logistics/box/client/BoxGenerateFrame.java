/*
 * Builds a desktop frame that lists the boxes still to be generated for one source document and
 * sends the chosen box counts to the server. prepareData fetches lookup record sets and a
 * day-count parameter, and prepared loads them into pick-list data sets and sets up the spec
 * pivot. listEntity reads the filter row, calls BoxGenerate.list and expands each returned box
 * into one row per spec; listTdDataSet pivots those rows for the table. The allocate action fills
 * TASK_BOX for the selected rows. The generate action sends rows with a positive TASK_BOX to the
 * server on a worker, and a hook then updates or removes those rows and can open the new boxes.
 * srcDocRecord is shared by the number lookup, the number validator and the type listener.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.box.intf.BoxGenerate;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.VendeeComplimentaryNote;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Single-data-set frame: dataSet holds one row per box and spec, and the table shows
 * listTdDataSet, a pivot over dataSet. New, save, delete, cancel and filter buttons are hidden,
 * and insert and delete privileges are forced off, so the only edits are TASK_BOX values and the
 * row updates done after a generate.
 */
public class BoxGenerateFrame extends SingleDataSetFrame {

	/**
	 * Fills TASK_BOX on the selected rows; showRowStatus enables it only when some selected row
	 * still has boxes outstanding.
	 */
	private BoxGenerateFrame.AssignAction allocateAction = new BoxGenerateFrame.AssignAction();
	/**
	 * Sends positive TASK_BOX rows to the server; showStatus enables it only while the list has
	 * rows.
	 */
	private BoxGenerateFrame.GenerateAction generateAction = new BoxGenerateFrame.GenerateAction();

	private JPanel filterSpacerPanel;
	private JButton allocateButton;
	private JButton generateButton;

	/**
	 * Pick-list source for the source doc type combo; prepared keeps only four codes in it.
	 */
	protected StorageDataSet docTypeDataSet;
	/**
	 * One-row criteria set; listEntity and the generate action read SRC_DOC_TYPE, SRC_DOC_UNIT_ID
	 * and SRC_DOC_NUM from it.
	 */
	private StorageDataSet filterDataSet;
	/**
	 * Edition codes and descriptions, used by the EDITION_DESC pick lists in both the filter and
	 * the list.
	 */
	private StorageDataSet editionDataSet;
	/**
	 * Colors keyed by COLOR_ID, used to resolve color code and name columns.
	 */
	private StorageDataSet colorDataSet;
	/**
	 * Specs keyed by SPEC_ID, used to resolve SPEC_NUM, SPEC_CODE and SPEC_NAME in the list.
	 */
	private StorageDataSet specDataSet;

	private JdbComboBox srcDocTypeCombo;
	private JLabel srcDocTypeLabel;
	private JLabel srcDocNumLabel;
	private JPanel srcDocNumPanel;
	private JdbTextField srcDocNumField;
	private JdbButton srcDocNumButton;

	/**
	 * Last source document loaded, either picked in the lookup dialog or fetched for a typed
	 * number. The number validator compares against it to skip a second server call, and it is set
	 * to null when the type changes or the document is not effective.
	 */
	private Record srcDocRecord;
	/**
	 * When checked, the generate hook opens the box view filtered to the boxes just made.
	 */
	protected JCheckBox openAftGenCheck;

	/**
	 * Pivot view the table is bound to; generate reads and updates rows through it rather than
	 * through dataSet.
	 */
	private TdDataSet listTdDataSet;
	/**
	 * Length in days of the default date range; -1 means the DEFAULT_DAYS_IN_DOC_FILTER parameter
	 * was not read, and initializeFilter then sets no dates.
	 */
	private int defaultDays = -1;

	/**
	 * Builds the components first; if that throws, the trace is printed and construction still
	 * goes on to pack and to register the selection listener.
	 */
	public BoxGenerateFrame() {
		this.setBounds(0, 0, 720, 540);

		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The overridden pack below also switches the table to multiple-interval selection after
		// super.pack.
		this.pack();

		// Allocation state is recomputed each time the table selection changes.
		this.listTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				BoxGenerateFrame.this.showRowStatus();
			}
		});
	}

	/**
	 * Re-evaluates the generate action and commits any pending edit each time the current row
	 * moves.
	 */
	protected void afterNavigate() {
		this.showStatus();
	}

	protected void afterRefresh() {
		// The table is detached and reattached so it picks up the rebuilt pivot over the refreshed
		// data set.
		this.listTable.setDataSet(null);
		this.listTdDataSet.setDataSet(this.dataSet);
		this.listTable.setDataSet(this.listTdDataSet);
	}

	/**
	 * The filterDataSet parameter hides the field of the same name, so dates go into whichever
	 * filter set the caller passes.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		// Dates are set only when the filter has those columns and a positive number of days was
		// configured.
		if (this.defaultDays > 0) {
			// The calendar starts at the current time, so TO_DATE becomes today, and FROM_DATE is
			// moved back from that same instant.
			Calendar cal = Calendar.getInstance();
			String column = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(column) != null) {
				filterDataSet.setDate(column, new Date(cal.getTimeInMillis()));
			}

			column = "DOC_DATE#FROM_DATE";

			if (filterDataSet.hasColumn(column) != null) {
				// The range covers defaultDays days including today; for example 7 gives a start
				// date six days back.
				cal.add(Calendar.DATE, -(this.defaultDays - 1));
				filterDataSet.setDate(column, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Only canView depends on the server check; the message holder is filled by validate and not
	 * read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		// View access comes from the BOX_GENERATE privilege; inserting and deleting are always off
		// for this frame.
		this.canView = Boolean.valueOf(SysUserPaHelper.validate((String) null, "BOX_GENERATE", Global.UNKNOWN_ID, message))
				.booleanValue();
		this.canInsert = false;
		this.canDelete = false;
	}

	/**
	 * Creates the five storage sets and defines the filter and list columns. It then builds the
	 * pivot, hides the unused toolbar buttons, adds the allocate and generate buttons and the
	 * open-after check box, and lays out the source type and number fields. The pick lists refer
	 * to the lookup sets, which are empty until prepared loads them.
	 */
	private void initComponents() throws Exception {

		this.docTypeDataSet = new StorageDataSet();
		this.filterDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();

		// Filter row columns start here; only SRC_DOC_TYPE, SRC_DOC_TYPE_DESC, SRC_DOC_NUM and
		// SRC_DOC_UNIT_ID are read or bound to controls in this frame.
		Column columnBOX_CODE = new Column();
		columnBOX_CODE.setModel("BOX.BOX_CODE");
		Column columnBXI_ENABLED = new Column();
		columnBXI_ENABLED.setVisible(0);
		columnBXI_ENABLED.setModel("BOX.BXI_ENABLED");
		Column columnUID_ENABLED = new Column();
		columnUID_ENABLED.setVisible(0);
		columnUID_ENABLED.setModel("BOX.UID_ENABLED");
		Column columnBOX_PROD_CLS_ID = new Column();
		columnBOX_PROD_CLS_ID.setModel("BOX.PROD_CLS_ID");
		columnBOX_PROD_CLS_ID.setVisible(0);
		Column columnPROD_CLS_PROD_CLS_CODE = new Column();
		columnPROD_CLS_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
		Column columnPROD_CLS_PROD_NAME = new Column();
		columnPROD_CLS_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
		Column columnBOX_COLOR_ID = new Column();
		columnBOX_COLOR_ID.setModel("BOX.COLOR_ID");
		columnBOX_COLOR_ID.setVisible(0);
		Column columnCOLOR_COLOR_CODE = new Column();
		columnCOLOR_COLOR_CODE.setModel("COLOR.COLOR_CODE");
		columnCOLOR_COLOR_CODE.setVisible(0);
		// Resolves the color code by matching this row's COLOR_ID to COLOR_ID in colorDataSet.
		columnCOLOR_COLOR_CODE.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		columnCOLOR_COLOR_CODE.setCalcType(3);
		Column columnCOLOR_COLOR_NAME = new Column();
		columnCOLOR_COLOR_NAME.setModel("COLOR.COLOR_NAME");
		columnCOLOR_COLOR_NAME.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		columnCOLOR_COLOR_NAME.setCalcType(3);
		columnCOLOR_COLOR_NAME.setEditable(false);
		Column columnPRODUCT_EDITION = new Column();
		columnPRODUCT_EDITION.setModel("PRODUCT.EDITION");
		columnPRODUCT_EDITION.setVisible(0);
		Column columnSYS_CODE_DESC_EDITION_DESC = new Column();
		columnSYS_CODE_DESC_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		columnSYS_CODE_DESC_EDITION_DESC.setEditable(false);
		// Shows the description from editionDataSet whose CODE matches the row's EDITION value.
		columnSYS_CODE_DESC_EDITION_DESC.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column columnPRODUCT_PROD_ID = new Column();
		columnPRODUCT_PROD_ID.setModel("BOX.PROD_ID");
		columnPRODUCT_PROD_ID.setVisible(0);
		Column columnPRODUCT_PROD_CODE = new Column();
		columnPRODUCT_PROD_CODE.setModel("PRODUCT.PROD_CODE");
		Column columnBOX_EGN_STR = new Column();
		columnBOX_EGN_STR.setModel("BOX.EGN_STR");
		Column columnSAT_SAT_ID = new Column();
		columnSAT_SAT_ID.setModel("BOX.SAT_ID");
		columnSAT_SAT_ID.setVisible(0);
		Column columnSAT_SAT_NUM = new Column();
		columnSAT_SAT_NUM.setModel("SAT.SAT_NUM");
		Column columnPROD_CLS_SPEC_GRP_ID = new Column();
		columnPROD_CLS_SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		columnPROD_CLS_SPEC_GRP_ID.setVisible(0);
		Column columnBOX_TTL_QTY = new Column();
		columnBOX_TTL_QTY.setModel("BOX.TTL_QTY");
		Column columnBOX_SRC_DOC_TYPE = new Column();
		// The type listener clears the number and unit when the type changes, which also drops the
		// cached srcDocRecord.
		columnBOX_SRC_DOC_TYPE.addColumnChangeListener(new OptionDataSetSrcDocTypeColumnListener());
		columnBOX_SRC_DOC_TYPE.setVisible(0);
		columnBOX_SRC_DOC_TYPE.setModel("BOX.SRC_DOC_TYPE");
		Column columnSYS_CODE_DESC_SRC_DOC_TYPE_DESC = new Column();

		// The combo edits this description column; picking a description writes the matching CODE
		// into SRC_DOC_TYPE, which then fires the type listener.
		columnSYS_CODE_DESC_SRC_DOC_TYPE_DESC.setPickList(new PickListDescriptor(this.docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
				"DESCRIPTION", true));
		columnSYS_CODE_DESC_SRC_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

		Column columnBOX_SRC_DOC_UNIT_ID = new Column();
		columnBOX_SRC_DOC_UNIT_ID.setVisible(0);
		columnBOX_SRC_DOC_UNIT_ID.setModel("BOX.SRC_DOC_UNIT_ID");
		Column columnVENDEE_SRC_DOC_UNIT_ID = new Column();
		columnVENDEE_SRC_DOC_UNIT_ID.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
		columnVENDEE_SRC_DOC_UNIT_ID.setVisible(0);
		Column columnVENDEE_SRC_DOC_UNIT_NAME = new Column();
		columnVENDEE_SRC_DOC_UNIT_NAME.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
		columnVENDEE_SRC_DOC_UNIT_NAME.setVisible(0);
		Column columnSRC_DOC_NUM = new Column();
		// The custom edit listener supplies a value from the lookup dialog, and the change
		// listener checks a typed or picked number against the server and fills SRC_DOC_UNIT_ID.
		columnSRC_DOC_NUM.addColumnCustomEditListener(new BoxGenerateFrame.OptionDataSetSrcDocNumColumnCustomEditListener());
		columnSRC_DOC_NUM.addColumnChangeListener(new BoxGenerateFrame.OptionDataSetSrcDocNumColumnChangeListener());
		columnSRC_DOC_NUM.setModel("BOX.SRC_DOC_NUM");

		this.filterDataSet.setColumns(new Column[] { columnBOX_CODE, columnBXI_ENABLED, columnUID_ENABLED,
				columnBOX_PROD_CLS_ID, columnPROD_CLS_PROD_CLS_CODE, columnPROD_CLS_PROD_NAME,
				columnBOX_COLOR_ID, columnCOLOR_COLOR_CODE, columnCOLOR_COLOR_NAME, columnPRODUCT_EDITION,
				columnSYS_CODE_DESC_EDITION_DESC, columnBOX_EGN_STR, columnSAT_SAT_ID, columnSAT_SAT_NUM,
				columnPRODUCT_PROD_ID, columnPRODUCT_PROD_CODE, columnPROD_CLS_SPEC_GRP_ID,
				columnBOX_TTL_QTY, columnBOX_SRC_DOC_TYPE,
				columnSYS_CODE_DESC_SRC_DOC_TYPE_DESC, columnBOX_SRC_DOC_UNIT_ID,
				columnVENDEE_SRC_DOC_UNIT_ID, columnSRC_DOC_NUM, columnVENDEE_SRC_DOC_UNIT_NAME });

		// List columns start here; the code below reads REQD_BOX, PACK_BOX, TASK_BOX, SPEC_ID and
		// QTY by name, so renaming any of them breaks allocation, validation or generation.
		Column columnSRC_DOC_UNIT_ID = new Column();
		columnSRC_DOC_UNIT_ID.setModel("BOX.SRC_DOC_UNIT_ID");
		columnSRC_DOC_UNIT_ID.setVisible(0);
		Column columnBOX_SRC_DOC_NUM = new Column();
		columnBOX_SRC_DOC_NUM.setEditable(false);
		columnBOX_SRC_DOC_NUM.setModel("BOX.SRC_DOC_NUM");
		Column columnSRC_DOC_PSX_BXI_REQD_DATE = new Column();
		columnSRC_DOC_PSX_BXI_REQD_DATE.setEditable(false);
		columnSRC_DOC_PSX_BXI_REQD_DATE.setModel("PSX_BXI.REQD_DATE");
		Column columnSRC_DOC_DOC_DATE = new Column();
		columnSRC_DOC_DOC_DATE.setEditable(false);
		columnSRC_DOC_DOC_DATE.setModel("PSC.DOC_DATE");
		Column columnSRC_DOC_DELIV_UNIT_ID = new Column();
		columnSRC_DOC_DELIV_UNIT_ID.setVisible(0);
		columnSRC_DOC_DELIV_UNIT_ID.setModel("GRN.DELIV_UNIT_ID");
		Column columnSRC_DOC_DELIV_UNIT_NUM = new Column();
		columnSRC_DOC_DELIV_UNIT_NUM.setEditable(false);
		columnSRC_DOC_DELIV_UNIT_NUM.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
		Column columnSRC_DOC_DELIV_UNIT_NAME = new Column();
		columnSRC_DOC_DELIV_UNIT_NAME.setEditable(false);
		columnSRC_DOC_DELIV_UNIT_NAME.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
		Column columnSRC_DOC_END_UNIT_ID = new Column();
		columnSRC_DOC_END_UNIT_ID.setVisible(0);
		columnSRC_DOC_END_UNIT_ID.setModel("PSC.END_UNIT_ID");
		Column columnSRC_DOC_DELIV_END_NUM = new Column();
		columnSRC_DOC_DELIV_END_NUM.setEditable(false);
		columnSRC_DOC_DELIV_END_NUM.setModel("END_UNIT.END_UNIT_NUM");
		Column columnSRC_DOC_END_UNIT_NAME = new Column();
		columnSRC_DOC_END_UNIT_NAME.setEditable(false);
		columnSRC_DOC_END_UNIT_NAME.setModel("END_UNIT.END_UNIT_NAME");
		Column columnPROD_CLS_PROD_CLS_ID = new Column();
		columnPROD_CLS_PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");
		columnPROD_CLS_PROD_CLS_ID.setVisible(0);
		Column columnLIST_PROD_CLS_CODE = new Column();
		columnLIST_PROD_CLS_CODE.setEditable(false);
		columnLIST_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
		Column columnLIST_PROD_NAME = new Column();
		columnLIST_PROD_NAME.setEditable(false);
		columnLIST_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
		Column columnLIST_SPEC_GRP_ID = new Column();
		columnLIST_SPEC_GRP_ID.setVisible(0);
		columnLIST_SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		Column columnCOLOR_COLOR_ID = new Column();
		columnCOLOR_COLOR_ID.setModel("COLOR.COLOR_ID");
		columnCOLOR_COLOR_ID.setVisible(0);
		Column columnLIST_COLOR_NAME = new Column();
		columnLIST_COLOR_NAME.setEditable(false);
		columnLIST_COLOR_NAME.setModel("COLOR.COLOR_NAME");
		columnLIST_COLOR_NAME.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		columnLIST_COLOR_NAME.setCalcType(3);
		Column columnPROD_CLS_EDITION = new Column();
		columnPROD_CLS_EDITION.setModel("PROD_CLS.EDITION");
		columnPROD_CLS_EDITION.setVisible(0);
		Column columnLIST_EDITION_DESC = new Column();
		columnLIST_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		columnLIST_EDITION_DESC.setEditable(false);
		columnLIST_EDITION_DESC.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		Column columnLIST_EGN_STR = new Column();
		columnLIST_EGN_STR.setEditable(false);
		columnLIST_EGN_STR.setModel("BOX.EGN_STR");
		Column columnLIST_SAT_ID = new Column();
		columnLIST_SAT_ID.setModel("SAT.SAT_ID");
		columnLIST_SAT_ID.setVisible(0);
		Column columnSRC_DOC_VENDER_ID = new Column();
		columnSRC_DOC_VENDER_ID.setVisible(0);
		columnSRC_DOC_VENDER_ID.setModel("PSC.VENDER_ID");
		Column columnSRC_DOC_VENDER_NUM = new Column();
		columnSRC_DOC_VENDER_NUM.setEditable(false);
		columnSRC_DOC_VENDER_NUM.setModel("VENDER.VENDER_NUM");
		Column columnSRC_DOC_VENDER_NAME = new Column();
		columnSRC_DOC_VENDER_NAME.setEditable(false);
		columnSRC_DOC_VENDER_NAME.setModel("VENDER.VENDER_NAME");
		// TASK_BOX is the one column explicitly made editable in the list; its validator limits it
		// to the outstanding count.
		Column columnTASK_BOX = new Column();
		columnTASK_BOX.setEditable(true);
		columnTASK_BOX.addColumnChangeListener(new DataSetTaskBoxColumnChangeListener());
		columnTASK_BOX.setModel("BOX_TASK.TASK_BOX");
		// REQD_BOX and PACK_BOX are read-only here and are changed only by the generate hook.
		Column columnREQD_BOX = new Column();
		columnREQD_BOX.setEditable(false);
		columnREQD_BOX.setModel("BOX_TASK.REQD_BOX");
		Column columnTASK_PACK_BOX = new Column();
		columnTASK_PACK_BOX.setEditable(false);
		columnTASK_PACK_BOX.setModel("BOX_TASK.PACK_BOX");
		Column columnTTL_QTY = new Column();
		columnTTL_QTY.setEditable(false);
		columnTTL_QTY.setModel("PSC_BXI.RCV_BOX");
		Column columnUNIT_QTY = new Column();
		columnUNIT_QTY.setEditable(false);
		columnUNIT_QTY.setModel("BOX_BXI.UNIT_QTY");
		Column columnBOX_SPEC_ID = new Column();
		columnBOX_SPEC_ID.setVisible(0);
		columnBOX_SPEC_ID.setModel("PRODUCT.SPEC_ID");
		Column columnSPEC_SPEC_ID = new Column();
		columnSPEC_SPEC_ID.setVisible(0);
		// This pick list and the two after it resolve spec number, code and name from specDataSet
		// by the row's SPEC_ID, which listEntity fills from the eigen string.
		columnSPEC_SPEC_ID.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		columnSPEC_SPEC_ID.setModel("SPEC.SPEC_NUM");
		Column columnSPEC_SPEC_NUM = new Column();

		columnSPEC_SPEC_NUM.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		columnSPEC_SPEC_NUM.setVisible(0);
		columnSPEC_SPEC_NUM.setModel("SPEC.SPEC_CODE");
		Column columnSPEC_SPEC_NAME = new Column();
		columnSPEC_SPEC_NAME.setEditable(false);
		columnSPEC_SPEC_NAME.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		columnSPEC_SPEC_NAME.setModel("SPEC.SPEC_NAME");
		Column columnQTY = new Column();
		columnQTY.setEditable(false);
		columnQTY.setModel("EGN_TBL_DTL.QTY");
		Column columnREMARKS = new Column();
		columnREMARKS.setEditable(false);
		columnREMARKS.setModel("PSC.REMARKS");

		// The order here is the order of the record format that listEntity builds from dataSet
		// metadata.
		this.dataSet.setColumns(new Column[] { columnSRC_DOC_UNIT_ID, columnBOX_SRC_DOC_NUM,
				columnSRC_DOC_PSX_BXI_REQD_DATE, columnSRC_DOC_DOC_DATE, columnSRC_DOC_DELIV_UNIT_ID,
				columnSRC_DOC_DELIV_UNIT_NUM, columnSRC_DOC_DELIV_UNIT_NAME, columnPROD_CLS_PROD_CLS_ID,
				columnLIST_PROD_CLS_CODE, columnLIST_PROD_NAME, columnLIST_SPEC_GRP_ID,
				columnCOLOR_COLOR_ID, columnLIST_COLOR_NAME, columnPROD_CLS_EDITION,
				columnLIST_EDITION_DESC, columnLIST_EGN_STR, columnLIST_SAT_ID, columnUNIT_QTY,
				columnTASK_BOX, columnREQD_BOX, columnTASK_PACK_BOX, columnBOX_SPEC_ID, columnSPEC_SPEC_ID,
				columnSPEC_SPEC_NUM, columnSPEC_SPEC_NAME, columnQTY, columnREMARKS });

		// The pivot's key and value columns are only set in prepared, once the spec lookups are
		// loaded.
		this.listTdDataSet = new TdDataSet();
		this.listTdDataSet.setDataSet(this.dataSet);
		// The title is filled from the GENERATOR_OF caption pattern with the BOX caption as its
		// argument.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"), DataModel
				.getDefault().getCaption("BOX")));
		// Save is disabled as well as hidden, so it cannot be triggered by a shortcut tied to the
		// action.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.saveAction.setEnabled(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.filterButton.setVisible(false);

		// Hides the separators next to the hidden cancel and delete buttons so no stray separators
		// are left on the toolbar.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(
				false);
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.deleteButton) - 1).setVisible(
				false);

		// The table's preferred size is scaled from the row height; for a height of 18 pixels it
		// is 720 by 288.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40,
				this.listTable.getRowHeight() * 16));

		this.mainToolBar.addSeparator();

		this.allocateButton = new JButton();
		this.allocateButton.setAction(this.allocateAction);
		// Clearing the text after setAction leaves only the icon on the button, and the tooltip
		// still comes from the action's SHORT_DESCRIPTION.
		this.allocateButton.setText("");
		this.mainToolBar.add(this.allocateButton);

		this.generateButton = new JButton();
		this.generateButton.setAction(this.generateAction);
		this.generateButton.setText("");
		this.mainToolBar.add(this.generateButton);

		// The padding panel uses BorderLayout so the check box can sit on its east side, and the
		// GridBag constraint then anchors the whole panel east.
		this.mainToolBarControlPaddingPanel.setLayout(new BorderLayout());

		this.openAftGenCheck = new JCheckBox();
		this.openAftGenCheck
				.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
		this.mainToolBarControlPaddingPanel.add(this.openAftGenCheck, "East");
		this.mainToolBarControlPanel.add(this.mainToolBarControlPaddingPanel, new GridBagConstraints(0, 0,
				1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Columns 0 and 3 are 5-pixel margins, with labels in column 1 and fields in column 2; row
		// 1 is a gap between the type and number rows.
		GridBagLayout gb = new GridBagLayout();
		gb.rowHeights = new int[] { 5, 5, 5, 5 };
		gb.columnWidths = new int[] { 5, 0, 0, 5 };

		this.filterModePanel.setLayout(gb);

		this.srcDocTypeLabel = new JLabel();
		this.srcDocTypeLabel.setText(DataModel.getDefault().getLabel("BOX.SRC_DOC_TYPE"));
		this.srcDocTypeLabel.setForeground(SystemColor.activeCaption);
		this.filterModePanel.add(this.srcDocTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.srcDocTypeCombo = new JdbComboBox();
		// The prototype of eight A characters sets the combo's width regardless of how long the
		// descriptions are.
		this.srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.srcDocTypeCombo.setEditable(false);
		this.srcDocTypeCombo.setDataSet(this.filterDataSet);
		this.srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
		this.filterModePanel.add(this.srcDocTypeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.srcDocNumLabel = new JLabel();
		this.srcDocNumLabel.setText(DataModel.getDefault().getLabel("BOX.SRC_DOC_NUM"));
		this.filterModePanel.add(this.srcDocNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.srcDocNumPanel = new JPanel();
		this.srcDocNumPanel.setLayout(new BorderLayout());
		this.filterModePanel.add(this.srcDocNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// The text field and the find button are bound to the same SRC_DOC_NUM column, so a typed
		// number and a picked one both go through the column's listeners.
		this.srcDocNumField = new JdbTextField();
		this.srcDocNumField.setDataSet(this.filterDataSet);
		this.srcDocNumField.setColumnName("SRC_DOC_NUM");
		this.srcDocNumField.setColumns(8);
		// Double-clicking the field opens the selected source document; see
		// SrcDocNumFieldMouseListener.
		this.srcDocNumField.addMouseListener(new BoxGenerateFrame.SrcDocNumFieldMouseListener());
		this.srcDocNumPanel.add(this.srcDocNumField);
		this.srcDocNumButton = new JdbButton();
		this.srcDocNumButton.setDataSet(this.filterDataSet);
		this.srcDocNumButton.setColumnName("SRC_DOC_NUM");
		this.srcDocNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.srcDocNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.srcDocNumPanel.add(this.srcDocNumButton, "East");

		this.filterSpacerPanel = new JPanel();
		this.filterSpacerPanel.setLayout(new BorderLayout());
		// The spacer has vertical weight 1 and absorbs spare height, which keeps the filter rows
		// at the top of the panel.
		this.filterModePanel.add(this.filterSpacerPanel, new GridBagConstraints(3, 1, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Builds the request map from the filter row, passes param through unchanged, and returns a
	 * RecordSet shaped like dataSet. Errors are raised as plain exceptions carrying the server
	 * message or the required-field message.
	 */
	protected Object listEntity(Object param) throws Exception {
		HashMap src_doc = new java.util.HashMap();

		// A source doc type is required; the combo gets focus before the error is raised.
		if (this.filterDataSet.getString("SRC_DOC_TYPE").length() == 0) {
			this.srcDocTypeCombo.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("BOX.SRC_DOC_TYPE")));
		} else {
			src_doc.put("SRC_DOC_TYPE", this.filterDataSet.getString("SRC_DOC_TYPE"));
		}

		// The unit id is sent only when set, but SRC_DOC_NUM is always sent, even when it is
		// empty.
		if (!this.filterDataSet.isNull("SRC_DOC_UNIT_ID")) {
			src_doc.put("SRC_DOC_UNIT_ID", this.filterDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
		}

		src_doc.put("SRC_DOC_NUM", this.filterDataSet.getString("SRC_DOC_NUM"));

		// The stub is created on each call from the current consumer session.
		RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
		BoxGenerate boxEntity = rmiProxy.newStub(BoxGenerate.class);
		VariantHolder retCount = new VariantHolder();
		// The holder starts out with an empty record set, and the server puts the box list into
		// it.
		retCount.value = new TransientRecordSet();
		VariantHolder bizEx = new VariantHolder();

		// On failure the server's business message becomes the exception text.
		if (boxEntity.list(src_doc, param, retCount, bizEx)) {
			RecordSet boxList = (RecordSet) retCount.value;
			// The format is taken from dataSet's metadata, so every returned record has dataSet's
			// columns, including SPEC_ID and QTY.
			RecordFormat rfmt = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(this.dataSet, rfmt);
			RecordSet retRS = new RecordSet(rfmt);

			// One row per spec of each box, taken from the box's eigen string
			for (int i = 0; i < boxList.recordCount(); ++i) {
				Record boxRecord = boxList.getRecord(i);
				// A box whose eigen string splits into three pairs yields three rows that share
				// all box fields and differ only in SPEC_ID and QTY.
				BigDecimal[][] eigenArray = SpecHelper.splitEigenString(boxRecord.getField("EGN_STR")
						.getString());

				for (int j = 0; j < eigenArray.length; ++j) {
					Record retRecord = retRS.append();
					// Each new row starts from the whole box record before the spec fields are
					// overwritten.
					retRecord.copyFrom(boxRecord, (java.util.Map) null);
					// Index 0 of each pair is the spec id and index 1 is the quantity.
					retRecord.getField("SPEC_ID").setNumber(eigenArray[j][0]);
					retRecord.getField("QTY").setNumber(eigenArray[j][1]);
					retRecord.post();
				}

				// The record set is posted once per box, after all of that box's spec rows are
				// appended.
				retRS.post();
			}

			return retRS;
		} else {
			throw new Exception((String) bizEx.value);
		}
	}

	/**
	 * The table reads the current selection to drive showRowStatus, and the allocate action works
	 * on every selected row.
	 */
	public void pack() {
		super.pack();
		this.listTable.setAutoSelection(true);
		// Mode 2 allows several separate row ranges to be selected, which allocation relies on.
		this.listTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	@Override
	protected void prepared(Object data) throws Exception {
		Object[] dataObjects = (Object[]) data;
		// A clone is filtered so the shared doc-type record set stays unchanged.
		RecordSet docTypes = (RecordSet) ((RecordSet) dataObjects[1]).clone();

		// Walks backwards so deleting a record does not shift indexes that are still to be
		// visited.
		for (int i = docTypes.recordCount() - 1; i >= 0; --i) {
			String code = docTypes.getRecord(i).getField("CODE").toString();

			// Only the doc types PUC, SRC, IBC and CPE are kept for the source type combo.
			if (!code.equals("PUC") && !code.equals("SRC") && !code.equals("IBC") && !code.equals("CPE")) {
				docTypes.delete(i);
			}
		}

		// The lookups are loaded before PUC is set as the type, so the combo's description pick
		// list has its codes in place.
		DataSetHelper.loadFromRecordSet(this.docTypeDataSet, docTypes);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) dataObjects[2]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) dataObjects[3]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) dataObjects[4]);
		// PUC is the starting source doc type.
		this.filterDataSet.setString("SRC_DOC_TYPE", "PUC");
		// Table headers are grouped by SPEC_GRP_ID using the header settings from SpecHelper.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// Spec numbers are pivoted into columns under the key columns, and QTY is the summed value
		// shown in each spec cell.
		this.listTdDataSet.setKeyColumns(new String[] { "SRC_DOC_NUM:*=SRC_DOC_UNIT_ID;",
				"REQD_DATE", "DOC_DATE", "DELIV_UNIT_NUM=DELIV_UNIT_ID;DELIV_UNIT_NAME",
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID", "COLOR_NAME:*=COLOR_ID",
				"EDITION=EDITION_DESC", "EGN_STR=SAT_ID;UNIT_QTY", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=UNIT_QTY;TASK_BOX;REQD_BOX;PACK_BOX;PACK_BOX;REMARKS" });
		// QTY is the only value column, so the pivot cells hold quantities while every other
		// column is a key.
		this.listTdDataSet.setValueColumns(new String[] { "QTY=#S" });
		this.listTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// Slots 5 to 7 give the spec values, captions and default spec number that the pivot
		// expands over SPEC_NUM.
		this.listTdDataSet.setExpandedKeyValues((ArrayList) dataObjects[5]);
		this.listTdDataSet.setExpandedKeyCaptions((HashMap) dataObjects[6]);
		this.listTdDataSet.setExpandedKeyName("SPEC_NUM");
		this.listTdDataSet.setDefaultExpandedKeyValue((Variant) dataObjects[7]);
		// Shows the number label as a hyperlink.
		UIHelper.enableHyperlink(this.srcDocNumLabel, true);
	}

	/**
	 * Runs before prepared and returns its data in fixed slots; DOC_TYPE and EDITION come from the
	 * system code tables.
	 */
	protected Object prepareData() throws Exception {
		// Slot 0 is never filled; prepared reads slots 1 to 7 in this same order.
		Object[] dataObjects = new Object[8];
		dataObjects[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		dataObjects[2] = SysCodeHelper.getRecordSet("EDITION");
		dataObjects[3] = ColorHelper.getRecordSet();
		dataObjects[4] = SpecHelper.getRecordSet();
		dataObjects[5] = SpecHelper.getSpecValues();
		dataObjects[6] = SpecHelper.getSpecCaptions();
		dataObjects[7] = SpecHelper.getDefaultSpecNumber();

		// If the parameter is missing or not an integer, defaultDays stays -1 and the date filter
		// gets no defaults.
		try {
			// A parameter of "30" gives defaultDays 30, which makes initializeFilter start the
			// range 29 days before today.
			this.defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
					.intValue();
		} catch (Exception arg1) {
			;
		}

		return dataObjects;
	}

	/**
	 * Enables the allocate action from the current selection. A single selected row is judged from
	 * the data set's current row, and several selected rows are read one by one through a DataRow.
	 */
	protected void showRowStatus() {
		DataSet ds = this.listTable.getDataSet();
		int selectedCount = this.listTable.getSelectedRowCount();
		// The data set is null while afterRefresh has the table detached, and the selection
		// listener can fire then.
		boolean empty = ds == null || ds.isEmpty();
		boolean allocatable = empty ? false : selectedCount > 0;

		if (!empty) {
			if (selectedCount == 1) {
				// A single row is allocatable only while its outstanding boxes exceed the task
				// count; for example REQD_BOX 10, PACK_BOX 4 and TASK_BOX 5 leaves 6 > 5, so
				// allocation is still offered.
				allocatable = ds.getBigDecimal("REQD_BOX").subtract(ds.getBigDecimal("PACK_BOX"))
						.compareTo(ds.getBigDecimal("TASK_BOX")) > 0;
			} else if (selectedCount > 1) {
				int[] selectecIndexes = this.listTable.getSelectedRows();
				DataSetHelper.saveMetaToRecordFormat(ds, new RecordFormat("@"));
				// One DataRow is reused for every selected index, so each getDataRow call
				// overwrites the previous values.
				DataRow currentRow = new DataRow(ds);
				int[] rows = selectecIndexes;
				int rowCount = selectecIndexes.length;

				// Allocatable as soon as one selected row still has unassigned boxes
				for (int i = 0; i < rowCount; ++i) {
					int index = rows[i];
					ds.getDataRow(index, currentRow);
					allocatable = currentRow.getBigDecimal("REQD_BOX")
							.subtract(currentRow.getBigDecimal("PACK_BOX"))
							.compareTo(currentRow.getBigDecimal("TASK_BOX")) > 0;

					if (allocatable) {
						// Stops at the first selected row that can still be allocated, so later
						// rows cannot switch allocatable back to false.
						break;
					}
				}
			}
		}

		// The action ends up enabled exactly when allocatable is true, because the second call
		// overrides the first.
		this.allocateAction.setEnabled(!allocatable);
		this.allocateAction.setEnabled(allocatable);
	}

	/**
	 * Runs the base status update and then bases the generate action on the table's data set;
	 * unlike showRowStatus, it reads that data set without a null check.
	 */
	protected void showStatus() {
		super.showStatus();
		DataSet ds = this.listTable.getDataSet();
		boolean empty = ds.isEmpty();
		// Posts a pending edit, such as a typed TASK_BOX value, before the frame is reset to
		// unmodified.
		if ((!empty) && (ds.isEditing()))
			ds.post();
		// The action ends up enabled exactly when the list is not empty, because the second call
		// overrides the first.
		this.generateAction.setEnabled(empty);
		this.generateAction.setEnabled(!empty);
		// The list is never treated as unsaved work, since this frame has no save action.
		this.setModified(false);
	}

	/**
	 * Sets every selected row's TASK_BOX to its full outstanding count in one step.
	 */
	private class AssignAction extends AbstractAction {
		AssignAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE"), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/allocate.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a selection nothing is changed and the status is not refreshed.
			if (BoxGenerateFrame.this.listTable.getSelectedRowCount() <= 0)
				return;
			DataSet ds = BoxGenerateFrame.this.listTable.getDataSet();
			int[] selectedIndexes = BoxGenerateFrame.this.listTable.getSelectedRows();
			int[] sortedIndexes = null;
			int[] rows = selectedIndexes;
			int rowCount = selectedIndexes.length;

			// Sets each selected row's task to everything still outstanding, REQD_BOX minus
			// PACK_BOX.
			for (int i = 0; i < rowCount; ++i) {
				int index = rows[i];
				// The cursor is moved to each selected index before writing, so each row is
				// changed in place; the value equals the validator's upper limit and so is
				// accepted.
				ds.goToRow(index);
				ds.setBigDecimal("TASK_BOX", ds.getBigDecimal("REQD_BOX").subtract(
						ds.getBigDecimal("PACK_BOX")));
			}

			// Posts the edit still open on the last row written.
			ds.post();
			// Selection is cleared and then restored in ascending order, so the same rows stay
			// selected after the edits.
			BoxGenerateFrame.this.listTable.clearSelection();
			Arrays.sort(selectedIndexes);
			rows = selectedIndexes;
			rowCount = selectedIndexes.length;

			for (int i = 0; i < rowCount; ++i) {
				int index = rows[i];
				BoxGenerateFrame.this.listTable.addRowSelectionInterval(index, index);
			}

			// Refreshing the status posts any edit still open and re-enables generate for the
			// non-empty list.
			BoxGenerateFrame.this.showStatus();
		}
	}

	/**
	 * Guards TASK_BOX edits, whether typed by the user or written by the allocate action or the
	 * hook.
	 */
	private class DataSetTaskBoxColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant changedTo) throws Exception, DataSetException {
			// The task may range from zero up to the outstanding count REQD_BOX minus PACK_BOX,
			// inclusive.
			BigDecimal reqd = ds.getBigDecimal("REQD_BOX").subtract(ds.getBigDecimal("PACK_BOX"));

			// Values above the outstanding count are rejected with a "no more than" message that
			// shows the limit.
			if (changedTo.getBigDecimal().compareTo(reqd) > 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), column.getCaption(), reqd));
			} else if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				// Negative values are rejected with a "no less than zero" message.
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), column.getCaption(), BigDecimal.ZERO));
			}
		}
	}

	/**
	 * Collects the rows to generate on the calling thread, then runs the server call on the
	 * frame's worker and applies the result in a hook.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/pass.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent e) {
			// The map and the row list are final because the worker and hook classes below read
			// them.
			final HashMap params = new HashMap();
			params.put("SRC_DOC_TYPE", BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_TYPE"));
			// The task records use listTdDataSet's metadata, so they carry the pivot's columns,
			// not dataSet's.
			RecordFormat taskFmt_pre = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(BoxGenerateFrame.this.listTdDataSet, taskFmt_pre);
			RecordSet taskTmp_pre = new RecordSet(taskFmt_pre);
			final ArrayList invalidTask_pre = new ArrayList();
			DataRow currentRow_pre = new DataRow(BoxGenerateFrame.this.listTdDataSet);
			// The scan starts at the first pivot row and uses inBounds to stop after the last one.
			BoxGenerateFrame.this.listTdDataSet.first();

			// Only rows with a positive TASK_BOX are sent; rows left at zero are skipped.
			while (BoxGenerateFrame.this.listTdDataSet.inBounds()) {
				if (BoxGenerateFrame.this.listTdDataSet.getBigDecimal("TASK_BOX").compareTo(
						BigDecimal.ZERO) > 0) {
					Record r = new Record(taskFmt_pre);
					BoxGenerateFrame.this.listTdDataSet.getDataRow(currentRow_pre);
					DataSetHelper.saveRowToRecord(currentRow_pre, r);
					taskTmp_pre.append(r);
					// Rows are recorded by internal row id so the hook can find them again after
					// the generate call, even if the view order has changed.
					invalidTask_pre.add(Long.valueOf(BoxGenerateFrame.this.listTdDataSet.getInternalRow()));
				}

				BoxGenerateFrame.this.listTdDataSet.next();
			}

			// A final alias of the task set for the worker class.
			final RecordSet task = taskTmp_pre;
			// The worker returns whatever the server put into jobHandler; the hook treats it as a
			// record set with a BOX_CODE field.
			BoxGenerateFrame.this.worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder bizEx = new VariantHolder();
					RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
					BoxGenerate boxEntity = rmiProxy.newStub(BoxGenerate.class);
					VariantHolder jobHandler = new VariantHolder();

					// A false return turns the server's business message into the worker's
					// exception.
					if (boxEntity.generate(params, task, jobHandler, bizEx)) {
						return jobHandler.value;
					} else {
						throw new Exception((String) bizEx.value);
					}
				}
			});
			// The hook runs with the worker's result and works through the pivot rows recorded
			// before the call.
			BoxGenerateFrame.this.worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Removes the hook first so it runs only once for this generate call.
					BoxGenerateFrame.this.worker.setHook((WireWorker.Hook) null);

					// Fully packed rows are removed, the others keep their packed count
					for (int j = 0; j < invalidTask_pre.size(); ++j) {
						// Each recorded internal row id is revisited directly, whatever the row's
						// position is now.
						BoxGenerateFrame.this.listTdDataSet
								.goToInternalRow(((Long) invalidTask_pre.get(j)).longValue());

						// A row whose packed count plus this task reaches the required count is
						// fully boxed; for example REQD_BOX 10, PACK_BOX 6 and TASK_BOX 4 gives 10
						// == 10, so the row is removed.
						if (BoxGenerateFrame.this.listTdDataSet.getBigDecimal("REQD_BOX").compareTo(
								BoxGenerateFrame.this.listTdDataSet.getBigDecimal("PACK_BOX").add(
										BoxGenerateFrame.this.listTdDataSet.getBigDecimal("TASK_BOX"))) == 0) {
							// Deletion is switched on only around this single deleteRow call and
							// switched off right after, so the user still cannot delete rows.
							BoxGenerateFrame.this.canDelete = true;
							BoxGenerateFrame.this.listTdDataSet.setEnableDelete(true);
							BoxGenerateFrame.this.dataSet.setEnableDelete(true);
							BoxGenerateFrame.this.listTdDataSet.deleteRow();
							BoxGenerateFrame.this.listTdDataSet.setEnableDelete(false);
							BoxGenerateFrame.this.dataSet.setEnableDelete(false);
							BoxGenerateFrame.this.canDelete = false;
						} else {
							// A row that is only partly boxed stays in the list; its task is moved
							// into PACK_BOX and TASK_BOX goes back to zero, ready for the next
							// run.
							BoxGenerateFrame.this.listTdDataSet.editRow();
							BoxGenerateFrame.this.listTdDataSet.setBigDecimal("PACK_BOX",
									BoxGenerateFrame.this.listTdDataSet.getBigDecimal("PACK_BOX").add(
											BoxGenerateFrame.this.listTdDataSet.getBigDecimal("TASK_BOX")));
							BoxGenerateFrame.this.listTdDataSet.setBigDecimal("TASK_BOX",
									BigDecimal.ZERO);
							BoxGenerateFrame.this.listTdDataSet.post();
						}
					}

					// The result is read as the generated boxes, one record per box code.
					RecordSet retRS = (RecordSet) result;

					// Opens the new boxes only when the user asked for it and at least one box
					// code came back.
					if (BoxGenerateFrame.this.openAftGenCheck.isSelected() && retRS.recordCount() > 0) {
						// The frame's filter tree is cleared and reused for the box view, which
						// replaces any conditions it held.
						BoxGenerateFrame.this.filterTree.clear();
						// Builds one OR branch per returned box code, so the box view shows
						// exactly the generated boxes.
						ConditionJointNode root = new ConditionJointNode("OR");
						BoxGenerateFrame.this.filterTree.setRoot(root);
						ConditionJointNode node = null;
						ConditionLeafNode leaf = null;

						for (int k = 0; k < retRS.recordCount(); ++k) {
							node = new ConditionJointNode("AND");
							BoxGenerateFrame.this.filterTree.addChildLast(BoxGenerateFrame.this.filterTree
									.getRoot(), node);
							// Each leaf matches BOX_CODE against one returned code, so three
							// generated boxes give three AND branches under the OR root.
							leaf = new ConditionLeafNode("BOX_CODE", 22, "=");
							leaf.setString(retRS.getRecord(k).getField("BOX_CODE").getString());
							BoxGenerateFrame.this.filterTree.addChildLast(node, leaf);
						}

						// Opens the BOX view with the tree just built.
						DocHelper.show(BoxGenerateFrame.this, "BOX", BoxGenerateFrame.this.filterTree);
					}
				}
			});
			// The worker is started only after both the worker and the hook are set.
			BoxGenerateFrame.this.worker.start();
		}
	}

	/**
	 * Validates the number typed or picked in the filter row. It resolves the key column from the
	 * doc type, loads the document from the matching contract service when the cached record does
	 * not already match, rejects documents that are not effective, and copies the unit id and
	 * canonical number back into the filter row.
	 */
	private class OptionDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant changedTo) throws Exception {
			// Clearing the number also clears the unit id, so no stale unit is used to filter the
			// list.
			String changedToValue = changedTo.getString().trim();

			// An empty or blank entry clears both fields and skips any lookup.
			if (changedToValue.trim().length() == 0) {
				set.setAssignedNull("SRC_DOC_UNIT_ID");
				set.setAssignedNull("SRC_DOC_NUM");
			} else {
				String docType = BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_TYPE");
				String pkColumn = null;

				// The key column depends on the doc type.
				if (docType.equals("SRC")) {
					pkColumn = "SRC_NUM";
				} else if (docType.equals("PUC")) {
					pkColumn = "PUC_NUM";
				} else if (docType.equals("CPE")) {
					pkColumn = "CPE_NUM";
				} else if (docType.equals("IBC")) {
					pkColumn = "IBC_NUM";
				}

				// The server is contacted only when the typed number differs from the record
				// already picked, for example one chosen through the lookup.
				if (BoxGenerateFrame.this.srcDocRecord == null || pkColumn == null
						|| !BoxGenerateFrame.this.srcDocRecord.getField(pkColumn).getString()
								.equals(changedTo.getString())) {

					Object obj = null;

					// Each doc type has its own contract stub, and every one is used through the
					// EntityReadable get call.
					if (docType.equals("SRC")) {
						RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
						obj = (SalesReturnContract) rmiProxy.newStub(SalesReturnContract.class);
					} else if (docType.equals("PUC")) {
						RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
						obj = (PurchaseContract) rmiProxy.newStub(PurchaseContract.class);
					} else if (docType.equals("CPE")) {
						RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
						obj = (VendeeComplimentaryNote) rmiProxy.newStub(VendeeComplimentaryNote.class);
					} else if (docType.equals("IBC")) {
						RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
						obj = (InternalContract) rmiProxy.newStub(InternalContract.class);
					}

					VariantHolder vh = new VariantHolder();
					// The holder carries an array of four transient sets, with only the first
					// created here, for the server to fill.
					TransientRecordSet[] trs = new TransientRecordSet[4];
					trs[0] = new TransientRecordSet();
					vh.value = trs;
					// The key is the consumer's OWNER_ID followed by the trimmed number.
					Object[] keys = new Object[] { (BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), changedToValue };
					VariantHolder bizEx = new VariantHolder();

					try {
						if (!((EntityReadable) obj).get(keys, vh, bizEx)) {
							throw new Exception((String) bizEx.value);
						}

						// Only the first record of the first result set is kept as the loaded
						// document.
						BoxGenerateFrame.this.srcDocRecord = ((RecordSet[]) vh.value)[0].getRecord(0);

						// A document flagged as not effective is refused, and the cached record is
						// dropped.
						if (BoxGenerateFrame.this.srcDocRecord.getField("EFFECTIVE").getString().equals(
								"F")) {
							BoxGenerateFrame.this.srcDocRecord = null;
							throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
									"MSG_OBJECT_IS_NOT_VALID"), DataModel.getDefault()
									.getCaption(docType), changedTo.toString()));
						}
					} catch (Exception ex) {
						// Any lookup failure is wrapped so the error is tied to the number field.
						throw new DataAwareException(1004, ex.getMessage(), column,
								BoxGenerateFrame.this.srcDocNumField);
					}
				}

				// Unit id and canonical number are copied from the loaded record into the filter
				// row.
				BoxGenerateFrame.this.filterDataSet.setBigDecimal("SRC_DOC_UNIT_ID",
						BoxGenerateFrame.this.srcDocRecord.getField("UNIT_ID").getNumber());
				BoxGenerateFrame.this.filterDataSet.setString("SRC_DOC_NUM",
						BoxGenerateFrame.this.srcDocRecord.getField(pkColumn).getString());
			}
		}
	}

	/**
	 * Opens the selection dialog for the current doc type and returns the chosen document's number
	 * as the new value. It returns null when no type is set or nothing is picked.
	 */
	private class OptionDataSetSrcDocNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			String docType = BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_TYPE");
			String pkColumn = null;

			if (docType.equals("SRC")) {
				pkColumn = "SRC_NUM";
			} else if (docType.equals("PUC")) {
				pkColumn = "PUC_NUM";
			} else if (docType.equals("CPE")) {
				pkColumn = "CPE_NUM";
			} else if (docType.equals("IBC")) {
				pkColumn = "IBC_NUM";
			}

			// A non-empty doc type is needed before the dialog is built.
			if (docType != null && docType.length() != 0) {
				ConditionTree ct = new ConditionTree();
				ConditionJointNode root = new ConditionJointNode("AND");
				ct.setRoot(root);
				ConditionLeafNode leaf = null;
				// The lookup offers only documents that are effective, not suspended and at
				// progress CK.
				leaf = new ConditionLeafNode("EFFECTIVE", 22, "=");
				leaf.setString("T");
				ct.addChildLast(ct.getRoot(), leaf);
				leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
				leaf.setString("F");
				ct.addChildLast(ct.getRoot(), leaf);

				// SRC, PUC and CPE also require PROGRESS CK; IBC gets only the EFFECTIVE and
				// SUSPENDED conditions.
				if (docType.equals("SRC")) {
					leaf = new ConditionLeafNode("PROGRESS", 22, "=");
					leaf.setString("CK");
					ct.addChildLast(ct.getRoot(), leaf);
				} else if (docType.equals("PUC")) {
					leaf = new ConditionLeafNode("PROGRESS", 22, "=");
					leaf.setString("CK");
					ct.addChildLast(ct.getRoot(), leaf);
				} else if (docType.equals("CPE")) {
					leaf = new ConditionLeafNode("PROGRESS", 22, "=");
					leaf.setString("CK");
					ct.addChildLast(ct.getRoot(), leaf);
				}

				RecordSet rs = null;

				// The dialog's result is used only if it is not null, and only its first record is
				// read.
				if ((rs = DocHelper.select(BoxGenerateFrame.this, docType, ct, false, true)) != null) {
					Variant newValue = new Variant(Variant.STRING);
					// The picked record is cached so the change listener does not fetch it again.
					BoxGenerateFrame.this.srcDocRecord = rs.getRecord(0);
					newValue.setString(rs.getRecord(0).getField(pkColumn).getString());
					return newValue;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Runs after SRC_DOC_TYPE changes, so a number chosen for one type is not kept under another.
	 */
	private class OptionDataSetSrcDocTypeColumnListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			// Clears the chosen document when the type changes, since a number belongs to just one
			// doc type.
			BoxGenerateFrame.this.srcDocRecord = null;
			// Both filter fields are cleared unless the current number happens to equal the new
			// type value.
			if (!BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_NUM").equals(changedTo.getString())) {
				dataSet.setAssignedNull("SRC_DOC_NUM");
				dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
			}
		}
	}

	/**
	 * Double-clicking the number field opens the selected source document in its own view.
	 */
	private class SrcDocNumFieldMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				String docType = BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_TYPE");
				BigDecimal unitId = BoxGenerateFrame.this.filterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
				String docNum = BoxGenerateFrame.this.filterDataSet.getString("SRC_DOC_NUM");

				// Opens the source document only when type, unit and number are all filled in.
				if (docType.trim().length() > 0 && unitId.toString().trim().length() > 0
						&& docNum.length() > 0) {
					// The key passed is the unit id followed by the number, the two values the
					// change listener stored in the filter row.
					DocHelper.showByKey(BoxGenerateFrame.this, docType, new Object[] { unitId, docNum });
				}
			}
		}
	}
}
