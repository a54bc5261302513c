/*
 * Checks that an unreachable remote MySQL server is rejected within seconds, both by the
 * availability check and by the licence authorization query.
 */
package Modelo;

import static Modelo.BdPrueba.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class MySQLConexionTest {

    @Test
    void servidorQueNoEscuchaSeRechazaEnSegundos() throws Exception {
        bdNueva();
        int puerto;
        // Binding port 0 and then closing the socket gives a port with nothing listening on it.
        try (ServerSocket libre = new ServerSocket(0)) { puerto = libre.getLocalPort(); }
        ejecutar("UPDATE config SET mysql_host=?, mysql_puerto=?, licencia=? WHERE id=1",
                "127.0.0.1", String.valueOf(puerto), "NVM-PRUEBA");
        assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
            assertFalse(MySQLConexion.estaDisponible());
            assertFalse(LicenciaManager.estaAutorizado());
        });
    }
}
