// Stand-in for the game's per-player progress of one advancement (net.minecraft.advancements.AdvancementProgress).
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which criteria are obtained; done when the requirements are met. */
public class AdvancementProgress {
    private final Map<String, Boolean> obtained = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    /** Fits the tracked criteria to the requirements' names, keeping what was obtained. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        obtained.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) obtained.putIfAbsent(name, false);
    }

    public boolean isDone() { return requirements.test(name -> obtained.getOrDefault(name, false)); }

    /** Marks a criterion obtained; false if it is unknown or already obtained. */
    public boolean grantProgress(String criterion) {
        Boolean was = obtained.get(criterion);
        if (was == null || was) return false;
        obtained.put(criterion, true);
        return true;
    }

    /** Marks a criterion not obtained; false if it is unknown or was not obtained. */
    public boolean revokeProgress(String criterion) {
        Boolean was = obtained.get(criterion);
        if (was == null || !was) return false;
        obtained.put(criterion, false);
        return true;
    }

    private List<String> names(boolean done) {
        List<String> out = new ArrayList<>();
        obtained.forEach((k, v) -> {
            if (v == done) out.add(k);
        });
        return out;
    }

    @Override
    public String toString() { return "AdvancementProgress" + obtained; }
}
