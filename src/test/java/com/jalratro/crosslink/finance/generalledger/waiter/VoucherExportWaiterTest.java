/*
 * Calls VoucherExportHome.export in SA sessions on owner 1 and checks the files it leaves in the
 * working directory. The first test seeds an account, a voucher and one voucher line dated inside
 * the range, exports with TEXT_FILE and reads the one file whose name starts with the HQ and
 * date-range prefix. The second writes an exporter config T992124.vxp naming
 * VoucherTextFileExporter, then exports once to a bare file name and once to a path in the temp
 * folder. Both sessions set rollback before returning, so the seed rows go, while each test
 * deletes its files itself.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherExportHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Voucher export with the shipped exporter TEXT_FILE (VOUCHER_EXPORTERS): a voucher of the range is
 * written as tab separated text to the server's working folder and logged as exported; with an
 * exporter whose path the user types, a name is written in that folder and a path outside it is
 * refused. Rolled back.
 */
public class VoucherExportWaiterTest {

    @Test
    public void voucherIsWrittenAsText() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", BigDecimal.ONE), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO ACCOUNT (AC_ID, AC_NUM, AC_NAME, IS_DTL, BAL_DIR, AC_LVL, DELETED) VALUES "
                    + "(992123, 'T992123', 'Cash', 'T', 'D', 1, 'F')",
                    "INSERT INTO VCH (UNIT_ID, VCH_NUM, DOC_DATE, FSCL_DATE, VCH_KIND, EFFECTIVE, PROGRESS, CANCELLED) "
                    + "VALUES (1, 'T992123', '2097-04-02', '2097-04-02', 'TF', 'T', 'PS', 'F')",
                    "INSERT INTO VCH_DTL (UNIT_ID, VCH_NUM, LINE_NUM, AC_ID, DB_VAL, CR_VAL, REMARKS) "
                    + "VALUES (1, 'T992123', 1, 992123, 70, 0, 'T992123 line')");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            HashMap<String, Object> params = new HashMap<String, Object>();
            // April 1 to April 30, 2097 brackets the voucher's dates of April 2; the expected file
            // name prefix carries them as 20970401 and 20970430.
            params.put("FROM_DATE", f.parse("2097-04-01"));
            params.put("TO_DATE", f.parse("2097-04-30"));
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((VoucherExportHome) WaiterFactory.getWaiter(VoucherExportHome.class)).export(BigDecimal.ONE,
                    "TEXT_FILE", params, new VariantHolder<String>(), new VariantHolder<Object>(), m));
            // Only the prefix is matched, since the rest of the name is not fixed; exactly one
            // match is expected.
            File[] files = new File(".").listFiles((d, n) -> n.startsWith("VCH_HQ_20970401_20970430_"));
            assertEquals(1, files.length);
            String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            // The file is deleted as soon as it is read, before the assertions, so a failing
            // assertion does not leave it in the working directory.
            files[0].delete();
            // The header line must hold 1, HQ and Headquarters followed by the seeded voucher
            // number, both dates and kind TF, tab separated.
            assertTrue(text, text.contains("1\tHQ\tHeadquarters\tT992123\t2097-04-02\t2097-04-02\tTF"));
            // The line record must hold the account id, number and name, then DB_VAL 70 and CR_VAL
            // 0 written with four decimals, then the remarks.
            assertTrue(text, text.contains("2097-04-02\t1\tT992123\t1\t992123\tT992123\tCash\t70.0000\t0.0000\tT992123 line"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void typedPathStaysInTheWorkingFolder() throws Exception {
        // The config file name matches the exporter name T992124 passed to export below; the file
        // is written in the working directory.
        File config = new File("T992124.vxp");
        Files.write(config.toPath(), ("class=" + VoucherTextFileExporter.class.getName()
                + "\ndevice_name=Typed\nfile_host=A\nauto_path=F\n").getBytes(StandardCharsets.ISO_8859_1));
        File inside = new File("VCH_T992124.txt");
        // An absolute path under the JVM's temp folder serves as the outside target.
        File outside = new File(System.getProperty("java.io.tmpdir"), "VCH_T992124.txt");
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", BigDecimal.ONE), TxMode.COMMIT, () -> {
                VoucherExportHome export = WaiterFactory.getWaiter(VoucherExportHome.class);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("FROM_DATE", f.parse("2097-05-01"));
                params.put("TO_DATE", f.parse("2097-05-31"));
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, export.export(BigDecimal.ONE, "T992124", params, new VariantHolder<String>(inside.getName()),
                        new VariantHolder<Object>(), m));
                assertTrue(inside.isFile());
                // Same session and dates, with the outside path as the typed name: export must
                // return false and no file may appear there.
                assertFalse(export.export(BigDecimal.ONE, "T992124", params, new VariantHolder<String>(outside.getPath()),
                        new VariantHolder<Object>(), m));
                assertFalse(outside.exists());
                TxUnit.setRollback();
                return null;
            });
        } finally {
            // Rollback covers only database rows, so the config and both possible output files are
            // deleted here.
            config.delete();
            inside.delete();
            outside.delete();
        }
    }
}
