/*
 * Contract for objects to which java.util.logging handlers can be added and from which they can be
 * removed.
 */
package com.ralbeno.kit.common.logging;

import java.util.logging.Handler;

public interface ProxyHandler {

    void addHandler(Handler handler);

    void removeHandler(Handler handler);

}
