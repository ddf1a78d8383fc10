/*
 * Puts jar files that match a glob pattern onto the system class loader at runtime, so their
 * classes can be loaded later by name. The directory part of the pattern is opened, and each entry
 * that matches the file-name glob is added through reflection.
 */
package com.eltebex.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicLoader {    

    public static void add(String pattern) throws IOException {
        String filter="";
        Path path;
        if(pattern.contains(File.separator)){
            path = Paths.get(pattern.substring(0, pattern.lastIndexOf(File.separator)));
            filter = pattern.substring(pattern.lastIndexOf(File.separator)+1);
        }else{
            path = Paths.get("./");
            filter=pattern;
        }

        // A missing directory is only reported, not thrown.
        if(path.toFile().exists()){
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(path,filter)) {
                dirStream.forEach(file -> {

                    try {
                        System.out.println("Agregando:"+file.toAbsolutePath().toString());
                        addJarToClasspath(file.toFile());
                    } catch (Exception ex) {
                        Logger.getLogger(DynamicLoader.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        }else{
            System.out.println("No existe:"+path.toAbsolutePath().toString());
        }
    }

    public static void addJarToClasspath (File jar) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, MalformedURLException, InvocationTargetException {
         ClassLoader cl = ClassLoader.getSystemClassLoader();
         Class<?> clazz = cl.getClass();
         // Looks up addURL declared on the loader's superclass; if that class does not declare it,
         // getDeclaredMethod throws NoSuchMethodException.
         Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
         method.setAccessible(true);
         method.invoke(cl, jar.toURI().toURL());
    }

}
