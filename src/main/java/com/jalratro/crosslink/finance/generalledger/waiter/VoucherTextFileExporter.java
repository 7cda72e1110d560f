package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;

import java.math.BigDecimal;

public class VoucherTextFileExporter extends VoucherAbstractExporter {
    public byte[] export(RecordSet[] sets) throws Exception {
        RecordSet voucherSet = sets[0];
        RecordSet detailASet = sets[1];
        RecordSet detailBSet = sets[2];
        Index detailAIndex         = new Index(new String[] { "UNIT_ID", "VCH_NUM" });

        detailAIndex.build(detailASet);

        Index detailBIndex         = new Index(new String[] { "UNIT_ID", "VCH_NUM" });

        detailBIndex.build(detailBSet);

        StringBuffer stringBuffer              = new StringBuffer();
        String       newline               = System.getProperty("line.separator");

        stringBuffer.setLength(0);

        for (int i = 0; i < voucherSet.getFormat().fieldCount(); i++) {
            if (i > 0) {
                stringBuffer.append('\u0009');
            }

            stringBuffer.append(voucherSet.getFormat().getFields().get(i).getName());
        }

        String voucherHeader = stringBuffer.toString();

        stringBuffer.setLength(0);

        for (int i = 0; i < detailASet.getFormat().fieldCount(); i++) {
            if (i > 0) {
                stringBuffer.append('\u0009');
            }

            stringBuffer.append(detailASet.getFormat().getFields().get(i).getName());
        }

        String subHeaderA = stringBuffer.toString();

        stringBuffer.setLength(0);

        for (int i = 0; i < detailBSet.getFormat().fieldCount(); i++) {
            if (i > 0) {
                stringBuffer.append('\u0009');
            }

            stringBuffer.append(detailBSet.getFormat().getFields().get(i).getName());
        }

        String subHeaderB = stringBuffer.toString();

        stringBuffer.setLength(0);

        for (int i = 0; i < voucherSet.recordCount(); i++) {
            Record       voucherRecord = voucherSet.getRecord(i);
            BigDecimal unitId      = voucherRecord.getField("UNIT_ID").getNumber();
            String       voucherNum    = voucherRecord.getField("VCH_NUM").getString();
            Record[]     detailARecords = detailAIndex.list(new Object[] { unitId, voucherNum });
            Record[]     detailBRecords = detailBIndex.list(new Object[] { unitId, voucherNum });

            // Each voucher starts on a new page
            if (i > 0) {
                stringBuffer.append('\f');
            }

            stringBuffer.append(voucherHeader);
            stringBuffer.append(newline);

            for (int j = 0; j < voucherRecord.getFormat().fieldCount(); j++) {
                if (j > 0) {
                    stringBuffer.append('\u0009');
                }

                if (!voucherRecord.getField(j).isNull()) {
                    stringBuffer.append(voucherRecord.getField(j).getAsObject().toString());
                }
            }

            stringBuffer.append(newline);
            stringBuffer.append(newline);
            stringBuffer.append(subHeaderA);
            stringBuffer.append(newline);

            if (detailARecords != null) {
                for (int j = 0; j < detailARecords.length; j++) {
                    for (int k = 0; k < detailASet.getFormat().fieldCount(); k++) {
                        if (k > 0) {
                            stringBuffer.append('\u0009');
                        }

                        if (!detailARecords[j].getField(k).isNull()) {
                            stringBuffer.append(detailARecords[j].getField(k).getAsObject().toString());
                        }
                    }

                    stringBuffer.append(newline);
                }
            }

            stringBuffer.append(newline);
            stringBuffer.append(subHeaderB);
            stringBuffer.append(newline);

            if (detailBRecords != null) {
                for (int j = 0; j < detailBRecords.length; j++) {
                    for (int k = 0; k < detailBSet.getFormat().fieldCount(); k++) {
                        if (k > 0) {
                            stringBuffer.append('\u0009');
                        }

                        if (!detailBRecords[j].getField(k).isNull()) {
                            stringBuffer.append(detailBRecords[j].getField(k).getAsObject().toString());
                        }
                    }

                    stringBuffer.append(newline);
                }
            }
        }

        return stringBuffer.toString().getBytes();
    }
} // class VoucherTextFileExporter
