/*
 * Runs the mod end to end: each test launches a game in a temporary game folder, which loads the
 * mod through its fabric.mod.json, drives it with text commands through Main.execute, and then
 * checks the files under config. A loopback HTTP server started once for the class receives every
 * upload, keeps the parsed batch in BATCHES and answers with the status the test passed to start.
 * A test that launches twice reuses the same folder, so the second launch sees what the first one
 * left. Checkpoints are written off the client thread, so queue files are polled through
 * awaitQueued and await rather than read once.
 */
package net.elvolin.telemetry;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job as the game runs it: the stand-in game start loads the mod through its fabric.mod.json. */
class ModJobsTest {
    /**
     * Parsed upload bodies in arrival order. A copy-on-write list is used because the server's
     * handler thread adds to it while the test thread reads it. start clears it, so after a second
     * launch it holds only that launch's uploads.
     */
    private static final List<JsonObject> BATCHES = new CopyOnWriteArrayList<>();
    /**
     * The status every upload receives. It is volatile because start sets it on the test thread
     * and the handler thread reads it.
     */
    private static volatile int status;
    private static HttpServer server;

    @TempDir
    Path gameDir;
    private Minecraft client;

    @BeforeAll
    static void startCollector() throws IOException {
        // Port 0 makes the system pick a free port, which is then read back to build the endpoint
        // property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/batches", exchange -> {
            BATCHES.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            // A length of -1 sends the status with no response body, and close then completes the
            // mod's request.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // This is set before any launch so that every game started in this class uploads to this
        // server.
        System.setProperty("creativemode.telemetry.endpoint",
                "http://localhost:" + server.getAddress().getPort() + "/batches");
    }

    @AfterAll
    static void stopCollector() {
        server.stop(0);
    }

    @AfterEach
    void quit() {
        if (client != null) {
            client.stop();
        }
    }

    @Test
    void startCreatesSettingsInstallationIdAndOpenSession() throws Exception {
        start(503);
        assertTrue(json(gameDir.resolve("config/creativemode-telemetry.json")).get("enabled").getAsBoolean());
        assertFalse(Files.readString(telemetryFile("installation-id")).isBlank());
        JsonObject open = json(telemetryFile("open-session.json"));
        assertEquals("active", open.get("state").getAsString());
        // A first session of a fresh installation has sequence 1. With no mods folder, no
        // third-party mod is listed.
        assertEquals(1, open.get("sequence").getAsInt());
        assertEquals("[]", open.get("thirdPartyMods").toString());
    }

    @Test
    void playtimeIsSplitIntoSoloAndWithOtherPlayers() throws Exception {
        start(503);
        // join 1 is alone in the world and join 3 is with two other players. Each 1.3 s wait
        // counts as one whole second, giving 2 world seconds split into 1 solo and 1 with others,
        // and a peak of 3 - 1 = 2 other players.
        run("join 1", "wait 1.3", "join 3", "wait 1.3", "leave");
        // The queued file for this session is rewritten at each checkpoint, so the test polls
        // until the copy that holds both waits appears.
        JsonObject queued = awaitQueued(snapshot -> snapshot.get("worldSeconds").getAsInt() == 2);
        assertEquals(1, queued.get("soloSeconds").getAsInt());
        assertEquals(1, queued.get("withOtherPlayersSeconds").getAsInt());
        assertEquals(2, queued.get("maxOtherPlayers").getAsInt());
    }

    @Test
    void leavingAWorldStopsWorldTimeAtOnce() throws Exception {
        start(503);
        run("join 1", "wait 1.3", "leave");
        // A full second passes after leaving. If world time kept running, the final snapshot would
        // show 2 world seconds instead of 1.
        Thread.sleep(1000);
        client.stop();
        JsonObject queued = awaitQueued(snapshot -> snapshot.get("state").getAsString().equals("ended_clean"));
        assertEquals(1, queued.get("worldSeconds").getAsInt());
    }

