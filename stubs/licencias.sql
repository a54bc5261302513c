-- Sustituto local de la base de licencias remota (el servidor del fabricante no está disponible).
-- Crea, en un MariaDB local, la base, el usuario y la tabla de licencias que nombran los
-- ajustes mysql_* de la fila config. La tabla queda vacía: toda verificación se rechaza.
-- Cargar con: sudo mariadb < stubs/licencias.sql
CREATE DATABASE IF NOT EXISTS nombre_basedatos;
CREATE USER IF NOT EXISTS 'usuario_basedatos'@'127.0.0.1' IDENTIFIED BY 'CAMBIAR_PASSWORD';
GRANT SELECT ON nombre_basedatos.* TO 'usuario_basedatos'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS nombre_basedatos.licencias (
    id INT AUTO_INCREMENT PRIMARY KEY,
    codigo VARCHAR(64) NOT NULL,
    disk_id VARCHAR(64) NOT NULL,
    activa TINYINT NOT NULL DEFAULT 1
);
