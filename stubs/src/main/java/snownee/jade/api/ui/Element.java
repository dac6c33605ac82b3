// Stand-in for Jade's tooltip element (snownee.jade.api.ui.Element); inert.
package snownee.jade.api.ui;

/** One piece of a tooltip line, such as an item icon or a progress bar. */
public interface Element {
}
