/*
 * Starts Init with a settings path that does not exist, and passes once the launcher address
 * answers a get request.
 */
package com.eltebex.launcher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitSinSettingTest {

    @Test
    void sinArchivoDeSettingIniciaConLosValoresPorDefecto(@TempDir Path dir) throws Exception {
        Init.init(new String[]{"-setting=" + dir.resolve("no-existe.json")});
        InitTest.esperar(() -> InitTest.miembros() != null);
    }
}
