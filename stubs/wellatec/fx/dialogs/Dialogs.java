// Stand-in for the WellaTec host (not part of SpillOT): modal message dialogs as JavaFX Alerts.
// Call them on the JavaFX application thread.
package wellatec.fx.dialogs;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public final class Dialogs {

    private Dialogs() { }

    public static void showErrorMessage(String title, String message) {
        var alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    public static void showErrorMessage(String title, Throwable error) {
        showErrorMessage(title, error.getMessage() == null ? error.toString() : error.getMessage());
    }

    /** Returns true only when the user answers Yes. */
    public static boolean showYesNoDialog(String title, String text) {
        var alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(null);
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }
}
