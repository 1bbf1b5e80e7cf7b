package org.telnotia.player.extensions;

/**
 * Holds the listener type that ExtensionInfo keeps for an extension. Nothing else of an extension
 * manager is used by the app.
 */
public class ExtensionManagerService {

    public interface ExtensionListener {
    }
}
