/*
 * Locates one SQLite database file, opens JDBC connections to it and keeps its schema current for
 * the rest of the program. getUrl resolves the file path once and caches it. getConnection turns
 * on foreign-key checks for each new connection and, on the first call in the JVM, applies
 * ejecutarMigraciones. crearTablas builds the base tables, applies the same migration list and
 * inserts default rows with id 1, and ejecutarMigraciones ends by converting stored user passwords
 * to SHA-256 hex. The other static helpers answer startup questions by turning any error into
 * false, and inicializarBDConBarra drives first-time creation from a Swing login window.
 */
package Modelo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Utility made only of static members; its state is the cached URL and the migration flag, both
 * shared by every thread that calls in.
 */
public class ConexionUniversal {

    /**
     * JDBC URL, computed on the first getUrl call. It stays null until then and does not change
     * afterwards within the JVM.
     */
    private static String URL = null;
    /**
     * Set once the first getConnection has run ejecutarMigraciones. It is volatile so that the
     * unsynchronized first check in getConnection sees the write made inside the lock.
     */
    private static volatile boolean migracionesEjecutadas = false;

    /**
     * Chooses where the database lives from where this class was loaded. A packaged jar puts the
     * file in a per-user data folder, and loose class folders put it in the working directory.
     */
    private static String getUrl() {
        if (URL != null) return URL;
        try {
            // The code source location is the jar file itself when packaged, or the classes output
            // directory when run from a build tree; isFile below tells the two apart.
            java.net.URL jarUrl = ConexionUniversal.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            java.io.File jarFile = new java.io.File(jarUrl.toURI());

            if (jarFile.isFile()) {
                String appData = System.getenv("APPDATA");
                java.io.File dir = new java.io.File(
                        appData != null ? appData : System.getProperty("user.home"),
                        "NextVenta");
                // Creates the folder and any missing parents. Its boolean result is ignored, so a
                // folder that already exists is fine.
                dir.mkdirs();
                URL = "jdbc:sqlite:" + new java.io.File(dir, "sistema.db").getAbsolutePath();
            } else {
                // In development the path resolves against the current working directory, so
                // launching from a different directory opens a different database.
                URL = "jdbc:sqlite:" + new java.io.File("sistema.db").getAbsolutePath();
            }
        } catch (Exception e) {
            // Any failure here, such as a null code source or a failed URI conversion, falls back
            // to a relative file name that is resolved when the connection opens.
            URL = "jdbc:sqlite:sistema.db";
        }
        return URL;
    }

    /**
     * Opens a new connection on every call. The caller owns it and must close it, as the helpers
     * here do with try-with-resources.
     */
    public static Connection getConnection() throws SQLException {
        Connection con = DriverManager.getConnection(getUrl());

        // PRAGMA foreign_keys = ON se declara por CONEXIÓN — no queda guardado
        // en el archivo, debe activarse cada vez que se abre una nueva conexión.
        // Sin esto, las FK no se validan en esta conexión: una venta podría
        // referenciar un ID de producto que ya no exista y SQLite no avisaría.
        try (Statement stmt = con.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
        }

        // Double-checked locking. The outer check skips the lock on every call after the first,
        // and the inner check stops a thread that waited on the lock from migrating a second time.
        if (!migracionesEjecutadas) {
            synchronized (ConexionUniversal.class) {
                if (!migracionesEjecutadas) {
                    // Runs on the same connection that is about to be returned, before the caller
                    // uses it. On a brand-new file the base tables do not exist yet, so the ALTER
                    // statements fail and are ignored; crearTablas runs the list again later.
                    ejecutarMigraciones(con);
                    // Set even when single migration statements failed, because
                    // ejecutarMigraciones catches its own errors. After this, connections in this
                    // JVM never migrate through this path again.
                    migracionesEjecutadas = true;
                }
            }
        }
        return con;
    }

