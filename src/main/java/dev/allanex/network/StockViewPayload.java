/*
 * Builds the server's snapshot for a storage block: an aggregated stock list plus a Sites section
 * holding remote sites, one page of stocklist rows, the page index and page count, and open
 * orders. Each nested record owns a composite codec that writes its fields in declaration order.
 * The Sites codec nests the Site, Row and Order codecs, and the top-level codec writes the
 * position, the stock list and the Sites section in that order. Every list has a size cap, so a
 * list over its cap makes the codec throw rather than send or read an oversized packet.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Server → client: aggregated stock plus the Sites view for the block at {@code pos}. The two-argument
 *  constructor carries an empty Sites view. */
public record StockViewPayload(BlockPos pos, List<Stock> stock, Sites sites) implements CustomPacketPayload {
    public static final Type<StockViewPayload> TYPE = new Type<>(Allanex.id("stock_view"));
    /**
     * available and total are written as VAR_LONG, so small counts take only a byte or two each.
     */
    public record Stock(ItemStack item, long available, long total) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Stock> CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, Stock::item,
                ByteBufCodecs.VAR_LONG, Stock::available,
                ByteBufCodecs.VAR_LONG, Stock::total,
                Stock::new);
    }
    /** One remote site: its key, name, position and dimension, slot use, and staleness. */
    public record Site(String key, String name, boolean main, BlockPos pos, String dimension, int used, int total,
                       boolean stale, long age) {
        /**
         * Nine fields are written in declaration order; the three strings use STRING_UTF8, which
         * allows at most 32767 characters each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Site> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Site::key,
                ByteBufCodecs.STRING_UTF8, Site::name,
                ByteBufCodecs.BOOL, Site::main,
                BlockPos.STREAM_CODEC, Site::pos,
                ByteBufCodecs.STRING_UTF8, Site::dimension,
                ByteBufCodecs.VAR_INT, Site::used,
                ByteBufCodecs.VAR_INT, Site::total,
                ByteBufCodecs.BOOL, Site::stale,
                ByteBufCodecs.VAR_LONG, Site::age,
                Site::new);
    }
    /** One row of a Site's stocklist. */
    public record Row(int site, ItemStack item, long count) {
        /**
         * site is written as a VAR_INT and count as a VAR_LONG.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Row::site,
                ItemStack.STREAM_CODEC, Row::item,
                ByteBufCodecs.VAR_LONG, Row::count,
                Row::new);
    }
    /** One open order: how much is moving, from where, and what is in the way right now. */
    public record Order(int id, ItemStack item, int count, int moved, String from, String status, String reason) {
        /**
         * status and reason are always written, even when empty, and each is limited by
         * STRING_UTF8's 32767-character cap.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Order::id,
                ItemStack.STREAM_CODEC, Order::item,
                ByteBufCodecs.VAR_INT, Order::count,
                ByteBufCodecs.VAR_INT, Order::moved,
                ByteBufCodecs.STRING_UTF8, Order::from,
                ByteBufCodecs.STRING_UTF8, Order::status,
                ByteBufCodecs.STRING_UTF8, Order::reason,
                Order::new);
    }
    public record Sites(List<Site> sites, List<Row> rows, int page, int pages, List<Order> orders) {
        /**
         * EMPTY reports page 0 of 1 pages, so a view with nothing in it still has one page.
         */
        public static final Sites EMPTY = new Sites(List.of(), List.of(), 0, 1, List.of());
        /**
         * Caps: at most 1024 sites, 256 rows on the current page and 64 open orders.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sites> CODEC = StreamCodec.composite(
                Site.CODEC.apply(ByteBufCodecs.list(1024)), Sites::sites,
                Row.CODEC.apply(ByteBufCodecs.list(256)), Sites::rows,
                ByteBufCodecs.VAR_INT, Sites::page,
                ByteBufCodecs.VAR_INT, Sites::pages,
                Order.CODEC.apply(ByteBufCodecs.list(64)), Sites::orders,
                Sites::new);
    }
    /**
     * The stock list is capped at 8192 entries, well above the per-page row cap, since it is sent
     * whole rather than paged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StockViewPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StockViewPayload::pos,
            Stock.CODEC.apply(ByteBufCodecs.list(8192)), StockViewPayload::stock,
            Sites.CODEC, StockViewPayload::sites,
            StockViewPayload::new);
    /**
     * Used where a block has no site data, for example a Domain Archive, so the Sites section is
     * always non-null.
     */
    public StockViewPayload(BlockPos pos, List<Stock> stock) { this(pos, stock, Sites.EMPTY); }
    /**
     * Records cannot be changed, so this returns a copy with the same pos and stock; the
     * stock-view request handler uses it to attach the domain view to a Ledger Terminal's stock.
     */
    public StockViewPayload withSites(Sites s) { return new StockViewPayload(pos, stock, s); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
