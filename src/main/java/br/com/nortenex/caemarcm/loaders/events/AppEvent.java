/*
 * Carries one application event: the GUIController that raised it, an Integer type code and a
 * Bundle of extra data, all replaceable through setters after construction.
 */
package br.com.nortenex.caemarcm.loaders.events;

import android.os.Bundle;

import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;

public class AppEvent {
    /**
     * Event type codes; eventType is a boxed Integer and neither the constructor nor setEventType
     * limits it to these three values, so any number or null can be stored.
     */
    public static final int APP_INITIALIZED = 0;
    public static final int APP_VINCULO_IMPORT = 1;
    public static final int APP_VINCULO_REMOVED = 2;

    private GUIController controllerSource;
    private Integer eventType;
    private Bundle data;

    public AppEvent(GUIController controllerSource, Integer eventType, Bundle data) {
        this.controllerSource = controllerSource;
        this.eventType = eventType;
        this.data = data;
    }

    public GUIController getControllerSource() {
        return controllerSource;
    }

    public void setControllerSource(GUIController controllerSource) {
        this.controllerSource = controllerSource;
    }

    public Integer getEventType() {
        return eventType;
    }

    public void setEventType(Integer eventType) {
        this.eventType = eventType;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }
}
