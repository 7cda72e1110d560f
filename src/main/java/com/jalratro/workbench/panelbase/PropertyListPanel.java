/*
 * Turns attribute definition records into a grid of labelled text fields or editable combo boxes,
 * one Property per definition, and moves values between those inputs and value records keyed by
 * ATTR_TYPE. Calls must come in the order build, then load, then verify and store, because the
 * later methods walk only the properties the last build created. While the user types, each
 * input's document limits length and case. Every edit goes through changed(), which sets modified
 * and fires the property change, except while load is filling the inputs.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Edits the free attributes of an object (a customer, an employee, a department): build() lays
 * out one input per attribute definition (records with ATTR_TYPE, ATTR_NAME, DATA_TYPE, DATA_LEN,
 * CHAR_CASE, VAL_REQD and EDT_FML, a ';'-separated list of choices), load() shows the values
 * (records with ATTR_TYPE and ATTR_VAL), store() writes them back. Every edit fires the property
 * change "propertyValue".
 */
public class PropertyListPanel extends JPanel {
    /** How many attributes share a row. */
    public int propertiesPerRow = 1;

    /**
     * Holds one entry per definition in build order; the position of an entry also decides its
     * input's grid cell.
     */
    private final List<Property> properties = new ArrayList<Property>();
    /**
     * Set by any user edit, and cleared by build, load and store.
     */
    private boolean modified;
    /**
     * True only while load sets the inputs, so those programmatic changes neither set modified nor
     * fire events.
     */
    private boolean loading;

    /**
     * Holds the definition fields that one input needs, plus the input itself: either a JTextField
     * or a JComboBox whose editor is that field.
     */
    private static final class Property {
        String type;
        String name;
        String dataType;
        boolean required;
        JComponent input;

        /**
         * For a combo the editor's item is read, so typed text that is not one of the choices
         * counts too. A null item becomes empty, and the result is always trimmed.
         */
        String text() {
            return (input instanceof JComboBox ? String.valueOf(((JComboBox<?>) input).getEditor().getItem() == null ? ""
                    : ((JComboBox<?>) input).getEditor().getItem()) : ((JTextComponent) input).getText()).trim();
        }

        void setText(String text) {
            if (input instanceof JComboBox) {
                ((JComboBox<?>) input).setSelectedItem(text);
            } else {
                ((JTextComponent) input).setText(text);
            }
        }
    }

    public PropertyListPanel() {
        super(new GridBagLayout());
    }

    /** Lays out the inputs for the attribute definitions (replacing earlier ones). */
    public void build(RecordSet definitions) {
        removeAll();
        properties.clear();
        // A null definitions set just leaves the panel empty.
        int n = definitions == null ? 0 : definitions.recordCount();
        for (int i = 0; i < n; i++) {
            Record d = definitions.getRecord(i);
            Property p = new Property();
            p.type = text(d, "ATTR_TYPE");
            p.name = text(d, "ATTR_NAME");
            p.dataType = text(d, "DATA_TYPE");
            // Only "T", in any case, makes the attribute required.
            p.required = "T".equalsIgnoreCase(text(d, "VAL_REQD"));
            String choices = text(d, "EDT_FML");
            // Zero, meaning the field is missing or null, means no length limit.
            final int length = number(d, "DATA_LEN");
            final String charCase = text(d, "CHAR_CASE");
            PlainDocument document = new PlainDocument() {
                public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
                    if (s == null) {
                        return;
                    }
                    // CHAR_CASE starting with U or L forces upper or lower case on every insert,
                    // pasting included; any other value keeps the text as it is.
                    String t = charCase.startsWith("U") ? s.toUpperCase() : charCase.startsWith("L") ? s.toLowerCase() : s;
                    // Cuts the insert to the room left. For example, with DATA_LEN 5 and 3
                    // characters present, an inserted "abcd" becomes "ab"; a full field gets
                    // nothing.
                    if (length > 0 && getLength() + t.length() > length) {
                        t = t.substring(0, Math.max(0, length - getLength()));
                    }
                    super.insertString(offset, t, a);
                }
            };
            // The column count is WIDTH clamped to 8..30: a missing WIDTH gives 8, and 50 gives
            // 30.
            JTextField field = new JTextField(document, null, Math.max(8, Math.min(number(d, "WIDTH"), 30)));
            if (choices.length() > 0) {
                JComboBox<String> combo = new JComboBox<String>(choices.split(";"));
                combo.setEditable(true);
                // Uses the limited field as the combo's editor, so typed values keep the length
                // and case rules.
                combo.setEditor(new javax.swing.plaf.basic.BasicComboBoxEditor() {
                    {
                        editor = field;
                    }
                });
                // Picking a list entry reports a change; typing is reported by the document
                // listener below.
                combo.addActionListener(e -> changed());
                p.input = combo;
            } else {
                p.input = field;
            }
            document.addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    changed();
                }

