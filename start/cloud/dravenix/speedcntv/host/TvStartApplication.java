/*
 * The app's TVApplication with a TV's lasting storage: Robolectric gives every run a new data
 * folder, so the one that the last start saved (target/tv-data) is put back before the app
 * starts, and TvStart saves it again when it quits.
 */
package cloud.dravenix.speedcntv.host;

import android.content.Context;

import cloud.dravenix.speedcntv.TVApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class TvStartApplication extends TVApplication {
    static final Path SAVED = Paths.get("target", "tv-data").toAbsolutePath();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        copy(SAVED, Paths.get(getApplicationInfo().dataDir));
    }

    static void copy(Path from, Path to) {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
