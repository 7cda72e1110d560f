/*
 * Shows a form for choosing a unit hierarchy and entering a customer number, then asks the remote
 * PointPurge service to purge points for that choice. When the frame is first opened, the shared
 * VisibleWireWorker fetches the business-customer service scope in the background. Its hook then
 * fills the combo with only those hierarchies whose ROOT_UNIT_ID equals the consumer's OWNER_ID.
 * The purge action runs on the same worker, replacing the load worker and hook, and reports
 * completion through a message dialog. Each hook sets itself to null before acting, so it does not
 * stay attached to the next run.
 */
package com.jalratro.crosslink.customer.point.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.point.intf.PointPurge;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 积分清除界面。按单位树和客户编号清除客户积分。
 */
public class PointPurgeFrame extends FunctionFrame {
    /**
     * The tool bar is also used when the frame closes, to find and dispose its top-level window.
     */
    private JToolBar toolBar;
    private JButton closeButton;
    private JButton purgeButton;

    private JPanel formPanel;
    private JLabel unitHierLabel;
    private JComboBox unitHierCombo;

    private JLabel custNumLabel;
    private JTextField custNumField;
    private JPanel resultPanel;
    private JPanel southPanel;

    /**
     * True until the first scope-load hook runs; after that, internalFrameOpened returns at once
     * and the combo is not reloaded.
     */
    private boolean needsLoad = true;

    // Worker thread that actually sends out requests and give response.
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Loaded once, when the class is initialised, from the resource bundle named "<this
     * package>.Res"; supplies the purge-done message.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(PointPurgeFrame.class.getPackage().getName() + ".Res");

    private CloseAction closeAction = new CloseAction();
    private PurgeAction purgeAction = new PurgeAction();

