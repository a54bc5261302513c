/*
 * Tests the local database layer. They cover creation with default rows, failure reported through
 * the progress bar, foreign-key enforcement, password migration and the configuration flags, and
 * they check the output printed when a restart is requested in a child JVM.
 */
package Modelo;

import static Modelo.BdPrueba.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

class ConexionUniversalTest {

    private static final String INSERTAR_USUARIO =
            "INSERT INTO usuarios (nombre, correo, pass, rol) VALUES (?, ?, ?, ?)";

    @Test
    void bdNuevaTieneTablasYFilasPorDefecto() throws Exception {
        Files.deleteIfExists(Path.of("sistema.db"));
        assertFalse(ConexionUniversal.existeBaseDatos());
        bdNueva();
        assertTrue(ConexionUniversal.existeBaseDatos());
        assertEquals("Público en General", consultar("SELECT nombrecliente FROM clientes WHERE id=?", 1));
        assertEquals("Mi Empresa", consultar("SELECT nombre FROM config WHERE id=?", 1));
        assertEquals("Proveedor General", consultar("SELECT nombre FROM proveedor WHERE id=?", 1));
        // A new database starts with an empty seal, which verificarIntegridad accepts as nothing
        // to compare.
        assertEquals("", consultar("SELECT hash_integridad FROM config WHERE id=?", 1));
    }

    @Test
    void creacionFallidaNoSeAnunciaComoExito() throws Exception {
        // Un directorio en lugar del archivo: la BD no se puede crear.
        Files.deleteIfExists(Path.of("sistema.db"));
        Files.createDirectory(Path.of("sistema.db"));
        try {
            JProgressBar barra = new JProgressBar();
            barra.setStringPainted(true);
            ConexionUniversal.inicializarBDConBarra(null, barra);
            // Creation runs in the background, so the test polls the bar text every 100 ms, for up
            // to 10 s, until it shows one of the two final states.
            for (int i = 0; i < 100 && !barra.getString().matches("Error|Completado"); i++) Thread.sleep(100);
            assertEquals("Error", barra.getString());
        } finally {
            // The directory is removed even when the test fails, so that later tests can create
            // the database file.
            Files.delete(Path.of("sistema.db"));
        }
    }

    @Test
    void cadaConexionExigeLlavesForaneas() throws Exception {
        bdNueva();
        // No customer has id 999, so the insert is expected to be rejected because connections
        // from getConnection enforce foreign keys.
        assertThrows(SQLException.class, () -> ejecutar(
                "INSERT INTO ventas (cliente, vendedor, total, fecha, recibido, cambio) VALUES (?, ?, ?, ?, ?, ?)",
                999, "Caja", 10.0, "2026-01-01", 10.0, 0.0));
    }

    @Test
    void migracionesHasheanSoloContraseniasEnTextoPlano() throws Exception {
        bdNueva();
        String hash = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        ejecutar(INSERTAR_USUARIO, "Ana", "ana@correo.example", "secreto", "Cajero");
        ejecutar(INSERTAR_USUARIO, "Luis", "luis@correo.example", hash, "Cajero");
        // Running the migrations twice checks that a password already in hashed form is not hashed
        // again on the second pass.
        for (int i = 0; i < 2; i++) {
            try (var con = ConexionUniversal.getConnection()) {
                ConexionUniversal.ejecutarMigraciones(con);
            }
        }
        // Ana's plain-text password must become a 64-character lowercase hex value, while Luis's
        // value, already in that form, stays unchanged.
        assertEquals("df733656293a19c54f69093ba916f0a1a2a3c151fc95c13f3a794c2631eeb3a6",
                consultar("SELECT pass FROM usuarios WHERE correo=?", "ana@correo.example"));
        assertEquals(hash, consultar("SELECT pass FROM usuarios WHERE correo=?", "luis@correo.example"));
    }

    @Test
    void estadoDeConfiguracion() throws Exception {
        bdNueva();
        // Both flags are false on a fresh database and become true once an Administrador user
        // exists and the database is marked as configured.
        assertFalse(ConexionUniversal.existeAdministrador());
        assertFalse(ConexionUniversal.bdEstaConfigurada());
        ejecutar(INSERTAR_USUARIO, "Admin", "admin@correo.example", "clave", "Administrador");
        ConexionUniversal.marcarBDConfigurada();
        assertTrue(ConexionUniversal.existeAdministrador());
        assertTrue(ConexionUniversal.bdEstaConfigurada());
    }

    @Test
    void reiniciarDesdeClasesAvisaYSale() throws Exception {
        // This runs in a child JVM because reiniciarApp ends the process; the child must exit with
        // status 0, and its output must mention modo desarrollo.
        assertTrue(correr(Map.of(), "reiniciar").contains("modo desarrollo"));
    }
}
