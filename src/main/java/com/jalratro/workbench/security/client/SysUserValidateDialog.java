/*
 * Prompts for a code and a password, checks them through SysUser.login on the server, and packs
 * the approver into a SYS_USER record built on the spot. After each failed login the server's
 * message is shown and the prompt comes back. The method therefore returns only on success, or
 * with null when the user cancels or closes the prompt.
 */
package com.jalratro.workbench.security.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.security.intf.SysUser;

import java.awt.Component;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks another user (an approver) for code and password and checks them. Returns the approver as a
 * record USER_ID, USER_CODE, USER_NAME, USER_NUM, OWNER_ID (the logged-in owner) and USER_PSWD (as
 * typed, for the server to check again), or null when cancelled.
 */
public final class SysUserValidateDialog {
    private SysUserValidateDialog() {
    }

    public static Record validate(Component parent) {
        JTextField code = new JTextField(16);
        JPasswordField password = new JPasswordField(16);
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel(DataModel.getDefault().getLabel("USER_CODE")));
        panel.add(code);
        panel.add(new JLabel(DataModel.getDefault().getLabel("USER_PSWD")));
        panel.add(password);
        String title = DataModel.getDefault().getCaption("APPROVER");
        // The same panel is reused on each turn, so the typed values stay in the fields after a
        // failed try. Any answer other than OK ends the loop, including closing the window.
        while (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION) {
            VariantHolder<Object> context = new VariantHolder<Object>();
            VariantHolder<String> message = new VariantHolder<String>();
            // The password is copied into a String because both login and the returned record take
            // one.
            String typed = new String(password.getPassword());
            // The code is trimmed before login; the password is sent exactly as typed.
            if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUser.class)
                    .login(code.getText().trim(), typed, context, message)) {
                HashMap<?, ?> user = (HashMap<?, ?>) context.value;
                RecordFormat format = new RecordFormat("SYS_USER");
                // The format is built anew for each success. USER_ID and OWNER_ID are NUMBER
                // fields and the other four are STRING fields.
                for (String name : new String[] {"USER_ID", "OWNER_ID"}) {
                    format.appendField(new RecordFieldFormat(name, name, RecordFieldFormat.NUMBER, 20, 0));
                }
                for (String name : new String[] {"USER_CODE", "USER_NAME", "USER_NUM", "USER_PSWD"}) {
                    format.appendField(new RecordFieldFormat(name, name, RecordFieldFormat.STRING, 100, 0));
                }
                Record record = new Record(format);
                record.getField("USER_ID").setNumber((BigDecimal) user.get("USER_ID"));
                // OWNER_ID comes from the client's environment, not from the login result. The
                // approver is therefore reported under the logged-in owner even though context
                // also holds an OWNER_ID.
                record.getField("OWNER_ID").setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                record.getField("USER_CODE").setString((String) user.get("USER_CODE"));
                record.getField("USER_NAME").setString((String) user.get("USER_NAME"));
                // The login map names this entry USER_NUMBER; it goes into the USER_NUM field.
                record.getField("USER_NUM").setString((String) user.get("USER_NUMBER"));
                record.getField("USER_PSWD").setString(typed);
                return record;
            }
            // A failed login shows the server's message, then loops back to the same prompt.
            JOptionPane.showMessageDialog(parent, message.value, title, JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
}
