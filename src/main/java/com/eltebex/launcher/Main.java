/*
 * Puts jars from libs on the class path, then starts the node.
 */
package com.eltebex.launcher;

import java.io.IOException;

public class Main {

    public static void main(String[] args) throws IOException {

        DynamicLoader.add("libs/*.jar");
        Init.init(args);



    }


}
