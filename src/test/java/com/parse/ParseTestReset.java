package com.parse;

/**
 * Robolectric makes a new Application, and so a new Parse.initialize, for every test, while Parse keeps its
 * plugins in statics that refuse a second initialisation; this clears them after each test.
 */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
