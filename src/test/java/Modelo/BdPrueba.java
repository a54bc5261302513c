/*
 * Test helpers that rebuild the local database and run parameterized statements against it. They
 * can also launch this class's main in a child JVM, so code that ends the process or reads
 * environment variables can be checked through the child's captured output and exit status.
 */
package Modelo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

// Apoyo de las pruebas: BD nueva en target/sistema.db (directorio de trabajo de surefire)
// y un proceso aparte para lo que sale del programa o lee variables de entorno.
class BdPrueba {

    static void bdNueva() throws Exception {
        // The file is deleted first so that getConnection starts from an empty database before
        // crearTablas runs.
        Files.deleteIfExists(Path.of("sistema.db"));
        try (Connection con = ConexionUniversal.getConnection()) {
            ConexionUniversal.crearTablas(con);
        }
    }

    static void ejecutar(String sql, Object... valores) throws SQLException {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = preparar(con, sql, valores)) {
            ps.executeUpdate();
        }
    }

    static String consultar(String sql, Object... valores) throws SQLException {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = preparar(con, sql, valores);
             ResultSet rs = ps.executeQuery()) {
            // Returns only the first column of the first row, or null when the query matches
            // nothing.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement preparar(Connection con, String sql, Object... valores) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC parameters are 1-based, so value i binds to placeholder i+1.
        for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
        return ps;
    }

    // Corre main de esta clase en otra JVM, con el mismo directorio de trabajo.
    static String correr(Map<String, String> entorno, String accion) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                BdPrueba.class.getName(), accion).redirectErrorStream(true);
        pb.environment().putAll(entorno);
        Process p = pb.start();
        String salida = new String(p.getInputStream().readAllBytes());
        // A non-zero exit status fails the calling test, with the child's combined output as the
        // message.
        if (p.waitFor() != 0) throw new AssertionError(salida);
        return salida;
    }

    public static void main(String[] args) {
        // args[0] picks the scenario: reiniciar calls reiniciarApp, and anything else runs the
        // startup check with no parent window.
        if (args[0].equals("reiniciar")) ConexionUniversal.reiniciarApp();
        else DemoManager.verificarAlIniciar(null);
    }
}
