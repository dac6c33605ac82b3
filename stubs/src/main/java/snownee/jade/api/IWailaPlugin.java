// Stand-in for Jade's plugin (snownee.jade.api.IWailaPlugin); inert.
package snownee.jade.api;

/** A mod's Jade plugin: server data providers, then client tooltip components. */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {}

    default void registerClient(IWailaClientRegistration registration) {}
}
