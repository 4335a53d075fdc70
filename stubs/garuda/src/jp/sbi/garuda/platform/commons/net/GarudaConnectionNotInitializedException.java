/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 */
package jp.sbi.garuda.platform.commons.net;

public class GarudaConnectionNotInitializedException extends Exception {

    public GarudaConnectionNotInitializedException(String msg) {
        super(msg);
    }
}
