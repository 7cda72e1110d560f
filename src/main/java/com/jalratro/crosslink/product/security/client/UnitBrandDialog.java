/*
 * Runs a modal editor that assigns brands and brand groups to one unit through paired "selected"
 * and "selectable" tables on two tabs. When the window opens, the brand worker loads the unit
 * header, every brand and every brand group from the server along with the user's permissions. It
 * then turns on the record-set providers so the unit's current selections load through BrandBean
 * and BgBean. The load listeners remove the selected rows from the selectable lists, the arrow
 * actions move rows between lists, and the edit listeners keep a shared modified flag that drives
 * the toolbar. Saving sends each selected dataset's delta back through the resolvers, and copy and
 * paste move a snapshot of both selections between dialogs through the default consumer's
 * environment.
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
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.math.BigDecimal;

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
import javax.swing.border.TitledBorder;

/**
 * Field initializers run in declaration order before any constructor body, so brandBean, bgBean
 * and both workers are already set when the providers and resolvers near the end of the class are
 * built. buildComponents can then wire them into the datasets; keep those declarations ahead of
 * the fields that use them.
 */
public class UnitBrandDialog
    extends JDialog {

  /**
   * True once a row is added to or deleted from a selected list, and false again after a load, a
   * store or a cancel; it decides which toolbar actions are enabled and whether closing asks to
   * save.
   */
  private boolean modified = false;
  /**
   * Sent with every server call made for this dialog; showLoadedData replaces it with the UNIT_ID
   * the server returns for the unit.
   */
  private BigDecimal unitId = null;
  /**
   * Makes showLoadedData turn on the providers and fetch the selected lists only once, on the
   * first successful load.
   */
  private boolean firstLoad = true;
  /**
   * Candidate brands, filled from loadData's second record set minus whatever the selected brand
   * list holds; it is not editable and has no provider, so it changes only through code.
   */
  private StorageDataSet unselBrandDataSet;
  /**
   * The unit's assigned brands; its provider and resolver go through BrandBean, so it is the only
   * brand dataset that is read from and saved to the server.
   */
  private StorageDataSet selBrandDataSet;

  /**
   * Shared by all three constructors: it builds the widgets, sizes the dialog to fit them,
   * registers a help key named after the class, and attaches both workers to the status panel
   * along with the toolbar and content panel. An exception from buildComponents is only printed,
   * so setup goes on with whatever was built.
   */
  private void setUpDialog() {
    try {
      buildComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

    // Each worker gets its own attachment, because loading and brand saves run on brandWorker
    // while brand group loads and saves run on bgWorker.
    brandWorker.attachDesktop(this.getTitle(), 3,
                              statusPanel, new Component[] {toolBar, contentPanel});
    bgWorker.attachDesktop(this.getTitle(), 3,
                           statusPanel, new Component[] {toolBar, contentPanel});
  }

  /**
   * With no owner, JDialog's no-argument constructor makes a modeless dialog, so a caller's
   * setVisible(true) does not block.
   */
  public UnitBrandDialog(BigDecimal unitId) {
    super();
    this.unitId = unitId;
    setUpDialog();
  }

  /**
   * The true argument makes the dialog modal over the given frame.
   */
  public UnitBrandDialog(Frame frame, BigDecimal unitId) {
    super(frame, true);
    this.unitId = unitId;
    setUpDialog();
  }

  /**
   * Modal over the owning dialog, like the frame constructor.
   */
  public UnitBrandDialog(Dialog dialog, BigDecimal unitId) {
    super(dialog, true);
    this.unitId = unitId;
    setUpDialog();
  }

  /**
   * Opens the dialog for the unit id in params, which must be a BigDecimal or the cast fails. If
   * the parent is not itself a Dialog or Frame, the method walks up its containers to the nearest
   * one and uses it as the modal owner. It builds an ownerless dialog only when no such ancestor
   * exists. With an owner, setVisible(true) blocks until the dialog is disposed.
   */
  public static void execute(Component parent, Object params) {
    JDialog dialog = null;
    BigDecimal tunitId = (BigDecimal) params;
    if (parent instanceof Dialog) {
      dialog = new UnitBrandDialog((Dialog) parent, tunitId);
    }
    else if (parent instanceof Frame) {
      dialog = new UnitBrandDialog((Frame) parent, tunitId);
    }
    else {//search parent
      Container tcontainer = parent.getParent();
      // Stops at the first ancestor that is a Dialog or a Frame; reaching null means the parent
      // chain has no window of either kind.
      while (tcontainer != null
             && !(tcontainer instanceof Dialog || tcontainer instanceof Frame)) {
        tcontainer = tcontainer.getParent();
      }
      if (tcontainer != null) {
        if (tcontainer instanceof Dialog) {
          dialog = new UnitBrandDialog((Dialog) tcontainer, tunitId);
        }
        else {
          dialog = new UnitBrandDialog((Frame) tcontainer, tunitId);
        }
      }
      else {
        dialog = new UnitBrandDialog(tunitId);
      }
    }
    // Centres on the original parent component rather than on the owner found by the walk.
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  /**
   * Feeds brandProvider and brandResolver: read fetches the unit's assigned brands and write sends
   * the selected-brand delta. A fresh UnitBrand stub is made from the default consumer's session
   * on each call. A false return from the server becomes a RemoteException that carries the
   * message the server put in msgHolder.
   */
  private class BrandBean
      implements RecordSetReader, DeltaRecordSetWriter {
    public RecordSet read() throws RemoteException {
      VariantHolder listHolder = new VariantHolder();
      listHolder.value = new TransientRecordSet();
      VariantHolder msgHolder = new VariantHolder();

      UnitBrand unitBrand = (new RMIProxy(Consumer.
                                                      getDefaultConsumer().
                                                      getSession())).
          newStub(UnitBrand.class);
      // listBrands fills listHolder in place; the empty TransientRecordSet placed there beforehand
      // is what the server call writes into.
      if (!unitBrand.listBrands(unitId, listHolder, msgHolder)) {
        throw new RemoteException((String) msgHolder.value);
      }

      return (RecordSet) listHolder.value;
    }

    /**
     * Passes the delta to flushBrands with unitId; any record set the server puts in listHolder is
     * not used, and the method returns null.
     */
    public DeltaRecordSet write(DeltaRecordSet inputRecordSet) throws
        RemoteException {
      VariantHolder listHolder = new VariantHolder();
      listHolder.value = new DeltaRecordSet();
      VariantHolder msgHolder = new VariantHolder();

      UnitBrand unitBrand = (new RMIProxy(Consumer.
                                                      getDefaultConsumer().
                                                      getSession())).
          newStub(UnitBrand.class);
      if (!unitBrand.flushBrands(unitId, inputRecordSet, listHolder, msgHolder)) {
        throw new RemoteException((String) msgHolder.value);
      }
      return null;
    }
  }

  /**
   * Does for brand groups what BrandBean does for brands: read is listBrandGroups and write is
   * flushBrandGroups, used by bgProvider and bgResolver on bgWorker.
   */
  private class BgBean
      implements RecordSetReader, DeltaRecordSetWriter {
    public RecordSet read() throws RemoteException {
      VariantHolder listHolder = new VariantHolder();
      listHolder.value = new TransientRecordSet();
      VariantHolder msgHolder = new VariantHolder();

      UnitBrand unitBrand = (new RMIProxy(Consumer.
                                                      getDefaultConsumer().
                                                      getSession())).
          newStub(UnitBrand.class);
      if (!unitBrand.listBrandGroups(unitId, listHolder, msgHolder)) {
        throw new RemoteException((String) msgHolder.value);
      }

      return (RecordSet) listHolder.value;
    }

    /**
     * Unlike BrandBean.write, listHolder is passed with no value set in advance; the method
     * returns null on success.
     */
    public DeltaRecordSet write(DeltaRecordSet inputRecordSet) throws
        RemoteException {
      VariantHolder listHolder = new VariantHolder();
      VariantHolder msgHolder = new VariantHolder();

      UnitBrand unitBrand = (new RMIProxy(Consumer.
                                                      getDefaultConsumer().
                                                      getSession())).
          newStub(UnitBrand.class);
      if (!unitBrand.flushBrandGroups(unitId, inputRecordSet, listHolder,
                                      msgHolder)) {
        throw new RemoteException((String) msgHolder.value);
      }
      return null;
    }
  }

  /**
   * Runs on brandWorker, off the event thread, and returns an array of three record sets for
   * showLoadedData. Slot 0 is the unit header, slot 1 is every brand (pruned as described below)
   * and slot 2 is every brand group the unit does not already have. A single msgHolder is shared
   * by every server call, and any call that returns false ends the load with a RemoteException
   * carrying that call's message.
   */
  private Object loadData() throws RemoteException {
    RecordSet[] rsa = new RecordSet[3];
    VariantHolder msgHolder = new VariantHolder();

    // loadUnit
    VariantHolder unitHolder = new VariantHolder();
    unitHolder.value = new TransientRecordSet();
    SysUnit sysunit = (new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession())).
        newStub(SysUnit.class);
    // Slot 0 may come back with no records; showLoadedData checks for that.
    if (!sysunit.get(unitId, unitHolder, msgHolder)) {
      throw new RemoteException((String) msgHolder.value);
    }
    rsa[0] = (RecordSet) unitHolder.value;

    // loadAllBrand
    VariantHolder allBrandHolder = new VariantHolder();
    allBrandHolder.value = new TransientRecordSet();
    Brand allbrand = (new RMIProxy(Consumer.getDefaultConsumer().
                                           getSession())).newStub(Brand.class);
    // A null first argument is passed to Brand.list, so the full brand list returned is the
    // starting point for the selectable brands.
    if (!allbrand.list(null, allBrandHolder, msgHolder)) {
      throw new RemoteException((String) msgHolder.value);
    }
    UnitBrand unitBrand = (new RMIProxy(Consumer.
                                                    getDefaultConsumer().
                                                    getSession())).
        newStub(UnitBrand.class);
    VariantHolder existedHolder = new VariantHolder();
    VariantHolder brandListHolder = new VariantHolder();
    // listValidated returns two values: a Boolean in existedHolder, and a String array of brand
    // ids in brandListHolder.
    if (unitBrand.listValidated(unitId, existedHolder, brandListHolder,
                                msgHolder)) {
      // Brand ids are removed from slot 1 only when existed is false; when it is true every brand
      // is kept. Brands already assigned to the unit stay in slot 1 either way and are removed
      // later by excludeBrands, once the selected list loads.
      boolean existed = ( (Boolean) existedHolder.value).booleanValue();
      if (!existed) { //not exist a validated lic
        RecordSet unInstantalRs = (RecordSet) allBrandHolder.value;
        // Walks from the last record down so that delete(i) only shifts records already visited.
        // For example, with records 0, 1 and 2, deleting record 2 leaves 0 and 1 where the loop
        // expects them.
        for (int i = unInstantalRs.recordCount() - 1; i >= 0; i--) {
          for (String keyId: (String[])brandListHolder.value) {
            if (keyId.equals( (unInstantalRs.getRecord(i)).
                     getField("BRAND_ID").
                             getString())) {
              unInstantalRs.delete(i);
              break;
            }
          }
        }
      }
      // Stored only on the success path; a false return from listValidated throws below instead.
      rsa[1] = (RecordSet) allBrandHolder.value; //unselected brand rs
    }
    else {
      throw new RemoteException((String) msgHolder.value);
    }

    // loadAllBrandgroup
    VariantHolder allBgHolder = new VariantHolder();
    allBgHolder.value = new TransientRecordSet();
    BrandGroup allBg = (new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession())).newStub(
        BrandGroup.class);
    // Every brand group, which the loop below reduces to those the unit has not selected.
    if (!allBg.list(null, allBgHolder, msgHolder)) {
      throw new RemoteException((String) msgHolder.value);
    }
    // selected bg rs
    VariantHolder selBgHolder = new VariantHolder();
    selBgHolder.value = new RecordSet();
    // This is the same listBrandGroups call BgBean.read makes; here it is used only to prune slot
    // 2.
    if(! unitBrand.listBrandGroups(unitId, selBgHolder, msgHolder))
    {
      throw new RemoteException((String)msgHolder.value );
    }
    RecordSet allBgRrs =(RecordSet) allBgHolder.value;
    RecordSet slBgRrs =(RecordSet) selBgHolder.value;

    // For each group, from last to first, the inner loop looks for a selected record with an equal
    // BG_ID string and deletes the group on the first match. For example, all {G1,G2,G3} with
    // selected {G2} leaves {G1,G3}.
    for (int i = allBgRrs.recordCount() - 1; i >= 0; i--) {
          for (int k = slBgRrs.recordCount() - 1; k >= 0; k--) {
            if ((slBgRrs.getRecord(k).getField("BG_ID").getString()).
                 equals(allBgRrs.getRecord(i).
                        getField("BG_ID").getString())) {
              allBgRrs.delete(i);
              break;
            }
          }
        }

    // The selected groups themselves are not returned here; selBgDataSet loads them through
    // bgProvider once showLoadedData enables it.
    rsa[2] = (RecordSet) allBgHolder.value; //unselected brandgroup rs
    return rsa;
  }
  /**
   * Runs in the worker hook with the array from loadData. It copies the unit code and name into
   * the header fields and loads the two selectable lists. On the first call only, it enables both
   * providers and refreshes the selected datasets, whose load listeners then subtract the
   * selections from the selectable lists.
   */
  private void showLoadedData(Object data) {
    RecordSet unitrs = ( (RecordSet[]) data)[0]; //unit rs
    if (unitrs.recordCount() > 0) { //exist unit
      // The unit id taken from the server record replaces the one the dialog was opened with, and
      // later reads and writes use it.
      unitId = (unitrs.getRecord(0)).getField("UNIT_ID").getNumber();
      unitCodeField.setText( (unitrs.getRecord(0)).getField("UNIT_CODE").
                            getString());
      unitNameField.setText( (unitrs.getRecord(0)).getField("UNIT_NAME").
                            getString());
    }
    else {
      // An empty unit result stops the worker and closes the dialog.
      brandWorker.interrupt();
      dispose();
    }
    RecordSet unselectedBrand = ( (RecordSet[]) data)[1];
    // The null checks allow for a missing slot; loadData always fills slots 1 and 2 when it
    // returns normally.
    if (unselectedBrand != null) {
      DataSetHelper.loadFromRecordSet(unselBrandDataSet, unselectedBrand, false,
                                      null);
    }
    RecordSet unselectedBg = ( (RecordSet[]) data)[2];
    if (unselectedBg != null) {
      DataSetHelper.loadFromRecordSet(unselBgDataSet, unselectedBg, false,
                                      null);
    }

    // Enabling the providers only here means the selected lists are fetched after the selectable
    // lists have been filled, so the load listeners have something to subtract from. Later
    // refreshes come only from RefreshAction.
    if (firstLoad) {
      brandProvider.setEnabled(true);
      selBrandDataSet.refresh(); //must be after the provider enabled
      bgProvider.setEnabled(true);
      selBgDataSet.refresh(); //must be after the provider enabled

      firstLoad = false;
    }
  }

  /**
   * Removes from excludedDs every row whose BRAND_ID also appears in referenceDs, walking
   * referenceDs from its first row. For example, reference {B1,B3} against excluded {B1,B2,B3}
   * leaves {B2}. Ids with no match are skipped, and an empty reference leaves excludedDs as it is
   * apart from the cancel and reset at the start. The cursor of referenceDs ends past its last
   * row.
   */
  private void excludeBrands(StorageDataSet excludedDs,
                             StorageDataSet referenceDs) {
    // Pending edits on the excluded dataset are cancelled and it is reset before any row is
    // located or deleted.
    excludedDs.cancel();
    excludedDs.reset();
    // A DataRow built with only the BRAND_ID column serves as the search key, so locate matches on
    // that column alone.
    DataRow refRow = new DataRow(excludedDs, "BRAND_ID");
    referenceDs.first();
    for (int i = 0; i < referenceDs.getRowCount(); i++) {
      refRow.setString("BRAND_ID", referenceDs.getString("BRAND_ID"));
      // Locate.FIRST makes the located row current, and deleteRow removes that row; only the first
      // match per reference row is deleted.
      if (excludedDs.locate(refRow, Locate.FIRST)) {
        excludedDs.deleteRow();
      }
      referenceDs.next();
    }
    excludedDs.post();
  }

  /**
   * Brand group version of excludeBrands, keyed on BG_ID; CancelAction and
   * SelBgDataSetLoadListener call it to keep the selectable groups free of selected ones.
   */
  private void excludeBrandGroups(StorageDataSet excludedDs,
                                  StorageDataSet referenceDs) {
    excludedDs.cancel();
    excludedDs.reset();
    DataRow refRow = new DataRow(excludedDs, "BG_ID");
    referenceDs.first();
    for (int i = 0; i < referenceDs.getRowCount(); i++) {
      // hasColumn returns a Column or null, and the key is copied only when referenceDs has a
      // BG_ID column.
      if (referenceDs.hasColumn("BG_ID") != null) {
        refRow.setString("BG_ID", referenceDs.getString("BG_ID"));
      }
      if (excludedDs.locate(refRow, Locate.FIRST)) {
        excludedDs.deleteRow();
      }
      referenceDs.next();
    }
    excludedDs.post();
  }

  /**
   * Moves the source's current row: its values are copied into a new row appended to destination,
   * the destination cursor goes to that row, and the row is deleted from source. With an empty
   * source nothing is copied and only the two posts run. The add and delete fire the edit
   * listeners, which update the modified flag and the buttons.
   */
  private void moveOneRow(DataSet source, DataSet destination) {
    DataRow sourceRow = new DataRow(source);
    DataRow destinationRow = new DataRow(destination);

    // The count is checked before getDataRow, which needs a current row to copy from.
    if (source.getRowCount() > 0) {
      source.getDataRow(sourceRow);
      sourceRow.copyTo(destinationRow);
      destination.addRow(destinationRow);
      // Moving to the last row leaves the appended row current in the destination table.
      destination.last();
      source.deleteRow();
    }

    // Both datasets are posted even when nothing moved.
    source.post();
    destination.post();
  }

  /**
   * Moves rows from source to destination by calling moveOneRow once per row, starting at the
   * first source row.
   */
  private void moveAllRows(DataSet source, DataSet destionation) {
    // The count is read before any row moves, because each moveOneRow shrinks source by one.
    int unselBrandRowCount = source.getRowCount();
    if (unselBrandRowCount > 0) {
      source.first();
      for (int i = 0; i < unselBrandRowCount; i++) {
        moveOneRow(source, destionation);
        source.next();
      }
    }
    return;
  }

  /**
   * Every change of the flag also refreshes the toolbar and arrow buttons, so the flag and the
   * button states stay in step.
   */
  private void setModified(boolean ismodified) {
    modified = ismodified;
    updateButtonStates();
  }

  private boolean isModified() {
    return modified;
  }

  /**
   * Runs the initial load, the brand provider and resolver, and the copy and paste work. Its hook
   * is replaced by each of these, so only one hook is active at a time.
   */
  private VisibleWireWorker brandWorker = new VisibleWireWorker();
  /**
   * Used only by bgProvider and bgResolver, so brand group fetches and saves run apart from
   * brandWorker.
   */
  private VisibleWireWorker bgWorker = new VisibleWireWorker();



  /** Checks permissions for operations that can be done. */
  private void loadPermissions() throws Exception {
    VariantHolder msgHolder = new VariantHolder();

    // Both checks pass a null first argument and Global.UNKNOWN_ID, and share one msgHolder whose
    // message is not read. The results are stored in the fields below and are read only after the
    // load hook runs.
    viewPermitted = SysUserPaHelper.validate(null, "UNIT_BRAND_VIEW",
                                             Global.UNKNOWN_ID,
                                             msgHolder);
    modifyPermitted = SysUserPaHelper.validate(null, "UNIT_BRAND_MODIFY",
                                               Global.UNKNOWN_ID,
                                               msgHolder);
  }

  /**
   * Without it the load hook disposes the dialog instead of showing it.
   */
  private boolean viewPermitted;
  /**
   * Gates the save and cancel actions and all eight arrow buttons in updateButtonStates.
   */
  private boolean modifyPermitted;

  /**
   * Sets every action and arrow button from the modified flag, modifyPermitted and the row counts,
   * then writes the counts into the footer labels. In each pair of setEnabled calls the later call
   * decides the final state. Refresh is on only when nothing is modified, save and cancel need
   * modifications plus modify permission, and an arrow needs a non-empty source list plus modify
   * permission.
   */
  private void updateButtonStates() {
    refreshAction.setEnabled(isModified());
    refreshAction.setEnabled(!isModified());

    // For example, with modified true and modifyPermitted false, the second call disables save.
    saveAction.setEnabled(!isModified() || !modifyPermitted);
    saveAction.setEnabled(isModified() && modifyPermitted);

    cancelAction.setEnabled(!isModified() || !modifyPermitted);
    cancelAction.setEnabled(isModified() && modifyPermitted);

    selectOneButton.setEnabled(unselBrandDataSet.getRowCount() <= 0 ||
                               !modifyPermitted);
    selectAllButton.setEnabled(unselBrandDataSet.getRowCount() <= 0 ||
                               !modifyPermitted);

    delOneButton.setEnabled(selBrandDataSet.getRowCount() <= 0 ||
                            !modifyPermitted);
    delAllButton.setEnabled(selBrandDataSet.getRowCount() <= 0 ||
                            !modifyPermitted);

    // These calls settle the brand arrows: "<" and "<<" read the selectable list, and ">" and ">>"
    // read the selected list.
    selectOneButton.setEnabled(unselBrandDataSet.getRowCount() > 0 &&
                               modifyPermitted);
    selectAllButton.setEnabled(unselBrandDataSet.getRowCount() > 0 &&
                               modifyPermitted);

    delOneButton.setEnabled(selBrandDataSet.getRowCount() > 0 &&
                            modifyPermitted);
    delAllButton.setEnabled(selBrandDataSet.getRowCount() > 0 &&
                            modifyPermitted);

    //show row count in the footer panel
    selBrandCountLabel.setText(Integer.toString(selBrandDataSet.getRowCount()));
    // The counts are read directly from the datasets, so the labels track every add, delete and
    // load that leads here.
    unselBrandCountLabel.
        setText(Integer.toString(unselBrandDataSet.getRowCount()));

    //bg
    selectBgOneButton.setEnabled(unselBgDataSet.getRowCount() <= 0 ||
                                 !modifyPermitted);
    selectBgAllButton.setEnabled(unselBgDataSet.getRowCount() <= 0 ||
                                 !modifyPermitted);

    delBgOneButton.setEnabled(selBgDataSet.getRowCount() <= 0 ||
                              !modifyPermitted);
    delBgAllButton.setEnabled(selBgDataSet.getRowCount() <= 0 ||
                              !modifyPermitted);

    selectBgOneButton.setEnabled(unselBgDataSet.getRowCount() > 0 &&
                                 modifyPermitted);
    selectBgAllButton.setEnabled(unselBgDataSet.getRowCount() > 0 &&
                                 modifyPermitted);

    delBgOneButton.setEnabled(selBgDataSet.getRowCount() > 0 &&
                              modifyPermitted);
    delBgAllButton.setEnabled(selBgDataSet.getRowCount() > 0 &&
                              modifyPermitted);

    //show row count
    selBgCountLabel.setText(Integer.toString(selBgDataSet.getRowCount()));
    unselBgCountLabel.setText(Integer.toString(unselBgDataSet.getRowCount()));

  }

  /**
   * Closes the dialog, or asks first when there are unsaved changes. Yes starts a save and sets a
   * brandWorker hook that disposes the dialog when that worker reports. No stops the worker and
   * disposes. Cancel, or dismissing the prompt, keeps the dialog open. With nothing modified it
   * closes without asking.
   */
  private void confirmClose() {
    int confirmed;

    if (isModified()) {
      confirmed = JOptionPane.showConfirmDialog(this,
                                                DataModel.getDefault().
                                                getSentence(
          "MSG_EXIT_WITHOUT_SAVING_PROMPT"), //
          getTitle(),
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE
          );

      switch (confirmed) {
        case JOptionPane.YES_OPTION:
          // Calls SaveAction directly with an event built from the action's command key, as if the
          // save button had been pressed.
          saveAction.actionPerformed(new ActionEvent(saveAction, 0,
                                                     ( (String) saveAction.
                                                      getValue(Action.
                                                               ACTION_COMMAND_KEY)))
                                     );
          // The hook is set on brandWorker, the worker brandResolver was built with; it clears
          // itself before disposing so no later run can call dispose again.
          brandWorker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
              brandWorker.setHook(null);
              dispose();
            }
          });
          break;
        case JOptionPane.NO_OPTION:
          // Interrupting before dispose stops any worker run still in progress.
          brandWorker.interrupt();
          dispose();
          break;
        case JOptionPane.CANCEL_OPTION:
          break;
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
 * Starts loading when the window first opens and sends the window's close button through
 * confirmClose; DO_NOTHING_ON_CLOSE in buildComponents keeps the dialog from closing on its own.
 */
private class ThisDialogListener extends WindowAdapter {
    public void windowOpened(WindowEvent evt) {
      // loadData runs before loadPermissions on the worker; if either throws, the worker gets no
      // result from this method.
      brandWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object result = loadData();
          loadPermissions();
          return result;
        }
      });

      // The hook clears the hook, corrector and resumer first, so later jobs on brandWorker
      // (saves, copy, paste) do not run this load code again.
      brandWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          brandWorker.setHook(null);
          brandWorker.setCorrector(null);
          brandWorker.setResumer(null);
          boolean success = true;

          try {
            // Any exception from showLoadedData is reported in an error box and counts as a failed
            // load.
            showLoadedData(result);
          }
          catch (Exception ex) {
            success = false;
            JOptionPane.showMessageDialog(UnitBrandDialog.this,
                                          ExceptionFormat.format(ex),
                                          getTitle(), JOptionPane.ERROR_MESSAGE);
          }

          // The dialog stays open only if the load succeeded and viewPermitted is true; in every
          // other case the worker is stopped and the dialog disposed.
          if (viewPermitted && success) {
            updateButtonStates();
          }
          else {
            brandWorker.interrupt();
            dispose();
          }
        }
      });

      brandWorker.start();
    }

    /**
     * Every close request from the window frame goes through the same prompt as the close button.
     */
    public void windowClosing(WindowEvent evt) {
      confirmClose();
    }
  }

  /**
   * Toolbar close button; it goes through confirmClose like the window frame does.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption(
          "CLOSE"),
            null);
      // The icon is loaded from the classpath only outside a GUI builder's design time; the
      // tooltip text is set either way.
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent evt) {
      confirmClose();
    }
  }

  /**
   * Fetches the two selected lists again; updateButtonStates enables it only while nothing is
   * modified.
   */
  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption(
          "REFRESH"),
            null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "REFRESH"));
    }

    /**
     * Each refresh goes through the dataset's provider, so the load listeners run again and
     * re-prune the selectable lists against the fresh selections.
     */
    public void actionPerformed(ActionEvent evt) {
      selBrandDataSet.refresh();
      selBgDataSet.refresh();
    }
  }

  /**
   * Saves both selected lists, and is enabled only when something changed and the user may modify.
   */
  private class SaveAction
      extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption(
          "SAVE"),
            null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "SAVE"));
    }

    /**
     * Each saveChanges sends its dataset's delta through its resolver, on brandWorker or bgWorker.
     * The store listeners clear the modified flag once data is stored.
     */
    public void actionPerformed(ActionEvent evt) {
      selBrandDataSet.saveChanges();
      selBgDataSet.saveChanges();
    }
  }

  /**
   * Throws away unsaved moves: both selected lists return to their last loaded or saved state, and
   * the selectable lists are pruned against them again.
   */
  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption(
          "CANCEL"),
            null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                             "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "CANCEL"));
    }

    public void actionPerformed(ActionEvent evt) {
      //brand
      selBrandDataSet.cancel();
      // resetStatus from DataSetHelper follows cancel and reset on the selected dataset before
      // excludeBrands prunes the selectable list against it.
      selBrandDataSet.reset();
      DataSetHelper.resetStatus(selBrandDataSet);
      // Prunes the selectable brands against the restored selection.
      excludeBrands(unselBrandDataSet, selBrandDataSet);
      //bg
      selBgDataSet.cancel();
      selBgDataSet.reset();
      DataSetHelper.resetStatus(selBgDataSet);
      // Same pruning for brand groups, with excludeBrandGroups keyed on BG_ID.
      excludeBrandGroups(unselBgDataSet, selBgDataSet);
      //modify
      setModified(false);
    }
  }

  /**
   * Package-visible and created at construction like the other actions; buildComponents binds it
   * to the copy button.
   */
  CopyAction copyAction = new CopyAction();

  /**
   * Puts a snapshot of both selected lists into the default consumer's environment, where
   * PasteAction reads it. This lets the selections of one unit be pasted into the dialog for
   * another unit that uses the same consumer.
   */
  private class CopyAction
      extends AbstractAction {
    CopyAction() {
      super(DataModel.getDefault().getCaption(
          "COPY"),
            null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/copy.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "COPY"));
    }

    /**
     * The snapshot is taken on brandWorker, and the hook only clears itself.
     */
    public void actionPerformed(ActionEvent evt) {
      brandWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // New record sets are filled from the datasets and posted, so later edits to the
          // datasets do not change what was registered.
          RecordSet brNewInst = new RecordSet();
          RecordSet bgNewInst = new RecordSet();
          // BRAND
          DataSetHelper.saveToRecordSet(selBrandDataSet, brNewInst, true, null);
          brNewInst.post();
          // BG
          DataSetHelper.saveToRecordSet(selBgDataSet, bgNewInst, true, null);
          bgNewInst.post();

          // The keys "UNIT_BRAND" and "UNIT_BG" are the ones PasteAction reads back; each copy
          // replaces the previous snapshot under those keys.
          Consumer.getDefaultConsumer().registerEnv("UNIT_BRAND", brNewInst);
          Consumer.getDefaultConsumer().registerEnv("UNIT_BG", bgNewInst);
          return null;
        }
      });

      brandWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          brandWorker.setHook(null);
        }
      });

      brandWorker.start();

    }
  }

  /**
   * Package-visible like copyAction and bound to the paste button in buildComponents.
   */
  PasteAction pasteAction = new PasteAction();

  /**
   * Adds every brand and brand group from the last copy that the selected lists do not already
   * hold. Each added item is also removed from its selectable list, and the row adds set the
   * modified flag through the edit listeners.
   */
  private class PasteAction
      extends AbstractAction {
    PasteAction() {
      super(DataModel.getDefault().getCaption(
          "PASTE"),
            null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(UnitBrandDialog.class.
                               getClassLoader().
                               getResource(
                                   "com/jalratro/workbench/resources/buttons/paste.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption(
          "PASTE"));
    }

    /**
     * The worker only reads the two environment entries, and the dataset changes happen in the
     * hook.
     */
    public void actionPerformed(ActionEvent evt) {
      brandWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          RecordSet nwBrands = (RecordSet)
              Consumer.getDefaultConsumer().
              getEnv("UNIT_BRAND");
          RecordSet nwBGs = (RecordSet)
              Consumer.getDefaultConsumer().
              getEnv("UNIT_BG");
          // Returns null when nothing has been copied, and the hook treats a null result as a
          // no-op.
          if (nwBrands == null && nwBGs == null) {
            return null;
          }
          return new RecordSet[]{nwBrands, nwBGs};
        }
      });

      brandWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          brandWorker.setHook(null);
          // Nothing was copied, so nothing changes.
          if (result == null) {
            return;
          }
          RecordSet nwBrands = ( (RecordSet[]) result)[0];
          RecordSet nwBGs = ( (RecordSet[]) result)[1];
          int nwBrandsCnt = nwBrands.recordCount();
          int nwBGsCnt = nwBGs.recordCount();
          // create copy
          RecordSet selBrRs = new RecordSet();
          RecordSet selBGRs = new RecordSet();
          // The current selections are copied into record sets first, so the duplicate check below
          // compares against the selection as it was before this paste began.
          DataSetHelper.saveToRecordSet(selBrandDataSet, selBrRs, true, null);
          selBrRs.post(); //selected BRAND rs
          DataSetHelper.saveToRecordSet(selBgDataSet, selBGRs, true, null);
          selBGRs.post(); //selected BRAND GROUP rs

          // BRAND
          int selBrRsCnt = selBrRs.recordCount();
          // For each copied brand, a BRAND_ID match in the snapshot skips it. Otherwise a row with
          // its id and name is added to the selected list and the same id is removed from the
          // selectable list. For example, selected {B1} and copied {B1,B2} adds B2 and leaves B1
          // as it was.
          for (int i = 0; i < nwBrandsCnt; i++) {
            Boolean isExist = Boolean.valueOf(false);
            String brand_id = nwBrands.getRecord(i).getField("BRAND_ID").
                getString();
            String brand_name = nwBrands.getRecord(i).getField("BRAND_NAME").
                getString();
            // A linear scan of the snapshot stops at the first matching id.
            for (int j = 0; j < selBrRsCnt; j++) {
              if (brand_id.equals(selBrRs.getRecord(j).getField("BRAND_ID").
                                  getString())) {
                isExist = Boolean.valueOf(true);
                break;
              }
            }
            if (! (isExist.booleanValue())) { //not existed brand copy port
              DataRow headRow;
              headRow = new DataRow(selBrandDataSet); //model
              headRow.setString("BRAND_ID", brand_id);
              headRow.setString("BRAND_NAME", brand_name);
              selBrandDataSet.addRow(headRow); //add copy row

              // The locate key holds only BRAND_ID; if the brand is not in the selectable list,
              // nothing is deleted there.
              DataRow locateRow = new DataRow(unselBrandDataSet, "BRAND_ID"); //model
              locateRow.setString("BRAND_ID", brand_id);
              if (unselBrandDataSet.locate(locateRow, Locate.FIRST)) {
                unselBrandDataSet.deleteRow();
              }
              // Both datasets are posted after each pasted brand.
              selBrandDataSet.post();
              unselBrandDataSet.post();
            }
          }

          // BRAND GROUP
          int selBGsCnt = selBGRs.recordCount();
          // The brand group pass repeats the brand steps with BG_ID and BG_NAME on the brand group
          // datasets.
          for (int i = 0; i < nwBGsCnt; i++) {
            Boolean isExist = Boolean.valueOf(false);
            String bg_id = nwBGs.getRecord(i).getField("BG_ID").
                getString();
            String bg_name = nwBGs.getRecord(i).getField("BG_NAME").
                getString();
            for (int j = 0; j < selBGsCnt; j++) {
              if (bg_id.equals(selBGRs.getRecord(j).getField("BG_ID").
                               getString())) {
                isExist = Boolean.valueOf(true);
                break;
              }
            }
            if (! (isExist.booleanValue())) { //not existed brandgroup copy port
              DataRow headRow = new DataRow(selBgDataSet); //model
              headRow.setString("BG_ID", bg_id);
              headRow.setString("BG_NAME", bg_name);
              selBgDataSet.addRow(headRow); //add copy row

              DataRow locateRow = new DataRow(unselBgDataSet, "BG_ID"); //model
              locateRow.setString("BG_ID", bg_id);
              if (unselBgDataSet.locate(locateRow, Locate.FIRST)) {
                unselBgDataSet.deleteRow();
              }
              selBgDataSet.post();
              unselBgDataSet.post();
            }
          }

        }
      });
      brandWorker.start();
    }
  }

  /**
   * Adds to or deletes from the selectable brand list refresh the buttons and counts only; they do
   * not mark the dialog modified, because only the selected list is saved.
   */
  private class UnselBrandDataSetEditListener
      extends EditAdapter {
    public void added(DataSet dataset) {
      updateButtonStates();
    }

    public void deleted(DataSet dataset) {
      updateButtonStates();
    }
  }

  /**
   * Any add or delete in the selected brand list, whether from an arrow, a paste or a cancel,
   * marks the dialog modified.
   */
  private class SelBrandDataSetEditListener
      extends EditAdapter {
    public void added(DataSet dataset) {
      setModified(true);
    }

    public void deleted(DataSet dataset) {
      setModified(true);
    }
  }

  /**
   * After the selected brands load, the modified flag is cleared and those brands are removed from
   * the selectable list.
   */
  private class SelBrandDataSetLoadListener
      implements LoadListener {
    public void dataLoaded(LoadEvent evt) {
      setModified(false);
      // The selectable list must already be filled for this to remove anything; showLoadedData
      // loads it before it first enables the provider.
      excludeBrands(unselBrandDataSet, selBrandDataSet);
      if (!unselBrandDataSet.isEmpty()) {
        // Moving to the first selectable row is queued on the Swing event queue, so it runs after
        // the current event finishes.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            unselBrandDataSet.first();
          }
        });
      }
    }
  }

  /**
   * A completed store means the server holds the current selection, so the modified flag is
   * cleared.
   */
  private class SelBrandDataSetStoreListener
      implements StoreListener {
    public void dataStored(StoreEvent evt) {
      setModified(false);
    }
  }

  /**
   * These are built during field initialization, before buildComponents binds them to buttons, and
   * their constructors already read captions from DataModel.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * The arrow actions carry only text captions; the brand and brand group arrows share the same
   * labels.
   */
  private SelectOneAction selectOneAction = new SelectOneAction();
  private SelectAllAction selectAllAction = new SelectAllAction();
  private DelOneAction delOneAction = new DelOneAction();
  private DelAllAction delAllAction = new DelAllAction();
  private SelectBgOneAction selectBgOneAction = new SelectBgOneAction();
  private SelectBgAllAction selectBgAllAction = new SelectBgAllAction();
  private DelBgOneAction delBgOneAction = new DelBgOneAction();
  private DelBgAllAction delBgAllAction = new DelBgAllAction();

  /**
   * "<" moves the current selectable brand into the selected list, which sits to the left of the
   * buttons.
   */
  private class SelectOneAction
      extends AbstractAction {
    SelectOneAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveOneRow(unselBrandDataSet, selBrandDataSet);
    }
  }

  private class SelectAllAction
      extends AbstractAction {
    SelectAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveAllRows(unselBrandDataSet, selBrandDataSet);
    }
  }

  /**
   * ">" moves the current selected brand back to the selectable list.
   */
  private class DelOneAction
      extends AbstractAction {
    DelOneAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveOneRow(selBrandDataSet, unselBrandDataSet);
    }
  }

  private class DelAllAction
      extends AbstractAction {
    DelAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveAllRows(selBrandDataSet, unselBrandDataSet);
    }
  }

  /**
   * The four brand group arrows work like the brand arrows, on the brand group datasets.
   */
  private class SelectBgOneAction
      extends AbstractAction {
    SelectBgOneAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveOneRow(unselBgDataSet, selBgDataSet);
    }
  }

  private class SelectBgAllAction
      extends AbstractAction {
    SelectBgAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveAllRows(unselBgDataSet, selBgDataSet);
    }
  }

  private class DelBgOneAction
      extends AbstractAction {
    DelBgOneAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveOneRow(selBgDataSet, unselBgDataSet);
    }
  }

  private class DelBgAllAction
      extends AbstractAction {
    DelBgAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent evt) {
      moveAllRows(selBgDataSet, unselBgDataSet);
    }
  }

  /**
   * Declared before brandProvider and brandResolver, whose initializers use it.
   */
  private BrandBean brandBean = new BrandBean();

  /**
   * Brand group counterpart of UnselBrandDataSetEditListener: it refreshes buttons and counts
   * without marking changes.
   */
  private class UnselBgDataSetEditListener
      extends EditAdapter {
    public void added(DataSet dataset) {
      updateButtonStates();
    }

    public void deleted(DataSet dataset) {
      updateButtonStates();
    }
  }

  /**
   * Marks the dialog modified when a brand group is added to or removed from the selected list.
   */
  private class SelBgDataSetEditListener
      extends EditAdapter {
    public void added(DataSet dataset) {
      setModified(true);
    }

    public void deleted(DataSet dataset) {
      setModified(true);
    }
  }

  /**
   * Clears the modified flag and removes the loaded groups from the selectable list whenever the
   * selected groups load, including on refresh.
   */
  private class SelBgDataSetLoadListener
      implements LoadListener {
    public void dataLoaded(LoadEvent evt) {
      setModified(false);
      excludeBrandGroups(unselBgDataSet, selBgDataSet);
      if (!unselBgDataSet.isEmpty()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            unselBgDataSet.first();
          }
        });
      }
    }
  }

  /**
   * Clears the modified flag once the brand group changes are stored.
   */
  private class SelBgDataSetStoreListener
      implements StoreListener {
    public void dataStored(StoreEvent evt) {
      setModified(false);
    }
  }

  /**
   * Must be declared before bgProvider and bgResolver, because their initializers use it.
   */
  private BgBean bgBean = new BgBean();
  /**
   * The providers start disabled until showLoadedData enables them on the first successful load.
   */
  private RecordSetProvider brandProvider = new RecordSetProvider(brandBean,
      brandWorker);
  private RecordSetProvider bgProvider = new RecordSetProvider(bgBean, bgWorker);
  private StorageDataSet selBgDataSet;
  private StorageDataSet unselBgDataSet;
  /**
   * Built on bgWorker so brand group saves run there, separate from brand saves on brandWorker.
   */
  private DeltaRecordSetResolver bgResolver = new DeltaRecordSetResolver(
      bgBean, bgWorker);

  /**
   * Icon-only toolbar whose buttons are bound to the actions above.
   */
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton copyButton;
  private JButton pasteButton;

  /**
   * Content panel holding the unit header, the tabs and the status panel; it is disabled along
   * with the toolbar while a worker runs.
   */
  private JPanel contentPanel;
  private JPanel infoPanel;
  private JLabel domainCodeLabel;
  private JTextField unitCodeField;
  private JTextField unitNameField;
  private JLabel domainNameLabel;
  private JTabbedPane tabbedPane;
  private JPanel brandTabPanel;
  private JPanel selBrandPanel;
  private TableScrollPane selBrandScrollPane;
  private JdbTable selBrandTable;
  private JPanel selBrandFooterPanel;
  private JLabel selBrandCaptionLabel;
  private JLabel selBrandCountLabel;
  private JPanel brandButtonPanel;
  private JButton selectOneButton;
  private JButton selectAllButton;
  private JButton delOneButton;
  private JButton delAllButton;
  private JPanel unselBrandPanel;
  private TableScrollPane unselBrandScrollPane;
  private JdbTable unselBrandTable;
  private JPanel unselBrandFooterPanel;
  private JLabel unselBrandCaptionLabel;
  private JLabel unselBrandCountLabel;
  private JPanel bgTabPanel;
  private JPanel selBgPanel;
  private TableScrollPane selBgScrollPane;
  private JdbTable selBgTable;
  private JPanel selBgFooterPanel;
  private JLabel selBgCaptionLabel;
  private JLabel selBgCountLabel;
  private JPanel bgButtonPanel;
  private JButton selectBgOneButton;
  private JButton selectBgAllButton;
  private JButton delBgOneButton;
  private JButton delBgAllButton;
  private JPanel unselBgPanel;
  private TableScrollPane unselBgScrollPane;
  private JdbTable unselBgTable;
  private JPanel unselBgFooterPanel;
  private JLabel unselBgCaptionLabel;
  private JLabel unselBgCountLabel;
  private JPanel statusPanel;

  /**
   * Builds the four datasets with their listeners, columns, providers and resolvers, and then the
   * widget tree. The toolbar goes on top, the unit header above the two tabs, and the status panel
   * at the bottom. Each tab has the selected table in grid column 0, the arrow buttons in column 1
   * and the selectable table in column 2.
   */
  private void buildComponents() throws Exception {
    setTitle(DataModel.getDefault().getCaption("UNIT_BRAND"));
    //init
    selBrandDataSet = new StorageDataSet();
    selBrandDataSet.addEditListener(new SelBrandDataSetEditListener());
    selBrandDataSet.addStoreListener(new SelBrandDataSetStoreListener());
    selBrandDataSet.addLoadListener(new SelBrandDataSetLoadListener());
    // brandResolver is declared at the end of the class, but as a field initializer it is already
    // set before the constructor calls this method.
    selBrandDataSet.setProvider(brandProvider);
    selBrandDataSet.setResolver(brandResolver);
    //
    Column column = null;
    column = new Column();
    column.setModel("BRAND.BRAND_ID");
    // The selected brand columns are not editable; rows change only through the arrow, cancel and
    // paste code.
    column.setEditable(false);
    Column column1 = null;
    column1 = new Column();
    column1.setEditable(false);
    column1.setModel("BRAND.BRAND_NAME");
    selBrandDataSet.setColumns(new Column[] {
                               column,
                               column1
    });
    unselBrandDataSet = new StorageDataSet();
    unselBrandDataSet.addEditListener(new UnselBrandDataSetEditListener());

    Column column2 = null;
    column2 = new Column();
    column2.setModel("BRAND.BRAND_ID");
    Column column3 = null;
    column3 = new Column();
    column3.setModel("BRAND.BRAND_NAME");
    unselBrandDataSet.setColumns(new Column[] {
                                 column2,
                                 column3
    });
    // The whole selectable brand dataset is read-only to the user.
    unselBrandDataSet.setEditable(false);
    //
    selBgDataSet = new StorageDataSet();
    selBgDataSet.addEditListener(new SelBgDataSetEditListener());
    selBgDataSet.addStoreListener(new SelBgDataSetStoreListener());
    selBgDataSet.addLoadListener(new SelBgDataSetLoadListener());
    selBgDataSet.setProvider(bgProvider);
    selBgDataSet.setResolver(bgResolver);
    //
    Column column4 = null;
    column4 = new Column();
    column4.setModel("BG.BG_ID");
    Column column5 = null;
    column5 = new Column();
    column5.setModel("BG.BG_NAME");
    selBgDataSet.setColumns(new Column[] {
                            column4,
                            column5
    });
    // selBgDataSet is marked not editable as a whole, where the selected brand dataset marks its
    // columns instead.
    selBgDataSet.setEditable(false);
    unselBgDataSet = new StorageDataSet();
    unselBgDataSet.addEditListener(new UnselBgDataSetEditListener());
    //
    Column column6 = null;
    column6 = new Column();
    column6.setModel("BG.BG_ID");
    Column column7 = null;
    column7 = new Column();
    column7.setModel("BG.BG_NAME");
    unselBgDataSet.setColumns(new Column[] {
                              column6,
                              column7});
    unselBgDataSet.setEditable(false);

    //frame
    setResizable(true);
    // Without this, the window frame would close the dialog without going through confirmClose.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new ThisDialogListener());
    //tool bar
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Removing the text leaves only the action's icon, and the action's SHORT_DESCRIPTION becomes
    // the tooltip.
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

    //content panel
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    infoPanel = new JPanel();
    infoPanel.setBorder(new TitledBorder(null,
                                         DataModel.getDefault().getCaption(
        "INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null, null));
    // Columns 0, 3 and 6 are 5-pixel gaps; labels go in columns 1 and 4 and the text fields in 2
    // and 5.
    GridBagLayout layout1 = new GridBagLayout();
    layout1.rowHeights = new int[] {
        0, 5};
    layout1.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5};
    infoPanel.setLayout(layout1);
    contentPanel.add(infoPanel, BorderLayout.NORTH);

    domainCodeLabel = new JLabel();
    domainCodeLabel.
        setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_CODE"));
    infoPanel.add(domainCodeLabel,
                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    unitCodeField = new JTextField();
    unitCodeField.setEditable(false);
    infoPanel.add(unitCodeField,
                  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 0, 0, 0), 0, 0));
    domainNameLabel = new JLabel();
    domainNameLabel.
        setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_NAME"));
    infoPanel.add(domainNameLabel,
                  new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    unitNameField = new JTextField();
    unitNameField.setEditable(false);
    // A weight of 2.0 against the code field's 1.0 gives the name field two thirds of any extra
    // width.
    infoPanel.add(unitNameField,
                  new GridBagConstraints(5, 0, 1, 1, 2.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 0, 0, 0), 0, 0));
    tabbedPane = new JTabbedPane();
    contentPanel.add(tabbedPane, BorderLayout.CENTER);

    brandTabPanel = new JPanel();
    GridBagLayout layout2 = new GridBagLayout();
    layout2.rowHeights = new int[] {
        5, 0};
    layout2.columnWidths = new int[] {
        0, 5};
    brandTabPanel.setLayout(layout2);
    tabbedPane.addTab(DataModel.getDefault().getCaption("BRAND"), null,
                      brandTabPanel, null);

    selBrandPanel = new JPanel();
    selBrandPanel.
        setBorder(new TitledBorder(null,
                                   DataModel.getDefault().getCaption(
        "SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                   TitledBorder.DEFAULT_POSITION, null, null));
    selBrandPanel.setLayout(new BorderLayout());
    // Both tables take weight 1.0 in each direction, so they share extra space equally and the
    // button column keeps its width.
    brandTabPanel.add(selBrandPanel,
                      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
    selBrandScrollPane = new TableScrollPane();
    selBrandPanel.add(selBrandScrollPane, BorderLayout.CENTER);
    selBrandTable = new JdbTable();
    selBrandTable.setName("selBrandTable");
    // The preferred viewport is 8 row heights wide and 10 row heights tall, so its size follows
    // the table's row height.
    selBrandTable.
        setPreferredScrollableViewportSize(
                 new Dimension(selBrandTable.getRowHeight() * 8,
                               selBrandTable.getRowHeight() * 10));

    selBrandTable.setDataSet(selBrandDataSet);
    selBrandScrollPane.setViewportView(selBrandTable);
    selBrandFooterPanel = new JPanel();
    FlowLayout layout3 = new FlowLayout();
    layout3.setAlignment(FlowLayout.RIGHT);
    selBrandFooterPanel.setLayout(layout3);
    selBrandPanel.add(selBrandFooterPanel, BorderLayout.SOUTH);
    selBrandCaptionLabel = new JLabel();
    selBrandCaptionLabel.
        setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    selBrandFooterPanel.add(selBrandCaptionLabel);
    selBrandCountLabel = new JLabel();
    selBrandCountLabel.setText("0");
    selBrandFooterPanel.add(selBrandCountLabel);
    brandButtonPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    // Buttons go in grid rows 0, 2, 4 and 6, with 5-pixel spacer rows between them and 5-pixel
    // columns on each side.
    layout4.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5, 0};
    layout4.columnWidths = new int[] {
        5, 0, 5};
    brandButtonPanel.setLayout(layout4);
    // The button column has no horizontal weight, so it stays as wide as the widest arrow button.
    brandTabPanel.add(brandButtonPanel,
                      new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
    selectOneButton = new JButton();
    selectOneButton.setAction(selectOneAction);
    brandButtonPanel.add(selectOneButton,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton = new JButton();
    selectAllButton.setAction(selectAllAction);
    brandButtonPanel.add(selectAllButton,
                         new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    delOneButton = new JButton();
    delOneButton.setAction(delOneAction);
    brandButtonPanel.add(delOneButton,
                         new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    delAllButton = new JButton();
    delAllButton.setAction(delAllAction);
    brandButtonPanel.add(delAllButton,
                         new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    unselBrandPanel = new JPanel();
    unselBrandPanel.
        setBorder(new TitledBorder(null,
                                   DataModel.getDefault().getCaption(
        "SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                   TitledBorder.DEFAULT_POSITION, null, null));
    unselBrandPanel.setLayout(new BorderLayout());
    // Column 2 places the selectable list to the right of the arrows, so "<" moves rows leftward
    // into the selected list.
    brandTabPanel.add(unselBrandPanel,
                      new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
    unselBrandScrollPane = new TableScrollPane();
    unselBrandPanel.add(unselBrandScrollPane, BorderLayout.CENTER);
    unselBrandTable = new JdbTable();
    unselBrandTable.setName("unselBrandTable");
    unselBrandTable.
        setPreferredScrollableViewportSize(
                 new Dimension(unselBrandTable.getRowHeight() * 8,
                               unselBrandTable.getRowHeight() * 10));

    unselBrandTable.setDataSet(unselBrandDataSet);
    unselBrandScrollPane.setViewportView(unselBrandTable);
    unselBrandFooterPanel = new JPanel();
    FlowLayout layout5 = new FlowLayout();
    layout5.setAlignment(FlowLayout.RIGHT);
    unselBrandFooterPanel.setLayout(layout5);
    unselBrandPanel.add(unselBrandFooterPanel, BorderLayout.SOUTH);
    unselBrandCaptionLabel = new JLabel();
    unselBrandCaptionLabel.
        setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    unselBrandFooterPanel.add(unselBrandCaptionLabel);
    unselBrandCountLabel = new JLabel();
    unselBrandCountLabel.setText("0");
    unselBrandFooterPanel.add(unselBrandCountLabel);

    // brandgroup tab
    bgTabPanel = new JPanel();
    // The brand group tab uses 7-pixel spacer sizes where the brand tab uses 5.
    GridBagLayout layout6 = new GridBagLayout();
    layout6.rowHeights = new int[] {
        7, 0};
    layout6.columnWidths = new int[] {
        0, 7};
    bgTabPanel.setLayout(layout6);
    tabbedPane.addTab(DataModel.getDefault().getCaption("BG"), null,
                      bgTabPanel, null);
    selBgPanel = new JPanel();
    selBgPanel.
        setBorder(new TitledBorder(null,
                                   DataModel.getDefault().getCaption(
        "SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                   TitledBorder.DEFAULT_POSITION, null, null));
    selBgPanel.setLayout(new BorderLayout());
    bgTabPanel.add(selBgPanel,
                   new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));
    selBgScrollPane = new TableScrollPane();
    selBgPanel.add(selBgScrollPane, BorderLayout.CENTER);
    selBgTable = new JdbTable();
    selBgTable.setName("selBgTable");
    selBgTable.setDataSet(selBgDataSet);
    selBgTable.
        setPreferredScrollableViewportSize(new Dimension(selBgTable.
        getRowHeight() * 8, selBgTable.getRowHeight() * 10));

    selBgScrollPane.setViewportView(selBgTable);
    selBgFooterPanel = new JPanel();
    FlowLayout layout7 = new FlowLayout();
    layout7.setAlignment(FlowLayout.RIGHT);
    selBgFooterPanel.setLayout(layout7);
    selBgPanel.add(selBgFooterPanel, BorderLayout.SOUTH);
    selBgCaptionLabel = new JLabel();
    selBgCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    selBgFooterPanel.add(selBgCaptionLabel);
    selBgCountLabel = new JLabel();
    selBgCountLabel.setText("0");
    selBgFooterPanel.add(selBgCountLabel);
    bgButtonPanel = new JPanel();
    GridBagLayout layout8 = new GridBagLayout();
    // Same button rows and spacing as the brand tab.
    layout8.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5, 0};
    layout8.columnWidths = new int[] {
        5, 0, 5};
    bgButtonPanel.setLayout(layout8);
    bgTabPanel.add(bgButtonPanel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));
    selectBgOneButton = new JButton();
    selectBgOneButton.setAction(selectBgOneAction);
    bgButtonPanel.add(selectBgOneButton,
                      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    selectBgAllButton = new JButton();
    selectBgAllButton.setAction(selectBgAllAction);
    bgButtonPanel.add(selectBgAllButton,
                      new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    delBgOneButton = new JButton();
    delBgOneButton.setAction(delBgOneAction);
    bgButtonPanel.add(delBgOneButton,
                      new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    delBgAllButton = new JButton();
    delBgAllButton.setAction(delBgAllAction);
    bgButtonPanel.add(delBgAllButton,
                      new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    unselBgPanel = new JPanel();
    unselBgPanel.
        setBorder(new TitledBorder(null,
                                   DataModel.getDefault().getCaption(
        "SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                   TitledBorder.DEFAULT_POSITION, null, null));
    unselBgPanel.setLayout(new BorderLayout());
    bgTabPanel.add(unselBgPanel,
                   new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));
    unselBgScrollPane = new TableScrollPane();
    unselBgPanel.add(unselBgScrollPane, BorderLayout.CENTER);
    unselBgTable = new JdbTable();
    unselBgTable.setName("unselBgTable");
    unselBgTable.setDataSet(unselBgDataSet);
    unselBgTable.
        setPreferredScrollableViewportSize(new Dimension(unselBgTable.
        getRowHeight() * 8, unselBgTable.getRowHeight() * 10));

    unselBgScrollPane.setViewportView(unselBgTable);
    unselBgFooterPanel = new JPanel();
    FlowLayout layout9 = new FlowLayout();
    layout9.setAlignment(FlowLayout.RIGHT);
    unselBgFooterPanel.setLayout(layout9);
    unselBgPanel.add(unselBgFooterPanel, BorderLayout.SOUTH);
    unselBgCaptionLabel = new JLabel();
    unselBgCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    unselBgFooterPanel.add(unselBgCaptionLabel);
    unselBgCountLabel = new JLabel();
    unselBgCountLabel.setText("0");
    unselBgFooterPanel.add(unselBgCountLabel);

    // Both workers are attached to this panel in setUpDialog.
    statusPanel = new JPanel();
    statusPanel.setLayout(new BorderLayout());
    contentPanel.add(statusPanel, BorderLayout.SOUTH);
  }

  /**
   * Declared last, but initialized with the other fields before the constructor body calls
   * buildComponents, which passes it to setResolver.
   */
  private DeltaRecordSetResolver brandResolver = new DeltaRecordSetResolver(
      brandBean, brandWorker);

}
