// Stand-in for the game's server-side player (net.minecraft.server.level.ServerPlayer).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's view of a player. It needs no network connection: chat and overlay lines go to a
 * chat sink (the launcher prints its player's; others are logged at debug level).
 */
public class ServerPlayer extends Player implements CommandSource {
    private static final Logger LOG = LoggerFactory.getLogger("ServerPlayer");

    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private Input lastClientInput = Input.EMPTY;
    private int containerCounter;
    private boolean disconnected;
    private Consumer<Component> chatSink = c -> LOG.debug("[{}] {}", getScoreboardName(), c.getString());
    private @Nullable ScreenSink screenSink;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    @Override
    public HumanoidArm getMainArm() {
        return clientInformation.mainHand();
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    /** A real player's movement is simulated by its client, not here. */
    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    /** The server does not count falls from its own moves; the client's reported moves do. */
    @Override
    protected void checkFallDamage(double dy, boolean onGround) {
    }

    /** Accounts a move the client reported (fall distance, landing damage). */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        super.checkFallDamage(dy, onGround);
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
        setJumping(input.jump());
        setShiftKeyDown(input.shift());
        setSprinting(input.sprint());
    }

    public ChunkTrackingView getChunkTrackingView() {
        return ChunkTrackingView.of(chunkPosition(), clientInformation.viewDistance());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** The player as a command source (its place and name; permission 4 as in single player). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), 4, getScoreboardName(), getDisplayName(), server, this);
    }

    // -- chat -------------------------------------------------------------------------------

    /** Host seam: where this player's chat and overlay lines go (the launcher prints them). */
    public void setChatSink(Consumer<Component> sink) {
        this.chatSink = sink;
    }

    @Override
    public void sendSystemMessage(Component message) {
        chatSink.accept(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        chatSink.accept(message);
    }

    // -- menus ------------------------------------------------------------------------------

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    /**
     * Creates the provider's menu and makes it the open one. The extra data (which the client's
     * menu factory would read) is written into a buffer here.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        try {
            if (extraData != null) extraData.accept(buf);
            containerMenu = menu;
            if (screenSink != null) {
                screenSink.openScreen(menu.getType(), containerCounter, provider.getDisplayName(), buf);
                menu.setSynchronizer(screenSink);
            }
        } finally {
            buf.release();
        }
        return OptionalInt.of(containerCounter);
    }

    /** Host seam: the single-player client showing this player's menus (the launcher sets it for its player). */
    public void setScreenSink(@Nullable ScreenSink sink) {
        this.screenSink = sink;
    }

    /** The client's end of the game's open-screen, close-container and menu-content packets (the buffer holds the extra data). */
    public interface ScreenSink extends ContainerSynchronizer {
        void openScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData);

        void closeScreen(int containerId);
    }

    /** The player's tick; an open menu that is no longer valid (out of reach, block gone) closes. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        level().getChunkSource().chunkMap.move(this);
    }

    /** Joined: the chunks around the player are watched. */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        level().getChunkSource().chunkMap.move(this);
    }

    /** Left: every chunk it watched is unwatched. */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        level().getChunkSource().chunkMap.move(this);
    }

    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        containerMenu.removed(this);
        super.closeContainer();
        if (screenSink != null) screenSink.closeScreen(id);
    }
}
