// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing.swtimpl;

/** Start-up of the native side; the Swing browser has no native side to start. */
public final class NativeInterface {

  private NativeInterface() {
  }

  public static void open() {
  }
}
