/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 */
package jp.sbi.garuda.client.backend.listeners;

import java.beans.PropertyChangeEvent;

/**
 * An event of the backend, named by its property name, carrying up to two values.
 */
public class GarudaBackendPropertyChangeEvent extends PropertyChangeEvent {
    private final Object firstProperty;
    private final Object secondProperty;

    public GarudaBackendPropertyChangeEvent(Object source, String propertyName, Object firstProperty,
            Object secondProperty) {
        super(source, propertyName, null, firstProperty);
        this.firstProperty = firstProperty;
        this.secondProperty = secondProperty;
    }

    public Object getFirstProperty() {
        return firstProperty;
    }

    public Object getSecondProperty() {
        return secondProperty;
    }
}
