// Stand-in for the game's key binding (net.minecraft.client.KeyMapping).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

/**
 * A named binding of one key. A press reaches it through {@link #click(InputConstants.Key)} (the
 * game's keyboard handler would call it; here only code does), and the mod takes each press with
 * {@link #consumeClick()}.
 */
public class KeyMapping {
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new ConcurrentHashMap<>();

    private final String name;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
                      Category category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** One press of the key: every mapping bound to it whose context is active counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            if (mapping.conflictContext.isActive()) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** A group of mappings in the controls list. */
    public record Category(Identifier id) {}
}
