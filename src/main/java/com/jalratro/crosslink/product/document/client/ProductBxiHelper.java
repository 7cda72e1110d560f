/*
 * Looks up a product's body record and, when the caller asks for it, a second descriptor set from
 * the remote ProductBxi service. Results are kept in static caches that BufferPool can drop
 * through clear(). getEr is the core: it turns the spec into a signature and picks the default
 * cache (null proc) or a per-proc/keyedArg cache. It calls the remote getEr only on a miss and
 * hands the caller clones. The getByCodeEr variant with a parent component first tries getEr with
 * the product number as the spec; if that fails, it lists candidates by a configured input field,
 * lets the user pick one through ProductBxiSimpleSelectDialog, and fetches by the picked record's
 * four spec fields.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.crosslink.product.document.intf.ProductBxi;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ProductBxiHelper {
    /**
     * Cache for calls with a null proc: spec signature -> {(Record)body, (RecordSet)descs},
     * created on first use and dropped by clear().
     */
    private static HashMap<String, Object[]> defaultCache = null;
    // Key: proc + '\n' + serialized keyedArg.
    // Value: spec signature -> {(Record)body, (RecordSet)descs}
    private static HashMap<String, HashMap<String, Object[]>> keyedCache = null;

    /**
     * Format of the first body fetched since the last clear(); each later fetched body is rebuilt
     * on it, so cached bodies share one RecordFormat instance.
     */
    private static RecordFormat recordFormat = null;

    static {
        // Registers clear() by name so BufferPool can reset all cached state, including the lazily
        // read system parameter.
        BufferPool.register(ProductBxiHelper.class, "clear");
    }

    /**
     * The next getEr call recreates whichever cache it needs and adopts the next fetched body's
     * format.
     */
    public synchronized static void clear() {
        defaultCache = null;
        keyedCache = null;
        recordFormat = null;

        selectableInputField = null;
    }

    /**
     * Fetches by a product code string through the default cache; descs and error follow getEr's
     * rules.
     */
    public static boolean getByCode(String body, VariantHolder<Object> descs,
        VariantHolder<String> error) {
        return getByCodeEr(null, null, body, descs, error);
    }

    public static boolean getByCodeEr(String proc, Object keyedArg,
        String body, VariantHolder<Object> descs, VariantHolder<String> error) {
        // proc and keyedArg are passed on, so a non-null proc reads and fills its keyed cache.
        return ProductBxiHelper.getEr(proc, keyedArg, body, descs, error);
    }

    /**
     * Same as getEr with a null proc, so results go through the default cache.
     */
    @SuppressWarnings("unchecked")
    public static boolean get(Object spec, VariantHolder<Object> descs,
        VariantHolder<String> error) {
        return ProductBxiHelper.getEr(null, null, spec, descs, error);
    }

    /**
     * Returns true and fills the caller's descs on success. On any exception, such as a remote
     * failure, a null spec or a descs.value that is not a RecordSet[], it stores the message in
     * error.value and returns false. Slot 0 of descs.value receives a copy of the body; slot 1, if
     * present and non-null, receives a copy of the descriptor set.
     */
    @SuppressWarnings("unchecked")
    public static boolean getEr(String proc, Object keyedArg, Object spec,
        VariantHolder<Object> descs, VariantHolder<String> error) {
        // build the spec signature used as cache key
        try {
            // Array specs become one line per element, with BigDecimal elements marked by '#', so
            // {"A", new BigDecimal(5)} gives "A\n#5\n" and does not collide with {"A", "5"}; any
            // other spec must be a String and is used as is.
            String specSig = "";
            if (spec.getClass().isArray()) {
                for (Object o : (Object[]) spec) {
                    specSig = specSig + (o instanceof BigDecimal ? "#" : "") + o
                        + "\n";
                }
            }
            else {
                specSig = (String) spec;
            }
            // Slot 0 present: the caller wants the body copied out.
            boolean descFlag = descs != null && descs.value != null
                && ((RecordSet[]) descs.value)[0] != null;
            // Slot 1 present and non-null: the caller also wants the descriptor set, which changes
            // both the cache-hit test and the remote request.
            boolean satNumFlag = descs != null && descs.value != null
                && ((RecordSet[]) descs.value).length > 1
                && ((RecordSet[]) descs.value)[1] != null;

            Object[] result = null;
            boolean done = false;
            HashMap<String, Object[]> cache = null;
            if (proc == null) {
                if (defaultCache == null) {
                    defaultCache = new HashMap<String, Object[]>();
                }
                cache = defaultCache;
            }
            else {
                // Per-proc key: proc, a newline, then a String keyedArg as is or each HashMap
                // entry as a key line and a value line, e.g. proc "P" with {K=V} gives
                // "P\nK\nV\n".
                String sig = proc + "\n";
                if (keyedArg != null) {
                    if (keyedArg instanceof String) {
                        sig += keyedArg;
                    }
                    else if (keyedArg instanceof HashMap) {
                        for (Map.Entry<Object, Object> e : ((HashMap<Object, Object>) keyedArg)
                            .entrySet()) {
                            sig += e.getKey() + "\n";
                            sig += e.getValue() + "\n";
                        }
                    }
                    else {
                        // Any other keyedArg type leaves cache null, so the call neither reads nor
                        // fills a cache.
                        sig = null;
                    }
                }
                if (sig != null) {
                    if (keyedCache == null) {
                        keyedCache = new HashMap<String, HashMap<String, Object[]>>();
                    }
                    else if (keyedCache.size() > 10) { // avoid soft memory leaks
                        keyedCache.clear();
                    }

                    cache = keyedCache.get(sig);
                    if (cache == null) {
                        cache = new HashMap<String, Object[]>();
                        keyedCache.put(sig, cache);
                    }
                }
            }

            Record _body = null;
            RecordSet _descs = null;

            if (cache != null) {
                result = cache.get(specSig);
                if (result != null) {
                    _body = (Record) result[0];
                    _descs = (RecordSet) result[1];

                    done = true;
                    // An entry cached by a call that did not ask for slot 1 holds null descs, so a
                    // later call that does ask refetches and overwrites the entry.
                    if (satNumFlag && _descs == null) { // descs not cached
                        done = false;
                    }
                }
            }

            if (!done) {
                ProductBxi remote = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(ProductBxi.class);

                VariantHolder<Object> _remoteDescs = new VariantHolder<Object>();
                // Slot 1 is requested only when the caller wants it, which is why cache entries
                // may hold null descs.
                _remoteDescs.value = new RecordSet[] {
                    new TransientRecordSet(),
                    satNumFlag ? new TransientRecordSet() : null };
                if (remote.getEr(proc, keyedArg, spec, _remoteDescs, error)) {
                    _body = ((RecordSet[]) _remoteDescs.value)[0]
                        .getRecord(0);
                    if (satNumFlag) {
                        _descs = ((RecordSet[]) _remoteDescs.value)[1];
                    }
                }
                else {
                    // The remote call's own message is rethrown so the catch below leaves it in
                    // error.value.
                    throw new Exception(error.value);
                }

                if (recordFormat == null) {
                    recordFormat = _body.getFormat();
                }
                else {
                    Record tmpBody = new Record(recordFormat);
                    tmpBody.setBytes(_body.getBytes());
                    _body = tmpBody;
                }

                if (cache != null) {
                    // More than 2000 entries empties this cache before the new entry is added.
                    if (cache.size() > 2000) { // avoid soft memory leaks
                        cache.clear();
                    }
                    cache.put(specSig, new Object[] { _body, _descs });
                }
            }

            // The caller's set is cleared to the body's format and given a clone, so the cached
            // Record itself is not handed out.
            if (descFlag) {
                RecordSet body = ((RecordSet[]) descs.value)[0];
                body.clear(_body.getFormat());
                body.append((Record) _body.clone());
            }

            // The descriptor set is cloned for the same reason.
            if (satNumFlag) {
                ((RecordSet[]) descs.value)[1] = (RecordSet) _descs.clone();
            }
        }
        catch (Exception e) {
            error.value = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Uses the default cache (null proc and keyedArg).
     */
    public static boolean getByCode(String prodNum, boolean getList,
        Component parent, VariantHolder<Object> descs,
        VariantHolder<String> error) {
        return getByCodeEr(null, null, prodNum, getList, parent, descs, error);
    }

    /**
     * System parameter PRODUCT_BXI_SELECTABLE_INPUT_FIELD, read on the first fallback lookup and
     * reset by clear(); its form is field, field:len or field:min-max.
     */
    private static String selectableInputField; // lazy init

    /**
     * 
     * @param proc the name of the proc. It could be null representing a
     *            default feature.
     * @param keyedArg a key for caching. It could be null or of any type.
     */
    public static boolean getByCodeEr(String proc, Object keyedArg,
        String prodNum, boolean getList, Component parent,
        VariantHolder<Object> descs, VariantHolder<String> error) {
        // Returns true when getEr finds prodNum as a spec, or when a listed record is found or
        // picked. Returns false when getList is false or the parameter is empty, with error.value
        // still holding getEr's message, or on any exception.
        try {
            // get the query result from the cache or the remote service
            if (ProductBxiHelper.getEr(proc, keyedArg, prodNum, descs, error)) {
                return true;
            }

            // obtain data if above failed

            // lazy init
            if (selectableInputField == null) {
                selectableInputField = SysParameterHelper
                    .getValue("PRODUCT_BXI_SELECTABLE_INPUT_FIELD");
            }

            Record body = null;

            if (!getList || selectableInputField.length() <= 0) {
                return false;
            }

            boolean descFlag = descs != null && descs.value != null
                && ((RecordSet[]) descs.value)[0] != null;
            boolean satNumFlag = descs != null && descs.value != null
                && ((RecordSet[]) descs.value).length > 1
                && ((RecordSet[]) descs.value)[1] != null;

            ProductBxi remote = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(ProductBxi.class);

            VariantHolder<Object> _remoteDescs = new VariantHolder<Object>();

            // E.g. "CODE:8-12" gives codeField CODE, minLen 8 and maxLen 12; "CODE:10" gives 10
            // for both; "CODE" leaves 0 and Integer.MAX_VALUE. A non-numeric length throws
            // NumberFormatException, which the catch turns into a false result.
            String fields[] = selectableInputField.split(":");
            String codeField = fields[0];
            int minLen = 0;
            int maxLen = Integer.MAX_VALUE;
            if (fields.length > 1) {
                String values[] = fields[1].split("-");
                minLen = Integer.parseInt(values[0]);
                if (values.length == 1) {
                    maxLen = minLen = Integer.parseInt(values[0]);
                }
                else { // 2
                    minLen = Integer.parseInt(values[0]);
                    maxLen = Integer.parseInt(values[1]);
                }
            }

            // A product number outside the length range skips the list call, leaving body null, so
            // the method fails with getEr's earlier message.
            if (codeField.length() > 0 && prodNum.length() >= minLen
                && prodNum.length() <= maxLen) {
                // Builds a single-leaf filter on codeField with prodNum as its value and sends it
                // under the "filter" key.
                ConditionLeafNode filter = new ConditionLeafNode(codeField,
                    22, "LL");
                filter.setString(prodNum);
                ConditionTree tree = new ConditionTree(filter);
                HashMap input = new HashMap<Object, Object>();
                input.put("filter", tree);

                _remoteDescs.value = new TransientRecordSet();
                if (remote.listEr(proc, keyedArg, input, _remoteDescs, error)) {
                    RecordSet specs = (RecordSet) _remoteDescs.value;
                    if (specs.recordCount() > 0) {
                        // The focus owner is captured before a dialog can open, so focus can be
                        // given back afterwards.
                        Component c = KeyboardFocusManager
                            .getCurrentKeyboardFocusManager().getFocusOwner();
                        if (specs.recordCount() == 1) {
                            body = specs.getRecord(0);
                        }
                        else {
                            // Several matches open a modal single-selection dialog; a cancel
                            // returns null and leaves body null.
                            int[] indexes = ProductBxiSimpleSelectDialog.select(
                                parent, specs, false);
                            if (indexes != null && indexes.length > 0) {
                                body = specs.getRecord(indexes[0]);
                            }
                        }
                        if (c != null) { // restore last focused component
                            // When an editor inside a table had focus, focus goes back to the
                            // enclosing JTable instead.
                            if (c instanceof TableCellEditor) {
                                do {
                                    c = c.getParent();
                                } while (c != null
                                    && !(c instanceof JTable));
                            }
                            if (c != null) {
                                c.requestFocusInWindow();
                            }
                        }
                    }
                }
                else {
                    throw new Exception(error.value);
                }
            }

            if (body == null) { // nothing found
                throw new Exception(error.value);
            }

            // This spec goes straight to the remote service; neither the caches nor recordFormat
            // are used on this path.
            Object[] spec = new Object[] {
                body.getField("PROD_CLS_CODE").getString(),
                body.getField("COLOR_CODE").getString(),
                body.getField("EDITION").getString(),
                body.getField("SAT_NUM").getString() };

            if (descFlag) {
                RecordSet _body = ((RecordSet[]) descs.value)[0];
                // Uses the format of the listed record itself.
                _body.clear(body.getFormat());
                _body.append((Record) body.clone());
            }

            // A second remote call fetches only slot 1; if it fails, slot 1 keeps the caller's set
            // and the method still returns true.
            if (satNumFlag) {
                _remoteDescs.value = new RecordSet[] { null,
                    new TransientRecordSet() };
                if (remote.getEr(proc, keyedArg, spec, _remoteDescs, error)) {
                    ((RecordSet[]) descs.value)[1] = ((RecordSet[]) _remoteDescs.value)[1];
                }
            }
        }
        catch (Exception e) {
            error.value = e.getMessage();
            return false;
        }
        return true;
    }

    public static String getDescription(Object[] spec) {
        ProductBxi remote = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(ProductBxi.class);
        try {
            // A RemoteException's message is returned as the description text.
            return remote.getDescription(spec);
        }
        catch (RemoteException re) {
            return re.getMessage();
        }
    }

    /**
     * Same as selectEr with null proc and keyedArg.
     */
    public static RecordSet select(Component parent, ConditionTree filter,
        boolean reloadFlag, boolean orderByClassCode) {
        return ProductBxiHelper.selectEr(
            parent, null, null, filter, reloadFlag, orderByClassCode);
    }

    public static RecordSet selectEr(Component parent, String proc,
        Object keyedArg, ConditionTree filter, boolean reloadFlag,
        boolean orderByClassCode) {
        return ProductBxiSelectDialog.selectEr(
            parent, proc, keyedArg, filter, reloadFlag, orderByClassCode);
    }

}
