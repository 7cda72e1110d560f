/*
 * A screen for writing one text message: the receivers field holds numbers separated by ';' and
 * the content field holds the text. The static send fills the receivers from a data set and opens
 * the screen. The Send button calls post, which queues the message through the SmsQueue service on
 * the worker and closes the screen when that succeeds.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.sms.intf.SmsQueue;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Writes a text message to the mobile numbers of a data set's rows and queues it for the gateway.
 */
public class SmsGenerateFrame extends FunctionFrame {
    private final JTextArea receivers = new JTextArea(3, 40);
    private final JTextArea content = new JTextArea(6, 40);
    /**
     * One worker per screen runs post's server call, then either its hook or its corrector.
     */
    private final WireWorker worker = new WireWorker();

    public SmsGenerateFrame() {
        receivers.setLineWrap(true);
        content.setLineWrap(true);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(DataModel.getDefault().getLabel("SYS_SMS.TO_NUM")), BorderLayout.NORTH);
        top.add(new JScrollPane(receivers), BorderLayout.CENTER);
        JPanel middle = new JPanel(new BorderLayout());
        middle.add(new JLabel(DataModel.getDefault().getLabel("SYS_SMS.CONTENT")), BorderLayout.NORTH);
        middle.add(new JScrollPane(content), BorderLayout.CENTER);
        JButton send = new JButton(DataModel.getDefault().getCaption("SEND"));
        send.addActionListener(e -> post());
        JButton close = new JButton(new CloseAction());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(send);
        buttons.add(close);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(middle, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setTitle(DataModel.getDefault().getCaption("SYS_SMS"));
        pack();
    }

    private void post() {
        HashMap<String, Object> sms = new HashMap<String, Object>();
        // Sender and unit come from the logged-in session's environment. The receivers text is
        // trimmed but not checked, so an empty list is still posted.
        sms.put("UNIT_ID", Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        sms.put("SNDR_ID", Consumer.getDefaultConsumer().getEnv("USER_ID"));
        sms.put("TO_NUM", receivers.getText().trim());
        sms.put("CONTENT", content.getText());
        worker.setWorker(() -> {
            VariantHolder<String> message = new VariantHolder<String>();
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SmsQueue.class)
                    .post(sms, new VariantHolder<Object>(), message)) {
                // A refusal becomes an exception, so the corrector shows the server's message and
                // the screen stays open.
                throw new Exception(message.value);
            }
            return null;
        });
        // On success the screen closes; on failure the corrector shows the error in a dialog
        // titled like the screen.
        worker.setHook(result -> doDefaultCloseAction());
        worker.setCorrector(error -> JOptionPane.showMessageDialog(this, error.getMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE));
        worker.start();
    }

    /** Opens the screen with the distinct non-empty numbers of column in the rows of dataSet (objectType: what they are). */
    public static void send(DataSet dataSet, String column, String objectType) {
        // The linked set drops repeated numbers but keeps the order in which they first appear:
        // rows "123 ", "456", "123" give "123;456".
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        // A cloned view walks the rows without moving the data set's own cursor.
        DataSetView rows = dataSet.cloneDataSetView();
        for (boolean more = rows.first(); more && rows.inBounds(); more = rows.next()) {
            // Blank entries are skipped, and an empty data set leaves the receivers empty.
            if (rows.getString(column).trim().length() > 0) {
                numbers.add(rows.getString(column).trim());
            }
        }
        SmsGenerateFrame frame = new SmsGenerateFrame();
        frame.setTitle(frame.getTitle() + " - " + DataModel.getDefault().getCaption(objectType));
        frame.receivers.setText(String.join(";", numbers));
        frame.show(Workbench.workArea);
    }
}
