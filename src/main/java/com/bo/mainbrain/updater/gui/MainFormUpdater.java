/*
 * Shows an undecorated window while a background thread compares the local launcher jar with a
 * checksum from a remote list, downloads and verifies the jar when it is missing or different,
 * then starts it and ends the JVM. The FXML loader injects the annotated controls and then calls
 * initialize, which starts the worker. The worker changes controls only through Utils.fx, which
 * runs each change on the FX thread and waits for it.
 */
package com.bo.mainbrain.updater.gui;

import com.bo.mainbrain.updater.util.CommandExecution;
import com.bo.mainbrain.updater.util.HttpHelper;
import com.bo.mainbrain.updater.util.HttpHelperMonitor;
import com.bo.mainbrain.updater.util.SHA1;
import com.bo.mainbrain.updater.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainFormUpdater extends Application implements Initializable {
    private static final File LOCAL_LAUNCHER = new File(System.getProperty("user.home") + "/.mainbrain-erp/MainBrainERP.jar");
    /**
     * Can be overridden with the updates.url system property, and it must end with a slash because
     * file names are appended to it directly.
     */
    private static final String UPDATES_URL = System.getProperty("updates.url", "https://download.updates.example/launcher/");


    @FXML
    private ImageView image;

    @FXML
    private Label label;

    @FXML
    private ProgressBar progress;

    /**
     * <p>Metodo para identificar los cambios de eventos.</p>
     */
    private void changeEvents() {


    }

    /**
     * <p>Metodo para identificar los cambios de propiedades.</p>
     */
    private void changeProperties() {
        image.setImage(new Image("/com/bo/mainbrain/updater/images/logo.png"));
        new Thread(this::process, "Process").start();
    }

    /**
     * Progress is the bytes read divided by the expected size, so 512000 bytes of 1024000 shows
     * 0.5. Download errors are only printed, which leaves verifyLauncher to catch a missing or
     * partial file.
     */
    private void downloadLauncher(long size) {
        try {
            Utils.fx(() -> label.setText("Descargando Launcher..."));
            // Create directory if not exist .mainbrain-erp
            if (!LOCAL_LAUNCHER.getParentFile().exists()) {
                // Without the folder the download cannot be written, so the process exits with
                // status 1.
                if (!LOCAL_LAUNCHER.getParentFile().mkdirs()) {
                    System.out.println("Can't create the directory");
                    System.exit(1);
                }
            }
            // Download launcher and write to disk
            HttpHelper.downloadURL(UPDATES_URL + "MainBrainERP.jar", LOCAL_LAUNCHER.getAbsolutePath(), size, true, true, new HttpHelperMonitor() {
                @Override
                public void onDataReaded(long readed) {
                    Utils.fx(() -> progress.setProgress((double) readed / size));
                }
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void verifyLauncher(String hash) {
        // SHA1.getFile returns an empty string for an unreadable file, so a failed download also
        // ends up here, and deleting the file forces a fresh download on the next run.
        if (!hash.contentEquals(SHA1.getFile(LOCAL_LAUNCHER))) {
            System.out.println("Downloaded launcher does not match the expected SHA1");
            LOCAL_LAUNCHER.delete();
            System.exit(1);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        changeProperties();
        changeEvents();
    }

    /**
     * <p>Metodo para ejecutar proceso de actualizacion de Launcher</p>
     */
    private void process() {
        Utils.fx(() -> {
            label.setText("Verificando instalación");
            // A negative value shows the bar as indeterminate until download progress arrives.
            progress.setProgress(-1);
        });
        try {
            // Get list and files
            String data = HttpHelper.getHTMLfromURL(UPDATES_URL + "list.sha1");
            System.out.println("Requesting " + UPDATES_URL + "list.sha1");
            // Readed lines and check SHA1
            for (String line : data.split("\n")) {
                try {
                    String[] parts = line.split("\t");
                    String hash = parts[0];
                    String name = parts[1];
                    long filesize = Long.parseLong(parts[2]);
                    if (name.contentEquals("MainBrainERP.jar")) {
                        if (LOCAL_LAUNCHER.exists()) {
                            if (!hash.contentEquals(SHA1.getFile(LOCAL_LAUNCHER))) {
                                downloadLauncher(filesize);
                                verifyLauncher(hash);
                            }
                        } else {
                            downloadLauncher(filesize);
                            verifyLauncher(hash);
                        }
                        break;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Execute Launcher
        new CommandExecution(LOCAL_LAUNCHER.getParentFile(), "java -jar MainBrainERP.jar", null, false).execute();
        System.exit(0);
    }

    @Override
    public void start(Stage primaryStage) {
        Scene scene = null;
        try {
            // The path is built from the class name, here
            // /com/bo/mainbrain/updater/gui/MainFormUpdater.fxml, and on an IOException the scene
            // stays null.
            scene = new Scene(FXMLLoader.load(Objects.requireNonNull(getClass().getResource(String.format("/%s.fxml", getClass().getCanonicalName().replace(".", "/"))))));
        } catch (IOException e) {
        }
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setScene(scene);
        primaryStage.setOnCloseRequest(e -> System.exit(0));
        primaryStage.setResizable(false);
        primaryStage.setTitle("Updater MainBrain ERP");
        primaryStage.centerOnScreen();
        primaryStage.getIcons().add(new Image("/com/bo/mainbrain/updater/images/icon.png"));
        primaryStage.show();
    }
}
