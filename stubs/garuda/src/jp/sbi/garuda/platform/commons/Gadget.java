/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 */
package jp.sbi.garuda.platform.commons;

/**
 * A program connected to Garuda, known by its name.
 */
public class Gadget {
    private final String name;

    public Gadget(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
