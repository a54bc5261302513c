/*
 * Opens JDBC connections to the remote MySQL server using the mysql_* columns of the local config
 * row, and checks whether the server can be reached, with a five-second limit in both cases.
 */
package Modelo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySQLConexion {

    private static final int TIMEOUT_SEGUNDOS = 5;

    // Conexión a la MySQL remota con los ajustes mysql_* de la fila config.
    public static Connection getConnection() throws SQLException {
        String[] cfg = LicenciaManager.leerConfig(
                "mysql_host", "mysql_puerto", "mysql_basedatos", "mysql_usuario", "mysql_password");
        // The driver takes its timeouts in milliseconds, so 5 seconds becomes 5000; an unreachable
        // host then fails within seconds instead of blocking the caller.
        int ms = TIMEOUT_SEGUNDOS * 1000;
        String url = "jdbc:mysql://" + cfg[0] + ":" + cfg[1] + "/" + cfg[2]
                + "?connectTimeout=" + ms + "&socketTimeout=" + ms;
        return DriverManager.getConnection(url, cfg[3], cfg[4]);
    }

    public static boolean estaDisponible() {
        try (Connection con = getConnection()) {
            return con.isValid(TIMEOUT_SEGUNDOS);
        } catch (Exception e) {
            System.err.println("MySQLConexion.estaDisponible: " + e.getMessage());
            return false;
        }
    }
}
