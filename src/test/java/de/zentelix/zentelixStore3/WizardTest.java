package de.zentelix.zentelixStore3;

import static de.zentelix.zentelixStore3.TestStore.fx;
import static de.zentelix.zentelixStore3.TestStore.fxRun;
import static de.zentelix.zentelixStore3.TestStore.node;
import static de.zentelix.zentelixStore3.TestStore.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WizardTest {

    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        TestStore.closeWindows();
    }

    @ParameterizedTest
    @CsvSource({"rb_lang_english, en_us, Completing the setup, Finish",
            "rb_lang_german, de_de, Einrichtung wird abgeschlossen, Fertigstellen",
            "rb_lang_russian, ru_ru, Завершение установки, Готово"})
    void wizardSetsUpTheChosenLanguage(String radio, String code, String header, String finish) throws Exception {
        TestStore.start();
        Main.ConfigurationLocation = dir.resolve("config.json").toString();
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new FirstRunController().start(s);
            return s;
        });
        Button next = node(stage, "btnnext");
        TabPane tabs = node(stage, "tpmain");
        assertTrue(next.isDisabled());

        fxRun(((RadioButton) node(stage, radio))::fire);
        assertFalse(next.isDisabled());
        fxRun(next::fire);
        assertEquals("tabcomponentsetup", tabs.getSelectionModel().getSelectedItem().getId());
        assertEquals(header, ((Label) node(stage, "lblheader")).getText());
        waitFor(() -> !next.isDisabled() && ((ProgressBar) node(stage, "pbsetup")).getProgress() == 1.0, 30);
        JSONObject config = new JSONObject(Files.readString(dir.resolve("config.json")));
        assertEquals(code, config.getString("lang"));
        assertEquals(Main.defualtapplocation, config.getString("defualtapplocation"));
        assertEquals(Main.defualticonlocation, config.getString("defualticonlocation"));

        fxRun(next::fire);
        assertEquals("tabreadytostart", tabs.getSelectionModel().getSelectedItem().getId());
        assertEquals(finish, next.getText());
        TestStore.exits.clear();
        assertThrows(ExecutionException.class, () -> fxRun(next::fire));
        assertEquals(0, TestStore.exits.get(0));

        LanguageManager.lang = "";
        Main.loadconfig();
        assertEquals(code, LanguageManager.lang);
    }
}
