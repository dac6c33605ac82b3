package dev.allanex.client.render;

import dev.allanex.logistics.CapsuleDeltaPayload;
import dev.allanex.logistics.CapsuleStationBlockEntity;

import net.minecraft.client.Minecraft;

/** Client handling of capsule-network deltas: applies them to the anchoring station's network. */
public final class ClientCapsules {
    private ClientCapsules() {}

    /**
     * A delta is dropped, not queued, when there is no level or the anchor position holds no
     * capsule station.
     */
    public static void handle(CapsuleDeltaPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null
                && mc.level.getBlockEntity(p.anchor()) instanceof CapsuleStationBlockEntity st) {
            st.network().apply(p.ops());
        }
    }
}
