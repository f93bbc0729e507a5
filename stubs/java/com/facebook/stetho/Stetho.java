// Stand-in for the Stetho debugging bridge (com.facebook.stetho), written from this app's callers.
package com.facebook.stetho;

import android.content.Context;

/**
 * No debugging bridge is opened: the builder collects nothing and initialize does nothing.
 */
public class Stetho {

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static Object defaultInspectorModulesProvider(Context context) {
        return null;
    }

    public static Object defaultDumperPluginsProvider(Context context) {
        return null;
    }

    public static void initialize(Initializer initializer) {
    }

    public static class InitializerBuilder {

        public InitializerBuilder enableWebKitInspector(Object inspectorModulesProvider) {
            return this;
        }

        public InitializerBuilder enableDumpapp(Object dumperPluginsProvider) {
            return this;
        }

        public Initializer build() {
            return new Initializer();
        }
    }

    public static class Initializer {
    }
}
