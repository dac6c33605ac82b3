package dev.allanex.equipment;

import java.util.List;

import net.minecraft.world.item.Item;

/** SLEDGEHAMMER — a modal tool: single-block mode, or a slower area mode. */
public class SledgehammerItem extends Item implements ModalItem {

    public SledgehammerItem(Item.Properties props) { super(props); }

    @Override public java.util.List<ToolMode> modes() { return List.of(ToolMode.SINGLE, ToolMode.AREA3); }
    /**
     * Area mode breaks at 35% of single-block speed.
     */
    @Override public float areaSpeed(ToolMode mode) { return mode == ToolMode.AREA3 ? 0.35f : 1.0f; }
}
