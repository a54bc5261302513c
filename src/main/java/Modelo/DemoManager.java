/*
 * Runs the trial and licence checks for a point-of-sale desktop app, storing its state in the
 * `config` row with id 1 of a SQLite database. `verificarAlIniciar` runs first: it imports a
 * licence file left by the installer, stamps the first-use date if the app is unlicensed, and
 * warns near the end of the trial. `verificarAlLogin` then gates each login. It checks the
 * integrity hash first, then the licence type, then the remaining trial days. Every write to
 * `config` (first-use date, licence code, licence type) is followed by
 * `LicenciaManager.actualizarHashIntegridad()` so the next integrity check passes. The static
 * fields `dialogoActivo` and `licenciaActivadaEnDialogo` carry state between the modal plan dialog
 * and its click handlers.
 */
package Modelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DemoManager {

    public static final boolean IS_DEMO       = true;
    /**
     * Length of the trial in days: returned as-is before a first-use date exists, and the base
     * from which elapsed days are subtracted.
     */
    public static final int     DIAS_PRUEBA   = 15;

    
    // DIÁLOGO DE DESBLOQUEO POR INTEGRIDAD
    private static boolean mostrarDialogoDesbloqueoIntegridad(JFrame parent) {
        // Shown when the integrity check fails; returns true only when the user presses OK and
        // `LicenciaManager.aplicarCodigoDesbloqueo` accepts the trimmed code, and false on cancel,
        // close or a rejected code.
        String hwid=LicenciaManager.getHwidHardware();
        JPanel panel = new JPanel(new GridLayout(0,1,0,6));
        panel.add(new JLabel("<html><b>La base de datos fue modificada externamente.</b>"
                + "<br><br>Para continuar, solicita un código de desbloqueo a Soporte"
                + "<br>por WhatsApp o correo indicando tu ID de equipo:"
                + "<br><br><b>" + hwid + "</b><br></html>"));
        JTextField txtCodigo = new JTextField();
        txtCodigo.setFont(new Font(Font.MONOSPACED,Font.BOLD,14));
        panel.add(new JLabel("Código de desbloqueo:"));
        panel.add(txtCodigo);
        JButton btnWA = new JButton("Contactar Soporte por WhatsApp");
        // Opens a WhatsApp chat prefilled with the hardware ID; any failure to encode or launch
        // the browser is swallowed, so the dialog simply stays open.
        btnWA.addActionListener(e -> {
            try {
                String msg  = "Necesito un código de desbloqueo para NextVenta.\nID de equipo: " + hwid;
                String urlWA = "https://wa.me/520000000000?text=" + URLEncoder.encode(msg,"UTF-8");
                Desktop.getDesktop().browse(new URI(urlWA));
            } catch (Exception ignored) {}
        });
        panel.add(btnWA);
        int result = JOptionPane.showConfirmDialog(parent, panel,
                "Sistema bloqueado — Soporte requerido",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        // Cancel and closing the window both give a result other than OK_OPTION and leave the
        // system locked.
        if (result != JOptionPane.OK_OPTION) return false;
        String codigo = txtCodigo.getText().trim();
        if (LicenciaManager.aplicarCodigoDesbloqueo(codigo)) {
            JOptionPane.showMessageDialog(parent, "Acceso restaurado correctamente.",
                    "Desbloqueo exitoso", JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
        JOptionPane.showMessageDialog(parent,
                "Código incorrecto o expirado.\nSolicita un nuevo código a Soporte.",
                "Código inválido", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    
    // DETECCIÓN DE PRIMER USO
    
    public static boolean registrarPrimerUso() {
        // True only once the UPDATE has actually run, so an exception before it keeps the result
        // false and skips the hash update.
        boolean fechaRegistrada = false;
        try (Connection con = ConexionUniversal.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT fecha_primer_uso FROM config WHERE id=1")) {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    String fecha = rs.getString("fecha_primer_uso");
                    // A date is written only when the column is null or blank, so repeated calls
                    // never move the trial start forward.
                    if (fecha == null || fecha.trim().isEmpty()) {
                        // DATE('now') usa UTC en SQLite — igualamos con localtime
                        try (PreparedStatement upd = con.prepareStatement(
                                "UPDATE config SET fecha_primer_uso=date('now','localtime') WHERE id=1")) {
                            upd.executeUpdate();
                        }
                        fechaRegistrada = true;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller still proceeds and `getDiasRestantes` then
            // decides from whatever is stored.
            System.err.println("DemoManager.registrarPrimerUso: " + e.getMessage());
        }
        // Si se registró la fecha por primera vez, sellar también el hash de integridad
        // para evitar falso-positivo de integridad en el próximo login.
        if (fechaRegistrada) LicenciaManager.actualizarHashIntegridad();
        return fechaRegistrada;
    }

    
    // CÁLCULO DE DÍAS RESTANTES — SOLO SQLite
    // SQLite calcula toda la aritmética de fechas con su propio reloj.
    // fecha_primer_uso se guarda como date('now','localtime') sin hora;
    // se compara con julianday('now','localtime') para usar hora local en ambos lados.

    public static int getDiasRestantes() {
        // Every failure path returns 0, which callers treat as an expired trial, so an unreadable
        // database locks rather than extends the trial.
        try (Connection con = ConexionUniversal.getConnection()) {

            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT fecha_primer_uso FROM config WHERE id=1")) {
                ResultSet rs = ps.executeQuery();
                // No `config` row at all counts as expired.
                if (!rs.next()) return 0;

                String fecha = rs.getString(1);
                // No date yet means the trial has not started, so the full trial length is
                // reported.
                if (fecha == null || fecha.trim().isEmpty())
                    return DIAS_PRUEBA;

                String fechaNorm = normalizarFecha(fecha.trim());
                // A malformed stored value is treated as expired rather than passed to SQLite,
                // where it could yield NULL.
                if (fechaNorm == null) return 0;

                // Comparar en hora LOCAL ambos lados.
                try (PreparedStatement ps2 = con.prepareStatement(
                        "SELECT CAST(julianday('now','localtime') - julianday(?) AS INTEGER)")) {
                    // julianday of a bare date is midnight, while 'now' carries the time of day,
                    // so the CAST truncates the fraction: on the first-use day the difference is 0
                    // and all 15 days remain.
                    ps2.setString(1, fechaNorm);
                    ResultSet rs2 = ps2.executeQuery();
                    if (!rs2.next()) return 0;
                    int dias = rs2.getInt(1);
                    // getInt returns 0 for SQL NULL, which would wrongly mean a full trial;
                    // wasNull catches that case.
                    if (rs2.wasNull()) return 0; // fecha corrupta o ilegible
                    // Example: after 4 whole days, 15 - 4 = 11 remain; after 20 days, 15 - 20 = -5
                    // is clamped to 0.
                    return Math.max(0, DIAS_PRUEBA - dias);
                }
            }

        } catch (Exception e) {
            System.err.println("DemoManager.getDiasRestantes: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Expired means zero days left, which also covers every error path of `getDiasRestantes`.
     */
    public static boolean estaVencido() { return getDiasRestantes() <= 0; }

    /**
     * Only the three types PERMANENTE, ANUAL and MENSUAL count as a licence, compared
     * case-insensitively; a null type compares false, so it counts as unlicensed.
     */
    public static boolean estaEnPeriodoPrueba() {
        String tipo = LicenciaManager.getTipoLicencia();
        boolean tienePermanente = "PERMANENTE".equalsIgnoreCase(tipo);
        boolean tieneAnual      = "ANUAL".equalsIgnoreCase(tipo);
        boolean tieneMensual    = "MENSUAL".equalsIgnoreCase(tipo);
        boolean tieneLicencia   = tienePermanente || tieneAnual || tieneMensual;
        return !tieneLicencia && !estaVencido();
    }

    
    /**
     * Si existe un archivo nextventa.lic en %APPDATA%\NextVenta\,
     * lee el código, lo activa en la BD local y lo borra.
     * Permite que el instalador active una licencia automáticamente
     * sin necesidad de ingresar el código manualmente.
     *
     * Reglas de validación:
     *   NVP- → validarCodigoPermanente
     *   NVM- → sin validación local
     *   resto → sin validación local
     */
    private static void activarLicenciaDesdeArchivoSiExiste() {
        // The licence file is read from the APPDATA folder; on systems without that variable,
        // nothing happens.
        try {
            String appData = System.getenv("APPDATA");
            if (appData == null) return;
            File licFile = new File(new File(appData, "NextVenta"), "nextventa.lic");
            if (!licFile.exists()) return;
            // The code is trimmed and upper-cased before the prefix checks, so a lower-case "nvp-"
            // prefix is still recognised.
            String codigo = new String(Files.readAllBytes(
                    licFile.toPath())).trim().toUpperCase();
            // The file is deleted before validation, so an empty or invalid code is consumed and
            // not retried on the next start.
            licFile.delete();
            if (codigo.isEmpty()) return;

            // Detectar tipo y validar si aplica
            String tipo;
            // Only NVP- codes are checked locally against this machine; NVM- codes become MENSUAL
            // and every other code becomes ANUAL, all without a local check.
            if (codigo.startsWith("NVP-")) {
                if (!LicenciaManager.validarCodigoPermanente(codigo)) {
                    System.err.println("[LIC] nextventa.lic: código permanente inválido para este equipo");
                    return;
                }
                tipo = "PERMANENTE";
            } else if (codigo.startsWith("NVM-")) {
                tipo = "MENSUAL";
            } else {
                tipo = "ANUAL";
            }

            // Escribir en BD local con UPDATE directo
            try (Connection con = ConexionUniversal.getConnection();
                 PreparedStatement ps = con.prepareStatement(
                         "UPDATE config SET licencia=?, tipo_licencia=? WHERE id=1")) {
                ps.setString(1, codigo);
                ps.setString(2, tipo);
                ps.executeUpdate();
            }
            // Reseals the integrity hash after the licence columns change, otherwise the next
            // login would raise the unlock dialog.
            LicenciaManager.actualizarHashIntegridad();
            System.out.println("[LIC] Licencia " + tipo + " activada desde instalador.");
        } catch (Exception e) {
            System.err.println("[LIC] activarLicenciaDesdeArchivoSiExiste: " + e.getMessage());
        }
    }

    
    // VERIFICACIÓN AL INICIAR
    
    public static void verificarAlIniciar(JFrame parent) {
        // Activar licencia desde archivo del instalador si existe
        // (debe ir ANTES de registrarPrimerUso para que el trial no arranque si ya hay licencia)
        activarLicenciaDesdeArchivoSiExiste();

        // Runs after the file import so that a licence just installed skips the trial entirely.
        String tipo = LicenciaManager.getTipoLicencia();
        // Si no hay licencia activa → estamos en período de prueba
        if ("PERMANENTE".equalsIgnoreCase(tipo)
                || "ANUAL".equalsIgnoreCase(tipo)
                || "MENSUAL".equalsIgnoreCase(tipo)) {
            return;
        }

        // Stamps the first-use date, so `getDiasRestantes` counts from the first unlicensed start.
        registrarPrimerUso();
        int dias = getDiasRestantes();
        // The warning appears only in the last five days (1 to 5); at 0 days nothing is shown
        // here, and `verificarAlLogin` blocks access instead.
        if (dias > 0 && dias <= 5) {
            Object[] opciones = {"Activar licencia ahora", "Continuar en modo prueba"};
            int resp = JOptionPane.showOptionDialog(parent,
                    "<html><center><b>Período de prueba</b><br><br>"
                    + "Te quedan <b>" + dias + " día(s)</b> de prueba gratuita.<br>"
                    + "Adquiere tu licencia para no perder el acceso.</center></html>",
                    "Aviso de prueba", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, opciones, opciones[1]);
            // Index 0 is "Activar licencia ahora"; closing the dialog returns -1, which continues
            // in trial mode.
            if (resp == 0) mostrarDialogoVencido(parent);
        }
    }

    
    // VERIFICACIÓN AL LOGIN
    public static boolean verificarAlLogin(JFrame parent) {
        // The integrity check comes first, so even a licensed install must pass it or enter an
        // unlock code.
        if (!LicenciaManager.verificarIntegridad())
            return mostrarDialogoDesbloqueoIntegridad(parent);
        String tipo = LicenciaManager.getTipoLicencia();
        if ("PERMANENTE".equalsIgnoreCase(tipo)) return true;
        if ("ANUAL".equalsIgnoreCase(tipo))      return true;
        if ("MENSUAL".equalsIgnoreCase(tipo))    return true;
        // An unexpired trial passes; otherwise access depends on a licence being activated in the
        // plan dialog.
        if (!estaVencido()) return true;
        return mostrarDialogoVencido(parent);
    }

    
    // DIÁLOGO VENCIDO
    // Guarda referencia al diálogo activo para evitar duplicados
    
    private static JDialog  dialogoActivo              = null;
    /**
     * Set by `activarConCodigo` while the modal dialog is open and read once `setVisible` returns;
     * it is reset at the start of each showing.
     */
    private static boolean  licenciaActivadaEnDialogo  = false;

    public static boolean mostrarDialogoVencido(JFrame parent) {
        // Si ya está abierto, no crear uno nuevo
        if (dialogoActivo != null && dialogoActivo.isVisible()) return false;
        // The check just above returns false without opening a second dialog if one is already
        // visible.
        licenciaActivadaEnDialogo = false;

        // Only chooses the title and header text; the dialog also serves voluntary activation from
        // the startup warning, when the trial is still running.
        boolean vencido = estaVencido();
        JDialog dlg = new JDialog(parent,
                vencido ? "Período de prueba terminado" : "Activar licencia", true);
        // Stored before the dialog is shown so that a reentrant call during the modal loop sees it
        // as visible.
        dialogoActivo = dlg;
        dlg.setSize(820, 680);
        dlg.setLocationRelativeTo(parent);
        // Closing the window disposes it; `licenciaActivadaEnDialogo` stays false unless a handler
        // set it first.
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setResizable(false);
        dlg.setLayout(new BorderLayout(10, 10));
        dlg.getContentPane().setBackground(Color.WHITE);

        // ENCABEZADO
        JLabel header = new JLabel(vencido
            ? "<html><center><br>"
              + "<b style='font-size:15px'>Tu período de prueba ha terminado</b><br><br>"
              + "<span style='color:gray;font-size:12px'>Elige la licencia que mejor se adapte a tu negocio</span><br><br>"
              + "</center></html>"
            : "<html><center><br>"
              + "<b style='font-size:15px'>Activa tu licencia de NextVenta</b><br><br>"
              + "<span style='color:gray;font-size:12px'>Elige el plan que mejor se adapte a tu negocio</span><br><br>"
              + "</center></html>");
        header.setHorizontalAlignment(SwingConstants.CENTER);
        dlg.add(header, BorderLayout.NORTH);

        // OPCIONES DE PLAN
        ButtonGroup grupo = new ButtonGroup();
        // The three panels share one ButtonGroup, so at most one plan radio is selected;
        // Permanente (true here) starts selected.
        JPanel panelMens = crearPanel("Mensual", "$400 MXN", "por mes", new String[]{
            "✅ Punto de venta con código de barras",
            "✅ Gestión de clientes, productos y proveedores",
            "✅ Control de stock automático",
            "✅ Impresión de tickets (58, 72, 80mm)",
            "✅ Historial de ventas con búsqueda",
            "✅ Corte de caja — exporta a PDF y Excel",
            "✅ Respaldo en la nube incluido",
            "✅ Recuperación de datos ante pérdida",
            "✅ Actualizaciones automáticas",
            "⚠ Solo 1 computadora",
            "⚠ Se renueva cada mes"},
            grupo, false, new Color(255, 160, 40));

        JPanel panelAnual = crearPanel("Anual", "$2,500 MXN", "por año", new String[]{
            "✅ Todo lo del plan Mensual incluido",
            "✅ Ahorra $2,300 MXN vs pago mensual",
            "✅ Hasta 2 computadoras sincronizadas",
            "✅ Sincronización en la nube cada 2 min",
            "✅ Apartados y reservas con abonos",
            "✅ Módulo de cotizaciones",
            "✅ Promociones y precios especiales",
            "✅ Múltiples usuarios con roles",
            "✅ Logo y mensaje en tickets",
            "✅ Políticas de garantía configurables",
            "✅ Soporte prioritario por WhatsApp",
            "⚠ Se renueva cada año"},
            grupo, false, new Color(51, 204, 255));

        JPanel panelPerm = crearPanel("Permanente", "$1,500 MXN", "pago único", new String[]{
            "✅ Todo lo del plan Mensual incluido",
            "✅ Pago único, sin renovaciones",
            "✅ Sin fecha de vencimiento",
            "✅ Facturación electrónica CFDI 4.0",
            "✅ Integración con Facturama",
            "✅ Impresión de etiquetas de productos",
            "✅ Reportes en Excel y PDF",
            "✅ Configuración de datos fiscales",
            "✅ Ideal para negocios establecidos",
            "⚠ Solo 1 computadora",
            "⚠ Sin respaldo en la nube"},
            grupo, true, new Color(100, 200, 100));

        JPanel panelOpciones = new JPanel(new GridLayout(1, 3, 12, 0));
        panelOpciones.setBackground(Color.WHITE);
        panelOpciones.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        panelOpciones.add(panelMens);
        panelOpciones.add(panelAnual);
        panelOpciones.add(panelPerm);
        dlg.add(panelOpciones, BorderLayout.CENTER);

        // PIE
        JPanel panelBtns = new JPanel(new BorderLayout(5, 5));
        panelBtns.setBackground(Color.WHITE);
        panelBtns.setBorder(BorderFactory.createEmptyBorder(5, 20, 15, 20));

        JButton btnWA = new JButton("Solicitar licencia por WhatsApp");
        btnWA.setBackground(new Color(37, 211, 102));
        btnWA.setForeground(Color.WHITE);
        btnWA.setBorderPainted(false);
        btnWA.setFont(new Font("Poppins", Font.BOLD, 13));
        btnWA.setPreferredSize(new Dimension(0, 40));
        btnWA.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The panels are passed in so the handler can read which plan radio is selected at click
        // time.
        btnWA.addActionListener(e -> enviarWhatsApp(dlg, panelMens, panelAnual, panelPerm));

        JLabel lblCodigo = new JLabel(
            "<html><center><a href='#' style='color:gray;font-size:11px'>"
            + "¿Ya tienes un código de activación? Haz clic aquí"
            + "</a></center></html>");
        lblCodigo.setHorizontalAlignment(SwingConstants.CENTER);
        lblCodigo.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The label is styled as a link but has no real href; clicking anywhere on it opens the
        // code prompt.
        lblCodigo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) { activarConCodigo(dlg); }
        });

        panelBtns.add(btnWA,       BorderLayout.CENTER);
        panelBtns.add(lblCodigo,   BorderLayout.SOUTH);
        dlg.add(panelBtns,         BorderLayout.SOUTH);
        // The dialog is modal, so this call blocks until a handler or the user disposes it; only
        // then is the flag below read.
        dlg.setVisible(true);
        return licenciaActivadaEnDialogo;
    }

    
    private static JPanel crearPanel(String titulo, String precio, String subtitulo,
    String[] beneficios, ButtonGroup grupo,
    boolean seleccionado, Color acento) {
// A vertical BoxLayout stacks the radio, price, subtitle and one label per benefit, each with
// fixed spacing.
JPanel panel = new JPanel();
panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
panel.setBackground(Color.WHITE);
// The accent border depends only on `seleccionado` at build time; changing the radio later does
// not redraw it.
panel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(seleccionado ? acento : new Color(200, 200, 200), 2, true),
        BorderFactory.createEmptyBorder(15, 15, 15, 15)));

JRadioButton radio = new JRadioButton(titulo);
radio.setFont(new Font("Poppins", Font.BOLD, 14));
radio.setSelected(seleccionado);
radio.setBackground(Color.WHITE);
// The action command equals the title, though `isPanelSelected` identifies the plan by panel
// rather than by command.
radio.setActionCommand(titulo);
grupo.add(radio);
radio.setAlignmentX(Component.LEFT_ALIGNMENT);

JLabel lblPrecio = new JLabel(precio);
lblPrecio.setFont(new Font("Poppins", Font.BOLD, 20));
lblPrecio.setForeground(acento);
lblPrecio.setAlignmentX(Component.LEFT_ALIGNMENT);

JLabel lblSub = new JLabel(subtitulo);
lblSub.setFont(new Font("Poppins", Font.ITALIC, 11));
lblSub.setForeground(Color.GRAY);
lblSub.setAlignmentX(Component.LEFT_ALIGNMENT);

panel.add(radio);
panel.add(Box.createVerticalStrut(5));
panel.add(lblPrecio);
panel.add(lblSub);
panel.add(Box.createVerticalStrut(12));

for (String b : beneficios) {
// Each benefit is wrapped in HTML so the label can wrap the text within the panel width.
JLabel lbl = new JLabel("<html>" + b + "</html>");
lbl.setFont(new Font("Poppins", Font.PLAIN, 12));
lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
panel.add(lbl);
panel.add(Box.createVerticalStrut(4));
}
return panel;
}

// Indica si el panel contiene el RadioButton seleccionado
private static boolean isPanelSelected(JPanel panel) {
// Scans only the panel's direct children, which works because `crearPanel` adds the radio directly
// to the panel.
for (Component c : panel.getComponents()) {
if (c instanceof JRadioButton rb && rb.isSelected()) {
return true;
}
}
return false;
}

private static void enviarWhatsApp(JDialog dlg, JPanel panelMens,
        JPanel panelAnual, JPanel panelPerm) {
// Anual is the fallback when neither the Mensual nor the Permanente radio is selected.
String tipo = "Anual";
String precio = "$2,500 MXN/año";
if (isPanelSelected(panelMens)) {
tipo = "Mensual";
precio = "$400 MXN/mes";
} else if (isPanelSelected(panelPerm)) {
tipo = "Permanente";
precio = "$1,500 MXN (pago único)";
}
// The message sends the disk ID from `getDiskId`, not the hardware ID used in the integrity unlock
// dialog.
String hwid = LicenciaManager.getDiskId();
String msg  = "Hola, quiero activar NextVenta.\n"
        + "Tipo de licencia: " + tipo + " (" + precio + ")\n"
        + "ID de equipo: " + hwid;
try {
    String url = "https://wa.me/520000000000?text="
            + URLEncoder.encode(msg, "UTF-8");
    Desktop.getDesktop().browse(new URI(url));
} catch (Exception ex) {
    // If encoding or launching the browser fails, a support contact is shown instead.
    JOptionPane.showMessageDialog(dlg,
            "Contacta a Soporte: +52 000 000 0000");
}
}

    
    // ACTIVAR CON CÓDIGO — con validación MySQL al momento
    
    private static void activarConCodigo(JDialog dlg) {
        String codigo = JOptionPane.showInputDialog(dlg,
                "Ingresa tu código de activación:",
                "Activar licencia", JOptionPane.PLAIN_MESSAGE);
        // Cancel returns null and is treated the same as a blank entry: nothing is saved.
        if (codigo == null || codigo.trim().isEmpty()) return;
        // Normalised to upper case so the prefix checks and the stored value do not depend on how
        // the user typed the code.
        codigo = codigo.trim().toUpperCase();

        if (codigo.startsWith("NVP-")) {
            // Permanente: valida localmente
            if (!LicenciaManager.validarCodigoPermanente(codigo)) {
                JOptionPane.showMessageDialog(dlg,
                        "El código permanente no es válido para este equipo.\n"
                        + "Verifica que el código sea correcto para este equipo.",
                        "Código inválido", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A permanent code is saved only after it passes local validation; the dialog then
            // closes and `mostrarDialogoVencido` returns true.
            guardarLicenciaLocal(dlg, codigo, "PERMANENTE");
            JOptionPane.showMessageDialog(dlg,
                    "¡Licencia permanente activada!\nEl sistema se abrirá ahora.",
                    "Activación exitosa", JOptionPane.INFORMATION_MESSAGE);
            licenciaActivadaEnDialogo = true;
            dlg.dispose();

        } else if (codigo.startsWith("NVM-")) {
            // Monthly and annual codes are saved before the server check, so even a pending
            // activation is already stored locally.
            guardarLicenciaLocal(dlg, codigo, "MENSUAL");
            if (validarYConfirmarMySQL(dlg, "mensual")) licenciaActivadaEnDialogo = true;

        } else {
            // Anual: guarda y valida contra MySQL
            guardarLicenciaLocal(dlg, codigo, "ANUAL");
            // If the server check fails, the flag stays false and the dialog stays open for
            // another attempt.
            if (validarYConfirmarMySQL(dlg, "anual")) licenciaActivadaEnDialogo = true;
        }
    }

    private static void guardarLicenciaLocal(JDialog dlg, String codigo, String tipo) {
        // Overwrites the licence code and type in the single config row, replacing any earlier
        // licence.
        try (Connection con = ConexionUniversal.getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "UPDATE config SET licencia=?, tipo_licencia=? WHERE id=1")) {
            ps.setString(1, codigo);
            ps.setString(2, tipo);
            ps.executeUpdate();
        } catch (Exception e) {
            // The error is shown, but execution continues to the hash update below.
            JOptionPane.showMessageDialog(dlg, "Error al guardar el código: " + e.getMessage());
        }
        // Actualizar hash de integridad — si no,
        // el siguiente login detecta manipulación y pide desbloqueo.
        LicenciaManager.actualizarHashIntegridad();
    }

    // Método compartido: recibe el tipo como String para mostrar el mensaje correcto.
    // Si MySQL no está disponible o no autoriza, avisa que la activación queda pendiente
    // sin cerrar el diálogo.
    private static boolean validarYConfirmarMySQL(JDialog dlg, String nombreTipo) {
        // Both the MySQL connection and `LicenciaManager.estaAutorizado()` must succeed; either
        // failing leaves the activation pending.
        if (MySQLConexion.estaDisponible() && LicenciaManager.estaAutorizado()) {
            JOptionPane.showMessageDialog(dlg,
                    "¡Licencia " + nombreTipo + " activada correctamente!\n"
                    + "El sistema se abrirá ahora.",
                    "Activación exitosa", JOptionPane.INFORMATION_MESSAGE);
            // Disposing ends the modal loop in `mostrarDialogoVencido`, which then returns the
            // flag the caller sets from this result.
            dlg.dispose();
            return true;
        } else {
            JOptionPane.showMessageDialog(dlg,
                    "Código guardado. Si el servidor no está disponible,\n"
                    + "reinicia el sistema cuando tengas conexión.",
                    "Activación pendiente", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    
    // NORMALIZAR FECHA
    
    // Convierte fecha_primer_uso ('YYYY-MM-DD') a un formato comparable.
    // Verifica que el mes y día sean válidos rechazando fechas como 2020-13-40
    // que pueden provocar resultados NULL en el cálculo de días restantes.
    private static String normalizarFecha(String fecha) {
        try {
            // Splits on hyphens: a value with a time part gives a third piece such as "DD HH:MM",
            // whose parse throws and leads to null.
            String[] p = fecha.split("-");
            if (p.length != 3) return null;
            int y = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            int d = Integer.parseInt(p[2].trim());
            // Rejects years before 2000, months outside 1 to 12 and days outside 1 to 31; any of
            // these makes `getDiasRestantes` report 0.
            if (y < 2000 || m < 1 || m > 12 || d < 1 || d > 31) return null;
            // Pads the parts, so month "3" and day "7" become "03" and "07", the zero-padded form
            // SQLite's julianday reads.
            return String.format("%04d-%02d-%02d", y, m, d);
        } catch (Exception e) { return null; }
    }
}
