/*
 * Read-only list window for roll log entries, with each log row shown next to its employee number
 * and name and its machine id and name. initLayout defines the grid columns, sets the title and
 * grid size, and hides the new, save, delete and cancel buttons. prepareData names RollLog as the
 * entity class and returns no extra data. checkPrivileges grants view access only through the
 * ROLL_LOG_VIEW privilege and turns off insert, modify and delete.
 */
package com.jalratro.crosslink.humanresource.timebook.client;

import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.humanresource.timebook.intf.RollLog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;

public class RollLogFrame extends SingleDataSetFrame {

	public RollLogFrame() {
    	// pack() at the end resizes the frame to its preferred size, so these bounds mainly fix
    	// the origin at 0,0, and the size comes from the grid's preferred size set in initLayout.
    	this.setBounds(0, 0, 800, 400);
    	try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.pack();
	}

	private void initLayout() throws Exception {
		//DataSet initialize
        Column column8 = new Column();
        column8.setVisible(0);
        column8.setModel("ROLL_LOG.UNIT_ID");
        Column column1 = new Column();
        column1.setVisible(0);
        column1.setModel("ROLL_LOG.ROLL_LOG_ID");
        Column column4 = new Column();
        column4.setVisible(0);
        column4.setModel("ROLL_LOG.EMPL_ID");
        Column column2 = new Column();
        column2.setModel("EMPLOYEE.EMPL_NUM");
        Column column3 = new Column();
        column3.setModel("EMPLOYEE.EMPL_NAME");
        Column column5 = new Column();
        column5.setModel("ROLL_LOG.ROLL_TIME");
        Column column6 = new Column();
        column6.setModel("ROLL_LOG.ROLL_DATE");
        column6.setVisible(0);
        Column column7 = new Column();
        column7.setModel("SYS_MACHINE.MACH_ID");
        Column column9 = new Column();
        column9.setModel("SYS_MACHINE.MACH_NAME");
        // The array order fixes the column order in the data set, so the three ROLL_LOG id columns
        // come first and the machine columns last.
        dataSet.setColumns(new Column[] {column8, column1, column4, column2, column3, column5, column6, column7, column9});
        //#Show frame title
        this.setTitle(DataModel.getDefault().getCaption("ROLL_LOG"));
        //#Show data grid
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
        //#Hide editing buttons, the log is read-only
        this.newButton.setVisible(false);
        // Hides the toolbar component just before the new button, which assumes newButton sits in
        // mainToolBar and is not its first component, or the computed index goes negative.
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.newButton) - 1)
        	.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
	}

	protected Object prepareData() throws Exception {
        entityClass = RollLog.class;

        return null;
	}

	protected void prepared(Object data) throws Exception {
	}
	
    protected void checkPrivileges() throws Exception {
        VariantHolder errmsgHolder = new VariantHolder();
        
        canView = SysUserPaHelper.validate(null, "ROLL_LOG_VIEW",
                												Global.UNKNOWN_ID, errmsgHolder);
        // Insert, modify and delete are always false whatever privileges the user holds.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }
	
}
