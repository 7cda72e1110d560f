/*
 * A query-and-print window that lists the delivery-order rows attached to one GDN in one
 * warehouse, then prints a CDO, CIV or CRR document for the current row. A one-row optionDataSet
 * holds the warehouse, source document type and GDN number. Its column listeners check each value
 * against the server and clear the fields that depend on it. A refresh needs all three values and
 * calls ScatteredOrderDeliver.listByGdn. Printing reads a two-slot cache, reportRecordSets, filled
 * lazily by loadReportData and emptied whenever the row or the print type changes.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.delivering.intf.ScatteredOrderDeliver;
import com.jalratro.crosslink.logistics.transport.intf.CourierReceipt;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * The inherited dataSet holds the listed rows and is read-only here: new, save, delete and cancel
 * are hidden, and checkPrivileges turns off insert and delete.
 */
public class ScatteredDeliverDocCenterFrame extends SingleDataSetFrame {
	/**
	 * Taken from a "Res" bundle in this class's own package; it supplies the window title, the
	 * print-type label and the checkbox caption.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(
			ScatteredDeliverDocCenterFrame.class.getPackage().getName()
					+ ".Res");
	private JLabel warehNumLabel;
	private JPanel warehNumPanel;
	private JdbTextField warehNumField;
	private JdbButton warehNumFindButton;
	private JLabel warehNameLabel;
	private JdbTextField warehNameField;
	private JLabel printDocTypeLabel;
	private JComboBox printDocTypeCombo;
	private JLabel srcDocTypeLabel;
	private JdbComboBox srcDocTypeCombo;
	private JCheckBox onlyContainDiffDocCheckBox;
	private JLabel gdnNumLabel;
	private JPanel gdnNumPanel;
	private JdbTextField gdnNumField;
	private JdbButton gdnNumFindButton;
	
	/**
	 * A single row of filter values bound to the header controls; beforeRefresh and listEntity
	 * read it, and the column listeners keep its fields consistent.
	 */
	private StorageDataSet optionDataSet;
	/**
	 * This and the next three data sets are created empty in buildLayout so the pick lists can
	 * refer to them; prepared() fills them from system code tables.
	 */
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet deliveryWayDataSet;
	/**
	 * Narrowed in prepared() to the CDO code only, so the source-type pick list offers only that
	 * one choice.
	 */
	private StorageDataSet docTypeDataSet;
	
	/**
	 * The unit picked in the warehouse dialog, kept until validate runs so a value that was just
	 * picked is not looked up on the server a second time; validate sets it back to null after
	 * use.
	 */
	private Record warehRecord;
	/**
	 * The GDN row picked in the dialog or fetched during validation; it has the same role as
	 * warehRecord for the GDN_NUM column.
	 */
	private Record gdnRecord = null;
	
	/**
	 * Slot 0 holds the document header and slot 1 its detail lines for the current row. An empty
	 * slot means "not loaded yet", so clearing both forces the next print to fetch again.
	 */
	private RecordSet[] reportRecordSets = new RecordSet[2];

	/**
	 * 登记传票打印
	 */
	protected void prepareReport() {
		// With no print type selected, nothing is registered.
		if (printDocTypeCombo.getSelectedItem() == null) return;
		String docType = (String) ((CodeValue)printDocTypeCombo.getSelectedItem()).code;
		VariantHolder docData = new VariantHolder();
		// CDO rows are keyed by DOC_NUM, which buildLayout gives as the name of the CDO.CDO_NUM
		// column; invoices and courier receipts use their own number columns on the same row.
		String docNumColumnName = "DOC_NUM";
		
		if(docType.equals("CIV"))
			docNumColumnName = "CIV_NUM";
		else if(docType.equals("CRR"))
			docNumColumnName = "CRR_NUM";
		
		// The helper returns false on failure and puts a message in docData; that message is
		// thrown unchecked so the print does not go on.
		if(!DocPrintHelper.register(docType, null, dataSet.getString(docNumColumnName), docData)) {
			throw new RuntimeException((String)docData.value);
		}
	}
	
	/**
	 * 根据传票类型返回报表文件
	 */
	protected String getReportName() {
		// Returns null when no print type is selected and "" when the code is not one of the three
		// known types.
		String reportName = null;
		
		if (printDocTypeCombo.getSelectedItem() == null) return reportName;
		String docType = (String) ((CodeValue)printDocTypeCombo.getSelectedItem()).code;
		reportName = "";
		// The value is a classpath-style resource path for each document type, e.g. CIV gives
		// ".../retail/order/client/reports/CustomerInvoice".
		if (docType.equals("CDO")) {
			reportName = "com/jalratro/crosslink/retail/order/client/reports/CustomerDeliveryOrder";
		} else if (docType.equals("CIV")) {
			reportName = "com/jalratro/crosslink/retail/order/client/reports/CustomerInvoice";
		} else if (docType.equals("CRR")) {
			reportName = "com/jalratro/crosslink/logistics/transport/client/reports/CourierReceipt";
		}
		return reportName;
	}
	
