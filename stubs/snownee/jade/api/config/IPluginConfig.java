// Stand-in for snownee.jade.api.config.IPluginConfig (Jade's per-plugin options; none are read): only what the mod calls.
package snownee.jade.api.config;

public interface IPluginConfig {
}
