// Stand-in for Minecraft's start: loads the mods, then runs the client loop on one thread, 20 ticks
// a second, taking typed commands between ticks. It is not the game; it only drives the mod.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;

/**
 * Reads the game folder and drives the client from typed lines, unlike Minecraft's Main, which
 * parses many launch options and opens a window before running the game.
 */
public final class Main {
    private static final long TICK_MILLIS = 50;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Only exactly two arguments, --gameDir and a path, are read; any other argument list,
        // including Minecraft's usual launch options, falls back to the run folder.
        Path gameDir = Path.of(args.length == 2 && args[0].equals("--gameDir") ? args[1] : "run");
        Minecraft client = Minecraft.start(gameDir);
        System.out.println("Started in " + gameDir.toAbsolutePath()
                + "; commands: join N, leave, options, click LABEL, screen, wait SECONDS, quit");

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line.trim());
                }
            } catch (IOException ignored) {
                // The end of input and a broken input both end the game.
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            client.tick();
            String line = input.poll(TICK_MILLIS, TimeUnit.MILLISECONDS);
            if ("quit".equals(line)) {
                break;
            }
            if (line != null && !line.isEmpty()) {
                System.out.println(execute(client, line));
            }
        }
        client.stop();
        System.out.println("Stopped");
    }

    /** Runs one typed command on the client thread and returns what it did. */
    public static String execute(Minecraft client, String line) throws InterruptedException {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "join":
                    client.join(Integer.parseInt(argument));
                    return "In a world with " + argument + " players online";
                case "leave":
                    if (client.level == null) {
                        return "Not in a world";
                    }
                    client.leave();
                    return "Left the world";
                case "options":
                    client.setScreen(new OptionsScreen(client.screen));
                    return "Opened the options screen";
                case "click":
                    return click(client, argument);
                case "screen":
                    return describeScreen(client);
                case "wait":
                    long end = System.nanoTime() + (long) (Double.parseDouble(argument) * 1e9);
                    while (System.nanoTime() < end) {
                        Thread.sleep(TICK_MILLIS);
                        client.tick();
                    }
                    return "Ticked for " + argument + " seconds";
                default:
                    return "Unknown command: " + line;
            }
        } catch (NumberFormatException exception) {
            return words[0] + " needs a number";
        }
    }

    private static String click(Minecraft client, String label) {
        if (client.screen == null) {
            return "No screen is open";
        }
        for (AbstractWidget widget : client.screen.widgets()) {
            if (widget instanceof Button button && button.getMessage().getString().equals(label)) {
                button.onPress();
                return "Pressed " + label;
            }
        }
        return "No button labelled " + label;
    }

    private static String describeScreen(Minecraft client) {
        if (client.screen == null) {
            return "No screen is open";
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.screen.extractRenderState(graphics, 0, 0, 0);
        StringBuilder description = new StringBuilder("Screen: " + client.screen.getTitle().getString());
        for (GuiGraphicsExtractor.Text text : graphics.texts) {
            description.append(String.format("%n  text \"%s\" at %d,%d colour %08X",
                    text.text(), text.x(), text.y(), text.color()));
        }
        for (AbstractWidget widget : client.screen.widgets()) {
            description.append(String.format("%n  button [%s] at %d,%d size %dx%d", widget.getMessage().getString(),
                    widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()));
        }
        return description.toString();
    }
}
