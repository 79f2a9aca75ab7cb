import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A demo JavaFX app showing that calls to show popups (or any other JavaFX UI
 * widget) must occur on the JavaFX Application Thread. 
 * 
 * This app starts a background thread which simulates periodically receiving
 * messages from a server. The app also provides UI components to allow the user
 * to enter a message. When the Enter key is pressed or when the "Show message"
 * button is clicked, the app shows a popup which contains the entered message
 * along with an "OK" button. When the OK button is clicked, the popup is 
 * dismissed.
 * 
 * A popup containing a message received from the server is displayed in similar
 * fashion. The example demonstrates the following:
 * 
 * <ul>
 * <li> Popups are created and shown on the JavaFX Application Thread. That
 * includes the popup containing the "OK" button.
 * <li> How to transfer control to the JavaFX Application Thread using
 * Platform.runLater(Runnable). 
 * </ul>
 */
public class PopupFromBackgroundThreadDemo extends Application {

    /**
     * Daemon threads let the JVM exit when the window closes, even though the message simulator
     * loops forever on a pool thread.
     */
    private final Executor exec = Executors.newCachedThreadPool(
            (Runnable r) -> new Thread(r) {
                {
                    // Daemon status must be set before the thread starts. This instance
                    // initializer runs inside the constructor, before the pool calls start().
                    setDaemon(true);
                }
            });

    /**
     * The logger is named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    @Override
    public void start(Stage stage) {
        // The popup to which message from the server should appear.
        final Popup popup = new Popup();

        // A Runnable which simulates sending and receiving messages from a 
        // server periodically.
        Runnable messageReadSimulator = () -> {
            Random rng = new Random();
            // The loop ends only when the thread is interrupted during sleep. Nothing here
            // interrupts it, so it runs until the JVM exits.
            while (true) {
                // The sleep time is 5000 + nextInt(5000), so 5000 to 9999 ms between messages.
                try {
                    // Sleep for 5-10s before 'sending' the next message.
                    Thread.sleep(5000 + rng.nextInt(5000));
                } catch (InterruptedException ex) {
                    // If this thread is interrupted while sleeping, log the
                    // event and stop.
                    logger.log(Level.WARNING, 
                            "Interruption to background thread", ex);
                    // Returning ends the Runnable and gives the thread back to the pool.
                    return;
                }

                // 'Send' the message. Since we're on a background thread, we
                // can't directly show a popup, so the message will be relayed 
                // to the JavaFX Application Thread.
                final String dataReadFromServer = "The server sent a message";
                // This runs on a pool thread, so showMessage takes the Platform.runLater branch.
                showMessage(dataReadFromServer, popup, stage);
            }
        };

        // Start the message read simulator on a background thread.
        exec.execute(messageReadSimulator);

        // A text field to show a message to the user locally. 
        final TextField field = new TextField();
        final Button button = new Button("Show message");

        // Set a handler to perform the action associated with an Enter key 
        // hit or mouse click on the TextField or Button, respectively.
        EventHandler<ActionEvent> handler = (ActionEvent e) -> {
            // When an action event occurs, perform the following:
            // * Show the message contained in the TextField
            // * Clear the content from the TextField
            showMessage(field.getText(),
                    popup, stage);
            // The handler runs on the FX thread, so the popup was already filled synchronously and
            // clearing the field here cannot affect it.
            field.setText("");
        };

        // Perform the action associated with mouse click or Enter key hit.
        field.setOnAction(handler);
        // One handler serves both controls: Enter in the field and a click on the button each fire
        // an ActionEvent.
        button.setOnAction(handler);

        // There are 10 pixels between the field and the button. The scene below is 250 by 100.
        VBox layout = new VBox(10, field, button);
        layout.setAlignment(Pos.CENTER);
        final Scene scene = new Scene(layout, 250, 100);

        stage.setScene(scene);
        stage.show();
    }

    /**
     * Shows a message to the user using the {@code popup} positioned relative
     * to the {@code owner} window.
     *
     * @param message the message to be shown
     * @param popup the popup window
     * @param owner the owner
     */
    public void showMessage(String message, Popup popup, Window owner) {

        // This logger logs the identity and name of the thread that called this
        // method.
        logger.info("showMessage(...) called from thread " + Thread.currentThread()
                + ". FX Application Thread? " + Platform.isFxApplicationThread());

        // If the current thread is the Application Thread, execute the code in
        // the _showMessage(...) method.
        // Otherwise, use Platform.runLater(Runnable) to transfer control to
        // the JavaFX Application Thread to execute the code in the 
        // _showMessage(...) method.
        if (Platform.isFxApplicationThread()) {
            _showMessage(message, popup, owner);
        } else {
            // This returns at once and the popup appears later. Calls queued from several threads
            // run one after another on the FX thread, in the order they were queued.
            Platform.runLater(() -> _showMessage(message, popup, owner));
        }
    }

    /**
     * Shows a message to the user using the {@code popup} positioned relative
     * to the {@code owner} window.
     *
     * This method MUST be called on the JavaFX Application Thread.
     *
     * @param message the message to be shown
     * @param popup the popup window
     * @param owner the owner
     */
    private void _showMessage(String message, Popup popup, Window owner) {

        // This logger logs the identity and name of the thread that called this
        // method.
        logger.info("_showMessage(...) called from thread " + Thread.currentThread()
                + ". FX Application Thread? " + Platform.isFxApplicationThread());
        
        // This guard catches direct calls that bypass showMessage. Error is not a checked
        // exception, so callers need not declare it.
        if (!Platform.isFxApplicationThread()) {
            throw new Error("Not on FX Application Thread");
        }
        
        // This is how we clear the popup so that we can reuse it to show a new
        // message.
        popup.getContent().clear();

        // Content is replaced on every call, so a popup that is still showing switches to the
        // newest message.
        Label label = new Label(message);
        Button button = new Button("OK");
        button.setOnAction((ActionEvent evt) -> {
            // hide() keeps the Popup object, so the next message can reuse it.
            popup.hide();
        });

        final VBox vbox = new VBox(10, label, button);
        vbox.setStyle(
                "-fx-background-color: antiquewhite; "
                + "-fx-padding: 10;"
        );

        vbox.setAlignment(Pos.CENTER);
        popup.getContent().add(vbox);
        // Screen coordinates put the popup at the owner's bottom-left corner. For example, a
        // window at (100, 200) with height 100 gives (100, 300).
        popup.show(owner, owner.getX(), owner.getY() + owner.getHeight());
    }

    public static void main(String[] args) {
        // launch() creates an instance and calls start on the JavaFX Application Thread.
        launch(args);
    }
}
