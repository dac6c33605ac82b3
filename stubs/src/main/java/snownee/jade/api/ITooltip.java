// Stand-in for Jade's tooltip (snownee.jade.api.ITooltip); inert.
package snownee.jade.api;

import java.util.List;

import net.minecraft.network.chat.Component;

import snownee.jade.api.ui.Element;

/** The lines of a Jade tooltip being built. */
public interface ITooltip {
    void add(Component text);

    void add(Element element);

    /** One line of several elements. */
    void add(List<? extends Element> elements);
}
