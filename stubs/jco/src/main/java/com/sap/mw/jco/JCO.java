/*
 * Stands in for SAP Java Connector 2 (com.sap.mw.jco.JCO), the RFC client library of the SAP
 * system that the taldevo integration sends to; no registry serves it. Only the members
 * the code calls. The SAP system itself is the repository of the five RFC functions the code
 * calls: an unknown function name is refused. execute checks that the client is connected, keeps
 * the call (function name and parameters) in getCalls() and, when -Djco.calls=FILE is set, appends
 * it to that file as one line; then it fills the export parameters the callers read as a plain
 * successful answer (ZDRP_TO_SAP_JMYH refuses a return without number or items in EV_MSG).
 */
package com.sap.mw.jco;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class JCO {
    private static final List<String> FUNCTIONS = Arrays.asList("ZDRP_TO_SAP_JMYH", "ZFX_SD_SALEFLOW_DEAL",
            "ZFX_CZCARD_READ", "ZFX_SD_TASK", "ZAFS_F_DRP2ECC_BSC");
    private static final List<Function> CALLS = new CopyOnWriteArrayList<Function>();
    private static final AtomicLong DOC_NUMBERS = new AtomicLong(4900000000L);

    private JCO() {
    }

    /** The functions executed so far in this JVM, oldest first. */
    public static List<Function> getCalls() {
        return CALLS;
    }

    /**
     * Unlike JCo, which logs on with the password and language, this stub drops both, so connect
     * succeeds with any password.
     */
    public static Client createClient(String client, String user, String password, String language, String host,
            String systemNumber) {
        return new Client(client, user, host, systemNumber);
    }

    public static class Client {
        private final String client, user, host, systemNumber;
        private boolean connected;

        Client(String client, String user, String host, String systemNumber) {
            this.client = client;
            this.user = user;
            this.host = host;
            this.systemNumber = systemNumber;
        }

        public void connect() {
            if (empty(client) || empty(user) || empty(host) || empty(systemNumber)) {
                throw new IllegalStateException("SAP logon needs client, user, host and system number");
            }
            connected = true;
        }

        /**
         * No RFC call reaches SAP; the function is only recorded and given the canned export
         * values from answer.
         */
        public void execute(Function function) {
            if (!connected) {
                throw new IllegalStateException("Not connected to SAP " + host);
            }
            CALLS.add(function);
            String file = System.getProperty("jco.calls");
            if (file != null && file.length() > 0) {
                try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                    out.println(host + " " + client + " " + function);
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            function.answer();
        }

        public void disconnect() {
            connected = false;
        }
    }

    public static class Repository {
        /**
         * Ignores both arguments; a JCo repository reads function metadata from SAP through the
         * client, whereas here the fixed FUNCTIONS list decides.
         */
        public Repository(String name, Client client) {
        }

        public FunctionTemplate getFunctionTemplate(String name) {
            if (!FUNCTIONS.contains(name)) {
                throw new IllegalArgumentException("RFC function " + name + " does not exist in SAP");
            }
            return new FunctionTemplate(name);
        }
    }

    public static class FunctionTemplate {
        private final String name;

        FunctionTemplate(String name) {
            this.name = name;
        }

        public Function getFunction() {
            return new Function(name);
        }
    }

    public static class Function {
        private final String name;
        private final ParameterList imports = new ParameterList(), exports = new ParameterList(),
                tables = new ParameterList();

        Function(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public ParameterList getImportParameterList() {
            return imports;
        }

        public ParameterList getExportParameterList() {
            return exports;
        }

        public ParameterList getTableParameterList() {
            return tables;
        }

        void answer() {
            if (name.equals("ZDRP_TO_SAP_JMYH")) {
                Structure header = imports.getStructure("CS_JMYH_HEADER");
                exports.setValue(empty(header.getString("YHNO")) ? "E: no return number (YHNO)"
                        : tables.getTable("IT_JMYH_ITEM").getNumRows() == 0 ? "E: no items (IT_JMYH_ITEM)" : "", "EV_MSG");
            } else if (name.equals("ZFX_CZCARD_READ")) {
                exports.setValue(BigDecimal.ZERO, "KBETR");
                exports.setValue("", "MSG");
            } else if (name.equals("ZAFS_F_DRP2ECC_BSC")) {
                exports.getStructure("ES_OUTPUT").setValue("", "ERR_FLG");
                exports.getStructure("ES_OUTPUT").setValue(String.valueOf(DOC_NUMBERS.incrementAndGet()), "MBLNR");
            } else {
                Table result = tables.getTable("RETURN");
                result.appendRow();
                result.setValue(0, "ZNO");
                result.setValue("S", "ZTYPE");
                result.setValue("", "TEXT");
            }
        }

        @Override
        public String toString() {
            return name + " import=" + imports + " export=" + exports + " tables=" + tables;
        }
    }

    public static class Field {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Values by field name; a structure or table field holds a Structure or Table. */
    public static class Record {
        Map<String, Object> values = new LinkedHashMap<String, Object>();

        public void setValue(Object value, String name) {
            values.put(name, value);
        }

        public void setValue(int value, String name) {
            setValue(Integer.valueOf(value), name);
        }

        public String getString(String name) {
            Object value = values.get(name);
            return value == null ? null : value.toString();
        }

        public int getInt(String name) {
            Object value = values.get(name);
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }

        public BigDecimal getBigDecimal(String name) {
            Object value = values.get(name);
            return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        }

        /**
         * Any name yields a new empty structure on first use, where JCo knows a record's fields
         * from metadata and rejects a name it does not have.
         */
        public Structure getStructure(String name) {
            Object value = values.get(name);
            if (value == null) {
                values.put(name, value = new Structure());
            }
            return (Structure) value;
        }

        public Table getTable(String name) {
            Object value = values.get(name);
            if (value == null) {
                values.put(name, value = new Table());
            }
            return (Table) value;
        }

        public int getFieldCount() {
            return values.size();
        }

        /**
         * Only the name is carried; a JCo field also gives access to its value and type.
         */
        public Field getField(int index) {
            return new Field(new ArrayList<String>(values.keySet()).get(index));
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    public static class ParameterList extends Record {
    }

    public static class Structure extends Record {
    }

    /** Rows of values; setValue and the getters work on the current row. */
    public static class Table extends Record {
        private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        public void appendRow() {
            rows.add(values = new LinkedHashMap<String, Object>());
        }

        @Override
        public void setValue(Object value, String name) {
            if (rows.isEmpty()) {
                throw new IllegalStateException("The table has no row: appendRow first");
            }
            super.setValue(value, name);
        }

        public int getNumRows() {
            return rows.size();
        }

        public void setRow(int row) {
            values = rows.get(row);
        }

        public void firstRow() {
            setRow(0);
        }

        @Override
        public String toString() {
            return rows.toString();
        }
    }

    static boolean empty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
