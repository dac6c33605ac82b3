// Stand-in for authlib's player identity (com.mojang.authlib.GameProfile).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
