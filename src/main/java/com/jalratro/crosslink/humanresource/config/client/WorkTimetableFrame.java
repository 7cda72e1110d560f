/*
 * Edits work timetables as master rows, with their shifts as detail rows, and each action is gated
 * by its own WORK_TIMETABLE right. buildUi defines master WTT columns and detail WTT_SHF columns.
 * It then lays out label and bound text field pairs for the ID, name and description of the master
 * data set. validateMaster and validateDetail reject rows that lack required values, and
 * validateDetail also defaults and bounds INV_DAYS. prepareData only sets the entity class and key
 * columns and returns null, so prepared has nothing to load.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JLabel;

public class WorkTimetableFrame extends MasterDetailFrame {
    private JdbTextField descriptionField;
    private JdbTextField wttIdField;
    private JLabel wttIdLabel;
    private JdbTextField wttNameField;
    private JLabel descriptionLabel;
    private JLabel wttNameLabel;

    public WorkTimetableFrame() {
        // An exception from buildUi is printed and construction goes on, so the frame is still
        // packed with whatever parts were built.
        try {
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        advancedFilterModeEnabled = false;

        pack();
    }

    private void buildUi() throws Exception {
        masterDataSet.setColumns(new Column[] {
                new Column() {
                    {
                        setModel("WTT.UNIT_ID");
                        setVisible(0);
                    }
                },
                new Column() {
                    {
                        setModel("WTT.WTT_ID");
                    }
                },
                new Column() {
                    {
                        setModel("WTT.WTT_NAME");
                    }
                },
                new Column() {
                    {
                        setModel("WTT.DESCRIPTION");
                    }
                }
        });

        // The five headers tinted activeCaption are the columns validateDetail requires or
        // range-checks; DESCRIPTION keeps the default colour.
        detailDataSet.setColumns(new Column[] {
                new Column() {
                    {
                        setModel("WTT_SHF.SHF_ID");
                        setHeaderForeground(SystemColor.activeCaption);
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.SHF_NAME");
                        setHeaderForeground(SystemColor.activeCaption);
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.FROM_TIME");
                        setHeaderForeground(SystemColor.activeCaption);
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.TO_TIME");
                        setHeaderForeground(SystemColor.activeCaption);
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.INV_DAYS");
                        setHeaderForeground(SystemColor.activeCaption);
                    }
                },
                new Column() {
                    {
                        setModel("WTT_SHF.DESCRIPTION");
                    }
                }
        });

        setTitle(DataModel.getDefault().getCaption("WTT"));

        // The master list asks for 10 by 15 row heights and the detail table for 15 by 10, so the
        // master is narrow and tall and the detail wide and short.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));

        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 15, detailTable.getRowHeight() * 10));

        masterPanel.setLayout(new GridBagLayout() {
            {
                // Columns 0 and 3 are 5-pixel side margins, labels go in column 1 and fields in
                // column 2; rows 0, 2 and 4 hold the three pairs, and rows 1, 3 and 5 are 5-pixel
                // gaps.
                columnWidths = new int[] {5, 0, 0, 5};
                rowHeights = new int[] {0, 5, 0, 5, 0, 5};
            }
        });

        wttIdLabel = new JLabel() {
            {
                // The ID and name labels use activeCaption to mark the two fields that
                // validateMaster requires; the description label does not.
                setForeground(SystemColor.activeCaption);
                setText(DataModel.getDefault().getLabel("WTT.WTT_ID"));
            }
        };
        masterPanel.add(wttIdLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        wttIdField = new JdbTextField() {
            {
                setDataSet(masterDataSet);
                setColumnName("WTT_ID");
            }
        };
        masterPanel.add(wttIdField, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        wttNameLabel = new JLabel() {
            {
                setForeground(SystemColor.activeCaption);
                setText(DataModel.getDefault().getLabel("WTT.WTT_NAME"));
            }
        };
        masterPanel.add(wttNameLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        wttNameField = new JdbTextField() {
            {
                setDataSet(masterDataSet);
                setColumnName("WTT_NAME");
            }
        };
        // Only this field has weightx 1, so column 2 takes all extra width, and the other fields
        // in that column stretch with it through HORIZONTAL fill.
        masterPanel.add(wttNameField, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        descriptionLabel = new JLabel() {
            {
                setText(DataModel.getDefault().getLabel("WTT.DESCRIPTION"));
            }
        };
        masterPanel.add(descriptionLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        descriptionField = new JdbTextField() {
            {
                setDataSet(masterDataSet);
                setColumnName("DESCRIPTION");
            }
        };
        masterPanel.add(descriptionField, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * WTT_ID is checked before WTT_NAME, so with both empty only the ID is reported; the failing
     * field gets focus before the exception so the user lands on it.
     */
    protected void validateMaster(ReadWriteRow row, ReadRow oldValues) throws Exception {
        if (row.getString("WTT_ID").length() == 0) {
            wttIdField.requestFocusInWindow();

            throw new ColumnRequiredException(row.getColumn("WTT_ID"), wttIdField);
        }

        if (row.getString("WTT_NAME").length() == 0) {
            wttNameField.requestFocusInWindow();

            throw new ColumnRequiredException(row.getColumn("WTT_NAME"), wttNameField);
        }
    }

    protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow oldValues) throws Exception {
        // Rows of any other detail data set pass without checks.
        if (ds == detailDataSet) {
            if (row.getString("SHF_ID").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("SHF_ID"), detailTable);
            }

            if (row.getString("SHF_NAME").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("SHF_NAME"), detailTable);
            }

            if (row.isNull("FROM_TIME")) {
                throw new ColumnRequiredException(row.getColumn("FROM_TIME"), detailTable);
            }

            if (row.isNull("TO_TIME")) {
                throw new ColumnRequiredException(row.getColumn("TO_TIME"), detailTable);
            }

            // A missing INV_DAYS is written as zero through the data set before the range check
            // below.
            if (row.isNull("INV_DAYS")) {
                ds.setBigDecimal("INV_DAYS", BigDecimal.ZERO);
            }

            // Allows INV_DAYS whose absolute value is at most 9: -9 and 9 pass, while 10 or -9.5
            // fail; the message puts the column caption in as the first argument of the
            // MSG_UNMATCH_VALUES pattern.
            if (row.getBigDecimal("INV_DAYS").abs().compareTo(new BigDecimal(9)) > 0) {
                throw new RuntimeException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNMATCH_VALUES"),
                        DataModel.getDefault().getCaption("WTT_SHF.INV_DAYS")
                ));
            }
        }
    }

    protected Object prepareData() throws Exception {
        entityClass = WorkTimetable.class;
        // Master rows are keyed by the pair UNIT_ID and WTT_ID, and detail rows by SHF_ID alone
        // within the detail data set.
        keyColumns = new String[] {"UNIT_ID", "WTT_ID"};
        refreshWhenOpened = true;

        detailKeyColumns.put(detailDataSet, new String[] {"SHF_ID"});

        return null;
    }

    /**
     * Left empty because prepareData returns null and fetches nothing extra.
     */
    protected void prepared(Object data) throws Exception {
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder oid = new VariantHolder();

        // Each right is looked up separately, with the same null first argument, Global.UNKNOWN_ID
        // and shared oid holder.
        canView = SysUserPaHelper.validate(null, "WORK_TIMETABLE_VIEW", Global.UNKNOWN_ID, oid);
        canInsert = SysUserPaHelper.validate(null, "WORK_TIMETABLE_ADD", Global.UNKNOWN_ID, oid);
        canModify = SysUserPaHelper.validate(null, "WORK_TIMETABLE_MODIFY", Global.UNKNOWN_ID, oid);
        canDelete = SysUserPaHelper.validate(null, "WORK_TIMETABLE_DELETE", Global.UNKNOWN_ID, oid);
    }
}
