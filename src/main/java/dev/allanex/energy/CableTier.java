package dev.allanex.energy;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Every cable tier in the grid, with its rating, span limits, losses, sag, heat and snap behaviour. */
public enum CableTier implements StringRepresentable {
    /**
     * Columns follow the constructor: id, rated, maxSpan, lossPerBlock, sagFactor, blocksPerItem,
     * thickness, heatGain, heatCool, snapLifetime, snapDamage, conductsLightning. Declaration
     * order is significant: next() and STREAM_CODEC both use the ordinal.
     */
    ROPE("rope",             40,        12,      0.005,   0.060,  8,  0.06F, 0.0,    0.0,    100, 3.0F,  false),
    COPPER("copper",        256,        16,      0.002,   0.040, 16,  0.04F, 0.0025, 0.0020, 140, 4.0F,  true),
    INSULATED("insulated", 1024,        24,      0.001,   0.030, 16,  0.06F, 0.0020, 0.0015, 140, 6.0F,  true),
    HV("hv",              8192,        48,      0.0002,  0.020, 16,  0.08F, 0.0015, 0.0012, 200, 10.0F, true),
    SUPERCONDUCTOR("superconductor", 65536, 32,  0.0,     0.010,  8,  0.07F, 0.0,    0.0,    60,  6.0F,  true),
    /**
     * PHASE has zero sag, zero items per span, no heat and zero snap values. Its spans hang
     * straight and cost nothing.
     */
    PHASE("phase",        1048576,    64,      0.0,     0.000,  0,  0.05F, 0.0,    0.0,    0,   0.0F,  false);

    /**
     * The tier is sent over the network as its ordinal. Reordering or inserting tiers changes the
     * ids.
     */
    public static final StreamCodec<ByteBuf, CableTier> STREAM_CODEC = ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);
    /**
     * Saved data uses the id string, so renaming an id breaks existing saves.
     */
    public static final Codec<CableTier> CODEC = StringRepresentable.fromEnum(CableTier::values);

    private final String id;
    /** Rated throughput. */
    public final int rated;
    /** Longest allowed span. */
    public final int maxSpan;
    /** Loss per block of span. */
    public final double lossPerBlock;
    /** Sag depth per block of span, before load and weather scaling. */
    public final double sagFactor;
    /** Blocks of span one item covers; zero means spans are free. */
    public final int blocksPerItem;
    public final float thickness;
    /** Heat gain; zero means no thermal model. */
    public final double heatGain;
    /** Passive cooling. */
    public final double heatCool;
    /** Snap lifetime in ticks. */
    public final int snapLifetime;
    public final float snapDamage;
    /** Whether the tier conducts lightning. */
    public final boolean conductsLightning;

    CableTier(String id, int rated, int maxSpan, double lossPerBlock, double sagFactor, int blocksPerItem,
              float thickness, double heatGain, double heatCool, int snapLifetime, float snapDamage, boolean conductsLightning) {
        this.id = id;
        this.rated = rated;
        this.maxSpan = maxSpan;
        this.lossPerBlock = lossPerBlock;
        this.sagFactor = sagFactor;
        this.blocksPerItem = blocksPerItem;
        this.thickness = thickness;
        this.heatGain = heatGain;
        this.heatCool = heatCool;
        this.snapLifetime = snapLifetime;
        this.snapDamage = snapDamage;
        this.conductsLightning = conductsLightning;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** Has a thermal model. */
    public boolean hasHeat() {
        return heatGain > 0;
    }

    /** Whole items for a span: the length rounds up. */
    public int itemCost(double length) {
        // A zero length costs nothing. Any positive length costs at least one item.
        return blocksPerItem == 0 ? 0 : (int) Math.ceil(length / blocksPerItem);
    }

    /** The next tier up; PHASE is the top and returns itself. */
    public CableTier next() {
        return this == PHASE ? PHASE : values()[ordinal() + 1];
    }
}
