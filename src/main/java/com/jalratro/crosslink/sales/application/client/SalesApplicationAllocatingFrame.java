/*
 * Lets the user split applications into contracts inside an internal frame. The constructor only
 * lays out the option bar, the line table above, and the job and allocation tables below.
 * bindParent must come next: it registers the frame and its numbers in the lists it shares with
 * the caller and starts a background load. The load's hook, loaded, builds the line and allocation
 * columns. The actions edit the three data sets in memory only. GenerateAction sends them in one
 * server call and disposes the frame on success, and the close listener then releases the numbers.
 */
package com.jalratro.crosslink.sales.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
import com.jalratro.crosslink.sales.application.intf.SalesApplicationResolveUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Allocates checked sales applications to sales contracts. The resolve screen hands over the
 * application numbers (bindParent); their product lines (box lines for box applications) are
 * listed, each job row stands for one contract to make (its contract type and remarks), and the
 * lines allocated to a job, with the quantity to contract, go with the options to
 * SalesApplicationResolveUnit.generateSlc. Closing the screen hands the numbers back to the
 * resolve screen.
 */
public class SalesApplicationAllocatingFrame extends FunctionFrame {
    /**
     * Shared with the caller; this frame adds itself in bindParent and removes itself in the close
     * listener.
     */
    private ArrayList<JInternalFrame> openFrames;
    /**
     * Shared with the caller; only its "SLA" list is touched, so that list must already exist
     * before bindParent.
     */
    private HashMap<String, ArrayList<String>> slaGroups;
    private String[] slaNums;
    /**
     * Sent as the first key value of every application read and again to generateSlc.
     */
    private BigDecimal unitId;
    /** Box applications allocate their box lines, counted in BOX; the others their product lines. */
    private boolean bxiEnabled;
    /**
     * "BOX" or "QTY" after bindParent; it names the field used for the remaining amount, the
     * allocated amount and the one editable allocation column.
     */
    private String qtyColumn;
    /** The system parameter behind the CLOSED option: close an application once fully contracted. */
    private String autoClose;
    /**
     * The counter only grows, so a freed number is never reused: with jobs 1, 2 and 3, deleting 2
     * still makes the next job 4, and allocations never match a wrong job.
     */
    private int nextJob = 1;

    /**
     * One row per application line, with SLA_NUM in front; it is read-only once loaded.
     */
    private final StorageDataSet lineDataSet = new StorageDataSet();
    /**
     * JOB_DOC_NUM links each row of allocDataSet to its job row here.
     */
    private final StorageDataSet jobDataSet = new StorageDataSet();
    private final StorageDataSet allocDataSet = new StorageDataSet();
    /**
     * Contract types from the server; they feed the pick list of the job's SLC_TYPE_DESC column.
     */
    private final StorageDataSet slcTypeDataSet = new StorageDataSet();
    private final JdbTable lineTable = new JdbTable();
    private final JdbTable jobTable = new JdbTable();
    private final JdbTable allocTable = new JdbTable();
    private final JComboBox<CodeValue> progressCombo = new JComboBox<CodeValue>();
    private final JCheckBox closePsxCheck = new JCheckBox(MessageFormat.format(
            DataModel.getDefault().getCaption("CLOSE_OBJECT"), DataModel.getDefault().getCaption("SLA")));
    private final JCheckBox splitByMfrCheck = new JCheckBox(DataModel.getDefault().getCaption("SPLITTED_BY_MFR"));
    private final JCheckBox mfrAsStUnitCheck = new JCheckBox(DataModel.getDefault().getCaption("MFR_AS_ST_UNIT"));
    /**
     * Runs both the load and the generation off the event thread; each run sets its own worker and
     * hook.
     */
    private final VisibleWireWorker worker = new VisibleWireWorker();

