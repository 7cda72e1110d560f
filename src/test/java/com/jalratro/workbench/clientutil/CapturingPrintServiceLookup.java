/*
 * Registers one print service as the JVM's default and keeps every report printed on it in memory,
 * so a test can inspect what was printed. The lookup hands out a single proxy `PrintService` for
 * every query. Each `createPrintJob` on it builds a new proxy `DocPrintJob`. That job's `print`
 * pulls the `JasperPrint` out of the document's first page by reflection and appends it to the
 * shared static `printed` list. Tests clear `printed` before triggering a print and read it
 * afterwards.
 */
package com.jalratro.workbench.clientutil;

import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Test printer: the default print service of the test JVM (registered in META-INF/services). It
 * keeps the report of every page printed on it instead of sending it anywhere.
 */
public class CapturingPrintServiceLookup extends PrintServiceLookup {
  /**
   * Static and shared by every job, and never cleared here: a test must clear it before printing
   * and read it only after the print call has returned.
   */
  static final List<JasperPrint> printed = new ArrayList<JasperPrint>();

  /**
   * Created once, so `getPrintServices` and `getDefaultPrintService` always hand out the same
   * instance.
   */
  private static final PrintService service = (PrintService) Proxy.newProxyInstance(
      CapturingPrintServiceLookup.class.getClassLoader(), new Class<?>[] { PrintService.class },
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "getName": case "toString": return "test printer";
          case "isDocFlavorSupported": case "isAttributeCategorySupported": return true;
          case "getSupportedDocFlavors": return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE };
          case "getAttributes": return new HashPrintServiceAttributeSet(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
          // `equals` is identity and `hashCode` is the constant 1, which keeps the two consistent
          // for this single instance.
          case "equals": return proxy == args[0];
          case "hashCode": return 1;
          case "createPrintJob": return job((PrintService) proxy);
          // A proxy handler that returns null for a method with a primitive return type throws
          // `NullPointerException`, so primitive boolean methods get `FALSE`; every other unlisted
          // method gets null.
          default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
      });

  /**
   * Builds a job bound to its owning service; only `getPrintService` and `print` do anything, and
   * every call returns null apart from `getPrintService`.
   */
  private static DocPrintJob job(PrintService owner) {
    return (DocPrintJob) Proxy.newProxyInstance(CapturingPrintServiceLookup.class.getClassLoader(),
        new Class<?>[] { DocPrintJob.class }, (proxy, method, args) -> {
          if (method.getName().equals("getPrintService")) {
            return owner;
          }
          if (method.getName().equals("print")) {
            // Expects the `Doc`'s print data to be a `Pageable` and looks only at the `Printable`
            // of page 0.
            Printable page = ((Pageable) ((Doc) args[0]).getPrintData()).getPrintable(0);
            // Takes every field declared directly on the printable's class whose type is exactly
            // `JasperPrint`, so one print can add zero, one or several reports; inherited fields
            // are not scanned.
            for (Field field : page.getClass().getDeclaredFields()) {
              if (field.getType() == JasperPrint.class) {
                field.setAccessible(true);
                printed.add((JasperPrint) field.get(page));
              }
            }
          }
          return null;
        });
  }

  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
    return new PrintService[] { service };
  }

  public PrintService[] getPrintServices() {
    return new PrintService[] { service };
  }

  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
    return new MultiDocPrintService[0];
  }

  public PrintService getDefaultPrintService() {
    return service;
  }
}
