package br.com.melrera.minhasnotas.util;

import com.squareup.otto.Bus;

/**
 * The one Otto bus through which the screens post their updates.
 */
public class EventBus {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
