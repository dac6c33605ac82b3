// Stand-in for the game's resource manager (net.minecraft.server.packs.resources.ResourceManager).
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The top resource with this id (the last pack that has it). */
    Optional<Resource> getResource(Identifier id);

    /** Every pack's resource with this id, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top resource of each id under the folder whose id passes the filter, sorted by id. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
