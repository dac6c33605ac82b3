// Stand-in for Jade's plugin settings (snownee.jade.api.config.IPluginConfig); inert.
package snownee.jade.api.config;

/** The player's Jade settings for the plugins. */
public interface IPluginConfig {
}
