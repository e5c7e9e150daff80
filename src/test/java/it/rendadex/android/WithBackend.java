package it.rendadex.android;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;

/** A test against the backend stand-in: a fresh one for each test, stopped after it. */
public abstract class WithBackend {

    /** The running stand-in; a test that stops it to see a failure may start another here. */
    protected BackendStandIn backend;

    @Before
    public void startBackend() {
        backend = BackendStandIn.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
