// Stand-in for SmartBrainLib's ground navigation (net.tslat.smartbrainlib.api.core.navigation.SmoothGroundNavigation).
package net.tslat.smartbrainlib.api.core.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

/**
 * Ground navigation for brain-driven mobs; the host's paths already run straight wherever they can,
 * so it walks them as they are.
 */
public class SmoothGroundNavigation extends GroundPathNavigation {
    public SmoothGroundNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
