// Stand-in for Jade's box style (snownee.jade.api.ui.BoxStyle); inert.
package snownee.jade.api.ui;

/** How a box around tooltip content is drawn. */
public final class BoxStyle {
    private static final BoxStyle NESTED_BOX = new BoxStyle("nested_box");

    private final String name;

    private BoxStyle(String name) {
        this.name = name;
    }

    /** The box drawn around content nested in a tooltip. */
    public static BoxStyle nestedBox() {
        return NESTED_BOX;
    }

    @Override
    public String toString() {
        return name;
    }
}
