/*
 * Tests the trial period and the licence checks against a fresh local database. They cover the
 * start and expiry of the trial, startup with a licence file, the login gate, and the integrity
 * seal that detects edits made outside the program.
 */
package Modelo;

import static Modelo.BdPrueba.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DemoManagerTest {

    private static final String FECHA = "UPDATE config SET fecha_primer_uso=? WHERE id=1";

    @Test
    void periodoDePruebaDe15Dias() throws Exception {
        bdNueva();
        assertTrue(DemoManager.registrarPrimerUso());
        // Only the first call records the start date; a second call returns false.
        assertFalse(DemoManager.registrarPrimerUso());
        assertEquals(15, DemoManager.getDiasRestantes());
        assertTrue(DemoManager.estaEnPeriodoPrueba());

        // Moving the start date back 15 days leaves zero days, so the trial counts as expired;
        // resealing keeps the seal in step with the edited row.
        ejecutar("UPDATE config SET fecha_primer_uso=date('now','localtime',?) WHERE id=1", "-15 days");
        LicenciaManager.actualizarHashIntegridad();
        assertEquals(0, DemoManager.getDiasRestantes());
        assertTrue(DemoManager.estaVencido());
        assertFalse(DemoManager.estaEnPeriodoPrueba());

        ejecutar(FECHA, "2020-13-40");
        // A date that cannot be parsed yields zero days rather than an error.
        assertEquals(0, DemoManager.getDiasRestantes());
    }

    @Test
    void alIniciarArrancaLaPruebaYSellaLaIntegridad() throws Exception {
        bdNueva();
        DemoManager.verificarAlIniciar(null);
        assertNotEquals("", consultar("SELECT fecha_primer_uso FROM config WHERE id=?", 1));
        assertTrue(LicenciaManager.verificarIntegridad());
    }

    @Test
    void alIniciarAplicaYBorraElArchivoDeLicencia() throws Exception {
        bdNueva();
        Path lic = Path.of("appdata", "NextVenta", "nextventa.lic");
        Files.createDirectories(lic.getParent());
        Files.writeString(lic, "nvm-prueba\n");
        // This runs in a child JVM because the licence file is looked up under APPDATA, which here
        // points at a test directory.
        correr(Map.of("APPDATA", Path.of("appdata").toAbsolutePath().toString()), "iniciar");
        assertFalse(Files.exists(lic));
        assertEquals("MENSUAL", LicenciaManager.getTipoLicencia());
        assertEquals("", consultar("SELECT fecha_primer_uso FROM config WHERE id=?", 1));
        assertTrue(LicenciaManager.verificarIntegridad());
    }

    @Test
    void alLoginPasaEnPruebaOConLicenciaYNoAlVencer() throws Exception {
        bdNueva();
        DemoManager.registrarPrimerUso();
        assertTrue(DemoManager.verificarAlLogin(null));

        ejecutar(FECHA, "2020-01-01");
        LicenciaManager.actualizarHashIntegridad();
        // With the trial expired and no licence, login tries to show a dialog, which the headless
        // test environment turns into a HeadlessException.
        assertThrows(HeadlessException.class, () -> DemoManager.verificarAlLogin(null));

        ejecutar("UPDATE config SET tipo_licencia=? WHERE id=1", "PERMANENTE");
        LicenciaManager.actualizarHashIntegridad();
        // A PERMANENTE licence lets login pass even though the start date is long past.
        assertTrue(DemoManager.verificarAlLogin(null));
    }

    @Test
    void selloDetectaCambiosHechosFueraDelSistema() throws Exception {
        bdNueva();
        assertTrue(LicenciaManager.verificarIntegridad());
        DemoManager.registrarPrimerUso();
        assertTrue(LicenciaManager.verificarIntegridad());

        ejecutar(FECHA, "2099-01-01");
        // Editing the date without resealing breaks the seal, and a wrong unlock code neither
        // passes nor reseals.
        assertFalse(LicenciaManager.verificarIntegridad());
        assertFalse(LicenciaManager.aplicarCodigoDesbloqueo("0000-0000-0000"));
        assertFalse(LicenciaManager.verificarIntegridad());
    }

    @Test
    void codigoPermanenteAjenoSeRechaza() {
        assertFalse(LicenciaManager.validarCodigoPermanente("NVP-0000-0000-0000"));
    }
}
