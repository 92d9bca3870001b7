/*
 * Creates a TelemetryService when the Fabric client initializes, using the Fabric loader version
 * or "unknown". It then feeds the service from client events: start when the client starts, a
 * clean stop on shutdown, and a world sample at the end of every client tick and on disconnect. A
 * tick sample reports whether a world and connection exist, plus the size of the online player
 * list. On every Options screen it finds or adds a privacy button and places it beside the Done
 * button.
 */
package net.elvolin.telemetry.fabric261;

import java.util.List;

import net.elvolin.telemetry.TelemetryPrivacyContent;
import net.elvolin.telemetry.TelemetryService;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public final class CreativeModeTelemetryClient implements ClientModInitializer {
    /**
     * The field is static so the static tick handler and button callbacks share one service. It is
     * assigned before any handler is registered.
     */
    private static TelemetryService telemetry;

    @Override
    public void onInitializeClient() {
        telemetry = new TelemetryService(
                FabricLoader.getInstance().getConfigDir(),
                "26.1",
                FabricLoader.getInstance().getModContainer("fabricloader")
                        .map(container -> container.getMetadata().getVersion().getFriendlyString())
                        .orElse("unknown")
        );

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> telemetry.start());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> telemetry.stopCleanly());
        // A disconnect is reported like a tick outside a world: no world and zero players.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> telemetry.sampleWorld(false, 0));
        ClientTickEvents.END_CLIENT_TICK.register(CreativeModeTelemetryClient::sampleClient);
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof OptionsScreen) {
                addSettingsButton(client, screen, Screens.getWidgets(screen));
            }
        });
    }

    private static void sampleClient(Minecraft client) {
        // Both the level and the connection are required, because the player count is read from
        // the connection.
        if (client.level == null || client.getConnection() == null) {
            telemetry.sampleWorld(false, 0);
            return;
        }

        telemetry.sampleWorld(true, client.getConnection().getOnlinePlayers().size());
    }

    /**
     * Buttons are matched by displayed text: the privacy button by its label, Done by the
     * translated "gui.done" string. If a privacy-labelled button already exists, it is
     * repositioned instead of a second one being added.
     */
    private static void addSettingsButton(
            Minecraft client,
            Screen parent,
            List<AbstractWidget> widgets
    ) {
        Component label = Component.literal(TelemetryPrivacyContent.SETTINGS_BUTTON);
        Button privacyButton = widgets.stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(button -> button.getMessage().getString().equals(label.getString()))
                .findFirst()
                .orElse(null);
        String doneLabel = Component.translatable("gui.done").getString();
        Button doneButton = widgets.stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(button -> button.getMessage().getString().equals(doneLabel))
                .findFirst()
                .orElse(null);

        // Without a Done button there is nothing to anchor the layout to, so no button is added.
        if (doneButton == null) {
            return;
        }

        if (privacyButton == null) {
            // The x of 0 and width of 150 are replaced by layoutFooterButtons; y and height are
            // copied from Done.
            privacyButton = Button.builder(
                            label,
                            button -> client.setScreen(new TelemetrySettingsScreen(parent, telemetry))
                    )
                    .bounds(0, doneButton.getY(), 150, doneButton.getHeight())
                    .build();
            widgets.add(privacyButton);
        }

        layoutFooterButtons(parent, doneButton, privacyButton);
    }

    /**
     * For example, a screen 400 wide gives totalWidth min(308, 388) = 308, buttonWidth 150 and
     * startX 46, so privacy sits at 46 and Done at 204. A screen 200 wide gives 188, 90 and 6,
     * with Done at 104.
     */
    private static void layoutFooterButtons(Screen screen, Button doneButton, Button privacyButton) {
        int gap = 8;
        int totalWidth = Math.min(308, screen.width - 12);
        int buttonWidth = (totalWidth - gap) / 2;
        int startX = (screen.width - totalWidth) / 2;

        privacyButton.setX(startX);
        privacyButton.setY(doneButton.getY());
        privacyButton.setWidth(buttonWidth);

        doneButton.setX(startX + buttonWidth + gap);
        doneButton.setWidth(buttonWidth);
    }
}
