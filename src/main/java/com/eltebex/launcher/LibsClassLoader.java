package com.eltebex.launcher;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader (-Djava.system.class.loader) to which DynamicLoader adds the jars in libs/.
 */
public class LibsClassLoader extends URLClassLoader {

    /**
     * The JVM builds a system class loader through this one-argument constructor. It starts with
     * no URLs.
     */
    public LibsClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }
}
