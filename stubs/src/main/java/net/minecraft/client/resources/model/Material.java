// Stand-in for the game's texture reference on an atlas (net.minecraft.client.resources.model.Material).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture of an atlas and its sprite there. */
public record Material(Identifier atlasLocation, Identifier texture, TextureAtlasSprite sprite) {}
