// Stand-in for snownee.jade.api.IWailaPlugin (a Jade plugin: common and client registration): only what the mod calls.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