    public SalesApplicationAllocatingFrame() {
        // SLC_TYPE stays hidden and is filled through the pick list on the visible SLC_TYPE_DESC
        // column; the three id columns are hidden BIGDECIMAL columns.
        jobDataSet.setColumns(new Column[] {column("JOB_DOC.JOB_DOC_NUM", null, true),
            column("SLC.SLC_TYPE", null, false), slcTypeColumn(), column("SLC.REMARKS", null, true),
            column(null, "VENDEE_ID", false), column(null, "ST_UNIT_ID", false),
            column(null, "ST_WAREH_ID", false), column("SLC.ORD_TYPE", null, false)});
        jobTable.setDataSet(jobDataSet);
        lineTable.setDataSet(lineDataSet);
        allocTable.setDataSet(allocDataSet);

        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        options.add(new JLabel(DataModel.getDefault().getLabel("PSX.PROGRESS")));
        options.add(progressCombo);
        options.add(closePsxCheck);
        options.add(splitByMfrCheck);
        options.add(mfrAsStUnitCheck);
        // Manufacturer as storage unit only applies while splitting by manufacturer, so the box
        // starts disabled.
        mfrAsStUnitCheck.setEnabled(false);
        splitByMfrCheck.addItemListener(e -> {
            mfrAsStUnitCheck.setEnabled(splitByMfrCheck.isSelected());
            // Clearing the split box also clears the dependent box, so a hidden choice is never
            // sent.
            mfrAsStUnitCheck.setSelected(mfrAsStUnitCheck.isSelected() && splitByMfrCheck.isSelected());
        });
        // Deleting a job is given allocDataSet so that its allocations are deleted too; deleting
        // an allocation has no dependent set.
        JSplitPane jobPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            pane(jobTable, new NewJobAction(), new DeleteAction(jobDataSet, allocDataSet)),
            pane(allocTable, new AllocateAction(), new DeleteAction(allocDataSet, null)));
        JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(lineTable), jobPane);
        mainPane.setResizeWeight(0.5);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new GenerateAction()));
        buttons.add(new JButton(new CloseAction()));
        getContentPane().add(options, BorderLayout.NORTH);
        getContentPane().add(mainPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The size is measured in table row heights, 50 by 32, so it scales with the font.
        setPreferredSize(new Dimension(lineTable.getRowHeight() * 50, lineTable.getRowHeight() * 32));
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ALLOCATE"),
            DataModel.getDefault().getCaption("SLA")));
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosed(InternalFrameEvent e) {
                // The numbers held here can be listed (and allocated) again by the resolve screen.
                openFrames.remove(SalesApplicationAllocatingFrame.this);
                // Each number is removed once by value, matching the single add made for it in
                // bindParent.
                for (String num : slaNums) {
                    slaGroups.get("SLA").remove(num);
                }
            }
        });
        pack();
    }

    /** A column of a dictionary model, or a hidden id column of that name. */
    private static Column column(String model, String name, boolean visible) {
        Column column = new Column();
        // With a model, the column is defined by that dictionary entry, e.g. "SLC.REMARKS";
        // otherwise only its name and BIGDECIMAL type are set.
        if (model != null) {
            column.setModel(model);
        } else {
            column.setColumnName(name);
            column.setDataType(Variant.BIGDECIMAL);
        }
        column.setVisible(visible ? 1 : 0);
        return column;
    }

    private Column slcTypeColumn() {
        Column column = column("SLC_TYPE.SLC_TYPE_DESC", null, true);
        // Shows DESCRIPTION from slcTypeDataSet and writes the matching SLC_TYPE into the job row.
        column.setPickList(new PickListDescriptor(slcTypeDataSet, new String[] {"SLC_TYPE"},
            new String[] {"DESCRIPTION"}, new String[] {"SLC_TYPE"}, "DESCRIPTION", true));
        return column;
    }

    private static JPanel pane(JdbTable table, AbstractAction add, AbstractAction delete) {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tools.add(new JButton(add));
        tools.add(new JButton(delete));
        panel.add(tools, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Takes over the applications to allocate and opens the screen. The numbers are entered in the
     * shared "SLA" group, so that the resolve screen leaves them out while this screen is open.
     */
    public void bindParent(ArrayList<JInternalFrame> openFrames, HashMap<String, ArrayList<String>> slaGroups,
            String[] slaNums, BigDecimal unitId, boolean bxiEnabled) {
        this.openFrames = openFrames;
        this.slaGroups = slaGroups;
        this.slaNums = slaNums;
        this.unitId = unitId;
        this.bxiEnabled = bxiEnabled;
        qtyColumn = bxiEnabled ? "BOX" : "QTY";
        // The numbers enter the shared group at once, before the load starts, and leave it only in
        // the close listener.
        openFrames.add(this);
        for (String num : slaNums) {
            slaGroups.get("SLA").add(num);
        }
        Workbench.workArea.add(this);
        show();
        // load runs on the worker thread; loaded then receives its result.
        worker.setWorker(this::load);
        worker.setHook(this::loaded);
        worker.start();
    }

    /** Reads the lines of every application, the contract types and the progress codes. */
    private Object load() throws Exception {
        SalesApplication stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(SalesApplication.class);
        // One line set per application, in slaNums order; loaded relies on that order to stamp
        // each row with its number.
        RecordSet[] lines = new RecordSet[slaNums.length];
        for (int i = 0; i < slaNums.length; i++) {
            // get fills three sets; index 1 holds the product lines and index 2 the box lines,
            // picked by bxiEnabled.
            VariantHolder<Object> sets = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet()});
            VariantHolder<String> message = new VariantHolder<String>();
            // One failed read stops the whole load, with the server message as the exception text.
            if (!stub.get(new Object[] {unitId, slaNums[i]}, sets, message)) {
                throw new RemoteException(message.value);
            }
            lines[i] = ((RecordSet[]) sets.value)[bxiEnabled ? 2 : 1];
        }
        // Read here on the worker thread and used later by GenerateAction for the CLOSED option.
        autoClose = SysParameterHelper.getValue("PSX_AUTO_CLOSE_WHEN_EXPECTATION_REACHED");
        // The order is lines, contract types, progress codes, and loaded unpacks them in that
        // order.
        return new Object[] {lines, BusinessTypeHelper.getByUserDocType(null, "SLC"),
            SysCodeHelper.getRecordSet("PSX_PROG")};
    }

    private void loaded(Object result) {
        // The hook is cleared before use, so the worker keeps no hook between runs; GenerateAction
        // sets its own.
        worker.setHook(null);
        Object[] data = (Object[]) result;
        RecordSet[] lines = (RecordSet[]) data[0];
        DataSetHelper.loadFromRecordSet(slcTypeDataSet, (RecordSet) data[1]);
        // Only "to be confirmed" and "confirmed" make sense for the contracts made here.
        RecordSet codes = (RecordSet) data[2];
        for (int i = 0; i < codes.recordCount(); i++) {
            String code = codes.getRecord(i).getField("CODE").getString();
            if (code.equals("PG") || code.equals("CN")) {
                progressCombo.addItem(new CodeValue(code, codes.getRecord(i).getField("DESCRIPTION").getString()));
            }
        }
        // SLA_NUM comes first; the other fields are built from the first application's lines, so
        // all applications are taken to share that layout.
        Column slaNum = column("SLA.SLA_NUM", null, true);
        lineDataSet.setColumns(new Column[] {slaNum});
        DataSetHelper.buildMeta(lineDataSet, lines[0], null);
        for (int i = 0; i < lines.length; i++) {
            DataSetHelper.loadFromRecordSet(lineDataSet, lines[i], false, null);
            // The application number the lines came with is written into the rows just loaded.
            for (int row = lineDataSet.rowCount() - lines[i].recordCount(); row < lineDataSet.rowCount(); row++) {
                lineDataSet.goToRow(row);
                lineDataSet.setString("SLA_NUM", slaNums[i]);
                lineDataSet.post();
            }
        }
        lineDataSet.mergeChanges(false);
        // From here on the lines are fixed; only the quantity on an allocation row can be changed.
        lineDataSet.setEditable(false);
        // The allocated lines carry every field of the application lines, plus the job they go to.
        Column[] lineColumns = lineDataSet.getColumns();
        // Name, type, caption and visibility are copied, so AllocateAction can copy values by
        // column name; JOB_DOC_NUM is added in front.
        Column[] columns = new Column[lineColumns.length + 1];
        columns[0] = column("JOB_DOC.JOB_DOC_NUM", null, true);
        for (int i = 0; i < lineColumns.length; i++) {
            columns[i + 1] = new Column();
            columns[i + 1].setColumnName(lineColumns[i].getColumnName());
            columns[i + 1].setDataType(lineColumns[i].getDataType());
            columns[i + 1].setCaption(lineColumns[i].getCaption());
            columns[i + 1].setVisible(lineColumns[i].getVisible());
        }
        allocDataSet.setColumns(columns);
        // Only the quantity column stays editable; with bxiEnabled that is BOX, while JOB_DOC_NUM,
        // SLA_NUM and LINE_NUM stay fixed.
        for (Column column : allocDataSet.getColumns()) {
            column.setReadOnly(!column.getColumnName().equals(qtyColumn));
        }
        allocDataSet.open();
    }

    /** What is left of the current line once the quantities allocated to every job are taken off. */
    private BigDecimal remaining() {
        // Works on the current row of lineDataSet, so the caller positions it first. Example: a
        // line of 10 with 4 and 3 allocated to two jobs leaves 3.
        BigDecimal left = lineDataSet.getBigDecimal(qtyColumn);
        DataRow row = new DataRow(allocDataSet);
        for (int i = 0; i < allocDataSet.rowCount(); i++) {
            allocDataSet.getDataRow(i, row);
            // compareTo rather than equals, so LINE_NUM values such as 1 and 1.00 count as the
            // same line.
            if (row.getString("SLA_NUM").equals(lineDataSet.getString("SLA_NUM"))
                && row.getBigDecimal("LINE_NUM").compareTo(lineDataSet.getBigDecimal("LINE_NUM")) == 0) {
                left = left.subtract(row.getBigDecimal(qtyColumn));
            }
        }
        return left;
    }

    private class NewJobAction extends AbstractAction {
        NewJobAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            jobDataSet.insertRow(false);
            // The counter text becomes the job number, and it is the key that allocations and
            // DeleteAction match on.
            jobDataSet.setString("JOB_DOC_NUM", String.valueOf(nextJob++));
            // Exactly one contract type is preset; otherwise the user must pick one before
            // generating.
            if (slcTypeDataSet.rowCount() == 1) {
                jobDataSet.setString("SLC_TYPE", slcTypeDataSet.getString("SLC_TYPE"));
            }
            jobDataSet.post();
        }
    }

    /** Deletes the current row; a deleted job takes its allocated lines along. */
    private class DeleteAction extends AbstractAction {
        private final StorageDataSet dataSet;
        private final StorageDataSet lines;

        DeleteAction(StorageDataSet dataSet, StorageDataSet lines) {
            super(DataModel.getDefault().getCaption("DELETE_LINE"));
            this.dataSet = dataSet;
            this.lines = lines;
        }

        public void actionPerformed(ActionEvent e) {
            // An empty set has no current row to delete.
            if (dataSet.isEmpty()) {
                return;
            }
            // Only the job delete has a dependent set, whose rows with the job's JOB_DOC_NUM go
            // first.
            if (lines != null) {
                String job = dataSet.getString("JOB_DOC_NUM");
                // Walks backward so that a deleted row does not shift the rows still to be
                // visited.
                for (int i = lines.rowCount() - 1; i >= 0; i--) {
                    lines.goToRow(i);
                    if (lines.getString("JOB_DOC_NUM").equals(job)) {
                        lines.deleteRow();
                    }
                }
            }
            // The row itself goes last, because its JOB_DOC_NUM is read above.
            dataSet.deleteRow();
        }
    }

    /** Allocates the selected lines (all when none is selected) to the current job, with what is left of each. */
    private class AllocateAction extends AbstractAction {
        AllocateAction() {
            super(DataModel.getDefault().getCaption("ALLOCATE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (jobDataSet.isEmpty() || lineDataSet.isEmpty()) {
                return;
            }
            int[] rows = lineTable.getSelectedRows();
            // No selection means every line is allocated.
            if (rows.length == 0) {
                rows = new int[lineDataSet.rowCount()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = i;
                }
            }
            DataRow line = new DataRow(lineDataSet);
            for (int row : rows) {
                lineDataSet.goToRow(row);
                // Lines with nothing left are skipped, e.g. 10 with 10 allocated leaves 0 and adds
                // no row. A line keeps a second row for the same job only if an earlier quantity
                // was lowered.
                BigDecimal left = remaining();
                if (left.signum() <= 0) {
                    continue;
                }
                // Every line field is copied by name, then JOB_DOC_NUM and the quantity overwrite
                // their copies.
                lineDataSet.getDataRow(row, line);
                allocDataSet.insertRow(false);
                for (Column column : lineDataSet.getColumns()) {
                    Variant value = new Variant();
                    line.getVariant(column.getColumnName(), value);
                    allocDataSet.setVariant(column.getColumnName(), value);
                }
                allocDataSet.setString("JOB_DOC_NUM", jobDataSet.getString("JOB_DOC_NUM"));
                allocDataSet.setBigDecimal(qtyColumn, left);
                allocDataSet.post();
            }
        }
    }

    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Every job needs a contract type. The first job without one is reported on
            // SLC_TYPE_DESC, the column the user edits, and nothing is sent.
            for (int i = 0; i < jobDataSet.rowCount(); i++) {
                jobDataSet.goToRow(i);
                if (jobDataSet.getString("SLC_TYPE").length() == 0) {
                    DataSetExceptionAdapter.show(SalesApplicationAllocatingFrame.this, jobDataSet,
                        new ColumnRequiredException(jobDataSet.getColumn("SLC_TYPE_DESC"), jobTable));
                    return;
                }
            }
            // With nothing allocated, or no progress code loaded, the action returns without a
            // message.
            if (allocDataSet.isEmpty() || progressCombo.getSelectedItem() == null) {
                return;
            }
            final HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("PROGRESS", ((CodeValue) progressCombo.getSelectedItem()).code.toString());
            // CLOSED comes from the system parameter read during the load; CLOSE_PSX is the user's
            // check box.
            options.put("CLOSED", BoolStr.getString(BoolStr.getBoolean(autoClose)));
            options.put("CLOSE_PSX", Boolean.valueOf(closePsxCheck.isSelected()));
            options.put("SPLITTED_BY_MFR", Boolean.valueOf(splitByMfrCheck.isSelected()));
            options.put("MFR_AS_ST_UNIT", Boolean.valueOf(mfrAsStUnitCheck.isSelected()));
            // Both sets are copied into new record sets here, before the worker starts.
            final RecordSet jobs = new RecordSet();
            DataSetHelper.saveToRecordSet(jobDataSet, jobs, true, null);
            final RecordSet allocated = new RecordSet();
            DataSetHelper.saveToRecordSet(allocDataSet, allocated, true, null);
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder<String> message = new VariantHolder<String>();
                    SalesApplicationResolveUnit unit = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(SalesApplicationResolveUnit.class);
                    // A false result is raised as a RemoteException holding the server message.
                    if (!unit.generateSlc(unitId, slaNums, options, jobs, allocated, message)) {
                        throw new RemoteException(message.value);
                    }
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook is cleared before use, as in loaded.
                    worker.setHook(null);
                    JOptionPane.showMessageDialog(SalesApplicationAllocatingFrame.this,
                        DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    // Disposing closes the frame, which fires the close listener and gives the
                    // numbers back to the shared group.
                    dispose();
                }
            });
            worker.start();
        }
    }
}
