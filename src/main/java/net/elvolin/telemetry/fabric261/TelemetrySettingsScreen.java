/*
 * Shows the telemetry privacy text with an on/off toggle and a Done button that returns to the
 * screen that opened it. The toggle flips the service's enabled flag and relabels itself. Text
 * lines come from TelemetryPrivacyContent, each with its own vertical offset from a shared top.
 */
package net.elvolin.telemetry.fabric261;

import net.elvolin.telemetry.TelemetryPrivacyContent;
import net.elvolin.telemetry.TelemetryService;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TelemetrySettingsScreen extends Screen {
    private final Screen parent;
    private final TelemetryService telemetry;

    TelemetrySettingsScreen(Screen parent, TelemetryService telemetry) {
        super(Component.literal(TelemetryPrivacyContent.TITLE));
        this.parent = parent;
        this.telemetry = telemetry;
    }

    @Override
    protected void init() {
        // Widgets and the text drawn in extractRenderState both use contentTop, so the toggle at
        // top+136 and Done at top+172 stay below the text lines.
        int top = contentTop();

        addRenderableWidget(Button.builder(toggleText(), button -> {
                            telemetry.setEnabled(!telemetry.isEnabled());
                            // The label is rebuilt from the service after setEnabled, so it shows
                            // the state the service now reports.
                            button.setMessage(toggleText());
                        })
                .bounds(width / 2 - 130, top + 136, 260, 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, top + 172, 200, 20)
                .build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        // The base render goes first so the text is drawn over it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int top = contentTop();
        graphics.centeredText(font, title, width / 2, top, 0xFFFFFFFF);
        for (TelemetryPrivacyContent.Line line : TelemetryPrivacyContent.LINES) {
            graphics.centeredText(
                    font,
                    Component.literal(line.text()),
                    width / 2,
                    top + line.yOffset(),
                    0xFF000000 | line.color()
            );
        }
    }

    private Component toggleText() {
        return Component.literal(TelemetryPrivacyContent.TOGGLE_LABEL + ": "
                + (telemetry.isEnabled() ? "On" : "Off"));
    }

    /**
     * Starts the block 90 above the vertical middle but never higher than 24. For example, a
     * height of 240 gives 30, while a height of 200 gives 24.
     */
    private int contentTop() {
        return Math.max(24, height / 2 - 90);
    }
}
