/*
 * Builds a VoucherGenerator from an id.vgr properties resource. The file's class property names
 * the implementation, which is created with its no-argument constructor and configured with the
 * loaded properties plus an id entry. Messages come from the package's Res bundle.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class VoucherGeneratorFactory {
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(VoucherGeneratorFactory.class.getPackage()
                    .getName()
                    + ".Res");

    public static VoucherGenerator getDevice(String id) throws Exception {
        try {
            Properties prop = new Properties();
            // A missing resource fails with the configuration-not-found message, which names the
            // id.
            InputStream is = ResourceLocater.loadStream(id + ".vgr");
            if (is == null) {
                throw new Exception(
                        MessageFormat
                                .format(
                                        resourceBundle
                                                .getString("MSG_VOUCHER_GENERATOR_CONFIGURATION_NOT_FOUND"),
                                        id));
            }
            // A load failure is only printed, so the generator is still built from whatever
            // properties were read.
            try {
                prop.load(is);
            } catch (Throwable t) {
                System.out.println(t.getMessage());
            } finally {
                try {
                    is.close();
                } catch (Throwable t) {
                    // Nothing
                }
            }
            // id is set after loading, so it overrides any id key in the file.
            prop.put("id", id);
            VoucherGenerator vg = (VoucherGenerator) Class.forName(
                    prop.getProperty("class")).newInstance();
            vg.loadProperties(prop);
            return vg;
        } catch (Throwable t) {
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new Exception(t.getMessage());
            }
        }
    }
}
