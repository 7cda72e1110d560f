/*
 * Shows the document print log as a read-only list. Editing buttons are hidden, and only the view
 * privilege is granted. Columns pair the hidden log keys with the unit and operator codes and
 * names, and the type description comes from a pick list over docTypeSet. prepareData fetches the
 * DOC_TYPE system codes, and prepared loads them into that set. Double-clicking a row opens the
 * logged document.
 */
package com.jalratro.crosslink.business.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.business.intf.DocPrintLog;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

@SuppressWarnings("serial")
public class DocPrintLogFrame extends SingleDataSetFrame {
    /**
     * Code-to-description lookup for document types, filled in prepared and used by the pick list
     * on the type description column.
     */
    private StorageDataSet docTypeSet;
    
    public DocPrintLogFrame() {
        super();
        
        // UI setup errors are only printed, so the frame is still sized and packed even if columns
        // were not configured.
        try {
			this.initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        this.setBounds(0, 0, 800, 500);
        this.pack();
    }
    
    private void initUi() throws Exception {
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        
        // Hides the toolbar component that directly follows the refresh button.
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.refreshButton) + 1).setVisible(false);
        
        this.setTitle(DataModel.getDefault().getCaption("DOC_PRN_LOG"));
        
        this.docTypeSet = new StorageDataSet();
        
        Column column = new Column();
        // Key columns are hidden but kept in the data set, because the double-click handler reads
        // DOC_TYPE and DOC_UNIT_ID from them.
        column.setVisible(0);
        column.setModel("DOC_PRN_LOG.DOC_TYPE");
        
        Column column1 = new Column();
        column1.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        column1.setWidth(22);
        // Matches this row's DOC_TYPE against CODE in docTypeSet and shows the matching
        // DESCRIPTION in this column.
        column1.setPickList(
        		new PickListDescriptor(
        				this.docTypeSet, new String[] { "CODE" }, 
        				new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true
        		));
        
        Column column2 = new Column();
        column2.setVisible(0);
        column2.setModel("DOC_PRN_LOG.DOC_UNIT_ID");
        
        Column column3 = new Column();
        column3.setModel("DOC_UNIT.DOC_UNIT_CODE");
        
        Column column4 = new Column();
        column4.setModel("DOC_UNIT.DOC_UNIT_NAME");
        
        Column column5 = new Column();
        column5.setModel("DOC_PRN_LOG.DOC_NUM");
        
        Column column6 = new Column();
        column6.setModel("DOC_PRN_LOG.PRN_SN");
        column6.setWidth(15);
        
        Column column7 = new Column();
        column7.setVisible(0);
        column7.setModel("DOC_PRN_LOG.OPR_ID");
        
        Column column8 = new Column();
        column8.setModel("OPR.OPR_CODE");
        
        Column column9 = new Column();
        column9.setModel("OPR.OPR_NAME");
        
        Column column10 = new Column();
        column10.setModel("DOC_PRN_LOG.OP_TIME");

        this.dataSet.setColumns(new Column[] {
        		column, column1, 
        		column2, column3, column4, 
        		column5, column6, column7, column8, column9, column10
        });
        
        // Sizes the list in row-height units: 30 rows wide and 15 rows tall, e.g. a row height of
        // 20 gives 600 by 300.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30, this.listTable.getRowHeight() * 15));
        
        this.listTable.addMouseListener(new ListTableMouseListener());
    }
    
	/**
	 * Sets the entity class whose listing fills the data set; the returned array is what prepared
	 * unpacks, so element 0 must remain the DOC_TYPE code record set.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = DocPrintLog.class;
        return new Object[] {
	        	SysCodeHelper.getRecordSet("DOC_TYPE")
        };
    }

    protected void prepared(Object arguments) throws Exception {
        Object[] args = (Object[]) arguments;
        DataSetHelper.loadFromRecordSet(this.docTypeSet, (RecordSet) args[0]);
    }

	/**
	 * Viewing depends on the DOC_PRINT_LOG_VIEW privilege, and insert, modify and delete are
	 * always off, keeping the frame read-only.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "DOC_PRINT_LOG_VIEW", Global.UNKNOWN_ID, message); 
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
    }
	
	private class ListTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Acts only on a double-click with at least one row, and uses the data set's current
			// row to open the document by type, unit id and number.
			if ((e.getClickCount() >= 2)
					&& (dataSet.getRowCount() > 0)) {
				String docType = dataSet.getString("DOC_TYPE");
				String docNum = dataSet.getString("DOC_NUM");
				BigDecimal docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
				DocHelper.showByKey(DocPrintLogFrame.this, docType, new Object[]{docUnitId, docNum});
			}
		}
	}
}