    // ── Reiniciar la app ─────────────────────────────────────────────────────
    // Relanza el JAR por ruta absoluta. Si estamos en modo desarrollo (clases
    // sueltas, no un .jar), imprime un aviso en consola y solo sale.
    public static void reiniciarApp() {
        // Uses the same code-source lookup as getUrl. A name not ending in .jar, such as a classes
        // directory, is treated as development mode.
        try {
            java.io.File jar = new java.io.File(
                    ConexionUniversal.class.getProtectionDomain()
                            .getCodeSource().getLocation().toURI());
            if (jar.getName().endsWith(".jar")) {
                // Example: a java.home of /opt/jdk builds /opt/jdk/bin/java, so the child runs on
                // the same runtime as this process.
                String javaExe = System.getProperty("java.home")
                        + java.io.File.separator + "bin"
                        + java.io.File.separator + "java";
                // The child is started but not waited on. inheritIO makes it share this process's
                // console streams.
                new ProcessBuilder(javaExe, "-jar", jar.getAbsolutePath())
                        .inheritIO()
                        .start();
                System.err.println("reiniciarApp: relanzando " + jar.getName());
            } else {
                System.err.println("reiniciarApp: modo desarrollo — reabre el sistema manualmente.");
            }
        } catch (Exception e) {
            System.err.println("reiniciarApp: " + e.getMessage());
        }
        // Reached on every branch, including a failed launch, so the current process always ends
        // here.
        System.exit(0);
    }

