package dev.allanex.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One grid edge: a cable between two packed block positions with its attachment
 * points, tier and length. Heat, wear and temperature are persisted; the other
 * mutable fields are runtime state.
 */
public final class Span {

    /**
     * Only identity, geometry and heat, wear and temp go through the codec. Every runtime field
     * returns to its initializer on load.
     */
    public static final Codec<Span> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(s -> s.id),
            Codec.LONG.fieldOf("a").forGetter(s -> s.a),
            Codec.LONG.fieldOf("b").forGetter(s -> s.b),
            Vec3.CODEC.fieldOf("attachA").forGetter(s -> s.attachA),
            Vec3.CODEC.fieldOf("attachB").forGetter(s -> s.attachB),
            CableTier.CODEC.fieldOf("tier").forGetter(s -> s.tier),
            Codec.FLOAT.fieldOf("length").forGetter(s -> s.length),
            Codec.FLOAT.fieldOf("heat").forGetter(s -> s.heat),
            Codec.FLOAT.fieldOf("wear").forGetter(s -> s.wear),
            Codec.FLOAT.fieldOf("temp").forGetter(s -> s.temp)
    ).apply(i, Span::new));

    public final int id;
    /**
     * a and b are packed BlockPos longs; posA and posB unpack them.
     */
    public final long a;
    public final long b;
    public final Vec3 attachA;
    public final Vec3 attachB;
    public final CableTier tier;
    public final float length;

    public float heat;
    public float wear;
    public float temp;

    // --- runtime state, not saved ---
    public double flow;
    public double requestedFlow;
    public float load;
    public boolean slip;
    public boolean active;
    public boolean treeEdge;

    public int bundle = 1;

    // --- last values sent to clients (-1 = never sent) ---
    public byte sentHeat = -1;
    public byte sentLoad = -1;
    public byte sentTemp = -1;
    public boolean sentSlip;
    public boolean sentActive = true;
    /**
     * Far in the past but halved, so "gameTime - struckAt" cannot overflow a long and always reads
     * as long ago.
     */
    public long struckAt = Long.MIN_VALUE / 2;
    public boolean blocked;

    public Span(int id, long a, long b, Vec3 attachA, Vec3 attachB, CableTier tier,
                float length, float heat, float wear, float temp) {
        this.id = id; this.a = a; this.b = b;
        this.attachA = attachA; this.attachB = attachB;
        this.tier = tier; this.length = length;
        this.heat = heat; this.wear = wear; this.temp = temp;
    }

    /** The far end seen from {@code node}. */
    public long other(long node) {
        return node == a ? b : a;
    }

    /**
     * Matches in either order.
     */
    public boolean joins(long x, long y) {
        return (a == x && b == y) || (a == y && b == x);
    }

    /** Wear for rope, zero for superconductor, heat otherwise. */
    public float sagH() {
        return tier == CableTier.ROPE ? wear
                : tier == CableTier.SUPERCONDUCTOR ? 0f : heat;
    }

    public Vec3 mid() {
        return attachA.add(attachB).scale(0.5);
    }

    public BlockPos posA() {
        return BlockPos.of(a);
    }

    public BlockPos posB() {
        return BlockPos.of(b);
    }
}
