package dev.allanex.registry;

import com.mojang.serialization.Codec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Data attachments for per-player state. Both are serialized and copied on death. */
public final class AllanexAttachments {

    /**
     * Both attachments default to 0, are saved as a "value" field, and survive death. A default
     * REFORM_READY_AT of 0 means a reform is available from the start. Nothing here exists until
     * register() has run.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "allanex");

    /** Game time at which a reform becomes available (0 by default). */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> REFORM_READY_AT =
            ATTACHMENTS.register("reform_ready_at", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("value"))
                    .copyOnDeath()
                    .build());

    /** Amount paid toward the aegis, in thousandths. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> AEGIS_PAID_MILLI =
            ATTACHMENTS.register("aegis_paid_milli", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("value"))
                    .copyOnDeath()
                    .build());

    private AllanexAttachments() {}

    /**
     * Must be given the mod event bus; the holders above are unbound until that happens.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }
}
