package tv.zalvetra.console.api;

/**
 * Where a game starts.
 */
public class OuyaFacade {
    /**
     * Set once the store is initialised; requests wait until then.
     */
    boolean ready;
}
