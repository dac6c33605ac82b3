// Stand-in for the game's depth test modes (com.mojang.blaze3d.platform.DepthTestFunction).
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST,
    LEQUAL_DEPTH_TEST
}
