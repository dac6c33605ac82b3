package dev.allanex.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;
import dev.allanex.network.StockViewPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The domain-wide index over the storage controllers: each source controller pushes its
 * aggregate stock rollup here. Also holds a durable queue of transfer orders that move a
 * requested item from a depot site to main storage.
 */
public final class DomainStockData extends SavedData {
	public static final int PAGE = 256;
	/** A source is stale past 60 s without a push while its controller isn't loaded. */
	public static final int STALE_TICKS = 1200;
	/** Distance within which a source belongs to an outpost core. */
	public static final int OUTPOST_RADIUS = 16;
	/** Largest amount a single request may order (27 stacks of 64). */
	public static final int MAX_REQUEST = 27 * 64;
	public static final String MAIN = "main";

	/** What kind of index source a controller block entity registers. */
	public enum Kind { WAREHOUSE, TALLY, DEPOT }

	record Entry(ItemResource item, long count) {
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				ItemResource.CODEC.fieldOf("item").forGetter(Entry::item),
				Codec.LONG.fieldOf("count").forGetter(Entry::count)).apply(i, Entry::new));
	}

	public record Source(Kind kind, BlockPos pos, Optional<BlockPos> outpost, String name,
			Map<ItemResource, Long> stock, int used, int total, long updated) {
		static final Codec<Source> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.xmap(Kind::valueOf, Enum::name).fieldOf("kind").forGetter(Source::kind),
				BlockPos.CODEC.fieldOf("pos").forGetter(Source::pos),
				BlockPos.CODEC.optionalFieldOf("outpost").forGetter(Source::outpost),
				Codec.STRING.optionalFieldOf("name", "").forGetter(Source::name),
				Entry.CODEC.listOf().fieldOf("stock").forGetter(s -> s.stock().entrySet().stream()
						.map(e -> new Entry(e.getKey(), e.getValue())).toList()),
				Codec.INT.fieldOf("used").forGetter(Source::used),
				Codec.INT.fieldOf("total").forGetter(Source::total),
				Codec.LONG.fieldOf("updated").forGetter(Source::updated))
				.apply(i, (kind, pos, outpost, name, stock, used, total, updated) -> {
					Map<ItemResource, Long> m = new LinkedHashMap<>();
					// Duplicate item entries in saved data are summed rather than overwritten.
					stock.forEach(e -> m.merge(e.item(), e.count(), Long::sum));
					return new Source(kind, pos, outpost, name, m, used, total, updated);
				}));
	}

	/** A registered outpost core and its display name; nearby sources are tagged with it. */
	public record Outpost(BlockPos core, String name) {
		static final Codec<Outpost> CODEC = RecordCodecBuilder.create(i -> i.group(
				BlockPos.CODEC.fieldOf("core").forGetter(Outpost::core),
				Codec.STRING.optionalFieldOf("name", "").forGetter(Outpost::name))
				.apply(i, Outpost::new));
	}

	/**
	 * nextOrder is saved so that order ids keep increasing after a reload. Missing lists default
	 * to empty.
	 */
	public static final Codec<DomainStockData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Source.CODEC.listOf().optionalFieldOf("sources", List.of()).forGetter(d -> List.copyOf(d.sources.values())),
			Outpost.CODEC.listOf().optionalFieldOf("outposts", List.of()).forGetter(d -> List.copyOf(d.outposts.values())),
			TransferOrder.CODEC.listOf().optionalFieldOf("orders", List.of()).forGetter(d -> List.copyOf(d.orders)),
			Codec.INT.optionalFieldOf("nextOrder", 1).forGetter(d -> d.nextOrder))
			.apply(i, DomainStockData::new));

	public static final SavedDataType<DomainStockData> TYPE =
			new SavedDataType<>(Allanex.id("domain_stock"), DomainStockData::new, CODEC);

	// source pos → source; insertion order kept.
	private final Map<Long, Source> sources = new LinkedHashMap<>();
	// core pos → outpost.
	private final List<TransferOrder> orders = new ArrayList<>();
	private final Map<Long, Outpost> outposts = new LinkedHashMap<>();
	private int nextOrder = 1;

	public DomainStockData() {}

	private DomainStockData(List<Source> sources, List<Outpost> outposts, List<TransferOrder> orders,
			int nextOrder) {
		// If two saved sources share a position, the later one wins. The same applies to outposts
		// below.
		sources.forEach(s -> this.sources.put(s.pos().asLong(), s));
		outposts.forEach(o -> this.outposts.put(o.core().asLong(), o));
		this.orders.addAll(orders);
		this.nextOrder = nextOrder;
	}

	public static DomainStockData get(ServerLevel level) {
		// Each dimension holds its own instance. Domain-wide views loop over all levels.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/** Records a source's latest pushed stock rollup, replacing any earlier one. */
	public void push(Kind kind, BlockPos pos, @Nullable BlockPos outpost, String name,
			Map<ItemResource, Long> stock, int used, int total, long now) {
		// The stock map is copied and positions are made immutable, so later changes by the caller
		// do not alter the stored source.
		sources.put(pos.asLong(), new Source(kind, pos.immutable(),
				Optional.ofNullable(outpost).map(BlockPos::immutable), name, new LinkedHashMap<>(stock),
				used, total, now));
		setDirty();
	}

	/** Unregisters the source at a position. */
	public void remove(BlockPos pos) {
		// The data is marked dirty only when an entry was actually removed.
		if (sources.remove(pos.asLong()) != null) setDirty();
	}

	/** One registered source by position. */
	public @Nullable Source source(BlockPos pos) {
		return sources.get(pos.asLong());
	}

	public void addOutpost(BlockPos core, String name) {
		outposts.put(core.asLong(), new Outpost(core.immutable(), name));
		setDirty();
	}

	public void removeOutpost(BlockPos core) {
		if (outposts.remove(core.asLong()) != null) setDirty();
	}

	/** The nearest registered outpost within {@link #OUTPOST_RADIUS} of a pos. */
	public @Nullable Outpost outpostNear(BlockPos pos) {
		Outpost best = null;
		for (Outpost o : outposts.values()) {
			double d = o.core().distSqr(pos);
			// Squared distances are compared, so the limit is 16 * 16 = 256. The strict < keeps
			// the earlier-inserted outpost on a tie.
			if (d <= (double) OUTPOST_RADIUS * OUTPOST_RADIUS && (best == null || d < best.core().distSqr(pos)))
				best = o;
		}
		return best;
	}

	/** The site key: dimension + pos (main = {@link #MAIN}). */
	public static String key(ResourceKey<Level> dim, BlockPos pos) {
		// The dimension id and the "|" separator keep equal positions in different dimensions
		// apart. A key built here never equals MAIN.
		return dim.identifier() + "|" + pos.asLong();
	}

	private static boolean matches(Kind kind, @Nullable BlockEntity be) {
		return switch (kind) {
			case WAREHOUSE -> be instanceof WarehouseControllerBlockEntity;
			case TALLY -> be instanceof TallyBoardBlockEntity;
			case DEPOT -> be instanceof DepotBlockEntity;
		};
	}

	/** Drop sources in loaded chunks whose controller block entity is gone; sources in
	 *  unloaded chunks are kept. Returns the remaining sources. */
	private List<Source> live(ServerLevel level) {
		List<Source> out = new ArrayList<>();
		// This iterates a copy because entries are removed from sources inside the loop.
		for (Source s : List.copyOf(sources.values()))
			if (!level.isLoaded(s.pos())
					|| matches(s.kind(), level.getBlockEntity(s.pos()))) out.add(s);
			else {
				sources.remove(s.pos().asLong());
				setDirty();
			}
		return out;
	}

	/** The sites of the domain across all dimensions: main first, outposts after, sorted by key. */
	public static List<SiteView> sites(MinecraftServer server) {
		// Sources tagged with an outpost form their own sites; all untagged sources fold into main.
		Map<ItemResource, Long> main = new LinkedHashMap<>();
		int used = 0, total = 0;
		// Main starts stale and is ANDed with each untagged source, so it is stale only if every
		// one of them is. mainAge keeps the freshest age.
		boolean anyMain = false, mainStale = true;
		long mainAge = Long.MAX_VALUE;
		BlockPos mainPos = BlockPos.ZERO;
		ResourceKey<Level> mainDim = Level.OVERWORLD;
		List<SiteView> outposts = new ArrayList<>();
		for (ServerLevel level : server.getAllLevels()) {
			long now = level.getGameTime();
			for (Source s : get(level).live(level)) {
				// A source is stale only when its last push is older than STALE_TICKS and its
				// chunk is unloaded. A loaded controller is never reported stale, however old its
				// push.
				boolean stale = now - s.updated() > STALE_TICKS && !level.isLoaded(s.pos());
				// This clamps to 0 if the recorded push time is ahead of this level's current game
				// time.
				long age = Math.max(0, now - s.updated());
				if (s.outpost().isPresent())
					outposts.add(new SiteView(key(level.dimension(), s.pos()), s.name(), false, s.pos(),
							level.dimension(), s.stock(), s.used(), s.total(), stale, age));
				else {
					// Main's position and dimension come from the first untagged source met, in
					// level order and then insertion order.
					if (!anyMain) {
						mainPos = s.pos();
						mainDim = level.dimension();
					}
					anyMain = true;
					mainStale &= stale;
					mainAge = Math.min(mainAge, age);
					used += s.used();
					total += s.total();
					s.stock().forEach((k, v) -> main.merge(k, v, Long::sum));
				}
			}
		}
		outposts.sort(Comparator.comparing(SiteView::key));
		List<SiteView> out = new ArrayList<>();
		if (anyMain)
			out.add(new SiteView(MAIN, "", true, mainPos, mainDim, main, used, total, mainStale, mainAge));
		out.addAll(outposts);
		return out;
	}

	/** The domain view as the picker's payload: one page of stock rows (the page clamps silently)
	 *  plus the 16 newest transfer orders. */
	public static StockViewPayload.Sites view(MinecraftServer server, int page) {
		List<SiteView> sites = sites(server);
		List<StockViewPayload.Site> list = new ArrayList<>();
		List<StockViewPayload.Row> rows = new ArrayList<>();
		for (int i = 0; i < sites.size(); i++) {
			SiteView s = sites.get(i);
			list.add(new StockViewPayload.Site(s.key(), s.name(), s.main(), s.pos(),
					s.dimension().identifier().toString(), s.used(), s.total(), s.stale(), s.age()));
			int idx = i;
			// Rows with a count of zero or less are skipped. Rows are ordered by registry id
			// string, and idx is the site's index in the site list sent alongside.
			s.stock().entrySet().stream().filter(e -> e.getValue() > 0)
					.sorted(Comparator.comparing(e -> BuiltInRegistries.ITEM.getKey(e.getKey().getItem()).toString()))
					.forEach(e -> rows.add(new StockViewPayload.Row(idx, e.getKey().toStack(1), e.getValue())));
		}
		// There is always at least one page. For example, 0 rows gives 1 page, 256 rows gives 1,
		// and 257 rows gives 2.
		int pages = Math.max(1, (rows.size() + PAGE - 1) / PAGE);
		// Clamping keeps the subList bounds valid. With 2 pages, a requested page of 5 becomes 1
		// and -3 becomes 0.
		int p = Math.clamp(page, 0, pages - 1);
		// subList is a view of rows, so it is copied into an independent list.
		List<StockViewPayload.Row> shown = List.copyOf(rows.subList(p * PAGE, Math.min(rows.size(), (p + 1) * PAGE)));
		List<TransferOrder> all = new ArrayList<>();
		for (ServerLevel level : server.getAllLevels()) all.addAll(get(level).orders);
		// Orders from all dimensions are merged and sorted newest first. Each order's created
		// value is its own level's game time.
		all.sort(Comparator.<TransferOrder>comparingLong(o -> -o.created));
		List<StockViewPayload.Order> orders = all.stream().limit(16)
				.map(o -> new StockViewPayload.Order(o.id, o.item, o.count, o.moved(), o.fromSite,
						o.status().name(), o.reason())).toList();
		return new StockViewPayload.Sites(list, shown, p, pages, orders);
	}

	/** Outpost site fills as 0..1 ratios (main excluded), keyed by site key. */
	public static Map<String, Float> fillRatios(MinecraftServer server) {
		Map<String, Float> out = new LinkedHashMap<>();
		for (SiteView s : sites(server))
			if (!s.main()) out.put(s.key(), s.fillRatio());
		return out;
	}

	/** Keys of the sites that are stale. */
	public static List<String> staleSites(MinecraftServer server) {
		return sites(server).stream().filter(SiteView::stale).map(SiteView::key).toList();
	}

	/**
	 * Enqueue a transfer order from a depot site to main. Returns null on success, otherwise
	 * a message key with the reason.
	 */
	public static @Nullable String request(MinecraftServer server, String key, ItemStack item, int amount) {
		// Main cannot be a transfer source, because orders always go to main.
		if (item.isEmpty() || MAIN.equals(key)) return "message.allanex.sites.not_remote";
		for (ServerLevel level : server.getAllLevels()) {
			DomainStockData d = get(level);
			for (Source s : d.sources.values())
				if (s.kind() == Kind.DEPOT && key(level.dimension(), s.pos()).equals(key)) {
					long have = s.stock().getOrDefault(ItemResource.of(item), 0L);
					// The amount is raised to at least 1, then capped by MAX_REQUEST and by what
					// the depot reports. For example, asking 5000 with 300 on hand gives min(1728,
					// 5000) = 1728, then min(1728, 300) = 300. The int cast cannot truncate, since
					// the result never exceeds 1728.
					int n = (int) Math.min(Math.min(MAX_REQUEST, Math.max(1, amount)), have);
					if (n <= 0) return "message.allanex.sites.none_available";
					// Ids come from this level's counter, so they are unique only within one
					// dimension's data. The post-increment is why the log line below uses
					// nextOrder - 1.
					d.orders.add(TransferOrder.create(d.nextOrder++, item, n, s.pos(), key, MAIN, level.getGameTime()));
					// bounded: settled orders prune oldest-first past 32 entries
					while (d.orders.size() > 32 && d.orders.stream().anyMatch(o -> !o.status().open()))
						d.orders.remove(d.orders.stream().filter(o -> !o.status().open()).findFirst().orElseThrow());
					d.setDirty();
					Allanex.LOG.info("[sites] transfer order {}: {} x {} from {}",
							d.nextOrder - 1, n, BuiltInRegistries.ITEM.getKey(item.getItem()), key);
					return null;
				}
		}
		return "message.allanex.sites.unknown";
	}

	/** Open orders whose source is the given position. */
	public List<TransferOrder> openOrdersFrom(BlockPos pos) {
		return orders.stream().filter(o -> o.status().open() && o.source.equals(pos)).toList();
	}

	public List<TransferOrder> orders() {
		return List.copyOf(orders);
	}

	/** Record one draining cycle's outcome on an order. */
	public void update(TransferOrder o, int movedNow, TransferOrder.Status status, String reason) {
		// Moved amounts accumulate across draining cycles, while status and reason are replaced.
		o.moved += movedNow;
		o.status = status;
		o.reason = reason;
		setDirty();
	}

	/** One site's items folded server-wide, with its used/total capacity and freshness. */
	public record SiteView(String key, String name, boolean main, BlockPos pos, ResourceKey<Level> dimension,
			Map<ItemResource, Long> stock, int used, int total, boolean stale, long age) {
		/** 0..1 fill fraction. */
		public float fillRatio() {
			// An empty capacity reports 0 instead of dividing by zero. For example, used 30 of 120
			// gives 0.25.
			return total == 0 ? 0f : (float) used / total;
		}
	}
}
