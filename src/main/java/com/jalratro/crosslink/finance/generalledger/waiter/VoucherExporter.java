/*
 * Contract for a pluggable voucher exporter: the factory creates it by class name and passes its
 * properties, and export turns the header, line and item record sets into the output bytes.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.dataformat.RecordSet;

import java.util.Properties;

public abstract interface VoucherExporter
{
  public abstract void loadProperties(Properties properties);

  public abstract String getId();

  public abstract String getName();

  public abstract String getFileHost();

  public abstract boolean isAutoPath();

  public abstract String getPath();

  public abstract byte[] export(RecordSet[] recordSets)
    throws Exception;
}
