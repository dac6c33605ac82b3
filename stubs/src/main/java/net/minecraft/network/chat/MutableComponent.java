// Stand-in for the game's editable text component (net.minecraft.network.chat.MutableComponent).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Style.applyFormat here gives a style holding only the format's colour, where the game sets
     * the matching style flag and keeps the rest of the style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    /** The text in reading order, each part in its style (a sibling's style over its parent's). */
    @Override
    public FormattedCharSequence getVisualOrderText() {
        // The game builds this through the current Language, which can reorder right-to-left text,
        // and caches the result; here the parts always stay in string order.
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component component, Style parent, List<FormattedCharSequence> parts) {
        Style style = component.getStyle().applyTo(parent);
        parts.add(FormattedCharSequence.forward(component.getContents().text(), style));
        for (Component sibling : component.getSiblings()) {
            collect(sibling, style, parts);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style)
                && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(contents.toString());
        if (!style.equals(Style.EMPTY)) out.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) out.append("[siblings=").append(siblings).append(']');
        return out.toString();
    }
}
