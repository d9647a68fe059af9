/*
 * Stand-in for the Undecorator window-skin library, which no package registry serves.
 * It shows the region under a bar with the stage's title, a minimise and a close button;
 * dragging the bar moves the window, and the close button fires the stage's close request.
 */
package insidefx.undecorator;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Undecorator extends BorderPane {

    private double dragX;
    private double dragY;

    public Undecorator(Stage stage, Region client) {
        getStyleClass().add("undecorator");
        Label title = new Label();
        title.textProperty().bind(stage.titleProperty());
        title.getStyleClass().add("undecorator-title");
        Region space = new Region();
        HBox.setHgrow(space, Priority.ALWAYS);
        Button minimize = new Button("_");
        minimize.setId("undecorator-minimize");
        minimize.setOnAction(e -> stage.setIconified(true));
        Button close = new Button("X");
        close.setId("undecorator-close");
        close.setOnAction(e -> Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        HBox bar = new HBox(title, space, minimize, close);
        bar.getStyleClass().add("undecorator-bar");
        bar.setOnMousePressed(e -> {
            dragX = e.getScreenX() - stage.getX();
            dragY = e.getScreenY() - stage.getY();
        });
        bar.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragX);
            stage.setY(e.getScreenY() - dragY);
        });
        setTop(bar);
        setCenter(client);
    }
}
