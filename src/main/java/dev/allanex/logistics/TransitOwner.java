package dev.allanex.logistics;

/** Something that owns a {@link TransitSegment}. */
public interface TransitOwner {
    /**
     * The segment this owner holds.
     */
    TransitSegment segment();
}
