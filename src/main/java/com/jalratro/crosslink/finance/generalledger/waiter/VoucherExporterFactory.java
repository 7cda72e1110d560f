/*
 * Builds a VoucherExporter from a resource named after its id plus ".vxp". The file names the
 * implementation class under "class" and receives an added "id" entry, and the whole property set
 * is passed to the new instance through loadProperties.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class VoucherExporterFactory 
{
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(VoucherExporterFactory.class
    .getPackage().getName() + ".Res");

  public static VoucherExporter getDevice(String exporterId)
    throws Exception
  {
    try {
      Properties properties = new Properties();
      InputStream stream = ResourceLocater.loadStream(exporterId + ".vxp");

      // A missing resource throws an exception whose text comes from the package's Res bundle.
      if (stream == null) {
        throw new Exception(MessageFormat.format(
          resourceBundle.getString("MSG_VOUCHER_EXPORTER_CONFIGURATION_NOT_FOUND"), new Object[] { exporterId }));
      }

      try
      {
        properties.load(stream);
      } catch (Throwable loadError) {
        // A load failure is only printed, and creation continues with whatever properties were
        // read.
        System.out.println(loadError.getMessage());
      }

      try
      {
        stream.close();
      } catch (Throwable closeError) {
      }
      // "id" is put after loading, so it replaces any id given in the file.
      properties.put("id", exporterId);

      VoucherExporter exporter = (VoucherExporter)Class.forName(properties.getProperty("class"))
        .newInstance();

      exporter.loadProperties(properties);

      return exporter;
    } catch (Throwable e) {
      // Exceptions are rethrown unchanged; other Throwables become a plain Exception carrying only
      // their message.
      if ((e instanceof Exception))
        throw ((Exception)e);
      throw new Exception(e.getMessage());
    }
  }
}