	/**
	 * 准备参数
	 * 
	 * @return
	 */
	protected HashMap<String, Object> buildReportParameters() {
		if (printDocTypeCombo.getSelectedItem() == null) return null;
		String docType = (String) ((CodeValue)printDocTypeCombo.getSelectedItem()).code;
		// Loads on the first call after the cache was cleared. A RemoteException is only printed,
		// so the header stays empty and the parameters then come from reportProperties alone.
		if (reportRecordSets[0].recordCount() == 0) {
			try {
				loadReportData(docType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		HashMap<String, Object> tmpParams;
		// Only the first header record becomes parameters; if the header is empty, an empty map is
		// used.
		if (reportRecordSets[0].recordCount() != 0)
			tmpParams = Report.buildParametersFromRecord(
					reportRecordSets[0].getRecord(0), null);
		else tmpParams = new HashMap<String, Object>();
		for (String key : tmpParams.keySet()) {
			params.put(key, tmpParams.get(key));
		}
		// reportProperties are put after the header fields, so on a key clash the property value
		// wins.
		for (Object key : super.reportProperties.keySet()) {
			// 忽略"enabled"参数
			if (key.equals("enabled"))
				continue;
			params.put(key.toString(), super.reportProperties.get(key));
		}
		return params;
	}
	
	/**
	 * 准备数据源(传票明细)
	 * 
	 * @param bandType
	 * @return
	 */
	protected Object buildReportDataSource(String bandType) {
		if (printDocTypeCombo.getSelectedItem() == null) return null;
		String docType = (String) ((CodeValue)printDocTypeCombo.getSelectedItem()).code;
		StorageDataSet ds = new StorageDataSet();
		try {
			// 准备数据集数据
			if (reportRecordSets[1].recordCount() == 0) {
				loadReportData(docType);
			}
			DataSetHelper.loadFromRecordSet(ds, reportRecordSets[1]);
			if (!ds.isOpen())
				ds.open();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ds;
	}
	
	/**
	 * 获取传票参数以及明细
	 * 
	 * @param docType
	 * @throws RemoteException
	 */
	private void loadReportData(String docType) throws RemoteException {
		// Both slots are cleared first, so any path that fails or does not match leaves them
		// empty, not holding the last row's data.
		reportRecordSets[0].clear();
		reportRecordSets[1].clear();
		VariantHolder success = new VariantHolder();
		VariantHolder value = new VariantHolder();
		// A CIV header comes from CustomerInvoice by CIV_NUM. The returned record set replaces
		// slot 0 instead of being copied into it.
		if (docType.equals("CIV")) {
			CustomerInvoice customerInvoice = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerInvoice.class);
			value.value = new TransientRecordSet();
			if (customerInvoice.get(this.dataSet.getString("CIV_NUM"), value, success))
				reportRecordSets[0] = (RecordSet) value.value;
		}
		// The CDO service is called for CDO, and for CIV only if the invoice header was found.
		// E.g. a CIV whose lookup fails leaves both slots empty and skips this call.
		if ((docType.equals("CDO")) || ((docType.equals("CIV")) && (reportRecordSets[0].recordCount() > 0))) {
			CustomerDeliveryOrder customerDeliver = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CustomerDeliveryOrder.class);
			// The service fills a three-slot array; only the first two are read here.
			value.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), null };
			if (customerDeliver.get(dataSet.getString("DOC_NUM"), value, success)) {
				// For CIV the header stays the invoice, and only the line items are taken from the
				// delivery order given by DOC_NUM.
				if (docType.equals("CDO"))
					reportRecordSets[0] = ((RecordSet[]) value.value)[0];
				reportRecordSets[1] = ((RecordSet[]) value.value)[1];
			}
		}
		else if (docType.equals("CRR")) {
			CourierReceipt customerCourier = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CourierReceipt.class);
			value.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet() };
			if (customerCourier.get(this.dataSet.getString("CRR_NUM"), value, success)) {
				reportRecordSets[0] = ((RecordSet[]) value.value)[0];
				reportRecordSets[1] = ((RecordSet[]) value.value)[1];
			}
		}
	}
	
	/**
	 * Keeps cached print data from serving a different document type.
	 */
	private class PrnDocTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// A value of 1 is ItemEvent.SELECTED, so the cache is cleared once per new choice; the
			// matching deselect event is ignored.
			if (e.getStateChange() == 1) {
				reportRecordSets[0].clear();
				reportRecordSets[1].clear();
			}
		}
	}
	
	public ScatteredDeliverDocCenterFrame() {
		this.setBounds(0, 0, 720, 540);
		// Layout errors are printed and not rethrown, so the frame is still packed and shown.
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		
		// Gives the GDN label a link style; GdnNumMouseListener on the field opens the document
		// itself.
		UIHelper.enableHyperlink(this.gdnNumLabel, true);
	}
	
	public void pack() {
		// The list table is set up after the base pack, so each pack call applies multi-row
		// selection with auto-selection again.
		super.pack();
		this.listTable.setAutoSelection(true);
		this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	protected void afterNavigate() {
		// Cached print data belongs to the row that was just left, so it is dropped before the
		// status is shown.
		this.reportRecordSets[0].clear();
		this.reportRecordSets[1].clear();
		
		showStatus();
	}
	
	/**
	 * 准备数据源
	 */
	protected Object prepareData() throws Exception {
		// prepared() reads these by position: 0 boolean, 1 progress, 2 delivery way, 3 document
		// types.
		Object[] sourceObjects = new Object[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("CDO_PROG"),
				SysCodeHelper.getRecordSet("CUO_DELIV_WAY"),
				SysCodeHelper.getRecordSet("DOC_TYPE") };
		return sourceObjects;
	}

	protected void prepared(Object result) throws Exception {
		Object[] sourceObjects = (Object[]) result;

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) sourceObjects[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) sourceObjects[1]);
		DataSetHelper.loadFromRecordSet(deliveryWayDataSet, (RecordSet) sourceObjects[2]);
		// Rows are deleted from a clone, walking from the end so each delete leaves the indexes
		// still to be visited unchanged.
		RecordSet rs=( (RecordSet)((RecordSet) sourceObjects[3]).clone() );
		 for(int i=rs.recordCount()-1;i>=0;i--){
		 if(!rs.getRecord(i).getField("CODE").toString().equals("CDO")){
		 rs.delete(i);
		 }
		 }
		DataSetHelper.loadFromRecordSet(docTypeDataSet, rs);
			
		Vector<CodeValue> vecCodeValue = new Vector<CodeValue>();
		// A second clone of the document-type table supplies the print choices, in the order the
		// code table lists them.
		RecordSet prinRS = (RecordSet) ((RecordSet) sourceObjects[3]).clone();
		for (int i = 0; i < prinRS.recordCount(); i++) {
			String docType = prinRS.getRecord(i).getField("CODE").getString();
			if (docType.equals("CDO") || docType.equals("CIV") || docType.equals("CRR")) {
				vecCodeValue.add(new CodeValue(docType, prinRS.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		printDocTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(vecCodeValue));
		// Index 1 selects the second of the collected types; JComboBox throws
		// IllegalArgumentException if fewer than two of CDO, CIV and CRR are present.
		printDocTypeCombo.setSelectedIndex(1);
		// loading makes the GDN listener's validate return early while the default source type is
		// applied; finally resets the flag even if setString throws.
		this.loading=true;
		try{
		optionDataSet.setString("SRC_DOC_TYPE", "CDO");
		}finally{this.loading=false;}
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder bActivated = new VariantHolder();

		// The view right depends on one named privilege; the unknown-id argument means no specific
		// entity is checked.
		canView = SysUserPaHelper.validate(null,
				"SCATTERED_DELIVER_DOC_CENTER", Global.UNKNOWN_ID, bActivated);
		
		// Insert and delete are always off, which matches the buttons hidden in buildLayout.
		canInsert = false;
		canDelete = false;
	}	

	private void buildLayout() throws Exception {
		// The data sets and cache slots must exist before the columns below, because the pick
		// lists and later callbacks hold references to them.
		optionDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		deliveryWayDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		
		this.reportRecordSets[0] = new RecordSet();
		this.reportRecordSets[1] = new RecordSet();

		Column warehIdColumn = new Column();
		warehIdColumn.setModel("STB.WAREH_ID");
		// Id columns are hidden but kept, because the listeners and the GDN filter read WAREH_ID.
		warehIdColumn.setVisible(0);

		Column warehNumColumn = new Column();
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		warehNumColumn.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
		warehNumColumn.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());

		Column warehNameColumn = new Column();
		warehNameColumn.setEditable(false);
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		
		Column srcDocTypeColumn = new Column();
		// Its validate clears GDN_NUM, so a GDN chosen for one source type cannot stay after the
		// type changes.
		srcDocTypeColumn.addColumnChangeListener(new OptionDataSetSrcDocTypeColumnChangeListener());
		srcDocTypeColumn.setVisible(0);
		srcDocTypeColumn.setModel("STB.SRC_DOC_TYPE");

		Column srcDocTypeDescColumn = new Column();
		// Choosing a DESCRIPTION copies the matching CODE into SRC_DOC_TYPE; the final true limits
		// entries to values in docTypeDataSet.
		srcDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SRC_DOC_TYPE" }, 
				"DESCRIPTION", true));
		srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

		Column gdnNumColumn = new Column();
		gdnNumColumn.addColumnCustomEditListener(new OptionDataSetGdnNumColumnCustomEditListener());
		gdnNumColumn.addColumnChangeListener(new OptionDataSetGdnNumColumnChangeListener());
		gdnNumColumn.setModel("GDN.GDN_NUM");
		
		// The column order here sets the field order of the single option row.
		optionDataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn, warehNameColumn, 
				srcDocTypeColumn, srcDocTypeDescColumn, gdnNumColumn });

		Column delivUnitIdColumn = new Column();
		delivUnitIdColumn.setVisible(0);
		delivUnitIdColumn.setModel("CDO.DELIV_UNIT_ID");

		Column delivUnitCodeColumn = new Column();
		delivUnitCodeColumn.setVisible(0);
		delivUnitCodeColumn.setModel("DELIV_UNIT.DELIV_UNIT_CODE");

		Column delivUnitNameColumn = new Column();
		delivUnitNameColumn.setVisible(0);
		delivUnitNameColumn.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

		Column docNumColumn = new Column();
		docNumColumn.setModel("CDO.CDO_NUM");
		// Renamed so prepareReport and loadReportData can read the delivery-order number as
		// DOC_NUM.
		docNumColumn.setColumnName("DOC_NUM");
		
		Column docDateColumn = new Column();
		docDateColumn.setModel("CDO.DOC_DATE");

		Column cuoNumColumn = new Column();
		cuoNumColumn.setModel("CDO.CUO_NUM");

		Column delivWarehIdColumn = new Column();
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("CDO.DELIV_WAREH_ID");

		Column delivWarehNumColumn = new Column();
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column delivWarehNameColumn = new Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column delivFscalUnitIdColumn = new Column();
		delivFscalUnitIdColumn.setVisible(0);
		delivFscalUnitIdColumn.setModel("CDO.DELIV_FSCL_UNIT_ID");

		Column delivFscalUnitCodeColumn = new Column();
		delivFscalUnitCodeColumn.setVisible(0);
		delivFscalUnitCodeColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");

		Column delivFscalUnitNameColumn = new Column();
		delivFscalUnitNameColumn.setVisible(0);
		delivFscalUnitNameColumn.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");

		Column reqdDateColumn = new Column();
		reqdDateColumn.setModel("CDO.REQD_DATE");

		Column delivWayColumn = new Column();
		delivWayColumn.setVisible(0);
		delivWayColumn.setModel("CDO.DELIV_WAY");

		Column delivWayDescColumn = new Column();
		// This pick list and the ones below only show descriptions for hidden code columns, looked
		// up in the lookup data sets by CODE.
		delivWayDescColumn.setPickList(new PickListDescriptor(deliveryWayDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DELIV_WAY" }, 
				"DESCRIPTION", true));
		delivWayDescColumn.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");

		Column fwdrIdColumn = new Column();
		fwdrIdColumn.setModel("CDO.FWDR_ID");
		fwdrIdColumn.setVisible(0);

		Column fwdrNumColumn = new Column();
		fwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

		Column fwdrNameColumn = new Column();
		fwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

		Column custPstdColumn = new Column();
		custPstdColumn.setModel("CDO.CUST_PSTD");

		Column custPvnColumn = new Column();
		custPvnColumn.setModel("CDO.CUST_PVN");

		Column custCtyColumn = new Column();
		custCtyColumn.setModel("CDO.CUST_CTY");

		Column custDistColumn = new Column();
		custDistColumn.setModel("CDO.CUST_DIST");

		Column custAddrColumn = new Column();
		custAddrColumn.setModel("CDO.CUST_ADDR");

		Column custComColumn = new Column();
		custComColumn.setModel("CDO.CUST_COM");

		Column custNameColumn = new Column();
		custNameColumn.setModel("CDO.CUST_NAME");

		Column custTelNumColumn = new Column();
		custTelNumColumn.setModel("CDO.CUST_TEL_NUM");

		Column custMblNumColumn = new Column();
		custMblNumColumn.setModel("CDO.CUST_MBL_NUM");

		Column crrNumColumn = new Column();
		crrNumColumn.setModel("CDO.CRR_NUM");

		Column civNumColumn = new Column();
		civNumColumn.setModel("CDO.CIV_NUM");

		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setEditable(false);
		ttlQtyColumn.setModel("CDO.TTL_QTY");

		Column ttlValColumn = new Column();
		ttlValColumn.setEditable(false);
		ttlValColumn.setModel("CDO.TTL_VAL");

		Column ttlDelivQtyColumn = new Column();
		ttlDelivQtyColumn.setEditable(false);
		ttlDelivQtyColumn.setModel("CDO.TTL_DELIV_QTY");

		Column ttlDelivValColumn = new Column();
		ttlDelivValColumn.setEditable(false);
		ttlDelivValColumn.setModel("CDO.TTL_DELIV_VAL");

		Column ttlRtnQtyColumn = new Column();
		ttlRtnQtyColumn.setEditable(false);
		ttlRtnQtyColumn.setModel("CDO.TTL_RTN_QTY");

		Column ttlRtnValColumn = new Column();
		ttlRtnValColumn.setEditable(false);
		ttlRtnValColumn.setModel("CDO.TTL_RTN_VAL");

		Column pntPsColumn = new Column();
		pntPsColumn.setEditable(false);
		pntPsColumn.setModel("CDO.PNT_PS");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("CDO.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setEditable(false);
		opTimeColumn.setModel("CDO.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setModel("CDO.CHKR_ID");
		chkrIdColumn.setVisible(0);

		Column chkrNumColumn = new Column();
		chkrNumColumn.setEditable(false);
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setEditable(false);
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setEditable(false);
		chkTimeColumn.setModel("CDO.CHK_TIME");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("CDO.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");

		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");

		Column execTimeColumn = new Column();
		execTimeColumn.setModel("CDO.EXEC_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("CDO.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, 
				"DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("CDO.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, 
				"DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("CDO.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, 
				"DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("CDO.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, 
				"DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		final Column remarksColumn = new Column();
		remarksColumn.setModel("CDO.REMARKS");

		dataSet.setColumns(new Column[] { delivUnitIdColumn,
				delivUnitCodeColumn, delivUnitNameColumn, docNumColumn,
				docDateColumn, cuoNumColumn, delivWarehIdColumn,
				delivWarehNumColumn, delivWarehNameColumn,
				delivFscalUnitIdColumn, delivFscalUnitCodeColumn,
				delivFscalUnitNameColumn, reqdDateColumn, delivWayColumn,
				delivWayDescColumn, fwdrIdColumn, fwdrNumColumn, fwdrNameColumn,
				custTelNumColumn, custMblNumColumn, custPstdColumn,
				custPvnColumn, custCtyColumn, custDistColumn, custAddrColumn,
				custComColumn, custNameColumn, crrNumColumn, civNumColumn,
				ttlQtyColumn, ttlValColumn, ttlDelivQtyColumn,
				ttlDelivValColumn, ttlRtnQtyColumn, ttlRtnValColumn, pntPsColumn,
				oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
				chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
				extrIdColumn, extrNumColumn, extrNameColumn, execTimeColumn,
				effectiveColumn, effectiveDescColumn, progressColumn,
				progressDescColumn, suspendedColumn, suspendedDescColumn,
				cancelledColumn, cancelledDescColumn, remarksColumn });
		// Opened once its columns are set, so the base frame can load rows into it on refresh.
		dataSet.open();
		this.setTitle(messages.getString("SCATTERED_DELIVER_DOC_CENTER"));
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.saveAction.setEnabled(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.filterButton.setVisible(false);
		// The separators are found relative to the cancel and delete buttons; hiding them leaves
		// the toolbar indexes unchanged, so the second lookup still works.
		this.mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);  // 分隔符
		this.mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);  // 分隔符
		// The size scales with row height: 38 rows wide and 16 rows tall, e.g. 760x320 at a
		// 20-pixel row.
		this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38, listTable.getRowHeight() * 16));
		this.mainToolBar.addSeparator();
		this.printDocTypeLabel = new JLabel();
		this.printDocTypeLabel.setText(messages.getString("PRINT_DOC_TYPE"));
		this.mainToolBar.add(this.printDocTypeLabel);
		this.printDocTypeCombo = new JComboBox();
		// A twelve-character prototype fixes the combo width, so it is not sized from the model,
		// which stays empty until prepared() runs.
		this.printDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		this.printDocTypeCombo.addItemListener(new PrnDocTypeComboItemListener());
		this.mainToolBar.add(this.printDocTypeCombo);
		
		// 设置打印按钮的位置
		this.mainToolBar.addSeparator();
		// The report button moves to the end of the toolbar, after the print-type combo; it is
		// removed only if it is already present.
		if (this.mainToolBar.getComponentIndex(this.reportButton) >= 0)
			this.mainToolBar.remove(this.reportButton);
		this.mainToolBar.add(this.reportButton);
					
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		// Fifteen narrow columns; controls use the odd indexes 1 to 13, so the unused ones act as
		// 5-pixel gaps between groups.
		gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5 };
		gridBagLayout2.rowHeights = new int[] { 5, 5 };
		titlePanel.setLayout(gridBagLayout2);

		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		// Caption colour marks the warehouse, source type and GDN labels, the same three fields
		// beforeRefresh requires.
		warehNumLabel.setForeground(SystemColor.activeCaption);

		titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		
		titlePanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(optionDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		
		warehNumPanel.add(warehNumField);

		warehNumFindButton = new JdbButton();
		// Bound to the same option column as the text field beside it.
		warehNumFindButton.setDataSet(optionDataSet);
		warehNumFindButton.setColumnName("WAREH_NUM");
		warehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		
		warehNumPanel.add(warehNumFindButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));

		titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setEditable(false);
		warehNameField.setDataSet(optionDataSet);
		warehNameField.setColumnName("WAREH_NAME");

		// Weight 1.0 makes the warehouse name the only cell that widens when the panel grows.
		titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		srcDocTypeLabel = new JLabel();
		srcDocTypeLabel.setForeground(SystemColor.activeCaption);
		srcDocTypeLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_TYPE"));

		titlePanel.add(srcDocTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		srcDocTypeCombo = new JdbComboBox();
		srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		srcDocTypeCombo.setDataSet(optionDataSet);
		// Bound to the description column; the pick list then writes the code into SRC_DOC_TYPE.
		srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
		

		titlePanel.add(srcDocTypeCombo, new GridBagConstraints(8, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		gdnNumLabel = new JLabel();
		gdnNumLabel.setForeground(SystemColor.activeCaption);
		gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
		
		titlePanel.add(gdnNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		gdnNumPanel = new JPanel();
		gdnNumPanel.setLayout(new BorderLayout());
		
		titlePanel.add(gdnNumPanel, new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		gdnNumField = new JdbTextField();
		gdnNumField.setColumns(8);
		gdnNumField.setDataSet(optionDataSet);
		gdnNumField.setColumnName("GDN_NUM");
		// A double-click opens the entered GDN; see GdnNumMouseListener.
		gdnNumField.addMouseListener(new GdnNumMouseListener());
		
		gdnNumPanel.add(gdnNumField);

		gdnNumFindButton = new JdbButton();
		gdnNumFindButton.setDataSet(optionDataSet);
		gdnNumFindButton.setColumnName("GDN_NUM");
		gdnNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		gdnNumFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		
		gdnNumPanel.add(gdnNumFindButton, BorderLayout.EAST);
		
		onlyContainDiffDocCheckBox  = new JCheckBox();
		// Read only in listEntity, so toggling it takes effect on the next refresh.
		onlyContainDiffDocCheckBox.setText(messages.getString("ONLY_CONTAIN_DIFF_DOC"));
		
		titlePanel.add(onlyContainDiffDocCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	protected boolean beforeRefresh() {
		// Each missing value throws an exception that carries the control to focus, checked in
		// order: warehouse, source type, GDN.
		if (optionDataSet.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(
					optionDataSet.getColumn("WAREH_NUM"), warehNumField);
		
		if (optionDataSet.getString("SRC_DOC_TYPE").length() == 0)
			throw new ColumnRequiredException(
					optionDataSet.getColumn("SRC_DOC_TYPE"), srcDocTypeCombo);
		
		if (optionDataSet.getString("GDN_NUM").length() == 0)
			throw new ColumnRequiredException(
					optionDataSet.getColumn("GDN_NUM"), gdnNumField);
		
		return super.beforeRefresh();
	}

	protected Object listEntity(Object object) throws Exception {
		// The owner id comes from the session context, the GDN from the option row, and the base
		// frame's criteria object is passed on unchanged.
		ScatteredOrderDeliver scatteredOrderDeliver = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ScatteredOrderDeliver.class);
		VariantHolder holder = new VariantHolder();
		holder.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		if (!scatteredOrderDeliver.listByGdn((BigDecimal) Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID"),
				optionDataSet.getString("GDN_NUM"),
				object,
				holder,
				message // 错误消息
			)) {
			// A false return becomes a checked exception carrying the server message.
			throw new Exception((String) message.value);
		}
		
		RecordSet recordSet = (RecordSet)holder.value;
		
		// The loop runs backwards so deletes do not skip rows. E.g. TTL_QTY 10 with delivered 4
		// stays, while 10/10 and 10/0 are removed; any other mismatch, such as 10/12, also stays.
		if (this.onlyContainDiffDocCheckBox.isSelected()) {
			for (int i = recordSet.recordCount() - 1; i >= 0; i--) {
				BigDecimal ttlQty = recordSet.getRecord(i).getField("TTL_QTY").getNumber();
				BigDecimal ttlDelivQty = recordSet.getRecord(i).getField("TTL_DELIV_QTY").getNumber();
				if (ttlQty.compareTo(ttlDelivQty) == 0 || ttlDelivQty.compareTo(BigDecimal.ZERO) == 0) {
					recordSet.delete(i);  // 总数量与交货数量相同或交货数量为0则去掉该单
				}
			}
			
			return (Object) recordSet;
		}

		return (Object) recordSet;
	}
	
	/**
	 * Opens the owner-unit picker limited to "WH" units and returns the first chosen UNIT_NUM as
	 * the new value. Cancelling returns null, which leaves the field as it was.
	 */
	private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = SysOwnerUnitSelectDialog.select(
					ScatteredDeliverDocCenterFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"WH", 
					null, 
					false, 
					true, 
					"SCATTERED_DELIVER_DOC_CENTER");
			
			if (result != null) {
				// Cached so that validate, which runs next for this value, can skip the server
				// lookup.
				warehRecord = result.getRecord(0);
				
				Variant warehNumVariant = new Variant(Variant.STRING);
				warehNumVariant.setString(warehRecord.getField("UNIT_NUM").getString());
				
				return warehNumVariant;
			}

			return null;
		}
	}
	
	private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Clearing the number also clears the id and name, so beforeRefresh then reports the
			// warehouse as missing.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();

				// A cached record whose UNIT_NUM matches the typed text is reused; otherwise the
				// number is looked up through SysUnitHelper.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString()
						.equals(newValue.getString())) {
					try {
						if (!SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), 
								newValue.toString(), 
								"WH", 
								true, 
								ScatteredDeliverDocCenterFrame.this, 
								result, 
								message)) {
							throw new Exception((String) message.value);
						}
						warehRecord = ((RecordSet) result.value).getRecord(0);

						// The new value is replaced by the server's UNIT_NUM, so the stored text
						// is the server's spelling of the number.
						newValue.setString(warehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// Any lookup failure becomes a DataAwareException with code 1004 aimed at
						// the warehouse field, which rejects the edit.
						throw new DataAwareException(
								1004,
								e.getMessage(),
								column,
								warehNumField);
					}
				}
				
				dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
				
				// Cleared so that a later typed value with the same number is still looked up
				// again.
				warehRecord = null;
			}
		}
		
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// 仓库变更后清空出仓单号码
			optionDataSet.setAssignedNull("GDN_NUM");
			showStatus();
		}
	}

	private class OptionDataSetSrcDocTypeColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			showRowStatus();
		}
		
		/**
		 * Runs before the new type is stored, so the GDN is cleared however the type is changed.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			dataSet.setAssignedNull("GDN_NUM");
		}
	}
	
	private class OptionDataSetGdnNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Skipped while prepared() applies defaults, when no warehouse can be set yet.
			if (loading)
				return;
			
			// A GDN cannot be checked without a warehouse, so focus goes to that field and the
			// edit is rejected.
			if (optionDataSet.getString("WAREH_NUM").length() == 0) {
				warehNumField.requestFocusInWindow();
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }));
			}
			
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("GDN_NUM");
			} else {
				// The server fetch is skipped only when the cached record has the same number,
				// which is the case right after the picker dialog.
				if (gdnRecord == null || !gdnRecord.getField("GDN_NUM").getString().equals(newValue.getString())) {
					GoodsDeliveryNote gdn = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = new TransientRecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(),
							null,
							null };
					VariantHolder message = new VariantHolder();
					try {
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID");
						// GDNs are looked up by owner id plus number; only the first record of the
						// first returned set is used.
						Object[] criteria = new Object[] { ownerId, newValue.getString() };
						if (!gdn.get(criteria, recordSets, message))
							throw new RemoteException((String) message.value);
						gdnRecord = ((RecordSet[]) recordSets.value)[0].getRecord(0);

						// The same rules the picker filter applies: same warehouse, not suspended,
						// PROGRESS one of CN, FI, FD, and the selected source type.
						if ((gdnRecord.getField("WAREH_ID").getNumber().compareTo(
								optionDataSet.getBigDecimal("WAREH_ID")) != 0)
								|| !gdnRecord.getField("SUSPENDED").getString().equals("F")
								|| ((!gdnRecord.getField("PROGRESS").getString().equals("CN"))
									&& (!gdnRecord.getField("PROGRESS").getString().equals("FI"))
									&& (!gdnRecord.getField("PROGRESS").getString().equals("FD")))
								|| !gdnRecord.getField("SRC_DOC_TYPE").equals(
										optionDataSet.getString("SRC_DOC_TYPE"))) {
							throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
									new Object[] { DataModel.getDefault().getCaption("GDN"),
									newValue.getString() }));
						}
					} catch (Exception e) {
						// The cache is dropped on any failure, so a rejected record is never
						// reused on the next attempt.
						gdnRecord = null;
						throw new DataAwareException(
								1004,
								e.getMessage(), column, gdnNumField);
					}
				}
				
				gdnRecord = null;
				// Rows listed for the earlier GDN are removed at once; the list stays empty until
				// the next refresh.
				ScatteredDeliverDocCenterFrame.this.dataSet.empty();
				showRowStatus();
			}
		}
	}
	
	private class OptionDataSetGdnNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Custom edit cannot throw to the user, so the missing warehouse is shown in a dialog
			// and null keeps the current value.
			if (optionDataSet.getString("WAREH_NUM").length() == 0) {
				warehNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(ScatteredDeliverDocCenterFrame.this, MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						new Object[] { DataModel.getDefault().getCaption("WAREH.WAREH_NUM") }),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			// The inherited filterTree is cleared and rebuilt, so whatever condition it held
			// before is lost.
			filterTree.clear();
			
			// The five leaves are ANDed: owner, warehouse, not suspended, PROGRESS in CN/FI/FD,
			// and the chosen source type.
			filterTree.setRoot(new ConditionJointNode("AND"));
			
			ConditionLeafNode item1 = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
			item1.setNumber((BigDecimal)Consumer.getDefaultConsumer().getSession().getContext().getTopic("OWNER_ID"));
			filterTree.addChildLast(filterTree.getRoot(), item1);

			ConditionLeafNode item2 = new ConditionLeafNode("WAREH_ID",	RecordFieldFormat.NUMBER, "=");
			item2.setNumber(optionDataSet.getBigDecimal("WAREH_ID"));
			filterTree.addChildLast(filterTree.getRoot(), item2);
			
			ConditionLeafNode item3 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			item3.setString("F");		
			filterTree.addChildLast(filterTree.getRoot(), item3);

			ConditionLeafNode item4 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "IN");
			item4.setStringList(new String[] { "CN", "FI", "FD" });
			filterTree.addChildLast(filterTree.getRoot(), item4);
			
			ConditionLeafNode item5 = new ConditionLeafNode("SRC_DOC_TYPE", RecordFieldFormat.STRING, "=");
			item5.setString(optionDataSet.getString("SRC_DOC_TYPE"));
			filterTree.addChildLast(filterTree.getRoot(), item5);

				RecordSet result;
				if ((result = DocHelper.select(ScatteredDeliverDocCenterFrame.this, "GDN",
						filterTree, false, true)) != null) {
					Variant gdnNumVariant = new Variant(Variant.STRING);
					// Only the first selected row is used; caching it lets validate accept the
					// number without a second fetch.
					gdnRecord = result.getRecord(0);
					gdnNumVariant.setString(gdnRecord.getField("GDN_NUM").getString());
					return gdnNumVariant;
				}
				return null;
		}
	}

	private class GdnNumMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Fires only on a double-click with non-blank text; the document is opened by owner id
			// plus the trimmed number.
			if ((e.getClickCount() >= 2)
					&& (gdnNumField.getText().trim().length() > 0)) {
				DocHelper.showByKey(ScatteredDeliverDocCenterFrame.this, "GDN",
						new Object[] { (BigDecimal) Consumer
								.getDefaultConsumer().getSession().getContext()
								.getTopic("OWNER_ID"), gdnNumField.getText().trim() });
			}
		}
	}
}
