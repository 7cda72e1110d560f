package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;

// Final part of the InternalOrderFrame class. It holds the receiving
// warehouse column edit listener and the toolbar actions that hand off to the order action runner.
// Members used here, declared in other parts:
//   private void runOrderAction(Action action)
public class InternalOrderFrame extends MasterDetailFrame {
    private String deliveryMode;
    private String ownerType;
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
    private Record headRecord = null;
    private PriceValue priceValue = null;

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Each action passes its own field instance, so runOrderAction can tell the actions
            // apart by identity.
            runOrderAction(redoAction);
        }
    }

    private RedoAction redoAction = new RedoAction();

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runOrderAction(uncheckAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runOrderAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runOrderAction(resumeAction);
        }
    }

    private class RestartReceiveAction extends AbstractAction {
        /**
         * The caption is built by inserting the RECEIVE caption into the RESTART_ACTION pattern,
         * so that pattern needs a {0} placeholder.
         */
        RestartReceiveAction() {
            super(
                    MessageFormat.format(DataModel.getDefault().getCaption(
                            "RESTART_ACTION"), new Object[] { DataModel
                            .getDefault().getCaption("RECEIVE") }), null);
        }

        public void actionPerformed(ActionEvent e) {
            runOrderAction(restartReceiveAction);
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column c) {
            // On the receiving side the selection is checked against the add/modify action
            int editFlag = 0;
            // deliveryMode must be non-null here, or equals throws. Only "RECEIVER" and "DELIVER
            // AND RECEIVER" give a nonzero flag; any other mode selects with an empty action name.
            if (deliveryMode.equals("RECEIVER")
                    || deliveryMode.equals("DELIVER AND RECEIVER")) {
                editFlag = 1;
            }

            RecordSet rs = null;
            // A null result means the dialog was cancelled. Returning null then leaves the column
            // unchanged and headRecord keeps its previous value.
            if ((rs = SysOwnerUnitSelectDialog.select(
                    InternalOrderFrame.this, ds.getBigDecimal("UNIT_ID"),
                    ownerType, "WAREH_OF_RCV_MODE", "ITOD", null, false, true,
                    editFlag != 0 ? ds.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
                            : "INTERNAL_ORDER_MODIFY"
                            : "")) == null)
                return null;
            // Only the first selected record is used. It is kept in headRecord so later code can
            // read more than the unit number.
            headRecord = rs.getRecord(0);
            // Type code 16 matches the string value set on the next line; the column receives the
            // unit number, not the unit id.
            Variant v = new Variant(16);
            v.setString(headRecord.getField("UNIT_NUM").getString());
            return v;
        }

    }
}
