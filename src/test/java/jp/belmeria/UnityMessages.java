/*
 * A JUnit rule that points System.out at a buffer while a test runs and restores it afterwards, so
 * printed UnitySendMessage lines can be searched.
 */
package jp.belmeria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.rules.ExternalResource;

/** Collects the lines that the Unity stand-in prints for each UnitySendMessage during a test. */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(buffer, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /**
     * Only whole lines match; an empty arg leaves a trailing space, which the built line also has.
     */
    public boolean received(String object, String method, String arg) {
        return Arrays.asList(buffer.toString().split("\n"))
                .contains("UnitySendMessage " + object + " " + method + " " + arg);
    }

    /**
     * Clearing lets a later check prove a message was sent again rather than left over.
     */
    public void clear() {
        buffer.reset();
    }
}