    // ── Marcar la BD como ya configurada ─────────────────────────────────────
    public static void marcarBDConfigurada() {
        // Flags the config row with id 1 through the restaurada_bd column that the migrations add.
        // If that row is absent nothing changes; if the column is absent the error is only logged.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE config SET restaurada_bd=1 WHERE id=1")) {
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println("marcarBDConfigurada: " + e.getMessage());
        }
    }

    public static boolean bdEstaConfigurada() {
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT restaurada_bd FROM config WHERE id=1");
             ResultSet rs = ps.executeQuery()) {
            // True only when row id 1 exists and its flag is exactly 1. A missing row, a NULL
            // (read as 0 by getInt), a missing column or any error gives false.
            return rs.next() && rs.getInt("restaurada_bd") == 1;
        } catch (Exception e) { return false; }
    }

    /**
     * Counts users whose rol is exactly 'Administrador', so a different case or extra spaces do
     * not match. A missing table or any error reads as no administrator.
     */
    public static boolean existeAdministrador() {
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT COUNT(*) FROM usuarios WHERE rol='Administrador'");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * The file is checked first because opening a SQLite connection creates an empty database
     * file, which the check below would otherwise be run against.
     */
    public static boolean existeBaseDatos() {
        // Strips the JDBC prefix to get the path. With the relative fallback URL, this path
        // resolves against the working directory.
        java.io.File bdFile = new java.io.File(
                getUrl().replace("jdbc:sqlite:", ""));
        if (!bdFile.exists()) return false;

        // The file can exist yet hold no schema, so only a usuarios table counts as an existing
        // database. This getConnection call may also trigger the one-time migrations.
        try (Connection con = getConnection();
             ResultSet rs = con.getMetaData().getTables(null, null, "usuarios", null)) {
            return rs.next();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes one of two paths. An existing database is migrated on the calling thread and the bar
     * is left alone. Otherwise a SwingWorker creates the tables off the event thread and reports
     * through the bar and dialogs.
     */
    public static void inicializarBDConBarra(javax.swing.JFrame frameLogin,
                                             javax.swing.JProgressBar barra) {

        if (existeBaseDatos()) {
            // Called directly even if getConnection has already migrated, so the list runs again
            // on this connection; the list tolerates repeats.
            try (Connection con = getConnection()) { ejecutarMigraciones(con); }
            catch (SQLException e) {
                System.err.println("Error al abrir o migrar la base de datos: " + e.getMessage());
            }
            return;
        }

        javax.swing.SwingWorker<Void, Void> worker = new javax.swing.SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // doInBackground runs on a worker thread, so the changes to the bar are posted to
                // the event dispatch thread.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    barra.setString("Creando base de datos...");
                    barra.setIndeterminate(true);
                });
                try (Connection con = getConnection()) {
                    // crearTablas catches its own SQLExceptions. The failure branch in done is
                    // therefore reached when getConnection throws or when an unchecked exception
                    // escapes.
                    crearTablas(con);
                }
                return null;
            }
            @Override
            protected void done() {
                // done runs on the event dispatch thread, which is why it can touch the bar and
                // show dialogs directly.
                barra.setIndeterminate(false);
                // get() rethrows whatever doInBackground threw, wrapped in an ExecutionException;
                // that wrapper's message is what the error dialog shows.
                try {
                    get();
                } catch (Exception e) {
                    barra.setString("Error");
                    JOptionPane.showMessageDialog(frameLogin,
                            "No se pudo crear la base de datos:\n" + e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
                    // Returns early, so the bar stays in the frame showing "Error".
                    return;
                }
                barra.setValue(100);
                barra.setString("Completado");
                JOptionPane.showMessageDialog(frameLogin,
                        "Base de datos creada correctamente", "Éxito",
                        JOptionPane.INFORMATION_MESSAGE);
                // The bar is removed only after the success dialog is closed, because
                // showMessageDialog blocks. revalidate and repaint then lay out the frame without
                // it.
                frameLogin.remove(barra);
                frameLogin.revalidate();
                frameLogin.repaint();
            }
        };
        worker.execute();
    }

    /**
     * Builds the base schema with CREATE TABLE IF NOT EXISTS, so on an existing database tables
     * and data stay as they are. Columns added only to this list would not reach databases whose
     * tables already exist; the migration list covers those.
     */
    public static void crearTablas(Connection con) {
        // Each table that a foreign key points to (clientes, servicios, ventas, productos,
        // usuarios) appears earlier in the array than the tables that point to it.
        String[] tablas = {

                "CREATE TABLE IF NOT EXISTS clientes (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " dni TEXT," +
                        " nombrecliente TEXT NOT NULL," +
                        " telefono TEXT NOT NULL," +
                        " direccion TEXT" +
                        ");",

                "CREATE TABLE IF NOT EXISTS config (" +
                        " id INTEGER PRIMARY KEY," +
                        " ruc TEXT," +
                        " nombre TEXT NOT NULL," +
                        " telefono TEXT NOT NULL," +
                        " direccion TEXT NOT NULL," +
                        " mensaje TEXT NOT NULL," +
                        " impresora_tickets TEXT," +
                        " impresora_etiquetas TEXT," +
                        " politicas_garantia TEXT" +
                        ");",

                "CREATE TABLE IF NOT EXISTS proveedor (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " ruc TEXT NOT NULL," +
                        " nombre TEXT NOT NULL," +
                        " telefono TEXT NOT NULL," +
                        " direccion TEXT NOT NULL" +
                        ");",

                "CREATE TABLE IF NOT EXISTS productos (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " CodigoDeBarras TEXT NOT NULL," +
                        " nombre TEXT NOT NULL," +
                        " proveedor TEXT NOT NULL," +
                        " stock INTEGER NOT NULL," +
                        " precio REAL NOT NULL," +
                        " costo REAL NOT NULL" +
                        ");",

                "CREATE TABLE IF NOT EXISTS usuarios (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " nombre TEXT NOT NULL," +
                        " correo TEXT NOT NULL UNIQUE," +
                        " pass TEXT NOT NULL," +
                        " rol TEXT NOT NULL DEFAULT 'Asistente'" +
                        ");",

                "CREATE TABLE IF NOT EXISTS servicios (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " id_cliente INTEGER NOT NULL," +
                        " nombre_cliente TEXT NOT NULL," +
                        " telefono_cliente TEXT NOT NULL," +
                        " marca TEXT NOT NULL," +
                        " modelo TEXT NOT NULL," +
                        " contrasenia_dispositivo TEXT NOT NULL," +
                        " descripcionfalla TEXT NOT NULL," +
                        " observaciones TEXT NOT NULL," +
                        " reparacion TEXT NOT NULL," +
                        " fecha TEXT NOT NULL," +
                        " costo REAL NOT NULL," +
                        " cambio REAL NOT NULL," +
                        " num_orden_servicio INTEGER," +
                        " status_servicio TEXT," +
                        " status_pago TEXT," +
                        " FOREIGN KEY (id_cliente) REFERENCES clientes(id) ON DELETE CASCADE" +
                        ");",

                "CREATE TABLE IF NOT EXISTS detalle_servicios (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " id_servicio INTEGER NOT NULL," +
                        " precio REAL NOT NULL," +
                        " FOREIGN KEY (id_servicio) REFERENCES servicios(id) ON DELETE CASCADE" +
                        ");",

                "CREATE TABLE IF NOT EXISTS ventas (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " cliente INTEGER NOT NULL," +
                        " vendedor TEXT NOT NULL," +
                        " total REAL NOT NULL," +
                        " fecha TEXT NOT NULL," +
                        " recibido REAL NOT NULL," +
                        " cambio REAL NOT NULL," +
                        " FOREIGN KEY (cliente) REFERENCES clientes(id) ON DELETE CASCADE" +
                        ");",

                "CREATE TABLE IF NOT EXISTS detalle_ventas (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " id_venta INTEGER NOT NULL," +
                        " id_producto INTEGER NOT NULL," +
                        " cantidad INTEGER NOT NULL," +
                        " precio REAL NOT NULL," +
                        " FOREIGN KEY (id_venta) REFERENCES ventas(id) ON DELETE CASCADE," +
                        " FOREIGN KEY (id_producto) REFERENCES productos(id) ON DELETE CASCADE" +
                        ");",

                "CREATE TABLE IF NOT EXISTS tb_corte_caja (" +
                        " id_corte INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " fecha_corte TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
                        " total_inicio REAL NOT NULL," +
                        " total_ventas REAL NOT NULL," +
                        " total_en_caja REAL NOT NULL," +
                        " total_final REAL," +
                        " total_egresos REAL," +
                        " id_us INTEGER," +
                        " FOREIGN KEY (id_us) REFERENCES usuarios(id) ON DELETE SET NULL" +
                        ");",
        };

        try (Statement stmt = con.createStatement()) {
            // Runs in array order on one statement. The first CREATE that fails jumps to the outer
            // catch and skips the remaining tables, the migrations and the seed rows.
            for (String sql : tablas) stmt.executeUpdate(sql);
            System.out.println("✅ Tablas creadas o ya existentes.");

            // Applied after the base tables exist so the ALTER statements can succeed. This is how
            // a fresh database gets every later column.
            ejecutarMigraciones(con);

            // INSERT OR IGNORE with a fixed id 1 makes reruns do nothing once the row exists;
            // client 1 is the generic-customer row. Each seed insert has its own catch, so one
            // failure does not block the others.
            try (PreparedStatement psPublico = con.prepareStatement(
                    "INSERT OR IGNORE INTO clientes " +
                            "(id, dni, nombrecliente, telefono, direccion) " +
                            "VALUES (1, '-', 'Público en General', '0000000', '-')")) {
                psPublico.executeUpdate();
            } catch (SQLException e) { }

            // Creates row id 1, the only config row this class reads or updates. It is inserted
            // after the migrations, so its added columns take their ALTER defaults; the backfill
            // UPDATEs found no row when they ran.
            try (PreparedStatement psCfg = con.prepareStatement(
                    "INSERT OR IGNORE INTO config " +
                            "(id, ruc, nombre, telefono, direccion, mensaje) " +
                            "VALUES (1, '', 'Mi Empresa', '0000000', 'Dirección', '¡Gracias por su compra!')")) {
                psCfg.executeUpdate();
            } catch (SQLException e) { }

            // Same pattern for a default supplier with id 1.
            try (PreparedStatement psProv = con.prepareStatement(
                    "INSERT OR IGNORE INTO proveedor " +
                            "(id, ruc, nombre, telefono, direccion) " +
                            "VALUES (1, '-', 'Proveedor General', '0000000', '-')")) {
                psProv.executeUpdate();
            } catch (SQLException e) { }

        } catch (SQLException e) {
            // Only logged; nothing is rethrown to the caller.
            System.err.println("❌ Error al crear tablas: " + e.getMessage());
        }
    }

    /**
     * Applies a list of schema changes on every call. Each entry succeeds once and then fails on
     * later runs with a duplicate column or an existing table, and that failure is ignored, so one
     * list serves fresh and older databases alike.
     */
    public static void ejecutarMigraciones(Connection con) {
        // Order matters. The backfill UPDATEs must follow the ADD COLUMN statements they touch,
        // and appending new entries keeps older databases replaying them in the same order.
        // SQLite's ADD COLUMN has no IF NOT EXISTS form, so repeats depend on the ignored error.
        String[] migraciones = {
                "ALTER TABLE ventas ADD COLUMN metodo_pago TEXT DEFAULT 'Efectivo'",
                "ALTER TABLE ventas ADD COLUMN descuento REAL DEFAULT 0.0",
                "CREATE TABLE IF NOT EXISTS movimientos_caja (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "tipo TEXT NOT NULL," +
                        "concepto TEXT NOT NULL," +
                        "monto REAL NOT NULL," +
                        "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
                        "id_us INTEGER," +
                        "FOREIGN KEY (id_us) REFERENCES usuarios(id) ON DELETE SET NULL);",
                "ALTER TABLE productos ADD COLUMN categoria TEXT DEFAULT 'General'",
                "ALTER TABLE config ADD COLUMN logo_path TEXT",
                "ALTER TABLE productos ADD COLUMN precio_mayoreo REAL DEFAULT 0.0",
                "ALTER TABLE productos ADD COLUMN stock_minimo INTEGER DEFAULT 5",
                "ALTER TABLE ventas ADD COLUMN nota TEXT DEFAULT ''",
                "ALTER TABLE clientes ADD COLUMN updated_at TEXT",
                "ALTER TABLE proveedor ADD COLUMN updated_at TEXT",
                "ALTER TABLE productos ADD COLUMN updated_at TEXT",
                "ALTER TABLE productos ADD COLUMN precio_promo REAL DEFAULT 0",
                "ALTER TABLE productos ADD COLUMN promo_activa INTEGER DEFAULT 0",
                "ALTER TABLE detalle_ventas ADD COLUMN es_promo INTEGER DEFAULT 0",
                "CREATE TABLE IF NOT EXISTS entradas_inventario (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "id_producto INTEGER NOT NULL," +
                        "nombre_producto TEXT," +
                        "id_proveedor INTEGER DEFAULT 0," +
                        "nombre_proveedor TEXT DEFAULT ''," +
                        "cantidad INTEGER NOT NULL," +
                        "costo_unitario REAL NOT NULL DEFAULT 0," +
                        "concepto TEXT DEFAULT 'Entrada'," +
                        "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime')))",
                "CREATE TABLE IF NOT EXISTS ordenes_compra (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "id_proveedor INTEGER NOT NULL," +
                        "nombre_proveedor TEXT NOT NULL," +
                        "fecha_orden TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
                        "fecha_esperada TEXT DEFAULT ''," +
                        "total REAL NOT NULL DEFAULT 0," +
                        "estado TEXT NOT NULL DEFAULT 'Pendiente'," +
                        "nota TEXT DEFAULT '')",
                "CREATE TABLE IF NOT EXISTS detalle_ordenes_compra (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "id_orden INTEGER NOT NULL," +
                        "id_producto INTEGER NOT NULL," +
                        "nombre_producto TEXT NOT NULL," +
                        "cantidad INTEGER NOT NULL," +
                        "costo_unitario REAL NOT NULL," +
                        "FOREIGN KEY (id_orden) REFERENCES ordenes_compra(id) ON DELETE CASCADE)",
                "ALTER TABLE config ADD COLUMN facturama_usuario TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN facturama_password TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN facturama_modo TEXT DEFAULT 'sandbox'",
                "ALTER TABLE config ADD COLUMN facturama_regimen TEXT DEFAULT '601'",
                "ALTER TABLE config ADD COLUMN facturama_cp TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN ultima_alerta_licencia TEXT DEFAULT ''",
                "CREATE TABLE IF NOT EXISTS facturas_cfdi (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "id_venta INTEGER," +
                        "cfdi_id TEXT," +
                        "rfc_receptor TEXT," +
                        "nombre_receptor TEXT," +
                        "fecha TEXT DEFAULT (datetime('now','localtime')))",
                // ── MySQL: agregar campos a config si no existen ──
                "ALTER TABLE config ADD COLUMN mysql_host TEXT DEFAULT 'mysql.example'",
                "ALTER TABLE config ADD COLUMN mysql_puerto TEXT DEFAULT '3306'",
                "ALTER TABLE config ADD COLUMN mysql_basedatos TEXT DEFAULT 'nombre_basedatos'",
                "ALTER TABLE config ADD COLUMN mysql_usuario TEXT DEFAULT 'usuario_basedatos'",
                "ALTER TABLE config ADD COLUMN mysql_password TEXT DEFAULT 'CAMBIAR_PASSWORD'",
                // ── Para instalaciones existentes: rellenar los campos vacíos con los valores por defecto ──
                "UPDATE config SET mysql_host='mysql.example' " +
                        "WHERE id=1 AND (mysql_host IS NULL OR mysql_host='')",
                "UPDATE config SET mysql_puerto='3306' " +
                        "WHERE id=1 AND (mysql_puerto IS NULL OR mysql_puerto='')",
                "UPDATE config SET mysql_basedatos='nombre_basedatos' " +
                        "WHERE id=1 AND (mysql_basedatos IS NULL OR mysql_basedatos='')",
                "UPDATE config SET mysql_usuario='usuario_basedatos' " +
                        "WHERE id=1 AND (mysql_usuario IS NULL OR mysql_usuario='')",
                "UPDATE config SET mysql_password='CAMBIAR_PASSWORD' " +
                        "WHERE id=1 AND (mysql_password IS NULL OR mysql_password='')",
                "ALTER TABLE config ADD COLUMN machine_id TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN soporte_pass_hash TEXT DEFAULT ''",
                // ── Config SMTP: usuario y contraseña empiezan vacíos ──
                "ALTER TABLE config ADD COLUMN smtp_host TEXT DEFAULT 'smtp.gmail.com'",
                "ALTER TABLE config ADD COLUMN smtp_puerto TEXT DEFAULT '587'",
                "ALTER TABLE config ADD COLUMN smtp_usuario TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN smtp_password TEXT DEFAULT ''",
                // ── Identidad de la empresa + activación de licencia ──
                "ALTER TABLE config ADD COLUMN empresa_uuid TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN empresa_id INTEGER DEFAULT 0",
                "ALTER TABLE config ADD COLUMN licencia TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN sync_activo INTEGER DEFAULT 0",
                "ALTER TABLE config ADD COLUMN sync_intervalo INTEGER DEFAULT 5",
                "ALTER TABLE config ADD COLUMN restaurada_bd INTEGER DEFAULT 0",
                // Ancho del papel térmico y tamaño de etiquetas.
                "ALTER TABLE config ADD COLUMN ancho_papel_mm INTEGER DEFAULT 80",
                "ALTER TABLE config ADD COLUMN etiqueta_ancho_mm INTEGER DEFAULT 40",
                "ALTER TABLE config ADD COLUMN etiqueta_alto_mm  INTEGER DEFAULT 30",
                // Prefijo de tablas de la base remota.
                "ALTER TABLE config ADD COLUMN tabla_prefijo TEXT DEFAULT ''",
                "INSERT OR IGNORE INTO usuarios (nombre, correo, pass, rol) " +
                        "VALUES ('soporte@correo.example', 'soporte@sistema.local', " +
                        "'SOPORTE_PASS_SHA256', 'Soporte')",
                "CREATE TABLE IF NOT EXISTS apartados (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "nombre_cliente TEXT NOT NULL DEFAULT ''," +
                        "telefono_cliente TEXT NOT NULL DEFAULT ''," +
                        "nombre_producto TEXT NOT NULL DEFAULT ''," +
                        "cantidad INTEGER NOT NULL DEFAULT 1," +
                        "precio_unitario REAL NOT NULL DEFAULT 0," +
                        "precio_total REAL NOT NULL DEFAULT 0," +
                        "abono REAL NOT NULL DEFAULT 0," +
                        "saldo_pendiente REAL NOT NULL DEFAULT 0," +
                        "fecha_apartado TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
                        "estado TEXT NOT NULL DEFAULT 'Pendiente')",
                "CREATE TABLE IF NOT EXISTS pagos_apartado (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "id_apartado INTEGER NOT NULL," +
                        "monto REAL NOT NULL," +
                        "fecha TEXT NOT NULL DEFAULT (datetime('now','localtime'))," +
                        "FOREIGN KEY (id_apartado) REFERENCES apartados(id) ON DELETE CASCADE)",
                "ALTER TABLE config ADD COLUMN impresora_apartados TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN politica_apartados TEXT DEFAULT " +
                        "'El apartado tiene una vigencia maxima de 30 dias naturales a partir de la fecha de registro. " +
                        "Pasado este plazo sin liquidar el saldo pendiente, el abono podra ser retenido como penalizacion. " +
                        "El cliente debera presentar este ticket al momento de realizar pagos o recoger su mercancia.'",
                "ALTER TABLE config ADD COLUMN ancho_papel_apartados_mm INTEGER DEFAULT 80",
                "ALTER TABLE config ADD COLUMN fecha_primer_uso TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN tipo_licencia TEXT DEFAULT ''",
                "ALTER TABLE config ADD COLUMN hash_integridad TEXT DEFAULT ''",
        };

        try (Statement stmt = con.createStatement()) {
            for (String m : migraciones) {
                // Each statement has its own try, so one failure, such as a duplicate column or a
                // table not created yet, does not stop the statements after it.
                try { stmt.executeUpdate(m); } catch (SQLException e) { }
            }
        } catch (SQLException e) { }

        // Runs after the migrations so it sees the final usuarios table, including any row the
        // list has just inserted.
        hasharPasswordsExistentes(con);
    }

    /**
     * Convierte todas las contraseñas guardadas en texto plano a SHA-256.
     * Se ejecuta después de las migraciones.
     * Es seguro correrla varias veces: salta contraseñas que ya son un hash.
     */
    private static void hasharPasswordsExistentes(Connection con) {
        // ¿Existe la tabla usuarios?
        try {
            // Checks table metadata first, so a database without usuarios returns quietly instead
            // of failing the SELECT.
            try (ResultSet meta = con.getMetaData()
                    .getTables(null, null, "usuarios", null)) {
                if (!meta.next()) return; // No hay tabla, no hay nada que hacer
            }

            // Traer todos los usuarios que NO tengan ya un hash cargado.
            List<Object[]> pendientes = new ArrayList<>();
            // Reads every row into a list first and updates afterwards, so no UPDATE runs on this
            // connection while the result set is still open.
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT id, correo, pass FROM usuarios")) {
                while (rs.next()) {
                    String pass = rs.getString("pass");
                    // NULL passwords are skipped and stay NULL.
                    if (pass == null) continue;
                    // Un SHA-256 válido tiene exactamente 64 caracteres hexadecimales.
                    // Si ya cumple ese patrón, asumimos que ya fue hasheado y lo dejamos tranquilo.
                    if (!pass.matches("[0-9a-f]{64}")) {
                        // Only values of exactly 64 lowercase hex characters count as already
                        // hashed. For example, "abc123" is queued here, and so is a 64-character
                        // string with uppercase hex digits. Entries are {id as Integer, correo,
                        // pass}.
                        pendientes.add(new Object[]{
                                rs.getInt("id"), rs.getString("correo"), pass});
                    }
                }
            }

            for (Object[] u : pendientes) {
                // The hash comes from LoginDAO.sha256, so stored values are in the same form that
                // method produces.
                String hashed = LoginDAO.sha256((String) u[2]);
                // Rows are updated one at a time with no surrounding transaction. An exception
                // partway through leaves earlier rows hashed and jumps to the outer catch.
                try (PreparedStatement ps = con.prepareStatement(
                        "UPDATE usuarios SET pass=? WHERE id=?")) {
                    // The hash is bound as a parameter, and the row is matched by the id read
                    // earlier.
                    ps.setString(1, hashed);
                    ps.setInt(2, (Integer) u[0]);
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            // No deja caer el arranque por un error en la migración de contraseñas.
            System.err.println("Error al hashear contraseñas: " + e.getMessage());
        }
    }
}
