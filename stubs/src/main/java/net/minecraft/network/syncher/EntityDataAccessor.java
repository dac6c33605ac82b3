// Stand-in for the game's synched data key (net.minecraft.network.syncher.EntityDataAccessor).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
