package Modelo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class LicenciaManager {

    // Tipo de licencia guardado en la BD local: PERMANENTE, ANUAL, MENSUAL o vacío.
    public static String getTipoLicencia() {
        try {
            return leerConfig("tipo_licencia")[0].trim();
        } catch (Exception e) {
            System.err.println("LicenciaManager.getTipoLicencia: " + e.getMessage());
            return "";
        }
    }

    // ── IDs del equipo ───────────────────────────────────────────────────────
    // ID de disco: en Windows el número de serie del volumen del sistema;
    // en otros sistemas se deriva del machine-id (o del nombre del equipo).
    public static String getDiskId() {
        try {
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                Process p = new ProcessBuilder("cmd", "/c", "vol",
                        System.getenv().getOrDefault("SystemDrive", "C:"))
                        .redirectErrorStream(true).start();
                String[] partes = new String(p.getInputStream().readAllBytes()).trim().split("\\s+");
                return partes[partes.length - 1];
            }
            for (String ruta : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                Path archivo = Path.of(ruta);
                if (Files.isReadable(archivo)) return agrupar(Files.readString(archivo).trim(), 8);
            }
            return agrupar(InetAddress.getLocalHost().getHostName(), 8);
        } catch (Exception e) {
            System.err.println("LicenciaManager.getDiskId: " + e.getMessage());
            return "";
        }
    }

    // ID de hardware: la MAC de la primera interfaz de red física activa;
    // si no hay ninguna, el ID de disco.
    public static String getHwidHardware() {
        try {
            NetworkInterface elegida = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length == 6 && ni.isUp() && !ni.isLoopback() && !ni.isVirtual()
                        && (elegida == null || ni.getIndex() < elegida.getIndex())) {
                    elegida = ni;
                }
            }
            if (elegida != null) return agrupar(Arrays.toString(elegida.getHardwareAddress()), 8);
        } catch (Exception e) {
            System.err.println("LicenciaManager.getHwidHardware: " + e.getMessage());
        }
        return getDiskId();
    }

    // ── Códigos ──────────────────────────────────────────────────────────────
    // Un código NVP- vale solo para el ID de disco de este equipo.
    public static boolean validarCodigoPermanente(String codigo) {
        String diskId = getDiskId();
        return !diskId.isEmpty()
                && ("NVP-" + agrupar("PERMANENTE|" + diskId, 12)).equalsIgnoreCase(codigo.trim());
    }

    // El código de desbloqueo de Soporte vale para el ID de hardware de este equipo
    // y solo el día en que se emite. Si es correcto, vuelve a sellar la integridad.
    public static boolean aplicarCodigoDesbloqueo(String codigo) {
        String esperado = agrupar("DESBLOQUEO|" + getHwidHardware() + "|" + LocalDate.now(), 12);
        if (!esperado.equalsIgnoreCase(codigo.trim())) return false;
        actualizarHashIntegridad();
        return true;
    }

    // ── Integridad ───────────────────────────────────────────────────────────
    // Sella los campos de licencia en config.hash_integridad; un cambio hecho
    // fuera del sistema deja de coincidir con el sello.
    public static void actualizarHashIntegridad() {
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE config SET hash_integridad=? WHERE id=1")) {
            ps.setString(1, calcularSello());
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("LicenciaManager.actualizarHashIntegridad: " + e.getMessage());
        }
    }

    // Sin sello (instalación nueva) no hay nada que comparar.
    public static boolean verificarIntegridad() {
        try {
            String sello = leerConfig("hash_integridad")[0];
            return sello.isEmpty() || sello.equals(calcularSello());
        } catch (Exception e) {
            System.err.println("LicenciaManager.verificarIntegridad: " + e.getMessage());
            return false;
        }
    }

    // ── Autorización remota ──────────────────────────────────────────────────
    // La base remota debe tener una licencia activa para el código guardado y este equipo.
    public static boolean estaAutorizado() {
        try {
            String[] cfg = leerConfig("licencia", "tabla_prefijo");
            if (cfg[0].isEmpty()) return false;
            try (Connection con = MySQLConexion.getConnection();
                 PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + cfg[1]
                         + "licencias WHERE codigo=? AND disk_id=? AND activa=1")) {
                ps.setString(1, cfg[0]);
                ps.setString(2, getDiskId());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        } catch (Exception e) {
            System.err.println("LicenciaManager.estaAutorizado: " + e.getMessage());
            return false;
        }
    }

    // Lee columnas de la fila config (id=1); vacías si faltan.
    static String[] leerConfig(String... columnas) throws SQLException {
        String[] valores = new String[columnas.length];
        Arrays.fill(valores, "");
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT " + String.join(", ", columnas) + " FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                for (int i = 0; i < columnas.length; i++) valores[i] = Objects.toString(rs.getString(i + 1), "");
            }
        }
        return valores;
    }

    private static String calcularSello() throws SQLException {
        return LoginDAO.sha256(String.join("|", leerConfig("licencia", "tipo_licencia", "fecha_primer_uso")));
    }

    // Primeros n caracteres del SHA-256 del texto, en mayúscula y en grupos de 4.
    private static String agrupar(String texto, int n) {
        String h = LoginDAO.sha256(texto).substring(0, n).toUpperCase();
        return String.join("-", h.split("(?<=\\G.{4})"));
    }
}
