// Stand-in for the game's remote server entry (net.minecraft.client.multiplayer.ServerData).
package net.minecraft.client.multiplayer;

/** A server of the server list; the single-player stand-in never joins one. */
public class ServerData {
    public final String name;
    public final String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
