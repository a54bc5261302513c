package Vista;

import java.awt.BorderLayout;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import Modelo.ConexionUniversal;
import Modelo.DemoManager;
import Modelo.LicenciaManager;

// Arranque: ventana de login con barra de progreso, BD local y verificación de licencia.
public class Login {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Iniciar sesión");
            JProgressBar barra = new JProgressBar();
            barra.setStringPainted(true);
            JButton btnEntrar = new JButton("Entrar");
            btnEntrar.addActionListener(e -> entrar(frame));
            frame.add(barra, BorderLayout.NORTH);
            frame.add(btnEntrar, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(360, 140);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // En un primer arranque la BD se crea en segundo plano: la verificación
            // espera a que la barra salga de la ventana, cuando la BD ya está lista.
            if (ConexionUniversal.existeBaseDatos()) {
                ConexionUniversal.inicializarBDConBarra(frame, barra);
                DemoManager.verificarAlIniciar(frame);
            } else {
                frame.getContentPane().addContainerListener(new ContainerAdapter() {
                    @Override
                    public void componentRemoved(ContainerEvent e) {
                        DemoManager.verificarAlIniciar(frame);
                    }
                });
                ConexionUniversal.inicializarBDConBarra(frame, barra);
            }
        });
    }

    private static void entrar(JFrame frame) {
        if (!DemoManager.verificarAlLogin(frame)) return;
        String tipo = LicenciaManager.getTipoLicencia();
        JOptionPane.showMessageDialog(frame, tipo.isEmpty()
                ? "Período de prueba: te quedan " + DemoManager.getDiasRestantes() + " día(s)."
                : "Licencia " + tipo + " activa.");
    }
}