    @Test
    void uploadKeepsTheQueueOnRetryableFailureAndDropsItOnTerminalFailure() throws Exception {
        start(503);
        run("join 1", "wait 1.3");
        // Stopping finishes its upload before returning, so BATCHES can be read at once.
        client.stop();
        JsonObject batch = BATCHES.get(0);
        assertEquals(1, batch.get("schemaVersion").getAsInt());
        assertEquals("{\"type\":\"fabric\",\"telemetryVersion\":\"" + TelemetryConstants.VERSION + "\"}",
                batch.get("source").toString());
        assertEquals(Files.readString(telemetryFile("installation-id")).trim(),
                batch.getAsJsonObject("identity").get("installationId").getAsString());
        assertEquals(1, batch.getAsJsonArray("records").size());
        // The 503 answer is retryable, so the session is still queued.
        assertEquals(1, queued().size());

        // A second launch in the same folder sends the queued session again. 404 is a terminal
        // failure, so the entry is deleted after exactly one upload.
        start(404);
        await(() -> queued().isEmpty());
        assertEquals(1, BATCHES.size());
    }

    @Test
    void cleanStopUploadsAnEndedSessionAndRemovesTheOpenOne() throws Exception {
        start(202);
        run("join 1", "wait 1.3");
        client.stop();
        JsonObject record = BATCHES.get(0).getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals("ended_clean", record.get("state").getAsString());
        assertTrue(record.has("finalizedAt"));
        assertTrue(queued().isEmpty());
        assertFalse(Files.exists(telemetryFile("open-session.json")));
    }

    @Test
    void leftOverOpenSessionIsQueuedAsInferredUnclean() throws Exception {
        Files.createDirectories(telemetryFile(""));
        // The left-over file is an active snapshot with sequence 1 and 5 world seconds, as if a
        // game had ended without stopping.
        Files.writeString(telemetryFile("open-session.json"),
                new Gson().toJson(TelemetryRulesTest.snapshot("left-over", "2026-01-01T00:00:00Z", 5)));
        start(503);
        JsonObject queued = json(telemetryFile("queue/left-over.json"));
        assertEquals("inferred_unclean", queued.get("state").getAsString());
        // Recovery at start finalizes the left-over snapshot as the next record of that session,
        // so sequence goes from 1 to 2 and the 5 world seconds are kept. The 503 answer keeps it
        // queued so the test can read it.
        assertEquals(2, queued.get("sequence").getAsInt());
        assertTrue(queued.has("finalizedAt"));
        assertEquals(5, queued.get("worldSeconds").getAsInt());
    }

    @Test
    void modInventoryListsMarkedAndThirdPartyModsOnly() throws Exception {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        // Five jars are set up. marked carries valid mod metadata whose slug has spaces around it,
        // broken has a blank slug, module is tagged as a Fabric API module, and alpha nests inner
        // through "jars".
        Files.write(mods.resolve("marked.jar"), jar("marked", "\"custom\": {\"creativemode:mod\": {\"modId\": \"gen\","
                + " \"modSlug\": \" gen-slug \", \"modVersion\": 2, \"schemaVersion\": 1}}", null));
        Files.write(mods.resolve("broken.jar"), jar("broken", "\"custom\": {\"creativemode:mod\": {\"modId\": \"x\","
                + " \"modSlug\": \" \", \"modVersion\": 1, \"schemaVersion\": 1}}", null));
        Files.write(mods.resolve("module.jar"), jar("module", "\"custom\": {\"fabric-api:module-lifecycle\": \"stable\"}", null));
        Files.write(mods.resolve("zeta.jar"), jar("zeta", "\"custom\": {}", null));
        Files.write(mods.resolve("alpha.jar"), jar("alpha", "\"jars\": [{\"file\": \"META-INF/jars/inner.jar\"}]",
                jar("inner", "\"custom\": {}", null)));
        start(503);
        JsonObject open = json(telemetryFile("open-session.json"));
        // Only the valid marked mod appears here, with its slug trimmed. The broken one is absent
        // from both lists.
        assertEquals("[{\"modId\":\"gen\",\"modSlug\":\"gen-slug\",\"modVersion\":2}]",
                open.get("creativeModeMods").toString());
        // The module jar, the nested inner jar, the builtin entries and the mod itself are left
        // out. alpha comes before zeta even though zeta.jar is written first.
        assertEquals("[{\"fabricModId\":\"alpha\",\"version\":\"1.0\"},{\"fabricModId\":\"zeta\",\"version\":\"1.0\"}]",
                open.get("thirdPartyMods").toString());
    }

