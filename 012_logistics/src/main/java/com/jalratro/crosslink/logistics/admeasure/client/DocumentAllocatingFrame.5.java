package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class DocumentAllocatingFrame extends FunctionFrame
{
    private class AllocAction extends AbstractAction
    {
        AllocAction()
        {
            super(DataModel.getDefault().getPopUp("ALLOCATE"), null);

            if (!Beans.isDesignTime())
            {
                putValue("SmallIcon",
                    new ImageIcon(this.getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/allocate.png")));
            }

            putValue("ShortDescription", DataModel.getDefault().getCaption("ALLOCATE"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // In multi-edition mode the stock rows and the detail rows are walked as two separate
            // cursors. The columns read depend on the mode: boxes per assortment, quantities per
            // product.
            StorageDataSet dtlds = (assorted ? allocTdDataSet : allocDataSet);
            StorageDataSet stockds = (assorted ? astTdDataSet : stockDataSet);
            String TASK_BA_ = (assorted ? "TASK_BOX" : "TASK_QTY");
            String ALLOC_BA_ = (assorted ? "ALLOC_BOX" : "ALLOC_QTY");
            String TTL_TASK_ = (assorted ? "TTL_TASK_BOX" : "TTL_TASK_QTY");

            if (editions.length > 1)
            {
                BigDecimal sum_req_scale;
                BigDecimal sum_avl_val;
                BigDecimal sum_ttl_task;
                // The auto-sort box is switched off for the duration of the run and switched back
                // on in finally. This happens even if allocation throws, so the user's setting is
                // restored either way.
                boolean needsave = (!assorted && autoSortCheck.isSelected());

                try
                {
                    if (needsave)
                    {
                        autoSortCheck.doClick();
                    }

                    // For each stock row the whole detail set is walked again. The budgets are
                    // reset from that stock row's QTY_ACBL, with negative values clamped to zero.
                    stockds.first();
                    for (int row = 0; row < stockds.rowCount(); row++)
                    {
                        sum_avl_val = stockds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);
                        sum_req_scale = stockds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);
                        // The total task is read from whichever detail row is current when the
                        // stock row begins, not summed over the detail rows.
                        sum_ttl_task = dtlds.getBigDecimal(TTL_TASK_).max(BigDecimal.ZERO);

						for (dtlds.first(); dtlds.inBounds(); dtlds.next())
						{
							BigDecimal d = dtlds.getBigDecimal(TASK_BA_).max(BigDecimal.ZERO);

							if (allocAllRadio.isSelected())
							{
								dtlds.setBigDecimal(ALLOC_BA_, d);
							}
							else if (allocByReqdRadio.isSelected())
							{
								// Rows are served in cursor order until the available amount runs
								// out. For example, with 10 available and tasks of 6 and 7, the
								// rows get 6 and 4.
								d = d.min(sum_avl_val);
								dtlds.setBigDecimal(ALLOC_BA_, d);
								sum_avl_val = sum_avl_val.subtract(d);
							}
							else if (allocByScaleRadio.isSelected())
							{
								// Each row's share is its task divided by the total task, to 4
								// decimals. Applied to the available amount and rounded to a whole
								// number, it is then capped by the task and by what remains. For
								// example, task 3 of a total 12 with 10 available gives a share of
								// 0.25, 2.5 rounds to 3, and the row gets 3. A total of zero or
								// less gives every row zero.
								BigDecimal s = sum_ttl_task.compareTo(BigDecimal.ZERO) <= 0
									? BigDecimal.ZERO : d.divide(sum_ttl_task, 4, BigDecimal.ROUND_HALF_UP);
								BigDecimal dec = sum_req_scale.multiply(s)
									.setScale(0, BigDecimal.ROUND_HALF_UP);
								d = d.min(dec).min(sum_avl_val);
								dtlds.setBigDecimal(ALLOC_BA_, d);
								sum_avl_val = sum_avl_val.subtract(d);
							}
						}
						// The stock row advances only after a full pass over the detail rows.
						stockds.next();
					}

                    // With autoLoad on, the aggregated view is rebuilt from the updated rows.
                    if (autoLoad)
                    {
                        if (assorted)
                        {
                            loadAggregatedRows(allocTdDataSet, columnNames,
                                    new String[] {"CNTR_BOX", "TASK_BOX", "ALLOC_BOX"}, batchGroupDataSet);
                        }
                        else
                        {
                            loadAggregatedRows(allocDataSet, columnNames,
                                    new String[] {"CNTR_QTY", "CNTR_VAL", "TASK_QTY", "TASK_VAL",
                                            "ALLOC_QTY", "ALLOC_VAL"}, dtlAllocViewDataSet);
                        }
                    }
                }
                finally
                {
                    if (needsave)
                    {
                        autoSortCheck.setSelected(true);
                    }
                }
            }
            else
            {
                // The single-edition path reads the available amount from each detail row itself
                // rather than from a stock set.
                boolean needsave = (!assorted && autoSortCheck.isSelected());

                try
                {
                    if (needsave)
                    {
                        autoSortCheck.doClick();
                    }

                    for (dtlds.first(); dtlds.inBounds(); dtlds.next())
                    {
                        BigDecimal d = dtlds.getBigDecimal(TASK_BA_).max(BigDecimal.ZERO);
                        BigDecimal ac = dtlds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);

                        if (allocAllRadio.isSelected())
                        {
                            dtlds.setBigDecimal(ALLOC_BA_, d);
                        }
                        else if (allocByAvlRadio.isSelected())
                        {
                            // "By available" caps each row at its own available amount, with
                            // negatives clamped to zero.
                            if (d.compareTo(ac) > 0)
                            {
                                dtlds.setBigDecimal(ALLOC_BA_, ac);
                            }
                            else
                            {
                                dtlds.setBigDecimal(ALLOC_BA_, d);
                            }
                        }

                        // Each row is posted as the loop goes so the edit is kept before the
                        // cursor moves on.
                        dtlds.post();
                    }
                }
                finally
                {
                    if (needsave)
                    {
                        autoSortCheck.setSelected(true);
                    }
                }
            }
        }
    }

    private class AllocSplittedVerticalRadioItemAction implements ItemListener
    {
        public void itemStateChanged (ItemEvent evt)
        {
            if(splitVerticalRadio.isSelected())
            {
                splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                splitPane.setDividerLocation(0.7);
                splitPane.resetToPreferredSizes();
            }
        }
    }

    private class AllocSplittedHorizontalRadioItemAction implements ItemListener
    {
        public void itemStateChanged (ItemEvent evt)
        {
            if(horizontalLayoutRadio.isSelected())
            {
                splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT );
                splitPane.setDividerLocation(0.7);
                splitPane.resetToPreferredSizes();
            }
        }
    }

    private class AssisInfoCheckItemListener implements ItemListener
    {
        public void itemStateChanged (ItemEvent evt)
        {
            pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
        }
    }

    private class AllocByReqdRadioItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // A state change of 1 means the radio became selected. When the radio is deselected
            // nothing happens.
            if(e.getStateChange() == 1)
            {
                // The sort only applies with several editions and a configured sort order. This
                // listener then clears the sort so rows stay in their stored order.
                if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
                {
                    StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
                    ds.setSort(null);
                }
            }
        }
    }
    private class AllocByScaleRadioItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            // This listener also clears the sort when the radio is deselected, because it has no
            // state check.
            if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
            {
                StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
                ds.setSort(null);
            }
        }
    }
    private class AllocBySeqRadioItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if(e.getStateChange() == 1)
            {
	            // syncing stays set while the sort is replaced and is cleared in finally even if
	            // setSort fails.
	            syncing = true;
	            try
	            {
	                if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
	                {
	                    // sortOrder holds entries separated by ";", each a column name optionally
	                    // followed by " DESC". Anything else after the name sorts ascending. For
	                    // example, "A;B DESC" sorts A up and B down.
	                    String[] ids = sortOrder.split(";");
	                    String[] names = new String[ids.length];
	                    boolean[] desc = new boolean[names.length];
	                    for(int i = 0; i < ids.length; ++i)
	                    {
	                        String s[] = ids[i].split(" ");
	                        String name = s[0];
	                        Boolean d = false;
	                        if((s.length > 1) && (s[1].trim().equals("DESC")))
	                        {
	                            d = true;
	                        }
	                        names[i] = name;
	                        desc[i] = d;
	                    }
	                    SortDescriptor sd = new SortDescriptor("IDX$", names, desc, Locale.getDefault().toString(), 1);
	                    StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
	                    ds.setSort(sd);
	                }
	            }
	            finally
	            {
	                syncing = false;
	            }
	        }
        }
    }
    private class AllocByAvlRadioItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
            {
                StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
                ds.setSort(null);
            }
        }
    }

    private PssInfoPanel pssInfoPanel;
    private JdbTable stockTable;
    private JLabel firstCountLabel;
    private JLabel infoLabel;
    private JdbTable detailTable;
    private JLabel allocLineCountValue;
    private JdbTable allocDtlTable;
    private JSplitPane splitPane;
    private JCheckBox autoSortCheck;
    private JPanel buttonPanel;
    private JRadioButton splitVerticalRadio;
    private JRadioButton horizontalLayoutRadio;
    private JCheckBox assistInfoCheckBox;
    private JCheckBox autoAllocCheck;
    private JRadioButton allocByScaleRadio;
    private JRadioButton allocByReqdRadio;
    private JRadioButton allocAllRadio;
    private JButton closeButton;
    private JCheckBox acblOnlyCheckBox;
    private JComboBox groupCombo;
    private JRadioButton allocByAvlRadio;

    private StorageDataSet masterDataSet;
    private StorageDataSet stockDataSet;
    private TdDataSet astTdDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet dtlAllocViewDataSet;
    private TdDataSet batchGroupDataSet;
    
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private CheckAction checkAction = new CheckAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private RefreshAction refreshAction = new RefreshAction();
    private ShieldAction shieldAction = new ShieldAction();
    private ShrinkAction shrinkAction = new ShrinkAction();

    private boolean syncing = false;
    private String[][] editions;
    private BigDecimal deliverId;
    private boolean assorted = false;
		// true means do stuffs per assortment
		// false means do stuffs per product
    private Object[][] jobRows = null;
    private String sortOrder;
    private boolean autoLoad = false;
    private String[] columnNames = null;
    private String allocTarget = "";
    private String deliverMode = "";

    private void updateControls()
    {
        // Controls are only updated on the event dispatch thread; calls from any other thread are
        // ignored.
        if (!SwingUtilities.isEventDispatchThread())
        {
            return;
        }

        boolean is_loaded = isLoaded();

        boolean can_cancel = isLoaded();

        VariantHolder holder = new VariantHolder();
        // Checking needs a document that is not loaded and the check permission for its type. IBC
        // maps to the internal order operations and SLC to the sales order operations. Any other
        // type enables nothing.
        boolean validator = !this.isLoaded() && ((masterDataSet.getString("DOC_TYPE").equals("IBC") &&
                checkOrderPermission("IBO", "INTERNAL_ORDER_CHECK", holder)) ||
        (masterDataSet.getString("DOC_TYPE").equals("SLC") &&
                checkOrderPermission("SLO", "SALES_ORDER_CHECK", holder)));

        this.autoAllocCheck.setVisible(!assorted && (editions.length == 1));

		saveAction.setEnabled(is_loaded);

        refreshAction.setEnabled(!is_loaded);

		this.cancelAction.setEnabled(can_cancel);

		this.shrinkAction.setEnabled(!this.isLoaded());

		this.checkAction.setEnabled(validator);

        boolean conf_val = (masterDataSet.getString("DOC_TYPE").equals("IBC") &&
                checkOrderPermission("IBO", "INTERNAL_ORDER_CONFIRM", holder)) ||
                (masterDataSet.getString("DOC_TYPE").equals("SLC") &&
                checkOrderPermission("SLO", "SALES_ORDER_CONFIRM", holder));
        boolean redo_val = (masterDataSet.getString("DOC_TYPE").equals("IBC") &&
                checkOrderPermission("IBO", "INTERNAL_ORDER_REDO", holder)) ||
                (masterDataSet.getString("DOC_TYPE").equals("SLC") &&
                checkOrderPermission("SLO", "SALES_ORDER_REDO", holder));
        boolean conf_enable = false;
        boolean redo_enable = false;
		// Confirm is enabled when some job row at index 2 is "PG", and redo when some row is "CN".
		// The scan stops once both are found.
		if ((this.jobRows != null) && (conf_val || redo_val))
		{
			for (int i = 0; i < this.jobRows.length; ++i)
			{
				if (conf_val && !conf_enable && this.jobRows[i][2].equals("PG"))
				{
					conf_enable = true;
				}
				else if (redo_val && !redo_enable && this.jobRows[i][2].equals("CN"))
				{
					redo_enable = true;
				}
				if (conf_enable && redo_enable)
				{
					break;
				}
			}
		}

		this.confirmAction.setEnabled(conf_enable);
		this.redoAction.setEnabled(redo_enable);

		// Shield depends only on the active allocation set having rows.
		this.shieldAction.setEnabled(
				(this.assorted ? this.allocTdDataSet : this.allocDataSet).getRowCount() > 0);
        if(stockTable.getDataSet().isOpen())
        {
            firstCountLabel.setText(Integer.toString(stockTable.getDataSet().getRowCount()));
        }
        else
        {
            firstCountLabel.setText("0");
        }
        if(detailTable.getDataSet().isOpen())
        {
            allocLineCountValue.setText(Integer.toString(detailTable.getDataSet().getRowCount()));
        }
        else
        {
            allocLineCountValue.setText("0");
        }
    }

    /**
     * Asks SysUserPaHelper whether the user may run the operation for the units the settings point
     * to. Sales orders follow allocTarget, and anything unrecognised falls into the either-one
     * case. Other orders follow deliverMode in the same way. A null receiving unit is checked as
     * Global.UNKNOWN_ID.
     */
    private boolean checkOrderPermission(String order_type, String operation_code, VariantHolder<String> errorMsg)
    {
        if (order_type.equals("SLO"))
        {
            // sales orders are checked against the vendee and/or the warehouse
            if (allocTarget.equals("VENDEE"))
            {
                return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg);
            }
            else if (allocTarget.equals("WAREHOUSE"))
            {
                return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
            }
            else if (allocTarget.equals("VENDEE AND WAREHOUSE"))
            {
                // With "AND" both units must pass. The second check does not run if the first
                // fails, so errorMsg holds the first failure.
                return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg) && SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
            }
            else  // VENDEE OR WAREHOUSE
            {
                return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg) || SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
            }
        }
        else
        {
            if (deliverMode.equals("DELIVER"))
            {
                return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
            }
            else if (deliverMode.equals("RECEIVER"))
            {
                return SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
            }
            else if (deliverMode.equals("DELIVER AND RECEIVER"))
            {
                return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg) && SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
            }
            else  // DELIVER OR RECEIVER
            {
                return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg) || SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
            }
        }
    }

    /**
     * Moves allocations on matching rows whose PROGRESS is "PG" so they follow the new value in
     * varu. The difference is the new value minus the stock row's current allocation. A positive
     * difference fills the rows up toward their task amount, and a negative one takes allocation
     * back. The return value is the part of the difference that no row could absorb, so zero means
     * it was fully spread. For example, a new value of 10 over a current 6 gives 4 to spread. If
     * the rows have only 3 of headroom left, 1 is returned.
     */
    private BigDecimal allocateRow(Variant varu, DataSet stockds)
    {
        String TASK_BA_ = this.assorted ? "TASK_BOX" : "TASK_QTY";
        String ALLOC_BA_ = this.assorted ? "ALLOC_BOX" : "ALLOC_QTY";
        BigDecimal dd = varu.getBigDecimal().subtract(stockds.getBigDecimal(ALLOC_BA_));

        try
        {
            this.syncing = true;
            StorageDataSet dds = (this.assorted ? this.allocTdDataSet : this.allocDataSet);
            // Rows are only touched when autoLoad is set and the value actually changed. Otherwise
            // the full difference is returned as it is.
            if (this.autoLoad && dd.compareTo(BigDecimal.ZERO) != 0)
            {
                // The group field comes from the combo's selected CodeValue. The key columns used
                // to match rows depend on it and on whether the frame works per assortment or per
                // product.
                String grpField = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
                DataRow locRow = null;
                if (grpField.equals("RCV_UNIT_ID"))
                {
                    if (assorted)
                    {
                        locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
                                "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
                    }
                    else
                    {
                        locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE", "PROD_ID"});
                    }
                }
                else
                {
                    if (assorted)
                    {
                        locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
                                "RCV_UNIT_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
                    }
                    else
                    {
                        locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
                                "RCV_UNIT_ID", "PROD_ID"});
                    }
                }

                // When grouping by receiving warehouse, RCV_UNIT_ID is part of the key, so it has
                // to be copied from the stock row as well.
                if (grpField.equals("RCV_WAREH_ID"))
                {
                    locRow.setBigDecimal("RCV_UNIT_ID", stockds.getBigDecimal("RCV_UNIT_ID"));
                }
                locRow.setBigDecimal(grpField, stockds.isNull(grpField) ? null : stockds.getBigDecimal(grpField));
                locRow.setString("DOC_TYPE", stockds.getString("DOC_TYPE"));
                if (assorted)
                {
                    locRow.setString("EGN_STR", stockds.getString("EGN_STR"));
                    locRow.setBigDecimal("PROD_CLS_ID", stockds.getBigDecimal("PROD_CLS_ID"));
                    locRow.setBigDecimal("COLOR_ID", stockds.getBigDecimal("COLOR_ID"));
                    locRow.setString("EDITION", stockds.getString("EDITION"));
                }
                else
                {
                    locRow.setBigDecimal("PROD_ID", stockds.getBigDecimal("PROD_ID"));
                }

                // The direction is set before any rows are changed: a negative difference means
                // allocation is being taken back.
                setReverseMode(dd.compareTo(BigDecimal.ZERO) < 0);

                // spread the change over the matching rows still in progress; dd keeps what is left
                if (dd.compareTo(BigDecimal.ZERO) < 0)
                {
                    dd = dd.negate();
                    // Option 32 finds the first match and option 2 steps to each following one.
                    // The first match is handled on its own because the loop below only moves
                    // forward from it.
                    if (dds.locate(locRow, 32))
                    {
                        if (dds.getString("PROGRESS").equals("PG"))
                        {
                            // A row can never give back more than it holds, so its allocation does
                            // not go below zero.
                            BigDecimal x = dds.getBigDecimal(ALLOC_BA_).min(dd);
                            if (x.compareTo(BigDecimal.ZERO) > 0)
                            {
                                dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
                                        .subtract(x));

                                dd = dd.subtract(x);
                            }
                        }
                        // Stops as soon as the remainder is used up, or when no further matching
                        // row is found.
                        while (dds.locate(locRow, 2) && dd.compareTo(BigDecimal.ZERO) > 0)
                        {
                            if (dds.getString("PROGRESS").equals("PG"))
                            {
                                BigDecimal x = dds.getBigDecimal(ALLOC_BA_).min(dd);
                                if (x.compareTo(BigDecimal.ZERO) > 0)
                                {
                                    dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
                                            .subtract(x));
                                    dd = dd.subtract(x);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (dds.locate(locRow, 32))
                    {
                        if (dds.getString("PROGRESS").equals("PG"))
                        {
                            // Only the room left between task and allocation is filled. For
                            // example, task 8 with 5 allocated takes at most 3.
                            BigDecimal ab = dds.getBigDecimal(TASK_BA_).subtract(
                                    dds.getBigDecimal(ALLOC_BA_)).min(dd);
                            if (ab.compareTo(BigDecimal.ZERO) > 0)
                            {
                                dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
                                        .add(ab));
                                dd = dd.subtract(ab);
                            }
                        }
                        while (dds.locate(locRow, 2) && dd.compareTo(BigDecimal.ZERO) > 0)
                        {
                            if (dds.getString("PROGRESS").equals("PG"))
                            {
                                BigDecimal ab = dds.getBigDecimal(TASK_BA_).subtract(
                                        dds.getBigDecimal(ALLOC_BA_)).min(dd);
                                if (ab.compareTo(BigDecimal.ZERO) > 0)
                                {
                                    dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
                                            .add(ab));
                                    dd = dd.subtract(ab);
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            this.syncing = false;
        }
        return dd;
    }
}