    public PointPurgeFrame() {
        try {
            buildLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Make the result panel square, sized by the label width.
        Dimension d = unitHierLabel.getPreferredSize();
        // Example: a label 80 pixels wide and 15 high gives the result panel an 80 by 80 preferred
        // size before pack().
        d.height = d.width;
        resultPanel.setPreferredSize(d);
        pack();
    }

    /**
     * 取数据
     */
    private Object fetchCustomerRecordSets() throws Exception {
        // Wrapped in an array and returned as Object so it can pass through
        // WireWorker.Worker.work; fillUnitHierCombo casts it back to RecordSet[] and reads element
        // 0.
        RecordSet[] rss = new RecordSet[1];

        rss[0] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
        return rss;
    }

    private void fillUnitHierCombo(Object result) {
        // Precondition: result is the array built by fetchCustomerRecordSets.
        RecordSet rs = ((RecordSet[]) result)[0];

        Vector unitHiers = new Vector();

        // compareTo is used instead of equals, so values that differ only in scale (5 and 5.0)
        // still match.
        BigDecimal owenerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

        // 筛选当前使用组织的单位树
        for (int i = 0; i < rs.recordCount(); i++) {
            if (owenerId.compareTo(rs.getRecord(i).getField("ROOT_UNIT_ID").getNumber()) == 0) {
                // The code is the hierarchy id as a string, which the purge action sends as
                // UNIT_HIER_ID; the name field is the display value.
                unitHiers.add(new CodeValue(rs.getRecord(i).getField("UNIT_HIER_ID").getString(), rs.getRecord(i).getField("UNIT_HIER_NAME")));
            }
        }

        // load unit hierarchy combo
        unitHierCombo.setModel(new DefaultComboBoxModel<>(unitHiers));

        // With no matching hierarchy the model is empty, nothing is selected, and a later purge
        // sends UNIT_HIER_ID as null.
        if (unitHiers.size() > 0) {
            // The new model already selects its first element; clearing the selection first makes
            // the select of index 0 a real change, so selection listeners fire.
            unitHierCombo.setSelectedIndex(-1);
            unitHierCombo.setSelectedIndex(0);
        }
    }


    private void buildLayout() {
        getContentPane().setLayout(new BorderLayout());
        // The window close button does nothing by itself; the close is handled by
        // internalFrameClosing, which disposes the frame.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("PURGER_OF"),
                new Object[]{DataModel.getDefault().getCaption("POINT")
                }));
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);

		/*
			 * Tool bar buttons and the like.
			 */
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after setAction leaves an icon-only button; the caption remains as the
        // tooltip through SHORT_DESCRIPTION.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        purgeButton = new JButton();
        purgeButton.setAction(purgeAction);
        purgeButton.setText("");
        toolBar.add(purgeButton);


        formPanel = new JPanel();
        getContentPane().add(formPanel, BorderLayout.CENTER);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The 5-pixel outer columns and rows act as margins; row 2 holds no component and is a
        // 5-pixel gap between the hierarchy and customer rows.
        gridBagLayout.columnWidths = new int[]{5, 0, 0, 5};
        gridBagLayout.rowHeights = new int[]{5, 5, 5, 5};
        formPanel.setLayout(gridBagLayout);

        /**************  SYS_UNIT_HIER inputs  ****************/
        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        formPanel.add(unitHierLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitHierCombo = new JComboBox();
        // An eight-character prototype sets the combo's preferred width regardless of the length
        // of the loaded names.
        unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        formPanel.add(unitHierCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        /**************  CUST_NUM inputs  ****************/
        custNumLabel = new JLabel();
        custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        formPanel.add(custNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custNumField = new JTextField();
        // Typed customer numbers are converted to upper case as they are entered.
        custNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,0));
        custNumField.setColumns(30);
        formPanel.add(custNumField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The result will be displayed in resultPanel.
        resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout());
        // Weight 1.0 in both directions makes this cell take all extra space when the frame is
        // resized.
        formPanel.add(resultPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Place a progress bar at the bottom to visualize wire work progress.
        southPanel = new JPanel();
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        southPanel.setLayout(new BorderLayout());
    }

    // Close function.
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // The icon is loaded only at run time, so a GUI builder can create the action without
            // the image resource.
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent evt) {
            doDefaultCloseAction();
        }
    }

    // Purge function.
    private class PurgeAction extends AbstractAction {
        PurgeAction() {
            super(DataModel.getDefault().getCaption("PURGE"), null);

            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PURGE"));
        }

        public void actionPerformed(ActionEvent evt) {

            // Sent exactly as typed; an empty field is sent as an empty string, not null.
            final String custNum = custNumField.getText();
            String unitHierIdStr = null;

            // A missing selection and a selected item with an empty code are both treated as no
            // hierarchy, which leaves the id null.
            if (unitHierCombo.getSelectedItem() != null && ((CodeValue) unitHierCombo.getSelectedItem()).code.toString().length() != 0) {
                unitHierIdStr = ((CodeValue) unitHierCombo.getSelectedItem()).code.toString();
            }
            // 放入参数
            final HashMap params = new HashMap();
            // GLOBAL is always passed as Boolean false from this form.
            params.put("GLOBAL", false);
            params.put("UNIT_HIER_ID", unitHierIdStr);
            params.put("CUST_NUM", custNum);

            // 远程调用此服务
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder info = new VariantHolder();
                    // A new stub is built for each purge from the consumer's current session.
                    PointPurge home = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PointPurge.class);

                    // A false result becomes a RemoteException that carries the message the
                    // service returned in info.
                    if (!home.purge((Object) params, info)) {
                        RemoteException remoteException = new RemoteException((String) info.value);
                        throw remoteException;
                    }
                    // 正常情况下不返回结果
                    return null;
                }
            });

            // 完成后
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook removes itself before showing the dialog, so it is not attached to
                    // the next worker run.
                    wireWorker.setHook(null);

                    JOptionPane.showMessageDialog(PointPurgeFrame.this, bundle.getString("MSG_PURGE_DONE"), PointPurgeFrame.this.getTitle(), 1);
                }
            });
            // Replaces the worker and hook left by the scope load, because the same wire worker
            // carries both tasks.
            wireWorker.start();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent evt) {
            // Runs the load only once; later openings keep the combo contents already loaded.
            if (!needsLoad)
                return;

            // Attach the worker to the desktop, showing progress in the south panel
            // and blocking the tool bar and form while busy.
            wireWorker.attachDesktop(getTitle(), 3, southPanel, new Component[]{toolBar, formPanel});

            // Fetch the customer service scope in the background.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Runs on the worker thread, so the remote lookup does not block the Swing
                    // event thread.
                    return fetchCustomerRecordSets();
                }
            });

            // Set a hook to receive the query result once the work completes.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // Removed first, as in the purge hook, so the load hook is not attached to a
                    // later run.
                    wireWorker.setHook(null);

                    // Prevent reloading when the frame is opened again.
                    needsLoad = false;

                    // load unit hierarchy
                    fillUnitHierCombo(result);
                }
            });
            // The hook runs only after work() has returned the record sets.
            wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent arg0) {
            // Needed because of DO_NOTHING_ON_CLOSE; without it, the close button would leave the
            // frame open.
            PointPurgeFrame.this.dispose();
        }

        public void internalFrameClosed(InternalFrameEvent arg0) {
            // If the tool bar is inside a Window, for example when the frame is hosted in its own
            // window, that window is disposed as well.
            Container c = toolBar.getTopLevelAncestor();
            if (c instanceof Window)
                ((Window) c).dispose();
        }
    }
}
