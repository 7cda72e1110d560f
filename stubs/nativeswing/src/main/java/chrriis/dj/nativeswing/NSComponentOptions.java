// Stand-in for DJ Native Swing (an embedded native web browser for Swing), which no registry
// serves: a plain Swing browser built on JEditorPane, with the members the callers use.
package chrriis.dj.nativeswing;

/** An option given to a browser component when it is made. */
public class NSComponentOptions {

  private NSComponentOptions() {
  }

  /** Release the component when it is garbage collected: a Swing component needs nothing more. */
  public static NSComponentOptions destroyOnFinalization() {
    // The option carries nothing, and JWebBrowser ignores it.
    return new NSComponentOptions();
  }
}
