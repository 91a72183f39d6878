/*
 * Stand-in for Cling's Android service interface (org.fourthline.cling.android), which no
 * registry serves: what the app calls, over jUPnP, Cling's maintained continuation.
 */
package org.fourthline.cling.android;

import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();
}