    @Test
    void optionsScreenGetsOnePrivacyButtonBesideDone() throws Exception {
        start(503);
        run("options");
        // The screen is initialised at 400 by 240 and the after-init event is fired by hand, which
        // is when the mod adds its button.
        client.screen.init(client, 400, 240);
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, client.screen, 400, 240);
        List<AbstractWidget> widgets = client.screen.widgets();
        assertEquals(2, widgets.size());
        AbstractWidget privacy = button("CreativeMode Privacy...");
        AbstractWidget done = button("Done");
        // Both buttons are 150 wide. The privacy button ends at 46 + 150 = 196 and Done starts at
        // 204, leaving 8 between them, and the 46 left over on each side (400 - 354) centres the
        // pair.
        assertEquals(List.of(46, 150, 204, 150), List.of(privacy.getX(), privacy.getWidth(), done.getX(), done.getWidth()));
        assertEquals(done.getY(), privacy.getY());
    }

    @Test
    void privacyScreenTurnsSharingOffAndOn() throws Exception {
        start(503);
        run("options", "click CreativeMode Privacy...");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Extracting render state into a collecting graphics object yields the drawn texts. The
        // checks below require the title and every privacy line among them.
        client.screen.extractRenderState(graphics, 0, 0, 0);
        List<String> texts = graphics.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
        assertTrue(texts.contains(TelemetryPrivacyContent.TITLE));
        TelemetryPrivacyContent.LINES.forEach(line -> assertTrue(texts.contains(line.text())));

        run("click Share CreativeMode usage data: On");
        // This fails unless the label changed, since button throws when no widget has that label.
        button("Share CreativeMode usage data: Off");
        assertFalse(json(gameDir.resolve("config/creativemode-telemetry.json")).get("enabled").getAsBoolean());
        run("join 1", "wait 0.3");
        // Turning sharing off removed the telemetry folder made at start, and joining a world
        // while off did not create it again.
        assertFalse(Files.exists(telemetryFile("")));

        run("click Share CreativeMode usage data: Off");
        // Turning sharing back on recreates the installation id file and opens a new session at
        // sequence 1.
        assertEquals(1, json(telemetryFile("open-session.json")).get("sequence").getAsInt());
        assertTrue(Files.exists(telemetryFile("installation-id")));
        run("click Done");
        assertInstanceOf(OptionsScreen.class, client.screen);
    }

    /**
     * The answer and BATCHES are set before the launch because a launch can upload immediately, as
     * the second start in the upload test does.
     */
    private void start(int answer) throws Exception {
        status = answer;
        BATCHES.clear();
        client = Minecraft.start(gameDir);
    }

    private void run(String... commands) throws InterruptedException {
        for (String command : commands) {
            String result = Main.execute(client, command);
            // A result that starts with No or Unknown is treated as a failed command and fails the
            // test with that result as the message.
            assertFalse(result.startsWith("No ") || result.startsWith("Unknown"), result);
        }
    }

    private AbstractWidget button(String label) {
        // orElseThrow turns a missing label into a failure, so this also serves as a check that
        // the button exists.
        return client.screen.widgets().stream()
                .filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
    }

    private Path telemetryFile(String name) {
        return gameDir.resolve("config/creativemode-telemetry").resolve(name);
    }

    private List<Path> queued() throws IOException {
        Path queue = telemetryFile("queue");
        if (!Files.isDirectory(queue)) {
            // Before the first queued write the folder is absent, and that counts as an empty
            // queue.
            return List.of();
        }
        try (Stream<Path> paths = Files.list(queue)) {
            return paths.toList();
        }
    }

    /** The snapshot in the queue once it matches: checkpoints are written off the client thread. */
    private JsonObject awaitQueued(Predicate<JsonObject> matches) throws InterruptedException {
        // The one-element array lets the lambda hand back the last snapshot it read.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            // While the queue is empty, get(0) throws, and await counts that as not yet.
            found[0] = json(queued().get(0));
            return matches.test(found[0]);
        });
        return found[0];
    }

    /** Reading a file that is being replaced can fail; that counts as not yet. */
    private static void await(Callable<Boolean> condition) throws InterruptedException {
        // The condition is checked up to 61 times with 50 ms sleeps in between, about three
        // seconds, before failing with timed out.
        for (int tries = 0; ; tries++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
                // Tried again below.
            }
            assertTrue(tries < 60, "timed out");
            Thread.sleep(50);
        }
    }

    private static JsonObject json(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static byte[] jar(String id, String extra, byte[] nestedJar) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("fabric.mod.json"));
            out.write(("{\"id\": \"" + id + "\", \"version\": \"1.0\", " + extra + "}").getBytes(StandardCharsets.UTF_8));
            if (nestedJar != null) {
                out.putNextEntry(new ZipEntry("META-INF/jars/inner.jar"));
                out.write(nestedJar);
            }
        }
        return bytes.toByteArray();
    }
}
