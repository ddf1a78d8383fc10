/*
 * Checks DynamicLoader.add with a folder-plus-*.jar pattern. Jars found there become visible
 * through the system class loader, and a missing folder is only reported on standard output rather
 * than throwing.
 */
package com.eltebex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicLoaderTest {

    @TempDir
    Path dir;

    @Test
    void agregaLosJarsAlClassLoaderDelSistema() throws Exception {
        // Builds a jar with a single text entry, so the test can detect it by resource lookup
        // without needing any class.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("prueba.jar")))) {
            out.putNextEntry(new JarEntry("dynamic-loader-prueba.txt"));
            out.write("hola".getBytes());
        }
        DynamicLoader.add(dir + File.separator + "*.jar");
        assertNotNull(ClassLoader.getSystemClassLoader().getResource("dynamic-loader-prueba.txt"));
    }

    @Test
    void carpetaInexistenteSoloAvisa() throws Exception {
        Path noExiste = dir.resolve("no-existe");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output goes to a buffer and is restored in finally, so later tests keep the real stream.
        System.setOut(new PrintStream(buf, true));
        try {
            DynamicLoader.add(noExiste + File.separator + "*.jar");
        } finally {
            System.setOut(out);
        }
        // The whole output must be exactly one line naming the absolute path of the missing
        // folder.
        assertEquals("No existe:" + noExiste.toAbsolutePath() + System.lineSeparator(), buf.toString());
    }
}
