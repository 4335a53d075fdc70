/*
 * Stand-in for the Garuda platform's client backend (Garuda connects programs called gadgets), which is
 * not served by any package registry. Written from the DBPF client's calls, for tests and local runs.
 */
package jp.sbi.garuda.client.backend;

public class BackendNotInitializedException extends Exception {

    public BackendNotInitializedException(String msg) {
        super(msg);
    }
}