                public void removeUpdate(DocumentEvent e) {
                    changed();
                }

                // Attribute changes do not alter plain-text content, so they are ignored.
                public void changedUpdate(DocumentEvent e) {
                }
            });
            // Each property takes two grid columns, label then input, and propertiesPerRow values
            // below 1 count as 1. For example, with propertiesPerRow 2 the property at index 3
            // lands in columns 2-3 of row 1. The field only affects build calls made after it is
            // set.
            int col = (properties.size() % Math.max(1, propertiesPerRow)) * 2;
            int row = properties.size() / Math.max(1, propertiesPerRow);
            JLabel label = new JLabel(p.name);
            // Labels after the first column get a 10-pixel gap from the input before them; only
            // inputs stretch horizontally.
            add(label, new GridBagConstraints(col, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(2, col == 0 ? 0 : 10, 2, 5), 0, 0));
            add(p.input, new GridBagConstraints(col + 1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
            properties.add(p);
        }
        // Building is not an edit, so the panel starts unmodified.
        modified = false;
        revalidate();
        repaint();
    }

    /** Shows the values (null or no record for an attribute: empty). */
    public void load(RecordSet values) {
        loading = true;
        try {
            for (Property p : properties) {
                String value = "";
                // A null values set, or no record with this ATTR_TYPE, shows an empty input, which
                // also clears text left from an earlier load.
                int at = values == null ? -1 : values.locate(0, "ATTR_TYPE", p.type, 0);
                if (at >= 0) {
                    value = values.getRecord(at).getField("ATTR_VAL").getString();
                }
                p.setText(value);
            }
        } finally {
            loading = false;
        }
        modified = false;
    }

    /**
     * Writes the values into the records: a value changes the attribute's record (appended when
     * missing), an empty value deletes it.
     */
    public void store(RecordSet values) {
        // Unlike load, this needs a non-null values set. Each pass locates the record afresh, so
        // earlier deletions do not disturb later lookups.
        for (Property p : properties) {
            String text = p.text();
            int at = values.locate(0, "ATTR_TYPE", p.type, 0);
            // An empty value, meaning blank after trimming, removes the attribute's record.
            if (text.length() == 0) {
                if (at >= 0) {
                    values.delete(at);
                }
            } else if (at >= 0) {
                // Only a differing value is written, so records whose value is unchanged are left
                // untouched.
                if (!values.getRecord(at).getField("ATTR_VAL").getString().equals(text)) {
                    values.getRecord(at).getField("ATTR_VAL").setString(text);
                }
            } else {
                // A new value is appended as a record with its type and value, then posted.
                Record r = values.append();
                r.getField("ATTR_TYPE").setString(p.type);
                r.getField("ATTR_VAL").setString(text);
                values.post();
            }
        }
        modified = false;
    }

    /** Checks that required attributes have a value and that numbers and dates are well formed. */
    public void verify() throws Exception {
        // Stops at the first failing property, focuses its input and throws with a localized
        // message naming it. Empty optional values skip the format checks.
        for (Property p : properties) {
            String text = p.text();
            if (text.length() == 0) {
                if (p.required) {
                    p.input.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            p.name));
                }
                continue;
            }
            try {
                // A DATA_TYPE starting with N must parse as a BigDecimal, and one starting with D
                // as a JDBC date in the form yyyy-[m]m-[d]d; other types are not checked.
                // NumberFormatException is an IllegalArgumentException, so both kinds of failure
                // reach the catch.
                if (p.dataType.startsWith("N")) {
                    new BigDecimal(text);
                } else if (p.dataType.startsWith("D")) {
                    java.sql.Date.valueOf(text);
                }
            } catch (IllegalArgumentException e) {
                p.input.requestFocusInWindow();
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_INVALID_VALUE"), p.name,
                        text));
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    /** Lets the user change the values or not. */
    public void setEditable(boolean editable) {
        for (Property p : properties) {
            // A combo is disabled as a whole, while a text field stays enabled and only becomes
            // read-only.
            if (p.input instanceof JComboBox) {
                p.input.setEnabled(editable);
            } else {
                ((JTextComponent) p.input).setEditable(editable);
            }
        }
    }

    private void changed() {
        if (!loading) {
            modified = true;
            firePropertyChange("propertyValue", null, Boolean.TRUE);
        }
    }

    /**
     * A missing field gives an empty string; otherwise its string is returned trimmed.
     */
    private static String text(Record r, String field) {
        return r.getField(field) == null ? "" : r.getField(field).getString().trim();
    }

    /**
     * A missing field or null number gives 0; intValue drops any fraction.
     */
    private static int number(Record r, String field) {
        BigDecimal n = r.getField(field) == null ? null : r.getField(field).getNumber();
        return n == null ? 0 : n.intValue();
    }
}
