package dev.allanex.client.screen;

import dev.allanex.network.DepotNamePayload;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DepotBlockEntity;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/** The depot: an editable site name and a button listing the linked sites. */
public class DepotScreen extends SlotScreen {
    private EditBox name;
    /** What the server already holds, so reopening the screen does not rename anything. */
    private String sent = "";
    private int delay;

    public DepotScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // Prefill from what the server holds, not from scratch: a name looks saved
        // before the first keystroke, and must not be overwritten just by opening.
        // A resize reruns init, so text already typed into the field is carried over.
        String current = name != null ? name.getValue() : minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof DepotBlockEntity d ? d.siteName() : "";
        // Records the prefilled name as already sent, so opening and closing without typing sends
        // nothing.
        if (name == null) {
            sent = current;
        }
        name = new EditBox(font, leftPos + 8, topPos + 17, 88, 12,
                Component.translatable("screen.allanex.depot.name"));
        // Names are capped at 32 characters.
        name.setMaxLength(DepotBlockEntity.NAME_LENGTH);
        name.setValue(current);
        name.setHint(Component.translatable("screen.allanex.depot.name"));
        // Every keystroke restarts a 10-tick countdown, and containerTick sends once it runs out.
        name.setResponder(s -> delay = 10); // a short pause after the last keystroke
        addRenderableWidget(name);
        // Opens the list of linked sites.
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.depot.linked"),
                        b -> minecraft.gui.setScreen(new SitesScreen(this, menu.pos, false)))
                .bounds(leftPos + 100, topPos + 16, 68, 14).build());
    }

    private void send() {
        // Sends only when the text differs from what was last sent, so the timer and closing the
        // screen never send the same name twice.
        if (!name.getValue().equals(sent)) {
            sent = name.getValue();
            ClientPacketDistributor.sendToServer(new DepotNamePayload(menu.pos, sent));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Counts down only while a countdown is running and sends exactly once, on the tick it
        // reaches zero.
        if (delay > 0 && --delay == 0) {
            send();
        }
    }

    @Override
    public void removed() {
        send(); // close right after typing still saves
        super.removed();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Everything types into the field; the inventory key must not close the screen.
        if (name != null && name.isFocused() && e.key() != GLFW.GLFW_KEY_ESCAPE) {
            // Escape (GLFW key 256) falls through so it still closes the screen. Every other key
            // goes to the focused field and is consumed.
            name.keyPressed(e);
            return true;
        }
        return super.keyPressed(e);
    }
}
