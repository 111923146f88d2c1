// Stand-in for the WellaTec host (not part of SpillOT): starts the main window, loads every
// extension through ServiceLoader and opens the image given on the command line.
//   WellaTecLauncher [IMAGE.tif] [--project DIR] [--select x,y,w,h]
package wellatec.lib.gui;

import java.nio.file.Paths;
import java.util.ServiceLoader;

import javafx.application.Application;
import javafx.stage.Stage;

import wellatec.lib.gui.extensions.WellaTecExtension;
import wellatec.lib.objects.PathObject;
import wellatec.lib.projects.Project;
import wellatec.lib.roi.RectangleROI;

public final class WellaTecLauncher {

    private WellaTecLauncher() { }

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }

    /** The JavaFX application; main() starts it so that JavaFX may stay on the class path. */
    public static final class App extends Application {

        @Override
        public void start(Stage stage) throws Exception {
            var gui = new WellaTecGUI(stage);
            String image = null;
            String select = null;
            var args = getParameters().getRaw();
            for (int i = 0; i < args.size(); i++) {
                switch (args.get(i)) {
                    case "--project" -> gui.setProject(Project.open(Paths.get(args.get(++i))));
                    case "--select" -> select = args.get(++i);
                    default -> image = args.get(i);
                }
            }
            for (WellaTecExtension extension : ServiceLoader.load(WellaTecExtension.class)) {
                extension.installExtension(gui);
                System.out.println("Installed " + extension.getName() + " (for WellaTec "
                        + extension.getWellaTecVersion() + "): " + extension.getDescription());
            }
            stage.show();
            if (image != null)
                gui.openImage(gui.getViewer(), image, false, false);
            if (select != null) {
                String[] v = select.split(",");
                gui.getViewer().setSelectedObject(new PathObject(new RectangleROI(Double.parseDouble(v[0]),
                        Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]))));
            }
        }
    }
}
