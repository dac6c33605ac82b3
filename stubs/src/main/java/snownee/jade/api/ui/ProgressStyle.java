// Stand-in for Jade's progress bar style (snownee.jade.api.ui.ProgressStyle); inert.
package snownee.jade.api.ui;

/** How a progress bar is drawn (the default look). */
public final class ProgressStyle {
    ProgressStyle() {}
}
