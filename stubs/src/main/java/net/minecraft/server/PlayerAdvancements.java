// Stand-in for the game's advancement progress of one player (net.minecraft.server.PlayerAdvancements).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Progress per advancement. Each criterion of every advancement listens on its trigger, so a
 * trigger firing for this player awards the criterion (see {@link #award}).
 */
public class PlayerAdvancements {
    private final ServerAdvancementManager manager;
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerAdvancementManager manager, ServerPlayer player) {
        this.manager = manager;
        this.player = player;
        for (AdvancementHolder h : manager.getAllAdvancements()) {
            h.value().criteria().forEach((name, criterion) -> listen(h, name, criterion));
        }
    }

    private <T extends CriterionTriggerInstance> void listen(AdvancementHolder h, String name, Criterion<T> criterion) {
        criterion.trigger().addPlayerListener(this, new CriterionTrigger.Listener<>(criterion.triggerInstance(), h, name));
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    /** Grants one criterion; answers whether it was not granted before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return getOrStartProgress(advancement).grantProgress(criterion);
    }

    /** Takes one criterion back; answers whether it was granted. */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        return getOrStartProgress(advancement).revokeProgress(criterion);
    }
}
