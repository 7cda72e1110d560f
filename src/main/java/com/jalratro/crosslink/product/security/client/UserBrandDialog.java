/*
 * Lets an operator assign brands and brand groups to one user, using paired selected and
 * selectable tables on two tabs. When the window opens, a background worker fetches the user
 * record and the candidate brands and groups, drops those already assigned, and reads the view and
 * modify permissions. Its hook on the UI thread fills the header and switches on the providers, so
 * the selected sets load from the server through the two beans. Arrow buttons move rows between
 * the paired sets, and edit listeners raise the editing flag that drives the toolbar. Save sends
 * each selected set's changes back through the beans; Cancel reverts them and re-prunes.
 */
package com.jalratro.crosslink.product.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.product.config.intf.Brand;
import com.jalratro.crosslink.product.config.intf.BrandGroup;
import com.jalratro.crosslink.product.security.intf.UnitBrand;
import com.jalratro.crosslink.product.security.intf.UserBrand;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Holds four StorageDataSets: selected and selectable brands, and selected and selectable groups.
 * Only the two selected sets have a provider and resolver, so only they reach the server. The
 * selectable sets are filled once by showData and afterwards change only through local row moves
 * and pruning.
 */
public class UserBrandDialog
	extends JDialog {
	/**
	 * True once a selected set has had a row added or deleted since its last load, store or
	 * cancel. It enables Save and Cancel, disables Refresh, and makes closing ask before
	 * discarding changes.
	 */
	private boolean editing = false;
	/**
	 * Passed unchanged to every user-scoped server call. When unit brand control is on, loadData
	 * also reads element 1 for the group query, so the array then needs at least two elements.
	 */
	private Object[] contextArgs = null;
	/**
	 * Guards the one-time switch-on of the providers and the first refresh in showData.
	 */
	private boolean firstLoad = true;
	/**
	 * Both flags are written on the worker thread by loadPermissions and stay false until it has
	 * run. Any updateButtons call before then leaves every move button and Save and Cancel
	 * disabled.
	 */
	private boolean canView;
	private boolean canModify;
	
	/**
	 * The actions are created as fields, before the constructor body runs buildUi, which binds
	 * them to the buttons. Each constructor reads its caption from DataModel.getDefault().
	 */
	private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    /**
     * Copy and paste are package-visible, unlike the other actions, and are bound only to toolbar
     * buttons here.
     */
    CopyAction copyAction = new CopyAction();
    PasteAction pasteAction = new PasteAction();
    private SelectOneAction selectOneAction = new SelectOneAction();
    private SelectAllAction selectAllAction = new SelectAllAction();
    private DelOneAction delOneAction = new DelOneAction();
    private DelAllAction delAllAction = new DelAllAction();
    private SelectBgOneAction selectBgOneAction = new SelectBgOneAction();
    private SelectBgAllAction selectBgAllAction = new SelectBgAllAction();
    private DelBgOneAction delBgOneAction = new DelBgOneAction();
    private DelBgAllAction delBgAllAction = new DelBgAllAction();
    
    /**
     * Each bean reads and writes one selected set on the server. Each is shared by its provider
     * and its resolver below.
     */
    private BrandBean brandBean = new BrandBean();
    private BgBean bgBean = new BgBean();
    
    /**
     * brandWorker runs the initial load, copy, paste and the save-then-close hook. bgWorker is
     * used only by the group provider and resolver. Both are attached to the same bottom panel in
     * initialize.
     */
    private VisibleWireWorker brandWorker = new VisibleWireWorker();
    private VisibleWireWorker bgWorker = new VisibleWireWorker();
    
    /**
     * A provider is what a selected set calls on refresh to get rows from the bean's read.
     * showData enables both providers on the first load.
     */
    private RecordSetProvider brandProvider = new RecordSetProvider(brandBean,
		brandWorker);
    private RecordSetProvider bgProvider = new RecordSetProvider(bgBean,
		bgWorker);
	
    /**
     * A resolver receives the pending changes of a selected set when saveChanges is called and
     * hands them to the bean's write.
     */
    private DeltaRecordSetResolver brandResolver = new DeltaRecordSetResolver(
		brandBean, brandWorker);
    private DeltaRecordSetResolver bgResolver = new DeltaRecordSetResolver(
		bgBean, bgWorker);
    
	/**
	 * Shared by all three constructors. Any exception from buildUi is printed and swallowed, so
	 * the dialog can open partly built. buildUi sets the title, so it has to run before the
	 * getTitle calls that attachDesktop receives.
	 */
	private void initialize() {
		try {
			buildUi();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Sizes the dialog from the preferred sizes built above, including the ten-row table
		// viewports.
		pack();
        // The help key is the class name, so renaming or moving this class changes which help
        // topic opens.
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
			this.getClass().getName());
        // Both workers report into the same bottomPanel and receive the toolbar and main panel as
        // their component array.
        brandWorker.attachDesktop(getTitle(), 3,
			bottomPanel, new Component[] {
			toolBar, mainPanel});
        bgWorker.attachDesktop(getTitle(), 3,
			bottomPanel, new Component[] {
			toolBar, mainPanel});
	}

	/**
	 * JDialog's no-argument constructor makes a modeless dialog with no visible owner. The Frame
	 * and Dialog overloads below make it modal.
	 */
	public UserBrandDialog(Object[] contextArgs) {
		this.contextArgs = contextArgs;
	    initialize();
	}
    
	/**
	 * Modal, so setVisible(true) in execute blocks the caller until the dialog is disposed.
	 */
	public UserBrandDialog(Frame frame, Object[] contextArgs) {
		super(frame, true);
		this.contextArgs = contextArgs;
	    initialize();
	}
    
	public UserBrandDialog(Dialog dialog, Object[] contextArgs) {
		super(dialog, true);
		this.contextArgs = contextArgs;
	    initialize();
	}
    
    /**
     * Entry point for callers. contextArgs must actually be an Object[], or the cast throws
     * ClassCastException. The component chooses the owner: a Dialog or Frame is used directly.
     * Otherwise the parent chain is walked to the nearest Dialog or Frame, and an ownerless,
     * modeless dialog is created if none is found.
     */
    public static void execute(Component component, Object contextArgs) {
		Object[] args = (Object[])contextArgs;
		Dialog dialog = null;
		if (component instanceof Dialog)
			dialog = new UserBrandDialog((Dialog) component, args);
		else if (component instanceof Frame)
			dialog = new UserBrandDialog((Frame) component, args);
		else {
			// For example, a button inside a panel inside a Frame: the loop skips the panel and
			// stops at the Frame, giving a modal dialog owned by it.
			Container parent = component.getParent();
			while (parent != null &&
				   !(parent instanceof Dialog ||
					 parent instanceof Frame))
				parent = parent.getParent();
			if (parent != null)
				if (parent instanceof Dialog)
					dialog = new UserBrandDialog((Dialog) parent, args);
				else
					dialog = new UserBrandDialog((Frame) parent, args);
			else
				dialog = new UserBrandDialog(args);
		}
		// Centres on the triggering component, not on the owner that was found.
		dialog.setLocationRelativeTo(component);
		dialog.setVisible(true);
	}

	/**
	 * 加载用户、未选渠道和未选渠道组织
	 * @return Object
	 * @throws RemoteException
	 */
	private Object loadData()
		throws RemoteException {
        // Runs on brandWorker's thread from windowOpened. Slot 0 is the user record, slot 1 the
        // selectable brands and slot 2 the selectable groups; showData reads these exact slots.
        // Any server call that returns false becomes a RemoteException carrying the server message
        // and ends the load.
        RecordSet[] ret = new RecordSet[3];
        // One message holder is reused by every call. Only the failing call's text is read, right
        // before the throw.
        VariantHolder message=new VariantHolder();
        VariantHolder sysUserRsV=new VariantHolder();
        // Each result holder is seeded with an empty TransientRecordSet before its call, and its
        // value is read back afterwards.
        sysUserRsV.value = new TransientRecordSet();

        //查询指定用户信息
        SysUser sysUser=new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(
				SysUser.class);
        // The user lookup takes the whole contextArgs array, as do the assigned-brand queries
        // below.
        if (!sysUser.get(contextArgs,sysUserRsV,message))
            throw new RemoteException((String)message.value);
	    ret[0] = (RecordSet)sysUserRsV.value;
        
	    //查询未选渠道信息
	    RecordSet unselectResult = null;
	    // The system parameter picks the source of candidates. When off, every brand from the
	    // Brand service is listed. When on, the list comes from UnitBrand.listBrands with a null
	    // argument.
	    boolean unitBrandControlEnabled = BoolStr.getBoolean(
			SysParameterHelper.getValue("UNIT_BRAND_CONTROL_ENABLED"));
		if (!unitBrandControlEnabled) {
	        Brand sysBrands =
	    	    new RMIProxy(
				    Consumer.getDefaultConsumer().getSession()).newStub(
					Brand.class);
	        VariantHolder sysBrandsRecord = new VariantHolder();
	        sysBrandsRecord.value = new TransientRecordSet();
	        if (!sysBrands.list(null, sysBrandsRecord, message))
	        	throw new RemoteException((String)message.value);
			unselectResult = (RecordSet)sysBrandsRecord.value;
		}
		else {
	        UnitBrand unitBrands =
	    	    new RMIProxy(
				    Consumer.getDefaultConsumer().getSession()).newStub(
						UnitBrand.class);
	        VariantHolder unitBrandsRecord = new VariantHolder();
	        unitBrandsRecord.value = new TransientRecordSet();
	        if (!unitBrands.listBrands(null, unitBrandsRecord, message))
	        	throw new RemoteException((String)message.value);
			unselectResult = (RecordSet)unitBrandsRecord.value;
		}
        //查询已选渠道信息
        UserBrand userBrands = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(
				UserBrand.class);
        VariantHolder userBrandRsV = new VariantHolder();
        userBrandRsV.value = new TransientRecordSet();
        if (!userBrands.listBrands(contextArgs, userBrandRsV, message))
	        throw new RemoteException((String)message.value);
        RecordSet selectResult = (RecordSet)userBrandRsV.value;
        
		//剔除已存在用户中的渠道信息
        for (int i=unselectResult.recordCount()-1; i>=0; i--) {
        	
        	// A non-negative locate result means the candidate's BRAND_ID is already assigned to
        	// the user, so that candidate is removed.
        	if(selectResult.locate(0, "BRAND_ID", 
                    unselectResult.getRecord(i)
                    .getField("BRAND_ID").getString(),0)>=0)
        	{
        		unselectResult.delete(i);
        	}
        }
        // The pruned candidates are stored, then the local is cleared so the group branch below
        // can reuse it.
        ret[1] = unselectResult;
        unselectResult = null;
        
        //查询未选渠道组织信息
        if (!unitBrandControlEnabled) {
	        BrandGroup sysBrandGroups =
	    	    new RMIProxy(
				    Consumer.getDefaultConsumer().getSession()).newStub(
				    	BrandGroup.class);
	        VariantHolder sysBrandGroupRsV = new VariantHolder();
	        sysBrandGroupRsV.value = new TransientRecordSet();
	        if (!sysBrandGroups.list(null, sysBrandGroupRsV, message))
		        throw new RemoteException((String)message.value);
			unselectResult = (RecordSet)sysBrandGroupRsV.value;
        }
        else {
	        UnitBrand unitBrandGroups =
	    	    new RMIProxy(
				    Consumer.getDefaultConsumer().getSession()).newStub(
						UnitBrand.class);
	        VariantHolder unitBrandGroupsRecord = new VariantHolder();
	        unitBrandGroupsRecord.value = new TransientRecordSet();
	        // Unlike the brand query, the unit group query is scoped by contextArgs[1] rather than
	        // by the whole array or null.
	        if (!unitBrandGroups.listBrandGroups(contextArgs[1],
				unitBrandGroupsRecord, message))
	        	throw new RemoteException((String)message.value);
			unselectResult = (RecordSet)unitBrandGroupsRecord.value;
		}
        
	    //查询已选渠道组织信息
        userBrandRsV = new VariantHolder();
        userBrandRsV.value = new TransientRecordSet();
        if (!userBrands.listBrandGroups(contextArgs, userBrandRsV, message))
	        throw new RemoteException((String)message.value);
        selectResult = (RecordSet)userBrandRsV.value;
		
        //剔除已存在用户中的渠道组织信息
        for (int i=unselectResult.recordCount()-1; i>=0; i--) {
        	
        	if(selectResult.locate(0, "BG_ID", 
            		unselectResult.getRecord(i)
            		.getField("BG_ID").getString(),0)>=0)
        	{
        		unselectResult.delete(i);
        	}
        }
        ret[2] = unselectResult;
        return ret;
	}
	
	/**
	 * 显示数据
	 * @param data Object
	 */
	private void showData(Object data) {
        // Called in the load hook on the UI thread with the three-slot array from loadData. Only
        // the first user record fills the three read-only header fields.
        RecordSet sysUserRS = ((RecordSet[])data)[0];
        if(sysUserRS.recordCount() > 0) {
        	userCodeText.setText(sysUserRS.getRecord(0).getField("USER_CODE").getString());
        	userNumText.setText(sysUserRS.getRecord(0).getField("USER_NUM").getString());
        	userNameText.setText(sysUserRS.getRecord(0).getField("USER_NAME").getString());
        }
        else {
            // With no user record, the pending worker is interrupted and the dialog is disposed.
            brandWorker.interrupt();
            dispose();
        }
			
		RecordSet brandRecordSet =((RecordSet[])data)[1];
		// Slots 1 and 2 are each checked for null before loading, so the selectable set keeps its
		// current rows when a slot is empty.
		if(brandRecordSet!=null) {
			DataSetHelper.loadFromRecordSet(unselBrandSet,brandRecordSet,
				false,null);
		}
		
		RecordSet bgRecordSet =((RecordSet[])data)[2];
		if(bgRecordSet!=null) {
			DataSetHelper.loadFromRecordSet(unselBgSet,bgRecordSet,
				false,null);
		}
		
		//加载已选渠道和渠道组织
        if(firstLoad)
        {
        
        	brandProvider.setEnabled(true);
        	selBrandSet.refresh();
        	
        	bgProvider.setEnabled(true);
        	selBgSet.refresh();
            
            firstLoad = false;
        }
	}
	
	/**
	 * 剔除未选渠道集里面的已选渠道信息
	 * @param unselBrandSet StorageDataSet
	 * @param selBrandSet StorageDataSet
	 */
	private void pruneBrands(StorageDataSet unselBrandSet,
		StorageDataSet selBrandSet) {
		// Cancel and reset undo pending changes in the selectable set, so rows moved out of it
		// come back before pruning starts. The selected set then decides which rows are removed
		// again.
		unselBrandSet.cancel();
		unselBrandSet.reset();
		// The locate row holds only BRAND_ID, so matching ignores the name column. Each selected
		// row removes at most the first selectable row with the same id.
		DataRow locateRow = new DataRow(unselBrandSet, "BRAND_ID");
		selBrandSet.first();
		// The loop counts up to the selected row count and moves the cursor with next(). The
		// selected set itself is never changed here, so the count stays fixed.
		for(int i = 0; i < selBrandSet.getRowCount(); ++i) {
			// If the selected set has no BRAND_ID column, the locate row keeps its previous value.
			if(selBrandSet.hasColumn("BRAND_ID")!=null) {
				locateRow.setString("BRAND_ID",
					selBrandSet.getString("BRAND_ID"));
			}
			if(unselBrandSet.locate(locateRow, Locate.FIRST))
				unselBrandSet.deleteRow();
			selBrandSet.next();
		}
		// Posts the deletions so they are no longer pending edits.
		unselBrandSet.post();
	}
	
	/**
	 * 剔除未选渠道组织集里面的已选渠道组织信息
	 * @param unselBgSet StorageDataSet
	 * @param selBgSet StorageDataSet
	 */
	private void pruneBrandGroups(StorageDataSet unselBgSet,
		StorageDataSet selBgSet) {
		// Same as pruneBrands but keyed on BG_ID. It is called from the group load listener and
		// from Cancel, always after the selected group set has reached its final rows.
		unselBgSet.cancel();
		unselBgSet.reset();
		DataRow locateRow = new DataRow(unselBgSet, "BG_ID");
		selBgSet.first();
		for(int i = 0; i < selBgSet.getRowCount(); ++i) {
			if(selBgSet.hasColumn("BG_ID")!=null) {
				locateRow.setString("BG_ID",
					selBgSet.getString("BG_ID"));
			}
			if(unselBgSet.locate(locateRow, Locate.FIRST))
				unselBgSet.deleteRow();
			selBgSet.next();
		}
		unselBgSet.post();
	}
	
	/**
	 * 移动一行数据
	 * @param dataSetFrom DataSet
	 * @param dataSetTo DataSet
	 */
	private void moveOneRow(DataSet dataSetFrom, DataSet dataSetTo) {
		// Copies the source's current row into a new row of the target and appends it. It then
		// puts the target cursor on the new last row and deletes the source's current row. Both
		// sets are posted even when the source is empty. The add and delete fire the edit
		// listeners: on a selected set they raise the editing flag, on a selectable set they only
		// refresh the buttons.
		DataRow moveRow = new DataRow(dataSetFrom);
		DataRow row = new DataRow(dataSetTo);
		if(dataSetFrom.getRowCount() > 0) {
			dataSetFrom.getDataRow(moveRow);
			moveRow.copyTo(row);
			dataSetTo.addRow(row);
			dataSetTo.last();
			dataSetFrom.deleteRow();
		}
		dataSetFrom.post();
		dataSetTo.post();
	}
	
	/**
	 * 移动全部数据
	 * @param dataSetFrom DataSet
	 * @param dataSetTo DataSet
	 */
	private void moveAllRows(DataSet dataSetFrom, DataSet dataSetTo) {
		// The row count is read once before the loop, because every moveOneRow deletes a source
		// row and the live count shrinks. For three rows the loop runs three times.
		int rowCount = dataSetFrom.getRowCount();
		if(rowCount > 0) {
			dataSetFrom.first();
			for(int i = 0; i < rowCount; ++i) {
				moveOneRow(dataSetFrom,dataSetTo);
				dataSetFrom.next();
			}
		}
	}
	
	/**
	 * Every change of the flag refreshes the whole button and count display.
	 */
	private void setEditing(boolean editing) {
		this.editing = editing;
		updateButtons();
	}
	
	private boolean isEditing() {
		return editing;
	}
	
	/**
	 * 加载用户的权限
	 */
	private void loadPermissions()
		throws Exception {
		// Both checks use Global.UNKNOWN_ID and share one message holder, whose text is not read
		// afterwards. This runs on the worker thread right after loadData, so a failed load skips
		// it.
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
			"USER_BRAND_VIEW", Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null,
			"USER_BRAND_MODIFY", Global.UNKNOWN_ID, message);
	}
	
	/**
	 * Each action or button gets two setEnabled calls and only the second one counts. The result
	 * is: Refresh on when not editing; Save and Cancel on when editing and canModify; each move
	 * button on when its source set has rows and canModify. For example, editing with canModify
	 * false leaves Save, Cancel and Refresh all disabled. Close, Copy and Paste are never touched
	 * here.
	 */
	private void updateButtons() {
        refreshAction.setEnabled(isEditing());
        refreshAction.setEnabled(!isEditing());

        saveAction.setEnabled(!isEditing() || !canModify);
        saveAction.setEnabled(isEditing() && canModify);
        cancelAction.setEnabled(!isEditing() || !canModify);
        cancelAction.setEnabled(isEditing() && canModify);
		
		selectOneButton.setEnabled(unselBrandSet.getRowCount() <= 0 ||!canModify);
		selectAllButton.setEnabled(unselBrandSet.getRowCount() <= 0 ||!canModify);
		delOneButton.setEnabled(selBrandSet.getRowCount() <= 0 ||!canModify);
		delAllButton.setEnabled(selBrandSet.getRowCount() <= 0 ||!canModify);
		selectOneButton.setEnabled(unselBrandSet.getRowCount() >0 &&canModify);
		selectAllButton.setEnabled(unselBrandSet.getRowCount() >0 &&canModify);
		delOneButton.setEnabled(selBrandSet.getRowCount() >0 &&canModify);
		delAllButton.setEnabled(selBrandSet.getRowCount() >0 &&canModify);
		// The count labels are refreshed on every call, so row moves, loads and pastes all update
		// them.
		selBrandCountLabel.setText(Integer.toString(selBrandSet.getRowCount()));

		unselBrandCountLabel.setText(Integer.toString(unselBrandSet.getRowCount()));
		
		selectBgOneButton.setEnabled(unselBgSet.getRowCount() <= 0 ||!canModify);
		selectBgAllButton.setEnabled(unselBgSet.getRowCount() <= 0 ||!canModify);
		delBgOneButton.setEnabled(selBgSet.getRowCount() <= 0 ||!canModify);
		delBgAllButton.setEnabled(selBgSet.getRowCount() <= 0 ||!canModify);
		selectBgOneButton.setEnabled(unselBgSet.getRowCount() >0 &&canModify);
		selectBgAllButton.setEnabled(unselBgSet.getRowCount() >0 &&canModify);
		delBgOneButton.setEnabled(selBgSet.getRowCount() >0 &&canModify);
		delBgAllButton.setEnabled(selBgSet.getRowCount() >0 &&canModify);
		selBgCountLabel.setText(Integer.toString(selBgSet.getRowCount()));

		unselBgCountLabel.setText(Integer.toString(unselBgSet.getRowCount()));
	}
	
	/**
	 * Reached from the Close action and from the window's close button. When nothing is being
	 * edited, the dialog closes straight away.
	 */
	private void confirmClose() {
		if(isEditing()) {
			// 1 = yes/no/cancel buttons, 3 = question message
			switch (JOptionPane.showConfirmDialog(
				UserBrandDialog.this,
				DataModel.getDefault().
					getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
				UserBrandDialog.this.getTitle(),
				1,
				3)) {
				// Yes: Save is started first. Then a one-shot hook is placed on brandWorker that
				// disposes the dialog the next time that worker calls its hook.
				case 0:
					saveAction.actionPerformed(new ActionEvent(saveAction, 0,
						(String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
					brandWorker.setHook(
						new WireWorker.Hook() {
							public void hook(Object result) {
								brandWorker.setHook(null);
								UserBrandDialog.this.dispose();
							}
						}
					);
					break;
				// No: discard the pending changes, interrupt brandWorker and close.
				case 1:
					brandWorker.interrupt();
					dispose();
					break;
				// Cancel: leave the dialog open with its edits intact.
				case 2:
					break;
				// Any other result, such as the prompt being closed without a choice, is treated
				// like Cancel.
				default:
					break;
			}
		}
		else {
            brandWorker.interrupt();
			dispose();
		}
	}
    
	/**
     * 维护用户已选渠道信息表
     */
    private class BrandBean implements
        RecordSetReader, DeltaRecordSetWriter {
    	/**
    	 * Used by brandProvider whenever selBrandSet refreshes. It returns the brands already
    	 * assigned to the user in contextArgs, and turns a false server result into a
    	 * RemoteException.
    	 */
    	public RecordSet read()
            throws RemoteException {

            VariantHolder result =new VariantHolder();
        	result.value=new TransientRecordSet();
            VariantHolder message=new VariantHolder();

            UserBrand userBrand=new RMIProxy(
    				Consumer.getDefaultConsumer().getSession()).newStub(
    				UserBrand.class);
    		if (!userBrand.listBrands(contextArgs,result,message))
			    throw new RemoteException((String)message.value);
    		
            return (RecordSet)result.value;
        }
        
        /**
         * Used by brandResolver on save. The delta goes to flushBrands together with contextArgs.
         * The result holder is never read, and null is returned in every case.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecord)
			throws RemoteException {
    		VariantHolder result =new VariantHolder();
            VariantHolder message=new VariantHolder();
            
            UserBrand userBrand=new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(
					UserBrand.class);
            if (!userBrand.flushBrands(contextArgs,deltaRecord,result,message))
            	throw new RemoteException((String)message.value);
            
			return null;
        }
    }
    
	/**
     * 维护已选渠道组织信息表
     */
    private class BgBean implements
        RecordSetReader, DeltaRecordSetWriter {
    	/**
    	 * Used by bgProvider when selBgSet refreshes. It lists the groups assigned to the user in
    	 * contextArgs.
    	 */
    	public RecordSet read()
            throws RemoteException {

            VariantHolder result =new VariantHolder();
        	result.value=new TransientRecordSet();
            VariantHolder message=new VariantHolder();

            UserBrand userBrand=new RMIProxy(
    				Consumer.getDefaultConsumer().getSession()).newStub(
    				UserBrand.class);
    		if (!userBrand.listBrandGroups(contextArgs,result,message))
			    throw new RemoteException((String)message.value);
    		
            return (RecordSet)result.value;
        }
        
        /**
         * Used by bgResolver on save. flushBrandGroups receives the group delta, the result holder
         * is not read, and null is returned.
         */
        public DeltaRecordSet write(DeltaRecordSet deltaRecord)
			throws RemoteException {
    		VariantHolder result =new VariantHolder();
            VariantHolder message=new VariantHolder();
            
            UserBrand userBrand=new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(
					UserBrand.class);
            if (!userBrand.flushBrandGroups(contextArgs,deltaRecord,result,
            	message))
            	throw new RemoteException((String)message.value);
            
			return null;
        }
    }
	
    /**
     * updateButtons turns this off while editing, so a reload cannot overwrite unsaved moves.
     */
    private class RefreshAction
        extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            // At design time no icon is loaded, so no class-loader resource lookup is needed.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
					UserBrandDialog.class.getClassLoader().
					getResource("com/jalratro/"+
						"workbench/resources/buttons/refresh.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().
            	getCaption("REFRESH"));
        }

        /**
         * Reloads both selected sets through their providers. Their load listeners then clear the
         * editing flag and prune the selectable sets again, but the candidate lists are not
         * fetched again.
         */
        public void actionPerformed(ActionEvent e) {
            selBrandSet.refresh();
            selBgSet.refresh();
        }
    }
	
    private class CloseAction
        extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
					UserBrandDialog.class.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().
            	getCaption("CLOSE"));
        }

        /**
         * Shares the save-or-discard prompt with the window's close button.
         */
        public void actionPerformed(ActionEvent e) {
        	confirmClose();
        }
    }
	
    private class SaveAction
        extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
					UserBrandDialog.class.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/save.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().
            	getCaption("SAVE"));
        }

        /**
         * Each saveChanges passes that set's pending changes to its resolver and bean write. When
         * a set is stored, its store listener clears the editing flag.
         */
        public void actionPerformed(ActionEvent e) {
        	selBrandSet.saveChanges();
        	selBgSet.saveChanges();
        }
    }
	
    private class CancelAction
        extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
					UserBrandDialog.class.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().
            	getCaption("CANCEL"));
        }

        /**
         * Each selected set is reverted to its last loaded state before its selectable set is
         * pruned, because pruning reads the selected rows. Brands are handled first, then groups,
         * and the editing flag is cleared at the end.
         */
        public void actionPerformed(ActionEvent e) {
        	selBrandSet.cancel();
        	selBrandSet.reset();
        	DataSetHelper.resetStatus(selBrandSet);
			pruneBrands(unselBrandSet,selBrandSet);
			
        	selBgSet.cancel();
        	selBgSet.reset();
        	DataSetHelper.resetStatus(selBgSet);
			pruneBrandGroups(unselBgSet,selBgSet);
			
			setEditing(false);
        }
    }

    private class CopyAction
	    extends AbstractAction {
        CopyAction() {
            super(DataModel.getDefault().getCaption("COPY"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
    				UnitBrandDialog.class.getClassLoader().getResource(
    						"com/jalratro/workbench/resources/buttons/copy.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COPY"));
        }

        /**
         * The worker takes a snapshot of both selected sets and registers it with the default
         * Consumer under "UNIT_BRAND" and "UNIT_BG". The later paste reads the same entries back.
         * The hook only removes itself, so the screen does not change.
         */
        public void actionPerformed(ActionEvent e) {
	    	
	    	brandWorker.setWorker(
		        new WireWorker.Worker() {
	              public Object work() throws Throwable {
					RecordSet recordSetBrand = new RecordSet();
					RecordSet recordSetBg = new RecordSet();
					
					DataSetHelper.saveToRecordSet(selBrandSet,recordSetBrand,
                        true,null);
					// Each snapshot is posted after saveToRecordSet, before it is registered.
					recordSetBrand.post();
					
					DataSetHelper.saveToRecordSet(selBgSet,recordSetBg,
                        true,null);
					recordSetBg.post();
					
					Consumer.getDefaultConsumer().registerEnv(
							"UNIT_BRAND",recordSetBrand);
					Consumer.getDefaultConsumer().registerEnv(
							"UNIT_BG",recordSetBg);
					
	                return null;
	              }
	            }

		    );
		    brandWorker.setHook(
		        new WireWorker.Hook() {
	              public void hook(Object results) {
	            	brandWorker.setHook(null);
	              }
	            }
	        );
	    	brandWorker.start();
        }
    }
    
    private class PasteAction
	    extends AbstractAction {
        PasteAction() {
            super(DataModel.getDefault().getCaption("PASTE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(
    			UnitBrandDialog.class.getClassLoader().getResource(
    		"com/jalratro/workbench/resources/buttons/paste.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault()
				.getCaption("PASTE"));
        }
        
        /**
         * The worker fetches the two stored snapshots; when both are absent it returns null and
         * the hook does nothing. The hook runs on the UI thread and merges only rows whose id is
         * not already selected.
         */
        public void actionPerformed(ActionEvent e) {

	    	brandWorker.setWorker(
		        new WireWorker.Worker() {
	              public Object work() throws Throwable {
	                 
	            	RecordSet recordSet = 
	            		(RecordSet) Consumer.getDefaultConsumer().getEnv(
	            			"UNIT_BRAND");
	                  
	            	RecordSet recordSetF =
	            		(RecordSet) Consumer.getDefaultConsumer().getEnv(
	            			"UNIT_BG");
	            	
	                if (recordSet == null&&recordSetF ==null) return null;
	                return new RecordSet[]{recordSet,recordSetF};
	              }
	            }
		    );
		    brandWorker.setHook(
		            new WireWorker.Hook() {
                      public void hook(Object results) {
                      	brandWorker.setHook(null);
                       if (results == null) return;
                       	
                         // The merge assumes both entries are present.
                         RecordSet recordSet = ((RecordSet[])results)[0];
                         RecordSet bgRecordSet = ((RecordSet[])results)[1];
                         int size = recordSet.recordCount();
                         int bgSize = bgRecordSet.recordCount();
                         boolean exists = false;
                         
                         // The current selections are copied into plain record sets first, so the
                         // duplicate checks below compare against the rows held before the paste,
                         // not against rows this loop adds.
                         RecordSet saveRecordSet = new RecordSet();
                         DataSetHelper.saveToRecordSet(selBrandSet,
    							saveRecordSet, true, null);
                    		saveRecordSet.post();
                    		
                    	RecordSet bgSaveRecordSet = new RecordSet();
                    	DataSetHelper.saveToRecordSet(selBgSet,
                    		bgSaveRecordSet, true, null);
                         	bgSaveRecordSet.post();	
                         
                         // sizeOld is fixed before the loop. For example, with selected {A, B} and
                         // pasted {B, C}, B is found and skipped, while C is appended and removed
                         // from the selectable list.
                         int sizeOld = saveRecordSet.recordCount();
                         for (int i=0;i<size;i++)
                         {
                        	exists = false;
                        	String brandId = 
                        		recordSet.getRecord(i).getField("BRAND_ID").getString();
                        	String brandName = 
                        		recordSet.getRecord(i).getField("BRAND_NAME").getString();
                        	
                        	for(int z=0;z<sizeOld;z++)
                        	{
                        		// Compares BRAND_ID as strings and stops at the first match.
                        		if (brandId.equals(saveRecordSet.getRecord(z).getField("BRAND_ID").getString()))
                        		{
                        			exists = true;
                        			break;
                        		} else
                        		{
                        			exists = false;
                        		}
                        	}
                        	if (exists == false)
                        	{
                        		DataRow newDataRow = new DataRow(selBrandSet);
								newDataRow.setString("BRAND_ID", brandId);
								newDataRow.setString("BRAND_NAME",
									brandName);
                        		// The add fires the selected set's edit listener, so a paste with
                        		// new rows leaves the dialog in editing mode and enables Save.
                        		selBrandSet.addRow(newDataRow);
                        		
                        		DataRow locateRow =
                        			new DataRow(unselBrandSet, "BRAND_ID");
                    			locateRow.setString("BRAND_ID", brandId);
                    			// The pasted brand is removed from the selectable set when that
                    			// set has it. If it is missing, only the add happens.
                    			if (unselBrandSet.locate(locateRow,
									Locate.FIRST))
                        			unselBrandSet.deleteRow();
                    			selBrandSet.post();
                    			unselBrandSet.post();
                        	}
                         }
                         // Same merge for groups, against the group snapshot taken above.
                         sizeOld = bgSaveRecordSet.recordCount();
                         for (int i=0;i<bgSize;i++)
                         {
                        	exists = false;
                        	String bgId = 
                        		bgRecordSet.getRecord(i).getField("BG_ID").getString();
                        	String bgName = 
                        		bgRecordSet.getRecord(i).getField("BG_NAME").getString();
                        	for(int z=0;z<sizeOld;z++)
                        	{
                        		if (bgId.equals(bgSaveRecordSet.getRecord(z).getField("BG_ID").getString()))
                        		{
                        			exists = true;
                        			break;
                        		} else
                        		{
                        			exists = false;
                        		}
                        	}
                        	if (exists == false)
                        	{
                        		DataRow newDataRow = new DataRow(selBgSet);
                        		newDataRow.setString("BG_ID", bgId);
                        		newDataRow.setString("BG_NAME", bgName);
                        		selBgSet.addRow(newDataRow);
                        		
                            	DataRow locateRow = 
                            		new DataRow(unselBgSet, "BG_ID");
                        		locateRow.setString("BG_ID", bgId);
                        		if (unselBgSet.locate(locateRow, Locate.FIRST))
                        			unselBgSet.deleteRow();
                        		selBgSet.post();
                        		unselBgSet.post();
                         	}
                         }
                    	} 
	            });
            brandWorker.start();
        }
    }
    
    private class SelectOneAction
		extends AbstractAction {
        SelectOneAction() {
            // The arrows point toward the target table. Selected is at grid column 0 on the left
            // and selectable at column 2 on the right, so "<" moves a selectable row into the
            // selected list.
            super("<", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveOneRow(unselBrandSet,selBrandSet);
        }
	}
    
	private class SelectAllAction
		extends AbstractAction {
        SelectAllAction() {
            super("<<", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveAllRows(unselBrandSet,selBrandSet);
        }
	}
    
	private class DelOneAction
		extends AbstractAction {
        DelOneAction() {
            // ">" moves the current selected row back to the selectable list on the right.
            super(">", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveOneRow(selBrandSet,unselBrandSet);
        }
	}
    
	private class DelAllAction
		extends AbstractAction {
        DelAllAction() {
            super(">>", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveAllRows(selBrandSet,unselBrandSet);
        }
	}
    
	private class SelectBgOneAction
		extends AbstractAction {
        SelectBgOneAction() {
            // The same arrow labels are used on the group tab for the group sets.
            super("<", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveOneRow(unselBgSet,selBgSet);
        }
	}
    
	private class SelectBgAllAction
		extends AbstractAction {
        SelectBgAllAction() {
            super("<<", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveAllRows(unselBgSet,selBgSet);
        }
	}
    
	private class DelBgOneAction
		extends AbstractAction {
        DelBgOneAction() {
            super(">", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveOneRow(selBgSet,unselBgSet);
        }
	}
    
	private class DelBgAllAction
		extends AbstractAction {
        DelBgAllAction() {
            super(">>", null);
        }
		public void actionPerformed(ActionEvent evt) {
			moveAllRows(selBgSet,unselBgSet);
        }
	}
    
	/**
	 * Drives the whole data load. It starts when the window first opens, not in the constructor,
	 * and closing is redirected to the save prompt.
	 */
	private class ThisDialogListener
		extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent ev) {

			// loadData runs before loadPermissions in the same worker call, so if the load fails
			// the permissions are never read.
			brandWorker.setWorker(
				new WireWorker.Worker() {
					public Object work()
						throws Throwable {
					    Object result = loadData();
					    loadPermissions();
						return result;
					}
				}
			);
			brandWorker.setHook(
				new WireWorker.Hook() {
					public void hook(Object result) {
						// Clears the hook, corrector and resumer before doing anything else, so
						// later uses of brandWorker start without them.
						brandWorker.setHook(null);
						brandWorker.setCorrector(null);
						brandWorker.setResumer(null);
						boolean success = true;
						try {
							showData(result);
						}
						catch (Exception ex) {
							success = false;
							JOptionPane.showMessageDialog(
							    UserBrandDialog.this,
                                ExceptionFormat.format(ex),
							    getTitle(),
							    0);
						}
						// The dialog stays open only if showData succeeded and the user may view.
						// Otherwise it is closed, even after a successful load, when canView is
						// false.
						if (canView && success)
							updateButtons();
						else {
							brandWorker.interrupt();
							dispose();
						}
					}
				}
			);
			brandWorker.start();
		}
        
		@Override
		public void windowClosing(WindowEvent ev) {
			confirmClose();
        }
    }
	
    private class SelBrandDataSetEditListener
        extends EditAdapter {
        /**
         * Adding or deleting a selected row counts as an unsaved change, and setEditing also
         * refreshes the buttons.
         */
        public void added(DataSet dataSet) {
        	setEditing(true);
        }
        public void deleted(DataSet dataSet) {
			setEditing(true);
        }
    }

    private class UnselBrandDataSetEditListener
        extends EditAdapter {
        /**
         * Changes to a selectable set are not unsaved work. They only refresh the counts and the
         * move buttons.
         */
        public void added(DataSet dataSet) {
			updateButtons();
        }
        public void deleted(DataSet dataSet) {
			updateButtons();
        }
    }

    
	private class SelBrandDataSetStoreListener
		implements StoreListener {
		/**
		 * After a successful save the set holds no pending changes, so the editing flag is
		 * cleared.
		 */
		public void dataStored(StoreEvent ev) {
			setEditing(false);
		}
	}
    
	private class SelBrandDataSetLoadListener
		implements LoadListener {
		/**
		 * After each load, from the first refresh or from Refresh, the selected set is the
		 * reference for the selectable set. The editing flag is cleared and the selectable rows
		 * that are now selected are pruned.
		 */
		public void dataLoaded(LoadEvent ev) {
			setEditing(false);
			pruneBrands(unselBrandSet,selBrandSet);
			if (!unselBrandSet.isEmpty()) {
				// Moving to the first row is deferred to a later turn of the event queue instead
				// of happening inside the load callback.
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							unselBrandSet.first();
						}
					}
				);
			}
		}
	}
	
    private class SelBgDataSetEditListener
        extends EditAdapter {
        public void added(DataSet dataSet) {
        	setEditing(true);
        }
        public void deleted(DataSet dataSet) {
			setEditing(true);
        }
    }

    private class UnselBgDataSetEditListener
        extends EditAdapter {
        public void added(DataSet dataSet) {
			updateButtons();
        }
        public void deleted(DataSet dataSet) {
			updateButtons();
        }
    }

    
	private class SelBgDataSetStoreListener
		implements StoreListener {
		public void dataStored(StoreEvent ev) {
			setEditing(false);
		}
	}
    
	private class SelBgDataSetLoadListener
		implements LoadListener {
		/**
		 * Group counterpart of the brand load listener, pruning by BG_ID.
		 */
		public void dataLoaded(LoadEvent ev) {
			setEditing(false);
			pruneBrandGroups(unselBgSet,selBgSet);
			if (!unselBgSet.isEmpty()) {
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							unselBgSet.first();
						}
					}
				);
			}
		}
	}
	
	/**
	 * Created in buildUi, not at declaration, so they are null until initialize has called
	 * buildUi.
	 */
	private StorageDataSet selBrandSet;
	private StorageDataSet unselBrandSet;
	private JButton delAllButton;
	private JButton delOneButton;
	private JButton selectAllButton;
	private JButton selectOneButton;
	private JLabel unselBrandCountLabel;
	private JLabel unselBrandCountCaption;
	private JPanel unselBrandFooterPanel;
	private JdbTable unselBrandTable;
	private TableScrollPane unselBrandScrollPane;
	private JLabel selBrandCountLabel;
	private JLabel selBrandCountCaption;
	private JPanel selBrandFooterPanel;
	private JdbTable selBrandTable;
	private TableScrollPane selBrandScrollPane;
	private JPanel bottomPanel;
	private JPanel unselBrandPanel;
	private JPanel brandButtonPanel;
	private JPanel selBrandPanel;
	private JPanel brandTabPanel;
	private JTextField userNameText;
	private JLabel userNameLabel;
	private JTextField userCodeText;
	private JLabel userCodeLabel;
	private JPanel infoPanel;
	private JPanel mainPanel;
	private JButton closeButton;
	private JButton copyButton;
	private JButton pasteButton;
	private JButton refreshButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JToolBar toolBar;
	private JTabbedPane tabbedPane;
	private JPanel bgTabPanel;
	private JPanel selBgPanel;
	private TableScrollPane selBgScrollPane;
	private JdbTable selBgTable;
	private JPanel selBgFooterPanel;
	private JLabel selBgCountCaption;
	private JLabel selBgCountLabel;
	private JPanel unselBgPanel;
	private JPanel bgButtonPanel;
	private TableScrollPane unselBgScrollPane;
	private JdbTable unselBgTable;
	private JPanel unselBgFooterPanel;
	private JLabel unselBgCountCaption;
	private JLabel unselBgCountLabel;
	private StorageDataSet selBgSet;
	private StorageDataSet unselBgSet;
	private JButton selectBgOneButton;
	private JButton selectBgAllButton;
	private JButton delBgOneButton;
	private JButton delBgAllButton;
	private JTextField userNumText;
	private JLabel userNumLabel;

	private void buildUi()
		throws Exception {
		// The edit, store and load listeners are attached before the provider and resolver, so a
		// later refresh reports through them.
		selBrandSet = new StorageDataSet();
		selBrandSet.addEditListener(new
			SelBrandDataSetEditListener());
		selBrandSet.addStoreListener(new
			SelBrandDataSetStoreListener());
		selBrandSet.addLoadListener(new
			SelBrandDataSetLoadListener());
		selBrandSet.setProvider(brandProvider);
		selBrandSet.setResolver(brandResolver);
		Column selBrandSetColumn0 = new Column();
		// The column models use table.column names, and the BRAND_ID name matches the key used by
		// locate and pruning.
		selBrandSetColumn0.setModel("BRAND.BRAND_ID");
		Column selBrandSetColumn1 = new Column();
		selBrandSetColumn1.setModel("BRAND.BRAND_NAME");
		selBrandSet.setColumns(new Column[]{selBrandSetColumn0,
			selBrandSetColumn1});
		// All four data sets are marked non-editable, and their rows change through the move,
		// paste, cancel and prune code.
		selBrandSet.setEditable(false);

		// The selectable brand set has no provider or resolver. Its rows come only from showData
		// and the local moves.
		unselBrandSet = new StorageDataSet();
		unselBrandSet.addEditListener(new
			UnselBrandDataSetEditListener());
		Column unselBrandSetColumn0 = new Column();
		unselBrandSetColumn0.setModel("BRAND.BRAND_ID");
		Column unselBrandSetColumn1 = new Column();
		unselBrandSetColumn1.setModel("BRAND.BRAND_NAME");
		unselBrandSet.setColumns(new Column[]{unselBrandSetColumn0,
			unselBrandSetColumn1});
		unselBrandSet.setEditable(false);

		selBgSet = new StorageDataSet();
		
		selBgSet.addEditListener(new
			SelBgDataSetEditListener());
		selBgSet.addStoreListener(new
			SelBgDataSetStoreListener());
		selBgSet.addLoadListener(new
			SelBgDataSetLoadListener());
		selBgSet.setProvider(bgProvider);
		selBgSet.setResolver(bgResolver);
		Column selBgSetColumn0 = new Column();
		// The group columns use the BG model; BG_ID is the key for pruning and paste matching.
		selBgSetColumn0.setModel("BG.BG_ID");
		Column selBgSetColumn1 = new Column();
		selBgSetColumn1.setModel("BG.BG_NAME");
		selBgSet.setColumns(new Column[]{selBgSetColumn0,
			selBgSetColumn1});
		selBgSet.setEditable(false);

		unselBgSet = new StorageDataSet();
		unselBgSet.addEditListener(new
			UnselBgDataSetEditListener());
		Column unselBgSetColumn0 = new Column();
		unselBgSetColumn0.setModel("BG.BG_ID");
		Column unselBgSetColumn1 = new Column();
		unselBgSetColumn1.setModel("BG.BG_NAME");
		unselBgSet.setColumns(new Column[]{unselBgSetColumn0,
			unselBgSetColumn1});
		unselBgSet.setEditable(false);
		// The title must be set here, because initialize passes getTitle() to attachDesktop after
		// buildUi returns.
		this.setTitle(DataModel.getDefault().getCaption(
			"USER_BRANE"));
		this.setResizable(true);
		// Disables default closing, so the window listener's confirmClose decides.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new
			ThisDialogListener());
		toolBar = new JToolBar(DataModel.getDefault().getCaption(
			"TOOL_BAR"));
		getContentPane().add(toolBar,BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction copies the action's name into the button text, and clearing it afterwards
		// leaves toolbar buttons with only icons and tooltips.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		toolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		toolBar.add(cancelButton);
		toolBar.addSeparator();
		copyButton = new JButton();
		copyButton.setAction(copyAction);
		copyButton.setText("");
		toolBar.add(copyButton);
		pasteButton = new JButton();
		pasteButton.setAction(pasteAction);
		pasteButton.setText("");
		toolBar.add(pasteButton);
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel,BorderLayout.CENTER);
		infoPanel = new JPanel();
		infoPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,
                null, null));
		GridBagLayout infoPanelGrid = new GridBagLayout();
		infoPanelGrid.rowHeights = new int[] {0,5};
		// Columns 0, 3, 6 and 9 are 5-pixel spacers around the three label and field pairs at
		// columns 1-2, 4-5 and 7-8.
		infoPanelGrid.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
		infoPanel.setLayout(infoPanelGrid);
		mainPanel.add(infoPanel,BorderLayout.NORTH);
		userCodeLabel = new JLabel();
		userCodeLabel.setText(DataModel.getDefault().getLabel(
			"USER.USER_CODE"));
		infoPanel.add(userCodeLabel,
			new GridBagConstraints(1,0,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
		userCodeText = new JTextField();
		userCodeText.setEditable(false);
		infoPanel.add(userCodeText,
			new GridBagConstraints(2,0,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		userNumLabel = new JLabel();
		userNumLabel.setText(DataModel.getDefault().getLabel(
			"USER.USER_NUM"));
		infoPanel.add(userNumLabel,
			new GridBagConstraints(4,0,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
		userNumText = new JTextField();
		userNumText.setEditable(false);
		infoPanel.add(userNumText,
			new GridBagConstraints(5,0,1,1,1.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		userNameLabel = new JLabel();
		userNameLabel.setText(DataModel.getDefault().getLabel(
			"USER.USER_NAME"));
		infoPanel.add(userNameLabel,
			new GridBagConstraints(7,0,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
		userNameText = new JTextField();
		userNameText.setEditable(false);
		// A weightx of 2.0 gives the name field twice the extra width of the code and number
		// fields, which use 1.0.
		infoPanel.add(userNameText,
			new GridBagConstraints(8,0,1,1,2.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		tabbedPane = new JTabbedPane();
		mainPanel.add(tabbedPane,BorderLayout.CENTER);
		brandTabPanel = new JPanel();
		GridBagLayout brandTabPanelGrid = new GridBagLayout();
		// The tab grid has the selected list at column 0, the arrow buttons at 1 and the
		// selectable list at 2. Both lists use weightx 1.0, so they share the extra width equally.
		brandTabPanelGrid.rowHeights = new int[] {7,0};
		brandTabPanelGrid.columnWidths = new int[] {0,7};
		brandTabPanel.setLayout(brandTabPanelGrid);
		tabbedPane.addTab(DataModel.getDefault().getCaption("BRAND"),
			null,brandTabPanel,null);
		selBrandPanel = new JPanel();
		selBrandPanel.setBorder(new TitledBorder(null,
			DataModel.getDefault().getCaption(
			"SELECTED_LIST"),TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION,null,null));
		selBrandPanel.setLayout(new BorderLayout());
		brandTabPanel.add(selBrandPanel,
			new GridBagConstraints(0,0,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		selBrandScrollPane = new TableScrollPane();
		selBrandPanel.add(selBrandScrollPane,BorderLayout.CENTER);
		selBrandTable = new JdbTable();
		selBrandTable.setName("selBrandTable");
		selBrandTable.setDataSet(selBrandSet);
		// The viewport is sized from the row height: 8 heights wide and 10 high. For example, a
		// 16-pixel row gives 128 by 160.
		selBrandTable.setPreferredScrollableViewportSize(
			new Dimension(selBrandTable.getRowHeight()*8,
			selBrandTable.getRowHeight()*10));
		selBrandScrollPane.setViewportView(selBrandTable);
		selBrandFooterPanel = new JPanel();
		FlowLayout selBrandFooterPanelFlow = new FlowLayout();
		selBrandFooterPanelFlow.setAlignment(FlowLayout.RIGHT);
		selBrandFooterPanel.setLayout(selBrandFooterPanelFlow);
		selBrandPanel.add(selBrandFooterPanel,BorderLayout.SOUTH);
		selBrandCountCaption = new JLabel();
		selBrandCountCaption.setText(
			DataModel.getDefault().getLabel("ROW_COUNT"));
		selBrandFooterPanel.add(selBrandCountCaption);
		selBrandCountLabel = new JLabel();
		// Starts at "0" until the first updateButtons call writes the real row counts.
		selBrandCountLabel.setText("0");
		selBrandFooterPanel.add(selBrandCountLabel);
		brandButtonPanel = new JPanel();
		GridBagLayout brandButtonPanelGrid = new GridBagLayout();
		brandButtonPanelGrid.columnWidths = new int[] {
			5,0,5};
		// The buttons sit in rows 0, 2, 4 and 6, with 5-pixel spacer rows between them.
		brandButtonPanelGrid.rowHeights = new int[] {
			0,5,0,5,0,5,0};
		brandButtonPanel.setLayout(brandButtonPanelGrid);
		brandTabPanel.add(brandButtonPanel,
			new GridBagConstraints(1,0,1,1,0.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		selectOneButton = new JButton();
		selectOneButton.setAction(selectOneAction);
		brandButtonPanel.add(selectOneButton,
			new GridBagConstraints(1,0,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		brandButtonPanel.add(selectAllButton,
			new GridBagConstraints(1,2,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		delOneButton = new JButton();
		delOneButton.setAction(delOneAction);
		brandButtonPanel.add(delOneButton,
			new GridBagConstraints(1,4,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		delAllButton = new JButton();
		delAllButton.setAction(delAllAction);
		brandButtonPanel.add(delAllButton,
			new GridBagConstraints(1,6,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		unselBrandPanel = new JPanel();
		unselBrandPanel.setBorder(new TitledBorder(null,
			DataModel.getDefault().getCaption(
			"SELECTABLE_LIST"),TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION,null,null));
		unselBrandPanel.setLayout(new BorderLayout());
		brandTabPanel.add(unselBrandPanel,
			new GridBagConstraints(2,0,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		unselBrandScrollPane = new TableScrollPane();
		unselBrandPanel.add(unselBrandScrollPane,BorderLayout.CENTER);
		unselBrandTable = new JdbTable();
		unselBrandTable.setName("unselBrandTable");
		unselBrandTable.setDataSet(unselBrandSet);
		unselBrandTable.setPreferredScrollableViewportSize(
			new Dimension(unselBrandTable.getRowHeight()*8,
				unselBrandTable.getRowHeight()*10));
		unselBrandScrollPane.setViewportView(unselBrandTable);
		unselBrandFooterPanel = new JPanel();
		FlowLayout unselBrandFooterPanelFlow = new FlowLayout();
		unselBrandFooterPanelFlow.setAlignment(FlowLayout.RIGHT);
		unselBrandFooterPanel.setLayout(unselBrandFooterPanelFlow);
		unselBrandPanel.add(unselBrandFooterPanel,BorderLayout.SOUTH);
		unselBrandCountCaption = new JLabel();
		unselBrandCountCaption.setText(
			DataModel.getDefault().getLabel("ROW_COUNT"));
		unselBrandFooterPanel.add(unselBrandCountCaption);
		unselBrandCountLabel = new JLabel();
		unselBrandCountLabel.setText("0");
		unselBrandFooterPanel.add(unselBrandCountLabel);
		bgTabPanel = new JPanel();
		GridBagLayout bgTabPanelGrid = new GridBagLayout();
		bgTabPanelGrid.rowHeights = new int[] {7,0};
		bgTabPanelGrid.columnWidths = new int[] {0,7};
		bgTabPanel.setLayout(bgTabPanelGrid);
		tabbedPane.addTab(DataModel.getDefault().getCaption("BG"),
			null,bgTabPanel,null);
		selBgPanel = new JPanel();
		selBgPanel.setBorder(new TitledBorder(null,
			DataModel.getDefault().getCaption(
			"SELECTED_LIST"),TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,null,null));
		selBgPanel.setLayout(new BorderLayout());
		bgTabPanel.add(selBgPanel,
			new GridBagConstraints(0,0,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		selBgScrollPane = new TableScrollPane();
		selBgPanel.add(selBgScrollPane,BorderLayout.CENTER);
		selBgTable = new JdbTable();
		selBgTable.setName("selBgTable");
		selBgTable.setDataSet(selBgSet);
		selBgTable.setPreferredScrollableViewportSize(
			new Dimension(selBgTable.getRowHeight()*8,
			selBgTable.getRowHeight()*10));
		selBgScrollPane.setViewportView(selBgTable);
		selBgFooterPanel = new JPanel();
		FlowLayout selBgFooterPanelFlow = new FlowLayout();
		selBgFooterPanelFlow.setAlignment(FlowLayout.RIGHT);
		selBgFooterPanel.setLayout(selBgFooterPanelFlow);
		selBgPanel.add(selBgFooterPanel,BorderLayout.SOUTH);
		selBgCountCaption = new JLabel();
		selBgCountCaption.setText(
			DataModel.getDefault().getLabel("ROW_COUNT"));
		selBgFooterPanel.add(selBgCountCaption);
		selBgCountLabel = new JLabel();
		selBgCountLabel.setText("0");
		selBgFooterPanel.add(selBgCountLabel);
		bgButtonPanel = new JPanel();
		GridBagLayout bgButtonPanelGrid = new GridBagLayout();
		bgButtonPanelGrid.columnWidths = new int[] {
			5,0,5};
		bgButtonPanelGrid.rowHeights = new int[] {
			0,5,0,5,0,5,0};
		bgButtonPanel.setLayout(bgButtonPanelGrid);
		bgTabPanel.add(bgButtonPanel,
			new GridBagConstraints(1,0,1,1,0.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		selectBgOneButton = new JButton();
		selectBgOneButton.setAction(selectBgOneAction);
		bgButtonPanel.add(selectBgOneButton,
			new GridBagConstraints(1,0,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		selectBgAllButton = new JButton();
		selectBgAllButton.setAction(selectBgAllAction);
		bgButtonPanel.add(selectBgAllButton,
			new GridBagConstraints(1,2,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		delBgOneButton = new JButton();
		delBgOneButton.setAction(delBgOneAction);
		bgButtonPanel.add(delBgOneButton,
			new GridBagConstraints(1,4,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		delBgAllButton = new JButton();
		delBgAllButton.setAction(delBgAllAction);
		bgButtonPanel.add(delBgAllButton,
			new GridBagConstraints(1,6,1,1,0.0,0.0,
				GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,0),0,0));
		unselBgPanel = new JPanel();
		unselBgPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption(
				"SELECTABLE_LIST"),TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,null,null));
		unselBgPanel.setLayout(new BorderLayout());
		bgTabPanel.add(unselBgPanel,
			new GridBagConstraints(2,0,1,1,1.0,1.0,
				GridBagConstraints.CENTER,GridBagConstraints.BOTH,
				new Insets(0,0,0,0),0,0));
		unselBgScrollPane = new TableScrollPane();
		unselBgPanel.add(unselBgScrollPane,BorderLayout.CENTER);
		unselBgTable = new JdbTable();
		unselBgTable.setName("unselBgTable");
		unselBgTable.setDataSet(unselBgSet);
		unselBgTable.setPreferredScrollableViewportSize(
			new Dimension(unselBgTable.getRowHeight()*8,
			unselBgTable.getRowHeight()*10));
		unselBgScrollPane.setViewportView(unselBgTable);
		unselBgFooterPanel = new JPanel();
		FlowLayout unselBgFooterPanelFlow = new FlowLayout();
		unselBgFooterPanelFlow.setAlignment(FlowLayout.RIGHT);
		unselBgFooterPanel.setLayout(unselBgFooterPanelFlow);
		unselBgPanel.add(unselBgFooterPanel,BorderLayout.SOUTH);
		unselBgCountCaption = new JLabel();
		unselBgCountCaption.setText(
			DataModel.getDefault().getLabel("ROW_COUNT"));
		unselBgFooterPanel.add(unselBgCountCaption);
		unselBgCountLabel = new JLabel();
		unselBgCountLabel.setText("0");
		unselBgFooterPanel.add(unselBgCountLabel);
		// bottomPanel stays empty here. initialize hands it to both workers' attachDesktop calls.
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		mainPanel.add(bottomPanel,BorderLayout.SOUTH);
	}

}
